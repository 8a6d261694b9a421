/*
 * Turns the EasyRoom XML into a list of Office objects in one pull-parser pass. The office met
 * last owns every room, map and class tag that follows it. Order therefore matters: a room, map or
 * class tag before any office dereferences a null office. A class finds its room by id only among
 * rooms already added to the current office, so the room tag has to come first. A bad number or
 * date throws out of parseOffices and discards the whole result.
 */
package com.beltatro.university.synchronization;

import com.beltatro.university.model.Class;
import com.beltatro.university.model.Map;
import com.beltatro.university.model.Office;
import com.beltatro.university.model.Room;

import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Legge il documento EasyRoom: le sedi (office) con le loro aule (room), le mappe (map) e le
 * attività di oggi (class), che rimandano all'aula con l'attributo room.
 */
public class XmlManagerMap {

    /**
     * Locale.US keeps the parsing independent of the device language; for example "2021-09-15
     * 08:30:00" parses to that local date and time.
     */
    private static SimpleDateFormat sdfDateTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

    public static ArrayList<Office> parseOffices(String xml) throws Exception {
        ArrayList<Office> offices = new ArrayList<Office>();
        // Null until the first office tag and never reset when an office element closes, so tags
        // after an office's end tag still attach to it.
        Office office = null;

        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        XmlPullParser xpp = factory.newPullParser();
        xpp.setInput(new StringReader(xml));

        int eventType = xpp.getEventType();
        while (eventType != XmlPullParser.END_DOCUMENT) {
            if (eventType == XmlPullParser.START_TAG) {
                String name = xpp.getName();
                if (name.equals("office")) {
                    office = new Office();
                    office.setName(xpp.getAttributeValue(null, "name"));
                    office.setAddress(xpp.getAttributeValue(null, "address"));
                    String link = xpp.getAttributeValue(null, "google_link");
                    // A missing google_link becomes an empty string, while a missing name or
                    // address stays null.
                    office.setGoogle_link(link == null ? "" : link);
                    offices.add(office);
                } else if (name.equals("room")) {
                    Room room = new Room(xpp.getAttributeValue(null, "name"));
                    // Integer.parseInt throws NumberFormatException on a missing or non-numeric id
                    // or capacity, which ends the parse.
                    room.setId(Integer.parseInt(xpp.getAttributeValue(null, "id")));
                    room.setCode(xpp.getAttributeValue(null, "code"));
                    room.setCapacity(Integer.parseInt(xpp.getAttributeValue(null, "capacity")));
                    office.addRoom(room);
                } else if (name.equals("map")) {
                    Map map = new Map();
                    map.setId(Integer.parseInt(xpp.getAttributeValue(null, "id")));
                    map.setName(xpp.getAttributeValue(null, "name"));
                    map.setUrl(xpp.getAttributeValue(null, "url"));
                    office.getMaps().add(map);
                } else if (name.equals("class")) {
                    Class c = new Class();
                    c.setId(Integer.parseInt(xpp.getAttributeValue(null, "id")));
                    c.setName(xpp.getAttributeValue(null, "name"));
                    c.setType(xpp.getAttributeValue(null, "type"));
                    c.setTeacher(xpp.getAttributeValue(null, "teacher"));
                    c.setOraInizio(sdfDateTime.parse(xpp.getAttributeValue(null, "start")));
                    c.setOraFine(sdfDateTime.parse(xpp.getAttributeValue(null, "end")));
                    // The room attribute is parsed to an int and looked up in the current office
                    // only, never in offices before it.
                    c.setRoom(office.getRoomById(Integer.parseInt(xpp.getAttributeValue(null, "room"))));
                    office.addClass(c);
                }
            }
            // next also returns text and end-tag events; they fall through the START_TAG test and
            // are skipped.
            eventType = xpp.next();
        }
        return offices;
    }
}
