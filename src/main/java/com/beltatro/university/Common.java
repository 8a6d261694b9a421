/*
 * Holds the app-wide state in static fields: downloaded data, the logged-in user, and flags that
 * select the screen to open after loading. Screens and adapters pass selections through these
 * fields, such as the tapped lesson and course or the selected site. Each such value must be set
 * before the screen that reads it starts.
 */
package com.beltatro.university;

import com.beltatro.university.model.AulaStudio;
import com.beltatro.university.model.Appello;
import com.beltatro.university.model.CarrieraEsse3;
import com.beltatro.university.model.Corso;
import com.beltatro.university.model.Docente;
import com.beltatro.university.model.ElementoLibretto;
import com.beltatro.university.model.Insegnamento;
import com.beltatro.university.model.Lezione;
import com.beltatro.university.model.NotificationMessage;
import com.beltatro.university.model.Office;
import com.beltatro.university.model.OrarioNew;
import com.beltatro.university.model.Prenotazione;
import com.beltatro.university.model.Room;
import com.beltatro.university.model.State;
import com.beltatro.university.model.UtenteLoggato;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Stato condiviso dell'app: i dati scaricati, l'utente loggato e i flag che scelgono la schermata
 * da aprire dopo il caricamento.
 */
public class Common {

    public static State state;
    public static UtenteLoggato utenteLoggato;
    /**
     * Student id, sent as matId when signing up for a session and used as the last path segment
     * when cancelling.
     */
    public static String matricola;
    public static String credenziali;
    public static String userId = "";
    public static String urlDownload;
    public static String pushUrl;
    public static String active_directory;
    public static String nome_completo;

    public static HashMap<String, ArrayList<String>> modifiche_orario;

    public static boolean failed_login;
    public static boolean openLibretto, openPrenotazioni, openRilevazione, openEsami, openProfilo,
            openWebview, openAulaStudio, openAgenda, openLesson, openShowBadge, openLessonPresenze;
    public static boolean Iscrizione;
    public static boolean hasExam;
    public static boolean all, course;

    public static ArrayList<CarrieraEsse3> carriere;
    /**
     * Both averages start at 0.0 and keep that value until assigned.
     */
    public static Number media_ponderata30 = 0.0;
    public static Number media_ponderata110 = 0.0;
    public static JSONArray libretto;
    public static ArrayList<ElementoLibretto> elementi_libretto;
    public static HashMap<Corso, ArrayList<Appello>> mapAppelli;
    public static ArrayList<Prenotazione> prenotazioni;
    public static ArrayList<Prenotazione> esiti;

    /**
     * Both are set together by a tap on a lesson card, just before the lesson detail screen
     * starts.
     */
    public static Lezione lezione;
    public static Insegnamento insegnamento;
    public static OrarioNew currentOrario;

    /**
     * Starts as an empty list, while the other collections here stay null until assigned.
     */
    public static ArrayList<Docente> list_docenti = new ArrayList<Docente>();
    public static ArrayList<String> lettere;
    public static Docente docente;
    public static ArrayList<Lezione> impegni_docente;

    public static ArrayList<AulaStudio> aule_studio;
    public static double latitudine, longitudine;

    public static NotificationMessage selectedMessage;
    public static JSONObject feedback;
    public static JSONObject corsi;
    public static JSONObject lezioni;
    public static long timestamp;
    public static long timestamp_entries;

    public static Room selectedRoom;
    /**
     * Site shown by ActivityDettaglioSede, which reads its name at creation, so it must be set
     * before that screen opens.
     */
    public static Office sede;

    /** Nome dell'aula da mostrare accanto alla sede. */
    public static String getNomeAula(String nome) {
        // Null gives an empty string; otherwise leading and trailing whitespace is trimmed.
        return nome == null ? "" : nome.trim();
    }

    /** Toglie i messaggi scaduti prima di ridisegnare la lista. */
    public static void clean() {
        // Does nothing until a state has been loaded.
        if (state != null) state.cleanupNotificationMessages();
    }
}
