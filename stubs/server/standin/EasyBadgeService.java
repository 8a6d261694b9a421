/*
 * Stand-in for EasyBadge (/easybadge) and ESSE3's personal data, photo and badge calls, from
 * stubs/data/easybadge.json. EasyBadge knows students by matricola: corso_iscritti(_nuovo) lists the
 * courses a matricola is enrolled in (with the attendance percentage), timbrature the lessons of
 * the asked courses with the student's presence, and TimbratureApi (action CreateFromJSON) records a
 * presence when the code is the one of a lesson being held. Lesson times are minutes from the
 * moment the data is loaded. Also starts the NTP responder (NtpResponder) the app's QR check asks.
 */
package standin;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

class EasyBadgeService {

    static final String API_AUTH = "Basic " + Base64.getEncoder().encodeToString("API_USERNAME:API_PASSWORD".getBytes(StandardCharsets.UTF_8));
    static final long MINUTO = 60000L;

    static final List<JSONObject> persone = new ArrayList<JSONObject>();
    static final List<JSONObject> corsi = new ArrayList<JSONObject>();
    /** Lessons by code, with "start" and "end" (epoch ms) computed at load time. */
    static final Map<String, JSONObject> lezioni = new LinkedHashMap<String, JSONObject>();
    /** Recorded presences: matricola, lezione (code), time (epoch ms). */
    static final List<JSONObject> presenze = new ArrayList<JSONObject>();

    static synchronized void register() throws Exception {
        persone.clear();
        corsi.clear();
        lezioni.clear();
        presenze.clear();
        JSONObject data = new JSONObject(StandInServer.readData("easybadge.json"));
        long base = System.currentTimeMillis() / (5 * MINUTO) * (5 * MINUTO);
        add(persone, data.getJSONArray("persone"));
        add(corsi, data.getJSONArray("corsi"));
        JSONArray l = data.getJSONArray("lezioni");
        for (int i = 0; i < l.length(); i++) {
            JSONObject lezione = l.getJSONObject(i);
            long start = base + lezione.getLong("inizio") * MINUTO;
            lezione.put("start", start).put("end", start + lezione.getLong("durata") * MINUTO);
            lezioni.put(lezione.getString("codice"), lezione);
        }
        JSONArray p = data.getJSONArray("presenze");
        for (int i = 0; i < p.length(); i++) {
            JSONObject presenza = p.getJSONObject(i);
            long start = lezioni.get(presenza.getString("lezione")).getLong("start");
            presenza.put("time", start + presenza.getLong("dopo") * MINUTO);
            presenze.add(presenza);
        }

        StandInServer.handle("/easybadge/", new StandInServer.Service() {
            @Override
            public StandInServer.Response handle(StandInServer.Request request) throws Exception {
                if (!API_AUTH.equals(request.header("Authorization")))
                    return StandInServer.Response.status(401, "unauthorized");
                if (!request.method.equals("POST"))
                    return StandInServer.Response.status(405, "POST only");
                JSONObject body = new JSONObject(request.body);
                String call = request.path.substring("/easybadge/".length());
                if (call.equals("TimbratureApi")) return StandInServer.Response.json(registra(body));
                if (call.equals("corso_iscritti")) return StandInServer.Response.json(corsiIscritti(body.getString("Matricola"), false));
                if (call.equals("corso_iscritti_nuovo")) return StandInServer.Response.json(corsiIscritti(body.getString("Matricola"), true));
                if (call.equals("timbrature")) return StandInServer.Response.json(timbrature(body));
                return StandInServer.Response.status(404, "unknown call");
            }
        });

        StandInServer.Service esse3 = new StandInServer.Service() {
            @Override
            public StandInServer.Response handle(StandInServer.Request request) throws Exception {
                JSONObject persona;
                synchronized (Esse3Service.class) {
                    persona = autenticato(request.header("Authorization"));
                }
                if (persona == null) return StandInServer.Response.status(401, "unauthorized");
                String path = request.path;
                if (path.startsWith("/e3/rest/badge-service-v1/badges")) {
                    if (!persona.getString("codFis").equals(request.query.get("codFis")))
                        return StandInServer.Response.status(403, "forbidden");
                    return StandInServer.Response.json(persona.getJSONArray("badges"));
                }
                String prefix = "/e3/rest/anagrafica-service-v2/persone/" + persona.getString("persId");
                if (path.equals(prefix)) {
                    JSONObject anagrafica = new JSONObject();
                    for (String key : new String[]{"persId", "codFis", "comuNascDes", "dataNascita", "dataIns"})
                        anagrafica.put(key, persona.get(key));
                    return StandInServer.Response.json(anagrafica);
                }
                if (path.equals(prefix + "/foto"))
                    return new StandInServer.Response(200, "image/png",
                            Files.readAllBytes(StandInServer.data(persona.getString("foto")).toPath()));
                return StandInServer.Response.status(path.startsWith("/e3/rest/anagrafica-service-v2/persone/") ? 403 : 404, "not found");
            }
        };
        StandInServer.handle("/e3/rest/anagrafica-service-v2/", esse3);
        StandInServer.handle("/e3/rest/badge-service-v1/", esse3);

        NtpResponder.start();
    }

    static void add(List<JSONObject> list, JSONArray array) throws Exception {
        for (int i = 0; i < array.length(); i++) list.add(array.getJSONObject(i));
    }

    /** The ESSE3 user of the credentials (Esse3Service's users) and this service's data of that person. */
    static JSONObject autenticato(String authorization) throws Exception {
        JSONObject utente = Esse3Service.autenticato(authorization);
        if (utente == null) return null;
        for (JSONObject p : persone)
            if (p.getString("persId").equals(String.valueOf(utente.get("persId")))) return p;
        return null;
    }

    static boolean iscritto(String matricola, String corso) throws Exception {
        for (JSONObject c : corsi) {
            if (!c.getString("codice").equals(corso)) continue;
            JSONArray iscritti = c.getJSONArray("iscritti");
            for (int i = 0; i < iscritti.length(); i++)
                if (iscritti.getString(i).equals(matricola)) return true;
        }
        return false;
    }

    static JSONObject presenza(String matricola, String lezione) throws Exception {
        for (JSONObject p : presenze)
            if (p.getString("matricola").equals(matricola) && p.getString("lezione").equals(lezione)) return p;
        return null;
    }

    static String data(long millis) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(millis));
    }

    static synchronized JSONObject registra(JSONObject body) throws Exception {
        if (!"CreateFromJSON".equals(body.optString("action"))) return esito("ko", "Azione non prevista");
        String matricola = body.optString("matricola_studente");
        JSONObject lezione = lezioni.get(body.optString("codice_lezione").trim().toUpperCase(Locale.ROOT));
        long now = System.currentTimeMillis();
        if (lezione == null) return esito("ko", "Codice lezione non valido");
        if (!iscritto(matricola, lezione.getString("corso")))
            return esito("ko", "La matricola " + matricola + " non risulta iscritta al corso di questa lezione");
        if (now < lezione.getLong("start")) return esito("ko", "Codice non ancora valido: la lezione non è iniziata");
        if (now > lezione.getLong("end")) return esito("ko", "Codice scaduto: la lezione è terminata");
        if (presenza(matricola, lezione.getString("codice")) != null)
            return esito("ko", "Presenza già registrata per questa lezione");
        presenze.add(new JSONObject().put("matricola", matricola).put("lezione", lezione.getString("codice"))
                .put("time", now).put("posto", body.optString("posto")).put("device", body.optString("device_token")));
        return esito("ok", "Presenza registrata: " + lezione.getString("modulo"));
    }

    static JSONObject esito(String result, String message) throws Exception {
        return new JSONObject().put("result", result).put("message", message);
    }

    static synchronized JSONObject corsiIscritti(String matricola, boolean percentuale) throws Exception {
        JSONObject perTitolo = new JSONObject();
        long now = System.currentTimeMillis();
        for (JSONObject c : corsi) {
            if (!iscritto(matricola, c.getString("codice"))) continue;
            JSONObject voce = new JSONObject().put("codice", c.getString("codice")).put("nome", c.getString("nome"));
            if (percentuale) {
                int svolte = 0, presente = 0;
                boolean future = false;
                for (JSONObject l : lezioni.values()) {
                    if (!l.getString("corso").equals(c.getString("codice"))) continue;
                    if (l.getLong("start") > now) { future = true; continue; }
                    svolte++;
                    if (presenza(matricola, l.getString("codice")) != null) presente++;
                }
                int perc = svolte == 0 ? 0 : presente * 100 / svolte;
                voce.put("Percentuale", perc).put("Stato", perc >= 70 ? "frequentante" : future ? "in_frequenza" : "non_frequentante");
            }
            JSONArray voci = perTitolo.optJSONArray(c.getString("titolo"));
            if (voci == null) perTitolo.put(c.getString("titolo"), voci = new JSONArray());
            voci.put(voce);
        }
        return new JSONObject().put(matricola, perTitolo);
    }

    static synchronized JSONObject timbrature(JSONObject body) throws Exception {
        String matricola = body.getString("Matricola");
        JSONArray richiesti = body.getJSONArray("Corsi");
        JSONArray lista = new JSONArray();
        long now = System.currentTimeMillis();
        for (JSONObject l : lezioni.values()) {
            boolean chiesto = false;
            for (int i = 0; i < richiesti.length(); i++)
                chiesto |= richiesti.getJSONObject(i).getString("codice").equals(l.getString("corso"));
            if (!chiesto || !iscritto(matricola, l.getString("corso"))) continue;
            JSONObject p = presenza(matricola, l.getString("codice"));
            lista.put(new JSONObject().put("inizio", data(l.getLong("start"))).put("fine", data(l.getLong("end")))
                    .put("svolta", l.getLong("start") <= now ? "1" : "0").put("Presenza", p != null ? "1" : "0")
                    .put("Timestamp", p != null ? data(p.getLong("time")) : "").put("Modulo", l.getString("modulo")));
        }
        return new JSONObject().put(matricola, lista);
    }
}
