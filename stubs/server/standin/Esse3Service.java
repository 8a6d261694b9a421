/*
 * Stand-in for ESSE3 (HTTPS, /e3/rest) and the single sign-on page (/sso), from stubs/data/esse3.json.
 * Users are known by Basic credentials or by the Bearer token the sign-on page hands out (a JWT whose
 * payload carries the user as the app decodes it, signed with a stand-in key). Login answers with the
 * user and the careers; booklet rows, averages, exam sessions, enrolments and results are those of the
 * logged-in user's own careers. Session dates are days from the moment the data is loaded; enrol and
 * cancel change the career's enrolments (and the session's count).
 */
package standin;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

class Esse3Service {

    static final String REST = "/e3/rest";
    static final byte[] CHIAVE_SSO = "stand-in sso key".getBytes(StandardCharsets.UTF_8);

    static final List<JSONObject> utenti = new ArrayList<JSONObject>();
    static final List<JSONObject> appelli = new ArrayList<JSONObject>();

    static synchronized void register() throws Exception {
        utenti.clear();
        appelli.clear();
        JSONObject data = new JSONObject(StandInServer.readData("esse3.json"));
        JSONArray u = data.getJSONArray("users");
        for (int i = 0; i < u.length(); i++) utenti.add(u.getJSONObject(i));
        JSONArray a = data.getJSONArray("appelli");
        SimpleDateFormat f = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.ITALY);
        for (int i = 0; i < a.length(); i++) {
            JSONObject appello = a.getJSONObject(i);
            appello.put("dataInizioApp", f.format(giorno(appello.getInt("giorniAppello"), 9, 0)));
            appello.put("dataInizioIscr", f.format(giorno(appello.getInt("giorniInizioIscr"), 0, 0)));
            appello.put("dataFineIscr", f.format(giorno(appello.getInt("giorniFineIscr"), 23, 59)));
            appello.put("inizioIscr", giorno(appello.getInt("giorniInizioIscr"), 0, 0).getTime());
            appello.put("fineIscr", giorno(appello.getInt("giorniFineIscr"), 23, 59).getTime());
            appelli.add(appello);
        }

        StandInServer.handle(REST + "/", new StandInServer.Service() {
            @Override
            public StandInServer.Response handle(StandInServer.Request request) throws Exception {
                synchronized (Esse3Service.class) {
                    JSONObject utente = autenticato(request.header("Authorization"));
                    if (utente == null) return StandInServer.Response.status(401, "unauthorized");
                    return rest(utente, request, request.path.substring(REST.length()));
                }
            }
        });
        StandInServer.handle("/sso/", new StandInServer.Service() {
            @Override
            public StandInServer.Response handle(StandInServer.Request request) throws Exception {
                return sso(request);
            }
        });
    }

    static Date giorno(int giorni, int ore, int minuti) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_YEAR, giorni);
        c.set(Calendar.HOUR_OF_DAY, ore);
        c.set(Calendar.MINUTE, minuti);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTime();
    }

    // ------------------------------------------------------------------------------------ ESSE3

    static StandInServer.Response rest(JSONObject utente, StandInServer.Request request, String path) throws Exception {
        String[] p = path.replaceAll("/+$", "").split("/");
        if (path.equals("/login")) return StandInServer.Response.json(new JSONObject().put("user", login(utente)));

        if (path.startsWith("/libretto-service-v1/libretti/") && p.length == 5) {
            JSONObject carriera = carriera(utente, p[3]);
            if (carriera == null) return StandInServer.Response.status(403, "forbidden");
            if (p[4].equals("righe")) return StandInServer.Response.json(righe(carriera));
            if (p[4].equals("medie")) return StandInServer.Response.json(medie(carriera));
        }

        if (path.startsWith("/calesa-service-v1/")) {
            // /calesa-service-v1/appelli[/{cdsId}/{adId}[/{appId}/iscritti[/{matId}]]]
            if (p[2].equals("appelli") && p.length == 3 && request.method.equals("GET"))
                return StandInServer.Response.json(corsi(utente));
            if (p[2].equals("appelli") && p.length == 5 && request.method.equals("GET"))
                return StandInServer.Response.json(appelliCorso(p[3], p[4], "APPELLI_PRENOTABILI".equals(request.query.get("q"))));
            if (p[2].equals("appelli") && p.length == 7 && p[6].equals("iscritti") && request.method.equals("POST"))
                return iscrivi(utente, p[3], p[4], Integer.parseInt(p[5]), new JSONObject(request.body).getString("matId"));
            if (p[2].equals("appelli") && p.length == 8 && p[6].equals("iscritti") && request.method.equals("DELETE"))
                return cancella(utente, p[3], p[4], Integer.parseInt(p[5]), p[7]);
            if ((p[2].equals("prenotazioni") || p[2].equals("esiti")) && p.length == 4) {
                JSONObject carriera = carriera(utente, p[3]);
                if (carriera == null) return StandInServer.Response.status(403, "forbidden");
                return StandInServer.Response.json(p[2].equals("esiti") ? esiti(carriera) : prenotazioni(carriera));
            }
        }
        return StandInServer.Response.status(404, "not found");
    }

    static JSONObject login(JSONObject utente) throws Exception {
        JSONObject user = new JSONObject()
                .put("userId", utente.getString("username"))
                .put("codFis", utente.getString("codFis"))
                .put("firstName", utente.getString("nome"))
                .put("lastName", utente.getString("cognome"))
                .put("grpDes", utente.getString("grpDes"))
                .put("persId", utente.getInt("persId"));
        if (utente.has("docenteId")) user.put("docenteId", utente.getString("docenteId"));
        if (utente.has("carriere")) {
            JSONArray tratti = new JSONArray();
            for (JSONObject c : carriere(utente)) {
                tratti.put(new JSONObject().put("matId", c.getInt("matId")).put("matricola", c.getString("matricola"))
                        .put("cdsId", c.getInt("cdsId")).put("cdsCod", c.getString("cdsCod"))
                        .put("cdsDes", c.getString("cdsDes")).put("staStuDes", c.getString("staStuDes")));
            }
            user.put("trattiCarriera", tratti);
        }
        return user;
    }

    static JSONArray righe(JSONObject carriera) throws Exception {
        SimpleDateFormat f = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.ITALY);
        JSONArray righe = new JSONArray();
        for (JSONObject r : libretto(carriera)) {
            JSONObject riga = new JSONObject()
                    .put("adsceId", r.getInt("adsceId")).put("adDes", r.getString("adDes"))
                    .put("tipoEsaDes", r.getString("tipoEsaDes")).put("peso", r.getInt("peso"))
                    .put("annoCorso", r.getInt("annoCorso"))
                    .put("statoDes", r.has("voto") ? "Superata" : "Frequentata")
                    .put("chiaveADContestualizzata", new JSONObject().put("cdsId", carriera.getInt("cdsId"))
                            .put("cdsDes", carriera.getString("cdsDes")).put("adId", r.getInt("adId"))
                            .put("adCod", r.getString("adCod")));
            if (r.has("voto")) {
                riga.put("esito", new JSONObject().put("modValCod", new JSONObject().put("value", "V"))
                        .put("voto", r.getInt("voto")).put("lodeFlg", r.getBoolean("lode") ? 1 : 0)
                        .put("tipoGiudDes", JSONObject.NULL)
                        .put("dataEsa", f.format(giorno(r.getInt("giorniEsame"), 0, 0))));
            }
            righe.put(riga);
        }
        return righe;
    }

    /** Arithmetic (A) and credit-weighted (P) averages of the passed rows, on base 30 and 110. */
    static JSONArray medie(JSONObject carriera) throws Exception {
        double somma = 0, sommaPesata = 0, crediti = 0;
        int esami = 0;
        for (JSONObject r : libretto(carriera)) {
            if (!r.has("voto")) continue;
            esami++;
            somma += r.getInt("voto");
            sommaPesata += r.getInt("voto") * r.getInt("peso");
            crediti += r.getInt("peso");
        }
        double aritmetica = esami == 0 ? 0 : somma / esami;
        double ponderata = crediti == 0 ? 0 : sommaPesata / crediti;
        JSONArray medie = new JSONArray();
        medie.put(media("A", 30, aritmetica)).put(media("P", 30, ponderata))
                .put(media("A", 110, aritmetica * 110 / 30)).put(media("P", 110, ponderata * 110 / 30));
        return medie;
    }

    static JSONObject media(String tipo, int base, double valore) throws Exception {
        return new JSONObject().put("tipoMediaCod", new JSONObject().put("value", tipo)).put("base", base)
                .put("media", Math.round(valore * 100) / 100.0);
    }

    /** The courses still to pass in the user's careers. */
    static JSONArray corsi(JSONObject utente) throws Exception {
        JSONArray corsi = new JSONArray();
        for (JSONObject c : carriere(utente)) {
            for (JSONObject r : libretto(c)) {
                if (r.has("voto")) continue;
                corsi.put(new JSONObject().put("adDes", r.getString("adDes")).put("adDefAppId", r.getInt("adId"))
                        .put("cdsDefAppId", c.getInt("cdsId")));
            }
        }
        return corsi;
    }

    static JSONArray appelliCorso(String cdsId, String adId, boolean soloPrenotabili) throws Exception {
        JSONArray lista = new JSONArray();
        long ora = System.currentTimeMillis();
        for (JSONObject a : appelli) {
            if (!String.valueOf(a.getInt("cdsId")).equals(cdsId) || !String.valueOf(a.getInt("adId")).equals(adId)) continue;
            if (soloPrenotabili && !(a.getLong("inizioIscr") <= ora && ora <= a.getLong("fineIscr"))) continue;
            lista.put(appello(a, null));
        }
        return lista;
    }

    /** A session as ESSE3 describes it; with a booklet row, also the course (cdsId, adId, adDes). */
    static JSONObject appello(JSONObject a, JSONObject riga) throws Exception {
        JSONObject o = new JSONObject();
        for (String k : new String[]{"appId", "desApp", "presidenteCognome", "presidenteNome", "tipoGestAppCod",
                "dataInizioApp", "dataInizioIscr", "dataFineIscr", "numIscritti"})
            o.put(k, a.get(k));
        o.put("tipoEsaCod", new JSONObject().put("value", a.getString("tipoEsaCod")));
        if (riga != null) o.put("cdsId", a.getInt("cdsId")).put("adId", a.getInt("adId")).put("adDes", riga.getString("adDes"));
        return o;
    }

    static StandInServer.Response iscrivi(JSONObject utente, String cdsId, String adId, int appId, String matId) throws Exception {
        JSONObject carriera = carriera(utente, matId);
        if (carriera == null) return StandInServer.Response.status(403, "forbidden");
        JSONObject a = appello(appId);
        if (a == null || !String.valueOf(a.getInt("cdsId")).equals(cdsId) || !String.valueOf(a.getInt("adId")).equals(adId))
            return StandInServer.Response.status(404, "no such session");
        JSONObject riga = riga(carriera, a);
        long ora = System.currentTimeMillis();
        if (riga == null || riga.has("voto") || carriera.getInt("cdsId") != a.getInt("cdsId"))
            return StandInServer.Response.status(422, "course not in the booklet or already passed");
        if (!(a.getLong("inizioIscr") <= ora && ora <= a.getLong("fineIscr")))
            return StandInServer.Response.status(422, "enrolment closed");
        JSONArray iscrizioni = carriera.getJSONArray("iscrizioni");
        for (int i = 0; i < iscrizioni.length(); i++)
            if (iscrizioni.getInt(i) == appId) return StandInServer.Response.status(409, "already enrolled");
        iscrizioni.put(appId);
        a.put("numIscritti", a.getInt("numIscritti") + 1);
        return StandInServer.Response.json(new JSONObject().put("appId", appId).put("matId", carriera.getInt("matId")));
    }

    static StandInServer.Response cancella(JSONObject utente, String cdsId, String adId, int appId, String matId) throws Exception {
        JSONObject carriera = carriera(utente, matId);
        if (carriera == null) return StandInServer.Response.status(403, "forbidden");
        JSONArray iscrizioni = carriera.getJSONArray("iscrizioni");
        for (int i = 0; i < iscrizioni.length(); i++) {
            JSONObject a = appello(iscrizioni.getInt(i));
            if (iscrizioni.getInt(i) == appId && String.valueOf(a.getInt("cdsId")).equals(cdsId)
                    && String.valueOf(a.getInt("adId")).equals(adId)) {
                iscrizioni.remove(i);
                a.put("numIscritti", a.getInt("numIscritti") - 1);
                return StandInServer.Response.json(new JSONObject().put("appId", appId).put("matId", carriera.getInt("matId")));
            }
        }
        return StandInServer.Response.status(404, "not enrolled");
    }

    static JSONArray prenotazioni(JSONObject carriera) throws Exception {
        JSONArray lista = new JSONArray();
        JSONArray iscrizioni = carriera.getJSONArray("iscrizioni");
        for (int i = 0; i < iscrizioni.length(); i++) {
            JSONObject a = appello(iscrizioni.getInt(i));
            lista.put(appello(a, riga(carriera, a)));
        }
        return lista;
    }

    static JSONArray esiti(JSONObject carriera) throws Exception {
        JSONArray lista = new JSONArray();
        JSONArray esiti = carriera.getJSONArray("esiti");
        for (int i = 0; i < esiti.length(); i++) {
            JSONObject a = appello(esiti.getJSONObject(i).getInt("appId"));
            lista.put(appello(a, riga(carriera, a)).put("esito", esiti.getJSONObject(i).getString("esito")));
        }
        return lista;
    }

    static List<JSONObject> carriere(JSONObject utente) throws Exception {
        List<JSONObject> list = new ArrayList<JSONObject>();
        JSONArray c = utente.optJSONArray("carriere");
        for (int i = 0; c != null && i < c.length(); i++) list.add(c.getJSONObject(i));
        return list;
    }

    /** The user's career with that matId, or null when it is not theirs. */
    static JSONObject carriera(JSONObject utente, String matId) throws Exception {
        for (JSONObject c : carriere(utente))
            if (String.valueOf(c.getInt("matId")).equals(matId)) return c;
        return null;
    }

    static List<JSONObject> libretto(JSONObject carriera) throws Exception {
        List<JSONObject> list = new ArrayList<JSONObject>();
        JSONArray l = carriera.getJSONArray("libretto");
        for (int i = 0; i < l.length(); i++) list.add(l.getJSONObject(i));
        return list;
    }

    static JSONObject riga(JSONObject carriera, JSONObject appello) throws Exception {
        for (JSONObject r : libretto(carriera))
            if (r.getInt("adId") == appello.getInt("adId")) return r;
        return null;
    }

    static JSONObject appello(int appId) throws Exception {
        for (JSONObject a : appelli)
            if (a.getInt("appId") == appId) return a;
        return null;
    }

    static JSONObject autenticato(String authorization) throws Exception {
        if (authorization == null) return null;
        if (authorization.startsWith("Basic ")) {
            String credenziali = new String(Base64.getDecoder().decode(authorization.substring(6).trim()), StandardCharsets.UTF_8);
            for (JSONObject u : utenti)
                if (credenziali.equals(u.getString("username") + ":" + u.getString("password"))) return u;
        }
        if (authorization.startsWith("Bearer ")) {
            String[] parti = authorization.substring(7).trim().split("\\.");
            if (parti.length != 3 || !MessageDigest.isEqual(firma(parti[0] + "." + parti[1]).getBytes(StandardCharsets.UTF_8),
                    parti[2].getBytes(StandardCharsets.UTF_8))) return null;
            JSONObject payload = new JSONObject(new String(Base64.getUrlDecoder().decode(parti[1]), StandardCharsets.UTF_8));
            for (JSONObject u : utenti)
                if (u.getString("username").equals(payload.optString("sub"))) return u;
        }
        return null;
    }

    // -------------------------------------------------------------------------------- sign-on

    /**
     * GET /sso/login: the form (inputs username and password in form "f"). POST /sso/login: on good
     * credentials a redirect to /sso/ok#access_token=JWT&token_type=Bearer&expires_in=3600, otherwise
     * to /sso/login?error=access_denied.
     */
    static StandInServer.Response sso(StandInServer.Request request) throws Exception {
        if (request.path.equals("/sso/login") && request.method.equals("POST")) {
            java.util.Map<String, String> form = request.form();
            StandInServer.Response r = new StandInServer.Response(302, "text/plain; charset=utf-8", "");
            JSONObject utente = null;
            for (JSONObject u : utenti)
                if (u.getString("username").equals(form.get("username")) && u.getString("password").equals(form.get("password")))
                    utente = u;
            r.headers.put("Location", utente == null
                    ? "/sso/login?error=access_denied&error_description=Credenziali+non+valide"
                    : "/sso/ok#access_token=" + token(utente) + "&token_type=Bearer&expires_in=3600");
            return r;
        }
        if (request.path.equals("/sso/login")) {
            return StandInServer.Response.html("<html><body><form name=\"f\" method=\"post\" action=\"/sso/login\">"
                    + (request.query.containsKey("error") ? "<p>Credenziali non valide</p>" : "")
                    + "<input id=\"username\" name=\"username\"/><input id=\"password\" name=\"password\" type=\"password\"/>"
                    + "<input type=\"submit\" value=\"Accedi\"/></form></body></html>");
        }
        if (request.path.equals("/sso/ok")) return StandInServer.Response.html("<html><body>Accesso eseguito</body></html>");
        return StandInServer.Response.status(404, "not found");
    }

    /** A JWT (base64url segments, no padding), payload as the app reads it. */
    static String token(JSONObject utente) throws Exception {
        JSONObject payload = new JSONObject().put("sub", utente.getString("username"))
                .put("name", utente.getString("nome")).put("surname", utente.getString("cognome"))
                .put("mail", utente.getString("mail")).put("fiscalCode", utente.getString("codFis"))
                .put("user_type", utente.getString("grpDes"));
        if (utente.has("matricola")) payload.put("matricola", utente.getString("matricola"));
        String corpo = b64("{\"alg\":\"HS256\",\"typ\":\"JWT\"}") + "." + b64(payload.toString());
        return corpo + "." + firma(corpo);
    }

    static String b64(String s) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(s.getBytes(StandardCharsets.UTF_8));
    }

    static String firma(String corpo) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(CHIAVE_SSO, "HmacSHA256"));
        return Base64.getUrlEncoder().withoutPadding().encodeToString(mac.doFinal(corpo.getBytes(StandardCharsets.UTF_8)));
    }
}
