/*
 * Receives Firebase Cloud Messaging events. A message carrying data becomes a system notification
 * built from its "message" value, while a notification payload is only logged. A refreshed token
 * is handed to TokenKeeper, followed by a profile upload through ThreadUploadProfile. Tapping the
 * notification opens ActivityHome.
 */
package com.beltatro.university.Service;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.beltatro.university.R;
import com.beltatro.university.activity.ActivityHome;
import com.beltatro.university.gcm.TokenKeeper;
import com.beltatro.university.synchronization.ThreadUploadProfile;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "MyFirebaseMsgService";

    /**
     * Called when message is received.
     *
     * @param remoteMessage Object representing the message received from Firebase Cloud Messaging.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d(TAG, "From: " + remoteMessage.getFrom());

        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            // Only the "message" key of the data map is used; other keys are ignored.
            sendNotification(remoteMessage.getData().get("message"));

        }

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            Log.d(TAG, "Message Notification Body: " + remoteMessage.getNotification().getBody());
        }
    }

    @Override
    public void onNewToken(String token) {
        // Only the event is logged, not the token itself.
        Log.d(TAG, "Refreshed token");

        sendRegistrationToServer(token);
    }

    // The new token waits in TokenKeeper until the server has it with the profiles.
    private void sendRegistrationToServer(String token) {
        TokenKeeper.setNewToken(getApplicationContext(), token);
        ThreadUploadProfile.postProfile(getApplicationContext());
    }

    private void handleNow() {
        Log.d(TAG, "Short lived task is done.");
    }

    /**
     * Create and show a simple notification containing the received FCM message.
     *
     * @param messageBody FCM message body received.
     */
    private void sendNotification(String messageBody) {
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        Intent intent = new Intent(getApplicationContext(), ActivityHome.class);
        // NEW_TASK lets the activity start from this service's context; CLEAR_TOP brings an
        // existing ActivityHome forward and closes the activities above it.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // FLAG_CANCEL_CURRENT cancels any earlier PendingIntent with request code 1 before
        // creating this one.
        PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 1, intent,
                PendingIntent.FLAG_CANCEL_CURRENT);

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        // BigTextStyle shows the whole message when the notification is expanded, setContentText
        // gives the collapsed line, and auto-cancel removes the notification once it is tapped.
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this.getBaseContext(), "898989")
                .setSmallIcon(R.drawable.ic_launcher)
                .setBadgeIconType(NotificationCompat.BADGE_ICON_SMALL)
                .setSound(defaultSoundUri)
                .setContentTitle(getApplicationContext().getString(R.string.app_name))
                .setStyle(new NotificationCompat.BigTextStyle().bigText(messageBody))
                .setContentText(messageBody)
                .setTicker(messageBody)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true);
        Log.e("Gcm", "Creata notifica");
        // The fixed id 1 makes each new message replace the previous notification instead of
        // adding another.
        manager.notify(1, notificationBuilder.build());

    }
}
