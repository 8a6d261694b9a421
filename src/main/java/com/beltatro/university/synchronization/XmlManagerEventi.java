/*
 * Turns an XML response into a list of Lezione using a DOM parser, one Lezione per _ENTRY element
 * found anywhere in the document. deserializeClass reads each entry's attributes, fills in
 * defaults for missing ones, and builds start and end times from the Giorno day string and the Da
 * and A times. Instances are kept in a static field: getXml creates one lazily, and each
 * constructor call replaces it, so getXml returns the last one built.
 */
package com.beltatro.university.synchronization;

import com.beltatro.university.model.Lezione;

import java.io.StringReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

public class XmlManagerEventi {

    private static XmlManagerEventi instance;
    /**
     * Start and end times are parsed with this shared format. For parsing, SimpleDateFormat reads
     * a year field with more than two letters literally, so a four-digit year is accepted.
     */
    private static SimpleDateFormat sdfDateTime = new SimpleDateFormat("yyyyy-MM-dd HH:mm", Locale.US);

    public static XmlManagerEventi getXml() {
        if (instance == null) {
            instance = new XmlManagerEventi();
        }
        return instance;
    }

    public XmlManagerEventi() {
        // Any later construction replaces the instance that getXml returns.
        instance = this;
    }


    /**
     * A document that does not parse is printed and thrown, so the caller fails rather than
     * showing an empty or partial list.
     */
    public ArrayList<Lezione> parseAllInformation(String xmlResult) throws Exception {
        ArrayList<Lezione> list = new ArrayList<Lezione>();

        try {
            DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            // External entities and DTDs are read as empty: the response cannot pull in files or URLs.
            builder.setEntityResolver(new EntityResolver() {
                @Override
                public InputSource resolveEntity(String publicId, String systemId) {
                    return new InputSource(new StringReader(""));
                }
            });
            InputSource inputSource = new InputSource();
            inputSource.setCharacterStream(new StringReader(xmlResult));
            Document doc = builder.parse(inputSource);

            // Seleziono solo i tag desiderati
            Element elem = doc.getDocumentElement();
            // getElementsByTagName searches at any depth, in document order; a document with no
            // _ENTRY gives an empty list.
            NodeList item = elem.getElementsByTagName("_ENTRY");

            for (int i = 0; i<item.getLength(); i++) {
                list.add(deserializeClass((Element)item.item(i)));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            throw ex;
        }

        return list;
    }

    /**
     * DOM getAttribute returns "" for a missing attribute, so the string fields fall back to ""
     * rather than null.
     */
    private Lezione deserializeClass(Element element) {

        Lezione lez = new Lezione();

        Date da = new Date();
        Date a = new Date();

        String aula = new String();
        String tipoLezione = new String();
        String sede = new String();
        String titolo = new String();

        int id;
        try {
            id = Integer.parseInt(element.getAttribute("Id"));
        } catch (Exception e) {
            //l'id non viene utilizzato, quindi un valore mancante viene ignorato
        }

        GregorianCalendar gc = new GregorianCalendar();
        /**orario di inizio*/
        try {
            SimpleDateFormat format = new SimpleDateFormat("HH:mm:ss", Locale.US);
            da = format.parse(element.getAttribute("Da"));

            Calendar c = Calendar.getInstance();
            c.setTime(da);

            gc.set(Calendar.HOUR_OF_DAY, c.get(Calendar.HOUR_OF_DAY));
            gc.set(Calendar.MINUTE, c.get(Calendar.MINUTE));

            gc.getTime();
        } catch (Exception e) {

        }

        /**orario di fine*/
        try {
            SimpleDateFormat format = new SimpleDateFormat("HH:mm:ss", Locale.US);
            a = format.parse(element.getAttribute("A"));

            Calendar c = Calendar.getInstance();
            c.setTime(a);

            gc.set(Calendar.HOUR_OF_DAY, c.get(Calendar.HOUR_OF_DAY));
            gc.set(Calendar.MINUTE, c.get(Calendar.MINUTE));

            gc.getTime();
        } catch (Exception e) {

        }

        /**ottengo l'aula*/
        try {
            aula = element.getAttribute("Aula");
        } catch (Exception e) {

        }
        /**ottengo l'ID della'aula */
        int aulaID = -1;
        try {
            // A missing or non-numeric AulaID leaves -1, which is passed to setRoom together with
            // the room name.
            aulaID = Integer.parseInt(element.getAttribute("AulaID"));
        } catch (Exception e) {

        }
        lez.setRoom(aula,aulaID);


        /**ottengo il tipo di lezione*/
        try {
            tipoLezione = element.getAttribute("Tipo");
        } catch (Exception e) {

        }
        lez.setTipologia(tipoLezione);

        /**il titolo della lezione*/
        try {
            titolo = element.getAttribute("Nome");
        } catch (Exception e) {

        }
        lez.setTitolo(titolo);
        /**la sede*/
        try {
            sede = element.getAttribute("Sede");
        } catch (Exception e) {

        }
        lez.setSede(sede);
        /**tipo esame e numero appello lasciati vuoti*/
        lez.setTipoEsame("");
        lez.setNumeroAppello("");

        /**nome del giorno*/
        lez.setNomeGiorno(element.getAttribute("GiornoSettimana"));
        String Data = element.getAttribute("Giorno");//ritorna in stringa

        String oraInizio = element.getAttribute("Da");//ritorna in stringa
        // A missing Da becomes "00:00", so the lesson starts at midnight of its day.
        if (oraInizio.length() == 0)
            oraInizio = "00:00";
        String oraFine = element.getAttribute("A");//ritorna in stringa
        if (oraFine.length() == 0)
            oraFine = "00:00";

        try {
            // A Da of "09:30:00" gives "<Giorno> 09:30:00"; parsing stops after the minutes and
            // ignores the trailing ":00". If Giorno cannot be parsed, setStartTime is not called.
            lez.setStartTime(sdfDateTime.parse(Data + " " + oraInizio));
        } catch (ParseException e) {

        }

        try {
            lez.setEndTime(sdfDateTime.parse(Data + " " + oraFine));
        } catch (ParseException e) {

        }

        return lez;
    }
}
