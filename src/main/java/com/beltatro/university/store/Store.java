/*
 * Persists app data as files in the app's private files directory, one file per key. The private
 * store and load helpers write and read each object with Java serialization, and the public
 * methods fix the key and the type for each kind of data. Saving null deletes the key's file. A
 * missing or unreadable file loads as null, which list() and loadNotification turn into an empty
 * collection. The profile photo is the one value kept as a PNG file instead of a serialized
 * object.
 */
package com.beltatro.university.store;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.beltatro.university.model.Entries;
import com.beltatro.university.model.NotificationMessage;
import com.beltatro.university.model.OrarioNew;
import com.beltatro.university.model.ServiceMessage;
import com.beltatro.university.model.State;
import com.beltatro.university.model.Universita;
import com.beltatro.university.model.UtenteLoggato;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Salvataggio locale dei dati dell'app: ogni chiave è un file nella memoria privata, scritto con la
 * serializzazione Java. Salvare null cancella la chiave; un caricamento senza file dà null, o una
 * lista vuota dove i chiamanti la usano senza controllo.
 */
public class Store {

    /**
     * Opening the FileOutputStream empties any existing file first. Exceptions are printed and
     * swallowed, so a caller cannot tell whether a write failed, and a write that stops partway
     * leaves a file that the next load returns as null.
     */
    private static synchronized void store(Object o, Context context, String key) {
        File f = new File(context.getFilesDir(), key);
        if (o == null) {
            f.delete();
            return;
        }
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(f))) {
            out.writeObject(o);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A missing file, a class that no longer matches the stored data, or any other read error all
     * give the same null, so callers cannot tell an absent key from an unreadable one.
     */
    private static synchronized Object load(Context context, String key) {
        File f = new File(context.getFilesDir(), key);
        if (!f.exists()) return null;
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(f))) {
            return in.readObject();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static void storeUtente(UtenteLoggato utente, Context context) {
        store(utente, context, "utente");
    }

    public static UtenteLoggato loadUtente(Context context) {
        return (UtenteLoggato) load(context, "utente");
    }

    /**
     * The photo is written as a PNG image, so it survives changes to any class. The quality value
     * of 100 has no effect on lossless PNG output.
     */
    public static synchronized void storeFoto(Bitmap foto, Context context) {
        File f = new File(context.getFilesDir(), "foto.png");
        if (foto == null) {
            f.delete();
            return;
        }
        try (FileOutputStream out = new FileOutputStream(f)) {
            foto.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static synchronized Bitmap loadFoto(Context context) {
        File f = new File(context.getFilesDir(), "foto.png");
        // BitmapFactory.decodeFile returns null for a file it cannot decode, so this method can
        // return null even when the file exists.
        return f.exists() ? BitmapFactory.decodeFile(f.getPath()) : null;
    }

    public static void storeOrari(ArrayList<OrarioNew> orari, Context context) {
        // The list is copied before it is serialized. Unlike store, passing null here throws
        // NullPointerException from the ArrayList copy constructor instead of deleting the key.
        // The same holds for storeOrariNew and storeEsami.
        store(new ArrayList<OrarioNew>(orari), context, "orari");
    }

    public static ArrayList<OrarioNew> loadOrari(Context context) {
        return list(load(context, "orari"));
    }

    /**
     * Uses the key "orari_new", which is separate from "orari". storeStatus writes to this key.
     */
    public static void storeOrariNew(ArrayList<OrarioNew> orari, Context context) {
        store(new ArrayList<OrarioNew>(orari), context, "orari_new");
    }

    public static ArrayList<OrarioNew> loadOrariNew(Context context) {
        return list(load(context, "orari_new"));
    }

    public static void storeEsami(ArrayList<OrarioNew> esami, Context context) {
        store(new ArrayList<OrarioNew>(esami), context, "esami");
    }

    public static ArrayList<OrarioNew> loadEsami(Context context) {
        return list(load(context, "esami"));
    }

    public static synchronized void storeNotification(Map<String, NotificationMessage> messages, Context context) {
        // The copy into a HashMap means the serialized object is always a HashMap, whatever Map
        // implementation the caller passes in.
        store(new HashMap<String, NotificationMessage>(messages), context, "notifiche");
    }

    @SuppressWarnings("unchecked")
    public static Map<String, NotificationMessage> loadNotification(Context context) {
        // The cast is unchecked: the element types are only checked when entries are used. A
        // missing file gives a new empty map.
        Map<String, NotificationMessage> m = (Map<String, NotificationMessage>) load(context, "notifiche");
        return m == null ? new HashMap<String, NotificationMessage>() : m;
    }

    /** Lo stato si ricostruisce a ogni caricamento dai messaggi e dagli orari salvati. */
    public static void storeStatus(State state, Context context) {
        // These are two separate writes, each taking the class lock on its own, so another thread
        // can load between them and see the new notifications together with the old timetables.
        storeNotification(state.GetNotificationMap(), context);
        storeOrariNew(state.orariSalvati, context);
    }

    public static void storeServiceMessage(ServiceMessage message, Context context) {
        store(message, context, "service_message");
    }

    public static ServiceMessage loadServiceMessage(Context context) {
        return (ServiceMessage) load(context, "service_message");
    }

    /**
     * Same type as the service message, but stored under its own key, so the two messages are
     * saved and deleted independently.
     */
    public static void storeELMessage(ServiceMessage message, Context context) {
        store(message, context, "el_message");
    }

    public static ServiceMessage loadELMessage(Context context) {
        return (ServiceMessage) load(context, "el_message");
    }

    public static void storeUni(Universita university, Context context) {
        store(university, context, "universita");
    }

    public static Universita loadUni(Context context) {
        return (Universita) load(context, "universita");
    }

    public static void storeModifiche(HashMap<String, ArrayList<String>> modifiche, Context context) {
        // Unlike the list methods, this one accepts null and passes it through, which deletes the
        // key.
        store(modifiche == null ? null : new HashMap<String, ArrayList<String>>(modifiche), context, "modifiche");
    }

    @SuppressWarnings("unchecked")
    public static HashMap<String, ArrayList<String>> loadModifiche(Context context) {
        return (HashMap<String, ArrayList<String>>) load(context, "modifiche");
    }

    public static void storeFavortite(ArrayList preferiti, Context context, String key) {
        // The raw ArrayList is stored under "preferiti_" followed by the caller's key, so each key
        // gets its own file. loadFavortite does not go through list(), so it returns null when
        // that file is missing.
        store(new ArrayList(preferiti), context, "preferiti_" + key);
    }

    public static ArrayList loadFavortite(Context context, String key) {
        return (ArrayList) load(context, "preferiti_" + key);
    }

    public static void storeEntries(ArrayList<Entries> entries, Context context) {
        // The list is stored without a copy, so passing null deletes the key. loadEntries then
        // returns an empty list.
        store(entries, context, "entries");
    }

    /** Le prenotazioni dell'utente: la lista vuota quando non ce ne sono. */
    public static ArrayList<Entries> loadEntries(Context context) {
        return list(load(context, "entries"));
    }

    @SuppressWarnings("unchecked")
    private static <T> ArrayList<T> list(Object o) {
        // Because of erasure this cast cannot check the element type. A stored list of another
        // type fails with ClassCastException only when one of its elements is used.
        return o == null ? new ArrayList<T>() : (ArrayList<T>) o;
    }
}
