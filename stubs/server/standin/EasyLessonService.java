/*
 * Stand-in for EasyLesson under url_easy_lesson (/easylesson) and its config under url_agenda (/agenda/App).
 * Data: stubs/data/easylesson.json (users by fiscal code, their teachings, lessons placed relative to
 * the current hour, bookings). Every call checks the Authorizations header: SHA-256 of the fiscal
 * code + the salt of UtenteLoggato.setHash. Lesson states as the app reads them (preseneza_aula):
 * 5 bookable, 3 booked and not ended, 2 ended and to declare (within ScadenzaDichiarazionePresenza
 * days), 1 present, 0 absent, 4 not declared in time.
 */
package standin;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

class EasyLessonService {

    private static final long ORA = 3600000L;
    private static JSONObject data;
    private static JSONObject config;
    /** Users by fiscal code (registrato, email, insegnamenti...). */
    private static JSONObject utenti;
    /** Bookings {CodiceFiscale, entry_id[, slot]} and declarations {CodiceFiscale, entry_id, stato, posto}. */
    private static List<JSONObject> prenotazioni, dichiarazioni;
    private static long oraZero;

    static void register() throws Exception {
        data = new JSONObject(StandInServer.readData("easylesson.json"));
        config = data.getJSONObject("config");
        utenti = new JSONObject();
        JSONArray u = data.getJSONArray("utenti");
        for (int i = 0; i < u.length(); i++) utenti.put(u.getJSONObject(i).getString("CodiceFiscale"), u.getJSONObject(i));
        prenotazioni = new ArrayList<JSONObject>();
        JSONArray p = data.getJSONArray("prenotazioni");
        for (int i = 0; i < p.length(); i++) prenotazioni.add(p.getJSONObject(i));
        dichiarazioni = new ArrayList<JSONObject>();
        Calendar c = Calendar.getInstance();
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        oraZero = c.getTimeInMillis();

        StandInServer.handle("/agenda/App/easylesson_config.json", new StandInServer.Service() {
            public StandInServer.Response handle(StandInServer.Request request) {
                return StandInServer.Response.json(config);
            }
        });
        StandInServer.handle("/easylesson/", new StandInServer.Service() {
            public StandInServer.Response handle(StandInServer.Request request) throws Exception {
                synchronized (EasyLessonService.class) {
                    return answer(request);
                }
            }
        });
    }

    static String hash(String cf) throws Exception {
        byte[] d = MessageDigest.getInstance("SHA-256").digest((cf + "HASH_SALT_PLACEHOLDER").getBytes(StandardCharsets.UTF_8));
        StringBuilder sb = new StringBuilder();
        for (byte b : d) sb.append(String.format("%02x", b));
        return sb.toString();
    }

    private static StandInServer.Response answer(StandInServer.Request request) throws Exception {
        String[] parti = request.path.substring("/easylesson/".length()).split("/");
        String servizio = parti[0];
        JSONObject body = request.method.equals("POST") ? new JSONObject(request.body) : new JSONObject();
        String cf = parti.length > 1 ? parti[1] : body.optString("CodiceFiscale");
        if (cf.equals("") || !hash(cf).equals(request.header("Authorizations")))
            return StandInServer.Response.status(401, "Unauthorized");
        JSONObject utente = utenti.optJSONObject(cf);
        if (utente == null) {
            utente = new JSONObject().put("CodiceFiscale", cf).put("registrato", false).put("insegnamenti", new JSONArray());
            utenti.put(cf, utente);
        }
        long now = System.currentTimeMillis();

        if (servizio.equals("autocertificazioni_presenti")) {
            int n = 0;
            for (JSONObject l : prenotate(cf, now)) if (l.getInt("preseneza_aula") == 2) n++;
            return new StandInServer.Response(utente.getBoolean("registrato") ? 200 : 201, "text/plain; charset=utf-8", String.valueOf(n));
        }
        if (servizio.equals("salva_utente")) {
            utente.put("registrato", true).put("matricola", body.optString("matricola"))
                    .put("nome", body.optString("NomeStudente")).put("cognome", body.optString("CognomeStudente"));
            if (body.has("EmailStudente")) utente.put("email", body.getString("EmailStudente"));
            return esito(true, "Utente registrato");
        }
        if (servizio.equals("cambio-mail")) {
            utente.put("email", body.getString("Email"));
            return esito(true, "Indirizzo mail aggiornato");
        }
        if (servizio.equals("insegnamenti_utente")) {
            JSONArray out = new JSONArray();
            JSONArray ins = utente.getJSONArray("insegnamenti");
            for (int i = 0; i < ins.length(); i++)
                out.put(new JSONObject().put("codice", ins.getString(i)).put("nome", data.getJSONObject("insegnamenti").getString(ins.getString(i))));
            return StandInServer.Response.json(out);
        }
        if (servizio.equals("salva_insegnamenti")) {
            JSONArray nuovi = body.getJSONArray("Insegnamenti"), scelti = new JSONArray();
            for (int i = 0; i < nuovi.length(); i++)
                if (data.getJSONObject("insegnamenti").has(nuovi.getString(i)) && indice(scelti, nuovi.getString(i)) < 0)
                    scelti.put(nuovi.getString(i));
            utente.put("insegnamenti", scelti);
            return esito(true, "Insegnamenti salvati");
        }
        if (servizio.equals("lezioni_prenotabili")) {
            JSONArray out = new JSONArray();
            JSONArray lezioni = data.getJSONArray("lezioni");
            for (int i = 0; i < lezioni.length(); i++) {
                JSONObject l = lezioni.getJSONObject(i);
                if (inizio(l) > now && indice(utente.getJSONArray("insegnamenti"), l.getString("codice")) >= 0 && prenotazione(cf, l.getInt("entry_id")) == null)
                    out.put(lezione(l, 5));
            }
            return StandInServer.Response.json(out);
        }
        if (servizio.equals("lezioni_prenotate")) {
            return StandInServer.Response.json(new JSONArray(prenotate(cf, now)));
        }
        int entry = body.optInt("Entry");
        JSONObject l = trova(entry);
        if (l == null) return esito(false, "Lezione non trovata");
        if (servizio.equals("prenota_lezione")) {
            if (inizio(l) <= now) return esito(false, "La lezione non è più prenotabile");
            if (indice(utente.getJSONArray("insegnamenti"), l.getString("codice")) < 0)
                return esito(false, "La lezione non è di un tuo insegnamento");
            if (prenotazione(cf, entry) != null) return esito(false, "Hai già prenotato questa lezione");
            int slot = body.optInt("Slot");
            JSONObject fascia = null;
            if (slot != 0) {
                JSONArray slots = l.optJSONArray("slots");
                for (int i = 0; slots != null && i < slots.length(); i++)
                    if (slots.getJSONObject(i).getInt("id") == slot) fascia = slots.getJSONObject(i);
                if (fascia == null) return esito(false, "Fascia oraria non trovata");
            }
            if (postiLiberi(l, 0) <= 0 || (fascia != null && postiLiberi(l, slot) <= 0))
                return esito(false, "Non ci sono più posti disponibili");
            JSONObject p = new JSONObject().put("CodiceFiscale", cf).put("entry_id", entry);
            if (slot != 0) p.put("slot", slot);
            prenotazioni.add(p);
            return esito(true, "Hai prenotato un posto per la lezione di " + nome(l) + " del " + giorno(inizio(l)));
        }
        JSONObject p = prenotazione(cf, entry);
        if (p == null) return servizio.equals("rileva_presenza") ? StandInServer.Response.status(404, "Prenotazione non trovata") : esito(false, "Prenotazione non trovata");
        if (servizio.equals("cancella_prenotazione")) {
            if (inizio(l) - now < config.getLong("EasylessonPreavvisoCancellazione") * ORA)
                return esito(false, "La prenotazione non si può più cancellare");
            prenotazioni.remove(p);
            return esito(true, "Prenotazione cancellata");
        }
        if (servizio.equals("rileva_presenza")) {
            int stato = body.getInt("Stato");
            String posto = stato == 1 ? body.optString("Posto") : "";
            JSONObject d = dichiarazione(cf, entry);
            if (d != null)
                return d.getInt("stato") == stato && d.getString("posto").equals(posto) ? esito(true, "Già dichiarata")
                        : StandInServer.Response.status(409, "Dichiarazione non modificabile");
            int attuale = stato(l, null, now);
            if (attuale != 2) return StandInServer.Response.status(409, attuale == 3 ? "Lezione non ancora terminata" : "Tempo per la dichiarazione scaduto");
            if (stato != 0 && stato != 1) return StandInServer.Response.status(400, "Stato non valido");
            dichiarazioni.add(new JSONObject().put("CodiceFiscale", cf).put("entry_id", entry).put("stato", stato).put("posto", posto));
            return esito(true, "Dichiarazione registrata");
        }
        return StandInServer.Response.status(404, "Not found");
    }

    /** The user's bookings as lessons, by start time, with their state. */
    private static List<JSONObject> prenotate(String cf, long now) throws Exception {
        List<JSONObject> out = new ArrayList<JSONObject>();
        JSONArray lezioni = data.getJSONArray("lezioni");
        for (int i = 0; i < lezioni.length(); i++) {
            JSONObject l = lezioni.getJSONObject(i);
            JSONObject p = prenotazione(cf, l.getInt("entry_id"));
            if (p == null) continue;
            JSONObject d = dichiarazione(cf, l.getInt("entry_id"));
            JSONObject o = lezione(l, stato(l, d, now));
            if (d != null) o.put("posto_occupato", d.getString("posto"));
            if (p.has("slot")) {
                JSONObject f = fascia(l, p.getInt("slot"));
                o.put("slot", ora(inizio(l) + f.getInt("da") * ORA) + " - " + ora(inizio(l) + f.getInt("a") * ORA));
            }
            out.add(o);
        }
        java.util.Collections.sort(out, new java.util.Comparator<JSONObject>() {
            public int compare(JSONObject a, JSONObject b) {
                return Long.compare(a.optLong("inizio"), b.optLong("inizio"));
            }
        });
        return out;
    }

    private static int stato(JSONObject l, JSONObject dichiarazione, long now) throws Exception {
        if (dichiarazione != null) return dichiarazione.getInt("stato");
        long fine = inizio(l) + l.getInt("durata") * ORA;
        if (fine > now) return 3;
        return now - fine <= config.getLong("ScadenzaDichiarazionePresenza") * 24 * ORA ? 2 : 4;
    }

    /** A lesson as the app reads it (EasyLessonLezione), with seats left and slots. */
    private static JSONObject lezione(JSONObject l, int stato) throws Exception {
        JSONObject aula = data.getJSONObject("aule").getJSONObject(l.getString("aula"));
        long inizio = inizio(l);
        JSONObject o = new JSONObject().put("entry_id", l.getInt("entry_id")).put("codice", l.getString("codice"))
                .put("nome", nome(l)).put("giorno", giorno(inizio)).put("ora_inizio", ora(inizio))
                .put("ora_fine", ora(inizio + l.getInt("durata") * ORA)).put("aula", aula.getString("nome"))
                .put("sede", aula.getString("sede")).put("posti_disponibili", postiLiberi(l, 0))
                .put("preseneza_aula", stato).put("inizio", inizio);
        JSONArray slots = l.optJSONArray("slots");
        if (slots != null) {
            JSONArray out = new JSONArray();
            for (int i = 0; i < slots.length(); i++) {
                JSONObject f = slots.getJSONObject(i);
                out.put(new JSONObject().put("id", f.getInt("id"))
                        .put("label", ora(inizio + f.getInt("da") * ORA) + " - " + ora(inizio + f.getInt("a") * ORA))
                        .put("posti_disponibili", postiLiberi(l, f.getInt("id"))));
            }
            o.put("slots", out);
        }
        return o;
    }

    /** Seats left in the lesson (slot 0) or in one of its slots. */
    private static int postiLiberi(JSONObject l, int slot) throws Exception {
        int posti = slot == 0 ? l.optInt("posti", data.getJSONObject("aule").getJSONObject(l.getString("aula")).getInt("posti")) - l.optInt("prenotati_altri")
                : fascia(l, slot).getInt("posti");
        for (JSONObject p : prenotazioni)
            if (p.getInt("entry_id") == l.getInt("entry_id") && (slot == 0 || p.optInt("slot") == slot)) posti--;
        return posti;
    }

    private static JSONObject fascia(JSONObject l, int slot) throws Exception {
        JSONArray slots = l.getJSONArray("slots");
        for (int i = 0; i < slots.length(); i++) if (slots.getJSONObject(i).getInt("id") == slot) return slots.getJSONObject(i);
        throw new IllegalStateException("slot " + slot);
    }

    private static JSONObject trova(int entry) throws Exception {
        JSONArray lezioni = data.getJSONArray("lezioni");
        for (int i = 0; i < lezioni.length(); i++) if (lezioni.getJSONObject(i).getInt("entry_id") == entry) return lezioni.getJSONObject(i);
        return null;
    }

    private static JSONObject prenotazione(String cf, int entry) throws Exception {
        for (JSONObject p : prenotazioni) if (p.getString("CodiceFiscale").equals(cf) && p.getInt("entry_id") == entry) return p;
        return null;
    }

    private static JSONObject dichiarazione(String cf, int entry) throws Exception {
        for (JSONObject d : dichiarazioni) if (d.getString("CodiceFiscale").equals(cf) && d.getInt("entry_id") == entry) return d;
        return null;
    }

    private static int indice(JSONArray a, String s) throws Exception {
        for (int i = 0; i < a.length(); i++) if (a.getString(i).equals(s)) return i;
        return -1;
    }

    private static long inizio(JSONObject l) throws Exception {
        return oraZero + l.getInt("ore") * ORA;
    }

    private static String nome(JSONObject l) throws Exception {
        return data.getJSONObject("insegnamenti").getString(l.getString("codice"));
    }

    private static String giorno(long t) {
        return new SimpleDateFormat("dd/MM/yyyy").format(new Date(t));
    }

    private static String ora(long t) {
        return new SimpleDateFormat("HH:mm").format(new Date(t));
    }

    private static StandInServer.Response esito(boolean ok, String messaggio) throws Exception {
        return StandInServer.Response.json(new JSONObject().put("esito", ok ? "ok" : "ko").put("messaggio", messaggio));
    }
}
