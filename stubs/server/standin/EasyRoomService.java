/*
 * Stand-in for EasyRoom (/easyroom), from stubs/data/easyroom.json. The EasyRoom url of the
 * university XML serves the offices document (offices, rooms, maps, today's classes, computed
 * around now); /easyroom/mappa is an office's map page. Under /easyroom/Ateneo/ the booking
 * service: the bookable rooms, a room's bookings for a day with the grid settings, a user's
 * bookings, and booking and cancelling, which record or remove a booking and refuse a slot that
 * overlaps one already taken.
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

public class EasyRoomService {

    static JSONObject data;
    /** The bookings: id, matricola, room_id, start_time, end_time (seconds), status, nome. */
    public static final List<JSONObject> bookings = new ArrayList<JSONObject>();
    static int nextId;

    static void register() throws Exception {
        data = new JSONObject(StandInServer.readData("easyroom.json"));
        bookings.clear();
        nextId = 1;
        JSONArray iniziali = data.getJSONArray("prenotazioni");
        for (int i = 0; i < iniziali.length(); i++) {
            JSONObject p = iniziali.getJSONObject(i);
            Calendar day = today();
            day.add(Calendar.DAY_OF_MONTH, p.getInt("giorni_da_oggi"));
            String giorno = new SimpleDateFormat("dd-MM-yy", Locale.US).format(day.getTime());
            record(p.getString("matricola"), p.getInt("room_id"), seconds(giorno, p.getString("ora_inizio")),
                    seconds(giorno, p.getString("ora_fine")), p.getString("status"), "");
        }

        StandInServer.handle("/easyroom", new StandInServer.Service() {
            @Override
            public StandInServer.Response handle(StandInServer.Request request) throws Exception {
                if (request.path.equals("/easyroom/") || request.path.equals("/easyroom"))
                    return StandInServer.Response.xml(document());
                if (request.path.equals("/easyroom/mappa"))
                    return mapPage(request.query.get("sede"));
                if (request.path.equals("/easyroom/regolamento.pdf"))
                    return new StandInServer.Response(200, "application/pdf", "%PDF-1.4\n% Regolamento delle aule\n%%EOF\n");
                return StandInServer.Response.status(404, "not found");
            }
        });
        StandInServer.handle("/easyroom/Ateneo/ws_app_aule.php", new StandInServer.Service() {
            @Override
            public StandInServer.Response handle(StandInServer.Request request) throws Exception {
                JSONArray aule = new JSONArray();
                for (JSONObject room : rooms()) {
                    if (room.optBoolean("prenotabile")) aule.put(room);
                }
                return StandInServer.Response.json(new JSONObject().put("aule", aule));
            }
        });
        StandInServer.handle("/easyroom/Ateneo/ws_app_prenotazioni_aula.php", new StandInServer.Service() {
            @Override
            public StandInServer.Response handle(StandInServer.Request request) throws Exception {
                JSONObject room = room(request.query.get("aula"));
                String giorno = request.query.get("giorno");
                if (room == null || !room.optBoolean("prenotabile") || giorno == null)
                    return error("Aula non prenotabile");
                long from = seconds(giorno, "00:00:00");
                long to = from + 24 * 3600;
                JSONArray list = new JSONArray();
                for (JSONObject b : bookings) {
                    if (b.getInt("room_id") == room.getInt("id") && b.getLong("start_time") < to && b.getLong("end_time") > from)
                        list.put(entry(b));
                }
                JSONObject griglia = data.getJSONObject("griglia");
                return StandInServer.Response.json(new JSONObject(griglia.toString()).put("prenotazioni", list));
            }
        });
        StandInServer.handle("/easyroom/Ateneo/ws_app_prenotazioni.php", new StandInServer.Service() {
            @Override
            public StandInServer.Response handle(StandInServer.Request request) throws Exception {
                String matricola = request.query.get("matricola");
                JSONArray list = new JSONArray();
                for (JSONObject b : bookings) {
                    if (b.getString("matricola").equals(matricola)) list.put(entry(b));
                }
                return StandInServer.Response.json(new JSONObject().put("prenotazioni", list));
            }
        });
        StandInServer.handle("/easyroom/Ateneo/ws_app_nuova_prenotazione.php", new StandInServer.Service() {
            @Override
            public StandInServer.Response handle(StandInServer.Request request) throws Exception {
                JSONObject body = new JSONObject(request.body);
                String matricola = body.optString("matricola");
                JSONObject room = room(body.optString("aula"));
                if (matricola.isEmpty()) return error("Utente non riconosciuto");
                if (room == null || !room.optBoolean("prenotabile")) return error("Aula non prenotabile");
                String giorno = body.getString("giorno");
                long start = seconds(giorno, body.getString("ora_inizio"));
                long end = seconds(giorno, body.getString("ora_fine"));
                JSONObject griglia = data.getJSONObject("griglia");
                if (end <= start || start < seconds(giorno, griglia.getString("inizio")) || end > seconds(giorno, griglia.getString("fine")))
                    return error("Orario fuori dalla griglia dell'aula");
                synchronized (bookings) {
                    for (JSONObject b : bookings) {
                        if (b.getInt("room_id") == room.getInt("id") && b.getLong("start_time") < end && b.getLong("end_time") > start)
                            return error("L'aula è già prenotata in questo orario");
                    }
                    record(matricola, room.getInt("id"), start, end, "DA_CONFERMARE", body.optString("nome"));
                }
                return StandInServer.Response.json(new JSONObject().put("result", "success"));
            }
        });
        StandInServer.handle("/easyroom/Ateneo/ws_app_cancella_prenotazione.php", new StandInServer.Service() {
            @Override
            public StandInServer.Response handle(StandInServer.Request request) throws Exception {
                JSONObject body = new JSONObject(request.body);
                synchronized (bookings) {
                    for (JSONObject b : bookings) {
                        if (b.getInt("id") == body.optInt("id") && b.getString("matricola").equals(body.optString("matricola"))) {
                            bookings.remove(b);
                            return StandInServer.Response.json(new JSONObject().put("result", "success"));
                        }
                    }
                }
                return error("Prenotazione non trovata");
            }
        });
    }

    private static StandInServer.Response error(String message) throws Exception {
        return StandInServer.Response.json(new JSONObject().put("result", "error").put("error_type", message));
    }

    private static void record(String matricola, int room, long start, long end, String status, String nome) throws Exception {
        bookings.add(new JSONObject().put("id", nextId++).put("matricola", matricola).put("room_id", room)
                .put("start_time", start).put("end_time", end).put("status", status).put("nome", nome));
    }

    /** What the app sees of a booking. */
    private static JSONObject entry(JSONObject b) throws Exception {
        return new JSONObject().put("id", b.getInt("id")).put("start_time", b.getLong("start_time"))
                .put("end_time", b.getLong("end_time")).put("room_id", b.getInt("room_id"))
                .put("room_name", room(String.valueOf(b.getInt("room_id"))).getString("name"))
                .put("status", b.getString("status"));
    }

    private static long seconds(String giorno, String ora) throws Exception {
        return new SimpleDateFormat("dd-MM-yy HH:mm:ss", Locale.US).parse(giorno + " " + ora).getTime() / 1000;
    }

    private static Calendar today() {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c;
    }

    private static List<JSONObject> rooms() throws Exception {
        List<JSONObject> rooms = new ArrayList<JSONObject>();
        JSONArray sedi = data.getJSONArray("sedi");
        for (int i = 0; i < sedi.length(); i++) {
            JSONArray r = sedi.getJSONObject(i).getJSONArray("rooms");
            for (int j = 0; j < r.length(); j++) rooms.add(r.getJSONObject(j));
        }
        return rooms;
    }

    private static JSONObject room(String id) throws Exception {
        for (JSONObject room : rooms()) {
            if (String.valueOf(room.getInt("id")).equals(id)) return room;
        }
        return null;
    }

    /** The offices document; today's classes start at their offset from now, never before today. */
    static String document() throws Exception {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        long now = System.currentTimeMillis();
        long midnight = today().getTimeInMillis();
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<easyroom>\n");
        JSONArray sedi = data.getJSONArray("sedi");
        JSONArray lezioni = data.getJSONArray("lezioni_oggi");
        for (int i = 0; i < sedi.length(); i++) {
            JSONObject s = sedi.getJSONObject(i);
            String link = s.getBoolean("mappa") ? "http://127.0.0.1:8089/easyroom/mappa?sede=" + s.getString("name").replace(" ", "%20") : "";
            xml.append("<office name=\"").append(esc(s.getString("name"))).append("\" address=\"").append(esc(s.getString("address")))
                    .append("\" google_link=\"").append(esc(link)).append("\">\n");
            JSONArray r = s.getJSONArray("rooms");
            List<Integer> ids = new ArrayList<Integer>();
            for (int j = 0; j < r.length(); j++) {
                JSONObject room = r.getJSONObject(j);
                ids.add(room.getInt("id"));
                xml.append("<room id=\"").append(room.getInt("id")).append("\" name=\"").append(esc(room.getString("name")))
                        .append("\" code=\"").append(esc(room.getString("code"))).append("\" capacity=\"").append(room.getInt("capacity")).append("\"/>\n");
            }
            JSONArray maps = s.getJSONArray("maps");
            for (int j = 0; j < maps.length(); j++) {
                JSONObject m = maps.getJSONObject(j);
                xml.append("<map id=\"").append(m.getInt("id")).append("\" name=\"").append(esc(m.getString("name")))
                        .append("\" url=\"").append(esc(m.getString("url"))).append("\"/>\n");
            }
            for (int j = 0; j < lezioni.length(); j++) {
                JSONObject c = lezioni.getJSONObject(j);
                if (!ids.contains(c.getInt("room"))) continue;
                long start = Math.max(midnight, now + c.getInt("minuti_da_ora") * 60000L);
                long end = now + (c.getInt("minuti_da_ora") + c.getInt("durata")) * 60000L;
                xml.append("<class id=\"").append(c.getInt("id")).append("\" name=\"").append(esc(c.getString("name")))
                        .append("\" type=\"").append(esc(c.getString("type"))).append("\" teacher=\"").append(esc(c.getString("teacher")))
                        .append("\" room=\"").append(c.getInt("room")).append("\" start=\"").append(f.format(new Date(start)))
                        .append("\" end=\"").append(f.format(new Date(end))).append("\"/>\n");
            }
            xml.append("</office>\n");
        }
        return xml.append("</easyroom>\n").toString();
    }

    private static StandInServer.Response mapPage(String sede) throws Exception {
        JSONArray sedi = data.getJSONArray("sedi");
        for (int i = 0; i < sedi.length(); i++) {
            JSONObject s = sedi.getJSONObject(i);
            if (s.getString("name").equals(sede) && s.getBoolean("mappa")) {
                StringBuilder html = new StringBuilder("<html><body><h1>").append(esc(sede)).append("</h1><p>")
                        .append(esc(s.getString("address"))).append("</p><ul>");
                JSONArray r = s.getJSONArray("rooms");
                for (int j = 0; j < r.length(); j++) html.append("<li>").append(esc(r.getJSONObject(j).getString("name"))).append("</li>");
                return StandInServer.Response.html(html.append("</ul></body></html>").toString());
            }
        }
        return StandInServer.Response.status(404, "sede non trovata");
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;");
    }
}
