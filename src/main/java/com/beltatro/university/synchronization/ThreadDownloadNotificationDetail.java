/*
 * Fetches one notification's detail by id, merges it into the shared state, persists that state
 * and commits. The message returned by the state's update becomes Common.selectedMessage.
 */
package com.beltatro.university.synchronization;

import android.content.Context;
import android.util.Log;

import com.android.volley.VolleyLog;
import com.beltatro.university.Common;
import com.beltatro.university.R;
import com.beltatro.university.model.NotificationMessage;
import com.beltatro.university.store.Store;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("FieldCanBeLocal")
public class ThreadDownloadNotificationDetail extends ThreadDownload {

    private String url, notificationId;

    public ThreadDownloadNotificationDetail(Context context, String url, String notificationId) {
        super(context);
        this.url = url;
        this.notificationId = notificationId;
    }

    @Override
    public boolean execute() throws Exception {

        // For example, base url B and id 42 give B/messagedetail?id_messaggio=42; the id is
        // appended as it is, with no encoding.
        String detailUrl = url + "/messagedetail?id_messaggio=" + notificationId;

        try {
            JSONObject json = downloadJson(detailUrl);
            JSONObject obj = json.getJSONObject("messaggio");

            NotificationMessage message = JSONManagerNotifications.parseNotification(obj);
            // The selection holds the value returned by updateMessage, not the freshly parsed
            // message.
            Common.selectedMessage = Common.state.updateMessage(message);

            // If storeStatus throws, the catch below reports a connection error and commit is
            // skipped.
            Store.storeStatus(Common.state, context);
            commit();
            return true;

        } catch (JSONException e) {
            manageException(new Exception(context.getString(R.string.erroreDati)));
        } catch (Exception e) {
            manageException(new Exception(context.getString(R.string.erroreConnessione)));
            Log.d(VolleyLog.TAG, "Errore connessione2");
        }

        return false;
    }

    @Override
    int getCommitValue() {
        return 4;
    }

}
