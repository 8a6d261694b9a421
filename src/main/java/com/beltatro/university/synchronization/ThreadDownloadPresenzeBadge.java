/*
 * Posts a student's number and course list to the badge web service and keeps the JSON reply in
 * Common.lezioni. execute() builds the request body from the constructor fields, sends it
 * synchronously, then calls commit(). Any failure goes to manageException with a data or
 * connection message, and execute() returns false.
 */
package com.beltatro.university.synchronization;

import android.content.Context;
import android.util.Log;

import com.android.volley.VolleyLog;
import com.beltatro.university.Common;
import com.beltatro.university.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Thread di Download di informazioni relative alle presenze degli studenti al corso.
 */
public class ThreadDownloadPresenzeBadge extends ThreadDownload {

    private String matricola;
    private ArrayList<String> corsi;

    public ThreadDownloadPresenzeBadge(Context c,String m, ArrayList<String> cod_corsi){
        super(c);
        matricola = m;
        corsi = cod_corsi;
    }

    @Override
    public boolean execute() throws Exception{
        try {
            JSONObject requestParameters = new JSONObject();

            requestParameters.put("Matricola",matricola);
            JSONArray courses = new JSONArray();
            for (String s:corsi) {
                // Each entry must have the form code--@--name. Without the separator, corso[1]
                // throws, and the generic catch reports it as a connection error.
                String[] corso = s.split("--@--");
                JSONObject json_corso = new JSONObject();
                json_corso.put("codice", corso[0]);
                json_corso.put("nome",corso[1]);
                courses.put(json_corso);
                System.out.println(s);
            }
            requestParameters.put("Corsi",courses);

            // The attendance endpoint is the badge service address with TimbratureApi replaced by
            // timbrature.
            Common.lezioni = downloadJsonWithPost(Common.state.getUniversity().getwsBadge().replace("TimbratureApi","timbrature"),requestParameters);
            commit();
            return true;
        } catch (JSONException e) {
            manageException(new Exception(context.getString(R.string.erroreDati)));
            return false;
        }catch(Exception e){
            manageException(new Exception(context.getString(R.string.erroreConnessione)));
            Log.d(VolleyLog.TAG,"Errore connessione2");
            return false;
        }
    }

    @Override
    public int getCommitValue() {
        return 4;
    }

}
