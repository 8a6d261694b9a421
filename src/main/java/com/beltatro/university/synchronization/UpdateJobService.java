/*
 * Runs a scheduled job that refreshes the stored timetable in the background and then posts a
 * notification listing the saved changes. onStartJob starts an UpdateTask, whose doInBackground
 * runs ThreadUpdateAll on the timetable loaded from Store. On the main thread, onPostExecute
 * reloads the changes into the shared Common.modifiche_orario, builds the notification text from
 * them and ends the job.
 */
package com.beltatro.university.synchronization;

import android.app.NotificationManager;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Context;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v4.app.NotificationCompat;

import com.beltatro.university.Common;
import com.beltatro.university.R;
import com.beltatro.university.store.Store;

import java.util.ArrayList;
import java.util.Map;

public class UpdateJobService extends JobService {
    /**
     * A fixed id means each run replaces the previous run's notification instead of adding
     * another.
     */
    private static final int NOTIF_ID = 100;

    @Override
    public boolean onStartJob(JobParameters params) {
        // The work runs on an AsyncTask, so returning true keeps the job open until onPostExecute
        // calls jobFinished.
        new UpdateTask(params).execute();
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // Returning true asks the job scheduler to reschedule the job when the system stops it
        // early.
        return true;
    }

    class UpdateTask extends AsyncTask<String,Void,Boolean>{
        private final JobParameters params;
        UpdateTask(JobParameters params) { this.params = params; }
        @Override
        protected Boolean doInBackground(String... params) {
            // Any exception from the update turns into a false result, so a failure never escapes
            // the background thread.
            ThreadUpdateAll t = new ThreadUpdateAll(getApplicationContext(), Store.loadOrariNew(getApplicationContext()));
            try {
                t.execute();
            } catch (Exception e) {
                return false;
            }
            return true;
        }

        @Override
        protected void onPostExecute (Boolean result){
            // Reads the changes back from Store into the shared static field, so other code that
            // reads Common.modifiche_orario sees the same data shown in the notification.
            Common.modifiche_orario = Store.loadModifiche(getApplicationContext());
            String text = "";
            if ((Common.modifiche_orario != null)&&(Common.modifiche_orario.size() > 0)) {
                // Each entry adds its key, a colon and a newline, then the list's toString and a
                // newline; a key "Lun" with ["a", "b"] gives "Lun: \n[a, b]\n".
                for (Map.Entry<String, ArrayList<String>> entry : Common.modifiche_orario.entrySet()) {
                    text = text + entry.getKey() + ": \n";
                    text = text + entry.getValue() + "\n";
                }
            } else text = "Nessuna modifica";

            Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            // BigTextStyle lets the whole multi-line text show when the notification is expanded,
            // and setAutoCancel removes it when the user taps it.
            NotificationCompat.Builder mBuilder =
                    new NotificationCompat.Builder(getBaseContext(),"898989")
                            .setSmallIcon(R.drawable.ic_launcher)
                            .setSound(notification)
                            .setContentTitle(getString(R.string.app_name))
                            .setStyle(new NotificationCompat.BigTextStyle()
                                    .bigText(text))
                            .setAutoCancel(true);

            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            manager.notify(NOTIF_ID, mBuilder.build());
            // Passing false means no reschedule: the job ends once the notification is posted,
            // whatever the update returned.
            jobFinished(params, false);
        }
    }
}
