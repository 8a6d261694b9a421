/*
 * Drives the badge, entrance QR and attendance screens as a user would, against the ESSE3 and
 * EasyBadge data that StandInServer serves, and checks what the screens show. The first group
 * follows paths that work: the badge data and photo, the QR read back with a zxing reader, and
 * typed or scanned codes with their effect on course percentages and lessons. The second group
 * feeds late or malformed input, server outages and rotations during a request. The helpers at the
 * end open screens through the drawer, find child fragments, fake the scanner's result and read
 * TextViews.
 */
package com.beltatro.university.badge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Base64;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.beltatro.university.AppTest;
import com.beltatro.university.Common;
import com.beltatro.university.R;
import com.beltatro.university.activity.ActivityDettaglioLezioneBadge;
import com.beltatro.university.activity.ActivityFormRegistrazioneOld;
import com.beltatro.university.activity.ActivityHome;
import com.beltatro.university.activity.ActivityListLezioni;
import com.beltatro.university.activity.ActivityNewRegistrazione;
import com.beltatro.university.activity.ActivityQrBadge;
import com.beltatro.university.activity.ActivityShowBadge;
import com.beltatro.university.activity.FragmentListaCorsiBadge;
import com.beltatro.university.activity.FragmentRilevaLoggato;
import com.beltatro.university.qrCode.BarcodeCaptureActivity;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.Locale;
import java.util.concurrent.Callable;

import standin.StandInServer;

/** Badge, entrance QR and attendance registration against the stand-in ESSE3 and EasyBadge. */
public class BadgeTest extends AppTest {

    // ------------------------------------------------------------------ jobs

    @Test
    public void theBadgeShowsTheUsersDataAndPhoto() throws Exception {
        // Each test logs in anew; AppTest's @Before clears the statics, so no session carries over
        // from another test.
        final ActivityShowBadge badge = openBadge(loginStudent("mario.rossi", "studente1"));
        // The photo arrives after the screen is built, so the test waits for the ImageView's
        // drawable before reading any field.
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ((ImageView) badge.findViewById(R.id.foto)).getDrawable() != null;
            }
        });
        assertEquals("Mario", text(badge, R.id.nome));
        assertEquals("Rossi", text(badge, R.id.cognome));
        assertEquals("123456", text(badge, R.id.matricola));
        assertEquals("Roma", text(badge, R.id.luogo_nascita));
        // Dates are shown as dd/MM/yyyy.
        assertEquals("01/01/2002", text(badge, R.id.data_nascita));
        assertEquals("15/09/2021", text(badge, R.id.data_rilascio));
        assertEquals(View.GONE, badge.findViewById(R.id.badgeNonVisibile).getVisibility());
        Bitmap foto = ((BitmapDrawable) ((ImageView) badge.findViewById(R.id.foto)).getDrawable()).getBitmap();
        // Only the width is compared; 96 is the width of the photo the server sends.
        assertEquals(96, foto.getWidth());
    }

    @Test
    public void theEntranceQrEncodesTheUsersHash() throws Exception {
        String read = entranceQr();
        assertEquals(Common.utenteLoggato.getHashQRUnife(), read);
        // Length is checked apart from equality, so an empty or cut hash that happens to match in
        // both places still fails.
        assertEquals(64, read.length());
    }

    /** A phone set to Persian shows the same daily code: the date in the hash keeps ASCII digits. */
    @Test
    public void theEntranceQrDoesNotDependOnTheDevicesLanguage() throws Exception {
        Locale before = Locale.getDefault();
        String read;
        try {
            // The default locale changes before login and the QR are made, and is restored in
            // finally, so later tests run under the JVM's own locale.
            Locale.setDefault(new Locale("fa", "IR"));
            read = entranceQr();
        } finally {
            Locale.setDefault(before);
        }
        // The expected hash is read after the locale is back.
        assertEquals(Common.utenteLoggato.getHashQRUnife(), read);
    }

    /** Mario Rossi opens his badge and its entrance QR; returns the QR's text as a reader decodes it. */
    private String entranceQr() throws Exception {
        ActivityShowBadge badge = openBadge(loginStudent("mario.rossi", "studente1"));
        // Lets the badge's background loads finish before the QR icon is tapped.
        waitForBackground();
        badge.findViewById(R.id.imageView4).performClick();
        // getNextStartedActivity returns the intent the badge fired; Robolectric does not start
        // it, so the activity is built from it by hand.
        Intent started = shadowOf(badge).getNextStartedActivity();
        assertEquals(ActivityQrBadge.class.getName(), started.getComponent().getClassName());
        ActivityQrBadge qr = Robolectric.buildActivity(ActivityQrBadge.class, started).setup().get();
        idle();
        // The QR is read from the ImageView's bitmap, so the check covers what the screen shows,
        // not the string the app meant to encode.
        Bitmap image = ((BitmapDrawable) ((ImageView) qr.findViewById(R.id.immagine_qr)).getDrawable()).getBitmap();
        int[] pixels = new int[image.getWidth() * image.getHeight()];
        image.getPixels(pixels, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        // HybridBinarizer turns the ARGB pixels into black and white; decode throws when it finds
        // no readable QR, which fails the test.
        String read = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(image.getWidth(), image.getHeight(), pixels)))).getText();
        return read;
    }

    @Test
    public void aValidCodeRecordsThePresenceShownInTheCourseAndItsLessons() throws Exception {
        ActivityHome home = loginStudent("mario.rossi", "studente1");
        FragmentRilevaLoggato rileva = openRegistration(home);
        // 50% before and 75% after fit the counts checked below: 3 presences in 4 lessons held is
        // 75%, so before the code it was 2 of 4.
        assertEquals("50%", percentuale(home, "Analisi I"));
        assertEquals("123456", text(rileva.getView(), R.id.form_matricola));

        ((EditText) rileva.getView().findViewById(R.id.form_codice)).setText("ANA4OGGI");
        rileva.getView().findViewById(R.id.button_conferma).performClick();
        Dialog dialog = waitForDialog();
        assertEquals("Presenza registrata: Analisi I - Serie", text(dialog, R.id.textView_name));
        // A success dialog has an image; the refused code in
        // theCodeOfALessonThatEndedIsRefusedWithItsMessage has none.
        assertNotNull(((ImageView) dialog.findViewById(R.id.imageView1)).getDrawable());

        // The courses page keeps its old percentages until pulled down; swipe runs its refresh
        // listener and waits for the load.
        swipe(corsi(home).getView());
        assertEquals("75%", percentuale(home, "Analisi I"));
        assertEquals("50%", percentuale(home, "Fisica I"));

        ActivityListLezioni lezioni = openCourse(home, "Analisi I");
        assertEquals("4", text(lezioni, R.id.n_lezioni_svolte));
        assertEquals("3", text(lezioni, R.id.n_lezioni_presenza));
        ListView lista = (ListView) lezioni.findViewById(R.id.listView_lezioni);
        // The list has 5 rows while 4 lessons count as held; row 3 is the one whose detail shows
        // the recorded presence.
        assertEquals(5, lista.getAdapter().getCount());
        // performItemClick takes a view, a position and an id; the view is built by the adapter
        // and the id passed is just the position.
        lista.performItemClick(lista.getAdapter().getView(3, null, lista), 3, 3);
        Intent dettaglio = shadowOf(lezioni).getNextStartedActivity();
        ActivityDettaglioLezioneBadge detail = Robolectric.buildActivity(ActivityDettaglioLezioneBadge.class, dettaglio).setup().get();
        assertTrue(text(detail, R.id.primo_paragrafo).startsWith("Analisi I - Serie"));
        // Compared with the app's string resources rather than literals, so the check follows
        // whatever text those resources hold.
        assertTrue(text(detail, R.id.secondo_paragrafo).startsWith(detail.getString(R.string.RilevazioneEffettuataData)));
        assertEquals(detail.getString(R.string.ImpostaSvolta), text(detail, R.id.terzo_paragrafo));
    }

    @Test
    public void anExpiredQrIsRefused() throws Exception {
        ActivityHome home = loginStudent("mario.rossi", "studente1");
        FragmentRilevaLoggato rileva = openRegistration(home);
        // The QR carries the code and the time it was made in milliseconds; a time 3 600 000 ms,
        // one hour, in the past is refused as expired.
        scan(home, rileva, "ANA4OGGI-" + (System.currentTimeMillis() - 3600000L));
        Dialog dialog = waitForDialog();
        assertTrue(text(dialog, R.id.textView_name), text(dialog, R.id.textView_name).startsWith("QRCode scaduto"));
        // A refused QR leaves the code field empty.
        assertEquals("", text(rileva.getView(), R.id.form_codice));
    }

    @Test
    public void aQrWhoseTimeIsNotANumberIsRefused() throws Exception {
        ActivityHome home = loginStudent("mario.rossi", "studente1");
        FragmentRilevaLoggato rileva = openRegistration(home);
        // The time part "oggi" is not a number; the app shows the same message as for a connection
        // failure and fills no code.
        scan(home, rileva, "ANA4OGGI-oggi");
        assertEquals("Errore connessione", text(waitForDialog(), R.id.textView_name));
        assertEquals("", text(rileva.getView(), R.id.form_codice));
    }

    @Test
    public void withoutLoginTheRegistrationTakesATypedMatricola() throws Exception {
        ActivityHome home = startAsGuest();
        openDrawerItem(home, R.id.button_badge);
        Fragment form = currentFragment(home);
        // A guest gets ActivityFormRegistrazioneOld instead of ActivityNewRegistrazione, with the
        // matricola typed by hand.
        assertTrue(String.valueOf(form), form instanceof ActivityFormRegistrazioneOld);
        ((EditText) form.getView().findViewById(R.id.form_matricola)).setText("234567");
        ((EditText) form.getView().findViewById(R.id.form_codice)).setText("ECO2OGGI");
        form.getView().findViewById(R.id.button_conferma).performClick();
        assertEquals("Presenza registrata: Economia Aziendale - Bilancio", text(waitForDialog(), R.id.textView_name));

        openDrawerItem(home, R.id.button_badge);
        waitForBackground();
        // On the page opened again the matricola typed last, 234567, is already filled in.
        assertEquals("234567", text(currentFragment(home).getView(), R.id.form_matricola));
    }

    // ------------------------------------------------------------------ faults

    @Test
    public void aFreshQrFillsTheCodeAfterTheNetworkTimeCheck() throws Exception {
        ActivityHome home = loginStudent("mario.rossi", "studente1");
        FragmentRilevaLoggato rileva = openRegistration(home);
        // The QR holds the minute (the university's granularita) it was made in: scan early in one.
        while (System.currentTimeMillis() % 60000 > 20000) Thread.sleep(200);
        // Starting within the first 20 s of a minute leaves at least 40 s for the network time
        // check to fall in the same minute, e.g. a scan at 20 s past still matches up to 59 s; the
        // wait above lasts at most 40 s.
        scan(home, rileva, "ANA4OGGI-" + System.currentTimeMillis());
        final EditText codice = (EditText) rileva.getView().findViewById(R.id.form_codice);
        // The field is filled only after the network time check answers, so it is polled instead
        // of read at once.
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return codice.getText().length() > 0;
            }
        });
        // Only the code before the '-' reaches the field, without the time.
        assertEquals("ANA4OGGI", codice.getText().toString());
    }

    @Test
    public void theCodeOfALessonThatEndedIsRefusedWithItsMessage() throws Exception {
        ActivityHome home = loginStudent("mario.rossi", "studente1");
        FragmentRilevaLoggato rileva = openRegistration(home);
        ((EditText) rileva.getView().findViewById(R.id.form_codice)).setText("FIS2IERI");
        rileva.getView().findViewById(R.id.button_conferma).performClick();
        Dialog dialog = waitForDialog();
        // A refusal shows the server's message and, unlike a success, no image.
        assertEquals("Codice scaduto: la lezione è terminata", text(dialog, R.id.textView_name));
        assertNull(((ImageView) dialog.findViewById(R.id.imageView1)).getDrawable());
        swipe(corsi(home).getView());
        assertEquals("50%", percentuale(home, "Fisica I"));
    }

    @Test
    public void aQrCodeThatIsNotALessonsLeavesTheCodeEmpty() throws Exception {
        ActivityHome home = loginStudent("mario.rossi", "studente1");
        FragmentRilevaLoggato rileva = openRegistration(home);
        // Text that is not Base64 of code-time, here "Aula 1", is passed raw by scanText and
        // leaves the field empty.
        scanText(home, rileva, "Aula 1");
        assertEquals("", text(rileva.getView(), R.id.form_codice));
    }

    @Test
    public void aGuestsQrCodeThatIsNotALessonsLeavesTheCodeEmpty() throws Exception {
        ActivityHome home = startAsGuest();
        openDrawerItem(home, R.id.button_badge);
        Fragment form = currentFragment(home);
        // A guest's form handles a QR that is not a lesson's the same way as the logged in form.
        scanText(home, form, "Aula 1");
        assertEquals("", text(form.getView(), R.id.form_codice));
    }

    @Test
    public void aFailedRefreshOfTheLessonsEndsWithItsMessage() throws Exception {
        ActivityHome home = loginStudent("mario.rossi", "studente1");
        openRegistration(home);
        ActivityListLezioni lezioni = openCourse(home, "Analisi I");
        // The swipe layout of ActivityListLezioni, not that of the courses page.
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) lezioni.findViewById(R.id.swipeLezioni);
        // Stopped after the lessons are loaded, so only the refresh fails; the finally block
        // starts it again for the tests that follow.
        StandInServer.stop();
        try {
            pullDown(swipe);
        } finally {
            StandInServer.start();
        }
        // A failed refresh has to stop the spinner as well as show the toast, or the layout stays
        // refreshing.
        assertFalse(swipe.isRefreshing());
        assertEquals("Aggiornamento non riuscito", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aRegistrationThatFailsAfterARotationIsDropped() throws Exception {
        ActivityHome home = loginStudent("mario.rossi", "studente1");
        FragmentRilevaLoggato rileva = openRegistration(home);
        ((EditText) rileva.getView().findViewById(R.id.form_codice)).setText("ANA4OGGI");
        StandInServer.stop();
        try {
            // The button belongs to the fragment from before recreate, so the click goes to a
            // fragment no longer attached after the rotation; the test has no asserts and passes
            // if the failed request returning to it throws nothing.
            final View conferma = rileva.getView().findViewById(R.id.button_conferma);
            // the screen turns as the user confirms
            home.recreate();
            // The request's background work runs inside the click, so its failure is delivered on
            // the main looper only after the rotation, during waitForBackground.
            inTheBackground(() -> conferma.performClick());
            waitForBackground();
        } finally {
            StandInServer.start();
        }
    }

    @Test
    public void theCoursesDownloadedAfterARotationAreDropped() throws Exception {
        ActivityHome home = loginStudent("mario.rossi", "studente1");
        openRegistration(home);
        final FragmentListaCorsiBadge corsi = corsi(home);
        // the screen turns as the user pulls the courses down to refresh them
        home.recreate();
        // Same check for the courses: UpdateCorsi on the fragment from before recreate; passing
        // means its late result is dropped without an exception.
        inTheBackground(() -> corsi.UpdateCorsi());
        waitForBackground();
    }

    // ------------------------------------------------------------------ steps

    /** The action's task does its background work at once; its result comes after what is already queued. */
    private void inTheBackground(Runnable azione) {
        // Runnable::run makes each AsyncTask's background work run on the calling thread inside
        // execute; reset in finally restores the default executor even if the action throws.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        try {
            azione.run();
        } finally {
            ShadowPausedAsyncTask.reset();
        }
    }

    private ActivityShowBadge openBadge(ActivityHome home) throws Exception {
        openDrawerItem(home, R.id.show_badge);
        Intent started = shadowOf(home).getNextStartedActivity();
        assertEquals(ActivityShowBadge.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(ActivityShowBadge.class, started).setup().get();
    }

    private FragmentRilevaLoggato openRegistration(ActivityHome home) throws Exception {
        openDrawerItem(home, R.id.button_badge);
        waitForBackground();
        // A logged in student gets ActivityNewRegistrazione, whose child fragments include both
        // FragmentRilevaLoggato and FragmentListaCorsiBadge.
        assertTrue(String.valueOf(currentFragment(home)), currentFragment(home) instanceof ActivityNewRegistrazione);
        return child(home, FragmentRilevaLoggato.class);
    }

    private FragmentListaCorsiBadge corsi(ActivityHome home) {
        return child(home, FragmentListaCorsiBadge.class);
    }

    /**
     * Searches only the direct child fragments of the current screen and returns the first of the
     * given type; with none it fails the test.
     */
    private <T extends Fragment> T child(ActivityHome home, Class<T> type) {
        for (Fragment f : currentFragment(home).getChildFragmentManager().getFragments())
            if (type.isInstance(f)) return type.cast(f);
        throw new AssertionError("no " + type.getSimpleName());
    }

    /** The percentage shown on the row of the course in the courses page. */
    private String percentuale(ActivityHome home, String corso) throws Exception {
        // Waits for background loads first so the adapter holds the latest courses; rows are built
        // fresh with getView and a null view, so rows off screen are read too.
        waitForBackground();
        ListView lista = (ListView) corsi(home).getView().findViewById(R.id.list_corsi);
        for (int i = 0; i < lista.getAdapter().getCount(); i++) {
            View row = lista.getAdapter().getView(i, null, lista);
            if (text(row, R.id.textView_group_name).equals(corso)) return text(row, R.id.percentuale);
        }
        throw new AssertionError("no course " + corso);
    }

    private ActivityListLezioni openCourse(ActivityHome home, String corso) throws Exception {
        ListView lista = (ListView) corsi(home).getView().findViewById(R.id.list_corsi);
        for (int i = 0; i < lista.getAdapter().getCount(); i++) {
            View row = lista.getAdapter().getView(i, null, lista);
            if (text(row, R.id.textView_group_name).equals(corso)) {
                // The row's own click starts ActivityListLezioni; with no matching row nothing is
                // clicked and no intent is found below.
                row.performClick();
                break;
            }
        }
        Intent started = shadowOf(home).getNextStartedActivity();
        ActivityListLezioni lezioni = Robolectric.buildActivity(ActivityListLezioni.class, started).setup().get();
        waitForBackground();
        return lezioni;
    }

    /** The user taps the QR icon and the scanner reads the lesson's QR (Base64 of "code-time"). */
    private void scan(ActivityHome home, FragmentRilevaLoggato rileva, String contenuto) throws Exception {
        // NO_WRAP keeps the Base64 on one line; getBytes uses the platform charset, which gives
        // the same bytes as ASCII for the ASCII texts used here.
        scanText(home, rileva, Base64.encodeToString(contenuto.getBytes(), Base64.NO_WRAP));
    }

    /** The scanner reads the QR code's text as it is. */
    private void scanText(ActivityHome home, Fragment rileva, String testo) throws Exception {
        rileva.getView().findViewById(R.id.qrcode).performClick();
        ShadowActivity.IntentForResult scanner = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(BarcodeCaptureActivity.class.getName(), scanner.intent.getComponent().getClassName());
        // The scanner never runs; its result is faked with a Barcode holding the text under the
        // "Barcode" extra and the SUCCESS result code.
        Intent data = new Intent().putExtra("Barcode", new Barcode(testo));
        shadowOf(home).receiveResult(scanner.intent, CommonStatusCodes.SUCCESS, data);
        idle();
    }

    /** Pulls the list down, as the user refreshes it. */
    private void swipe(View page) throws Exception {
        pullDown((SwipeRefreshLayout) page.findViewById(R.id.swipeRefresh));
    }

    /** Waits for the custom dialog with the result of a registration or check. */
    private Dialog waitForDialog() throws Exception {
        // Only a showing dialog that has textView_name counts, so other dialogs shown meanwhile
        // are skipped.
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Dialog d = ShadowDialog.getLatestDialog();
                return d != null && d.isShowing() && d.findViewById(R.id.textView_name) != null;
            }
        });
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Three overloads because Activity, Dialog and View each have their own findViewById; each
     * fails with an exception if the id is not a TextView in that tree.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}
