/*
 * Fetches Esse3 career data, authorizing with a Bearer token or Basic credentials, and stores it
 * in Common fields before committing. The ws argument picks the work: Libretto loads the exam rows
 * and the weighted averages, while Prove loads one array.
 */
package com.beltatro.university.synchronization;

import android.content.Context;
import android.util.Log;

import com.android.volley.VolleyLog;
import com.beltatro.university.Common;
import com.beltatro.university.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("FieldCanBeLocal")
public class ThreadDownloadEsse3 extends ThreadDownload {

    private String username, password, url, ws, token;


    public ThreadDownloadEsse3(Context context, String password, String username, String url, String ws, String token) {
        super(context);
        this.password = password;
        this.username = username;
        this.url = url;
        this.ws = ws;
        this.token = token;
    }

    @Override
    public boolean execute() throws Exception {

        if (ws.equals("Libretto")){

            try {
                // The rows come from url + /righe before the averages come from url + /medie. If
                // the medie request fails, the new rows are already in Common.libretto but nothing
                // is committed.
                JSONArray libretto = downloadJsonWithAuthentication(url+"/righe", username, password, token);
                Common.libretto = libretto;

                JSONArray medie = downloadJsonWithAuthentication(url+"/medie", username, password, token);
                int length = medie.length();
                for(int i=0;i<length;i++){
                    JSONObject jsonObject = medie.getJSONObject(i);
                    String cod = "";
                    // cod stays empty when tipoMediaCod is missing or its value is null, so such
                    // entries match neither check below.
                    if (jsonObject.has("tipoMediaCod")){
                        JSONObject tipoMediaCod = jsonObject.getJSONObject("tipoMediaCod");
                        if (!tipoMediaCod.isNull("value")){
                            cod = tipoMediaCod.getString("value");
                        }
                    }
                    // Only P entries are used; A entries and any other code are skipped.
                    if (cod.equals("A")) continue;
                    if (cod.equals("P")){
                        int base = jsonObject.getInt("base");
                        // Base 30 sets the average on the 30 scale, and any other base sets
                        // media_ponderata110; for example {tipoMediaCod:{value:P}, base:110,
                        // media:102.5} sets media_ponderata110 to 102.5. A missing or non-numeric
                        // media becomes 0, while a missing base throws and ends in erroreDati.
                        if (base== 30) {
                            try {
                                Common.media_ponderata30 = jsonObject.getDouble("media");
                            } catch (JSONException e) {
                                Common.media_ponderata30 = 0;
                            }
                        } else {
                            try {
                                Common.media_ponderata110 = jsonObject.getDouble("media");
                            } catch (JSONException e) {
                                Common.media_ponderata110 = 0;
                            }
                        }
                    }
                }

                commit();

                return true;


            } catch (JSONException e) {
                manageException(new Exception(context.getString(R.string.erroreDati)));
                return false;
            } catch (Exception e) {
                manageException(new Exception(context.getString(R.string.erroreConnessione)));
                return false;
            }

        }else if(ws.equals("Prove")){

            try {
                JSONArray prove = downloadJsonWithAuthentication(url, username, password, token);
                // The Prove array goes into Common.libretto, replacing any rows stored there.
                Common.libretto = prove;
                commit();
            } catch (JSONException e) {
                manageException(new Exception(context.getString(R.string.erroreDati)));
                return false;
            } catch (Exception e) {
                Log.d(VolleyLog.TAG, "Errore connessione3");
                manageException(new Exception(context.getString(R.string.erroreConnessione)));
                return false;
            }

        }
        return true;
    }

    @Override
    public int getCommitValue() {
        return 4;
    }

}
