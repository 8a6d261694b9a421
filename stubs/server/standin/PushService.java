/*
 * Stand-in for the push server at push_url: messagelist records the device's token and profiles
 * and answers the live messages for the teachings in those profiles; messagedetail answers one
 * message with its text. Messages come from stubs/data/messages.json.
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

    static void register() throws Exception {
        registrations.clear();
        messages.clear();
        JSONArray all = new JSONObject(StandInServer.readData("messages.json")).getJSONArray("messaggi");
        for (int i = 0; i < all.length(); i++) messages.add(all.getJSONObject(i));

        StandInServer.handle("/push/messagelist", new StandInServer.Service() {
            @Override
            public StandInServer.Response handle(StandInServer.Request request) throws Exception {
                JSONObject body = new JSONObject(request.body);
                JSONArray profili = body.optJSONArray("profili");
                if (profili == null) profili = new JSONArray();
                if (!body.isNull("token")) registrations.put(body.getString("token"), profili);
                Set<String> insegnamenti = new HashSet<String>();
                for (int i = 0; i < profili.length(); i++) {
                    insegnamenti.add(profili.getJSONObject(i).optString("insegnamento"));
                }
                JSONArray list = new JSONArray();
                String now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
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
    }

    /** A list entry: the message without its text and targets. */
    private static JSONObject summary(JSONObject m) throws Exception {
        JSONObject s = new JSONObject(m.toString());
        s.remove("testo");
        s.remove("insegnamenti");
        return s;
    }
}
