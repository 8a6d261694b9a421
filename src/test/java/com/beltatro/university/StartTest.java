/*
 * Checks the app's start as a guest, and what happens when StandInServer is down or serves a
 * changed university file. Each test begins from the state that AppTest's @Before methods set.
 * Tests that stop the server or rewrite university.xml put it back in a finally block, so later
 * tests see the server and the file as before.
 */
package com.beltatro.university;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.design.widget.NavigationView;
import android.widget.TextView;

import com.beltatro.university.activity.ActivityHome;
import com.beltatro.university.activity.ActivityLoginAll;
import com.beltatro.university.activity.FragmentImpostazioni;
import com.beltatro.university.activity.FragmentSedi;
import com.beltatro.university.model.UtenteLoggato;
import com.beltatro.university.store.Store;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import standin.StandInServer;

public class StartTest extends AppTest {

    @Test
    public void guestStartShowsTheUniversityFromTheStandIn() throws Exception {
        ActivityHome home = startAsGuest();
        assertEquals("Ospite", context.getSharedPreferences(context.getPackageName(), 0).getString("Modalita", ""));
        assertTrue(String.valueOf(currentFragment(home)), currentFragment(home) instanceof FragmentImpostazioni);
        assertEquals("Università di Prova", ((TextView) home.findViewById(R.id.text_universita)).getText().toString());
        String periodi = ((TextView) home.findViewById(R.id.text_periodi)).getText().toString();
        assertTrue(periodi, periodi.contains("Primo semestre") && periodi.contains("Economia"));
        NavigationView nav = (NavigationView) home.findViewById(R.id.nav_view);
        assertTrue(nav.getMenu().findItem(R.id.button_badge).isVisible());
        assertTrue(nav.getMenu().findItem(R.id.button_eseguilogin).isVisible());
        assertFalse(nav.getMenu().findItem(R.id.button_eseguilogout).isVisible());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void withoutTheServerTheStoredUniversityIsUsed() throws Exception {
        // The first start stores the university; restart then clears the statics as a new process
        // would, so the name below can only come from storage.
        startAsGuest();
        // Stopped only after the first start, so just the restart runs without the server.
        StandInServer.stop();
        try {
            ActivityHome home = restart();
            assertEquals("Università di Prova", Common.state.getUniversity().getName());
            assertTrue(currentFragment(home) instanceof FragmentImpostazioni);
        } finally {
            StandInServer.start();
        }
    }

    @Test
    public void aFirstStartWithoutTheServerOpensTheSettings() throws Exception {
        StandInServer.stop();
        try {
            // Built without the launcher intent that startAsGuest uses; the app still first starts
            // ActivityLoginAll for result.
            ActivityHome home = Robolectric.buildActivity(ActivityHome.class).setup().get();
            ShadowActivity.IntentForResult login = shadowOf(home).getNextStartedActivityForResult();
            ActivityLoginAll loginAll = Robolectric.buildActivity(ActivityLoginAll.class, login.intent).setup().get();
            loginAll.findViewById(R.id.button3).performClick();
            deliverResult(home, login, loginAll);
            // waitForLoad cannot serve here, since it waits for a university that never comes; a
            // fragment on screen shows that loading has ended.
            waitUntil(() -> currentFragment(home) != null);
            assertNull(Common.state.getUniversity());
            assertTrue(currentFragment(home) instanceof FragmentImpostazioni);
        } finally {
            StandInServer.start();
        }
    }

    @Test
    public void aUniversityServedWithoutItsServiceMessageIsTaken() throws Exception {
        startAsGuest();
        // The pattern removes only the opening serviceMessageNew tag with its attributes; the
        // value returned is the file before both changes, so the finally block undoes them
        // together.
        String served = serveUniversity("<serviceMessageNew [^>]*>", "");
        try {
            serveUniversity("universityName=\"[^\"]*\"", "universityName=\"Università Nuova\"");
            ActivityHome home = restart();
            assertEquals("Università Nuova", ((TextView) home.findViewById(R.id.text_universita)).getText().toString());
        } finally {
            serveUniversity(null, served);
        }
    }

    @Test
    public void logoutClearsTheStoredUserAndMode() throws Exception {
        // With profiliagenda visibile set to 0, a guest start lands on FragmentSedi instead of
        // FragmentImpostazioni; the file is restored right after the start, and the rest of the
        // test does not read it.
        String served = serveUniversity("<profiliagenda visibile=\"1\"/>", "<profiliagenda visibile=\"0\"/>");
        ActivityHome home;
        try {
            home = startAsGuest();
        } finally {
            serveUniversity(null, served);
        }
        assertTrue(currentFragment(home) instanceof FragmentSedi);
        // The user is stored and set in Common by hand rather than through a login, so logout is
        // checked without ESSE3.
        UtenteLoggato utente = new UtenteLoggato();
        utente.setMatricola("123456");
        Store.storeUtente(utente, context);
        Common.utenteLoggato = utente;
        openDrawerItem(home, R.id.button_eseguilogout);
        assertNull(Store.loadUtente(context));
        assertNull(Common.utenteLoggato);
        assertEquals("Ospite", context.getSharedPreferences(context.getPackageName(), 0).getString("Modalita", ""));
        assertTrue(((NavigationView) home.findViewById(R.id.nav_view)).getMenu().findItem(R.id.button_eseguilogin).isVisible());
        // Logout leaves the user on the same FragmentSedi screen.
        assertTrue(String.valueOf(currentFragment(home)), currentFragment(home) instanceof FragmentSedi);
    }

    /**
     * Replaces what a pattern matches in the university XML that the stand-in serves (with a null
     * pattern, the whole file) and returns the file as it was.
     */
    private String serveUniversity(String pattern, String with) throws Exception {
        Path file = StandInServer.data("university.xml").toPath();
        String before = new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
        // replaceAll reads pattern as a regex and with as a replacement where $ and \ are special;
        // a null pattern writes with back unchanged, which the restore calls rely on. UTF-8 on
        // both sides keeps "Università" intact.
        Files.write(file, (pattern == null ? with : before.replaceAll(pattern, with)).getBytes(StandardCharsets.UTF_8));
        return before;
    }
}
