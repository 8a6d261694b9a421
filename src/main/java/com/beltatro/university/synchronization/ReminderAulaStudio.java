/*
 * Reminds a student that they still hold a study-room seat. A scheduled job POSTs the matricola
 * and token to the aula_occupata endpoint. If the reply names an occupied room, the job posts a
 * notification asking whether the student is still there, then reschedules itself with the same
 * extras after the configured number of minutes. The notification's buttons start
 * NotificationActionService: the keep button only dismisses the notification, while the release
 * button POSTs to libera_aula and, on success, cancels pending job 10000, which ends the reminder
 * chain.
 */
package com.beltatro.university.synchronization;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.PersistableBundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.beltatro.university.Common;
import com.beltatro.university.R;
import com.beltatro.university.activity.ActivityHome;
import com.beltatro.university.model.AulaStudio;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ReminderAulaStudio extends JobService {

    /**
     * A new queue is created on each job run in onStartJob, and both response callbacks stop it,
     * so every run uses its own queue.
     */
    RequestQueue queue;
    /**
     * The notify call in onStartJob and the cancel call in NotificationActionService both use this
     * id, which is how either button dismisses the reminder.
     */
    private static final int NOTIF_ID = 112;

    @Override
    public boolean onStartJob(final JobParameters params) {

        queue = Volley.newRequestQueue(getApplicationContext());

        Map<String, String> map = new HashMap<>();

        final String matricola = params.getExtras().getString("matricola");
        final String Token = params.getExtras().getString("Token");
        // A missing minuti reads as 0, so the rescheduled job gets no minimum delay.
        final int minuti = params.getExtras().getInt("minuti");

        map.put("Matricola", matricola);
        map.put("Token", Token);

        String url = getApplicationContext().getResources().getString(R.string.url_aule_studio) + "aula_occupata";

        JSONObject jsonObject = new JSONObject(map);

        final JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, url, jsonObject, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {

                Log.d(VolleyLog.TAG, "Aula occupata "+response.toString());

                try {
                    // Throws JSONException when the reply has no aula object. The catch below then
                    // skips both the notification and the rescheduling, so no new reminder is
                    // queued by this run.
                    AulaStudio aula = new AulaStudio(response.getJSONObject("aula"));

                    Intent intent =new Intent(getApplicationContext(),ActivityHome.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

                    // The release action carries the token because the service sends it in the
                    // libera_aula request.
                    Intent intentLibera = new Intent(getApplicationContext(), NotificationActionService.class)
                            .putExtra("Token",Token)
                            .putExtra("matricola",matricola)
                            .putExtra("aula",aula.getId())
                            .setAction("Libera");


                    PendingIntent pendingLibera = PendingIntent.getService(getApplicationContext(), 0, intentLibera, PendingIntent.FLAG_ONE_SHOT);

                    // The keep action carries no token, because the service returns for Chiudi
                    // before building any request.
                    Intent intentResta = new Intent(getApplicationContext(),NotificationActionService.class)
                            .putExtra("aula",aula.getId())
                            .putExtra("matricola",matricola)
                            .setAction("Chiudi");

                    PendingIntent pendingResta = PendingIntent.getService(getApplicationContext(), 0, intentResta, PendingIntent.FLAG_ONE_SHOT);

                    Uri defaultSoundUri= RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                    NotificationCompat.Builder notificationBuilder = new
                            NotificationCompat.Builder(getBaseContext(),"898989")
                            .setSmallIcon(R.drawable.ic_launcher)
                            .setSound(defaultSoundUri)
                            .setContentTitle(getString(R.string.app_name))
                            .setStyle(new NotificationCompat.BigTextStyle()
                                    .bigText("Sei ancora presente nell'Aula \"" + aula.getName() + "\"?"))
                            .addAction(0,"Si, sono ancora qui",pendingResta)
                            .addAction(0,"No, libera il posto",pendingLibera)
                            .setAutoCancel(true);

                    NotificationManager notificationManager =(NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                    // Reusing NOTIF_ID replaces an earlier reminder instead of adding a second
                    // notification.
                    notificationManager.notify(NOTIF_ID, notificationBuilder.build());

                    // JobScheduler only exists from API 21, so rescheduling is skipped on older
                    // versions.
                    if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP) {
                        JobScheduler jobScheduler = (JobScheduler) getApplicationContext().getSystemService(JOB_SCHEDULER_SERVICE);
                        ComponentName jobName = new ComponentName(getApplicationContext(), ReminderAulaStudio.class);
                        PersistableBundle bundle = new PersistableBundle();
                        bundle.putString("matricola",matricola);
                        bundle.putString("Token",Token);
                        bundle.putInt("minuti",minuti);
                        // Scheduling with the same job id 10000 replaces any pending instance.
                        // Minutes are converted to milliseconds as a long, so minuti 15 gives 15 *
                        // 60000 = 900000 ms of minimum delay.
                        jobScheduler.schedule(new JobInfo.Builder(10000, jobName)
                                .setMinimumLatency(minuti * 60000L)
                                .setExtras(bundle)
                                .build());
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Runs on both the success path and the JSON-failure path. Passing false asks for
                // no retry, since a follow-up run was already scheduled above whenever a room was
                // returned.
                queue.stop();
                jobFinished(params, false);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                queue.stop();
                // Passing true asks the scheduler to retry this run under its backoff policy, so a
                // network error does not end the reminder chain.
                jobFinished(params, true);
            }
        });

        queue.add(request);

        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // Returning true asks the scheduler to run the job again if the system stops it before
        // jobFinished.
        return true;
    }

    /**
     * Handles the notification buttons on the IntentService worker thread, one intent at a time.
     */
    public static class NotificationActionService extends IntentService {
        public NotificationActionService() {
            super(NotificationActionService.class.getSimpleName());
        }

        @Override
        protected void onHandleIntent(Intent intent) {

            RequestQueue queue = Volley.newRequestQueue(getApplicationContext());

            final String matricola = intent.getStringExtra("matricola");
            final String Token = intent.getStringExtra("Token");
            // The room id defaults to 0 when the intent carries none.
            final int idAula = intent.getIntExtra("aula",0);

            Log.d(VolleyLog.TAG, "Received notification action: " + matricola +" "+idAula);

            NotificationManager notificationManager =(NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // The notification is dismissed before branching, so both buttons clear it.
            notificationManager.cancel(NOTIF_ID);

            // Chiudi only dismisses the notification; the job scheduled by the last reminder stays
            // pending and will ask again.
            if (intent.getAction().equals("Chiudi")) {

                return;

            }

            String url = getApplicationContext().getResources().getString(R.string.url_aule_studio)+"libera_aula";
            Map<String,String> map = new HashMap<>();
            map.put("Token",Token);
            // The matricola of the in-memory logged-in user takes precedence over the one carried
            // by the intent.
            if(Common.utenteLoggato!=null) {
                map.put("Matricola", Common.utenteLoggato.getMatricola());
            } else {
                map.put("Matricola", matricola);
            }
            map.put("IdAula",String.valueOf(idAula));

            JSONObject jsonObject = new JSONObject(map);

            queue.add(new JsonObjectRequest(Request.Method.POST, url, jsonObject, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {

                    Log.d(VolleyLog.TAG, "Barcode read: "+response.toString());

                    if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP) {
                        JobScheduler jobScheduler =(JobScheduler)getApplicationContext().getSystemService(JOB_SCHEDULER_SERVICE);
                        // Job 10000 is cancelled only after the server answers the release. On
                        // error nothing is cancelled, so the next reminder still runs.
                        jobScheduler.cancel(10000);
                    }

                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {

                }
            }));

        }
    }
}
