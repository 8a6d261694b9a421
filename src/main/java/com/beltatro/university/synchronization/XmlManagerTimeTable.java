/*
 * Turns a timetable XML string into a list of courses (Insegnamento), each with its curricula,
 * teachers and lessons, plus the faculty code. parseTimeTable pulls events from an XmlPullParser
 * and hands every start tag to timeTableStartTagCourse, which builds model objects and keeps the
 * current course, current lesson and faculty code in static fields. Later tags attach to whatever
 * those fields hold, so child elements must come after their Insegnamento or Giorno. The static
 * state is not reset between calls, so it carries over from one parse to the next.
 * examsTimeTableStartTag fills an Orario from exam calendar tags in the same way.
 */
package com.beltatro.university.synchronization;

import com.beltatro.university.model.Curriculum;
import com.beltatro.university.model.Docente;
import com.beltatro.university.model.Esame;
import com.beltatro.university.model.Insegnamento;
import com.beltatro.university.model.Lezione;
import com.beltatro.university.model.Orario;

import java.io.StringReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class XmlManagerTimeTable {
    /**
     * Used by both handlers. The pattern expects "Data" and the hour attribute joined by a space,
     * in the forms dd-MM-yyyy and HH:mm.
     */
    private static SimpleDateFormat sdfDateTime = new SimpleDateFormat("dd-MM-yyyy HH:mm", Locale.US);
    /**
     * Holds the course opened by the latest Insegnamento tag. Curriculum, teacher, note and lesson
     * tags attach to it.
     */
    private static Insegnamento insegnamento = null;
    private static String facoltaId = "";
    /**
     * Holds the lesson built by the latest Giorno tag. parseTimeTable adds its Utilizzatore
     * entries and then attaches it to insegnamento.
     */
    private static Lezione lezione = null;
    /**
     * True when the Giorno branch has already advanced the parser to the next start tag, which
     * tells the loop not to call next() again.
     */
    private static boolean tag_giorno = false;

    /**
     * A new list is built on each call, but facoltaId comes from the static field. A document with
     * no Orario tag therefore returns the code left by an earlier call. Errors thrown by next()
     * propagate to the caller.
     */
    public static XmlManagerTimeTable.TimeTableParseData parseTimeTable(String xmlParola) throws Exception{
        ArrayList<Insegnamento> insegnamentiNew = new ArrayList<>();

        // Create a new XML Factory
        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        factory.setNamespaceAware(true);

        XmlPullParser xpp = factory.newPullParser();
        xpp.setInput(new StringReader(xmlParola));

        // Without this reset, a true value left from an earlier call would skip next() on
        // START_DOCUMENT, and the loop would never advance.
        tag_giorno = false;
        int eventType = xpp.getEventType();

        // Cycle on parser events
        while(eventType != XmlPullParser.END_DOCUMENT){
            if(eventType == XmlPullParser.START_TAG) {
                // The handler runs first, so for a Giorno tag the new lezione already exists when
                // its Utilizzatore children are read below.
                timeTableStartTagCourse(insegnamentiNew, xpp);

                if (xpp.getName() != null && xpp.getName().equals("Giorno")) {
                    tag_giorno = true;

                    // Advance to the next start tag, remembering its name
                    String tag = xpp.getName();
                    // Skips text and end tags. tag keeps the name of the last event seen before
                    // END_DOCUMENT, and getName returns null for text events.
                    do {
                        eventType = xpp.next();
                        if (eventType != XmlPullParser.END_DOCUMENT)
                            tag = xpp.getName();
                    } while (eventType != XmlPullParser.START_TAG && eventType != XmlPullParser.END_DOCUMENT);

                    // Each consecutive Utilizzatore start tag becomes a Docente on the current
                    // lesson. Only the name, mail and phone attributes are read; Matricola and the
                    // titolare flag are not.
                    while (tag.equals("Utilizzatore")) {
                        Docente utilizzatore = new Docente();
                        utilizzatore.setNome(xpp.getAttributeValue(null, "Nome"));
                        utilizzatore.setCognome(xpp.getAttributeValue(null, "Cognome"));
                        utilizzatore.setMail1(xpp.getAttributeValue(null, "Mail1"));
                        utilizzatore.setMail2(xpp.getAttributeValue(null, "Mail2"));
                        utilizzatore.setTelefonoFisso(xpp.getAttributeValue(null, "Fisso"));
                        utilizzatore.setCellulare(xpp.getAttributeValue(null, "Cellulare"));
                        lezione.addUtilizzatore(utilizzatore);

                        // This look-ahead stops on the first start tag that is not an
                        // Utilizzatore. The outer loop then handles that tag without advancing.
                        do {
                            eventType = xpp.next();
                            if (eventType != XmlPullParser.END_DOCUMENT)
                                tag = xpp.getName();
                        } while (eventType != XmlPullParser.START_TAG && eventType != XmlPullParser.END_DOCUMENT);
                    }

                    // The lesson joins the course only after its users are collected, so a Giorno
                    // needs an earlier Insegnamento to attach to.
                    insegnamento.addLezione(lezione);
                }
                else
                    tag_giorno = false;
            }
            // After a Giorno the parser already stands on the next start tag or on END_DOCUMENT,
            // so advancing here would skip that tag.
            if(!tag_giorno && eventType != XmlPullParser.END_DOCUMENT)
                eventType = xpp.next();
        }

        TimeTableParseData d = new TimeTableParseData();
        d.insegnamenti = insegnamentiNew;
        d.facoltaId = facoltaId;
        return d;
    }

    /**
     * Dispatches on the tag name and ignores unknown tags. Branches other than Orario,
     * Insegnamento and Giorno write into the current insegnamento. Only Giorno replaces lezione.
     */
    private static void timeTableStartTagCourse(ArrayList<Insegnamento> insegnamentiOut, XmlPullParser xpp) {
        String name = xpp.getName();

        if(name.equals("Orario")){
            facoltaId = xpp.getAttributeValue(null, "FacoltaCodice");
        }
        else if(name.equals("Insegnamento")){
            // The new course becomes the target of the child tags that follow. It is appended to
            // the output list right away, before its children are read.
            insegnamento = new Insegnamento();
            insegnamento.setCodice(xpp.getAttributeValue(null, "Codice"));
            insegnamento.setName(xpp.getAttributeValue(null,"Nome"));
            insegnamento.setCrediti(xpp.getAttributeValue(null, "Crediti"));

            // getAttributeValue returns null for an absent attribute, so a missing attribute
            // replaces these empty-string defaults with null. The catches cover only thrown
            // exceptions.
            String tipoEsame = "";
            try{
                tipoEsame = xpp.getAttributeValue(null,"TipoEsame");
            }
            catch(Exception e){
                e.printStackTrace();
            }
            insegnamento.setTipoEsame(tipoEsame);

            String numeroAppelli = "";
            try{
                numeroAppelli = xpp.getAttributeValue(null,"NumeroAppelli");
            }
            catch(Exception e){
                e.printStackTrace();
            }
            insegnamento.setNumeroAppelli(numeroAppelli);

            String codiceCombinato = "";
            try{
                codiceCombinato = xpp.getAttributeValue(null,"CodiceCombinato");
            }
            catch(Exception e){
                e.printStackTrace();
            }
            insegnamento.setCodice_combinato(codiceCombinato);

            // When getNumeroAppelli returns a value, setCourse(false) is applied. Otherwise the
            // flag keeps whatever default Insegnamento has.
            if(insegnamento.getNumeroAppelli() != null)
                insegnamento.setCourse(false);

            insegnamento.setCorsoDisattivato(xpp.getAttributeValue(null, "CorsoDisattivato"));

            String tipo = "";
            try{
                tipo = xpp.getAttributeValue(null,"Tipologia");
            }
            catch(Exception e){
            }
            insegnamento.setTipo(tipo);

            String link = "";
            try {
                link = xpp.getAttributeValue(null, "Link");
            }
            catch (Exception e){
            }

            insegnamento.setLink(link);

            insegnamentiOut.add(insegnamento);
        }
        else if(name.equals("Curriculum")){
            Curriculum curriculum = new Curriculum();
            curriculum.setCodice(xpp.getAttributeValue(null,"Codice"));
            curriculum.setLaureaCodice(xpp.getAttributeValue(null,"LaureaCodice"));
            curriculum.setLaureaNome(xpp.getAttributeValue(null,"LaureaNome"));
            curriculum.setNome(xpp.getAttributeValue(null,"Nome"));
            curriculum.setLaureaTipo(xpp.getAttributeValue(null,"LaureaTipo"));
            curriculum.setAnnoCorso(xpp.getAttributeValue(null,"AnnoCorso"));

            insegnamento.addCurriculum(curriculum);

        }
        else if(name.equals("ExtraFacolta"))
        {
            // Moves the parser onto the element's text so that getText returns its content. The
            // outer loop's next() then continues from that text event.
            try {
                xpp.next();
            }
            catch (Exception e){
                e.printStackTrace();
            }
            insegnamento.setExtraFacolta(xpp.getText());
        }
        else if(name.equals("NoteOrario"))
        {
            // Uses the same one-step advance as ExtraFacolta, so the note text is read from the
            // event right after the start tag.
            try {
                xpp.next();
            }
            catch (Exception e){
                e.printStackTrace();
            }
            insegnamento.setNote(xpp.getText());
        }
        else if(name.equals("DocenteTitolare") || name.equals("DocenteAusiliario")){
            Docente docente = new Docente();
            docente.setNome(xpp.getAttributeValue(null, "Nome"));
            docente.setCognome(xpp.getAttributeValue(null, "Cognome"));
            docente.setMail1(xpp.getAttributeValue(null, "Mail1"));
            docente.setMail2(xpp.getAttributeValue(null, "Mail2"));
            docente.setTelefonoFisso(xpp.getAttributeValue(null, "Fisso"));
            docente.setCellulare(xpp.getAttributeValue(null, "Cellulare"));
            docente.setmatricola(xpp.getAttributeValue(null, "Matricola"));
            // DocenteTitolare sets the titolare flag to true and DocenteAusiliario sets it to
            // false. Both go into the same teacher list.
            docente.setTitolare(name.equals("DocenteTitolare"));

            insegnamento.addDocente(docente);
        }
        else if(name.equals("Giorno")){
            // Replaces lezione. parseTimeTable adds this object to insegnamento once its
            // Utilizzatore children have been read.
            lezione = new Lezione();

            int aulaId = -1;

            try
            {
                // Integer.parseInt throws when AulaID is absent (null) or not a number, which
                // leaves the room id at -1.
                aulaId = Integer.parseInt(xpp.getAttributeValue(null, "AulaID"));
            }
            catch (Exception e){
            }

            lezione.setRoom(xpp.getAttributeValue(null, "Aula"), aulaId);
            lezione.setNomeGiorno(xpp.getAttributeValue(null, "GiornoSettimana"));

            String data = xpp.getAttributeValue(null, "Data");
            String oraInizio = xpp.getAttributeValue(null, "OraInizio");
            // Missing hours default to midnight. With a dd-MM-yyyy Data and no OraInizio, the
            // string parsed is that date followed by " 00:00".
            if(oraInizio == null || oraInizio.length() == 0)
                oraInizio = "00:00";
            String oraFine = xpp.getAttributeValue(null, "OraFine");
            if(oraFine == null || oraFine.length() == 0)
                oraFine = "00:00";

            // If Data is missing or malformed, the combined string fails to parse and the start or
            // end time stays unset.
            try {
                lezione.setStartTime(sdfDateTime.parse(data + " " + oraInizio));
            } catch (ParseException e) {

            }
            try {
                lezione.setEndTime(sdfDateTime.parse(data + " " + oraFine));
            } catch (ParseException e) {

            }

            String appello = "";
            try {
                appello = xpp.getAttributeValue(null, "Appello");
            }
            catch (Exception e){}

            String tipoesame = "";
            try {
                tipoesame = xpp.getAttributeValue(null, "TipoEsame");
            }
            catch (Exception e){}
            lezione.setTipoEsame(tipoesame);
            lezione.setNumeroAppello(appello);

            String sede = "";
            try
            {
                sede = xpp.getAttributeValue(null, "Sede");
            }
            catch (Exception e)
            {}
            lezione.setSede(sede);

            String titolo = "";
            try
            {
                titolo = xpp.getAttributeValue(null, "Titolo");
            }
            catch (Exception e)
            {}
            lezione.setTitolo(titolo);

            String tipo = "";
            try
            {
                tipo = xpp.getAttributeValue(null, "Tipo");
            }
            catch (Exception e)
            {}
            lezione.setTipologia(tipo);

            String standard = "";
            try
            {
                standard = xpp.getAttributeValue(null, "Standard");
            }
            catch (Exception e)
            {}
            lezione.setStandard(standard);
            boolean annullata = false;
            try
            {
                // Only the exact value "1" cancels the lesson. If the attribute is absent, equals
                // is called on null and throws, and the catch leaves annullata false.
                annullata = xpp.getAttributeValue(null, "Annullato").equals("1") ? true : false;
            }
            catch (Exception e)
            {}
            lezione.setAnnullata(annullata);

            String note = "";
            String noteSettimanali = "";

            try
            {
                note = xpp.getAttributeValue(null, "Notes");
                if(note == null)
                    note = "";

                noteSettimanali = xpp.getAttributeValue(null, "NoteSettimanali");
                if(noteSettimanali == null)
                    noteSettimanali = "";
            }
            catch (Exception e)
            {}

            // Each non-empty note gets a trailing newline. Notes "A" and NoteSettimanali "B" give
            // "A\nB\n", only "A" gives "A\n", and with neither the event note is never set.
            String noteEvento = "";
            if(!note.equals(""))
                noteEvento += note + "\n";

            if(!noteSettimanali.equals(""))
                noteEvento += noteSettimanali + "\n";

            if(!noteEvento.equals(""))
                lezione.setNote_evento(noteEvento);
        }
    }

    /**
     * Handles the exam calendar. Insegnamento tags go straight into the given Orario, while
     * Curriculum and teacher tags attach to the static insegnamento as above. Calendario has an
     * empty branch.
     */
    private static void examsTimeTableStartTag(Orario orario, XmlPullParser xpp) {
        String name = xpp.getName();
        if(name.equals("Calendario")){
        }
        else if(name.equals("Insegnamento")){
            insegnamento = new Insegnamento();
            insegnamento.setCodice(xpp.getAttributeValue(null, "Codice"));
            insegnamento.setName(xpp.getAttributeValue(null,"Nome"));
            insegnamento.setCrediti(xpp.getAttributeValue(null, "Crediti"));

            orario.addInsegnamento(insegnamento);
        }
        else if(name.equals("Curriculum")){
            Curriculum curriculum = new Curriculum();
            curriculum.setCodice(xpp.getAttributeValue(null,"Codice"));
            curriculum.setLaureaCodice(xpp.getAttributeValue(null,"LaureaCodice"));
            curriculum.setLaureaNome(xpp.getAttributeValue(null,"LaureaNome"));
            curriculum.setNome(xpp.getAttributeValue(null,"Nome"));
            curriculum.setAnnoCorso(xpp.getAttributeValue(null,"AnnoCorso"));

            insegnamento.addCurriculum(curriculum);

        }
        else if(name.equals("DocentePrimario") || name.equals("DocenteSecondario")){
            Docente docente = new Docente();
            docente.setNome(xpp.getAttributeValue(null, "Nome"));
            docente.setCognome(xpp.getAttributeValue(null, "Cognome"));

            insegnamento.addDocente(docente);

        }
        else if(name.equals("Esame")){
            Esame esame = new Esame();

            int aulaId = -1;

            try
            {
                aulaId = Integer.parseInt(xpp.getAttributeValue(null, "AulaID"));
            }
            catch (Exception e){
            }

            esame.setRoom(xpp.getAttributeValue(null, "Aula"), aulaId);

            esame.setAppello(xpp.getAttributeValue(null, "Appello"));
            esame.setTipoEsame(xpp.getAttributeValue(null,"TipoEsame"));

            String data = xpp.getAttributeValue(null, "Data");
            String oraInizio = xpp.getAttributeValue(null, "OraInizio");
            String oraFine = xpp.getAttributeValue(null, "OraFine");

            // Here a failed parse falls back to the current time instead of leaving the time
            // unset. There is no "00:00" default, so a missing hour also ends in that fallback.
            try {
                esame.setStartTime(sdfDateTime.parse(data + " " + oraInizio));
            } catch (ParseException e) {
                esame.setStartTime(new Date());
            }
            try {
                esame.setEndTime(sdfDateTime.parse(data + " " + oraFine));
            } catch (ParseException e) {
                esame.setEndTime(new Date());
            }
        }
    }

    /**
     * Holds one parse result: the courses in document order and the faculty code.
     */
    public static class TimeTableParseData{
        public ArrayList<Insegnamento> insegnamenti;
        public String facoltaId;
    }
}
