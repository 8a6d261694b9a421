/*
 * Reads teacher XML with a pull parser and returns the result in a DocenteParseData.
 * getNomiDocenti builds every Docente, with its attributes, its Dipartimento, Sede, Telefono and
 * Mail child text and its Avviso entries. getDocente walks the same layout but keeps only the
 * first Docente whose Matricola matches, and getLettere collects the text of the Iniziale
 * elements. Every method reads and writes the static text field, which holds the most recent text
 * event.
 */
package com.beltatro.university.synchronization;

import com.beltatro.university.model.Avviso;
import com.beltatro.university.model.Docente;

import java.io.StringReader;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class XmlManagerDocente {

    /**
     * Holds the latest text content seen; it is static, so it is shared by all methods and kept
     * between calls.
     */
    private static String text;
    /**
     * Each public method fills only one field (lettere, docenti or doc); the other two stay null.
     */
    static public class DocenteParseData {
        public ArrayList<String> lettere;
        public ArrayList<Docente> docenti;
        public Docente doc;
    }

    /**
     * Builds one Docente per Docente start tag, in document order; other tags and events are
     * passed over by the outer loop.
     */
    public static DocenteParseData getNomiDocenti(String xml) throws Exception {
        ArrayList<Docente> docenti = new ArrayList<Docente>();
        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        factory.setNamespaceAware(true);
        XmlPullParser xmlPullParser = factory.newPullParser();
        xmlPullParser.setInput(new StringReader(xml));
        DocenteParseData pd = new DocenteParseData();
        int event = xmlPullParser.getEventType();
        while (event != XmlPullParser.END_DOCUMENT) {
            switch (event) {
                case XmlPullParser.START_DOCUMENT:
                    break;
                case XmlPullParser.START_TAG:
                    String element = xmlPullParser.getName();
                    if (element.equals("Docente")) {
                        Docente d = new Docente();
                        d.setNome(xmlPullParser.getAttributeValue(null, "Nome"));
                        d.setCognome(xmlPullParser.getAttributeValue(null, "Cognome"));
                        d.setmatricola(xmlPullParser.getAttributeValue(null, "Matricola"));
                        d.setricevimento(xmlPullParser.getAttributeValue(null,"Ricevimento"));

                        // nextTag moves to the first child start tag. The inner loop then walks
                        // events until it reaches an element named Avvisi, so each Docente must
                        // hold an Avvisi element after its data fields. element changes only on
                        // start tags, so for <Sede>Roma</Sede> the start sets element to "Sede",
                        // the text sets text to "Roma" and the end tag calls setSede("Roma").
                        event = xmlPullParser.nextTag();
                        element = xmlPullParser.getName();
                        while (!element.equals("Avvisi")) {
                            switch (event) {
                                case XmlPullParser.START_TAG:
                                    element = xmlPullParser.getName();//questo è il nome del tag;
                                    break;
                                case XmlPullParser.TEXT:
                                    text = xmlPullParser.getText();
                                    // Blank indentation between tags becomes "", so it is never
                                    // stored as a field value.
                                    if(text.trim().length()==0)
                                        text="";
                                    break;
                                // An end tag whose name is not one of these four sets nothing.
                                case XmlPullParser.END_TAG:
                                    if (element.equals("Dipartimento"))
                                        d.setdipartimento(text);
                                    if (element.equals("Sede"))
                                        d.setSede(text);
                                    if (element.equals("Telefono"))
                                        d.setTelefonoFisso(text);
                                    if (element.equals("Mail"))
                                        d.setMail1(text);
                                    break;
                            }
                            event = xmlPullParser.next();
                        }
                        //parsing degli avvisi
                        if (element.equals("Avvisi")) {
                            // Moves to the first child of Avvisi; notices are read only while that
                            // tag is named Avviso.
                            event = xmlPullParser.nextTag();
                            element=xmlPullParser.getName();

                            while (element.equals("Avviso")) {

                                Avviso a = new Avviso();
                                a.setData_avviso(xmlPullParser.getAttributeValue(null,"titolo"));
                                a.setUrl(xmlPullParser.getAttributeValue(null,"url"));
                                a.setTesto(xmlPullParser.getAttributeValue(null,"testo"));
                                a.setModifica(xmlPullParser.getAttributeValue(null,"modifica"));
                                a.setFineValidita(xmlPullParser.getAttributeValue(null,"inizio"));

                                d.addList_avvisi(a);

                                // After the attributes are read, nextTag lands on either the
                                // Avviso end tag or a Testo child.
                                event = xmlPullParser.nextTag();
                                element=xmlPullParser.getName();
                                // An Avviso with no child closes right away: step past its end tag.
                                if(event == XmlPullParser.END_TAG && element.equals("Avviso")){
                                    event = xmlPullParser.nextTag();
                                    element=xmlPullParser.getName();
                                }
                                // These steps skip Testo's text and end tag, the whitespace after
                                // it and the Avviso end tag, then land on the next Avviso start or
                                // the Avvisi end. The fixed count follows a layout where Testo
                                // holds one text node and whitespace comes before the closing
                                // Avviso.
                                if(element.equals("Testo")){
                                 event=xmlPullParser.next();
                                 event = xmlPullParser.next();
                                 event=xmlPullParser.next();
                                 event= xmlPullParser.nextTag();
                                 event=xmlPullParser.nextTag();
                                 element=xmlPullParser.getName();
                                }
                            }
                        }
                        // The teacher is added only after its notices, so the list keeps document
                        // order.
                        docenti.add(d);
                    }
                    break;
            }
            // Carries on from wherever the inner loops stopped, not from the Docente start tag.
            event = xmlPullParser.next();
        }
        pd.docenti = docenti;
        return pd;
    }
    /**
     * With empty text, adds a teacher whose lower-cased surname starts with c, so c must be lower
     * case to match. Otherwise it adds the teacher when "Cognome Nome" contains text,
     * case-sensitively, unless that full name is already in the list. For example, text "Ross"
     * matches "Rossi Mario". The two branches fill different fields: Matricola in the first;
     * Mail1, Mail2, Fisso and Cellulare in the second.
     */
    private static void DocentiStartTag(ArrayList<Docente> docenti,XmlPullParser xmlPullParser,char c ,String text) {

        String element = xmlPullParser.getName();
        if (element.equals("Docente")) {
            String cognome = xmlPullParser.getAttributeValue(null, "Cognome");
            if (text.isEmpty()) {
                // An empty Cognome makes charAt(0) throw, and a missing one gives a null that
                // throws on toLowerCase.
                char prima = cognome.toLowerCase().charAt(0);
                if (prima == c) {
                    Docente d = new Docente();
                    d.setNome(xmlPullParser.getAttributeValue(null, "Nome"));
                    d.setCognome(xmlPullParser.getAttributeValue(null, "Cognome"));
                    d.setmatricola(xmlPullParser.getAttributeValue(null, "Matricola"));
                    docenti.add(d);
                }
            } else {

                String nomecognome = cognome + " " + xmlPullParser.getAttributeValue(null, "Nome");

                if (nomecognome.contains(text)) {
                    boolean presente = false;
                    // The duplicate check compares full "Cognome Nome" strings, so two teachers
                    // with the same name count as one.
                    for (Docente prof : docenti) {
                        String s = prof.getCognome() + " " + prof.getNome();
                        if (s.equals(nomecognome)) {
                            presente = true;
                        }
                    }
                    if (!presente) {
                        Docente d = new Docente();
                        d.setNome(xmlPullParser.getAttributeValue(null, "Nome"));
                        d.setCognome(xmlPullParser.getAttributeValue(null, "Cognome"));
                        d.setMail1(xmlPullParser.getAttributeValue(null, "Mail1"));
                        d.setMail2(xmlPullParser.getAttributeValue(null, "Mail2"));
                        d.setTelefonoFisso(xmlPullParser.getAttributeValue(null, "Fisso"));
                        d.setCellulare(xmlPullParser.getAttributeValue(null, "Cellulare"));
                        docenti.add(d);
                    }
                }
            }
        }
    }
    /**
     * Walks the same layout as getNomiDocenti, but builds only the Docente whose Matricola equals
     * the argument and returns as soon as its notices are read. If no teacher matches, pd.doc
     * stays null.
     */
    public static DocenteParseData getDocente(String xml,String matricola) throws Exception {
        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        factory.setNamespaceAware(true);
        XmlPullParser xmlPullParser = factory.newPullParser();
        xmlPullParser.setInput(new StringReader(xml));
        DocenteParseData pd = new DocenteParseData();
        int event = xmlPullParser.getEventType();
        while (event != XmlPullParser.END_DOCUMENT) {
            switch (event) {
                case XmlPullParser.START_DOCUMENT:
                    break;
                case XmlPullParser.START_TAG:
                    String element = xmlPullParser.getName();
                    if (element.equals("Docente")) {
                        String matricola1 = xmlPullParser.getAttributeValue(null, "Matricola");
                        // Every Docente read before the match needs a Matricola attribute, since a
                        // missing one gives null here.
                        if (matricola1.equals(matricola)) {
                            Docente d = new Docente();
                            d.setNome(xmlPullParser.getAttributeValue(null, "Nome"));
                            d.setCognome(xmlPullParser.getAttributeValue(null, "Cognome"));
                            d.setmatricola(xmlPullParser.getAttributeValue(null, "Matricola"));
                            d.setricevimento(xmlPullParser.getAttributeValue(null,"Ricevimento"));

                            event = xmlPullParser.nextTag();
                            element = xmlPullParser.getName();
                            while (!element.equals("Avvisi")) {
                                switch (event) {
                                    case XmlPullParser.START_TAG:
                                        element = xmlPullParser.getName();//questo è il nome del tag;
                                        break;
                                    case XmlPullParser.TEXT:
                                        text = xmlPullParser.getText();
                                        if(text.trim().length()==0)
                                            text="";
                                        break;
                                    case XmlPullParser.END_TAG:
                                        if (element.equals("Dipartimento"))
                                            d.setdipartimento(text);
                                        if (element.equals("Sede"))
                                            d.setSede(text);
                                        if (element.equals("Telefono"))
                                            d.setTelefonoFisso(text);
                                        if (element.equals("Mail"))
                                            d.setMail1(text);
                                        break;
                                }
                                event = xmlPullParser.next();
                            }
                            //parsing degli avvisi
                            if (element.equals("Avvisi")) {
                                event = xmlPullParser.nextTag();
                                element=xmlPullParser.getName();

                                while (element.equals("Avviso")) {

                                    Avviso a = new Avviso();
                                    a.setData_avviso(xmlPullParser.getAttributeValue(null,"titolo"));
                                    a.setUrl(xmlPullParser.getAttributeValue(null,"url"));
                                    a.setTesto(xmlPullParser.getAttributeValue(null,"testo"));
                                    a.setModifica(xmlPullParser.getAttributeValue(null,"modifica"));
                                    a.setFineValidita(xmlPullParser.getAttributeValue(null,"inizio"));

                                    d.addList_avvisi(a);

                                    event = xmlPullParser.nextTag();
                                    element=xmlPullParser.getName();
                                    if(event == XmlPullParser.END_TAG && element.equals("Avviso")){
                                        event = xmlPullParser.nextTag();
                                        element=xmlPullParser.getName();
                                    }
                                    if(element.equals("Testo")){
                                        event=xmlPullParser.next();
                                        event = xmlPullParser.next();
                                        event=xmlPullParser.next();
                                        event= xmlPullParser.nextTag();
                                        event=xmlPullParser.nextTag();
                                        element=xmlPullParser.getName();
                                    }
                                }
                            }
                            // Returning here leaves the rest of the document unread.
                            pd.doc = d;
                            return pd;
                        }
                    }
                break;
                        }
            event = xmlPullParser.next();
                    }
        return pd;
                    }
    /**
     * Fills the given doc from a DocenteTitolare start tag only when its "Cognome Nome" equals
     * text exactly.
     */
    private static void DocentiFindTag(Docente doc,XmlPullParser xmlPullParser,String text) {
        String element = xmlPullParser.getName();
        String cognome;
        if (element.equals("DocenteTitolare")) {
            cognome = xmlPullParser.getAttributeValue(null, "Cognome");
            String nomecognome = cognome + " " + xmlPullParser.getAttributeValue(null, "Nome");
            if (text.equals(nomecognome)) {
                doc.setNome(xmlPullParser.getAttributeValue(null, "Nome"));
                doc.setCognome(xmlPullParser.getAttributeValue(null, "Cognome"));
                doc.setMail1(xmlPullParser.getAttributeValue(null, "Mail1"));
                doc.setMail2(xmlPullParser.getAttributeValue(null, "Mail2"));
                doc.setTelefonoFisso(xmlPullParser.getAttributeValue(null, "Fisso"));
                doc.setCellulare(xmlPullParser.getAttributeValue(null, "Cellulare"));
            }
        }
    }
    /**
     * Collects each Iniziale element's text, in document order.
     */
    public static DocenteParseData getLettere(String xml) throws Exception {
        ArrayList<String> iniziali = new ArrayList<String>();
        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        factory.setNamespaceAware(true);
        XmlPullParser xmlPullParser = factory.newPullParser();
        xmlPullParser.setInput(new StringReader(xml));
        String element = new String();
        DocenteParseData pd = new DocenteParseData();
        int event = xmlPullParser.getEventType();
        while (event != XmlPullParser.END_DOCUMENT) {
            switch (event) {
                case XmlPullParser.START_TAG:
                    element = xmlPullParser.getName();
                    break;
                case XmlPullParser.TEXT:
                    // Text is kept untrimmed, and element keeps the last start tag's name through
                    // later end tags.
                    text = xmlPullParser.getText();
                    break;
                case XmlPullParser.END_TAG:
                    // For <L><Iniziale>A</Iniziale>\n<Iniziale>B</Iniziale>\n</L>, the closing
                    // </L> still sees element "Iniziale" and adds "\n", giving [A, B, "\n"] before
                    // the last entry is dropped. With no Iniziale at all the list is empty, and
                    // remove(-1) throws IndexOutOfBoundsException.
                    if (element.equals("Iniziale"))
                        iniziali.add(text);
                    break;
            }
            event = xmlPullParser.next();
        }
            //l'ultima iniziale della lista viene scartata
            iniziali.remove(iniziali.size()-1);
        pd.lettere = iniziali;
        return pd;
    }
}
