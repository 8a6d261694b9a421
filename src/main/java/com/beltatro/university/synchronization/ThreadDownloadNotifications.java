/*
 * Downloads the notification list and replaces the messages in the shared state, then saves them
 * and commits. The request body carries the notification profiles, the logged-in user's matricola
 * and codice fiscale when a user is known, and token information from TokenKeeper. The new token
 * is confirmed only after the POST returns parsable JSON.
 */
package com.beltatro.university.synchronization;

import android.content.Context;
import android.util.Log;

import com.android.volley.VolleyLog;
import com.beltatro.university.Common;
import com.beltatro.university.R;
import com.beltatro.university.gcm.TokenKeeper;
import com.beltatro.university.model.NotificationMessage;
import com.beltatro.university.model.UtenteLoggato;
import com.beltatro.university.store.Store;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("FieldCanBeLocal")
public class ThreadDownloadNotifications extends ThreadDownload {

    private String url;

    public ThreadDownloadNotifications(Context context, String url) {
        super(context);
        this.url = url;
    }

    @Override
    public boolean execute() throws Exception {
        try {
            JSONArray notificationProfiles = Common.state.getNotificationsProfile();
            JSONObject body = new JSONObject();
            body.put("profili", notificationProfiles);

            // Falls back to the user saved by Store when none is in memory, and caches the result
            // in Common. The user can still be null, and then the body carries only the profiles
            // and the token information.
            UtenteLoggato utenteLoggato = Common.utenteLoggato == null ? Store.loadUtente(context) : Common.utenteLoggato;
            Common.utenteLoggato = utenteLoggato;
            if(utenteLoggato!=null){
                body.put("Matricola",utenteLoggato.getMatricola());
                body.put("CodiceFiscale",utenteLoggato.getCodiceFiscale());
            }

            // The token parameters must be added to the body before the POST is sent.
            TokenKeeper.addTokenInfoParameters(context,body);

            JSONObject json = downloadJsonWithPost(url+"/messagelist",body);

            // Reached only when the POST and the reply's JSON parsing succeed, so a failed request
            // leaves the new token unconfirmed.
            TokenKeeper.confirmNewToken(context);

            ArrayList<NotificationMessage> messages = JSONManagerNotifications.parseNotificationsList(json);

            // The parsed list replaces the state's messages, and the notification map is saved
            // before commit.
            Common.state.setNotificationMessages(messages);
            Store.storeNotification(Common.state.GetNotificationMap(), context);
            commit();

            return true;

        } catch (JSONException e) {
            manageException(new Exception(context.getString(R.string.erroreDati)));
        } catch (Exception e) {
            manageException(new Exception(context.getString(R.string.erroreConnessione)));
            Log.d(VolleyLog.TAG, "Errore connessione1");
        }

        return false;
    }

    @Override
    int getCommitValue() {
        return 3;
    }

}
