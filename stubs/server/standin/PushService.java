/*
 * Stand-in for the push server at push_url: messagelist records the device's token and profiles
 * and answers the live messages for the teachings in those profiles; messagedetail answers one
 * message with its text. For the teacher (user_id = Common.userId): insegnamenti answers the courses
 * they teach, leggi_corsi saves the ones they chose, and sendmessage stores a new message for the
 * chosen courses, which messagelist then answers to the students following them. Messages and
 * teachers come from stubs/data/messages.json.
 */
package standin;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class PushService {

    /** Profiles last registered by each device token. */
    public static final Map<String, JSONArray> registrations = new HashMap<String, JSONArray>();
    static final List<JSONObject> messages = new ArrayList<JSONObject>();
    /** Teachers by user_id: nome and corsi [{codice, nome}]. */
    static final Map<String, JSONObject> docenti = new HashMap<String, JSONObject>();
    /** Courses each teacher last chose for their messages. */
    public static final Map<String, List<String>> scelte = new HashMap<String, List<String>>();
    private static final String FORMAT = "yyyy-MM-dd HH:mm:ss";

    static void register() throws Exception {
        registrations.clear();
        messages.clear();
        docenti.clear();
        scelte.clear();
        JSONObject data = new JSONObject(StandInServer.readData("messages.json"));
        JSONArray all = data.getJSONArray("messaggi");
        for (int i = 0; i < all.length(); i++) messages.add(all.getJSONObject(i));
        JSONArray teachers = data.getJSONArray("docenti");
        for (int i = 0; i < teachers.length(); i++) docenti.put(teachers.getJSONObject(i).getString("user_id"), teachers.getJSONObject(i));

        StandInServer.handle("/push/messagelist", new StandInServer.Service() {
            @Override
            public StandInServer.Response handle(StandInServer.Request request) throws Exception {
                JSONObject body = new JSONObject(request.body);
                JSONArray profili = body.optJSONArray("profili");
                if (profili == null) profili = new JSONArray();
                if (!body.isNull("old_token")) registrations.remove(body.getString("old_token"));
                if (!body.isNull("token")) registrations.put(body.getString("token"), profili);
                Set<String> insegnamenti = new HashSet<String>();
                for (int i = 0; i < profili.length(); i++) {
                    insegnamenti.add(profili.getJSONObject(i).optString("insegnamento"));
                }
                JSONArray list = new JSONArray();
                String now = new SimpleDateFormat(FORMAT, Locale.US).format(new Date());
                for (JSONObject m : messages) {
                    if (m.getString("data_scadenza").compareTo(now) <= 0) continue;
                    JSONArray targets = m.getJSONArray("insegnamenti");
                    for (int i = 0; i < targets.length(); i++) {
                        if (insegnamenti.contains(targets.getString(i))) {
                            list.put(summary(m));
                            break;
                        }
                    }
                }
                return StandInServer.Response.json(new JSONObject().put("messaggi", list));
            }
        });
        StandInServer.handle("/push/messagedetail", new StandInServer.Service() {
            @Override
            public StandInServer.Response handle(StandInServer.Request request) throws Exception {
                for (JSONObject m : messages) {
                    if (m.getString("id_messaggio").equals(request.query.get("id_messaggio"))) {
                        return StandInServer.Response.json(new JSONObject().put("messaggio", m));
                    }
                }
                return StandInServer.Response.status(404, "messaggio non trovato");
            }
        });
        registerTeacher();
    }

    private static void registerTeacher() {
        StandInServer.handle("/push/insegnamenti", new StandInServer.Service() {
            @Override
            public StandInServer.Response handle(StandInServer.Request request) throws Exception {
                JSONObject docente = docenti.get(new JSONObject(request.body).optString("user_id"));
                JSONArray corsi = docente == null ? new JSONArray() : docente.getJSONArray("corsi");
                return StandInServer.Response.json(new JSONObject().put("corsi", corsi));
            }
        });
        StandInServer.handle("/push/leggi_corsi", new StandInServer.Service() {
            @Override
            public StandInServer.Response handle(StandInServer.Request request) throws Exception {
                JSONObject body = new JSONObject(request.body);
                String userId = body.optString("user_id");
                JSONObject docente = docenti.get(userId);
                if (docente == null) return StandInServer.Response.status(403, "docente sconosciuto");
                JSONArray codici = body.getJSONArray("codici");
                List<String> scelti = new ArrayList<String>();
                for (int i = 0; i < codici.length(); i++) {
                    if (nomeCorso(docente, codici.getString(i)) != null) scelti.add(codici.getString(i));
                }
                scelte.put(userId, scelti);
                return StandInServer.Response.json(new JSONObject().put("user_id", userId).put("codici", new JSONArray(scelti)));
            }
        });
        StandInServer.handle("/push/sendmessage", new StandInServer.Service() {
            @Override
            public StandInServer.Response handle(StandInServer.Request request) throws Exception {
                JSONObject body = new JSONObject(request.body);
                String userId = body.optString("user_id");
                JSONObject docente = docenti.get(userId);
                List<String> scelti = scelte.get(userId);
                if (docente == null) return StandInServer.Response.status(403, "docente sconosciuto");
                if (scelti == null || scelti.isEmpty()) return StandInServer.Response.status(409, "nessun corso scelto");
                if (body.optString("titolo").isEmpty() || body.optString("testo").isEmpty()) {
                    return StandInServer.Response.status(400, "titolo e testo richiesti");
                }
                int id = 0;
                for (JSONObject m : messages) id = Math.max(id, Integer.parseInt(m.getString("id_messaggio")));
                StringBuilder nomi = new StringBuilder();
                for (String codice : scelti) nomi.append(nomi.length() == 0 ? "" : ", ").append(nomeCorso(docente, codice));
                SimpleDateFormat format = new SimpleDateFormat(FORMAT, Locale.US);
                long now = System.currentTimeMillis();
                JSONObject m = new JSONObject()
                        .put("id_messaggio", String.valueOf(id + 1))
                        .put("titolo", body.getString("titolo"))
                        .put("tipo", "Docente")
                        .put("mittente", docente.getString("nome"))
                        .put("destinatari", "Studenti di " + nomi)
                        .put("data_creazione", format.format(new Date(now)))
                        .put("data_scadenza", format.format(new Date(now + 30L * 24 * 3600 * 1000)))
                        .put("insegnamenti", new JSONArray(scelti))
                        .put("testo", body.getString("testo"));
                messages.add(m);
                return StandInServer.Response.json(new JSONObject().put("messaggio", summary(m)));
            }
        });
    }

    private static String nomeCorso(JSONObject docente, String codice) throws Exception {
        JSONArray corsi = docente.getJSONArray("corsi");
        for (int i = 0; i < corsi.length(); i++) {
            if (corsi.getJSONObject(i).getString("codice").equals(codice)) return corsi.getJSONObject(i).getString("nome");
        }
        return null;
    }

    /** A list entry: the message without its text and targets. */
    private static JSONObject summary(JSONObject m) throws Exception {
        JSONObject s = new JSONObject(m.toString());
        s.remove("testo");
        s.remove("insegnamenti");
        return s;
    }
}
