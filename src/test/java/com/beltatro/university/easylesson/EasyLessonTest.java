/*
 * Robolectric tests drive ActivityHome and the EasyLesson screens through drawer entries, menu
 * items, clicks and dialogs, and check what the screens show and what the service at
 * R.string.url_easy_lesson answers. Each test restarts StandInServer first, and most then log in
 * through loggedIn(), which walks the login prompt to FragmentEasyLesson. start() takes the intent
 * the previous activity last launched and builds that activity, so helpers must be called in the
 * order the screens open. righe(rv, n) waits for n rows and lays them out so that riga() and
 * righe(rv, text) can find child views by text. conferma() presses a confirmation and waits for
 * the result dialog, and feedback() reads its title, while get() and post() reach the service
 * directly to set or check state outside the UI.
 */
package com.beltatro.university.easylesson;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.beltatro.university.AppTest;
import com.beltatro.university.Common;
import com.beltatro.university.R;
import com.beltatro.university.activity.ActivityDaGestireEasyLesson;
import com.beltatro.university.activity.ActivityHome;
import com.beltatro.university.activity.ActivityInsegnamentiEasyLesson;
import com.beltatro.university.activity.ActivityLoginAll;
import com.beltatro.university.activity.ActivityPrenotabiliEasyStudy;
import com.beltatro.university.activity.ActivityPrenotateEasyLesson;
import com.beltatro.university.activity.ActivitySceltaCorsoEasyLesson;
import com.beltatro.university.activity.ActivitySceltaInsegnamentoEasyLesson;
import com.beltatro.university.activity.ActivityTryLoginEsse3;
import com.beltatro.university.activity.FragmentDaLoggare;
import com.beltatro.university.activity.FragmentEasyLesson;
import com.beltatro.university.activity.FragmentEasyLessonPresenze;
import com.beltatro.university.model.UtenteLoggato;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import standin.StandInServer;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;

/**
 * The tests rely on the service's data being reset before each test rather than on running in a
 * given order, and they use AppTest's helpers for starting, waiting and delivering results.
 */
public class EasyLessonTest extends AppTest {

    /** Each test starts from the bookings and declarations of the data file. */
    @Before
    public void freshService() {
        // Runs before every @Test, so the seat taken in aFullLessonIsRefused or the booking
        // cancelled in another test does not shift the counts asserted elsewhere.
        StandInServer.restart();
    }

    /** A guest opening EasyLesson is asked to log in; after the login the screen opens, and logging out asks again. */
    @Test
    public void withoutLoginTheEntryAsksToLogIn() throws Exception {
        ActivityHome home = startAsGuest();
        openDrawerItem(home, R.id.easy_lesson);
        assertTrue(currentFragment(home) instanceof FragmentDaLoggare);
        // The EasyLesson entry shows the deviessereloggato_el prompt, while the attendance entry
        // uses deviessereloggato_elp, as checked in theAttendancePromptIsKeptWhenRecreated.
        assertEquals(home.getString(R.string.deviessereloggato_el), text(currentFragment(home).getView(), R.id.textView));
        // A null career takes the single-career path through completeStudentLogin.
        loginFromPrompt(home, "mario.rossi", "studente1", null);
        assertEquals("RSSMRA02A01H501U", Common.utenteLoggato.getCodiceFiscale());

        // idle() lets the logout update the user and the fragment before the two assertions read
        // them.
        shadowOf(home).clickMenuItem(R.id.action_logout);
        idle();
        assertNull(Common.utenteLoggato);
        assertTrue(currentFragment(home) instanceof FragmentDaLoggare);
    }

    /** A student the service does not know yet (answer 201) is registered by the screen. */
    @Test
    public void aNewUserIsRegistered() throws Exception {
        ActivityHome home = startAsGuest();
        openDrawerItem(home, R.id.easy_lesson);
        // The service answers 201 for this fiscal code before the login, and 200 once the screen
        // has registered the student.
        assertEquals(201, get("autocertificazioni_presenti/VRDGLI01B41F205X", "VRDGLI01B41F205X"));
        // Passing a career label makes loginFromPrompt take loginChoosingCareer, because this
        // student must pick one of two careers in a dialog.
        loginFromPrompt(home, "giulia.verdi", "studente2", "Ingegneria Gestionale(Attivo)");
        // The registration ends after the login returns, so the test polls the service until the
        // status changes from 201 to 200.
        waitUntil(() -> get("autocertificazioni_presenti/VRDGLI01B41F205X", "VRDGLI01B41F205X") == 200);
    }

    /**
     * Starting from one chosen teaching, picking Ingegneria and Primo semestre lists three
     * teachings with the first checked, and checking the second adds Fisica I, whose two lessons
     * then show among five bookable rows.
     */
    @Test
    public void anAddedTeachingMakesItsLessonsBookable() throws Exception {
        ActivityHome home = loggedIn();
        // The menu item only records the intent, and start() below builds the activity from it and
        // checks its class.
        shadowOf(home).clickMenuItem(R.id.action_insegnamenti);
        ActivityController<ActivityInsegnamentiEasyLesson> insegnamenti = start(home, ActivityInsegnamentiEasyLesson.class);
        final ListView scelti = insegnamenti.get().findViewById(R.id.lista_insegnamenti);
        // The adapter is null until the teachings arrive, so the wait checks for null before
        // counting.
        waitUntil(() -> scelti.getAdapter() != null && scelti.getAdapter().getCount() == 1);
        assertEquals("Analisi I (ING001)", scelti.getAdapter().getItem(0));

        shadowOf(insegnamenti.get()).clickMenuItem(R.id.action_aggiungi);
        ActivitySceltaCorsoEasyLesson sce = start(insegnamenti.get(), ActivitySceltaCorsoEasyLesson.class).get();
        final Spinner scuola = sce.findViewById(R.id.spinner_scuola);
        waitUntil(() -> scuola.getAdapter().getCount() > 1);
        // Choosing by name through getPosition keeps the test independent of the spinner's order,
        // and idle() runs the selection callbacks before the next spinner is read.
        scuola.setSelection(((ArrayAdapter<String>) scuola.getAdapter()).getPosition("Ingegneria"));
        idle();
        Spinner periodo = sce.findViewById(R.id.spinner_curriculum);
        periodo.setSelection(((ArrayAdapter<String>) periodo.getAdapter()).getPosition("Primo semestre"));
        idle();
        shadowOf(sce).clickMenuItem(R.id.action_avanti);
        final ActivitySceltaInsegnamentoEasyLesson siel = start(sce, ActivitySceltaInsegnamentoEasyLesson.class).get();
        final ListView corso = siel.findViewById(R.id.list_insegnamenti);
        waitUntil(() -> corso.getAdapter().getCount() == 3);
        // Item 0 arrives already checked, and only item 1 is checked here.
        assertTrue(corso.isItemChecked(0));
        corso.setItemChecked(1, true);
        shadowOf(siel).clickMenuItem(R.id.action_avanti);
        // Confirming the choice closes the screen, and the test waits for that before going back.
        waitUntil(siel::isFinishing);

        // The list screen is paused and resumed so that it loads again, and the wait below expects
        // its count to go from 1 to 2.
        insegnamenti.pause().resume();
        waitUntil(() -> scelti.getAdapter().getCount() == 2);
        assertEquals("Fisica I (ING002)", scelti.getAdapter().getItem(1));
        RecyclerView lezioni = lista(prenotabili(home).get(), 5);
        assertEquals(2, righe(lezioni, "Fisica I").length);
    }

    @Test
    public void aBookedSeatIsAmongTheBookingsWithOneSeatFewer() throws Exception {
        ActivityHome home = loggedIn();
        ActivityPrenotabiliEasyStudy prenotabili = prenotabili(home).get();
        View magna = riga(lista(prenotabili, 3), "Aula Magna");
        assertEquals("Posti disponibili: 180", text(magna, R.id.text_stato));
        magna.findViewById(R.id.button_azione).performClick();
        conferma();
        assertEquals("Operazione effettuata", feedback());
        // Waits until the bookable list drops from 3 rows to 2, which shows the booked lesson has
        // left it.
        lista(prenotabili, 2);

        RecyclerView prenotate = lista(prenotate(home).get(), 5);
        assertEquals("Prenotata - Posti disponibili: 179", text(riga(prenotate, "Aula Magna"), R.id.text_stato));
    }

    /** With PrenotazioneSlot a lesson that has time slots is booked in one of them. */
    @Test
    public void aLessonWithSlotsIsBookedInOne() throws Exception {
        ActivityHome home = loggedIn();
        // For a lesson with slots the button opens a list dialog of time slots instead of a
        // confirmation.
        riga(lista(prenotabili(home).get(), 3), "Aula 2").findViewById(R.id.button_azione).performClick();
        final AlertDialog scelta = (AlertDialog) ShadowDialog.getLatestDialog();
        // The slot at position 1 is read, and its label ends with its seat count in parentheses.
        String fascia = (String) scelta.getListView().getAdapter().getItem(1);
        assertTrue(fascia, fascia.endsWith(" (Posti disponibili: 30)"));
        scelta.getListView().performItemClick(null, 1, 1);
        // No confirmation follows a slot choice, so the test waits itself for a new dialog that
        // has a title view, as conferma() does.
        waitUntil(() -> ShadowDialog.getLatestDialog() != scelta && ShadowDialog.getLatestDialog().findViewById(R.id.textView_title) != null);
        assertEquals("Operazione effettuata", feedback());

        String orario = text(riga(lista(prenotate(home).get(), 5), "Aula 2"), R.id.text_orario);
        // The booked row's time ends with the slot label cut before " (", so a slot "X (Posti
        // disponibili: 30)" gives a time ending in "(X)".
        assertTrue(orario, orario.endsWith("(" + fascia.substring(0, fascia.indexOf(" (")) + ")"));
    }

    /** The last seat, seen free, is taken by another student before the booking arrives. */
    @Test
    public void aFullLessonIsRefused() throws Exception {
        ActivityHome home = loggedIn();
        ActivityPrenotabiliEasyStudy prenotabili = prenotabili(home).get();
        View lab = riga(lista(prenotabili, 3), "Laboratorio 3");
        assertEquals("Posti disponibili: 1", text(lab, R.id.text_stato));
        // A second student, with her own hash, books through post() the entry named in the body
        // while the first student's screen still shows one free seat.
        UtenteLoggato giulia = new UtenteLoggato();
        giulia.setCodiceFiscale("VRDGLI01B41F205X");
        giulia.setHash();
        // The reply must contain "ok" for the booking to have been taken before the click below.
        assertTrue(post("prenota_lezione", giulia, "{\"CodiceFiscale\":\"VRDGLI01B41F205X\",\"Entry\":105}").contains("\"ok\""));

        lab.findViewById(R.id.button_azione).performClick();
        conferma();
        // The refusal dialog gives a title and a reason naming the full lesson.
        assertEquals("Operazione non effettuata", feedback());
        assertEquals("Non ci sono più posti disponibili", text(ShadowDialog.getLatestDialog().findViewById(R.id.textView_name)));
        final RecyclerView lista = prenotabili.findViewById(R.id.my_recycler_view);
        // The list refreshes after the refusal, and righe(lista, 3) lays it out again before the
        // row is searched by its state.
        waitUntil(() -> righe(righe(lista, 3), "Posti esauriti").length == 1);
        // The row is looked up again because the earlier view may no longer be the one shown after
        // the refresh.
        lab = riga(lista, "Laboratorio 3");
        assertEquals("Posti esauriti", text(lab, R.id.text_stato));
        // A full lesson hides its action button instead of only disabling it.
        assertEquals(View.GONE, lab.findViewById(R.id.button_azione).getVisibility());
    }

    @Test
    public void aBookingIsCancelledButNotWithinTheNotice() throws Exception {
        ActivityHome home = loggedIn();
        ActivityPrenotateEasyLesson prenotate = prenotate(home).get();
        RecyclerView lista = lista(prenotate, 4);
        riga(lista, "Aula 12").findViewById(R.id.button_azione).performClick();
        conferma();
        assertEquals("La prenotazione non si può più cancellare", text(ShadowDialog.getLatestDialog().findViewById(R.id.textView_name)));
        // Lays the list out again after the refusal dialog so that the next row is read from the
        // current children.
        lista(prenotate, 4);

        View futura = riga(lista, "Prenotata - Posti disponibili: 99");
        futura.findViewById(R.id.button_azione).performClick();
        conferma();
        assertEquals("Operazione effettuata", feedback());
        lista(prenotate, 3);
        assertEquals(0, righe(lista, "Prenotata - Posti disponibili: 99").length);
        // The bookable list then holds 4 lessons.
        assertEquals(4, lista(prenotabili(home).get(), 4).getAdapter().getItemCount());
    }

    @Test
    public void anEndedLessonIsCountedUntilDeclaredPresentWithASeat() throws Exception {
        ActivityHome home = loggedIn();
        TextView avviso = currentFragment(home).getView().findViewById(R.id.textView12);
        waitUntil(() -> avviso.getVisibility() == View.VISIBLE);
        assertEquals("ATTENZIONE: devi ancora dichiarare la tua presenza in aula per 1 lezioni", avviso.getText().toString());

        ActivityController<ActivityPrenotateEasyLesson> prenotate = prenotate(home);
        RecyclerView lista = lista(prenotate.get(), 4);
        assertEquals(1, righe(lista, "Dichiarazione scaduta").length);
        // The row's button opens ActivityDaGestireEasyLesson, which start() builds next.
        riga(lista, "Presenza da dichiarare").findViewById(R.id.button_azione).performClick();
        ActivityDaGestireEasyLesson dge = start(prenotate.get(), ActivityDaGestireEasyLesson.class).get();
        View riga = riga(lista(dge, 1), "Presenza da dichiarare");
        riga.findViewById(R.id.button_azione).performClick();
        Dialog form = ShadowDialog.getLatestDialog();
        ((RadioButton) form.findViewById(R.id.radioButtonPresente)).setChecked(true);
        // Choosing present shows the seat layout, and the seat entered in it appears as "Posto 12"
        // on the row.
        assertEquals(View.VISIBLE, form.findViewById(R.id.layout_posto).getVisibility());
        ((EditText) form.findViewById(R.id.editTextPosto)).setText("12");
        form.findViewById(R.id.button_conferma).performClick();
        // The form's confirm button opens an AlertDialog confirmation, which conferma() presses.
        conferma();
        assertEquals("Operazione effettuata", feedback());
        assertEquals("Presente - Posto 12", text(riga(lista(dge, 1), "Presente"), R.id.text_stato));
        Toolbar toolbar = dge.findViewById(R.id.toolbar);
        // The toolbar's navigation button has no id here, so the loop clicks each ImageButton
        // child to close the screen.
        for (int i = 0; i < toolbar.getChildCount(); i++)
            if (toolbar.getChildAt(i) instanceof ImageButton) toolbar.getChildAt(i).performClick();
        assertTrue(dge.isFinishing());

        // Resuming the bookings screen makes it load again, and the wait polls until the row shows
        // the declared seat.
        prenotate.pause().resume();
        waitUntil(() -> righe(lista, "Presente - Posto 12").length == 1);
        // Opening the drawer entry again gives a fresh FragmentEasyLesson that recounts the
        // lessons to declare.
        openDrawerItem(home, R.id.easy_lesson);
        final TextView dopo = currentFragment(home).getView().findViewById(R.id.textView12);
        // The visibility is read only after the latest dialog has closed.
        waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertEquals(View.GONE, dopo.getVisibility());
    }

    /** The attendance entry of the drawer: declared absent, the lesson leaves the list. */
    @Test
    public void theAttendanceEntryDeclaresAbsent() throws Exception {
        ActivityHome home = loggedIn();
        openDrawerItem(home, R.id.easy_lesson_presenze);
        final View view = currentFragment(home).getView();
        assertTrue(currentFragment(home) instanceof FragmentEasyLessonPresenze);
        RecyclerView lista = righe((RecyclerView) view.findViewById(R.id.my_recycler_view), 1);
        lista.getChildAt(0).findViewById(R.id.button_azione).performClick();
        ActivityDaGestireEasyLesson dge = start(home, ActivityDaGestireEasyLesson.class).get();
        lista(dge, 1).getChildAt(0).findViewById(R.id.button_azione).performClick();
        Dialog form = ShadowDialog.getLatestDialog();
        ((RadioButton) form.findViewById(R.id.radioButtonPresente)).setChecked(true);
        form.findViewById(R.id.button_conferma).performClick();
        // Because no seat was entered, the new dialog in front of the form is an AlertDialog and
        // the form is still showing.
        assertTrue(ShadowDialog.getLatestDialog() instanceof AlertDialog);
        assertTrue(form.isShowing());
        ((RadioButton) form.findViewById(R.id.radioButtonAssente)).setChecked(true);
        form.findViewById(R.id.button_conferma).performClick();
        conferma();
        assertEquals("Operazione effettuata", feedback());

        openDrawerItem(home, R.id.easy_lesson_presenze);
        // With nothing left to declare, the entry shows the el_nessuna_presenza text.
        final TextView vuoto = currentFragment(home).getView().findViewById(R.id.testo_info);
        waitUntil(() -> vuoto.getVisibility() == View.VISIBLE);
        assertEquals(home.getString(R.string.el_nessuna_presenza), vuoto.getText().toString());
    }

    /** Recreated by the system while the university loads slowly, the attendance entry's prompt stays. */
    @Test
    public void theAttendancePromptIsKeptWhenRecreated() throws Exception {
        // The ActivityHome returned by startAsGuest is not used, because the test builds its own
        // activity so that it can save and destroy it.
        startAsGuest();
        ActivityController<ActivityHome> c = Robolectric.buildActivity(ActivityHome.class).setup();
        openDrawerItem(c.get(), R.id.easy_lesson_presenze);
        Bundle saved = new Bundle();
        c.saveInstanceState(saved).pause().stop().destroy();
        // A server socket that never accepts leaves a request to it without an answer, which holds
        // the university load pending.
        ServerSocket lento = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        // The stored "url" points the next load at that socket.
        c.get().getPreferences(Context.MODE_PRIVATE).edit().putString("url", "http://127.0.0.1:" + lento.getLocalPort() + "/uni.xml").commit();
        newProcess();
        ActivityHome home = Robolectric.buildActivity(ActivityHome.class).setup(saved).get();
        // The prompt is read while the load is still pending, which is the case this test covers.
        String prompt = text(currentFragment(home).getView(), R.id.textView);
        // Closing the socket ends the pending request, so waitForLoad below can return.
        lento.close();
        waitForLoad();
        assertEquals(home.getString(R.string.deviessereloggato_elp), prompt);
    }

    // ------------------------------------------------------------------------------------------

    private ActivityHome loggedIn() throws Exception {
        // Logs in as the single-career student, and returns once FragmentEasyLesson is shown.
        ActivityHome home = startAsGuest();
        openDrawerItem(home, R.id.easy_lesson);
        loginFromPrompt(home, "mario.rossi", "studente1", null);
        return home;
    }

    /** The prompt's login button, the ESSE3 login, and EasyLesson again. */
    private void loginFromPrompt(final ActivityHome home, String user, String password, String carriera) throws Exception {
        currentFragment(home).getView().findViewById(R.id.btn_login).performClick();
        // The prompt starts the login for a result, and the captured intent is later paired with
        // the result delivered back to home.
        ShadowActivity.IntentForResult toLogin = shadowOf(home).getNextStartedActivityForResult();
        if (carriera == null)
            completeStudentLogin(home, toLogin, user, password);
        else
            loginChoosingCareer(home, toLogin, user, password, carriera);
        // waitForLoad runs first, then the test waits for the fragment to switch from the prompt
        // to FragmentEasyLesson.
        waitForLoad();
        waitUntil(() -> currentFragment(home) instanceof FragmentEasyLesson);
    }

    /** completeStudentLogin for a student with two careers, who chooses one in the dialog. */
    private void loginChoosingCareer(ActivityHome home, ShadowActivity.IntentForResult toLogin, String user, String password, final String carriera) throws Exception {
        // The login activity is built from the captured intent, and both checkboxes are ticked
        // before login is pressed.
        ActivityLoginAll loginAll = Robolectric.buildActivity(ActivityLoginAll.class, toLogin.intent).setup().get();
        idle();
        ((EditText) loginAll.findViewById(R.id.input_email)).setText(user);
        ((EditText) loginAll.findViewById(R.id.input_password)).setText(password);
        ((CheckBox) loginAll.findViewById(R.id.check1)).setChecked(true);
        ((CheckBox) loginAll.findViewById(R.id.check2)).setChecked(true);
        loginAll.findViewById(R.id.btn_login).performClick();
        ShadowActivity.IntentForResult toTry = shadowOf(loginAll).getNextStartedActivityForResult();
        ActivityTryLoginEsse3 attempt = Robolectric.buildActivity(ActivityTryLoginEsse3.class, toTry.intent).setup().get();
        // The career dialog is found by looking for a button whose text equals the career label.
        waitUntil(() -> ShadowDialog.getLatestDialog() != null && find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), carriera) != null);
        find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), carriera).performClick();
        waitUntil(attempt::isFinishing);
        // Results are delivered in stack order: the attempt's result to the login screen first,
        // then the login screen's result to home.
        deliverResult(loginAll, toTry, attempt);
        deliverResult(home, toLogin, loginAll);
    }

    /**
     * Searches depth-first and returns the first Button whose text equals testo, or null, and a
     * view that is not a ViewGroup ends the loop at once.
     */
    private static View find(View v, String testo) {
        if (v instanceof Button && testo.equals(((Button) v).getText().toString())) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View f = find(((ViewGroup) v).getChildAt(i), testo);
            if (f != null) return f;
        }
        return null;
    }

    private ActivityController<ActivityPrenotabiliEasyStudy> prenotabili(ActivityHome home) throws Exception {
        // Waits for background work first so the card click happens on a settled fragment, with
        // the top card opening the bookable lessons and the bottom card the bookings.
        waitForBackground();
        currentFragment(home).getView().findViewById(R.id.card_view_top).performClick();
        return start(home, ActivityPrenotabiliEasyStudy.class);
    }

    private ActivityController<ActivityPrenotateEasyLesson> prenotate(ActivityHome home) throws Exception {
        waitForBackground();
        currentFragment(home).getView().findViewById(R.id.card_view_bottom).performClick();
        return start(home, ActivityPrenotateEasyLesson.class);
    }

    /**
     * Consumes the intent of the last activity started from from, fails if it names another class,
     * then creates, starts and resumes that activity and idles.
     */
    private <T extends Activity> ActivityController<T> start(Activity from, Class<T> type) {
        Intent i = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), i.getComponent().getClassName());
        ActivityController<T> c = Robolectric.buildActivity(type, i).setup();
        idle();
        return c;
    }

    private RecyclerView lista(Activity a, int n) throws Exception {
        return righe((RecyclerView) a.findViewById(R.id.my_recycler_view), n);
    }

    /** Waits for n rows and lays them out. */
    private RecyclerView righe(final RecyclerView rv, final int n) throws Exception {
        waitUntil(() -> rv.getAdapter() != null && rv.getAdapter().getItemCount() == n);
        // RecyclerView creates no child views until it is measured and laid out, and without this
        // step righe(rv, text) would find no rows.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 4000);
        return rv;
    }

    /** The rows with the text in their room or state (or name). */
    private static View[] righe(RecyclerView rv, String testo) {
        java.util.List<View> out = new java.util.ArrayList<>();
        for (int i = 0; i < rv.getChildCount(); i++) {
            View v = rv.getChildAt(i);
            if (text(v, R.id.text_aula).startsWith(testo + " [") || text(v, R.id.text_stato).startsWith(testo) || text(v, R.id.text_nome).equals(testo))
                out.add(v);
        }
        return out.toArray(new View[0]);
    }

    private static View riga(RecyclerView rv, String testo) {
        View[] r = righe(rv, testo);
        // Exactly one row must match, and the message names the text searched.
        assertEquals("rows " + testo, 1, r.length);
        return r[0];
    }

    /** The positive button of the confirmation, then the answer of the service. */
    private void conferma() throws Exception {
        // The confirmation is kept so that the wait below can tell the result dialog from it.
        final Dialog d = ShadowDialog.getLatestDialog();
        ((AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The result dialog is recognised as a new dialog that has a title view.
        waitUntil(() -> ShadowDialog.getLatestDialog() != d && ShadowDialog.getLatestDialog().findViewById(R.id.textView_title) != null);
    }

    private static String feedback() {
        return text(ShadowDialog.getLatestDialog().findViewById(R.id.textView_title));
    }

    private static String text(View parent, int id) {
        return text(parent.findViewById(id));
    }

    private static String text(View v) {
        return ((TextView) v).getText().toString();
    }

    /** The status of a GET to the EasyLesson service with the user's hash. */
    private int get(String servizio, String cf) throws Exception {
        UtenteLoggato u = new UtenteLoggato();
        u.setCodiceFiscale(cf);
        u.setHash();
        // The service path is appended to the base URL string.
        HttpURLConnection c = (HttpURLConnection) new URL(context.getString(R.string.url_easy_lesson) + servizio).openConnection();
        c.setRequestProperty("Authorizations", u.getHash());
        return c.getResponseCode();
    }

    /** A call to the EasyLesson service from another student's phone. */
    private String post(String servizio, UtenteLoggato u, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(context.getString(R.string.url_easy_lesson) + servizio).openConnection();
        c.setRequestMethod("POST");
        c.setRequestProperty("Authorizations", u.getHash());
        c.setDoOutput(true);
        OutputStream out = c.getOutputStream();
        out.write(body.getBytes("UTF-8"));
        out.close();
        return new String(readAll(c), "UTF-8");
    }

    private static byte[] readAll(HttpURLConnection c) throws Exception {
        java.io.InputStream in = c.getInputStream();
        java.io.ByteArrayOutputStream b = new java.io.ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        // Reads in 4096-byte chunks until read returns -1 at the end of the stream.
        for (int n; (n = in.read(buf)) > 0; ) b.write(buf, 0, n);
        in.close();
        return b.toByteArray();
    }
}
