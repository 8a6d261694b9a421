/*
 * Stand-in for the pages of the configured links, the onboarding and the privacy notice
 * (stubs/data/links.json). A page marked "accesso" is a login page: its form (name f, fields
 * username and password) is checked against the ESSE3 users of stubs/data/esse3.json.
 */
package standin;

import org.json.JSONArray;
import org.json.JSONObject;

class LinksService {

    static void register() throws Exception {
        final JSONObject pagine = new JSONObject(StandInServer.readData("links.json")).getJSONObject("pagine");
        StandInServer.Service service = new StandInServer.Service() {
            @Override
            public StandInServer.Response handle(StandInServer.Request request) throws Exception {
                JSONObject pagina = pagine.optJSONObject(request.path);
                if (pagina == null) return StandInServer.Response.status(404, "pagina non trovata");
                String titolo = pagina.getString("titolo");
                if (pagina.optBoolean("accesso") && request.method.equals("POST")) {
                    JSONObject utente = utente(request.form().get("username"), request.form().get("password"));
                    return utente == null
                            ? page(titolo, "<p>Credenziali non valide</p>")
                            : page(titolo, "<p>Benvenuto " + utente.getString("nome") + " " + utente.getString("cognome") + "</p>");
                }
                String body = "<p>" + pagina.getString("testo") + "</p>";
                if (pagina.optBoolean("accesso")) {
                    body += "<form name=\"f\" method=\"post\" action=\"" + request.path + "\">"
                            + "<input id=\"username\" name=\"username\"><input id=\"password\" name=\"password\" type=\"password\">"
                            + "<input type=\"submit\" value=\"Accedi\"></form>";
                }
                return page(titolo, body);
            }
        };
        for (String path : new String[]{"/links", "/onboard", "/privacy"}) StandInServer.handle(path, service);
    }

    private static JSONObject utente(String username, String password) throws Exception {
        JSONArray utenti = new JSONObject(StandInServer.readData("esse3.json")).getJSONArray("users");
        for (int i = 0; i < utenti.length(); i++) {
            JSONObject u = utenti.getJSONObject(i);
            if (u.getString("username").equals(username) && u.getString("password").equals(password)) return u;
        }
        return null;
    }

    private static StandInServer.Response page(String titolo, String body) {
        return StandInServer.Response.html("<html><head><title>" + titolo + "</title></head><body><h1>" + titolo + "</h1>" + body + "</body></html>");
    }
}
