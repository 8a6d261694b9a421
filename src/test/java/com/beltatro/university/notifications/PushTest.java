/*
 * Shared setup for the notification tests. Before each test the StandInServer is restarted, and
 * storeProfile can save a student's timetable profile through Store so the student's message list
 * reflects those teachings. apriLista opens the list from the drawer and hands over to lista.
 * lista waits for background work, checks that the current fragment is FragmentListaNotifiche, and
 * forces a fixed layout so the rows have view holders. riga, titolo and titoli then read rows by
 * adapter position, and dettaglio builds the detail activity that a row tap started.
 */
package com.beltatro.university.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.beltatro.university.AppTest;
import com.beltatro.university.R;
import com.beltatro.university.activity.ActivityDettagliNotifica;
import com.beltatro.university.activity.ActivityHome;
import com.beltatro.university.activity.FragmentListaNotifiche;
import com.beltatro.university.model.Insegnamento;
import com.beltatro.university.model.OrarioNew;
import com.beltatro.university.store.Store;

import org.junit.Before;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import standin.StandInServer;

/** What the push tests share: a student's saved profile and the message list on screen. */
public abstract class PushTest extends AppTest {

    /** The push server as its data file has it, whatever an earlier test sent. */
    @Before
    public void pushServerFromItsData() {
        // Restarting before every test keeps messages sent by one test, such as a teacher's send,
        // out of the next test's list.
        StandInServer.restart();
    }

    /**
     * Titles that come from the server's data; FISICA is the one a student holding ING002 already
     * sees before any teacher sends a message.
     */
    static final String FISICA = "Esercitazione di Fisica";
    static final String ANALISI = "Lezione di Analisi I spostata";

    /** A student's saved timetable profile holding these teachings. */
    static void storeProfile(Context context, String... codici) {
        OrarioNew orario = new OrarioNew();
        orario.setCds_codice("INF");
        orario.setPd_id("101");
        orario.setAnnoAccademico("2026/2027");
        // Each code serves as code, app code and name, marked shown, under one faculty and year;
        // calling with no codes stores a profile with no teachings.
        for (String codice : codici) {
            Insegnamento i = new Insegnamento();
            i.setCodice(codice);
            i.setCodice_app(codice);
            i.setName(codice);
            i.setShow(true);
            i.facolta = "Ingegneria";
            i.anno = "1";
            orario.insegnamenti.add(i);
        }
        // Store.storeOrariNew takes a list of profiles, which here holds exactly this one.
        ArrayList<OrarioNew> orari = new ArrayList<OrarioNew>();
        orari.add(orario);
        Store.storeOrariNew(orari, context);
    }

    /** The message list on screen once its own download has ended, laid out. */
    RecyclerView lista(ActivityHome home) throws Exception {
        // Waiting first lets the list's download finish, so the adapter has its final count before
        // layout.
        waitForBackground();
        Fragment fragment = currentFragment(home);
        assertTrue(String.valueOf(fragment), fragment instanceof FragmentListaNotifiche);
        RecyclerView rv = (RecyclerView) fragment.getView().findViewById(R.id.my_recycler_view);
        // A RecyclerView creates view holders only once measured and laid out, so the fixed 480 by
        // 1600 frame gives the rows room to exist.
        rv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 480, 1600);
        return rv;
    }

    static View riga(RecyclerView rv, int position) {
        // Only works for positions that lista laid out; a row with no holder gives null, and
        // reading itemView then throws.
        return rv.findViewHolderForAdapterPosition(position).itemView;
    }

    static TextView titolo(RecyclerView rv, int position) {
        return (TextView) riga(rv, position).findViewById(R.id.titolo);
    }

    static List<String> titoli(RecyclerView rv) {
        List<String> titoli = new ArrayList<String>();
        // Reads every adapter position in order, so the titles follow the list's display order.
        for (int i = 0; i < rv.getAdapter().getItemCount(); i++) titoli.add(titolo(rv, i).getText().toString());
        return titoli;
    }

    /** The message detail that a tap on a row of the list opened, once its text has arrived. */
    ActivityDettagliNotifica dettaglio(ActivityHome home) throws Exception {
        // Takes the next started intent, so this must run right after the row tap, before anything
        // else starts an activity.
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(ActivityDettagliNotifica.class.getName(), intent.getComponent().getClassName());
        ActivityDettagliNotifica detail = Robolectric.buildActivity(ActivityDettagliNotifica.class, intent).setup().get();
        final TextView testo = (TextView) detail.findViewById(R.id.text_view_notifica);
        // The detail text arrives after setup, so the wait polls until the TextView is not empty.
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return testo.getText().length() > 0;
            }
        });
        return detail;
    }

    RecyclerView apriLista(ActivityHome home) throws Exception {
        openDrawerItem(home, R.id.button_notifiche);
        return lista(home);
    }
}
