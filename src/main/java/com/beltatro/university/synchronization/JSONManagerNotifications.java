/*
 * Turns the notification server's JSON into NotificationMessage objects. Both public methods
 * create the message and pass it to fill, which sets the shared fields and parses both dates
 * through parseDate. A list entry is created with the one-argument constructor and has no text,
 * while a detail entry is created with (id, true) and gets its text from "testo". Every required
 * key is read with getString, so a missing key throws JSONException. "mittente" and "destinatari"
 * are optional and default to "".
 */
package com.beltatro.university.synchronization;

import com.beltatro.university.model.NotificationMessage;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * Legge le risposte JSON del server delle notifiche: la lista dei messaggi (senza testo) e il
 * dettaglio di un messaggio (con il testo).
 */
public class JSONManagerNotifications {

    private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

    public static ArrayList<NotificationMessage> parseNotificationsList(JSONObject json) throws JSONException {
        ArrayList<NotificationMessage> messages = new ArrayList<NotificationMessage>();
        // A missing "messaggi" key throws, and an empty array gives an empty list. Any single
        // malformed entry makes the whole call fail.
        JSONArray array = json.getJSONArray("messaggi");
        for (int i = 0; i < array.length(); i++) {
            JSONObject obj = array.getJSONObject(i);
            messages.add(fill(new NotificationMessage(obj.getString("id_messaggio")), obj));
        }
        return messages;
    }

    public static NotificationMessage parseNotification(JSONObject obj) throws JSONException {
        NotificationMessage message = fill(new NotificationMessage(obj.getString("id_messaggio"), true), obj);
        message.setContents(obj.getString("testo"));
        return message;
    }

    private static NotificationMessage fill(NotificationMessage message, JSONObject obj) throws JSONException {
        message.setTitle(obj.getString("titolo"));
        message.setType(obj.getString("tipo"));
        message.setAuthor(obj.optString("mittente"));
        message.setRecipients(obj.optString("destinatari"));
        message.setCreationDate(parseDate(obj.getString("data_creazione")));
        message.setExpirationDate(parseDate(obj.getString("data_scadenza")));
        return message;
    }

    /**
     * A new SimpleDateFormat is created on each call, so parsers are never shared between threads.
     * Locale.US keeps the parsing independent of the device locale. A ParseException becomes a
     * JSONException whose message contains the bad string.
     */
    private static Date parseDate(String date) throws JSONException {
        try {
            return new SimpleDateFormat(DATE_FORMAT, Locale.US).parse(date);
        } catch (ParseException e) {
            throw new JSONException("Data non valida: " + date);
        }
    }
}
