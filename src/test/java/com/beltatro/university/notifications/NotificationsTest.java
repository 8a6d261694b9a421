/*
 * Robolectric tests of the notification list fed by the push server, and of the Firebase messaging
 * service that posts notifications and registers tokens. Tests store a profile of course codes
 * with storeProfile, start ActivityHome and read the list through PushTest helpers such as lista,
 * apriLista, titoli and riga. Messages come from messages.json served through StandInServer, with
 * FISICA and ANALISI as the expected titles. The tests check order, bold unread titles, search,
 * deletion and read marks kept across a restart through Store, and what happens when the push
 * server is unreachable or silent.
 */
package com.beltatro.university.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.beltatro.university.R;
import com.beltatro.university.Service.MyFirebaseMessagingService;
import com.beltatro.university.activity.ActivityDettagliNotifica;
import com.beltatro.university.activity.ActivityHome;
import com.beltatro.university.activity.FragmentListaNotifiche;
import com.beltatro.university.gcm.TokenKeeper;
import com.beltatro.university.store.Store;
import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import standin.PushService;
import standin.StandInServer;

public class NotificationsTest extends PushTest {

    @Test
    public void listShowsTheProfileMessagesNewestFirstAndOpensFirstWhenUnread() throws Exception {
        // With unread messages the app opens on the list; the newer message comes first and its
        // unread title is bold.
        storeProfile(context, "ING001", "ING002");
        ActivityHome home = startAsGuest();
        // Unread messages: the app opens on the list.
        RecyclerView rv = lista(home);
        assertEquals(Arrays.asList(FISICA, ANALISI), titoli(rv));
        assertSame(Typeface.DEFAULT_BOLD, titolo(rv, 0).getTypeface());
        assertEquals("I", ((TextView) riga(rv, 0).findViewById(R.id.letter)).getText().toString());
    }

    @Test
    public void pullingTheListDownLoadsTheNewMessages() throws Exception {
        storeProfile(context, "ING001");
        ActivityHome home = startAsGuest();
        assertEquals(Arrays.asList(ANALISI), titoli(lista(home)));
        Path file = StandInServer.data("messages.json").toPath();
        String before = new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
        try {
            JSONObject dati = new JSONObject(before);
            JSONObject nuovo = new JSONObject(dati.getJSONArray("messaggi").getJSONObject(0).toString());
            // The new message copies message 0 with the fresh id 3, its own title and a later
            // creation date, so it must sort first.
            nuovo.put("id_messaggio", "3").put("titolo", "Prova intermedia di Analisi I").put("data_creazione", "2026-12-10 08:00:00");
            Files.write(file, dati.put("messaggi", dati.getJSONArray("messaggi").put(nuovo)).toString().getBytes(StandardCharsets.UTF_8));
            StandInServer.restart();
            SwipeRefreshLayout swipe = (SwipeRefreshLayout) currentFragment(home).getView().findViewById(R.id.swipeContainer);
            // pullDown starts the refresh, which must have ended with the spinner off before the
            // list is read.
            pullDown(swipe);
            assertFalse(swipe.isRefreshing());
            assertEquals(Arrays.asList("Prova intermedia di Analisi I", ANALISI), titoli(lista(home)));
        } finally {
            // Restores the file so later tests see the original messages.
            Files.write(file, before.getBytes(StandardCharsets.UTF_8));
        }
    }

    @Test
    public void searchFiltersTheList() throws Exception {
        storeProfile(context, "ING001", "ING002");
        ActivityHome home = startAsGuest();
        RecyclerView rv = apriLista(home);
        android.support.v7.widget.SearchView search = (android.support.v7.widget.SearchView)
                shadowOf(home).getOptionsMenu().findItem(R.id.search).getActionView();
        search.setQuery("fisica", false);
        idle();
        // The list is laid out again after the filter so titoli sees only the rows that remain.
        rv.layout(0, 0, 480, 1600);
        assertEquals(Arrays.asList(FISICA), titoli(rv));
    }

    @Test
    public void openMessageShowsItsContents() throws Exception {
        storeProfile(context, "ING001", "ING002");
        ActivityHome home = startAsGuest();
        RecyclerView rv = lista(home);
        // Row 1 is the older message; dettaglio returns the detail activity it started, showing
        // the body, the title as separator, the sender and the recipients.
        riga(rv, 1).performClick();
        ActivityDettagliNotifica detail = dettaglio(home);
        assertEquals("La lezione di lunedì si terrà in Aula 2.", ((TextView) detail.findViewById(R.id.text_view_notifica)).getText().toString());
        assertEquals(ANALISI, ((TextView) detail.findViewById(R.id.separator)).getText().toString());
        assertEquals("Mario Rossi", ((TextView) detail.findViewById(R.id.mittente)).getText().toString());
        assertEquals("Studenti di Analisi I", ((TextView) detail.findViewById(R.id.destinatario)).getText().toString());
    }

    @Test
    public void deletedMessageStaysDeletedAfterRestart() throws Exception {
        storeProfile(context, "ING001", "ING002");
        ActivityHome home = startAsGuest();
        RecyclerView rv = lista(home);
        // The long click selects row 0, so the delete menu item acts on it once the confirm
        // dialog's positive button is pressed.
        riga(rv, 0).performLongClick();
        idle();
        shadowOf(home).clickMenuItem(R.id.delete);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Arrays.asList(ANALISI), titoli(lista(home)));
        // A deleted message is stored as its id mapped to null, which keeps the server's copy
        // hidden after restart; the poll covers the background save.
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Map<String, ?> stored = Store.loadNotification(context);
                return stored.containsKey("2") && stored.get("2") == null;
            }
        });

        home = restart();
        // The server still lists it: the app keeps it deleted.
        assertEquals(Arrays.asList(ANALISI), titoli(apriLista(home)));
    }

    @Test
    public void markedReadStaysReadAfterRestart() throws Exception {
        storeProfile(context, "ING001", "ING002");
        ActivityHome home = startAsGuest();
        RecyclerView rv = lista(home);
        riga(rv, 0).performLongClick();
        // With row 0 selected, a plain click on row 1 joins the selection, so mark_as_read applies
        // to both messages.
        riga(rv, 1).performClick();
        idle();
        shadowOf(home).clickMenuItem(R.id.mark_as_read);
        idle();
        rv.layout(0, 0, 480, 1600);
        assertSame(Typeface.DEFAULT, titolo(rv, 0).getTypeface());
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Map<String, com.beltatro.university.model.NotificationMessage> stored = Store.loadNotification(context);
                return stored.get("1") != null && stored.get("1").isRead() && stored.get("2").isRead();
            }
        });

        home = restart();
        // Nothing unread: the app no longer opens on the list, and the list shows them read.
        assertFalse(currentFragment(home) instanceof FragmentListaNotifiche);
        rv = apriLista(home);
        assertSame(Typeface.DEFAULT, titolo(rv, 0).getTypeface());
        assertSame(Typeface.DEFAULT, titolo(rv, 1).getTypeface());
    }

    @Test
    public void withThePushServerUnreachableTheStoredMessagesStay() throws Exception {
        storeProfile(context, "ING001", "ING002");
        ActivityHome home = startAsGuest();
        lista(home);
        // Points the push URL at a loopback address expected to be unreachable, in the activity's
        // own preferences; after the restart the refresh fails with the update_error toast while
        // the stored messages still show.
        home.getPreferences(Context.MODE_PRIVATE).edit().putString("push_url", "http://127.0.0.1:9/push").commit();

        home = restart();
        RecyclerView rv = apriLista(home);
        assertEquals(home.getString(R.string.update_error), ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList(FISICA, ANALISI), titoli(rv));
    }

    @Test
    public void aRefreshFailingAfterTheUserLeftTheListIsDropped() throws Exception {
        ActivityHome home = startAsGuest();
        int port;
        // Binding port 0 picks a free port, and closing the socket frees it for the listener
        // opened later on the same port.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        home.getPreferences(Context.MODE_PRIVATE).edit().putString("push_url", "http://127.0.0.1:" + port + "/push").commit();
        home = restart();
        apriLista(home);
        // A push server that takes the request and does not answer, then fails.
        ServerSocket lento = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        pullDownAndLeave(home, R.id.button_didattica);
        lento.close();
        waitForBackground();
        assertFalse(currentFragment(home) instanceof FragmentListaNotifiche);
    }

    @Test
    public void dataMessagePostsNotificationThatOpensHome() throws Exception {
        startAsGuest();
        MyFirebaseMessagingService service = Robolectric.setupService(MyFirebaseMessagingService.class);
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // A notification-only message posts nothing.
        service.onMessageReceived(new RemoteMessage("push", new HashMap<String, String>(), new RemoteMessage.Notification("x")));
        assertEquals(0, shadowOf(manager).size());

        Map<String, String> data = new HashMap<String, String>();
        data.put("message", "Nuovo messaggio dal docente");
        service.onMessageReceived(new RemoteMessage("push", data, null));
        // The data message posts notification id 1 on channel 898989, creates that channel, uses
        // the data's message as text and opens ActivityHome when tapped.
        Notification notification = shadowOf(manager).getNotification(1);
        assertNotNull(notification);
        assertEquals("898989", notification.getChannelId());
        assertNotNull(manager.getNotificationChannel("898989"));
        assertEquals("Nuovo messaggio dal docente", shadowOf(notification).getContentText().toString());
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(ActivityHome.class.getName(), open.getComponent().getClassName());
    }

    @Test
    public void changedTokenIsPostedWithTheProfiles() throws Exception {
        storeProfile(context, "ING001");
        startAsGuest();
        // Startup fetches a token and registers it with the push server; the poll lasts until
        // TokenKeeper has stored it.
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return TokenKeeper.getOldToken(context) != null;
            }
        });
        final String first = TokenKeeper.getOldToken(context);
        assertTrue(PushService.registrations.containsKey(first));

        MyFirebaseMessagingService service = Robolectric.setupService(MyFirebaseMessagingService.class);
        // A new token must be stored, registered with the same profiles, and the old token's
        // registration removed.
        service.onNewToken("token-nuovo");
        assertEquals("token-nuovo", TokenKeeper.getOldToken(context));
        JSONArray profili = PushService.registrations.get("token-nuovo");
        assertEquals("ING001", profili.getJSONObject(0).getString("insegnamento"));
        assertFalse(PushService.registrations.containsKey(first));
    }
}
