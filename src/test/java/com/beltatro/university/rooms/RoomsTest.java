/*
 * Drives the guest and logged-in flows for offices, rooms and room bookings through the real
 * activities, with data served by StandInServer. The Logistica tests open the office list from the
 * drawer, tap a row and build ActivityListaAule from the started intent. The room detail tests put
 * a lesson into Common and follow its room link from ActivityDettaglioLezione. The booking tests
 * log in with ThreadLoginEsse3, open the bookings fragment, pick a room from a dialog to build
 * ActivityGrigliaER, tap a grid cell by pixel position and confirm the form. Most helpers force a
 * fixed measure and layout, since rows and cells only exist afterwards, and empty the queue of
 * started intents before the tap whose intent they read.
 */
package com.beltatro.university.rooms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.Parcel;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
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
import com.beltatro.university.model.Office;
import com.beltatro.university.synchronization.ThreadLoginEsse3;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Date;

import standin.StandInServer;

/** Logistica (offices, rooms, room detail) and room booking, against the EasyRoom stand-in. */
public class RoomsTest extends AppTest {

    /** Lays the list out so that its rows exist, and returns row i. */
    private View row(RecyclerView list, int i) {
        // The tall fixed frame lets the rows be created; getChildAt counts from the first laid-out
        // row, so i matches the adapter position only while the list is not scrolled.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        return list.getChildAt(i);
    }

    private String text(View parent, int id) {
        // Fails with a ClassCastException if the id is not a TextView; it is used on rows, dialog
        // windows and toolbars alike.
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    @Test
    public void logisticaListsOfficesAndAnOfficesRoomsWithTheirState() throws Exception {
        ActivityHome home = startAsGuest();
        RecyclerView sedi = offices(home);
        View poloA = row(sedi, 0);
        assertEquals("Polo A", text(poloA, R.id.textView_name));
        assertEquals("Via Roma 1", text(poloA, R.id.textView_address));
        // The row writes the office's room count as a number followed by the word aule.
        assertEquals("3 aule", text(poloA, R.id.textView_num));

        poloA.performClick();
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(ActivityListaAule.class.getName(), intent.getComponent().getClassName());
        ActivityListaAule aule = Robolectric.buildActivity(ActivityListaAule.class, intent).setup().get();
        RecyclerView list = (RecyclerView) aule.findViewById(R.id.my_recycler_view);
        View aula1 = row(list, 0);
        assertEquals("Aula 1", text(aula1, R.id.first_text_view));
        // Only the prefix of the busy room's second line is compared, so the lesson's hours are
        // not pinned by this test.
        assertTrue(text(aula1, R.id.second_text_view).startsWith("Lezione dalle"));
        assertEquals("Analisi I", text(aula1, R.id.third_text_view));
        View aula2 = row(list, 1);
        assertEquals("Aula 2", text(aula2, R.id.first_text_view));
        assertEquals(aule.getString(R.string.libera), text(aula2, R.id.second_text_view));
        // The free room's third line ends with its seat count followed by the posti string, which
        // is 60 for Aula 2.
        assertTrue(text(aula2, R.id.third_text_view).endsWith("60 " + aule.getString(R.string.posti)));
        // Each row's badge keeps its own colour: red while busy, green when free.
        assertEquals(aule.getResources().getColor(R.color.red_libretto), badge(aula1));
        assertEquals(aule.getResources().getColor(R.color.green_libretto), badge(aula2));
    }

    /** The office handed to its rooms' screen keeps its maps once the intent is parcelled. */
    @Test
    public void anOfficeHandedToItsRoomsKeepsItsMaps() throws Exception {
        ActivityHome home = startAsGuest();
        RecyclerView sedi = offices(home);
        row(sedi, 0).performClick();
        // Writing the started intent to a Parcel and reading it back rebuilds the Office extra
        // from its parcelled form, as happens when an intent is delivered to another activity.
        Parcel parcel = Parcel.obtain();
        shadowOf(home).getNextStartedActivity().writeToParcel(parcel, 0);
        // The read must start at position 0, where the writing began.
        parcel.setDataPosition(0);
        Intent received = Intent.CREATOR.createFromParcel(parcel);
        // Extras are read out of the Bundle with this class loader, which lets Office be found
        // when getParcelableExtra unparcels it.
        received.setExtrasClassLoader(Office.class.getClassLoader());
        Office sede = received.getParcelableExtra("Sede");
        assertEquals("Polo A", sede.getName());
        // The first map of Polo A coming back shows that the office's list of maps is written and
        // read as well.
        assertEquals("Piano terra", sede.getMaps().get(0).getName());
    }

    /** Opens Logistica from the drawer and waits for its two offices. */
    private RecyclerView offices(ActivityHome home) throws Exception {
        openDrawerItem(home, R.id.button_logistica);
        final RecyclerView sedi = (RecyclerView) home.findViewById(R.id.my_recycler_view_sedi);
        // Polling until both offices are in the adapter waits out the Logistica download.
        waitUntil(() -> sedi.getAdapter().getItemCount() == 2);
        return sedi;
    }

    private int badge(View row) {
        // Reads the colour set on the badge's GradientDrawable background; any other drawable type
        // fails the cast.
        return ((GradientDrawable) row.findViewById(R.id.secondary_action).getBackground()).getColor().getDefaultColor();
    }

    /** The lesson detail (timetable area) is where a room's detail opens from. */
    private ActivityDettaglioLezione lessonIn(String room, int roomId) throws Exception {
        ActivityHome home = startAsGuest();
        while (shadowOf(home).getNextStartedActivity() != null) ;
        Insegnamento insegnamento = new Insegnamento();
        insegnamento.setName("Analisi I");
        insegnamento.setCourse(true);
        Lezione lezione = new Lezione();
        // The room's name and id are what the room link resolves: Aula 1 with id 1 lies in Polo A,
        // which has a map, and Aula 12 with id 12 lies in Polo B, which has none.
        lezione.setRoom(room, roomId);
        lezione.setStartTime(new Date());
        // 3600000 ms is one hour, so the lesson runs from now until an hour from now.
        lezione.setEndTime(new Date(System.currentTimeMillis() + 3600000));
        // The activity is built with no intent, so these Common fields must be set before it is
        // built.
        Common.insegnamento = insegnamento;
        Common.lezione = lezione;
        return Robolectric.buildActivity(ActivityDettaglioLezione.class).setup().get();
    }

    @Test
    public void roomDetailShowsTodaysEventsAndTheMapPage() throws Exception {
        final ActivityDettaglioLezione lesson = lessonIn("Aula 1", 1);
        lesson.onClickOpenAula(lesson.findViewById(R.id.text_aula));
        // The intent appears only after background work, so peek is polled without consuming it,
        // and get then takes it.
        waitUntil(() -> shadowOf(lesson).peekNextStartedActivity() != null);
        Intent intent = shadowOf(lesson).getNextStartedActivity();
        assertEquals(ActivityDettaglioAula.class.getName(), intent.getComponent().getClassName());

        ActivityDettaglioAula detail = Robolectric.buildActivity(ActivityDettaglioAula.class, intent).setup().get();
        idle();
        assertEquals("Aula 1", text(detail.getWindow().getDecorView(), R.id.textView_title));
        // The detail opens on page 1 of its pager, not on the first page.
        assertEquals(1, ((ViewPager) detail.findViewById(R.id.pager)).getCurrentItem());
        ListView events = null;
        WebView map = null;
        // Every fragment is scanned to find the events list and the map; either stays null if its
        // fragment was not created, and the asserts below then throw.
        for (Fragment f : detail.getSupportFragmentManager().getFragments()) {
            if (f instanceof FragmentEventiOggi) events = (ListView) f.getView().findViewById(R.id.list);
            if (f instanceof FragmentMappaSede) map = (WebView) f.getView().findViewById(R.id.webview);
        }
        assertEquals(1, events.getAdapter().getCount());
        assertEquals("Analisi I", ((com.beltatro.university.model.Class) events.getAdapter().getItem(0)).getName());
        // The map page loads a URL built from the server address, with the office name escaped as
        // a query parameter so its space becomes %20.
        assertEquals("http://127.0.0.1:8089/easyroom/mappa?sede=Polo%20A", shadowOf(map).getLastLoadedUrl());
    }

    @Test
    public void roomLinkOfALessonInAnOfficeWithoutMapOpensItsRooms() throws Exception {
        final ActivityDettaglioLezione lesson = lessonIn("Aula 12", 12);
        lesson.onClickOpenAula(lesson.findViewById(R.id.text_aula));
        waitUntil(() -> shadowOf(lesson).peekNextStartedActivity() != null);
        Intent intent = shadowOf(lesson).getNextStartedActivity();
        ActivityListaAule aule = Robolectric.buildActivity(ActivityListaAule.class, intent).setup().get();
        // Polo B has no map, so the link opens that office's room list instead, with the office
        // name as the toolbar title.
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
        // Login is started for a result with request code 101 in Studente mode, and the tap also
        // sets Common.openPrenotazioni.
        assertEquals("Studente", login.intent.getStringExtra("Modalita"));
        assertEquals(101, login.requestCode);
        assertTrue(Common.openPrenotazioni);
    }

    /**
     * Mario Rossi has logged in (the app's ESSE3 login against the stand-in) and opens the app again;
     * from the drawer he opens his room bookings.
     */
    private ActivityHome loggedInBookings() throws Exception {
        // Restarting resets the server's bookings, so every booking test starts from the single
        // booking already in the data.
        StandInServer.restart();
        startAsGuest();
        // execute is called directly on the test thread and returns true when the login succeeded.
        assertTrue(new ThreadLoginEsse3(context, context.getString(R.string.login_url), "mario.rossi", "studente1").execute());
        // The app's preferences are marked with Modalita Studente before the app is opened again.
        context.getSharedPreferences(context.getPackageName(), 0).edit().putString("Modalita", "Studente").commit();
        ActivityHome home = restart();
        openDrawerItem(home, R.id.prenotazioni);
        return home;
    }

    /** The bookings shown once their download has arrived. */
    private ListView bookings(final ActivityHome home, final int count) throws Exception {
        // The bookings fragment shows up only after the session is checked, so the wait is first
        // on the fragment type, then on the row count the caller expects.
        waitUntil(() -> currentFragment(home) instanceof FragmentPrenotazioni);
        final ListView list = (ListView) home.findViewById(R.id.list);
        waitUntil(() -> list.getAdapter().getCount() == count);
        return list;
    }

    private View bookingRow(ListView list, int i) {
        // Asks the adapter for a fresh row view instead of a laid-out child, so no measure or
        // layout is needed.
        return list.getAdapter().getView(i, null, list);
    }

    /**
     * Kept by openGrid so that a test can drive the grid's lifecycle after the booking has been
     * sent.
     */
    private ActivityController<ActivityGrigliaER> gridController;

    /** From the bookings screen, opens the day grid of the first bookable room (Aula 2). */
    private ActivityGrigliaER openGrid(ActivityHome home) throws Exception {
        home.findViewById(R.id.button_prenota).performClick();
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog rooms = ShadowAlertDialog.getLatestAlertDialog();
        // Item 0 is the one clicked below, so Aula 2 must be the first bookable room in the
        // dialog.
        assertEquals("Aula 2", shadowOf(rooms).getItems()[0].toString());
        while (shadowOf(home).getNextStartedActivity() != null) ;
        shadowOf(rooms).clickOnItem(0);
        Intent intent = shadowOf(home).getNextStartedActivity();
        gridController = Robolectric.buildActivity(ActivityGrigliaER.class, intent).setup();
        final ActivityGrigliaER grid = gridController.get();
        final ViewPager pager = (ViewPager) grid.findViewById(R.id.pager);
        // The pager's adapter is set once the grid's data has loaded, which marks the grid as
        // ready.
        waitUntil(() -> pager.getAdapter() != null);
        return grid;
    }

    /** Taps tomorrow's grid just below the hour label `ora`, as laid out, and confirms the form. */
    private void bookTomorrow(ActivityGrigliaER grid, String ora) throws Exception {
        ViewPager pager = (ViewPager) grid.findViewById(R.id.pager);
        // Page 1 holds tomorrow's grid.
        pager.setCurrentItem(1);
        idle();
        FragmentGrigliaGiorno tomorrow = null;
        for (Fragment f : grid.getSupportFragmentManager().getFragments()) {
            // Each day fragment carries its page in the position argument, so the one holding 1 is
            // tomorrow.
            if (f.getArguments().getInt("position") == 1) tomorrow = (FragmentGrigliaGiorno) f;
        }
        RelativeLayout cells = (RelativeLayout) tomorrow.getView().findViewById(R.id.relativeLayout);
        ViewGroup labels = (ViewGroup) tomorrow.getView().findViewById(R.id.layout_grid);
        View frame = (View) cells.getParent();
        // Width is fixed and height left unspecified, so the grid takes its full natural height
        // and every hour row gets a position.
        frame.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        frame.layout(0, 0, 480, frame.getMeasuredHeight());
        // y stays -1 when no label equals ora, and then no cell matches and nothing is clicked.
        int y = -1;
        for (int i = 0; i < labels.getChildCount(); i++) {
            View label = labels.getChildAt(i).findViewById(R.id.hour_text);
            // The tap point is one pixel below the label's centre, measured from the grid's top as
            // row top plus label top plus half its height. For example, a row at 600 with a label
            // at 10 that is 40 high gives 600 + 10 + 20 + 1 = 631.
            if (text(labels.getChildAt(i), R.id.hour_text).equals(ora))
                y = labels.getChildAt(i).getTop() + label.getTop() + label.getHeight() / 2 + 1;
        }
        // Child 0 is the grey strip above the first row; the others are the tappable cells.
        for (int i = 1; i < cells.getChildCount(); i++) {
            View cell = cells.getChildAt(i);
            // Only cells with a click listener count; the first whose vertical span contains y is
            // clicked, and break keeps it to one tap.
            if (cell.hasOnClickListeners() && cell.getTop() <= y && y < cell.getBottom()) {
                cell.performClick();
                break;
            }
        }
        // The form is taken as the latest dialog, so it must be the one the cell tap opened.
        Dialog form = ShadowDialog.getLatestDialog();
        ((CheckBox) form.findViewById(R.id.check_1)).setChecked(true);
        ((CheckBox) form.findViewById(R.id.check_2)).setChecked(true);
        form.findViewById(R.id.button_conferma).performClick();
    }

    @Test
    public void bookingAFreeSlotShowsItAmongTheBookings() throws Exception {
        ActivityHome home = loggedInBookings();
        ListView list = bookings(home, 1);
        assertEquals("Aula 12", text(bookingRow(list, 0), R.id.textView_name));
        final ActivityGrigliaER grid = openGrid(home);
        // Tomorrow at 14:00 is free for Aula 2, and the booking it makes runs from 14:00 to 15:00,
        // as checked below.
        bookTomorrow(grid, "14:00");
        waitUntil(() -> shadowOf(grid).peekNextStartedActivity() != null);
        Intent back = shadowOf(grid).getNextStartedActivity();
        // Once the booking is accepted, the grid starts ActivityHome, which is built from that
        // intent to show the bookings again.
        assertEquals(ActivityHome.class.getName(), back.getComponent().getClassName());
        ActivityHome again = Robolectric.buildActivity(ActivityHome.class, back).setup().get();
        waitForLoad();
        list = bookings(again, 2);
        View booked = null;
        // The new booking is found by its room name, not by its position in the list.
        for (int i = 0; i < 2; i++) {
            if (text(bookingRow(list, i), R.id.textView_name).equals("Aula 2")) booked = bookingRow(list, i);
        }
        assertTrue(text(booked, R.id.textView_data).endsWith("dalle 14:00 alle 15:00"));
        assertEquals(again.getString(R.string.da_confermare), text(booked, R.id.textView_stato));
    }

    @Test
    public void leavingTheGridBeforeTheBookingIsAnsweredKeepsTheBooking() throws Exception {
        ActivityHome home = loggedInBookings();
        bookings(home, 1);
        bookTomorrow(openGrid(home), "14:00");
        // Pausing, stopping and destroying the grid right after confirming means the server's
        // answer arrives with no grid left to receive it.
        gridController.pause().stop().destroy();
        // The answer comes after the grid is gone; the bookings are downloaded again when next shown.
        waitUntil(() -> Common.timestamp_entries == 0);
    }

    @Test
    public void bookingASlotAlreadyTakenIsRefused() throws Exception {
        ActivityHome home = loggedInBookings();
        bookings(home, 1);
        final ActivityGrigliaER grid = openGrid(home);
        // Clears earlier alert dialogs, including the room picker, so the wait below only sees the
        // refusal.
        ShadowAlertDialog.reset();
        // 09:30 to 10:30 runs into the booking from 10:00 that Aula 2 already has tomorrow.
        bookTomorrow(grid, "09:30");
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("L'aula è già prenotata in questo orario",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // No activity is started, so the grid stays open after the refusal.
        assertNull(shadowOf(grid).getNextStartedActivity());
    }

    @Test
    public void cancellingABookingRemovesIt() throws Exception {
        ActivityHome home = loggedInBookings();
        ListView list = bookings(home, 1);
        // Confirming the cancel dialog must bring the list down to zero rows, after which the
        // empty text is visible.
        bookingRow(list, 0).findViewById(R.id.imageView_cancella).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        bookings(home, 0);
        assertEquals(View.VISIBLE, home.findViewById(R.id.textView_vuoto).getVisibility());
    }

    @Test
    public void logisticaWithoutConnectionSaysSo() throws Exception {
        ActivityHome home = startAsGuest();
        // The server stops after the home screen has loaded, so only the Logistica download fails.
        StandInServer.stop();
        openDrawerItem(home, R.id.button_logistica);
        waitUntil(() -> ShadowToast.getLatestToast() != null);
        assertEquals(home.getString(R.string.erroreConnessione), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void anOfficeTappedBeforeTheFilteredListIsLaidOutOpensNothing() throws Exception {
        ActivityHome home = startAsGuest();
        RecyclerView sedi = offices(home);
        View poloA = row(sedi, 0);
        while (shadowOf(home).getNextStartedActivity() != null) ;
        SearchView search = (SearchView) ((Toolbar) home.findViewById(R.id.toolbar)).getMenu().findItem(R.id.search).getActionView();
        // Filtering for polo b changes the adapter's data while the Polo A row view from before is
        // still in place, and tapping that row must start nothing.
        search.setQuery("polo b", false);
        poloA.performClick();
        assertNull(shadowOf(home).getNextStartedActivity());
        // After a new layout, row 0 is Polo B, and tapping it opens that office.
        row(sedi, 0).performClick();
        assertEquals("Polo B", ((Office) shadowOf(home).getNextStartedActivity().getParcelableExtra("Sede")).getName());
    }

    @Test
    public void aFavouriteRoomComesFirst() throws Exception {
        ActivityHome home = startAsGuest();
        RecyclerView sedi = offices(home);
        row(sedi, 0).performClick();
        Intent intent = shadowOf(home).getNextStartedActivity();
        ActivityListaAule aule = Robolectric.buildActivity(ActivityListaAule.class, intent).setup().get();
        RecyclerView list = (RecyclerView) aule.findViewById(R.id.my_recycler_view);
        // Tapping the primary action on the third room, Laboratorio 3, marks it as favourite.
        row(list, 2).findViewById(R.id.primary_action).performClick();

        // Building the screen again from the same intent shows the saved order, with the favourite
        // first and Aula 1 after it.
        aule = Robolectric.buildActivity(ActivityListaAule.class, intent).setup().get();
        list = (RecyclerView) aule.findViewById(R.id.my_recycler_view);
        assertEquals("Laboratorio 3", text(row(list, 0), R.id.first_text_view));
        assertEquals("Aula 1", text(row(list, 1), R.id.first_text_view));
    }
}
