/*
 * Drives the study-room screens end to end under Robolectric: each test reaches the study rooms
 * from the home drawer, as a guest or after logging in, then reads list rows, the map, the detail
 * screen, dialogs, scheduled jobs and notifications. A seat is taken by writing a real QR image
 * for the scanner activity and handing its result back to the caller; the reminder is run by
 * starting ReminderAulaStudio by hand on pending job 10000. The app answers in the background, so
 * checks poll through waitUntil, and openList clears Common.aule_studio so each wait sees a fresh
 * load.
 */
package com.beltatro.university.study;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Network;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PersistableBundle;
import android.support.v7.widget.RecyclerView;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.beltatro.university.AppTest;
import com.beltatro.university.Common;
import com.beltatro.university.R;
import com.beltatro.university.activity.ActivityDettaglioAulaStudio;
import com.beltatro.university.activity.ActivityHome;
import com.beltatro.university.activity.ActivityListaAuleStudio;
import com.beltatro.university.activity.FragmentAuleStudio;
import com.beltatro.university.activity.FragmentMappaAuleStudio;
import com.beltatro.university.model.AulaStudio;
import com.beltatro.university.qrCode.BarcodeCaptureActivity;
import com.beltatro.university.synchronization.ReminderAulaStudio;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import camera.Fotocamera;
import standin.StandInServer;

/** Study rooms ("Dove studiare"): the list, taking a seat by its QR code, the reminder, freeing it. */
public class StudyRoomsTest extends AppTest {

    /**
     * Runs after every test: clears the image path that camera() put in the system property named
     * by Fotocamera.IMMAGINE, so a later test does not scan a leftover code, and restarts
     * StandInServer.
     */
    @After
    public void closeCamera() {
        System.clearProperty(Fotocamera.IMMAGINE);
        StandInServer.restart();
    }

    @Test
    public void drawerOpensTheStudyRoomsWithTheirFreeSeatsNearestFirst() throws Exception {
        ActivityHome home = studyRooms(startAsGuest());
        grantLocationAtPoloB();

        // Rows come sorted by distance from the granted point, 0.00, 0.09, 0.09, 1.11 and 1.22 km,
        // and the two rooms at 0.09 km keep the order Biblioteca di Polo B then Aula 12; Milano is
        // at 0.00 km because grantLocationAtPoloB puts the user at its coordinates.
        List<String> rows = rows(openList(home));
        assertEquals(5, rows.size());
        assertEquals("Aula Studio Milano, Polo B | Distanza: 0.00 km | Occupazione attuale: 0/30", rows.get(0));
        assertEquals("Biblioteca di Polo B, Polo B | Distanza: 0.09 km | Chiusa", rows.get(1));
        // a classroom open for study is free, or busy until its lesson of this hour ends
        assertTrue(rows.get(2), rows.get(2).matches("Aula 12, Polo B \\| Distanza: 0.09 km \\| Capienza: 40 posti - (Libera|Occupata fino alle \\d\\d:00)"));
        assertEquals("Aula Studio Roma, Polo A | Distanza: 1.11 km | Occupazione attuale: 12/40", rows.get(3));
        // Sala Lettura at 2/2 is full; study rooms show their current count over capacity, while a
        // closed room shows "Chiusa" in its place.
        assertEquals("Sala Lettura, Polo A | Distanza: 1.22 km | Occupazione attuale: 2/2", rows.get(4));
    }

    @Test
    public void locationGrantedInTheSettingsIsUsedBackOnTheList() throws Exception {
        ActivityHome home = studyRooms(startAsGuest());
        // the user denies the prompt, then grants the location in the system settings
        home.findViewById(R.id.card_view_bottom).performClick();
        // The list is built from the intent the home started, so it opens before any permission
        // exists.
        ActivityController<ActivityListaAuleStudio> lista = Robolectric.buildActivity(ActivityListaAuleStudio.class,
                shadowOf(home).getNextStartedActivity()).setup();
        grantLocationAtPoloB();

        // Pause, stop, restart, start and resume is the way back from the system settings; the
        // list must read the location on that return, which sets Common.latitudine to the granted
        // 45.0625.
        lista.pause().stop().restart().start().resume();
        assertEquals(45.0625, Common.latitudine, 1e-9);
    }

    @Test
    public void eachRoomsBadgeHasTheColourOfItsOwnState() throws Exception {
        ActivityListaAuleStudio lista = openList(studyRooms(startAsGuest()));
        // rows() is called only for its layout step, which gives every position a view holder for
        // the loop below; its returned text is not used.
        rows(lista);
        RecyclerView rv = (RecyclerView) lista.findViewById(R.id.my_recycler_view_sedi);
        HashSet<Integer> colori = new HashSet<Integer>();
        for (int i = 0; i < rv.getAdapter().getItemCount(); i++) {
            View row = rv.findViewHolderForAdapterPosition(i).itemView;
            int stato = ((TextView) row.findViewById(R.id.textView_num)).getCurrentTextColor();
            GradientDrawable badge = (GradientDrawable) ((ImageView) row.findViewById(R.id.imageView1)).getDrawable();
            // The badge's fill colour must equal the status text's colour in each row; the room
            // name is the failure message, so a mismatch shows which room.
            assertEquals(text(row.findViewById(R.id.textView_name)), stato, badge.getColor().getDefaultColor());
            colori.add(stato);
        }
        // free rooms green, full or closed ones red
        assertEquals(2, colori.size());
    }

    @Test
    public void scanningARoomsQrCodeHoldsASeatThere() throws Exception {
        ActivityHome home = studyRooms(loggedIn());
        // For a logged-in student the top card starts the scanner for a result, which scan() then
        // picks up and answers with the code.
        home.findViewById(R.id.card_view_top).performClick();
        scan(home, "AS-POLOA-101");
        waitForText(home, R.id.text_up, "Libera il posto");

        assertEquals("Stai occupando un posto in Aula \"Aula Studio Roma\" della sede di Polo A",
                text(home.findViewById(R.id.sei_registrato)));
        assertEquals("Hai occupato un posto in Aula \"Aula Studio Roma\"", popupText());
        // Taking the seat schedules job 10000 with a minimum latency of 30 * 60000 ms, that is 30
        // minutes, carrying the student's matricola in its extras.
        JobInfo reminder = jobs().getPendingJob(10000);
        assertEquals(30 * 60000L, reminder.getMinLatencyMillis());
        assertEquals("123456", reminder.getExtras().getString("matricola"));
        // Aula Studio Roma shows 12/40 before any seat is taken, so holding one raises it to
        // 13/40.
        assertTrue(row(rows(openList(home)), "Aula Studio Roma").endsWith("Occupazione attuale: 13/40"));
    }

    @Test
    public void theClaimsReplyAfterTheScreenIsRotatedLeavesTheSeatHeld() throws Exception {
        ActivityHome home = studyRooms(loggedIn());
        home.findViewById(R.id.card_view_top).performClick();
        // The scan's result is delivered by hand here, instead of through scan(), so the activity
        // can be recreated between the delivery and the service's reply.
        ShadowActivity.IntentForResult request = shadowOf(home).getNextStartedActivityForResult();
        BarcodeCaptureActivity camera = camera(request, "AS-POLOA-101");
        shadowOf(home).receiveResult(request.intent, shadowOf(camera).getResultCode(), shadowOf(camera).getResultIntent());
        // the user rotates the screen before the reply comes
        home.recreate();
        waitForBackground();

        // After the background work, the study rooms are reached again through restart() and must
        // still show the seat as held, so the reply that came around the rotation was not lost.
        waitForText(studyRooms(restart()), R.id.text_up, "Libera il posto");
    }

    @Test
    public void anUnknownCodeShowsTheServicesMessage() throws Exception {
        ActivityHome home = studyRooms(loggedIn());
        home.findViewById(R.id.card_view_top).performClick();
        // AULA-INESISTENTE matches no study room: the popup shows the service's text, the button
        // keeps its take-a-seat label and no reminder job is scheduled.
        scan(home, "AULA-INESISTENTE");
        waitForPopup();
        assertEquals("Codice QR non riconosciuto: non corrisponde a nessuna aula studio", popupText());
        assertEquals("Occupa un posto", text(home.findViewById(R.id.text_up)));
        assertNull(jobs().getPendingJob(10000));
    }

    @Test
    public void freeingTheSeatGivesItBack() throws Exception {
        ActivityHome home = studyRooms(loggedIn());
        home.findViewById(R.id.card_view_top).performClick();
        scan(home, "AS-POLOA-101");
        waitForText(home, R.id.text_up, "Libera il posto");

        // A second click on the top card, while it reads "Libera il posto", frees the seat instead
        // of starting the scanner.
        home.findViewById(R.id.card_view_top).performClick();
        waitForText(home, R.id.text_up, "Occupa un posto");
        // Freeing hides the held-seat line, cancels job 10000 and brings Aula Studio Roma back
        // from 13/40 to 12/40.
        assertEquals(View.GONE, home.findViewById(R.id.sei_registrato).getVisibility());
        assertNull(jobs().getPendingJob(10000));
        assertTrue(row(rows(openList(home)), "Aula Studio Roma").endsWith("Occupazione attuale: 12/40"));
    }

    @Test
    public void theRemindersNoFreesTheSeat() throws Exception {
        ActivityHome home = studyRooms(loggedIn());
        home.findViewById(R.id.card_view_top).performClick();
        scan(home, "AS-POLOA-101");
        waitForText(home, R.id.text_up, "Libera il posto");

        // the job scheduler runs the reminder
        JobInfo job = jobs().getPendingJob(10000);
        // The service is started by hand with parameters rebuilt from the pending job; its work
        // runs in the background, so the notification with id 112 is polled for rather than read
        // at once.
        ReminderAulaStudio reminder = Robolectric.setupService(ReminderAulaStudio.class);
        reminder.onStartJob(parameters(job));
        final NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shadowOf(nm).getNotification(112) != null;
            }
        });
        Notification notification = shadowOf(nm).getNotification(112);
        assertEquals("Sei ancora presente nell'Aula \"Aula Studio Roma\"?",
                notification.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        // The notification's second action, at index 1, is the one that frees the seat.
        Notification.Action no = notification.actions[1];
        assertEquals("No, libera il posto", no.title.toString());

        // The intent saved in that action's pending intent is read back and handled by
        // NotificationActionService directly.
        Intent action = shadowOf(no.actionIntent).getSavedIntent();
        Robolectric.buildIntentService(ReminderAulaStudio.NotificationActionService.class, action).create().handleIntent();
        // The seat is freed in the background; the test waits for job 10000 to be cancelled, then
        // checks that the notification is gone and the count is back to 12/40.
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return jobs().getPendingJob(10000) == null;
            }
        });
        assertNull(shadowOf(nm).getNotification(112));
        assertTrue(row(rows(openList(home)), "Aula Studio Roma").endsWith("Occupazione attuale: 12/40"));
    }

    @Test
    public void theReminderJobFinishesOnceTheServiceAnswers() throws Exception {
        final ReminderAulaStudio reminder = reminderOfASeat();
        // Returns once the service reports its job finished; job 10000 is then still pending with
        // the same 30-minute minimum latency.
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shadowOf(reminder).getIsJobFinished();
            }
        });
        assertEquals(30 * 60000L, jobs().getPendingJob(10000).getMinLatencyMillis());
    }

    @Test
    public void theReminderStopsItsRequestQueueOnceTheServiceAnswers() throws Exception {
        ReminderAulaStudio reminder = reminderOfASeat();
        // Reaches the reminder's private queue field and its mDispatchers array by reflection; the
        // wait ends only when every one of those threads has ended, so a queue left running keeps
        // the test waiting.
        final Thread[] dispatchers = ReflectionHelpers.getField(ReflectionHelpers.getField(reminder, "queue"), "mDispatchers");
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                for (Thread t : dispatchers) if (t.isAlive()) return false;
                return true;
            }
        });
    }

    @Test
    public void aGuestTakesASeatFromTheRoomsDetailByTheInstallsToken() throws Exception {
        ActivityHome home = studyRooms(startAsGuest());
        ActivityListaAuleStudio lista = openList(home);
        RecyclerView rv = (RecyclerView) lista.findViewById(R.id.my_recycler_view_sedi);
        // Clicking the Aula Studio Milano row starts the detail activity, which is then built from
        // that started intent.
        rv.findViewHolderForAdapterPosition(positionOf(rows(lista), "Aula Studio Milano")).itemView.performClick();
        ActivityDettaglioAulaStudio dettaglio = Robolectric.buildActivity(ActivityDettaglioAulaStudio.class,
                shadowOf(lista).getNextStartedActivity()).setup().get();
        assertEquals("Lun-Sab 8:00-22:00", text(dettaglio.findViewById(R.id.orario_settimanale)));

        // onClickQR starts the scanner from the detail screen; unlike the top card on the
        // study-room screen, a guest is not stopped by the log-in dialog here.
        dettaglio.onClickQR(null);
        scan(dettaglio, "AS-POLOB-103");
        waitForPopup();
        assertEquals("Hai occupato un posto in Aula \"Aula Studio Milano\"", popupText());
        // A guest's reminder job carries no matricola in its extras.
        assertNull(jobs().getPendingJob(10000).getExtras().getString("matricola"));

        // back on the study-room screen the guest's seat is found by the install's token
        home = studyRooms(restart());
        waitForText(home, R.id.text_up, "Libera il posto");
        assertEquals("Stai occupando un posto in Aula \"Aula Studio Milano\" della sede di Polo B",
                text(home.findViewById(R.id.sei_registrato)));
    }

    @Test
    public void aClassroomOpenForStudyShowsTodaysEvents() throws Exception {
        ActivityListaAuleStudio lista = openList(studyRooms(startAsGuest()));
        RecyclerView rv = (RecyclerView) lista.findViewById(R.id.my_recycler_view_sedi);
        // Aula 12 is a classroom open for study, so its detail titles the schedule "Prossimi
        // Eventi" and lists today's events, starting with today's date in dd/MM/yyyy.
        rv.findViewHolderForAdapterPosition(positionOf(rows(lista), "Aula 12")).itemView.performClick();
        ActivityDettaglioAulaStudio dettaglio = Robolectric.buildActivity(ActivityDettaglioAulaStudio.class,
                shadowOf(lista).getNextStartedActivity()).setup().get();
        assertEquals("Prossimi Eventi", text(dettaglio.findViewById(R.id.titolo_orario_settimanale)));
        String oggi = new java.text.SimpleDateFormat("dd/MM/yyyy").format(new java.util.Date());
        String eventi = text(dettaglio.findViewById(R.id.orario_settimanale));
        assertTrue(eventi, eventi.startsWith(oggi));
        assertTrue(eventi, eventi.contains("09:00-11:00 Analisi I"));
        // The next-openings section is hidden for this kind of room.
        assertEquals(View.GONE, dettaglio.findViewById(R.id.prossime_aperture).getVisibility());
    }

    @Test
    public void eachRoomOnTheMapTabOpensItsDetail() throws Exception {
        ActivityListaAuleStudio lista = openList(studyRooms(startAsGuest()));
        ((ViewPager) lista.findViewById(R.id.viewpager)).setCurrentItem(1);
        idle();
        View mappa = null;
        for (Fragment f : lista.getSupportFragmentManager().getFragments())
            if (f instanceof FragmentMappaAuleStudio) mappa = f.getView();
        // The map's view must already have a non-zero width and height, since Bitmap.createBitmap
        // rejects zero sizes; drawing onto this canvas records each circle in ShadowCanvas.
        Canvas canvas = new Canvas(Bitmap.createBitmap(mappa.getWidth(), mappa.getHeight(), Bitmap.Config.ARGB_8888));
        mappa.draw(canvas);

        List<String> opened = new ArrayList<String>();
        for (int i = 0; i < shadowOf(canvas).getCirclePaintHistoryCount(); i++) {
            ShadowCanvas.CirclePaintHistoryEvent room = shadowOf(canvas).getDrawnCircle(i);
            // An ACTION_UP at a circle's centre must open that room's detail;
            // getNextStartedActivity consumes each started intent, so every pass reads the intent
            // of its own tap, and a tap that opens nothing leaves null and fails on
            // getParcelableExtra.
            mappa.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, room.centerX, room.centerY, 0));
            AulaStudio aula = shadowOf(lista).getNextStartedActivity().getParcelableExtra("AulaStudio");
            opened.add(aula.getName());
        }
        // Five taps giving five distinct names means every room has its own circle; comparing as
        // sets ignores the drawing order.
        assertEquals(5, opened.size());
        assertEquals(new HashSet<String>(Arrays.asList("Aula Studio Roma", "Sala Lettura", "Aula Studio Milano",
                "Biblioteca di Polo B", "Aula 12")), new HashSet<String>(opened));
    }

    @Test
    public void aGuestIsAskedToLogInBeforeScanningFromTheStudyRoomScreen() throws Exception {
        ActivityHome home = studyRooms(startAsGuest());
        // A guest's click on the top card starts no scanner and shows a dialog asking to log in
        // instead.
        home.findViewById(R.id.card_view_top).performClick();
        assertNull(shadowOf(home).getNextStartedActivityForResult());
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Devi accedere per occupare un posto",
                ((TextView) alert.findViewById(android.R.id.message)).getText().toString());
    }

    // --- the app's paths

    /** A guest opens the study rooms and logs in from their menu; the app comes back to them. */
    private ActivityHome loggedIn() throws Exception {
        // Logging in from the study-room menu must leave the study-room fragment current after the
        // load, with matricola 123456 set on Common.utenteLoggato.
        ActivityHome home = studyRooms(startAsGuest());
        shadowOf(home).clickMenuItem(R.id.action_login);
        completeStudentLogin(home, shadowOf(home).getNextStartedActivityForResult(), "mario.rossi", "studente1");
        waitForLoad();
        assertTrue(currentFragment(home) instanceof FragmentAuleStudio);
        assertEquals("123456", Common.utenteLoggato.getMatricola());
        return home;
    }

    /** A student holds a seat in Aula Studio Roma; the job scheduler runs the reminder. */
    private ReminderAulaStudio reminderOfASeat() throws Exception {
        // Same steps as scanningARoomsQrCodeHoldsASeatThere up to the held seat; the service is
        // returned right after onStartJob, before its background work answers, so callers wait on
        // it.
        ActivityHome home = studyRooms(loggedIn());
        home.findViewById(R.id.card_view_top).performClick();
        scan(home, "AS-POLOA-101");
        waitForText(home, R.id.text_up, "Libera il posto");
        ReminderAulaStudio reminder = Robolectric.setupService(ReminderAulaStudio.class);
        reminder.onStartJob(parameters(jobs().getPendingJob(10000)));
        return reminder;
    }

    /** The user, standing at Aula Studio Milano (Polo B), grants the location. */
    private void grantLocationAtPoloB() {
        // The fix is stored as the network provider's last known location while the GPS provider
        // is marked enabled; 45.0625, 7.6780 is where the list measures Aula Studio Milano at 0.00
        // km.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location qui = new Location(LocationManager.NETWORK_PROVIDER);
        qui.setLatitude(45.0625);
        qui.setLongitude(7.6780);
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, qui);
    }

    private ActivityHome studyRooms(ActivityHome home) {
        // Callers rely on this assert to know the study-room fragment is current before they click
        // its cards.
        openDrawerItem(home, R.id.aula_studio);
        assertTrue(currentFragment(home) instanceof FragmentAuleStudio);
        return home;
    }

    private ActivityListaAuleStudio openList(ActivityHome home) throws Exception {
        // Cleared first so the wait below ends only when the list just opened has loaded its
        // rooms, not on rooms left from an earlier load.
        Common.aule_studio = null;
        home.findViewById(R.id.card_view_bottom).performClick();
        ActivityListaAuleStudio lista = Robolectric.buildActivity(ActivityListaAuleStudio.class,
                shadowOf(home).getNextStartedActivity()).setup().get();
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return Common.aule_studio != null;
            }
        });
        return lista;
    }

    /** The camera sees a QR code holding the text; the scan's result goes back to the caller. */
    private void scan(Activity caller, String codice) throws Exception {
        // Takes the pending scanner request, so it must follow the click that started the scanner;
        // the finished scanner's result is then delivered to the caller.
        ShadowActivity.IntentForResult request = shadowOf(caller).getNextStartedActivityForResult();
        deliverResult(caller, request, camera(request, codice));
    }

    /** The scanner started by the request, finished with the QR code's text. */
    private BarcodeCaptureActivity camera(ShadowActivity.IntentForResult request, String codice) throws Exception {
        // Fails at once if the pending request is not for BarcodeCaptureActivity, so a click that
        // started something else is caught here.
        assertEquals(BarcodeCaptureActivity.class.getName(), request.intent.getComponent().getClassName());
        // ZXing encodes the text into a 240 by 240 matrix; each set module becomes a black pixel
        // and each unset one a white pixel.
        BitMatrix matrix = new QRCodeWriter().encode(codice, BarcodeFormat.QR_CODE, 240, 240);
        BufferedImage image = new BufferedImage(240, 240, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 240; x++)
            for (int y = 0; y < 240; y++) image.setRGB(x, y, matrix.get(x, y) ? 0x000000 : 0xFFFFFF);
        // A temporary file removed at JVM exit; its path goes into the system property that
        // closeCamera clears after the test.
        File png = File.createTempFile("qrcode", ".png");
        png.deleteOnExit();
        ImageIO.write(image, "png", png);
        System.setProperty(Fotocamera.IMMAGINE, png.getPath());
        // The scanner is built from the request's own intent; callers then read its result code
        // and result intent from its shadow.
        BarcodeCaptureActivity camera = Robolectric.buildActivity(BarcodeCaptureActivity.class, request.intent).setup().get();
        idle();
        return camera;
    }

    private JobParameters parameters(JobInfo job) {
        // JobParameters has no public constructor, so one is built by reflection; only the job id
        // and extras come from the job, and every other argument is null, 0 or false. The types
        // must match one constructor exactly, or callConstructor fails.
        return ReflectionHelpers.callConstructor(JobParameters.class,
                ClassParameter.from(IBinder.class, null), ClassParameter.from(String.class, null),
                ClassParameter.from(int.class, job.getId()), ClassParameter.from(PersistableBundle.class, job.getExtras()),
                ClassParameter.from(Bundle.class, null), ClassParameter.from(ClipData.class, null),
                ClassParameter.from(int.class, 0), ClassParameter.from(boolean.class, false),
                ClassParameter.from(boolean.class, false), ClassParameter.from(boolean.class, false),
                ClassParameter.from(Uri[].class, null), ClassParameter.from(String[].class, null),
                ClassParameter.from(Network.class, null));
    }

    // --- reading the screen

    private JobScheduler jobs() {
        return (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
    }

    private List<String> rows(ActivityListaAuleStudio lista) {
        // Measuring at exactly 480 by 4000 pixels and laying out creates view holders for the
        // rows; without layout findViewHolderForAdapterPosition returns null for them. Each row is
        // read as name, address and status joined by " | ".
        idle();
        RecyclerView rv = (RecyclerView) lista.findViewById(R.id.my_recycler_view_sedi);
        rv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 480, 4000);
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < rv.getAdapter().getItemCount(); i++) {
            View row = rv.findViewHolderForAdapterPosition(i).itemView;
            rows.add(text(row.findViewById(R.id.textView_name)) + " | " + text(row.findViewById(R.id.textView_address))
                    + " | " + text(row.findViewById(R.id.textView_num)));
        }
        return rows;
    }

    private static String row(List<String> rows, String name) {
        return rows.get(positionOf(rows, name));
    }

    private static int positionOf(List<String> rows, String name) {
        // Matching on the name plus a comma keeps "Aula 12" from matching a row such as "Aula 120,
        // ...", since each row's name text goes on with ", " and the campus; a missing name fails
        // with the whole list in the message.
        for (int i = 0; i < rows.size(); i++) if (rows.get(i).startsWith(name + ",")) return i;
        throw new AssertionError(name + " not in " + rows);
    }

    private void waitForPopup() throws Exception {
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Ends only when the latest dialog has a textView_name view, the one popupText
                // reads, not merely when some dialog is showing.
                Dialog popup = ShadowDialog.getLatestDialog();
                return popup != null && popup.findViewById(R.id.textView_name) != null;
            }
        });
    }

    private String popupText() {
        Dialog popup = ShadowDialog.getLatestDialog();
        assertNotNull(popup);
        return text(popup.findViewById(R.id.textView_name));
    }

    private void waitForText(final Activity activity, final int id, final String expected) throws Exception {
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Compares the whole text exactly, so a label that only contains the expected
                // words does not end the wait.
                return expected.equals(text(activity.findViewById(id)));
            }
        });
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }
}
