package com.beltatro.university.links;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.util.Base64;
import android.webkit.WebView;
import android.widget.ListView;

import com.beltatro.university.AppTest;
import com.beltatro.university.Common;
import com.beltatro.university.R;
import com.beltatro.university.activity.ActivityHome;
import com.beltatro.university.activity.ActivityOnBoard;
import com.beltatro.university.activity.FragmentSubmenu;
import com.beltatro.university.activity.FragmentWebView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowWebView;

public class LinksTest extends AppTest {

    @Test
    public void link1OpensInTheWebViewWithItsTitleAndLogsTheUserIn() throws Exception {
        ActivityHome home = startAsGuest();
        // Common.credenziali holds the user:password pair Base64-encoded without line breaks; the
        // test sets it directly so the WebView has credentials to inject once the page finishes.
        Common.credenziali = Base64.encodeToString("mario.rossi:studente1".getBytes(), Base64.NO_WRAP);
        openDrawerItem(home, R.id.button_1);
        assertTrue(currentFragment(home) instanceof FragmentWebView);
        assertEquals("Servizi online", home.toolbar.getTitle().toString());
        WebView web = (WebView) currentFragment(home).getView();
        ShadowWebView shadow = shadowOf(web);
        assertEquals("http://127.0.0.1:8089/links/servizi", shadow.getLastLoadedUrl());
        // Robolectric does not run page loads, so the client's onPageFinished is called by hand;
        // the app answers by loading a javascript: URL, which becomes the last loaded URL read
        // next.
        shadow.getWebViewClient().onPageFinished(web, "http://127.0.0.1:8089/links/servizi");
        String script = shadow.getLastLoadedUrl();
        // The script must carry user and password as separate quoted strings, split out of the
        // encoded pair, and must submit the form named f.
        assertTrue(script, script.startsWith("javascript:") && script.contains("\"mario.rossi\"")
                && script.contains("\"studente1\"") && script.contains("document.f.submit()"));
    }

    @Test
    public void link4IsOpenedOutsideTheApp() throws Exception {
        ActivityHome home = startAsGuest();
        openDrawerItem(home, R.id.button_4);
        // Drawer item 4 shows no fragment: the home screen starts an ACTION_VIEW intent instead,
        // and its data is the link address.
        Intent view = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://127.0.0.1:8089/links/segreteria", view.getDataString());
    }

    @Test
    public void theOnboardingShowsOnceAndAgainFromInfo() throws Exception {
        // Removing the ShowOnboard flag makes this start count as the first one, so the onboarding
        // activity must be started.
        context.getSharedPreferences(context.getPackageName(), 0).edit().remove("ShowOnboard").apply();
        ActivityHome home = startAsGuest();
        Intent onboard = shadowOf(home).getNextStartedActivity();
        assertEquals(ActivityOnBoard.class.getName(), onboard.getComponent().getClassName());
        ActivityOnBoard board = Robolectric.buildActivity(ActivityOnBoard.class, onboard).setup().get();
        assertEquals("http://127.0.0.1:8089/onboard", shadowOf((WebView) board.findViewById(R.id.webview)).getLastLoadedUrl());
        board.findViewById(R.id.button_chiudi).performClick();
        assertTrue(board.isFinishing());

        // After the onboarding is closed, the restart must start no activity at all, while the
        // info item still opens the onboarding on demand.
        home = restart();
        assertNull(shadowOf(home).getNextStartedActivity());
        openDrawerItem(home, R.id.info);
        assertEquals(ActivityOnBoard.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theSubmenuListsTheLinksAndOpensThem() throws Exception {
        ActivityHome home = startAsGuest();
        openDrawerItem(home, R.id.submenu);
        assertTrue(currentFragment(home) instanceof FragmentSubmenu);
        ListView list = (ListView) currentFragment(home).getView();
        // The submenu lists six links; position 2 is read by its label, and position 5 opens its
        // address outside the app.
        assertEquals(6, list.getAdapter().getCount());
        assertEquals("Mensa", list.getAdapter().getItem(2));
        // A null view is enough here: performItemClick still reaches the list's item listener with
        // position 5 and id 5.
        list.performItemClick(null, 5, 5);
        assertEquals("http://127.0.0.1:8089/links/lavoro", shadowOf(home).getNextStartedActivity().getDataString());
    }

    @Test
    public void withoutTheFacebookAppTheButtonOpensItsWebAddress() throws Exception {
        ActivityHome home = startAsGuest();
        home.findViewById(R.id.button_facebook).performClick();
        // With no app installed to handle the link, the button falls back to its plain web address
        // in an ACTION_VIEW intent.
        assertEquals("https://www.facebook.com/university", shadowOf(home).getNextStartedActivity().getDataString());
    }
}
