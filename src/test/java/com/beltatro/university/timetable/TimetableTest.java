/*
 * Robolectric tests cover timetable profiles from start to finish: building lesson and exam
 * profiles through the course and teaching choice screens, the weekly agenda and its date picker,
 * lesson detail, the list of all teachings, profile deletion and push registration, change reports
 * through a dialog and the background job, calendar export, and reloading without a server. Most
 * tests start from creaProfiloLezioni. It walks the settings screen through course and teaching
 * choice, checks what Store saved, and reopens ActivityHome with the returned Intent until the
 * agenda has downloaded lessons. Results are checked in both Common.state and Store. A test that
 * edits a served data file or stops StandInServer restores it in a finally block.
 */
package com.beltatro.university.timetable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.CalendarContract;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.AppCompatSpinner;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.beltatro.university.AppTest;
import com.beltatro.university.Common;
import com.beltatro.university.R;
import com.beltatro.university.activity.ActivityDettaglioLezione;
import com.beltatro.university.activity.ActivityGestioneProfili;
import com.beltatro.university.activity.ActivityHome;
import com.beltatro.university.activity.ActivityListaInsegnamenti;
import com.beltatro.university.activity.ActivityListaInsegnamentiLezioni;
import com.beltatro.university.activity.ActivitySceltaCorsoEasyLesson;
import com.beltatro.university.activity.ActivitySceltaInsegnamentoEasyLesson;
import com.beltatro.university.activity.ActivityTabTutte;
import com.beltatro.university.activity.FragmentAgendaOggi;
import com.beltatro.university.activity.FragmentEsami;
import com.beltatro.university.activity.FragmentImpostazioni;
import com.beltatro.university.activity.FragmentLezioniPager;
import com.beltatro.university.gcm.TokenKeeper;
import com.beltatro.university.model.Insegnamento;
import com.beltatro.university.model.Lezione;
import com.beltatro.university.model.OrarioNew;
import com.beltatro.university.store.Store;
import com.beltatro.university.synchronization.UpdateJobService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

import standin.PushService;
import standin.StandInServer;

/**
 * Timetable profiles and agenda, as a guest reaches them from the settings screen the app opens
 * first and from the drawer's Didattica entry.
 */
public class TimetableTest extends AppTest {

    /** The first screen: the university and its periods, then a lesson profile with ING001 and ING002. */
    private ActivityHome creaProfiloLezioni() throws Exception {
        // The guest's first screen is the settings fragment, showing the university and its
        // teaching periods.
        ActivityHome home = startAsGuest();
        Fragment f = currentFragment(home);
        assertTrue(f instanceof FragmentImpostazioni);
        assertEquals("Università di Prova", text(f.getView(), R.id.text_universita));
        assertTrue(text(f.getView(), R.id.text_periodi).contains("Primo semestre"));
        f.getView().findViewById(R.id.button_aggiungi_lezioni).performClick();
        // Each click only records an Intent, so start builds the next screen from it.
        final ActivitySceltaCorsoEasyLesson sce = start(home, ActivitySceltaCorsoEasyLesson.class);
        scegli(sce, "Ingegneria", "Primo semestre");
        nomeProfilo(sce, "Primo anno");
        final ActivitySceltaInsegnamentoEasyLesson siel = start(sce, ActivitySceltaInsegnamentoEasyLesson.class);
        // Three teachings are offered, and only the first two are checked. Those two become the
        // profile's ING001 and ING002.
        final ListView list = siel.findViewById(R.id.list_insegnamenti);
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return list.getAdapter().getCount() == 3;
            }
        });
        list.setItemChecked(0, true);
        list.setItemChecked(1, true);
        // Avanti sends the app back to ActivityHome with an OpenAgenda flag and finishes the
        // choice screen.
        shadowOf(siel).clickMenuItem(R.id.action_avanti);
        Intent back = shadowOf(siel).getNextStartedActivity();
        assertTrue(back.getBooleanExtra("OpenAgenda", false));
        assertTrue(siel.isFinishing());
        // The profile is already saved on disk by this point, before the agenda opens.
        ArrayList<OrarioNew> orari = Store.loadOrariNew(context);
        assertEquals(1, orari.size());
        Insegnamento ins = orari.get(0).getInsegnamentiDaMostrare().get(0);
        assertEquals("ING001", ins.getCodice());
        assertEquals("1", ins.anno);
        assertEquals("ING", ins.facolta);
        // The saved teaching carries its year, faculty and the URL its lessons come from. The
        // period and teaching code appear in that URL as query parameters.
        assertEquals("http://127.0.0.1:8089/agenda/api_orario_insegnamento.php?pd=101&insegnamento=ING001", ins.nome_file);
        // Back in the app: ActivityHome opens the agenda of the new profile, which downloads its lessons.
        ActivityHome agenda = Robolectric.buildActivity(ActivityHome.class, back).setup().get();
        // waitForLoad comes from AppTest and returns once the home activity has finished its own
        // loading.
        waitForLoad();
        final FragmentAgendaOggi fa = (FragmentAgendaOggi) currentFragment(agenda);
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                // The wait ends only once the first teaching has lessons and the pull-to-refresh
                // spinner has stopped, so later reads see the complete download.
                return Common.state.getOrariSalvati().get(0).getInsegnamentiDaMostrare().get(0).getLezioni().size() > 0
                        && !((SwipeRefreshLayout) fa.getView().findViewById(R.id.swipeContainer)).isRefreshing();
            }
        });
        return agenda;
    }

    @Test
    public void profiloLezioniInAgenda() throws Exception {
        ActivityHome home = creaProfiloLezioni();
        FragmentAgendaOggi agenda = (FragmentAgendaOggi) currentFragment(home);
        ((ViewPager) agenda.getView().findViewById(R.id.viewpager)).setCurrentItem(0);
        idle();
        // Monday: Analisi I 9-11 in Aula 1; Fisica I has no lesson on Mondays.
        List<String> lunedi = titoli(pagina(agenda, 0));
        assertEquals(Arrays.asList("Analisi I"), lunedi);
        RecyclerView rv = pagina(agenda, 0).getView().findViewById(R.id.my_recycler_view);
        View card = card(rv, 0);
        assertTrue(text(card, R.id.text_orario).contains("09:00"));
        assertTrue(text(card, R.id.text_orario).contains("Aula 1"));
        // The card's extra line names the profile the lesson comes from.
        assertTrue(text(card, R.id.text_extra).contains("Primo anno"));
        // Tuesday: Fisica I.
        assertEquals(Arrays.asList("Fisica I"), titoli(pagina(agenda, 1)));
        // Creating the profile leaves a background job with id 100 pending in the JobScheduler.
        assertNotNull(shadowOf(context.getSystemService(JobScheduler.class)).getPendingJob(100));

        // The date picker moves the agenda to the week of the chosen day.
        shadowOf(home).clickMenuItem(R.id.action_calendar);
        // The calendar menu item opens a DatePickerDialog, which is set two weeks ahead and
        // confirmed.
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, 14);
        picker.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        ((ViewPager) agenda.getView().findViewById(R.id.viewpager)).setCurrentItem(0);
        idle();
        int oggi = c.get(Calendar.DAY_OF_WEEK);
        // The chosen day moves to its week's Monday in the same way the agenda does. A Thursday
        // has DAY_OF_WEEK 5 and MONDAY is 2, so it moves by minus three days. A Sunday has 1 and
        // moves forward one day, to the following Monday.
        c.add(Calendar.DAY_OF_MONTH, oggi == Calendar.SUNDAY ? 1 : Calendar.MONDAY - oggi);
        // The page header shows that Monday formatted in Italian as "dd MMMM yyyy".
        assertEquals(new SimpleDateFormat("dd MMMM yyyy", Locale.ITALIAN).format(c.getTime()), text(pagina(agenda, 0).getView(), R.id.separator));
        assertEquals(Arrays.asList("Analisi I"), titoli(pagina(agenda, 0)));
    }

    /**
     * Tapping Monday's first card opens the lesson detail with its room, building, credits, notes
     * and time range.
     */
    @Test
    public void dettaglioLezione() throws Exception {
        ActivityHome home = creaProfiloLezioni();
        FragmentAgendaOggi agenda = (FragmentAgendaOggi) currentFragment(home);
        ((ViewPager) agenda.getView().findViewById(R.id.viewpager)).setCurrentItem(0);
        idle();
        RecyclerView rv = pagina(agenda, 0).getView().findViewById(R.id.my_recycler_view);
        card(rv, 0).performClick();
        ActivityDettaglioLezione d = start(home, ActivityDettaglioLezione.class);
        assertEquals("Analisi I", text(d, R.id.textView_bar));
        assertEquals("Aula 1", text(d, R.id.text_aula));
        assertEquals("Polo A", text(d, R.id.text_sede));
        assertEquals("9", text(d, R.id.text_crediti));
        assertEquals("Esercitazioni il venerdì", text(d, R.id.textView_note));
        assertTrue(((TextView) d.findViewById(R.id.text_ora)).getText().toString().startsWith("09:00 - 11:00"));
    }

    /**
     * The all-teachings screen lists both teachings of the profile, and filterList("fis") leaves
     * only one. Opening it shows that teaching's twelve lessons.
     */
    @Test
    public void tuttiGliInsegnamenti() throws Exception {
        ActivityHome home = creaProfiloLezioni();
        shadowOf(home).clickMenuItem(R.id.action_all);
        ActivityListaInsegnamenti lista = start(home, ActivityListaInsegnamenti.class);
        ListView list = lista.findViewById(R.id.list_insegnamenti);
        assertEquals(2, list.getAdapter().getCount());
        lista.filterList("fis");
        assertEquals(1, list.getAdapter().getCount());
        // The click goes through the ListView's shadow, so the list's item-click listener fires.
        shadowOf(list).performItemClick(0);
        ActivityListaInsegnamentiLezioni lezioni = start(lista, ActivityListaInsegnamentiLezioni.class);
        idle();
        RecyclerView rv = lezioni.findViewById(R.id.my_recycler_view);
        assertEquals("Fisica I", text(lezioni, R.id.separator));
        assertEquals(12, rv.getAdapter().getItemCount());
        assertTrue(text(card(rv, 0), R.id.titolo_text).contains("09:00 - 11:00"));
    }

    /**
     * Deleting the profile removes it from Store and from the list, and updates the push
     * registration down to zero teachings.
     */
    @Test
    public void eliminaProfilo() throws Exception {
        // The registrations are cleared first, so the counts below reflect only this test.
        PushService.registrations.clear();
        ActivityHome home = creaProfiloLezioni();
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                // After creation, the push server should hold this device's two teachings.
                return registrati() == 2;
            }
        });
        shadowOf(home).clickMenuItem(R.id.action_profilo);
        ActivityGestioneProfili gp = start(home, ActivityGestioneProfili.class);
        ListView list = gp.findViewById(R.id.list_profili);
        // The row is built from the adapter and is not attached to the list, yet its tap and
        // delete button still reach the activity's handlers.
        View riga = list.getAdapter().getView(0, null, list);
        assertEquals("Primo anno", text(riga, R.id.textView_name));
        // A tap opens all the lessons of the profile.
        riga.performClick();
        ActivityTabTutte tutte = start(gp, ActivityTabTutte.class);
        assertEquals("Primo anno", text(tutte, R.id.separator));
        assertEquals(context.getString(R.string.tutteLezioni), text(tutte, R.id.textView1));
        // The profile's two teachings appear as two groups in the expandable list.
        assertEquals(2, ((ExpandableListView) tutte.findViewById(R.id.tabTutteList)).getExpandableListAdapter().getGroupCount());
        riga.findViewById(R.id.button_elimina).performClick();
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(0, Store.loadOrariNew(context).size());
        assertEquals(0, list.getAdapter().getCount());
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                // registrati returns -1 when the device has no entry at all, so zero means the
                // device re-registered with an empty list of teachings.
                return registrati() == 0;
            }
        });
    }

    /**
     * An exam profile is built the same way, with a year chosen in the period spinner. The home
     * activity reopens on the exam list, which holds a profile header row followed by three exam
     * rows.
     */
    @Test
    public void profiloEsami() throws Exception {
        ActivityHome home = startAsGuest();
        currentFragment(home).getView().findViewById(R.id.button_aggiungi_esami).performClick();
        ActivitySceltaCorsoEasyLesson sce = start(home, ActivitySceltaCorsoEasyLesson.class);
        scegli(sce, "Ingegneria", "1");
        nomeProfilo(sce, "Esami primo anno");
        Intent back = shadowOf(sce).getNextStartedActivity();
        // Saving an exam profile returns to ActivityHome with OpenEsami instead of OpenAgenda.
        assertTrue(back.getBooleanExtra("OpenEsami", false));
        ActivityHome esami = Robolectric.buildActivity(ActivityHome.class, back).setup().get();
        waitForLoad();
        final FragmentEsami f = (FragmentEsami) currentFragment(esami);
        final ListView list = f.getView().findViewById(R.id.list_esami);
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return list.getAdapter().getCount() == 4;
            }
        });
        // Row 0 is the header with the profile name, and the exams follow from row 1.
        assertEquals("Esami primo anno", text(list.getAdapter().getView(0, null, list), R.id.textView_name));
        View primo = list.getAdapter().getView(1, null, list);
        assertEquals("Analisi I", text(primo, R.id.textView_name));
        // The detail line names the session, its kind and its room.
        assertTrue(text(primo, R.id.textView_detail).contains("Appello 1 (Scritto)"));
        assertTrue(text(primo, R.id.textView_detail).contains("Aula Magna"));
        assertEquals("Fisica I", text(list.getAdapter().getView(2, null, list), R.id.textView_name));
    }

    /**
     * Confirming a name once the school list has loaded, but before any school is picked, must not
     * save an exam profile.
     */
    @Test
    public void unNomeConfermatoPrimaDellaScuolaNonSalvaIlProfilo() throws Exception {
        ActivitySceltaCorsoEasyLesson sce = sceltaEsami();
        final AppCompatSpinner s = sce.findViewById(R.id.spinner_scuola);
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return s.getAdapter().getCount() > 1;
            }
        });
        nomeProfilo(sce, "Esami");
        assertEquals(0, Store.loadEsami(context).size());
    }

    /**
     * Choosing a degree type that has no courses must leave the period spinner empty, not showing
     * the previous type's years.
     */
    @Test
    public void unTipoDiLaureaSenzaCorsiSvuotaGliAnni() throws Exception {
        ActivitySceltaCorsoEasyLesson sce = sceltaEsami();
        scegli(sce, "Economia", "1");
        // Management (Master) has no exams, so the degree type lists no course
        AppCompatSpinner tipo = sce.findViewById(R.id.spinner_laureatipo);
        // The spinner's adapter is assumed to hold strings, so the type is found by its label.
        tipo.setSelection(((ArrayAdapter<String>) tipo.getAdapter()).getPosition("Master"));
        idle();
        assertEquals(0, ((AppCompatSpinner) sce.findViewById(R.id.spinner_curriculum)).getAdapter().getCount());
    }

    private ActivitySceltaCorsoEasyLesson sceltaEsami() throws Exception {
        ActivityHome home = startAsGuest();
        currentFragment(home).getView().findViewById(R.id.button_aggiungi_esami).performClick();
        return start(home, ActivitySceltaCorsoEasyLesson.class);
    }

    /**
     * Changing a lesson's room in the served file makes a reload show a dialog naming only the
     * changed teaching. The background job then reports the next change in a notification.
     */
    @Test
    public void aggiornamentoSegnalaLeModifiche() throws Exception {
        ActivityHome home = creaProfiloLezioni();
        final FragmentAgendaOggi agenda = (FragmentAgendaOggi) currentFragment(home);
        // The file is read once and written back in the finally block, so later tests get the
        // original data even if an assertion fails.
        File file = StandInServer.data("agenda_ING001.json");
        String prima = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        try {
            JSONObject dati = new JSONObject(prima);
            // The room of the first lesson is set to 12, which the saved lesson then shows as
            // "Aula 12".
            dati.getJSONArray("lezioni").getJSONObject(0).put("aula", 12);
            Files.write(file.toPath(), dati.toString().getBytes(StandardCharsets.UTF_8));
            agenda.ReloadData();
            waitUntil(new Callable<Boolean>() {
                public Boolean call() {
                    Dialog d = ShadowDialog.getLatestDialog();
                    return d != null && d.isShowing() && messaggio(d).contains("Analisi I");
                }
            });
            // The other teaching has no changes, so it must not appear in the message.
            assertTrue(!messaggio(ShadowDialog.getLatestDialog()).contains("Fisica I"));
            assertEquals("Aula 12", Common.state.getOrariSalvati().get(0).getInsegnamentiDaMostrare().get(0).getLezioni().get(0).getRoomName());

            // The scheduled background job refreshes the same way and posts what changed.
            dati.getJSONArray("lezioni").getJSONObject(0).put("aula", 3);
            Files.write(file.toPath(), dati.toString().getBytes(StandardCharsets.UTF_8));
            // onStartJob is called directly with null parameters to run the refresh at once,
            // without waiting for the scheduler.
            Robolectric.buildService(UpdateJobService.class).create().get().onStartJob(null);
            final NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            waitUntil(new Callable<Boolean>() {
                public Boolean call() {
                    return shadowOf(nm).getAllNotifications().size() == 1;
                }
            });
            String testo = shadowOf(nm).getAllNotifications().get(0).extras.getCharSequence("android.bigText").toString();
            // The big-text notification names the teaching and the room stored under the new
            // value.
            assertTrue(testo, testo.contains("Analisi I") && testo.contains("Laboratorio 3"));
        } finally {
            Files.write(file.toPath(), prima.getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * Exporting the shown week deletes the calendar's earlier event for a course title, then
     * inserts one event per future lesson of that week.
     */
    @Test
    public void esportaSettimana() throws Exception {
        ActivityHome home = creaProfiloLezioni();
        // The single existing event has calendar 7, title "Analisi I", start 0 and id "41".
        calendario(new Object[][]{{7L, "Analisi I", 0L, "41"}});
        ShadowContentResolver cr = shadowOf(context.getContentResolver());
        shadowOf(home).clickMenuItem(R.id.action_export);
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        // The old "Analisi I" event goes, then one event per future lesson of the shown week.
        assertTrue(cr.getDeletedUris().toString().contains("events/41"));
        int attese = 0;
        Date adesso = new Date();
        for (Insegnamento ins : Common.state.getOrariSalvati().get(0).getInsegnamentiDaMostrare())
            for (Lezione l : ins.getLezioni())
                if (l.getStartTime().after(adesso) && settimanaMostrata(l.getStartTime())) attese++;
        List<ShadowContentResolver.InsertStatement> inseriti = cr.getInsertStatements();
        assertEquals(attese, inseriti.size());
        for (ShadowContentResolver.InsertStatement s : inseriti) {
            ContentValues v = s.getContentValues();
            // Every event goes to calendar 7 in the device's default time zone, titled with one of
            // the two teachings.
            assertEquals(7L, (long) v.getAsLong(CalendarContract.Events.CALENDAR_ID));
            assertEquals(java.util.TimeZone.getDefault().getID(), v.getAsString(CalendarContract.Events.EVENT_TIMEZONE));
            assertTrue(Arrays.asList("Analisi I", "Fisica I").contains(v.getAsString(CalendarContract.Events.TITLE)));
        }
    }

    /**
     * A teaching whose name contains an apostrophe must still match its existing events when the
     * export searches for them.
     */
    @Test
    public void esportaTrovaGliEventiDiUnCorsoConApostrofo() throws Exception {
        ActivityHome home = creaProfiloLezioni();
        List<Insegnamento> ins = Common.state.getOrariSalvati().get(0).getInsegnamentiDaMostrare();
        // The last teaching is renamed in memory only, so the export searches with the new name.
        ins.get(ins.size() - 1).setName("Fisica dell'atmosfera");
        // The cursor starts empty, so the export deletes nothing. RoboCursor records the selection
        // and arguments the export's query used.
        RoboCursor eventi = calendario(new Object[0][]);
        shadowOf(home).clickMenuItem(R.id.action_export);
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The lookup of the course's events, run on a table holding the one an earlier export wrote.
        SQLiteDatabase db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE events (_id INTEGER PRIMARY KEY, calendar_id INTEGER, title TEXT)");
        db.execSQL("INSERT INTO events VALUES (41, 7, ?)", new Object[]{"Fisica dell'atmosfera"});
        Cursor trovati = db.query("events", null, eventi.selection, eventi.selectionArgs, null, null, null);
        assertEquals(1, trovati.getCount());
    }

    /**
     * Exporting without calendar permission asks for WRITE_CALENDAR. Once that is granted, the
     * export continues to its confirmation dialog.
     */
    @Test
    public void esportaSenzaPermessiLiChiede() throws Exception {
        ActivityHome home = creaProfiloLezioni();
        shadowOf(home).clickMenuItem(R.id.action_export);
        ShadowActivity.PermissionsRequest richiesta = shadowOf(home).getLastRequestedPermission();
        assertTrue(Arrays.asList(richiesta.requestedPermissions).contains(Manifest.permission.WRITE_CALENDAR));
        // The answer reaches the agenda, which goes on with the export.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(richiesta.requestedPermissions);
        // The result is passed to the home activity by hand, with every entry 0, the value of
        // PackageManager.PERMISSION_GRANTED.
        home.onRequestPermissionsResult(richiesta.requestCode, richiesta.requestedPermissions, new int[]{0, 0});
        idle();
        assertEquals(context.getString(R.string.confermacalendariosettimana), messaggio(ShadowDialog.getLatestDialog()));
    }

    /**
     * A reload with the server down keeps every lesson in memory and in Store, and shows no new
     * dialog.
     */
    @Test
    public void senzaServerLeLezioniRestano() throws Exception {
        ActivityHome home = creaProfiloLezioni();
        final FragmentAgendaOggi agenda = (FragmentAgendaOggi) currentFragment(home);
        Insegnamento analisi = Common.state.getOrariSalvati().get(0).getInsegnamentiDaMostrare().get(0);
        int lezioni = analisi.getLezioni().size();
        // The latest dialog is captured now, so the identity check shows that the failed reload
        // opened none.
        Dialog prima = ShadowDialog.getLatestDialog();
        StandInServer.stop();
        try {
            agenda.ReloadData();
            waitUntil(new Callable<Boolean>() {
                public Boolean call() {
                    return !((SwipeRefreshLayout) agenda.getView().findViewById(R.id.swipeContainer)).isRefreshing();
                }
            });
        } finally {
            StandInServer.start();
        }
        assertEquals(lezioni, analisi.getLezioni().size());
        assertEquals(lezioni, Store.loadOrariNew(context).get(0).getInsegnamentiDaMostrare().get(0).getLezioni().size());
        assertTrue(ShadowDialog.getLatestDialog() == prima);
    }

    /**
     * The choice screen opened with page 0 uses the university's current academic year tree. The
     * Intent built by Avanti carries the chosen course's code and the period's id.
     */
    @Test
    public void sceltaEasyLessonDellAnnoAccademico() throws Exception {
        startAsGuest();
        Intent i = new Intent(context, ActivitySceltaCorsoEasyLesson.class).putExtra("Page", 0);
        ActivitySceltaCorsoEasyLesson sce = Robolectric.buildActivity(ActivitySceltaCorsoEasyLesson.class, i).setup().get();
        // The tree of the university's year 2026/2027 (aa=2026), not of a fixed year.
        scegli(sce, "Economia", "Primo semestre");
        shadowOf(sce).clickMenuItem(R.id.action_avanti);
        Intent avanti = shadowOf(sce).getNextStartedActivity();
        assertEquals("ECA", avanti.getStringExtra("CorsoLaurea"));
        assertEquals("201", avanti.getStringExtra("PeriodoDidattico"));
    }

    // ------------------------------------------------------------------------------------------

    /** The device has calendar 7 holding these events, and the calendar permissions are granted. */
    private RoboCursor calendario(Object[][] righe) {
        // Each RoboCursor is registered for its content URI, so any query on that URI returns it
        // whatever the selection. The events cursor is returned so a test can read the selection a
        // query used.
        ShadowContentResolver cr = shadowOf(context.getContentResolver());
        RoboCursor calendari = new RoboCursor();
        calendari.setColumnNames(Arrays.asList(CalendarContract.Calendars._ID));
        calendari.setResults(new Object[][]{{7L}});
        cr.setCursor(CalendarContract.Calendars.CONTENT_URI, calendari);
        RoboCursor eventi = new RoboCursor();
        eventi.setColumnNames(Arrays.asList("calendar_id", "title", "dtstart", "_id"));
        eventi.setResults(righe);
        cr.setCursor(CalendarContract.Events.CONTENT_URI, eventi);
        // Both calendar permissions are granted here, so export runs without asking for them.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR);
        return eventi;
    }

    /** Monday to the end of Saturday of the week the agenda opens on. */
    private static boolean settimanaMostrata(Date d) {
        Calendar lun = Calendar.getInstance();
        int oggi = lun.get(Calendar.DAY_OF_WEEK);
        // The same Monday rule as the agenda, so a Sunday maps to the next Monday.
        lun.add(Calendar.DAY_OF_MONTH, oggi == Calendar.SUNDAY ? 1 : Calendar.MONDAY - oggi);
        lun.set(Calendar.HOUR_OF_DAY, 0);
        lun.set(Calendar.MINUTE, 0);
        Calendar dom = (Calendar) lun.clone();
        // The end bound is Sunday at the same time of day as Monday's start, and before() excludes
        // it, so the range covers Monday through Saturday.
        dom.add(Calendar.DAY_OF_MONTH, 6);
        return !d.before(lun.getTime()) && d.before(dom.getTime());
    }

    /** The number of teachings the push server last got for this device. */
    private int registrati() {
        // The push server's registrations are keyed by this device's token.
        JSONArray profili = PushService.registrations.get(TokenKeeper.getOldToken(context));
        // Returns -1 when there is no entry, so "never registered" is distinct from a registration
        // holding zero teachings.
        return profili == null ? -1 : profili.length();
    }

    /** Picks school, the first degree type and course, and the period in the four spinners. */
    private void scegli(final ActivitySceltaCorsoEasyLesson sce, String scuola, String periodo) throws Exception {
        final AppCompatSpinner s = sce.findViewById(R.id.spinner_scuola);
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                // The school adapter counts as loaded once it holds more than one entry.
                return s.getAdapter().getCount() > 1;
            }
        });
        // Selecting a school reloads the spinners that depend on it. idle lets that happen before
        // the period is picked.
        s.setSelection(((ArrayAdapter<String>) s.getAdapter()).getPosition(scuola));
        idle();
        AppCompatSpinner p = sce.findViewById(R.id.spinner_curriculum);
        p.setSelection(((ArrayAdapter<String>) p.getAdapter()).getPosition(periodo));
        idle();
        // The selected item is read back to confirm that the period label existed in the adapter.
        assertEquals(periodo, p.getSelectedItem());
    }

    /** The toolbar's Avanti, then the profile name in the dialog. */
    private void nomeProfilo(Activity sce, String nome) {
        shadowOf(sce).clickMenuItem(R.id.action_avanti);
        Dialog d = ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.editText)).setText(nome);
        ((Button) d.findViewById(R.id.button_conferma)).performClick();
        idle();
    }

    private <T extends Activity> T start(Activity from, Class<T> type) {
        Intent i = shadowOf(from).getNextStartedActivity();
        // A missing Intent fails here with a NullPointerException and not an assertion, unlike in
        // the teacher tests.
        assertEquals(type.getName(), i.getComponent().getClassName());
        T a = Robolectric.buildActivity(type, i).setup().get();
        idle();
        return a;
    }

    private FragmentLezioniPager pagina(FragmentAgendaOggi agenda, int posizione) {
        // The pager's pages are child fragments of the agenda. The one whose "position" argument
        // matches, and whose view exists, is returned.
        for (Fragment f : agenda.getChildFragmentManager().getFragments()) {
            if (f instanceof FragmentLezioniPager && f.getArguments().getInt("position") == posizione && f.getView() != null)
                return (FragmentLezioniPager) f;
        }
        // Pages far from the current one are not kept by the ViewPager, so asking for one fails
        // here.
        throw new AssertionError("page " + posizione + " not shown");
    }

    private List<String> titoli(FragmentLezioniPager pagina) {
        RecyclerView rv = pagina.getView().findViewById(R.id.my_recycler_view);
        List<String> out = new ArrayList<>();
        // The titles follow adapter order, one per lesson card.
        for (int i = 0; i < rv.getAdapter().getItemCount(); i++) out.add(text(card(rv, i), R.id.titolo_text));
        return out;
    }

    private View card(RecyclerView rv, int i) {
        // A detached row is built by creating a holder of view type 0 and binding position i, so
        // no layout pass or child lookup is needed.
        RecyclerView.ViewHolder h = rv.getAdapter().createViewHolder(rv, 0);
        rv.getAdapter().bindViewHolder(h, i);
        return h.itemView;
    }

    private static String messaggio(Dialog d) {
        TextView t = d.findViewById(android.R.id.message);
        // A dialog without the standard message view yields "", so callers can use contains
        // without a null check.
        return t == null ? "" : t.getText().toString();
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }
}
