/*
 * Reads the university configuration XML into one Universita object: identity, app version,
 * service message, links, feature visibility flags, and faculties with their teaching periods and
 * exam sessions. parseUni walks the pull-parser events and passes each start tag to uniStartTag,
 * which sets fields directly. Two static fields carry context between tags. A faculty tag makes
 * currentFaculty the owner of the periods that follow, and academicYear sets the year stamped on
 * them, so both must come before the periods they apply to. Neither field is reset between calls.
 */
package com.beltatro.university.synchronization;

import com.beltatro.university.model.Facolta;
import com.beltatro.university.model.PeriodoDidattico;
import com.beltatro.university.model.ServiceMessage;
import com.beltatro.university.model.Universita;

import java.io.StringReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class XmlManagerUni {
    private static Facolta currentFaculty;
    private static String currentYear;

    /**
     * Used for start_date, end_date and expirationDate, which must follow the year-month-day
     * pattern shown here.
     */
    private static SimpleDateFormat sdfDate = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

    /**
     * Exceptions from the parser propagate to the caller, as do the NumberFormatException or
     * NullPointerException that a serviceMessageNew tag can raise. No partial result is returned
     * in that case.
     */
    public static Universita parseUni(String xmlParola) throws Exception{
        Universita university = new Universita();

        // Create a new XML Factory
        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        factory.setNamespaceAware(true);

        XmlPullParser xpp = factory.newPullParser();
        xpp.setInput(new StringReader(xmlParola));

        // Cycle on parser events
        int eventType = xpp.getEventType();
        while(eventType != XmlPullParser.END_DOCUMENT){
            if(eventType == XmlPullParser.START_TAG) {
                uniStartTag(university, xpp);
            }
            eventType = xpp.next();
        }

        return university;
    }

    private static void uniStartTag(Universita university, XmlPullParser xpp){
        String name = xpp.getName();
        if(name.equals("university")){
            university.setName(xpp.getAttributeValue(null,"universityName"));
            university.setCode(xpp.getAttributeValue(null,"universityCode"));
        }
        else if(name.equals("appVersion")){
            // The version stays 0 when the attribute is missing or not a number.
            int version = 0;
            try{
                version = Integer.parseInt(xpp.getAttributeValue(null, "version"));
            }
            catch (Exception ex){}

            university.setAppVersion(version);
            university.setMessage(xpp.getAttributeValue(null, "message"));
        }
        else if (name.equals("AnnoAccademico")) {
            university.setAnno_accademico(xpp.getAttributeValue("", "Anno"));
        }
        else if(name.equals("serviceMessageNew")){
            // The version is parsed without a guard, so a missing or non-numeric version throws
            // and ends the whole parse. Only version 1 is read; any other version is skipped.
            int version = Integer.parseInt(xpp.getAttributeValue(null, "version"));

            if(version == 1)
            {
                ServiceMessage svcMessage = new ServiceMessage();

                int timestamp = 0;
                try{
                    // The timestamp defaults to 0 when it is absent, not a number, or outside the
                    // int range.
                    timestamp = Integer.parseInt(xpp.getAttributeValue(null, "timestamp"));
                }
                catch (Exception ex){}


                svcMessage.setServiceTimestamp(timestamp);
                svcMessage.setServiceMessage(xpp.getAttributeValue(null, "message"));
                // The show attribute must be present, because equals is called on its value. Only
                // "1" makes the message visible.
                svcMessage.setServiceShow(xpp.getAttributeValue(null, "show").equals("1"));
                svcMessage.setVersion(Integer.parseInt(xpp.getAttributeValue(null, "version")));
                Date expDate = null;
                try {
                    // A missing date makes parse throw NullPointerException and a malformed one
                    // throws ParseException. Both leave the expiration null.
                    expDate = sdfDate.parse(xpp.getAttributeValue(null, "expirationDate"));
                } catch (ParseException | NullPointerException e) {
                }
                svcMessage.setServiceExpiration(expDate);
                university.setServiceMessage(svcMessage);
            }
        }
        else if(name.equals("LinkPrivacy")){
            university.setLink_privacy1(xpp.getAttributeValue(null,"Link1"));
            university.setLink_privacy2(xpp.getAttributeValue(null,"Link2"));

            String bloccata = xpp.getAttributeValue(null, "MailBloccata");

            // The mail is blocked only when MailBloccata is "1". An absent attribute leaves it
            // false.
            boolean mailBloccata = false;
            if(bloccata != null)
                mailBloccata = bloccata.equals("1");

            university.setMail_bloccata(mailBloccata);
        }
        else if (name.equals("EasyRoom")){
            university.setUrlMapRooms(xpp.getAttributeValue(null, "url"));
        }
        else if (name.equals("Esse3")){
            university.setUrlEsse3(xpp.getAttributeValue(null, "url"));
        }
        else if (name.equals("EasyBadge")){
            university.setwsBadge(xpp.getAttributeValue(null, "ws"));
            university.setlink_help(xpp.getAttributeValue(null, "help"));
            university.setbadge_messaggio(xpp.getAttributeValue(null,"message"));

            // The default of 20 is kept when granularita is missing or not a number.
            // getCurrentNetworkTime multiplies the granularity it reads from the university state
            // by 1000 to get a slot length in milliseconds.
            int granularita = 20;
            try {
                granularita = Integer.parseInt(xpp.getAttributeValue(null,"granularita"));
            }
            catch (Exception ex){}

            university.setGranularita(granularita);
        }
        else if(name.equals("faculty")){
            // Each faculty tag starts a new Facolta. Later period tags go to it until the next
            // faculty tag.
            currentFaculty = new Facolta();
            currentFaculty.setName(xpp.getAttributeValue(null,"name"));

            boolean push;
            String val = xpp.getAttributeValue(null, "notificationService");

            if(val != null)
                push = val.equals("1");
            else
                push = false;

            currentFaculty.setPushEnabled(push);
            university.addFaculty(currentFaculty);
        }
        else if(name.equals("academicYear")){
            currentYear = xpp.getAttributeValue(null,"name");
        }
        else if(name.equals("profiliagenda")){
            // The five visibility tags follow one rule: a flag is true only for visibile="1", and
            // false when the attribute is absent or has any other value.
            boolean visibile = false;
            String val = xpp.getAttributeValue(null, "visibile");

            if(val != null)
                visibile = val.equals("1");

            university.profiloagenda = visibile;
        }
        else if(name.equals("aule")){
            boolean visibile = false;
            String val = xpp.getAttributeValue(null, "visibile");

            if(val != null)
                visibile = val.equals("1");

            university.aule = visibile;
        }
        else if(name.equals("messaggi")){
            boolean visibile = false;
            String val = xpp.getAttributeValue(null, "visibile");

            if(val != null)
                visibile = val.equals("1");

            university.messaggi = visibile;
        }
        else if(name.equals("extra")){
            boolean visibile = false;
            String val = xpp.getAttributeValue(null, "visibile");

            if(val != null)
                visibile = val.equals("1");

            university.extra = visibile;
        }
        else if(name.equals("rubrica")){
            boolean visibile = false;
            String val = xpp.getAttributeValue(null, "visibile");

            if(val != null)
                visibile = val.equals("1");

            university.rubrica = visibile;
        }
        else if(name.equals("didacticPeriod") || name.equals("examSession")){
            // Teaching periods and exam sessions share this branch. setCourse(true) marks a
            // didacticPeriod, and false marks an examSession.
            PeriodoDidattico periodo = new PeriodoDidattico();
            periodo.setAnnoAccademico(currentYear);
            periodo.setName(xpp.getAttributeValue(null,"name"));

            String startDate = xpp.getAttributeValue(null,"start_date");
            String endDate = xpp.getAttributeValue(null,"end_date");
            // When timestamp is missing or invalid, the period is stamped with the parse time in
            // milliseconds.
            long time = System.currentTimeMillis();
            try
            {
                time = Long.parseLong(xpp.getAttributeValue(null, "timestamp"));
            }
            catch (Exception ex){}

            periodo.setTimestamp(time);

            // The id stays 0 when it is missing or not a number.
            int id = 0;

            try{
                id = Integer.parseInt(xpp.getAttributeValue(null,"id"));
            }
            catch (Exception e){}
            periodo.setId(id);

            // A missing or unparseable date leaves the period's start or end unset.
            try {
                periodo.setPeriodoDidatticoStartDate(sdfDate.parse(startDate));
            } catch (Exception e) {
            }
            try {
                periodo.setPeriodoDidatticoEndDate(sdfDate.parse(endDate));
            } catch (Exception e) {
            }
            periodo.setUrlCalendario(xpp.getAttributeValue(null, "url"));
            periodo.setCourse(name.equals("didacticPeriod"));

            // Requires a faculty tag earlier in this or a previous parse. The period goes to
            // whichever faculty was seen last.
            currentFaculty.addPeriodoDidattic(periodo);
        }
    }
}
