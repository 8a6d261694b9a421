/*
 * Robolectric tests of student and teacher login and of the screens that need a logged-in user:
 * the booklet with its statistics and detail, career choice, exam calendar enrolment, logout and
 * restore after a restart. Robolectric does not chain activities, so startStudentLogin and
 * finishLogin build ActivityLoginAll and then ActivityTryLoginEsse3 in turn, step their lifecycles
 * and hand results back by hand, polling with waitUntil for the background login to end. ESSE3
 * answers come from the esse3.json file served through StandInServer; tests that change that file
 * restore the old text in finally. Tests that need ESSE3 to be slow hold the esse3Answers lock
 * while the user leaves a screen, and results are read back from Common fields and the package's
 * shared preferences.
 */
package com.beltatro.university.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.ListFragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.beltatro.university.AppTest;
import com.beltatro.university.Common;
import com.beltatro.university.R;
import com.beltatro.university.activity.ActivityDettaglioLibretto;
import com.beltatro.university.activity.ActivityHome;
import com.beltatro.university.activity.ActivityLoginAll;
import com.beltatro.university.activity.ActivityTryLoginEsse3;
import com.beltatro.university.activity.FragmentCalendarioEsami;
import com.beltatro.university.activity.FragmentImpostazioni;
import com.beltatro.university.activity.FragmentLibretto;
import com.beltatro.university.activity.FragmentLibrettoDaLoggare;
import com.beltatro.university.model.ElementoLibretto;
import com.beltatro.university.model.UtenteLoggato;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import standin.StandInServer;

public class LoginTest extends AppTest {

    @Test
    public void goodCredentialsShowTheBookletAndItsAverages() throws Exception {
        ActivityHome home = startAsGuest();
        // finishLogin waits for the try activity, checks RESULT_OK and passes the results up to
        // ActivityHome before the Modalita preference and Common.matricola are read.
        finishLogin(home, startStudentLogin(home, "mario.rossi", "studente1"));
        assertEquals("Studente", prefs("Modalita"));
        assertEquals("5001", Common.matricola);

        ListView list = openBooklet(home, 3);
        assertEquals("Analisi I", row(list, 0).getNome());
        assertEquals("28", row(list, 0).getVoto());
        assertEquals("30L", row(list, 1).getVoto());
        assertEquals("Frequentata", row(list, 2).getStatoDes());

        shadowOf(home).clickMenuItem(R.id.action_statistiche);
        Dialog stats = ShadowDialog.getLatestDialog();
        // The out-of-110 figure is the out-of-30 average scaled: 28.8 × 110 / 30 = 105.6; the
        // count line reports 2 passed out of the 3 booklet rows.
        assertEquals("28.8", text(stats.findViewById(R.id.media30)));
        assertEquals("105.6", text(stats.findViewById(R.id.media110)));
        assertEquals(home.getString(R.string.esami_superati, 2, 3), text(stats.findViewById(R.id.label_numero_esami)));

        // getView builds row 1 so the click carries a real row view; the intent it starts is then
        // built into ActivityDettaglioLibretto, which spells the 30L grade out in words.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        Intent detail = shadowOf(home).getNextStartedActivity();
        ActivityDettaglioLibretto dettaglio = Robolectric.buildActivity(ActivityDettaglioLibretto.class, detail).setup().get();
        assertEquals("30 e lode", text(dettaglio.findViewById(R.id.voto_esame)));
        assertTrue(text(dettaglio.findViewById(R.id.dettagli_esame)).contains("Ingegneria Informatica"));
    }

    @Test
    public void wrongCredentialsShowTheLoginError() throws Exception {
        ActivityHome home = startAsGuest();
        Login login = startStudentLogin(home, "mario.rossi", "sbagliata");
        login.waitTry();
        // A wrong password makes the try activity end with RESULT_CANCELED and the login error
        // toast; once the result is passed back, the form stays open with its failed view shown,
        // and no user or mode change is kept.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(login.tryLogin).getResultCode());
        assertEquals(home.getString(R.string.errore_login), ShadowToast.getTextOfLatestToast());
        login.backFromTry();
        assertTrue(!login.all.isFinishing());
        assertEquals(View.VISIBLE, login.all.findViewById(R.id.failed).getVisibility());
        assertNull(Common.utenteLoggato);
        assertEquals("Ospite", prefs("Modalita"));
    }

    @Test
    public void aUserWithTwoCareersChoosesOne() throws Exception {
        ActivityHome home = startAsGuest();
        Login login = startStudentLogin(home, "giulia.verdi", "studente2");
        // A user with two careers gets a dialog of buttons labelled with the career name and its
        // status in brackets; the poll waits until the dialog is showing and filled, since find
        // matches only Button text.
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Dialog d = ShadowDialog.getLatestDialog();
                return d != null && d.isShowing() && find(d.getWindow().getDecorView(), "Economia Aziendale(Cessato)") != null;
            }
        });
        View scelta = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Economia Aziendale(Cessato)");
        assertNotNull(find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Ingegneria Gestionale(Attivo)"));
        // Choosing the ended career gives matricola 6001 and a one-row booklet; later the
        // booklet's chooser switches to the active career, 6002, whose booklet has two rows.
        scelta.performClick();
        finishLogin(home, login);
        assertEquals("6001", Common.matricola);

        ListView list = openBooklet(home, 1);
        assertEquals("Economia Aziendale", row(list, 0).getNome());
        assertEquals("26", row(list, 0).getVoto());

        // The booklet's career chooser switches to the other career and loads its booklet.
        shadowOf(home).clickMenuItem(R.id.action_scegli);
        find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Ingegneria Gestionale(Attivo)").performClick();
        // The fragment is read after the switch, and the adapter count reaching 2 marks that the
        // other career's booklet has loaded.
        final ListFragment libretto = (ListFragment) currentFragment(home);
        waitUntil(() -> libretto.getListAdapter().getCount() == 2);
        assertEquals("6002", Common.matricola);
    }

    @Test
    public void enrolInASessionAndCancelIt() throws Exception {
        ActivityHome home = startAsGuest();
        finishLogin(home, startStudentLogin(home, "mario.rossi", "studente1"));
        openDrawerItem(home, R.id.button_esse3);
        FragmentCalendarioEsami calendario = (FragmentCalendarioEsami) currentFragment(home);
        View root = calendario.getView();
        // Page 0 of the calendar's pager holds the sessions open for enrolment, page 1 the user's
        // enrolments.
        final RecyclerView appelli = recycler(root, 0);
        waitForItems(appelli, 2);
        // The calendar also fills Common.prenotazioni and Common.esiti in the background; both
        // must be set before their sizes and contents are read.
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return Common.prenotazioni != null && Common.esiti != null;
            }
        });
        assertEquals(1, Common.esiti.size());
        assertEquals("Insufficiente", Common.esiti.get(0).getEsito());
        assertTrue(Common.prenotazioni.isEmpty());

        View estivo = item(appelli, "Fondamenti di Informatica - Appello estivo");
        assertTrue(text(estivo.findViewById(R.id.dettagli_appello)).contains("Iscritti: 12"));
        // Enrolling moves the summer session onto page 1 with the enrolled count risen from 12 to
        // 13, and the stored enrolment keeps the session's app id 7001.
        estivo.findViewById(R.id.azione_appello).performClick();
        RecyclerView prenotazioni = recycler(root, 1);
        waitForItems(prenotazioni, 1);
        View prenotato = item(prenotazioni, "Fondamenti di Informatica - Appello estivo");
        assertTrue(text(prenotato.findViewById(R.id.dettagli_appello)).contains("Iscritti: 13"));
        assertEquals(7001, Common.prenotazioni.get(0).getA().getAppId());

        ((ViewPager) root.findViewById(R.id.viewpager)).setCurrentItem(1);
        // Showing page 1 lets its rows bind again; the row is looked up anew because the old view
        // may have been reused, and its action now reads as cancelling the enrolment.
        idle();
        prenotato = item(prenotazioni, "Fondamenti di Informatica - Appello estivo");
        assertEquals(home.getString(R.string.cancella_iscrizione), text(prenotato.findViewById(R.id.azione_appello)));
        prenotato.findViewById(R.id.azione_appello).performClick();
        // Cancelling must empty both the enrolment page and Common.prenotazioni.
        waitForItems(prenotazioni, 0);
        assertTrue(Common.prenotazioni.isEmpty());

        // the booklet counts the sessions and results of each course
        ListView list = openBooklet(home, 3);
        // Row 2, the course with sessions, counts 2 sessions and 1 result, while row 0 has neither
        // and hides its count view.
        View fondamenti = list.getAdapter().getView(2, null, list);
        assertEquals("2 appelli / 1 esito", text(fondamenti.findViewById(R.id.textD)));
        assertEquals(View.GONE, list.getAdapter().getView(0, null, list).findViewById(R.id.textD).getVisibility());
    }

    @Test
    public void afterLogoutTheBookletAsksToLogInAgain() throws Exception {
        ActivityHome home = startAsGuest();
        finishLogin(home, startStudentLogin(home, "mario.rossi", "studente1"));
        openBooklet(home, 3);
        // After logout the booklet item must show FragmentLibrettoDaLoggare, whose login button
        // starts ActivityLoginAll for a result in Studente mode and sets Common.openLibretto.
        openDrawerItem(home, R.id.button_eseguilogout);
        openDrawerItem(home, R.id.libretto);
        assertTrue(currentFragment(home) instanceof FragmentLibrettoDaLoggare);
        View view = currentFragment(home).getView();
        assertEquals(home.getString(R.string.deviessereloggato_libretto), text(view.findViewById(R.id.textView)));
        view.findViewById(R.id.btn_login).performClick();
        ShadowActivity.IntentForResult again = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(ActivityLoginAll.class.getName(), again.intent.getComponent().getClassName());
        assertEquals("Studente", again.intent.getStringExtra("Modalita"));
        assertTrue(Common.openLibretto);
    }

    @Test
    public void theUserIsRestoredAfterARestart() throws Exception {
        ActivityHome home = startAsGuest();
        finishLogin(home, startStudentLogin(home, "mario.rossi", "studente1"));
        // restart rebuilds ActivityHome, and the user, matricola and booklet must all come back
        // from what the login stored.
        home = restart();
        assertEquals("Mario", Common.utenteLoggato.getNome());
        assertEquals("5001", Common.matricola);
        ListView list = openBooklet(home, 3);
        assertEquals("Fondamenti di Informatica", row(list, 2).getNome());
    }

    @Test
    public void aTeacherLogsInWithTheTeacherId() throws Exception {
        // Built without startAsGuest, the home screen asks at once for a login in DaZero mode;
        // that request is replayed into ActivityLoginAll.
        ActivityHome home = Robolectric.buildActivity(ActivityHome.class).setup().get();
        ShadowActivity.IntentForResult request = shadowOf(home).getNextStartedActivityForResult();
        assertEquals("DaZero", request.intent.getStringExtra("Modalita"));
        ActivityLoginAll all = Robolectric.buildActivity(ActivityLoginAll.class, request.intent).setup().get();
        // button1 is clicked first, and teacherLogin then types into the same input fields as the
        // student form.
        all.findViewById(R.id.button1).performClick();
        idle();
        // Student credentials fail as a teacher: the error toast shows, the form does not finish
        // and Common.userId stays empty.
        teacherLogin(all, "mario.rossi", "studente1");
        assertEquals(home.getString(R.string.errore_login), ShadowToast.getTextOfLatestToast());
        assertTrue(!all.isFinishing());
        assertEquals("", Common.userId);

        teacherLogin(all, "anna.bianchi", "docente1");
        // deliverResult hands the form's result to the home screen; the teacher id D002 must then
        // be in Common.userId and in the UserId preference.
        deliverResult(home, request, all);
        assertEquals("D002", Common.userId);
        assertEquals("Docente", prefs("Modalita"));
        assertEquals("D002", prefs("UserId"));
        // The loads started after a teacher login must end before the next test starts.
        waitForLoad();
    }

    @Test
    public void aPasswordWithAColonLoadsTheBooklet() throws Exception {
        // The password is swapped as a quoted JSON string in the ESSE3 data; since the credentials
        // travel as a user:password pair, this checks that a colon inside the password still loads
        // the booklet. The finally block restores the old data.
        String before = esse3();
        try {
            serveEsse3(before.replace("\"studente1\"", "\"stu:dente1\""));
            ActivityHome home = startAsGuest();
            finishLogin(home, startStudentLogin(home, "mario.rossi", "stu:dente1"));
            assertEquals("Analisi I", row(openBooklet(home, 3), 0).getNome());
        } finally {
            serveEsse3(before);
        }
    }

    @Test
    public void aStoredUserWithoutTokenOrIdIsAskedToLogIn() throws Exception {
        ActivityHome home = startAsGuest();
        // A user with only a matricola and neither token nor id is set straight into Common:
        // opening the booklet must clear it and show the login prompt.
        UtenteLoggato utente = new UtenteLoggato();
        utente.setMatricola("123456");
        Common.utenteLoggato = utente;
        openDrawerItem(home, R.id.libretto);
        waitForBackground();
        assertTrue(currentFragment(home) instanceof FragmentLibrettoDaLoggare);
        assertNull(Common.utenteLoggato);
    }

    @Test
    public void aBookletRefreshFailingAfterTheUserLeftIsDropped() throws Exception {
        ActivityHome home = startAsGuest();
        finishLogin(home, startStudentLogin(home, "mario.rossi", "studente1"));
        openBooklet(home, 3);
        String before = esse3();
        try {
            // The password changes on ESSE3 meanwhile, so the refresh fails.
            serveEsse3(before.replace("\"studente1\"", "\"nuova1\""));
            // Holding the esse3Answers lock keeps ESSE3 from answering, so the pull-down refresh
            // is still pending when the user moves to another screen; once the lock is released,
            // the late failure must not change the screen.
            synchronized (esse3Answers()) {
                pullDownAndLeave(home, R.id.button_didattica);
            }
            waitForBackground();
            assertTrue(currentFragment(home) instanceof FragmentImpostazioni);
        } finally {
            serveEsse3(before);
        }
    }

    /** The user leaves the exam calendar while ESSE3 has not answered yet, then it answers or fails. */
    @Test
    public void leavingTheExamCalendarBeforeESSE3Answers() throws Exception {
        ActivityHome home = startAsGuest();
        finishLogin(home, startStudentLogin(home, "mario.rossi", "studente1"));
        String before = esse3();
        try {
            // Runs twice, first with a late answer that succeeds and then, with the password
            // changed on ESSE3, with one that fails; both times the user must stay on the settings
            // screen.
            for (boolean fails : new boolean[]{false, true}) {
                if (fails) {
                    serveEsse3(before.replace("\"studente1\"", "\"nuova1\""));
                }
                synchronized (esse3Answers()) {
                    openDrawerItem(home, R.id.button_esse3);
                    // Cancelling the loading dialog and opening button_didattica both happen while
                    // ESSE3 is held, so its answer always arrives after the calendar was left.
                    ShadowDialog.getLatestDialog().cancel();
                    openDrawerItem(home, R.id.button_didattica);
                }
                waitForBackground();
                assertTrue(currentFragment(home) instanceof FragmentImpostazioni);
            }
        } finally {
            serveEsse3(before);
        }
    }

    // ------------------------------------------------------------------------------------

    /** The ESSE3 stand-in's data as they are now. */
    private static String esse3() throws Exception {
        // Reads the whole data file as UTF-8 text so callers can hand the same text back to
        // serveEsse3 later.
        return new String(Files.readAllBytes(StandInServer.data("esse3.json").toPath()), StandardCharsets.UTF_8);
    }

    /** The ESSE3 stand-in serves these data from now on. */
    private static void serveEsse3(String data) throws Exception {
        // The file is written first, and StandInServer.restart follows so the next request is
        // answered from the new text.
        Files.write(StandInServer.data("esse3.json").toPath(), data.getBytes(StandardCharsets.UTF_8));
        StandInServer.restart();
    }

    /** The ESSE3 stand-in answers under this lock: while a test holds it, ESSE3's answers wait. */
    static Object esse3Answers() throws Exception {
        // The lock is the Class object of standin.Esse3Service looked up by name, so the test can
        // synchronize on it without a compile-time reference; answers wait only if the service
        // synchronizes on the same Class object.
        return Class.forName("standin.Esse3Service");
    }

    /** A student login started from the drawer: ActivityLoginAll and, under it, ActivityTryLoginEsse3. */
    class Login {
        /**
         * allRequest is the home screen's request for ActivityLoginAll and tryRequest is the
         * form's request for ActivityTryLoginEsse3; both are kept so results can be delivered by
         * hand.
         */
        ShadowActivity.IntentForResult allRequest, tryRequest;
        /**
         * The controllers are kept so lifecycles can be stepped by hand: the form is paused and
         * stopped while the try activity runs, then restarted.
         */
        ActivityController<ActivityLoginAll> allController;
        ActivityLoginAll all;
        ActivityController<ActivityTryLoginEsse3> tryController;
        ActivityTryLoginEsse3 tryLogin;

        /**
         * Polls until the try activity is finishing, which marks the end of the ESSE3 login
         * whatever its result.
         */
        void waitTry() throws Exception {
            waitUntil(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return tryLogin.isFinishing();
                }
            });
        }

        void backFromTry() {
            // Passes the try activity's result code and intent to the form as Android would,
            // destroys the try activity and brings the form back to resumed; idle then runs the
            // work the form posted.
            shadowOf(all).receiveResult(tryRequest.intent, shadowOf(tryLogin).getResultCode(), shadowOf(tryLogin).getResultIntent());
            tryController.pause().stop().destroy();
            allController.restart().resume();
            idle();
        }
    }

    /**
     * Opens the login from the drawer, fills user and password, ticks both checkboxes and submits,
     * then builds the form's request into a running ActivityTryLoginEsse3. It does not wait for
     * the outcome, so callers follow with finishLogin or waitTry.
     */
    Login startStudentLogin(ActivityHome home, String user, String password) {
        Login login = new Login();
        openDrawerItem(home, R.id.button_eseguilogin);
        login.allRequest = shadowOf(home).getNextStartedActivityForResult();
        login.allController = Robolectric.buildActivity(ActivityLoginAll.class, login.allRequest.intent).setup();
        login.all = login.allController.get();
        // idle lets the form finish setting up before its fields are filled.
        idle();
        ((EditText) login.all.findViewById(R.id.input_email)).setText(user);
        ((EditText) login.all.findViewById(R.id.input_password)).setText(password);
        ((android.widget.CheckBox) login.all.findViewById(R.id.check1)).setChecked(true);
        ((android.widget.CheckBox) login.all.findViewById(R.id.check2)).setChecked(true);
        login.all.findViewById(R.id.btn_login).performClick();
        login.tryRequest = shadowOf(login.all).getNextStartedActivityForResult();
        // The form is paused and stopped as it would be under the new activity, so backFromTry can
        // restart it.
        login.allController.pause().stop();
        login.tryController = Robolectric.buildActivity(ActivityTryLoginEsse3.class, login.tryRequest.intent).setup();
        login.tryLogin = login.tryController.get();
        return login;
    }

    void finishLogin(ActivityHome home, Login login) throws Exception {
        login.waitTry();
        assertEquals(Activity.RESULT_OK, shadowOf(login.tryLogin).getResultCode());
        login.backFromTry();
        deliverResult(home, login.allRequest, login.all);
        // waitForBackground lets the loads started by the login end before the test reads the
        // booklet or Common.
        waitForBackground();
    }

    void teacherLogin(ActivityLoginAll all, String user, String password) throws Exception {
        ((EditText) all.findViewById(R.id.input_email)).setText(user);
        ((EditText) all.findViewById(R.id.input_password)).setText(password);
        all.findViewById(R.id.btn_login).performClick();
        final ActivityLoginAll a = all;
        // The toast count before submitting; a higher count afterwards means an error toast
        // appeared, the other way a teacher login can end.
        final int toasts = ShadowToast.shownToastCount();
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return a.isFinishing() || ShadowToast.shownToastCount() > toasts;
            }
        });
    }

    /**
     * The wait ends only when the adapter exists and holds exactly rows rows; a null adapter
     * counts as not ready.
     */
    ListView openBooklet(ActivityHome home, final int rows) throws Exception {
        openDrawerItem(home, R.id.libretto);
        final ListFragment libretto = (ListFragment) currentFragment(home);
        assertTrue(libretto instanceof FragmentLibretto);
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return libretto.getListAdapter() != null && libretto.getListAdapter().getCount() == rows;
            }
        });
        waitForBackground();
        return libretto.getListView();
    }

    static ElementoLibretto row(ListView list, int i) {
        return (ElementoLibretto) list.getAdapter().getItem(i);
    }

    RecyclerView recycler(View calendar, int page) {
        ViewPager pager = (ViewPager) calendar.findViewById(R.id.viewpager);
        // instantiateItem returns the page fragment the pager already holds or creates it, and
        // finishUpdate commits the pending fragment transaction so the page's view exists before
        // it is searched.
        android.support.v4.app.Fragment f = (android.support.v4.app.Fragment) pager.getAdapter().instantiateItem(pager, page);
        pager.getAdapter().finishUpdate(pager);
        return (RecyclerView) f.getView().findViewById(R.id.my_recycler_view);
    }

    void waitForItems(final RecyclerView list, final int n) throws Exception {
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getAdapter().getItemCount() == n;
            }
        });
        waitForBackground();
        // Robolectric lays nothing out by itself, so the list is measured and laid out on a 1080
        // by 1920 area to create the child views that item searches.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
    }

    /**
     * Only laid-out children are searched, so waitForItems must run first; a missing title fails
     * the test with an AssertionError.
     */
    static View item(RecyclerView list, String title) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View v = list.getChildAt(i);
            if (text(v.findViewById(R.id.nome_corso)).equals(title)) return v;
        }
        throw new AssertionError("no row " + title);
    }

    /**
     * Depth-first search for a Button whose text equals the given text exactly; other views with
     * that text are skipped, and null means no match.
     */
    static View find(View v, String text) {
        if (v instanceof Button && text.equals(((Button) v).getText().toString())) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), text);
                if (f != null) return f;
            }
        }
        return null;
    }

    static String text(View v) {
        return ((TextView) v).getText().toString();
    }

    String prefs(String key) {
        // Reads the shared preferences file named after the package in private mode; a missing key
        // gives an empty string.
        return context.getSharedPreferences(context.getPackageName(), 0).getString(key, "");
    }
}
