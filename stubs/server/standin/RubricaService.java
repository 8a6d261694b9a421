/*
 * Stand-in for the teachers' directory and teachers' events (/rubrica), from stubs/data/rubrica.json
 * (teachers with department, office, contacts, notices whose "giorni" counts days from today, and
 * events whose "giorno" counts days from the Monday of this week; on Sunday, of the coming week).
 * - /rubrica/docenti.xml: the directory sorted by surname (?matricola= keeps that teacher only), in
 *   the form XmlManagerDocente parses: whitespace between all tags, Avvisi the last child of every
 *   Docente, one non-empty Testo per Avviso, the notice's date in its "titolo".
 * - /rubrica/lettere.xml: the initials of the surnames, as direct Iniziale children of the root.
 * - /rubrica/impegni.php?utente_id=: that teacher's events as _ENTRY elements (XmlManagerEventi).
 */
package standin;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.TreeSet;

class RubricaService {

    static List<JSONObject> docenti;

    static void register() throws Exception {
        JSONArray array = new JSONObject(StandInServer.readData("rubrica.json")).getJSONArray("docenti");
        docenti = new ArrayList<JSONObject>();
        for (int i = 0; i < array.length(); i++) docenti.add(array.getJSONObject(i));
        Collections.sort(docenti, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject a, JSONObject b) {
                return a.optString("cognome").compareToIgnoreCase(b.optString("cognome"));
            }
        });

        StandInServer.handle("/rubrica/docenti.xml", new StandInServer.Service() {
            @Override
            public StandInServer.Response handle(StandInServer.Request request) throws Exception {
                String matricola = request.query.get("matricola");
                StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Rubrica>");
                for (JSONObject d : docenti) {
                    if (matricola == null || matricola.equals(d.getString("matricola"))) docente(xml, d);
                }
                return StandInServer.Response.xml(xml.append("\n</Rubrica>\n").toString());
            }
        });
        StandInServer.handle("/rubrica/lettere.xml", new StandInServer.Service() {
            @Override
            public StandInServer.Response handle(StandInServer.Request request) {
                TreeSet<String> iniziali = new TreeSet<String>();
                for (JSONObject d : docenti) iniziali.add(d.optString("cognome").substring(0, 1).toUpperCase(Locale.ITALIAN));
                StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Lettere>");
                for (String i : iniziali) xml.append("\n  <Iniziale>").append(i).append("</Iniziale>");
                return StandInServer.Response.xml(xml.append("\n</Lettere>\n").toString());
            }
        });
        StandInServer.handle("/rubrica/impegni.php", new StandInServer.Service() {
            @Override
            public StandInServer.Response handle(StandInServer.Request request) throws Exception {
                String utente = request.query.get("utente_id");
                SimpleDateFormat giorno = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
                SimpleDateFormat nomeGiorno = new SimpleDateFormat("EEEE", Locale.ITALIAN);
                StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Impegni>");
                int id = 0;
                for (JSONObject d : docenti) {
                    if (!d.getString("matricola").equals(utente)) continue;
                    JSONArray eventi = d.getJSONArray("eventi");
                    for (int i = 0; i < eventi.length(); i++) {
                        JSONObject e = eventi.getJSONObject(i);
                        Calendar c = lunedi();
                        c.add(Calendar.DAY_OF_MONTH, e.getInt("giorno"));
                        xml.append("\n  <_ENTRY Id=\"").append(++id)
                                .append("\" Giorno=\"").append(giorno.format(c.getTime()))
                                .append("\" GiornoSettimana=\"").append(nomeGiorno.format(c.getTime()))
                                .append("\" Da=\"").append(e.getString("da")).append(":00")
                                .append("\" A=\"").append(e.getString("a")).append(":00")
                                .append("\" Aula=\"").append(esc(e.getString("aula")))
                                .append("\" AulaID=\"").append(e.getInt("aulaId"))
                                .append("\" Tipo=\"").append(esc(e.getString("tipo")))
                                .append("\" Nome=\"").append(esc(e.getString("nome")))
                                .append("\" Sede=\"").append(esc(e.getString("sede"))).append("\"/>");
                    }
                }
                return StandInServer.Response.xml(xml.append("\n</Impegni>\n").toString());
            }
        });
    }

    /** One Docente element; Avvisi comes last, as the parser requires. */
    static void docente(StringBuilder xml, JSONObject d) throws Exception {
        xml.append("\n  <Docente Nome=\"").append(esc(d.getString("nome")))
                .append("\" Cognome=\"").append(esc(d.getString("cognome")))
                .append("\" Matricola=\"").append(esc(d.getString("matricola")))
                .append("\" Ricevimento=\"").append(esc(d.optString("ricevimento"))).append("\">");
        elemento(xml, "Dipartimento", d.optString("dipartimento"));
        elemento(xml, "Sede", d.optString("sede"));
        elemento(xml, "Telefono", d.optString("telefono"));
        elemento(xml, "Mail", d.optString("mail"));
        xml.append("\n    <Avvisi>");
        SimpleDateFormat data = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        JSONArray avvisi = d.getJSONArray("avvisi");
        for (int i = 0; i < avvisi.length(); i++) {
            JSONObject a = avvisi.getJSONObject(i);
            Calendar c = Calendar.getInstance();
            c.add(Calendar.DAY_OF_MONTH, a.getInt("giorni"));
            String quando = data.format(c.getTime()) + " " + a.getString("ora");
            xml.append("\n      <Avviso titolo=\"").append(quando)
                    .append("\" url=\"").append(esc(a.optString("url")))
                    .append("\" testo=\"").append(esc(a.getString("testo")))
                    .append("\" modifica=\"").append(quando)
                    .append("\" inizio=\"").append(quando).append("\">")
                    .append("\n        <Testo>").append(esc(a.getString("testo"))).append("</Testo>")
                    .append("\n      </Avviso>");
        }
        xml.append("\n    </Avvisi>\n  </Docente>");
    }

    static void elemento(StringBuilder xml, String nome, String valore) {
        if (!valore.isEmpty()) xml.append("\n    <").append(nome).append(">").append(esc(valore)).append("</").append(nome).append(">");
    }

    /** Monday of this week, or of the coming week on Sunday, as the teacher's week view counts. */
    static Calendar lunedi() {
        Calendar c = Calendar.getInstance();
        int dow = c.get(Calendar.DAY_OF_WEEK);
        c.add(Calendar.DAY_OF_MONTH, dow == Calendar.SUNDAY ? 1 : Calendar.MONDAY - dow);
        return c;
    }

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
