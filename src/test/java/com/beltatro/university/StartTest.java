package com.beltatro.university;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.support.design.widget.NavigationView;
import android.widget.TextView;

import com.beltatro.university.activity.ActivityHome;
import com.beltatro.university.activity.FragmentImpostazioni;
import com.beltatro.university.model.UtenteLoggato;
import com.beltatro.university.store.Store;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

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
        startAsGuest();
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
    public void logoutClearsTheStoredUserAndMode() throws Exception {
        ActivityHome home = startAsGuest();
        UtenteLoggato utente = new UtenteLoggato();
        utente.setMatricola("123456");
        Store.storeUtente(utente, context);
        Common.utenteLoggato = utente;
        openDrawerItem(home, R.id.button_eseguilogout);
        assertNull(Store.loadUtente(context));
        assertNull(Common.utenteLoggato);
        assertEquals("Ospite", context.getSharedPreferences(context.getPackageName(), 0).getString("Modalita", ""));
        assertTrue(((NavigationView) home.findViewById(R.id.nav_view)).getMenu().findItem(R.id.button_eseguilogin).isVisible());
    }
}
