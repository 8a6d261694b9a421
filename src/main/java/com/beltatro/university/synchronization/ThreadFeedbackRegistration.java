/*
 * Sends a student's attendance at a lesson to the badge web service and keeps the JSON reply in
 * Common.feedback. execute() assembles the request from the constructor fields plus the device
 * language, the current time and the position, posts it synchronously and calls commit(). Errors
 * are reported through manageException and give false.
 */
package com.beltatro.university.synchronization;

import android.content.Context;

import com.beltatro.university.Common;
import com.beltatro.university.R;

import java.util.Calendar;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Thread per l'invio della presenza di uno studente a lezione.
 */
public class ThreadFeedbackRegistration extends ThreadDownload {

    private String matricola;
    private String code;
    private String posto;
    private double latit;
    private double longi;
    private String id_unico;

    /**
     * Parameters are assigned by role, so latitude must be passed before longitude.
     */
    public ThreadFeedbackRegistration(Context c, String m,String codice, double lat, double lon,String id_u, String p){
        super(c);
        matricola = m;
        code = codice;
        longi = lon;
        latit = lat;
        id_unico = id_u;
        posto = p;
    }

    @Override
    public boolean execute() throws Exception{

        try {

            JSONObject request_parameters = new JSONObject();
            JSONObject dati_add = new JSONObject();
            String lingua = Locale.getDefault().getLanguage();

            request_parameters.put("matricola_studente",matricola);
            request_parameters.put("codice_lezione",code);
            request_parameters.put("device_token",id_unico);
            request_parameters.put("posto", posto);
            request_parameters.put("lingua",lingua);
            request_parameters.put("action", "CreateFromJSON");

            // The timestamp is milliseconds since the epoch from the device clock, nested with the
            // coordinates under dati_addizionali.
            dati_add.put("timestamp", Calendar.getInstance().getTimeInMillis());
            dati_add.put("longitudine",longi);
            dati_add.put("latitudine", latit);

            request_parameters.put("dati_addizionali",dati_add);


            // Unlike the attendance download, this request goes to the badge service address
            // unchanged.
            Common.feedback = downloadJsonWithPost(Common.state.getUniversity().getwsBadge(),request_parameters);
            commit();
            return true;
        } catch (JSONException e) {
            manageException(new Exception(context.getString(R.string.erroreDati)));
            return false;
        }catch(Exception e){
            manageException(new Exception(context.getString(R.string.erroreConnessione)));
            return false;
        }
    }

    @Override
    int getCommitValue() {
        return 4;
    }

}
