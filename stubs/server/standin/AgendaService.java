/*
 * Stand-in for the timetable server under url_agenda (/agenda): the course trees the profile
 * screens read, the teachings of a course and period, one timetable XML per teaching and the exam
 * timetable of a course and year. Data: stubs/data/agenda.json (schools, rooms, teachings) and one
 * stubs/data/agenda_<code>.json per teaching with its weekly slots and its exams. The files are
 * read on every request, so a changed file is a changed timetable on the next refresh. Lessons
 * repeat each week from two weeks before the current one to three weeks after it; exams fall a
 * number of days after today.
 */
package standin;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TreeSet;

class AgendaService {

    static void register() throws Exception {
        // Lesson profile tree: schools, degree types, courses and their teaching periods.
        StandInServer.handle("/agenda/api_profilo_aa_scuola_tipo_cdl_pd.php", new StandInServer.Service() {
            @Override
            public StandInServer.Response handle(StandInServer.Request request) throws Exception {
                return StandInServer.Response.json(albero(false));
            }
        });
        // The same tree for one academic year (aa = its first year), as EasyLesson asks for it.
        StandInServer.handle("/agenda/api_cdl_periodi_didattici.php", new StandInServer.Service() {
            @Override
            public StandInServer.Response handle(StandInServer.Request request) throws Exception {
                String anno = agenda().getString("anno_accademico").split("/")[0];
                return StandInServer.Response.json(anno.equals(request.query.get("aa")) ? albero(false) : new JSONArray());
            }
        });
        // Exam profile tree: the "periods" are the years of course that have exams.
        StandInServer.handle("/agenda/api_profilo_esami_scuola_tipo_cdl.php", new StandInServer.Service() {
            @Override
            public StandInServer.Response handle(StandInServer.Request request) throws Exception {
                return StandInServer.Response.json(albero(true));
            }
        });
        StandInServer.handle("/agenda/api_insegnamenti_cdl_pd.php", new StandInServer.Service() {
            @Override
            public StandInServer.Response handle(StandInServer.Request request) throws Exception {
                JSONArray out = new JSONArray();
                for (JSONObject ins : insegnamenti()) {
                    if (ins.getString("cdl").equals(request.query.get("cdl")) && ins.getString("pd").equals(request.query.get("pd"))) {
                        out.put(new JSONObject().put("label", ins.getString("nome")).put("valore", ins.getString("codice"))
                                .put("anno", ins.getString("anno")).put("facolta", ins.getString("facolta")));
                    }
                }
                return StandInServer.Response.json(out);
            }
        });
        StandInServer.handle("/agenda/api_orario_insegnamento.php", new StandInServer.Service() {
            @Override
            public StandInServer.Response handle(StandInServer.Request request) throws Exception {
                for (JSONObject ins : insegnamenti()) {
                    if (ins.getString("codice").equals(request.query.get("insegnamento")) && ins.getString("pd").equals(request.query.get("pd"))) {
                        return StandInServer.Response.xml(orario(ins.getString("facolta"), insegnamentoLezioni(ins)));
                    }
                }
                return StandInServer.Response.status(404, "insegnamento non trovato");
            }
        });
        StandInServer.handle("/agenda/api_esami_cdl_anno.php", new StandInServer.Service() {
            @Override
            public StandInServer.Response handle(StandInServer.Request request) throws Exception {
                StringBuilder xml = new StringBuilder();
                String facolta = "";
                for (JSONObject ins : insegnamenti()) {
                    if (ins.getString("cdl").equals(request.query.get("cdl")) && ins.getString("anno").equals(request.query.get("anno"))
                            && ins.getJSONArray("esami").length() > 0) {
                        xml.append(insegnamentoEsami(ins));
                        facolta = ins.getString("facolta");
                    }
                }
                return StandInServer.Response.xml(orario(facolta, xml.toString()));
            }
        });
    }

    private static JSONObject agenda() throws Exception {
        return new JSONObject(StandInServer.readData("agenda.json"));
    }

    private static List<JSONObject> insegnamenti() throws Exception {
        List<JSONObject> list = new ArrayList<JSONObject>();
        JSONArray codici = agenda().getJSONArray("insegnamenti");
        for (int i = 0; i < codici.length(); i++) {
            list.add(new JSONObject(StandInServer.readData("agenda_" + codici.getString(i) + ".json")));
        }
        return list;
    }

    /** The school tree; for exams each course lists the years of course with exams. */
    private static JSONArray albero(boolean esami) throws Exception {
        List<JSONObject> insegnamenti = insegnamenti();
        JSONArray scuole = agenda().getJSONArray("scuole");
        JSONArray out = new JSONArray();
        for (int s = 0; s < scuole.length(); s++) {
            JSONObject scuola = scuole.getJSONObject(s);
            JSONArray lauree = new JSONArray();
            for (int t = 0; t < scuola.getJSONArray("lauree").length(); t++) {
                JSONObject tipo = scuola.getJSONArray("lauree").getJSONObject(t);
                JSONArray corsi = new JSONArray();
                for (int c = 0; c < tipo.getJSONArray("cdl").length(); c++) {
                    JSONObject cdl = tipo.getJSONArray("cdl").getJSONObject(c);
                    JSONArray periodi = cdl.getJSONArray("periodi");
                    if (esami) {
                        TreeSet<String> anni = new TreeSet<String>();
                        for (JSONObject ins : insegnamenti) {
                            if (ins.getString("cdl").equals(cdl.getString("valore")) && ins.getJSONArray("esami").length() > 0)
                                anni.add(ins.getString("anno"));
                        }
                        periodi = new JSONArray();
                        for (String anno : anni) periodi.put(new JSONObject().put("label", anno).put("id", anno));
                        if (anni.isEmpty()) continue;
                    }
                    corsi.put(new JSONObject().put("label", cdl.getString("label")).put("valore", cdl.getString("valore"))
                            .put("pub_periodi", periodi));
                }
                lauree.put(new JSONObject().put("tipo", tipo.getString("tipo")).put("elenco_cdl", corsi));
            }
            out.put(new JSONObject().put("label", scuola.getString("label")).put("elenco_lauree", lauree));
        }
        return out;
    }

    private static String orario(String facolta, String insegnamenti) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><Orario FacoltaCodice=\"" + esc(facolta) + "\">" + insegnamenti + "</Orario>";
    }

    /** The Insegnamento element up to its first Giorno: attributes, notes and teachers. */
    private static StringBuilder testa(JSONObject ins, String extra) throws Exception {
        StringBuilder xml = new StringBuilder("<Insegnamento Codice=\"" + esc(ins.getString("codice")) + "\" Nome=\""
                + esc(ins.getString("nome")) + "\" Crediti=\"" + esc(ins.getString("crediti")) + "\" Tipologia=\""
                + esc(ins.optString("tipologia")) + "\"" + extra + ">");
        xml.append("<Curriculum Codice=\"GEN\" LaureaCodice=\"").append(esc(ins.getString("cdl"))).append("\" Nome=\"Generale\" AnnoCorso=\"")
                .append(esc(ins.getString("anno"))).append("\"/>");
        if (ins.has("note")) xml.append("<NoteOrario>").append(esc(ins.getString("note"))).append("</NoteOrario>");
        JSONArray docenti = ins.getJSONArray("docenti");
        for (int i = 0; i < docenti.length(); i++) {
            JSONObject d = docenti.getJSONObject(i);
            String tag = "Docente" + d.getString("ruolo");
            xml.append("<").append(tag).append(" Nome=\"").append(esc(d.getString("nome"))).append("\" Cognome=\"")
                    .append(esc(d.getString("cognome"))).append("\" Matricola=\"").append(esc(d.getString("matricola")))
                    .append("\" Mail1=\"").append(esc(d.optString("mail"))).append("\"/>");
        }
        return xml;
    }

    private static String giorno(Calendar giorno, JSONObject slot, String extra) throws Exception {
        JSONObject aula = agenda().getJSONObject("aule").getJSONObject(String.valueOf(slot.getInt("aula")));
        return "<Giorno Data=\"" + new SimpleDateFormat("dd-MM-yyyy", Locale.US).format(giorno.getTime())
                + "\" GiornoSettimana=\"" + new SimpleDateFormat("EEEE", Locale.ITALIAN).format(giorno.getTime())
                + "\" OraInizio=\"" + esc(slot.getString("inizio")) + "\" OraFine=\"" + esc(slot.getString("fine"))
                + "\" Aula=\"" + esc(aula.getString("nome")) + "\" AulaID=\"" + slot.getInt("aula") + "\" Sede=\""
                + esc(aula.getString("sede")) + "\" Titolo=\"" + esc(slot.optString("titolo")) + "\"" + extra + "/>";
    }

    /** A teaching with its weekly slots, from two weeks before this week to three weeks after. */
    private static String insegnamentoLezioni(JSONObject ins) throws Exception {
        StringBuilder xml = testa(ins, "");
        // The Monday of this week, or of the next one on a Sunday, as the agenda counts weeks.
        Calendar lunedi = Calendar.getInstance();
        int oggi = lunedi.get(Calendar.DAY_OF_WEEK);
        lunedi.add(Calendar.DAY_OF_MONTH, (oggi == Calendar.SUNDAY ? 1 : Calendar.MONDAY - oggi) - 14);
        JSONArray lezioni = ins.getJSONArray("lezioni");
        for (int settimana = 0; settimana < 6; settimana++) {
            for (int i = 0; i < lezioni.length(); i++) {
                Calendar giorno = (Calendar) lunedi.clone();
                giorno.add(Calendar.DAY_OF_MONTH, 7 * settimana + lezioni.getJSONObject(i).getInt("giorno") - 1);
                xml.append(giorno(giorno, lezioni.getJSONObject(i), ""));
            }
        }
        return xml.append("</Insegnamento>").toString();
    }

    /** A teaching with its exams (appelli), each a number of days after today. */
    private static String insegnamentoEsami(JSONObject ins) throws Exception {
        JSONArray esami = ins.getJSONArray("esami");
        StringBuilder xml = testa(ins, " TipoEsame=\"" + esc(esami.getJSONObject(0).getString("tipo"))
                + "\" NumeroAppelli=\"" + esami.length() + "\"");
        for (int i = 0; i < esami.length(); i++) {
            JSONObject esame = esami.getJSONObject(i);
            Calendar giorno = Calendar.getInstance();
            giorno.add(Calendar.DAY_OF_MONTH, esame.getInt("tra_giorni"));
            xml.append(giorno(giorno, esame, " Appello=\"" + esc(esame.getString("appello")) + "\" TipoEsame=\""
                    + esc(esame.getString("tipo")) + "\""));
        }
        return xml.append("</Insegnamento>").toString();
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
