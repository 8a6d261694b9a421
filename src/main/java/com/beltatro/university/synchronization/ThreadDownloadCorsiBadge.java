/*
 * Downloads the courses for a student's matricola from the badge web service, stores the reply in
 * Common.corsi, then commits. A boolean resource picks one of two endpoints derived from the
 * university's badge URL.
 */
package com.beltatro.university.synchronization;

import android.content.Context;
import android.util.Log;

import com.android.volley.VolleyLog;
import com.beltatro.university.Common;
import com.beltatro.university.R;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("FieldCanBeLocal")
public class ThreadDownloadCorsiBadge extends ThreadDownload {

    private String matricola;

    public ThreadDownloadCorsiBadge(Context context, String matricola) {
        super(context);
        this.matricola = matricola;
    }

    @Override
    public boolean execute() throws Exception {

        try {

            boolean conPercentuale = context.getResources().getBoolean(R.bool.eb_percentuale);

            JSONObject body = new JSONObject();
            body.put("Matricola",matricola);

            String url = Common.state.getUniversity().getwsBadge();

            // Every TimbratureApi occurrence is replaced, so .../TimbratureApi becomes
            // .../corso_iscritti_nuovo when eb_percentuale is true. A URL without that segment is
            // used unchanged.
            url = conPercentuale ? url.replace("TimbratureApi","corso_iscritti_nuovo") : url.replace("TimbratureApi","corso_iscritti");

            Common.corsi = downloadJsonWithPost(url,body);

            commit();

            return true;

        } catch (JSONException e) {
            manageException(new Exception(context.getString(R.string.erroreDati)));
        } catch (Exception e) {
            Log.d(VolleyLog.TAG, "Errore connessione4");
            manageException(new Exception(context.getString(R.string.erroreConnessione)));
        }

        return false;
    }

    @Override
    protected int getCommitValue() {
        return 4;
    }

}
