package com.beltatro.university.rooms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.beltatro.university.AppTest;
import com.beltatro.university.Common;
import com.beltatro.university.R;
import com.beltatro.university.activity.ActivityDettaglioAula;
import com.beltatro.university.activity.ActivityDettaglioLezione;
import com.beltatro.university.activity.ActivityGrigliaER;
import com.beltatro.university.activity.ActivityHome;
import com.beltatro.university.activity.ActivityListaAule;
import com.beltatro.university.activity.ActivityLoginAll;
import com.beltatro.university.activity.FragmentEventiOggi;
import com.beltatro.university.activity.FragmentGrigliaGiorno;
import com.beltatro.university.activity.FragmentMappaSede;
import com.beltatro.university.activity.FragmentPrenotazioni;
import com.beltatro.university.activity.FragmentPrenotazioniDaLoggare;
import com.beltatro.university.model.Insegnamento;
import com.beltatro.university.model.Lezione;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.Date;

/** Logistica (offices, rooms, room detail) and room booking, against the EasyRoom stand-in. */
public class RoomsTest extends AppTest {

    /** Lays the list out so that its rows exist, and returns row i. */
    private View row(RecyclerView list, int i) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        return list.getChildAt(i);
    }

    private String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    @Test
    public void logisticaListsOfficesAndAnOfficesRoomsWithTheirState() throws Exception {
        ActivityHome home = startAsGuest();
        openDrawerItem(home, R.id.button_logistica);
        final RecyclerView sedi = (RecyclerView) home.findViewById(R.id.my_recycler_view_sedi);
        waitUntil(() -> sedi.getAdapter().getItemCount() == 2);
        View poloA = row(sedi, 0);
        assertEquals("Polo A", text(poloA, R.id.textView_name));
        assertEquals("Via Roma 1", text(poloA, R.id.textView_address));
        assertEquals("3 aule", text(poloA, R.id.textView_num));

        poloA.performClick();
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(ActivityListaAule.class.getName(), intent.getComponent().getClassName());
        ActivityListaAule aule = Robolectric.buildActivity(ActivityListaAule.class, intent).setup().get();
        RecyclerView list = (RecyclerView) aule.findViewById(R.id.my_recycler_view);
        View aula1 = row(list, 0);
        assertEquals("Aula 1", text(aula1, R.id.first_text_view));
        assertTrue(text(aula1, R.id.second_text_view).startsWith("Lezione dalle"));
        assertEquals("Analisi I", text(aula1, R.id.third_text_view));
        View aula2 = row(list, 1);
        assertEquals("Aula 2", text(aula2, R.id.first_text_view));
        assertEquals(aule.getString(R.string.libera), text(aula2, R.id.second_text_view));
        assertTrue(text(aula2, R.id.third_text_view).endsWith("60 " + aule.getString(R.string.posti)));
    }

    /** The lesson detail (timetable area) is where a room's detail opens from. */
    private ActivityDettaglioLezione lessonIn(String room, int roomId) throws Exception {
        startAsGuest();
        Insegnamento insegnamento = new Insegnamento();
        insegnamento.setName("Analisi I");
        insegnamento.setCourse(true);
        Lezione lezione = new Lezione();
        lezione.setRoom(room, roomId);
        lezione.setStartTime(new Date());
        lezione.setEndTime(new Date(System.currentTimeMillis() + 3600000));
        Common.insegnamento = insegnamento;
        Common.lezione = lezione;
        return Robolectric.buildActivity(ActivityDettaglioLezione.class).setup().get();
    }

    @Test
    public void roomDetailShowsTodaysEventsAndTheMapPage() throws Exception {
        final ActivityDettaglioLezione lesson = lessonIn("Aula 1", 1);
        lesson.onClickOpenAula(lesson.findViewById(R.id.text_aula));
        waitUntil(() -> shadowOf(lesson).peekNextStartedActivity() != null);
        Intent intent = shadowOf(lesson).getNextStartedActivity();
        assertEquals(ActivityDettaglioAula.class.getName(), intent.getComponent().getClassName());

        ActivityDettaglioAula detail = Robolectric.buildActivity(ActivityDettaglioAula.class, intent).setup().get();
        idle();
        assertEquals("Aula 1", text(detail.getWindow().getDecorView(), R.id.textView_title));
        assertEquals(1, ((ViewPager) detail.findViewById(R.id.pager)).getCurrentItem());
        ListView events = null;
        WebView map = null;
        for (Fragment f : detail.getSupportFragmentManager().getFragments()) {
            if (f instanceof FragmentEventiOggi) events = (ListView) f.getView().findViewById(R.id.list);
            if (f instanceof FragmentMappaSede) map = (WebView) f.getView().findViewById(R.id.webview);
        }
        assertEquals(1, events.getAdapter().getCount());
        assertEquals("Analisi I", ((com.beltatro.university.model.Class) events.getAdapter().getItem(0)).getName());
        assertEquals("http://127.0.0.1:8089/easyroom/mappa?sede=Polo%20A", shadowOf(map).getLastLoadedUrl());
    }

    @Test
    public void roomLinkOfALessonInAnOfficeWithoutMapOpensItsRooms() throws Exception {
        final ActivityDettaglioLezione lesson = lessonIn("Aula 12", 12);
        lesson.onClickOpenAula(lesson.findViewById(R.id.text_aula));
        waitUntil(() -> shadowOf(lesson).peekNextStartedActivity() != null);
        Intent intent = shadowOf(lesson).getNextStartedActivity();
        ActivityListaAule aule = Robolectric.buildActivity(ActivityListaAule.class, intent).setup().get();
        assertEquals("Polo B", text(aule.findViewById(R.id.toolbar), R.id.product_details_title));
        assertEquals("Aula Magna", text(row((RecyclerView) aule.findViewById(R.id.my_recycler_view), 0), R.id.first_text_view));
    }

    @Test
    public void bookingsWithoutLoginAskToLogIn() throws Exception {
        ActivityHome home = startAsGuest();
        openDrawerItem(home, R.id.prenotazioni);
        assertTrue(currentFragment(home) instanceof FragmentPrenotazioniDaLoggare);
        home.findViewById(R.id.btn_login).performClick();
        ShadowActivity.IntentForResult login = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(ActivityLoginAll.class.getName(), login.intent.getComponent().getClassName());
        assertEquals("Studente", login.intent.getStringExtra("Modalita"));
        assertEquals(101, login.requestCode);
        assertTrue(Common.openPrenotazioni);
    }
}
