/*
 * Robolectric tests drive the teacher directory, the initials grid, teacher cards, a lesson's
 * teacher link, notices and a signed-in teacher's agenda through the app's real activities and
 * fragments, using data served by StandInServer. Tests start from a guest or signed-in
 * ActivityHome provided by AppTest. They click through the screens, then build the activity each
 * click asked for from the Intent the shadow recorded. Downloads finish off the main thread, so
 * checks poll with waitUntil or flush the main looper with idle. Tests that stop StandInServer to
 * provoke connection errors start it again in a finally block. Shared state lives in static fields
 * of Common, which tests set before opening a screen or read afterwards.
 */
package com.beltatro.university.teachers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.beltatro.university.AppTest;
import com.beltatro.university.Common;
import com.beltatro.university.R;
import com.beltatro.university.activity.ActivityDettaglioAvviso;
import com.beltatro.university.activity.ActivityDettaglioDocente;
import com.beltatro.university.activity.ActivityDettaglioLezione;
import com.beltatro.university.activity.ActivityHome;
import com.beltatro.university.activity.ActivityLettereRubrica;
import com.beltatro.university.activity.ActivityListLezioniDocente;
import com.beltatro.university.activity.ActivityRubrica;
import com.beltatro.university.activity.ActivitySettimanaDocente;
import com.beltatro.university.activity.FragmentAgendaDocente;
import com.beltatro.university.activity.FragmentImpostazioni;
import com.beltatro.university.activity.FragmentRubrica;
import com.beltatro.university.model.Docente;
import com.beltatro.university.model.Insegnamento;
import com.beltatro.university.model.Lezione;
import com.beltatro.university.model.OrarioNew;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.Callable;

import standin.StandInServer;

public class TeachersTest extends AppTest {

    /**
     * Walks from the drawer's directory into the first teacher's card, then checks the card's
     * header fields and the Intents fired by its phone and mail rows.
     */
    @Test
    public void directoryFromTheDrawerOpensATeachersCard() throws Exception {
        FragmentRubrica rubrica = openDirectory(guest());
        // The list is measured and laid out first; without a layout pass the RecyclerView has no
        // child views and getChildAt would return null.
        RecyclerView list = laidOut(rubrica.getView(), R.id.my_recycler_view_sedi);
        View row = list.getChildAt(0);
        assertEquals("Anna Bianchi", text(row, R.id.textView_name));
        assertEquals("Dipartimento di Fisica", text(row, R.id.textView_address));
        // The row's count line reports how many notices the teacher has.
        assertEquals("2 avvisi disponibili", text(row, R.id.textView_num));
        // The third row belongs to a teacher with no notices, and its count text is empty rather
        // than showing zero.
        assertEquals("", text(list.getChildAt(2), R.id.textView_num));
        // The click only records an Intent on the shadow, so start builds the card from that
        // Intent and runs it to resumed.
        row.performClick();
        ActivityDettaglioDocente card = start(rubrica.getActivity(), ActivityDettaglioDocente.class);
        assertEquals("Anna Bianchi", ((Toolbar) card.findViewById(R.id.toolbar)).getTitle().toString());
        assertEquals("Dipartimento di Fisica", text(card, R.id.textView_dipartimento));
        assertEquals("Mercoledì 15:00-17:00", text(card, R.id.textView_ricevimento));
        // The phone row fires ACTION_DIAL, and the number travels at the end of the Intent's data
        // URI.
        card.findViewById(R.id.layout_telefono).performClick();
        Intent dial = shadowOf(card).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertTrue(dial.getData().toString().endsWith("0521 900002"));
        card.findViewById(R.id.layout_mail).performClick();
        // The mail row starts an Intent that wraps the send Intent under EXTRA_INTENT, as
        // Intent.createChooser does, so the recipient array is read from the inner Intent.
        Intent send = shadowOf(card).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("anna.bianchi@docenti.example.it", send.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
    }

    /**
     * The toolbar's search box filters the directory while the user types, without the query being
     * submitted.
     */
    @Test
    public void theDirectorySearchesByText() throws Exception {
        FragmentRubrica rubrica = openDirectory(guest());
        // The SearchView is the action view of the toolbar menu's search item, so it exists only
        // once the directory has inflated that menu.
        SearchView search = (SearchView) ((Toolbar) rubrica.getActivity().findViewById(R.id.toolbar))
                .getMenu().findItem(R.id.search).getActionView();
        RecyclerView list = laidOut(rubrica.getView(), R.id.my_recycler_view_sedi);
        // With submit set to false only the text-change path runs, and idle lets the filtered
        // result post. The upper-case "GIA" still matches a surname written in mixed case, so
        // matching ignores case.
        search.setQuery("GIA", false);
        idle();
        assertEquals(1, list.getAdapter().getItemCount());
        // The list is laid out again, because the rows from the earlier pass show the unfiltered
        // data.
        assertEquals("Paolo Gialli", text(laidOut(rubrica.getView(), R.id.my_recycler_view_sedi).getChildAt(0), R.id.textView_name));
        // Clearing the query brings back all four teachers.
        search.setQuery("", false);
        idle();
        assertEquals(4, list.getAdapter().getItemCount());
    }

    /**
     * Position 0 of the grid is B, since openInitials has already asserted the order "B G N".
     */
    @Test
    public void theInitialsGridListsOnlyTheTeachersWithThatInitial() throws Exception {
        ActivityLettereRubrica lettere = openInitials(openDirectory(guest()));
        GridView grid = (GridView) lettere.getView().findViewById(R.id.gridview);
        grid.performItemClick(null, 0, 0);
        Intent intent = shadowOf(lettere.getActivity()).getNextStartedActivity();
        // The started Intent carries the initial in lower case under "Iniziale". The 'x' default
        // appears only if that extra is missing.
        assertEquals('b', intent.getCharExtra("Iniziale", 'x'));
        // Two teachers share the initial, and the filtered screen lists them surname first.
        assertEquals("Bianchi Anna, Blu Sara", names(filtered(intent)));
    }

    /**
     * The initials screen has a text search that needs at least three characters. Shorter input
     * shows a toast and opens nothing, while input with no matches still opens the list with its
     * empty-result text.
     */
    @Test
    public void theInitialsScreenSearchesTextOfThreeCharactersOrMore() throws Exception {
        ActivityLettereRubrica lettere = openInitials(openDirectory(guest()));
        View root = lettere.getView();
        ((EditText) root.findViewById(R.id.search_edittext_cerca)).setText("ne");
        root.findViewById(R.id.search_button).performClick();
        assertEquals("Scrivi almeno tre caratteri", ShadowToast.getTextOfLatestToast());
        // The two-letter query must not start any activity.
        assertNull(shadowOf(lettere.getActivity()).getNextStartedActivity());
        ((EditText) root.findViewById(R.id.search_edittext_cerca)).setText("ner");
        root.findViewById(R.id.search_button).performClick();
        assertEquals("Neri Luca", names(filtered(shadowOf(lettere.getActivity()).getNextStartedActivity())));
        ((EditText) root.findViewById(R.id.search_edittext_cerca)).setText("xyz");
        root.findViewById(R.id.search_button).performClick();
        ActivityRubrica none = filtered(shadowOf(lettere.getActivity()).getNextStartedActivity());
        assertEquals("", names(none));
        // The no-result text is revealed by giving it a height, not by changing its visibility, so
        // the check is on the layout height.
        assertTrue(none.findViewById(R.id.textView_no_result).getLayoutParams().height != 0);
    }

    /**
     * ActivityRubrica shows a wait dialog while it downloads. Stopping and restarting the activity
     * mid-download must still leave every dialog closed once the list arrives.
     */
    @Test
    public void leavingTheDirectoryDuringItsDownloadLeavesNoWaitDialog() throws Exception {
        guest();
        ActivityController<ActivityRubrica> controller = Robolectric.buildActivity(ActivityRubrica.class,
                new Intent(context, ActivityRubrica.class).putExtra("Iniziale", 'b')).create().start();
        // This is the dialog shown during create and start, captured before the lifecycle moves
        // on.
        Dialog attesa = ShadowDialog.getLatestDialog();
        // The stop, restart and resume run while the download started in create is still running.
        final ActivityRubrica rubrica = controller.stop().restart().resume().get();
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                AbsListView list = (AbsListView) rubrica.findViewById(R.id.listView_docenti);
                // The list holds the two teachers with initial b once the download completes.
                return list.getAdapter() != null && list.getAdapter().getCount() == 2;
            }
        });
        // Both the first dialog and any dialog shown on restart must be dismissed.
        assertFalse(attesa.isShowing());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Bianchi Anna, Blu Sara", names(rubrica));
    }

    /**
     * A card opened with only a "Matricola" extra downloads the teacher itself, puts the title in
     * the toolbar and stores the teacher in Common.docente.
     */
    @Test
    public void aTeacherOpenedByMatricolaIsDownloadedFirst() throws Exception {
        guest();
        final ActivityDettaglioDocente card = Robolectric.buildActivity(ActivityDettaglioDocente.class,
                new Intent(context, ActivityDettaglioDocente.class).putExtra("Matricola", "D003")).setup().get();
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                // String.valueOf guards against a null title while the download is still running.
                return "Paolo Gialli".equals(String.valueOf(((Toolbar) card.findViewById(R.id.toolbar)).getTitle()));
            }
        });
        assertEquals("Dipartimento di Ingegneria dell'Informazione", text(card, R.id.textView_dipartimento));
        assertEquals("D003", Common.docente.getmatricola());
        ((ViewPager) card.findViewById(R.id.viewpager)).setCurrentItem(2);
        idle();
        assertEquals(View.VISIBLE, card.findViewById(R.id.textView_nessun_avviso).getVisibility());
    }

    /**
     * An identifier the server does not know makes the card show a toast and finish.
     */
    @Test
    public void anUnknownMatricolaClosesWithAMessage() throws Exception {
        guest();
        final ActivityDettaglioDocente card = Robolectric.buildActivity(ActivityDettaglioDocente.class,
                new Intent(context, ActivityDettaglioDocente.class).putExtra("Matricola", "D999")).setup().get();
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return card.isFinishing();
            }
        });
        assertEquals("Docente non trovato", ShadowToast.getTextOfLatestToast());
    }

    /**
     * In the lesson screen, the teacher's name is a link that looks the teacher up in the
     * directory and opens the card.
     */
    @Test
    public void aLessonsTeacherLinkOpensTheTeacher() throws Exception {
        guest();
        final ActivityDettaglioLezione lezione = lessonOf("D002", "Bianchi");
        ((View) findText(lezione.findViewById(R.id.layout), "Prof. Anna Bianchi").getParent()).performClick();
        // The lookup is asynchronous, so the test waits until some activity has been started.
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(lezione).peekNextStartedActivity() != null;
            }
        });
        Intent intent = shadowOf(lezione).getNextStartedActivity();
        assertEquals(ActivityDettaglioDocente.class.getName(), intent.getComponent().getClassName());
        // The mail address is not set by course(), so its presence shows the card received the
        // directory's downloaded teacher and not the lesson's partial one.
        assertEquals("anna.bianchi@docenti.example.it", ((Docente) intent.getSerializableExtra("Docente")).getMail1());
    }

    /**
     * A failed room download must leave no wait dialog behind and must not break the teacher link
     * that is used afterwards.
     */
    @Test
    public void aLessonsTeacherLinkWorksAfterItsRoomCouldNotBeLoaded() throws Exception {
        guest();
        final ActivityDettaglioLezione lezione = lessonOf("D002", "Bianchi");
        // Stopping the server makes the room lookup fail with the connection-error toast. The
        // finally block restarts the server before the teacher link runs and before any later
        // test.
        StandInServer.stop();
        try {
            lezione.onClickOpenAula(lezione.findViewById(R.id.text_aula));
            waitUntil(new Callable<Boolean>() {
                public Boolean call() {
                    return "Errore di connessione".equals(ShadowToast.getTextOfLatestToast());
                }
            });
        } finally {
            StandInServer.start();
        }
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        ((View) findText(lezione.findViewById(R.id.layout), "Prof. Anna Bianchi").getParent()).performClick();
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(lezione).peekNextStartedActivity() != null;
            }
        });
        assertEquals(ActivityDettaglioDocente.class.getName(), shadowOf(lezione).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * A teacher missing from the directory gets a toast and a directory filtered by the surname's
     * initial, which here lists the single teacher under N.
     */
    @Test
    public void aLessonsTeacherMissingFromTheDirectoryOpensTheInitial() throws Exception {
        guest();
        final ActivityDettaglioLezione lezione = lessonOf("D998", "Nero");
        ((View) findText(lezione.findViewById(R.id.layout), "Prof. Mario Nero").getParent()).performClick();
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(lezione).peekNextStartedActivity() != null;
            }
        });
        assertEquals("Docente non trovato", ShadowToast.getTextOfLatestToast());
        assertEquals("Neri Luca", names(filtered(shadowOf(lezione).getNextStartedActivity())));
    }

    /**
     * The card's courses page lists only the saved-profile courses that name this teacher.
     */
    @Test
    public void theCardListsTheTeachersCoursesOfTheSavedProfiles() throws Exception {
        ActivityHome home = guest();
        // The profile holds one course taught by this teacher and one with no teacher at all. Only
        // the first course should reach the card's list.
        OrarioNew orario = new OrarioNew();
        orario.addInsegnamentoOrario(course("D002", "Bianchi"));
        Insegnamento altro = new Insegnamento();
        altro.setName("Analisi I");
        orario.addInsegnamentoOrario(altro);
        // The profile is added to Common.state before the directory opens, so the card finds it
        // when it builds its courses page.
        Common.state.addOrario(orario);
        FragmentRubrica rubrica = openDirectory(home);
        laidOut(rubrica.getView(), R.id.my_recycler_view_sedi).getChildAt(0).performClick();
        ActivityDettaglioDocente card = start(rubrica.getActivity(), ActivityDettaglioDocente.class);
        ((ViewPager) card.findViewById(R.id.viewpager)).setCurrentItem(1);
        idle();
        // The courses RecyclerView is looked up under the pager and laid out so its rows exist.
        RecyclerView corsi = laidOut(card.findViewById(R.id.viewpager), R.id.my_recycler_view);
        assertEquals(1, corsi.getAdapter().getItemCount());
        assertEquals("Fisica I", text(corsi.getChildAt(0), R.id.textView_name));
        assertEquals("Prof. Anna Bianchi", text(corsi.getChildAt(0), R.id.textView_docenti));
        // Tapping a course starts a screen that receives the Insegnamento as a serializable extra.
        corsi.getChildAt(0).performClick();
        Intent intent = shadowOf(card).getNextStartedActivity();
        assertEquals("Fisica I", ((Insegnamento) intent.getSerializableExtra("Insegnamento")).getName());
    }

    /**
     * The notices page lists the teacher's two notices. Opening the first one shows its text, its
     * date and a link that opens the URL.
     */
    @Test
    public void aNoticeOpensInFull() throws Exception {
        FragmentRubrica rubrica = openDirectory(guest());
        laidOut(rubrica.getView(), R.id.my_recycler_view_sedi).getChildAt(0).performClick();
        ActivityDettaglioDocente card = start(rubrica.getActivity(), ActivityDettaglioDocente.class);
        ((ViewPager) card.findViewById(R.id.viewpager)).setCurrentItem(2);
        idle();
        AbsListView avvisi = (AbsListView) card.findViewById(R.id.list_avvisi);
        assertEquals(2, avvisi.getAdapter().getCount());
        assertEquals(View.GONE, card.findViewById(R.id.textView_nessun_avviso).getVisibility());
        avvisi.performItemClick(null, 0, 0);
        ActivityDettaglioAvviso avviso = start(card, ActivityDettaglioAvviso.class);
        assertEquals("La lezione di Fisica I di giovedì è sospesa per la prova in itinere.", text(avviso, R.id.Avviso));
        // The notice is expected to be dated the day before the run, so the check is computed at
        // run time. It fixes only the two-digit day prefix and the year suffix, not the month text
        // between them.
        Calendar ieri = Calendar.getInstance();
        ieri.add(Calendar.DAY_OF_MONTH, -1);
        assertTrue(text(avviso, R.id.avviso_da).endsWith(String.valueOf(ieri.get(Calendar.YEAR))));
        assertTrue(text(avviso, R.id.avviso_da).startsWith(String.format("%02d ", ieri.get(Calendar.DAY_OF_MONTH))));
        avviso.findViewById(R.id.LayoutUrl).performClick();
        // The link row starts an Intent whose data string is the notice's URL.
        assertEquals("http://127.0.0.1:8089/links/fisica1", shadowOf(avviso).getNextStartedActivity().getDataString());
    }

    /**
     * A signed-in teacher's agenda offers a week view with one button per day and a list of every
     * lesson.
     */
    @Test
    public void aLoggedInTeachersWeekShowsTheirEvents() throws Exception {
        FragmentAgendaDocente agenda = loginAsTeacher();
        // Common.impegni_docente stays null until the teacher's events have downloaded, and the
        // buttons need them.
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return Common.impegni_docente != null;
            }
        });
        agenda.getView().findViewById(R.id.button_lezioni_settimana).performClick();
        ActivitySettimanaDocente week = start(agenda.getActivity(), ActivitySettimanaDocente.class);
        assertEquals("Eventi della settimana", text(week, R.id.textView1));
        week.findViewById(R.id.button_lun).performClick();
        assertEquals("Fisica I", text(listRow(week, 0), R.id.textView_lezione));
        assertTrue(text(listRow(week, 0), R.id.textView_ore).contains("11:30"));
        // On this screen the field named for the teacher holds the room and building, split by a
        // newline.
        assertEquals("Aula 2\nPolo A", text(listRow(week, 0), R.id.textView_docente));
        week.findViewById(R.id.button_mer).performClick();
        // An event with no room shows the "da definire" placeholder.
        assertEquals("da definire", text(listRow(week, 0), R.id.textView_docente));
        // A row without a type, reused for one with a type, shows the type again.
        View senzaTipo = listRow(week, 0);
        assertEquals(View.GONE, senzaTipo.findViewById(R.id.textView_tipologia).getVisibility());
        week.findViewById(R.id.button_mar).performClick();
        AbsListView list = (AbsListView) week.findViewById(R.id.list);
        // Passing the hidden-type row as convertView for Tuesday's typed event checks that the
        // adapter sets the label's visibility again and does not keep the GONE state.
        View riusata = list.getAdapter().getView(0, senzaTipo, list);
        assertEquals("Laboratorio", text(riusata, R.id.textView_tipologia));
        assertEquals(View.VISIBLE, riusata.findViewById(R.id.textView_tipologia).getVisibility());
        week.findViewById(R.id.button_sab).performClick();
        // Saturday has no events, so the empty-day text is shown.
        assertEquals(View.VISIBLE, week.findViewById(R.id.text).getVisibility());

        agenda.getView().findViewById(R.id.button_lezioni_tutte).performClick();
        ActivityListLezioniDocente all = start(agenda.getActivity(), ActivityListLezioniDocente.class);
        // The full list has eight entries, and each row shows a checkbox.
        assertEquals(8, ((AbsListView) all.findViewById(R.id.list)).getAdapter().getCount());
        assertEquals(View.VISIBLE, listRow(all, 0).findViewById(R.id.checkBox1).getVisibility());
    }

    /**
     * Signing in swaps the drawer's login and logout items, makes Didattica open settings, and
     * keeps the directory working. After restart the teacher's agenda opens again with the same
     * eight lessons.
     */
    @Test
    public void aSignedInTeacherHasTheUniversityAndIsStillSignedInAfterARestart() throws Exception {
        ActivityHome home = (ActivityHome) loginAsTeacher().getActivity();
        Menu drawer = ((NavigationView) home.findViewById(R.id.nav_view)).getMenu();
        assertFalse(drawer.findItem(R.id.button_eseguilogin).isVisible());
        assertTrue(drawer.findItem(R.id.button_eseguilogout).isVisible());
        openDrawerItem(home, R.id.button_didattica);
        assertTrue(String.valueOf(currentFragment(home)), currentFragment(home) instanceof FragmentImpostazioni);
        FragmentRubrica rubrica = openDirectory(home);
        // Activities started from any screen land in the application's shared list, so it is
        // cleared to make the card's Intent the next one taken.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        laidOut(rubrica.getView(), R.id.my_recycler_view_sedi).getChildAt(0).performClick();
        ActivityDettaglioDocente card = start(home, ActivityDettaglioDocente.class);
        assertEquals("Anna Bianchi", ((Toolbar) card.findViewById(R.id.toolbar)).getTitle().toString());

        // restart comes from AppTest. agendaOf asserts that the stored sign-in still leads to the
        // teacher's agenda.
        FragmentAgendaDocente agenda = agendaOf(restart());
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return Common.impegni_docente != null;
            }
        });
        agenda.getView().findViewById(R.id.button_lezioni_tutte).performClick();
        ActivityListLezioniDocente all = start(agenda.getActivity(), ActivityListLezioniDocente.class);
        assertEquals(8, ((AbsListView) all.findViewById(R.id.list)).getAdapter().getCount());
    }

    /**
     * With the server down, a restarted signed-in app shows the connection-error toast and an
     * empty week, instead of failing.
     */
    @Test
    public void withoutTheEventsServiceTheAgendaSaysSoAndTheWeekIsEmpty() throws Exception {
        loginAsTeacher();
        StandInServer.stop();
        try {
            FragmentAgendaDocente agenda = agendaOf(restart());
            waitUntil(new Callable<Boolean>() {
                public Boolean call() {
                    return "Errore di connessione".equals(ShadowToast.getTextOfLatestToast());
                }
            });
            agenda.getView().findViewById(R.id.button_lezioni_settimana).performClick();
            ActivitySettimanaDocente week = start(agenda.getActivity(), ActivitySettimanaDocente.class);
            // The week screen opens anyway and shows its empty text.
            assertEquals(View.VISIBLE, week.findViewById(R.id.text).getVisibility());
        } finally {
            StandInServer.start();
        }
    }

    /**
     * A directory download that fails shows the toast and leaves Common.list_docenti empty. The
     * list must be non-null, or isEmpty would throw.
     */
    @Test
    public void aDirectoryThatCannotBeReachedShowsTheError() throws Exception {
        ActivityHome home = guest();
        StandInServer.stop();
        try {
            openDrawerItem(home, R.id.button_rubrica);
            waitUntil(new Callable<Boolean>() {
                public Boolean call() {
                    return "Errore di connessione".equals(ShadowToast.getTextOfLatestToast());
                }
            });
            assertTrue(Common.list_docenti.isEmpty());
        } finally {
            StandInServer.start();
        }
    }

    // ------------------------------------------------------------------ helpers

    /** The app as a guest, with the activities it started so far already taken. */
    private ActivityHome guest() throws Exception {
        ActivityHome home = startAsGuest();
        // The start-up leaves Intents in the application's started list, and clearing them keeps
        // them from being taken by a later start call.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        return home;
    }

    /** The rows of a list the way the screen lays them out. */
    private RecyclerView laidOut(View root, int id) {
        RecyclerView list = (RecyclerView) root.findViewById(id);
        // The exact 1080 by 1920 specs give the list a fixed size, so layout creates as many rows
        // as fit, and the tests read up to the third.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list;
    }

    /**
     * Opens the directory from the drawer and returns once its adapter holds all four teachers,
     * which the tests treat as the fully downloaded directory.
     */
    private FragmentRubrica openDirectory(ActivityHome home) throws Exception {
        openDrawerItem(home, R.id.button_rubrica);
        final FragmentRubrica rubrica = (FragmentRubrica) currentFragment(home);
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return ((RecyclerView) rubrica.getView().findViewById(R.id.my_recycler_view_sedi)).getAdapter().getItemCount() == 4;
            }
        });
        return rubrica;
    }

    /**
     * Opens the initials screen from the toolbar's letters item, which must be visible, and waits
     * until the grid shows its three initials.
     */
    private ActivityLettereRubrica openInitials(FragmentRubrica rubrica) throws Exception {
        final ActivityHome home = (ActivityHome) rubrica.getActivity();
        assertTrue(((Toolbar) home.findViewById(R.id.toolbar)).getMenu().findItem(R.id.lettere).isVisible());
        shadowOf(home).clickMenuItem(R.id.lettere);
        idle();
        // The initials screen is hosted in the home activity's fragment slot and is cast from
        // there.
        final ActivityLettereRubrica lettere = (ActivityLettereRubrica) currentFragment(home);
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return ((GridView) lettere.getView().findViewById(R.id.gridview)).getAdapter().getCount() == 3;
            }
        });
        GridView grid = (GridView) lettere.getView().findViewById(R.id.gridview);
        // The first three items are concatenated, which also fixes their order as alphabetical.
        assertEquals("B G N", grid.getAdapter().getItem(0) + " " + grid.getAdapter().getItem(1) + " " + grid.getAdapter().getItem(2));
        return lettere;
    }

    /** Builds the ActivityRubrica the intent asks for and waits for its filtered list. */
    private ActivityRubrica filtered(Intent intent) throws Exception {
        // The Intent must target ActivityRubrica, otherwise building from it would test the wrong
        // screen.
        assertEquals(ActivityRubrica.class.getName(), intent.getComponent().getClassName());
        final ActivityRubrica rubrica = Robolectric.buildActivity(ActivityRubrica.class, intent).setup().get();
        // The filter runs on its own thread: every search here keeps fewer than all four teachers.
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                AbsListView list = (AbsListView) rubrica.findViewById(R.id.listView_docenti);
                return list.getAdapter() != null && list.getAdapter().getCount() < 4;
            }
        });
        return rubrica;
    }

    /**
     * Returns the filtered list's row labels in adapter order, joined by ", ". An empty list
     * yields "".
     */
    private String names(ActivityRubrica rubrica) {
        AbsListView list = (AbsListView) rubrica.findViewById(R.id.listView_docenti);
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            names.add(text(list.getAdapter().getView(i, null, list), R.id.textView_cell));
        return String.join(", ", names);
    }

    /** A course with one teacher, as the timetable gives it. */
    private Insegnamento course(String matricola, String cognome) {
        Docente d = new Docente();
        // The first name is picked from the surname so that the lesson screen's "Prof." label
        // matches the exact texts the tests search for. Any surname other than that one gets the
        // other first name.
        d.setNome(cognome.equals("Bianchi") ? "Anna" : "Mario");
        d.setCognome(cognome);
        d.setmatricola(matricola);
        // The teacher is marked as the course holder, and the course is flagged as a course rather
        // than left with defaults.
        d.setTitolare(true);
        Insegnamento ins = new Insegnamento();
        ins.setName("Fisica I");
        ins.setCourse(true);
        ins.addDocente(d);
        return ins;
    }

    /** A lesson of that course, in the lesson's detail screen. */
    private ActivityDettaglioLezione lessonOf(String matricola, String cognome) {
        Insegnamento ins = course(matricola, cognome);
        Lezione l = new Lezione();
        // Room, building and both times are filled in so the detail screen has every field it
        // shows. The start and end times are the same instant.
        l.setRoom("Aula 2", 2);
        l.setSede("Polo A");
        l.setTitolo("");
        l.setStartTime(Calendar.getInstance().getTime());
        l.setEndTime(Calendar.getInstance().getTime());
        // The detail activity is built without an Intent, so the course and lesson reach it
        // through these static fields, which must be set first.
        Common.insegnamento = ins;
        Common.lezione = l;
        return Robolectric.buildActivity(ActivityDettaglioLezione.class).setup().get();
    }

    /** First run: the teacher chooses the teacher login and signs in as anna.bianchi. */
    private FragmentAgendaDocente loginAsTeacher() throws Exception {
        // startAsTeacher in AppTest performs the sign-in with these credentials.
        return agendaOf(startAsTeacher("anna.bianchi", "docente1"));
    }

    /** The teacher's agenda, which the app shows to anna.bianchi once the university is loaded. */
    private FragmentAgendaDocente agendaOf(ActivityHome home) {
        // The signed-in user's identifier must be D002, the same teacher whose card and courses
        // the other tests use.
        assertEquals("D002", Common.userId);
        // The message argument prints the actual fragment when the check fails.
        assertTrue(String.valueOf(currentFragment(home)), currentFragment(home) instanceof FragmentAgendaDocente);
        return (FragmentAgendaDocente) currentFragment(home);
    }

    /**
     * Takes the next started Intent recorded for from, checks that it targets cls, and builds that
     * activity through create, start and resume.
     */
    private <T extends Activity> T start(Activity from, Class<T> cls) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        // A missing Intent fails here with an assertion, instead of a NullPointerException on the
        // next line.
        assertNotNull(intent);
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(cls, intent).setup().get();
        // idle runs the work the new activity posted during setup before the caller inspects it.
        idle();
        return activity;
    }

    private View listRow(Activity a, int position) {
        AbsListView list = (AbsListView) a.findViewById(R.id.list);
        // The row is built with a null convertView, so each call returns a new view for that
        // position.
        return list.getAdapter().getView(position, null, list);
    }

    /**
     * Searches the tree depth first for a TextView whose whole text equals text. It returns the
     * first match in child order, or null if there is none.
     */
    private TextView findText(View root, String text) {
        if (root instanceof TextView && ((TextView) root).getText().toString().equals(text)) return (TextView) root;
        if (root instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) root).getChildCount(); i++) {
                TextView t = findText(((android.view.ViewGroup) root).getChildAt(i), text);
                if (t != null) return t;
            }
        return null;
    }

    /**
     * The view must exist and be a TextView, otherwise this throws a NullPointerException or a
     * ClassCastException.
     */
    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }
}
