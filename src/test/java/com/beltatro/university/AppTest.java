package com.beltatro.university;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.widget.CheckBox;
import android.widget.EditText;

import com.beltatro.university.activity.ActivityHome;
import com.beltatro.university.activity.ActivityLoginAll;
import com.beltatro.university.activity.ActivityTryLoginEsse3;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.concurrent.ThreadPoolExecutor;

import standin.StandInServer;

/**
 * Base of the tests that run the app as its user would: the stand-in server is up, the app's
 * static state is as in a new process, and ActivityHome is started by the launcher.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected Context context;

    @Before
    public void startStandIn() {
        StandInServer.start();
    }

    /** The app's static state as in a new process; the stand-in is left as it is. */
    @Before
    public void newProcess() throws Exception {
        context = RuntimeEnvironment.getApplication();
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        for (Field f : Common.class.getDeclaredFields()) {
            if (!Modifier.isStatic(f.getModifiers()) || Modifier.isFinal(f.getModifiers())) continue;
            Class<?> t = f.getType();
            Object initial = null;
            if (t == boolean.class) initial = Boolean.FALSE;
            else if (t == double.class) initial = 0.0;
            else if (t == long.class) initial = 0L;
            else if (t == int.class) initial = 0;
            f.set(null, initial);
        }
        Common.userId = "";
        Common.media_ponderata30 = 0.0;
        Common.media_ponderata110 = 0.0;
        Common.list_docenti = new ArrayList<com.beltatro.university.model.Docente>();
        // The onboarding has its own test; here the app starts as after it was seen.
        context.getSharedPreferences(context.getPackageName(), 0).edit().putBoolean("ShowOnboard", true).apply();
    }

    /** The launcher starts ActivityHome; on the first run the user enters as a guest. */
    protected ActivityHome startAsGuest() throws Exception {
        ActivityController<ActivityHome> controller = Robolectric.buildActivity(ActivityHome.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        ActivityHome home = controller.get();
        ShadowActivity.IntentForResult login = shadowOf(home).getNextStartedActivityForResult();
        while (login != null && !login.intent.getComponent().getClassName().equals(ActivityLoginAll.class.getName())) {
            login = shadowOf(home).getNextStartedActivityForResult();
        }
        if (login != null) {
            ActivityLoginAll loginAll = Robolectric.buildActivity(ActivityLoginAll.class, login.intent).setup().get();
            idle();
            loginAll.findViewById(R.id.button3).performClick();
            deliverResult(home, login, loginAll);
        }
        waitForLoad();
        return home;
    }

    /** A guest logs in from the drawer with ESSE3 credentials, as the user does. */
    protected ActivityHome loginStudent(String username, String password) throws Exception {
        ActivityHome home = startAsGuest();
        openDrawerItem(home, R.id.button_eseguilogin);
        completeStudentLogin(home, shadowOf(home).getNextStartedActivityForResult(), username, password);
        waitForLoad();
        return home;
    }

    /**
     * The login screen that a caller started for result: the user types the credentials, accepts
     * the notices and confirms; ActivityTryLoginEsse3 logs in and both results go back.
     */
    protected void completeStudentLogin(Activity caller, ShadowActivity.IntentForResult toLogin, String username, String password) throws Exception {
        ActivityLoginAll loginAll = Robolectric.buildActivity(ActivityLoginAll.class, toLogin.intent).setup().get();
        idle();
        ((EditText) loginAll.findViewById(R.id.input_email)).setText(username);
        ((EditText) loginAll.findViewById(R.id.input_password)).setText(password);
        ((CheckBox) loginAll.findViewById(R.id.check1)).setChecked(true);
        ((CheckBox) loginAll.findViewById(R.id.check2)).setChecked(true);
        loginAll.findViewById(R.id.btn_login).performClick();
        ShadowActivity.IntentForResult toTry = shadowOf(loginAll).getNextStartedActivityForResult();
        final ActivityTryLoginEsse3 attempt = Robolectric.buildActivity(ActivityTryLoginEsse3.class, toTry.intent).setup().get();
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return attempt.isFinishing();
            }
        });
        deliverResult(loginAll, toTry, attempt);
        deliverResult(caller, toLogin, loginAll);
    }

    /** First run: the user chooses the teacher login and signs in; the app loads the university. */
    protected ActivityHome startAsTeacher(String username, String password) throws Exception {
        ActivityHome home = Robolectric.buildActivity(ActivityHome.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        ShadowActivity.IntentForResult login = shadowOf(home).getNextStartedActivityForResult();
        final ActivityLoginAll loginAll = Robolectric.buildActivity(ActivityLoginAll.class, login.intent).setup().get();
        idle();
        loginAll.findViewById(R.id.button1).performClick();
        idle();
        ((EditText) loginAll.findViewById(R.id.input_email)).setText(username);
        ((EditText) loginAll.findViewById(R.id.input_password)).setText(password);
        loginAll.findViewById(R.id.btn_login).performClick();
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return loginAll.isFinishing();
            }
        });
        deliverResult(home, login, loginAll);
        waitForLoad();
        return home;
    }

    /** Starts ActivityHome again, as a new process with the data the app stored. */
    protected ActivityHome restart() throws Exception {
        newProcess();
        ActivityHome home = Robolectric.buildActivity(ActivityHome.class).setup().get();
        waitForLoad();
        return home;
    }

    /** Hands the result of a finished activity to the one that started it for result. */
    protected void deliverResult(Activity caller, ShadowActivity.IntentForResult request, Activity finished) {
        ShadowActivity shadow = shadowOf(finished);
        assertTrue(finished.getClass().getSimpleName() + " did not finish", finished.isFinishing());
        shadowOf(caller).receiveResult(request.intent, shadow.getResultCode(), shadow.getResultIntent());
        idle();
    }

    /** Waits until the app has loaded the university (or what it stored) and shown a screen. */
    protected void waitForLoad() throws Exception {
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return Common.state != null && Common.state.getUniversity() != null;
            }
        });
        waitForBackground();
    }

    /**
     * Waits until, for a short while, no AsyncTask runs or waits, the stand-in answers no request
     * and the main thread has nothing left to do.
     */
    protected void waitForBackground() throws Exception {
        final ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        final int[] quiet = {0};
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                boolean idle = tasks.getActiveCount() == 0 && tasks.getQueue().isEmpty()
                        && StandInServer.busy() == 0 && shadowOf(Looper.getMainLooper()).isIdle();
                quiet[0] = idle ? quiet[0] + 1 : 0;
                return quiet[0] >= 10;
            }
        });
    }

    /** Pulls a list down, as the user refreshes it: the spinner shows and the layout's listener runs. */
    protected void pullDown(SwipeRefreshLayout swipe) throws Exception {
        swipe.setRefreshing(true);
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        waitForBackground();
    }

    /** The user pulls the screen's list down and, while it loads, picks another drawer entry. */
    protected void pullDownAndLeave(ActivityHome home, int itemId) throws Exception {
        final Fragment left = currentFragment(home);
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(left.getView().findViewById(R.id.swipeContainer))).onRefresh();
        openDrawerItem(home, itemId);
        waitUntil(() -> left.getActivity() == null);
    }

    /** Selects a drawer entry as a tap on it would. */
    protected void openDrawerItem(ActivityHome home, int itemId) {
        NavigationView nav = (NavigationView) home.findViewById(R.id.nav_view);
        nav.getMenu().performIdentifierAction(itemId, 0);
        idle();
    }

    protected Fragment currentFragment(ActivityHome home) {
        return home.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /** Runs what is queued on the main thread. */
    protected void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets background work (downloads, AsyncTasks, Volley) finish until the condition holds. */
    protected void waitUntil(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 60000;
        while (!condition.call()) {
            assertTrue("timed out waiting", System.currentTimeMillis() < end);
            idle();
            Thread.sleep(20);
        }
    }
}
