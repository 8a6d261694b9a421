/*
 * Stand-in for the study-room service under url_aule_studio (/aulestudio), from
 * stubs/data/aulestudio.json (rooms with seats, QR codes, coordinates; classrooms open for study with
 * their events, whose "giorno" counts days from today). A seat is held by the install's Token or by
 * the student's Matricola; taking and freeing change the free seats that lista_aule_new shows.
 */
package standin;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

class AuleStudioService {

    /** A seat taken: who holds it (token and/or matricola) and in which room. */
    static class Posto {
        final String token, matricola;
        final int idAula;

        Posto(String token, String matricola, int idAula) {
            this.token = token;
            this.matricola = matricola;
            this.idAula = idAula;
        }

        boolean di(String token, String matricola) {
            return (token != null && token.equals(this.token))
                    || (matricola != null && matricola.equals(this.matricola));
        }
    }

    static JSONObject data;
    static final List<Posto> posti = new ArrayList<Posto>();

    static void register() throws Exception {
        data = new JSONObject(StandInServer.readData("aulestudio.json"));
        synchronized (posti) {
            posti.clear();
        }
        StandInServer.handle("/aulestudio/lista_aule_new", new StandInServer.Service() {
            @Override
            public StandInServer.Response handle(StandInServer.Request request) throws Exception {
                JSONArray lista = new JSONArray();
                JSONArray aule = data.getJSONArray("aule");
                for (int i = 0; i < aule.length(); i++) lista.put(aula(aule.getJSONObject(i)));
                StandInServer.Response response = StandInServer.Response.json(lista);
                response.headers.put("Cache-Control", "no-store");
                return response;
            }
        });
        StandInServer.handle("/aulestudio/aula_occupata", new StandInServer.Service() {
            @Override
            public StandInServer.Response handle(StandInServer.Request request) throws Exception {
                JSONObject body = new JSONObject(request.body);
                Posto posto = postoDi(testo(body, "Token"), testo(body, "Matricola"));
                if (posto == null) return esito("1", "Nessun posto occupato");
                return StandInServer.Response.json(new JSONObject().put("aula", aula(stanza(posto.idAula))));
            }
        });
        StandInServer.handle("/aulestudio/occupa_aula", new StandInServer.Service() {
            @Override
            public StandInServer.Response handle(StandInServer.Request request) throws Exception {
                return occupa(new JSONObject(request.body));
            }
        });
        StandInServer.handle("/aulestudio/libera_aula", new StandInServer.Service() {
            @Override
            public StandInServer.Response handle(StandInServer.Request request) throws Exception {
                JSONObject body = new JSONObject(request.body);
                String token = testo(body, "Token"), matricola = testo(body, "Matricola");
                String idAula = testo(body, "IdAula");
                synchronized (posti) {
                    for (Posto p : posti) {
                        if (p.di(token, matricola) && String.valueOf(p.idAula).equals(idAula)) {
                            posti.remove(p);
                            return esito("0", "Posto liberato in Aula \"" + stanza(p.idAula).getString("nome") + "\"");
                        }
                    }
                }
                return esito("1", "Non stai occupando un posto in quest'aula");
            }
        });
    }

    static StandInServer.Response occupa(JSONObject body) throws Exception {
        String token = testo(body, "Token"), matricola = testo(body, "Matricola");
        String codice = testo(body, "Codice");
        if (token == null && matricola == null) return esito("5", "Utente non riconosciuto");
        JSONObject stanza = null;
        JSONArray aule = data.getJSONArray("aule");
        for (int i = 0; i < aule.length(); i++) {
            JSONObject a = aule.getJSONObject(i);
            if (codice != null && codice.equals(a.optString("codice", null))) stanza = a;
        }
        if (stanza == null) return esito("1", "Codice QR non riconosciuto: non corrisponde a nessuna aula studio");
        String nome = stanza.getString("nome");
        int id = stanza.getInt("id");
        synchronized (posti) {
            Posto tenuto = postoDi(token, matricola);
            if (tenuto != null && tenuto.idAula != id)
                return esito("4", "Stai già occupando un posto in Aula \"" + stanza(tenuto.idAula).getString("nome")
                        + "\": liberalo prima di occuparne un altro");
            if (tenuto == null) {
                if ("Chiusa".equals(stanza.optString("stato"))) return esito("3", "L'Aula \"" + nome + "\" è chiusa");
                if (occupati(stanza) >= stanza.getInt("capienza"))
                    return esito("2", "L'Aula \"" + nome + "\" è piena: nessun posto libero");
                posti.add(new Posto(token, matricola, id));
            }
        }
        JSONObject risposta = new JSONObject().put("error_code", "0")
                .put("message", "Hai occupato un posto in Aula \"" + nome + "\"")
                .put("aula", aula(stanza)).put("minuti_notifica", data.getInt("minuti_notifica"));
        return StandInServer.Response.json(risposta);
    }

    static StandInServer.Response esito(String code, String message) throws Exception {
        return StandInServer.Response.json(new JSONObject().put("error_code", code).put("message", message));
    }

    /** A string field of the request, null when absent, JSON null or empty. */
    static String testo(JSONObject body, String key) {
        if (body.isNull(key)) return null;
        String s = body.optString(key);
        return s.isEmpty() ? null : s;
    }

    static Posto postoDi(String token, String matricola) {
        synchronized (posti) {
            for (Posto p : posti) if (p.di(token, matricola)) return p;
        }
        return null;
    }

    static JSONObject stanza(int id) throws Exception {
        JSONArray aule = data.getJSONArray("aule");
        for (int i = 0; i < aule.length(); i++) if (aule.getJSONObject(i).getInt("id") == id) return aule.getJSONObject(i);
        throw new IllegalStateException("no room " + id);
    }

    static int occupati(JSONObject stanza) throws Exception {
        int n = stanza.optInt("occupati");
        synchronized (posti) {
            for (Posto p : posti) if (p.idAula == stanza.getInt("id")) n++;
        }
        return n;
    }

    /** The room as the app reads it: seats taken now, status, events dated from today; no QR code. */
    static JSONObject aula(JSONObject stanza) throws Exception {
        JSONObject a = new JSONObject(stanza.toString());
        a.remove("codice");
        a.remove("occupati");
        a.remove("stato");
        a.put("posti_occupati", occupati(stanza));
        String ora = new SimpleDateFormat("HH:mm", Locale.ITALY).format(new Date());
        String occupazione = stanza.optString("stato", "Libera");
        JSONArray eventi = stanza.optJSONArray("eventi");
        if (eventi != null) {
            JSONArray datati = new JSONArray();
            for (int i = 0; i < eventi.length(); i++) {
                JSONObject e = new JSONObject(eventi.getJSONObject(i).toString());
                int giorni = e.getInt("giorno");
                Calendar c = Calendar.getInstance();
                c.add(Calendar.DAY_OF_MONTH, giorni);
                e.put("giorno", new SimpleDateFormat("yyyy-MM-dd", Locale.ITALY).format(c.getTime()));
                if (giorni == 0 && e.getString("ora_inizio").compareTo(ora) <= 0 && ora.compareTo(e.getString("ora_fine")) < 0)
                    occupazione = "Occupata fino alle " + e.getString("ora_fine");
                datati.put(e);
            }
            a.put("eventi", datati);
        }
        a.put("occupazione", occupazione);
        return a;
    }
}
