/*
 * Home screen of the app: a drawer activity built on LoadingActivity that, on creation, resets the
 * navigation flags in the shared Common holder, takes a few of them from the launching intent,
 * registers the messaging token and shows one-time dialogs. reloadData either sends a first-time
 * user to the login screen or defers to the base class, and the task from createDataTask fills
 * Common.state with the downloaded university or the stored copy. dataLoaded then picks the
 * landing screen from the pending open flags, the login mode and resource switches, and sets which
 * drawer items are visible. Drawer taps reach openFragmentFromDrawer and replaceFragment, which
 * swap the single fragment container. Login screens report back through onActivityResult, which
 * re-runs the load path.
 */
package com.beltatro.university.activity;

import android.annotation.SuppressLint;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.design.widget.Snackbar;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.FrameLayout;
import android.widget.TimePicker;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.security.ProviderInstaller;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.beltatro.university.Common;
import com.beltatro.university.R;
import com.beltatro.university.gcm.TokenKeeper;
import com.beltatro.university.model.Facolta;
import com.beltatro.university.model.NotificationMessage;
import com.beltatro.university.model.OrarioNew;
import com.beltatro.university.model.PeriodoDidattico;
import com.beltatro.university.model.ServiceMessage;
import com.beltatro.university.model.Universita;
import com.beltatro.university.store.Store;
import com.beltatro.university.synchronization.ThreadDownloadNotifications;
import com.beltatro.university.synchronization.ThreadDownloadUni;
import com.beltatro.university.synchronization.ThreadUpdateAll;
import com.beltatro.university.synchronization.ThreadUploadProfile;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLContext;

/**
 * Supplies the layout, the view setup, the data task and the routing after each load to the
 * LoadingActivity base.
 */
public class ActivityHome extends LoadingActivity{

    public Toolbar toolbar;
    private NavigationView navigationView;
    private DrawerLayout mDrawerLayout;
    private ActionBarDrawerToggle mDrawerToggle;
    private Button pushnotificabutton;
    /**
     * Text of the last value chosen in showDateTimePicker, as day/month/year hour:minute with no
     * zero padding.
     */
    String date;
    /**
     * Request codes for startActivityForResult, matched in onActivityResult; they must stay
     * distinct from each other and from the codes below.
     */
    private static final int ACTIVITY_LOGIN=1;
    private static final int ACTIVITY_PUSH=2;
    private static final int ACTIVITY_LOGOUT=3;
    private static final int ACTIVITY_BADGE=4;
    private boolean mToolBarNavigationListenerIsRegistered=false;
    /**
     * Menu item handles cached by configureView; dataLoaded and SetMenuLogged dereference them, so
     * configureView has to run first.
     */
    private MenuItem itemLogin;
    private MenuItem itemLogout;
    private MenuItem itemEsami;
    private MenuItem itemLibretto;
    private FrameLayout frame;
    private MenuItem itemBadge;
    private Context contesto;
    private DrawerLayout drawerLayout;
    private ProgressDialog progressDialog;
    /**
     * Request codes of the login screens; ACTIVITY_LOGIN_ALL is the one used by onClickLogin, by
     * reloadData on first start and by the cancel path of ACTIVITY_LOGIN_ESSE3.
     */
    private static final int ACTIVITY_LOGIN_ALL=100;
    private static final int ACTIVITY_LOGIN_ESSE3=101;
    private static final int ACTIVITY_LOGIN_SSO=103;

    /**
     * Clears every Common open flag and then sets four of them from the intent, so dataLoaded can
     * open the requested screen once. openEsami is first cleared and then overwritten by the
     * "OpenEsami" extra; a missing extra gives false.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        createNotificationChannel();
        // Both base addresses come from this activity's own preferences and fall back to the
        // main_url and push_url resources, so a stored value overrides the built-in one.
        Common.urlDownload=getUrl();
        Common.pushUrl=getPushUrl();
        Common.failed_login=false;
        Common.openLibretto=false;
        Common.openPrenotazioni=false;
        Common.openRilevazione=false;
        Common.openEsami=false;
        Common.openProfilo=false;
        Common.openWebview=false;
        Common.openAulaStudio=false;
        Common.openAgenda=getIntent().getBooleanExtra("OpenAgenda",false);
        Common.openLesson =getIntent().getBooleanExtra("OpenLesson",false);
        Common.openEsami =getIntent().getBooleanExtra("OpenEsami",false);
        Common.openShowBadge =getIntent().getBooleanExtra("OpenShowBadge",false);
        Common.Iscrizione=false;
        // The security provider is updated before super.onCreate so later HTTPS downloads can use
        // TLS 1.2; a failure does not stop startup.
        try { SSLContext.getInstance("TLSv1.2");
            ProviderInstaller.installIfNeeded(this); }
        catch (GooglePlayServicesRepairableException e) {
            GooglePlayServicesUtil.getErrorDialog( e.getConnectionStatusCode(), this, 0);
        } catch (GooglePlayServicesNotAvailableException e) {
            Log.e("SecurityException", "Google Play Services not available.");
        } catch (Exception e){
            e.printStackTrace();
        }
        super.onCreate(savedInstanceState);
        PackageInfo pInfo = null;
        try {
            pInfo = this.getPackageManager().getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {}

        // Each extra is logged. The "Prenotazione_risucita" key also opens the bookings screen and
        // shows the extra's value as a snackbar; this runs before any data load, so
        // OpenPrenotazioni picks its fragment from whatever Common.matricola holds at that moment.
        if (getIntent().getExtras() != null) {
            for (String key : getIntent().getExtras().keySet()) {
                Object value = getIntent().getExtras().get(key);
                if (key.equals("Prenotazione_risucita")) {
                    OpenPrenotazioni();
                    Snackbar.make(findViewById(R.id.drawer_layout), value.toString(), Snackbar.LENGTH_LONG).show();

                }
                Log.d("Intent", "Key: " + key + " Value: " + value);
            }
        }

        // The instance ID is fetched asynchronously and the listener runs later on completion; a
        // failed task is only logged, and the stored token is left unchanged.
        FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
            @Override
            public void onComplete(Task<InstanceIdResult> task) {
                if (!task.isSuccessful()) {
                    Log.w("Key", "getInstanceId failed", task.getException());
                    return;
                }
                final String token = task.getResult().getToken();
                Log.d("Gcm","registered: "+token);
                final String oldToken = TokenKeeper.getOldToken(getApplicationContext());
                // A missing stored token counts as a change, so the first successful registration
                // always stores the token and uploads the profile.
                boolean tokenCambiato = oldToken == null || !oldToken.equals(token);
                if (tokenCambiato) {
                    // The new token is stored and the backup token removed before the upload
                    // starts, so the profile upload sees the current token.
                    TokenKeeper.setNewToken(getApplicationContext(),token);
                    TokenKeeper.removeBackupToken(getApplicationContext());
                    // postProfile runs on a plain background thread so that its network work stays
                    // off the main thread that delivers this callback.
                    Thread thread = new Thread(){
                        @Override
                        public void run() {
                            ThreadUploadProfile.postProfile(getApplicationContext());
                        }
                    };
                    thread.start();
                }
                Log.d("Key", token);
            }
        });


        // Timetables stored in the older format are no longer used: when any exist, the user is
        // told once and the list is overwritten with an empty one, so the dialog does not show
        // again on the next start.
        ArrayList<OrarioNew> orariVecchi=Store.loadOrari(this);
        if (orariVecchi.size()>0)
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(getResources().getString(R.string.elimina_profili_vecchi));
            builder.setCancelable(true);
            builder.setPositiveButton(getString(R.string.ok),null);
            AlertDialog dialog = builder.create();
            dialog.show();
            Store.storeOrari(new ArrayList<OrarioNew>(), this);
        }

        // Onboarding shows at most once per install: the flag defaults to false and is written
        // only when the screen is actually started, which happens only if the page_onboard
        // resource is non-empty.
        SharedPreferences preferences = getSharedPreferences(getApplicationContext().getPackageName(), MODE_PRIVATE);
        boolean ShowOnboard = preferences.getBoolean( "ShowOnboard", false);
        if (!ShowOnboard) {
            if (!getResources().getString(R.string.page_onboard).equals("")){
                startActivity(new Intent(this,ActivityOnBoard.class));
                SharedPreferences.Editor editor = preferences.edit();
                editor.putBoolean("ShowOnboard",true);
                editor.apply();
            }
        }
    }

    /**
     * Tints a fixed list of drawables, looked up by name, with the main_darker color. A name with
     * no matching resource yields id 0, and getDrawable rejects that with an exception.
     */
    private void ColoraDrawable() {
        List<String> lista = new ArrayList<String>(Arrays.asList("ic_luogo", "ic_clock", "ic_type","expand_less","expand_more","icons8_lecture","icons8_exam","sharp_person_black_48"));
        for (String drawableName : lista) {
            int resID = getResources().getIdentifier("drawable/"+drawableName, null, getPackageName());
            Drawable drawable_tmp = getResources().getDrawable(resID);
            drawable_tmp.setColorFilter(new PorterDuffColorFilter(getResources().getColor(R.color.main_darker), PorterDuff.Mode.SRC_ATOP));
        }
    }


    /**
     * Binds the drawer, container and toolbar, uses the toolbar as the action bar with a menu icon
     * as its home indicator, installs the drawer listener and then reveals optional entries from
     * resource switches.
     */
    @Override
    protected void configureView() {
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        frame= (FrameLayout) findViewById(R.id.fragment_container);
        toolbar = (Toolbar)findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeAsUpIndicator(R.drawable.ic_menu_white_24dp);
        navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.inflateHeaderView(R.layout.layout_header_view);
        navigationView.getHeaderView(0).setBackgroundColor(getResources().getColor(R.color.backgroun_logo));
        // Each tap marks the item checked, closes the drawer and dispatches on the item id;
        // returning true keeps the item shown as selected. Unknown ids fall through and only close
        // the drawer.
        navigationView.setNavigationItemSelectedListener(
                new NavigationView.OnNavigationItemSelectedListener() {
                    @Override
                    public boolean onNavigationItemSelected(MenuItem menuItem) {
                        menuItem.setChecked(true);
                        mDrawerLayout.closeDrawers();
                        switch (menuItem.getItemId())
                        {
                            case R.id.libretto:
                                OpenLibretto();
                                break;
                            case R.id.prenotazioni:
                                OpenPrenotazioni();
                                break;
                            case R.id.show_badge:
                                onClickShowBadge();
                                break;
                            case R.id.aula_studio:
                                OpenAuleStudio();
                                break;
                            case R.id.easy_lesson:
                                OpenEasyLesson();
                                break;
                            case R.id.easy_lesson_presenze:
                                OpenEasyLessonPresenze();
                                break;
                            case R.id.button_badge:
                                openBadge();
                                break;
                            case R.id.button_pushnotifica:
                                avviaActivityNotificheDocente();
                                break;
                            case R.id.button_eseguilogin:
                                onClickLogin();
                                break;
                            case R.id.button_eseguilogout:
                                onClickLogout();
                                break;
                            case R.id.button_esse3:
                                openEsami();
                                break;
                            case R.id.button_Unimib:
                                onClickUnimibLife();
                                break;
                            case R.id.button_logistica:
                                openFragmentFromDrawer(new FragmentSedi());
                                break;
                            case R.id.button_exam:
                                openFragmentFromDrawer(new FragmentEsami());
                                break;
                            case R.id.button_notifiche:
                                openListaNotifiche();
                                break;
                            case R.id.button_didattica:
                                openDidattica();
                                break;
                            case R.id.button_rubrica:
                                onClickRubirca();
                                break;
                            case R.id.button_1:
                                onClickLink1();
                                break;
                            case R.id.button_2:
                                onClickLink2();
                                break;
                            case R.id.button_3:
                                onClickLink3();
                                break;
                            case R.id.button_4:
                                onClickLink4();
                                break;
                            case R.id.button_5:
                                onClickLink5();
                                break;
                            case R.id.button_6:
                                onClickLink6();
                                break;
                            case R.id.info:
                                startActivity(new Intent(getApplicationContext(),ActivityOnBoard.class));
                                break;
                            case R.id.submenu:
                                openListaSubmenu();
                                break;
                        }
                        return true;
                    }
                }
        );
        itemBadge=navigationView.getMenu().findItem(R.id.button_badge);
        itemLibretto=navigationView.getMenu().findItem(R.id.libretto);
        itemEsami=navigationView.getMenu().findItem(R.id.button_esse3);
        // Both switches reveal the same entry; when show_qr is true it also swaps the icon and the
        // title, so that look wins even if show_badge is true too, although onClickShowBadge
        // checks show_badge first.
        if (getResources().getBoolean(R.bool.show_badge)){
            navigationView.getMenu().findItem(R.id.show_badge).setVisible(true);
        } if (getResources().getBoolean(R.bool.show_qr)) {
            navigationView.getMenu().findItem(R.id.show_badge).setVisible(true);
            navigationView.getMenu().findItem(R.id.show_badge).setIcon(getResources().getDrawable(R.drawable.qr_code));
            navigationView.getMenu().findItem(R.id.show_badge).setTitle("Entrata");
        }

        // The exam agenda entry is shown only when the agenda_esami switch is true.
        MenuItem item = navigationView.getMenu().findItem(R.id.button_exam);
        if (getResources().getBoolean(R.bool.agenda_esami)){
            item.setVisible(true);
        }
        itemLogin=navigationView.getMenu().findItem(R.id.button_eseguilogin);
        itemLogout=navigationView.getMenu().findItem(R.id.button_eseguilogout);
        // Six link slots follow the same rule: a slot is shown only when its link string is
        // non-empty and takes its title from the matching title resource; onClickLink1 to
        // onClickLink6 open them.
        if (!getResources().getString(R.string.link1).equals("")){
            navigationView.getMenu().findItem(R.id.button_1).setVisible(true);
            navigationView.getMenu().findItem(R.id.button_1).setTitle(getResources().getString(R.string.title1));
        }
        if (!getResources().getString(R.string.link2).equals("")){
            navigationView.getMenu().findItem(R.id.button_2).setVisible(true);
            navigationView.getMenu().findItem(R.id.button_2).setTitle(getResources().getString(R.string.title2));
        }
        if (!getResources().getString(R.string.link3).equals("")){
            navigationView.getMenu().findItem(R.id.button_3).setVisible(true);
            navigationView.getMenu().findItem(R.id.button_3).setTitle(getResources().getString(R.string.title3));
        }
        if (!getResources().getString(R.string.link4).equals("")){
            navigationView.getMenu().findItem(R.id.button_4).setVisible(true);
            navigationView.getMenu().findItem(R.id.button_4).setTitle(getResources().getString(R.string.title4));
        }
        if (!getResources().getString(R.string.link5).equals("")){
            navigationView.getMenu().findItem(R.id.button_5).setVisible(true);
            navigationView.getMenu().findItem(R.id.button_5).setTitle(getResources().getString(R.string.title5));
        }
        if (!getResources().getString(R.string.link6).equals("")){
            navigationView.getMenu().findItem(R.id.button_6).setVisible(true);
            navigationView.getMenu().findItem(R.id.button_6).setTitle(getResources().getString(R.string.title6));
        }

        // solo_badge hides the whole action bar, while solo_lesson keeps the bar and only drops
        // the drawer icon; dataLoaded also forces the matching screen open for each of these
        // modes.
        if (getResources().getBoolean(R.bool.solo_badge)) {
            actionBar.setDisplayHomeAsUpEnabled(false);
            actionBar.hide();
        }
        if (getResources().getBoolean(R.bool.solo_lesson)) {
            actionBar.setDisplayHomeAsUpEnabled(false);
        }
        // The study room and lesson entries depend on their URLs being set; the attendance entry
        // needs both a lesson URL and the rileva_easylesson switch.
        if (!getResources().getString(R.string.url_aule_studio).equals("")){
            navigationView.getMenu().findItem(R.id.aula_studio).setVisible(true);
        }
        if (!getResources().getString(R.string.url_easy_lesson).equals("")){
            navigationView.getMenu().findItem(R.id.easy_lesson).setVisible(true);
            if (getResources().getBoolean(R.bool.rileva_easylesson)){
                navigationView.getMenu().findItem(R.id.easy_lesson_presenze).setVisible(true);
            }
        }
        // For one specific app name the location entry is hidden again.
        if(getResources().getString(R.string.app_name).equals("IULM Lezioni")) {
            navigationView.getMenu().findItem(R.id.button_logistica).setVisible(false);
        }
    }

    /**
     * Chooses by Common.utenteLoggato: a logged-in user gets the record fragment, anyone else the
     * fragment that asks for login.
     */
    public void OpenLibretto() {
        if (Common.utenteLoggato != null) {
            openFragmentFromDrawer(new FragmentLibretto());
        }
        else{
            openFragmentFromDrawer(new FragmentLibrettoDaLoggare());
        }
    }

    /**
     * Unlike the other entries, this one depends on Common.matricola being set rather than on the
     * logged-in user object.
     */
    public void OpenPrenotazioni() {
        if (Common.matricola != null) {
            openFragmentFromDrawer(new FragmentPrenotazioni());
        }
        else{
            openFragmentFromDrawer(new FragmentPrenotazioniDaLoggare());
        }
    }

    private void openImpostazioni() {
        openFragmentFromDrawer(new FragmentImpostazioni());
    }
    /**
     * hasCorso becomes true only when the state, its university and at least one saved timetable
     * all exist; with none of these, the user is sent to the settings.
     */
    private void openDidattica() {
        boolean hasCorso = false;
        if (Common.state != null && Common.state.getUniversity() != null) {
            ArrayList<OrarioNew> orari = Common.state.getOrariSalvati();
            if (orari!=null && orari.size()>0) hasCorso=true;
        }
        if (Common.state.getUniversity() != null && hasCorso) {
            openFragmentFromDrawer(new FragmentAgendaOggi());
        } else {
            openImpostazioni(); //se l'utente non ha selezionato un corso di laurea deve selezionarlo nelle impostazioni
        }
    }


    private void openListaNotifiche() {
        openFragmentFromDrawer(new FragmentListaNotifiche());
    }


    /**
     * Like the other entries, this clears the container's own views, makes it transparent and sets
     * the window background before the fragment is swapped in.
     */
    public void OpenAuleStudio() {
        frame.removeAllViews();
        frame.setBackgroundColor(Color.TRANSPARENT);
        getWindow().setBackgroundDrawable(getResources().getDrawable(R.drawable.new_background));
        openFragmentFromDrawer(new FragmentAuleStudio());
    }

    /**
     * Both branches prepare the container the same way; only the fragment differs, and the login
     * prompt keeps its default tipo.
     */
    public void OpenEasyLesson() {
        if (Common.utenteLoggato != null) {
            frame.removeAllViews();
            frame.setBackgroundColor(Color.TRANSPARENT);
            getWindow().setBackgroundDrawable(getResources().getDrawable(R.drawable.new_background));
            openFragmentFromDrawer(new FragmentEasyLesson());
        }
        else{
            frame.removeAllViews();
            frame.setBackgroundColor(Color.TRANSPARENT);
            getWindow().setBackgroundDrawable(getResources().getDrawable(R.drawable.new_background));
            openFragmentFromDrawer(new FragmentDaLoggare());
        }
    }

    /**
     * The login prompt gets tipo "ELP" here and "SB" in onClickShowBadge, so one fragment class
     * serves both entries.
     */
    public void OpenEasyLessonPresenze() {
        if (Common.utenteLoggato != null) {
            frame.removeAllViews();
            frame.setBackgroundColor(Color.TRANSPARENT);
            getWindow().setBackgroundDrawable(getResources().getDrawable(R.drawable.new_background));
            openFragmentFromDrawer(new FragmentEasyLessonPresenze());
        }
        else{
            frame.removeAllViews();
            frame.setBackgroundColor(Color.TRANSPARENT);
            getWindow().setBackgroundDrawable(getResources().getDrawable(R.drawable.new_background));
            FragmentDaLoggare frammentoDaLoggare= new FragmentDaLoggare();
            frammentoDaLoggare.tipo="ELP";
            openFragmentFromDrawer(frammentoDaLoggare);
        }
    }


    /**
     * The classes passed here are fragments, since openFragmentFromDrawer takes a Fragment. With
     * login_badge set to "Nessuno" the older form is always used; otherwise a logged-in user gets
     * the new registration and others get a form chosen by app name.
     */
    public void openBadge() {
        if (!getResources().getString(R.string.login_badge).equals("Nessuno")) {
            if (Common.utenteLoggato != null) {
                frame.removeAllViews();
                frame.setBackgroundColor(Color.TRANSPARENT);
                getWindow().setBackgroundDrawable(getResources().getDrawable(R.drawable.new_background));
                openFragmentFromDrawer(new ActivityNewRegistrazione());
            }
            else{
                frame.removeAllViews();
                frame.setBackgroundColor(Color.TRANSPARENT);
                getWindow().setBackgroundDrawable(getResources().getDrawable(R.drawable.new_background));
                if (getResources().getString(R.string.app_name).equals("UniCa Easy")) {
                    openFragmentFromDrawer(new ActivityFormRegistrazione());
                } else {
                    openFragmentFromDrawer(new ActivityFormRegistrazioneOld());
                }
            }
        } else {
            frame.removeAllViews();
            frame.setBackgroundColor(Color.TRANSPARENT);
            getWindow().setBackgroundDrawable(getResources().getDrawable(R.drawable.new_background));
            openFragmentFromDrawer(new ActivityFormRegistrazioneOld());
        }
    }


    /**
     * Opens the university's web portal in an external viewer only when a university is loaded and
     * its portal is enabled; otherwise the tap does nothing.
     */
    public void onClickEsse3() {
        Universita university = Common.state.getUniversity();
        if (university != null && university.isEsse3Enabled()) {
            Intent i = new Intent(Intent.ACTION_VIEW);
            String urlEsse3 = university.getUrlEsse3();
            i.setData(Uri.parse(urlEsse3));
            startActivity(i);
        }
    }


    /**
     * A logged-in user gets the exam calendar on its first page (position 0) over the new window
     * background; others get the login prompt with the window background left as it was.
     */
    public void openEsami() {
        frame.removeAllViews();
        frame.setBackgroundColor(Color.TRANSPARENT);
        if (Common.utenteLoggato != null) {
            getWindow().setBackgroundDrawable(getResources().getDrawable(R.drawable.new_background));
            FragmentCalendarioEsami frammento_calendario=new FragmentCalendarioEsami();
            frammento_calendario.position=0;
            openFragmentFromDrawer(frammento_calendario);
        } else openFragmentFromDrawer(new FragmentEsamiDaLoggare());
    }

    public void onClickRubirca() {
        frame.removeAllViews();
        frame.setBackgroundColor(Color.TRANSPARENT);
        getWindow().setBackgroundDrawable(getResources().getDrawable(R.drawable.new_background));
        openFragmentFromDrawer(new FragmentRubrica());
    }
    /**
     * Opens the teacher's notification screen with the extra key set to "a" under ACTIVITY_PUSH.
     */
    private void avviaActivityNotificheDocente() {
        Intent intent = new Intent(this,ActivityMaterieScelte.class);
        intent.putExtra("key","a");
        startActivityForResult(intent,ACTIVITY_PUSH);

    }

    /**
     * Launches a fixed external app when its package is installed. Otherwise it opens the store
     * listing through the market: scheme and, if no activity handles that scheme, through the
     * store's web page.
     */
    public void onClickUnimibLife() {
        if (appInstalledOrNot("it.unimib.disco.app")) {
            startActivity(getPackageManager().getLaunchIntentForPackage("it.unimib.disco.app"));
            System.out.println("App is already installed on your phone");
        } else {
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + "it.unimib.disco.app")));
            } catch (android.content.ActivityNotFoundException anfe) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + "it.unimib.disco.app")));
            }
            System.out.println("App is not currently installed on your phone");
        }
    }

    private void openListaSubmenu() {
        openFragmentFromDrawer(new FragmentSubmenu());
    }


    /**
     * The login screen gets mode "Studente"; its result comes back as ACTIVITY_LOGIN_ALL and
     * triggers reloadData.
     */
    public void onClickLogin() {
        Intent i= new Intent(ActivityHome.this,ActivityLoginAll.class);
        i.putExtra("Modalita","Studente");
        startActivityForResult(i,ACTIVITY_LOGIN_ALL);
    }

    /**
     * For a logged-in user, show_badge starts the separate badge activity, show_qr opens the QR
     * fragment, and with neither switch set nothing happens. A guest gets the login prompt tagged
     * "SB".
     */
    public void onClickShowBadge() {
        if (Common.utenteLoggato != null) {
            if (getResources().getBoolean(R.bool.show_badge)) {
                Intent i = new Intent(this, ActivityShowBadge.class);
                startActivity(i);
            }else if (getResources().getBoolean(R.bool.show_qr)) {
                frame.removeAllViews();
                frame.setBackgroundColor(Color.TRANSPARENT);
                getWindow().setBackgroundDrawable(getResources().getDrawable(R.drawable.new_background));
                openFragmentFromDrawer(new FragmentQRCode());
            }
        }
        else{
            frame.removeAllViews();
            frame.setBackgroundColor(Color.TRANSPARENT);
            getWindow().setBackgroundDrawable(getResources().getDrawable(R.drawable.new_background));
            FragmentDaLoggare frammentoDaLoggare= new FragmentDaLoggare();
            frammentoDaLoggare.tipo="SB";
            openFragmentFromDrawer(frammentoDaLoggare);
        }
    }

    /**
     * Drops the identity held in Common and in the store, clears web cache and cookies, and
     * switches the stored mode to "Ospite". It then re-runs dataLoaded instead of reloading, so
     * the menus and landing screen are rebuilt from the current state without a download.
     */
    public void onClickLogout() {

        Common.userId = null;
        Common.matricola = null;
        Common.utenteLoggato = null;
        Store.storeUtente(null, this);
        Common.credenziali = null;
        Store.storeFoto(null,this);
        // A throwaway WebView is created only to clear the shared web cache; true also removes the
        // cached files on disk.
        WebView webView = new WebView(this);
        webView.clearCache(true);
        CookieManager cookieManager = CookieManager.getInstance();
        // From API 21 the cookies are removed asynchronously with an empty callback; older
        // versions use the deprecated synchronous call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            cookieManager.removeAllCookies(new ValueCallback<Boolean>() {
                @Override
                public void onReceiveValue(Boolean value) {
                }
            });
        } else {
            cookieManager.removeAllCookie();
        }
        // With the mode stored as "Ospite", the next reloadData with no state takes the guest path
        // and does not show the login screen.
        SharedPreferences.Editor editor = getSharedPreferences(getApplicationContext().getPackageName(), MODE_PRIVATE).edit();
        editor.putString("Modalita","Ospite");
        editor.remove("Credenziali");
        editor.remove("UserId");
        editor.putString("MatricolaBadge","");
        editor.apply();
        dataLoaded();
    }

    /**
     * When Common.state already exists, nothing is downloaded and only dataLoaded runs again.
     * Otherwise the stored user is restored into Common, and the stored mode decides between the
     * login screen and the base class's load.
     */
    @Override
    protected void reloadData() {
        if (Common.state==null) {
            SharedPreferences myPreferences = getSharedPreferences(getApplicationContext().getPackageName(), MODE_PRIVATE);
            String modalita = myPreferences.getString("Modalita", "");
            Common.utenteLoggato = Store.loadUtente(ActivityHome.this);
            if (Common.utenteLoggato != null && Common.utenteLoggato.getActive_directory() != null) {

            }
            // The career list, student number and credentials are copied from the stored user so
            // that code reading Common sees the same identity.
            if (Common.utenteLoggato != null) {
                Common.carriere = Common.utenteLoggato.carriere;
                Common.matricola = Common.utenteLoggato.matID;
                Common.credenziali=Common.utenteLoggato.credenziali;
            }
            // An empty mode means the app has never been through login.
            if (modalita.equals("")) {
                // The login screen is skipped only when esse3_url is empty and the app is
                // guest-only; for example, an empty esse3_url with ospite_only false still shows
                // it, with mode "DaZero".
                if (!getResources().getString(R.string.esse3_url).equals("") || !isAppOspiteOnly()) {
                    Intent intent = new Intent(ActivityHome.this, ActivityLoginAll.class);
                    intent.putExtra("Modalita","DaZero");
                    startActivityForResult(intent, ACTIVITY_LOGIN_ALL);
                }
                else {
                    super.reloadData();
                }
            } else if (modalita.equals("Ospite")){
                super.reloadData();
            } else if (modalita.equals("Studente")) {
                super.reloadData();
            } else if (modalita.equals("Docente")) {
                // Only the teacher mode restores Common.userId from preferences; the other modes
                // leave it as it is.
                Common.userId = myPreferences.getString("UserId", "");
                super.reloadData();
            } else {
                super.reloadData();
            }
        }
        else {
            dataLoaded();
        }

    }

    /**
     * true shows the university's update message and false the stored service message;
     * LoadAppDataTask always passes false.
     */
    private void showMessages(boolean updateMessage) {
        if (updateMessage) showUpdateMessage();
        else showServiceMessage();
    }


    /**
     * Runs after each load, after a logout and after some login results. It shows the
     * timetable-change dialog, opens at most one requested screen, picks a default screen, and
     * then recomputes the visibility of every conditional drawer entry.
     */
    protected  void dataLoaded() {
        super.dataLoaded();
        // In the single-purpose builds the matching open flag is forced on each time, so those
        // screens open after every load.
        if (getResources().getBoolean(R.bool.solo_badge)) Common.openRilevazione = true;
        if (getResources().getBoolean(R.bool.solo_lesson)) Common.openLesson = true;
        // Teacher mode is read from the stored mode, not from Common.
        boolean docente = getSharedPreferences(getApplicationContext().getPackageName(), MODE_PRIVATE).getString("Modalita", "").equals("Docente");
                // Lists each changed course by its map key, one tab-and-dash line per key; with
                // two keys the message gets two such lines. The map is set to null afterwards, so
                // the dialog appears once per set of changes.
                if (Common.modifiche_orario!=null && Common.modifiche_orario.size()>0)
                {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    String messaggio="Le lezioni dei seguenti insegnamenti hanno subito delle modifiche:\n";
                    Iterator it = Common.modifiche_orario.entrySet().iterator();
                    while (it.hasNext()) {
                        Map.Entry pair = (Map.Entry)it.next();
                        messaggio+="\t- "+pair.getKey()+"\n";
                    }
                    builder.setMessage(messaggio).setTitle("Ci sono state modifiche");
                    AlertDialog dialog = builder.create();
                    dialog.show();
                }
                Common.modifiche_orario=null;
                // The notification list is copied before it is scanned; one unread message is
                // enough to set the flag, which only the guest branch below uses.
                boolean isNotificationMessage = false;
                if (Common.state!=null && Common.state.getUniversity() != null) {
                    ArrayList<NotificationMessage> notificationMsg = new ArrayList<NotificationMessage>(Common.state.getNotificationMessages());
                    Iterator it = notificationMsg.iterator();
                    while (it.hasNext()) {
                        NotificationMessage notificationMessage = (NotificationMessage) it.next();
                        if (!notificationMessage.isRead()) isNotificationMessage = true;
                    }
                }
                // click records whether a screen was opened on request; when it stays false, the
                // drawer is opened at the end. openProfilo and openAgenda only clear their flag
                // and set click, without opening anything.
                boolean click = false;
                if (Common.openProfilo) {
                    Common.openProfilo = false;
                    click = true;
                }if (Common.openAgenda) {
                    Common.openAgenda = false;
                    click = true;
                }
                // Only the first set flag in this chain is handled and cleared. If openLibretto
                // and openEsami are both true, the record opens and openEsami stays true for the
                // next call. The intent's openEsami opens the exam agenda fragment, not
                // openEsami().
                if (Common.openLibretto) {
                    Common.openLibretto = false;
                    OpenLibretto();
                    click = true;
                } else if (Common.openEsami) {
                    Common.openEsami = false;
                    openFragmentFromDrawer(new FragmentEsami());
                    click = true;
                } else if (Common.openWebview) {
                    Common.openWebview = false;
                    onClickLink1();
                    click = true;
                } else if (Common.openAulaStudio) {
                    Common.openAulaStudio = false;
                    OpenAuleStudio();
                    click = true;
                } else if (Common.openRilevazione) {
                    Common.openRilevazione = false;
                    openBadge();
                    click = true;
                } else if (Common.openPrenotazioni) {
                    Common.openPrenotazioni = false;
                    OpenPrenotazioni();
                    click = true;
                } else if (Common.openLesson) {
                    Common.openLesson = false;
                    OpenEasyLesson();
                    click = true;
                } else if (Common.openLessonPresenze) {
                    Common.openLessonPresenze = false;
                    OpenEasyLessonPresenze();
                    click = true;
                } else if (Common.openShowBadge) {
                    Common.openShowBadge = false;
                    onClickShowBadge();
                    click = true;
                } else if (getResources().getBoolean(R.bool.ospite_only) || TextUtils.isEmpty(Common.userId)) {
                    if (isNotificationMessage) {
                        openListaNotifiche();
                        click = true;
                    } else {
                        // Without a university the agenda path is used, and openDidattica then
                        // redirects to the settings.
                        if (Common.state==null || Common.state.getUniversity() == null) {
                            openDidattica();
                        }
                        else if(Common.state.getUniversity().profiloagenda) {
                            openDidattica();
                        }
                        else if (Common.state.getUniversity().aule) {
                            openFragmentFromDrawer(new FragmentSedi());
                        }else if (!Common.state.getUniversity().getwsBadge().equals("")) {
                        openBadge();
                        }
                        else {
                            openFragmentFromDrawer(new FragmentSedi());
                        }
                    }
                } else if (docente) {
                    openFragmentFromDrawer(new FragmentAgendaDocente());
                    click = true;
                } else {
                    openImpostazioni();
                }
        // The directory entry is set both ways on every call, so it follows the current
        // Rubrica_url resource.
        if(!getResources().getString(R.string.Rubrica_url).equals("")){
            navigationView.getMenu().findItem(R.id.button_rubrica).setVisible(true);
        }
        else {
            navigationView.getMenu().findItem(R.id.button_rubrica).setVisible(false);
        }
        // The badge entry is hidden first, so a university without a badge service removes an
        // entry shown by an earlier call.
        navigationView.getMenu().findItem(R.id.button_badge).setVisible(false);
        // Without a loaded or restored university (a first start offline) there is no badge
        // service; the badge entry is shown only for a non-empty badge service address.
        String ws_badge=Common.state.getUniversity() != null ? Common.state.getUniversity().getwsBadge() : null;
        if (ws_badge!= null && !ws_badge.equals(""))
            navigationView.getMenu().findItem(R.id.button_badge).setVisible(true);
        // One specific app name also shows the entry that launches the external app.
        if(getResources().getString(R.string.app_name).equals("UniMiB Course")) {

            navigationView.getMenu().findItem(R.id.button_Unimib).setVisible(true);
        }
        if (getResources().getBoolean(R.bool.submenu)) {
            navigationView.getMenu().findItem(R.id.submenu).setVisible(true);
        }

        // The record and exam entries need a portal URL and no background web view. Here the login
        // items follow Common.matricola, and login_only_eb hides both entries in any case.
        if (!getResources().getString(R.string.esse3_url).equals("") &&  !getResources().getBoolean(R.bool.background_webview)) {
            itemLibretto.setVisible(true);
            itemEsami.setVisible(true);
            Boolean login=Common.matricola != null;
            SetMenuLogged(login);
        }else{
            itemLibretto.setVisible(false);
            itemEsami.setVisible(false);
        }
        if (getResources().getBoolean(R.bool.login_only_eb)) {
            itemLibretto.setVisible(false);
            itemEsami.setVisible(false);
        }
        // This second SetMenuLogged call overrides the first when both blocks run. For example,
        // with a student number set, no user object and no teacher mode, the first call shows
        // logout and this one shows login.
        if (!getResources().getString(R.string.login_url).equals("") ||  getResources().getBoolean(R.bool.background_webview)) {
            itemLogin.setVisible(true);
            itemLogout.setVisible(true);
            Boolean login=Common.utenteLoggato != null || docente;
            SetMenuLogged(login);
        }else{
            itemLogin.setVisible(false);
            itemLogout.setVisible(false);
        }
        if (!click) {
            OpenDrawer();
        }
    }
    /**
     * Shows the loaded university's message in a dismissible dialog with one OK button.
     */
    private void showUpdateMessage() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(Common.state.getUniversity().getMessage());
        builder.setCancelable(true);
        builder.setPositiveButton(getString(R.string.ok), null);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * A service message is shown only if one is stored, its version is 1, its expiry is set and in
     * the future, and it has not been shown. It is then marked shown and saved, unless
     * isServiceShow is true, which keeps it showing on every start.
     */
    private void showServiceMessage() {
        ServiceMessage message = Store.loadServiceMessage(ActivityHome.this);
        if (message == null) return;
        if (message.getVersion() != 1) return;
        if (message.getServiceExpiration() == null || !message.getServiceExpiration().after(new Date()))
            return; // data messaggio scaduta
        if (message.isShown()) return;
        AlertDialog.Builder builder = new AlertDialog.Builder(ActivityHome.this);
        builder.setMessage(message.getServiceMessage());
        builder.setCancelable(true);
        builder.setPositiveButton(getString(R.string.ok), null);
        AlertDialog dialog = builder.create();
        dialog.show();
        if (message.isServiceShow()) return;
        message.setShown(true);
        Store.storeServiceMessage(message,ActivityHome.this);
    }

    /**
     * Toggles the left drawer: it closes it when open and opens it otherwise.
     */
    public void onClickDrawerMenu(View view) {
        if (mDrawerLayout.isDrawerOpen(Gravity.LEFT)) {
            mDrawerLayout.closeDrawer(Gravity.LEFT);
        } else {
            mDrawerLayout.openDrawer(Gravity.LEFT);
        }
    }

    /**
     * Shows a date and time dialog; pressing the set button stores the choice in date and
     * dismisses the dialog.
     */
    public void  showDateTimePicker() {
        final View dialogView = View.inflate(this, R.layout.date_time_picker, null);
        final AlertDialog alertDialog = new AlertDialog.Builder(this).create();

        dialogView.findViewById(R.id.date_time_set).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DatePicker datePicker = (DatePicker) dialogView.findViewById(R.id.date_picker);
                TimePicker timePicker = (TimePicker) dialogView.findViewById(R.id.time_picker);
                Calendar calendar = new GregorianCalendar(datePicker.getYear(),
                        datePicker.getMonth(),
                        datePicker.getDayOfMonth(),
                        timePicker.getCurrentHour(),
                        timePicker.getCurrentMinute());
                // The picker's month is zero-based, hence the +1; day 5, month index 2 and 9:07
                // give "5/3/" followed by the year, then " 9:7".
                date = datePicker.getDayOfMonth()+"/"+(datePicker.getMonth()+1)+"/"+datePicker.getYear()+" "+timePicker.getCurrentHour()+":"+timePicker.getCurrentMinute();
                Log.d("ActivityHome", "Data scelta:" + date);
                alertDialog.dismiss();
            }
        });

        alertDialog.setView(dialogView);
        alertDialog.show();
    }

    /**
     * The target from getFacebookPageURL opens the installed app when it is present, otherwise the
     * web page.
     */
    public void onClickFacebook(View view){
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(getFacebookPageURL(this,getResources().getString(R.string.facebook))));
        startActivity(intent);
    }
    public void onClickTwitter(View view){
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(getResources().getString(R.string.twitter)));
        startActivity(intent);
    }
    public void onClickInstagram(View view){
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(getResources().getString(R.string.instagram)));
        startActivity(intent);
    }
    /**
     * Clears any views added straight to the container and its background, swaps the fragment, and
     * closes the drawer, so every entry that uses it ends with the drawer shut.
     */
    private void openFragmentFromDrawer(android.support.v4.app.Fragment fragment) {
        frame.removeAllViews();
        frame.setBackgroundColor(Color.TRANSPARENT);
        replaceFragment(fragment);
        mDrawerLayout.closeDrawer(Gravity.LEFT);
    }

    /**
     * The fragment in the single container is replaced with a fade. commitAllowingStateLoss lets
     * this run after the activity state is saved, for example from onActivityResult or async
     * callbacks, without an IllegalStateException, but such a change may be lost if the activity
     * is restored.
     */
    public void replaceFragment(android.support.v4.app.Fragment fragment){
        getSupportFragmentManager()
                .beginTransaction()
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                .replace(R.id.fragment_container,fragment)
                .commitAllowingStateLoss();
    }

    /**
     * getPreferences reads this activity's private preference file, which is separate from the
     * package-named file used for mode and login data.
     */
    private String getUrl(){

        SharedPreferences pref=getPreferences(MODE_PRIVATE);
        return pref.getString("url",getString(R.string.main_url));

    }

    private String getPushUrl(){

        SharedPreferences pref=getPreferences(MODE_PRIVATE);
        return pref.getString("push_url",getString(R.string.push_url));

    }

    private boolean isAppOspiteOnly() {
        return getResources().getBoolean(R.bool.ospite_only);
    }

    /**
     * Hands the base class the task that builds Common.state for this screen.
     */
    @Override
    protected LoadDataTask createDataTask()
    { return new LoadAppDataTask(); }

    /**
     * The inner task keeps a reference to the activity for the store and context calls, which is
     * what the lint suppression covers.
     */
    @SuppressLint("StaticFieldLeak")
    private class LoadAppDataTask extends LoadDataTask {
        @Override
        protected Boolean doInBackground(Void... params) {

            super.doInBackground(params);
            Common.state = new com.beltatro.university.model.State();
            Common.state.SetNotificationMap(Store.loadNotification(ActivityHome.this));
            Common.state.orariSalvati = Store.loadOrariNew(ActivityHome.this);
            Common.state.cleanupNotificationMessages();
            Log.d("activityHOME", "Caricamento dal url: "+Common.urlDownload);
            boolean success = new ThreadDownloadUni(getApplicationContext(), Common.urlDownload).execute();
            // The university is read back from Common.state after the download and written to the
            // store only when the download reported success.
            Universita university = Common.state.getUniversity();
            if (success) Store.storeUni(university, ActivityHome.this);
            if (success) {
                ThreadUpdateAll thread = new ThreadUpdateAll(getApplicationContext(), Common.state.orariSalvati);
                Common.state.setUniversity(university);
                ThreadDownloadNotifications threadnotifiche = new ThreadDownloadNotifications(getApplicationContext(), Common.pushUrl);
                // Failures in the timetable update or the notification download are caught and
                // printed, so the downloaded university is still kept and set below.
                try {
                    thread.execute();
                    boolean isPushEnabled = university.isPushEnabled();
                    if (isPushEnabled) checkPushEnabled();
                    if (isPushEnabled) {
                        threadnotifiche.execute();
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
            // The stored copy can be null on a first start without network; then SetHasExam is
            // skipped and Common.state holds no university.
            if (!success) university = Store.loadUni(ActivityHome.this);
            Common.state.setUniversity(university);
            if (university != null) SetHasExam(university);
            // The task always returns false, so onPostExecute goes through showMessages to the
            // service message path.
            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            showMessages(result);
        }
    }

    /**
     * Sets Common.hasExam when any faculty has a teaching period marked as an exam period; it
     * never sets the flag back to false.
     */
    public void SetHasExam(Universita univerisity){
        for(Facolta f : univerisity.getFaculties()) {
            for(PeriodoDidattico c : f.getPeriodiDidattici()) {
                if(c.isExamPeriod()) {
                    Common.hasExam = true;
                    break;
                }
            }
        }
    }

    /**
     * An installed package is detected by whether its package info can be read;
     * NameNotFoundException means it is absent.
     */
    private boolean appInstalledOrNot(String uri) {
        PackageManager pm = getPackageManager();
        boolean app_installed;
        try {
            pm.getPackageInfo(uri, PackageManager.GET_ACTIVITIES);
            app_installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            app_installed = false;
        }
        return app_installed;
    }


    /**
     * super is called first. After a login result, Common.state is normally already set, so
     * reloadData only re-runs dataLoaded and does not reread the stored user.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode == ACTIVITY_LOGIN_ALL) {
            if (resultCode == RESULT_OK) {
                // The login screen reports the chosen mode as the result data URI, so a RESULT_OK
                // without data would fail here; every mode reloads, and dataLoaded then opens the
                // teacher's agenda for "Docente".
                String modalita=data.getData().toString();
                if (modalita.equals("Studente")){
                    reloadData();
                }
                else if (modalita.equals("Docente")){
                    reloadData();
                }
                else if (modalita.equals("Ospite")){
                    reloadData();
                }
                else {
                    reloadData();
                }

            }

            // Cancelling the general login also reloads, so a first-start user who backs out
            // continues without logging in.
            if (resultCode == RESULT_CANCELED) {
                reloadData();
            }
        }
        // Both outcomes clear the userId, but only a confirmed result rebuilds the screen through
        // dataLoaded.
        if(requestCode == ACTIVITY_LOGOUT) {
            if (resultCode == RESULT_OK) {
                Common.userId="";
                dataLoaded();
            }
            if (resultCode == RESULT_CANCELED) {
                Common.userId="";
            }
        }


        // The "CF" extra becomes Common.userId, which moves dataLoaded out of the guest branch.
        if (requestCode == ACTIVITY_LOGIN) {
            if (resultCode == RESULT_OK) {
                Common.userId = data.getStringExtra("CF");
                dataLoaded();
            }
        }
        if (requestCode == ACTIVITY_LOGIN_ESSE3) {
            if (resultCode == RESULT_OK) {
                reloadData();
            }

            // Cancelling this login sends the user to the general login as a student.
            if (resultCode == RESULT_CANCELED) {
                Intent i = new Intent(this,ActivityLoginAll.class);
                i.putExtra("Modalita","Studente");
                startActivityForResult(i,ACTIVITY_LOGIN_ALL);
            }
        }
        // SSO results reload either way.
        if (requestCode == ACTIVITY_LOGIN_SSO) {
            if (resultCode == RESULT_OK) {
                reloadData();
            }

            if (resultCode == RESULT_CANCELED) {
                    reloadData();
                }

        }

    }

    public void OpenDrawer(){
        mDrawerLayout.openDrawer(Gravity.LEFT);
    }

    public void ChangeTitleToolbar(String titolo){
        toolbar.setTitle(titolo);
    }


    /**
     * Returns an app deep link when the app is installed and a web address otherwise. Versions at
     * or above the fixed version code get the link that wraps the web address; older ones get the
     * page form, which uses the same page name.
     */
    public String getFacebookPageURL(Context context, String paginaFB) {
        final String FACEBOOK_URL = "https://www.facebook.com/"+paginaFB;
        String FACEBOOK_PAGE_ID = paginaFB;

        PackageManager packageManager = context.getPackageManager();
        try {
            int versionCode = packageManager.getPackageInfo("com.facebook.katana", 0).versionCode;
            if (versionCode >= 3002850) { //newer versions of fb app
                return "fb://facewebmodal/f?href=" + FACEBOOK_URL;
            } else { //older versions of fb app
                return "fb://page/" + FACEBOOK_PAGE_ID;
            }
        } catch (PackageManager.NameNotFoundException e) {
            return FACEBOOK_URL; //normal web url
        }
    }


    /**
     * The home button only opens the drawer, from the start edge; it never closes it. Other items
     * go to super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id=item.getItemId();
        switch (id) {
            case android.R.id.home:
                mDrawerLayout.openDrawer(GravityCompat.START);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * With isWebView1 false the link opens in an external viewer. Otherwise an in-app web fragment
     * gets the URL, login flag, title and client name from the slot-1 resources.
     */
    public void onClickLink1() {
        if (!getResources().getBoolean(R.bool.isWebView1)) {
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(getResources().getString(R.string.link1)));
            startActivity(i);
        }
        else {
            frame.removeAllViews();
            frame.setBackgroundColor(Color.TRANSPARENT);
            getWindow().setBackgroundDrawable(getResources().getDrawable(R.drawable.new_background));
            FragmentWebView fragment=new FragmentWebView();
            fragment.url=getResources().getString(R.string.link1);
            fragment.to_log=getResources().getBoolean(R.bool.islogged1);
            fragment.title=getResources().getString(R.string.title1);
            fragment.client=getResources().getString(R.string.cliente_log1);
            openFragmentFromDrawer(fragment);
        }

    }

    /**
     * Same as slot 1, but the client name is always empty.
     */
    public void onClickLink2() {
        if (!getResources().getBoolean(R.bool.isWebView2)) {
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(getResources().getString(R.string.link2)));
            startActivity(i);
        }
        else {
            frame.removeAllViews();
            frame.setBackgroundColor(Color.TRANSPARENT);
            getWindow().setBackgroundDrawable(getResources().getDrawable(R.drawable.new_background));
            FragmentWebView fragment=new FragmentWebView();
            fragment.to_log=getResources().getBoolean(R.bool.islogged2);
            fragment.url=getResources().getString(R.string.link2);
            fragment.title=getResources().getString(R.string.title2);
            fragment.client="";
            openFragmentFromDrawer(fragment);
        }
    }

    /**
     * Opens externally unless link3 equals one fixed address; only that address opens in-app, with
     * login always on and no title set.
     */
    public void onClickLink3() {
        if (!getResources().getString(R.string.link3).equals("https://servizionline.unige.it/studenti/webstudenti")) {
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(getResources().getString(R.string.link3)));
            startActivity(i);
        }
        else {
            frame.removeAllViews();
            frame.setBackgroundColor(Color.TRANSPARENT);
            getWindow().setBackgroundDrawable(getResources().getDrawable(R.drawable.new_background));
            FragmentWebView fragment=new FragmentWebView();
            fragment.to_log=true;
            fragment.url=getResources().getString(R.string.link3);
            fragment.client="";
            openFragmentFromDrawer(fragment);
            }
    }

    /**
     * Slots 4 to 6 always open externally.
     */
    public void onClickLink4() {
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(getResources().getString(R.string.link4)));
        startActivity(i);
    }

    public void onClickLink5() {
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(getResources().getString(R.string.link5)));
        startActivity(i);
    }

    public void onClickLink6() {
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(getResources().getString(R.string.link6)));
        startActivity(i);
    }

    private void checkPushEnabled() {
    }
    /**
     * The channel exists only from API 26. Creating it on every start is allowed, since creating
     * an existing id only updates its name and description; notifications posted to this id use
     * it.
     */
    private void createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence nomeCanale = "Notifiche";
            String Descrizione = "Canale per notifihce MyEasyApp";
            int priority = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel notificationChannel = new NotificationChannel("898989", nomeCanale, priority);
            notificationChannel.setDescription(Descrizione);
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(notificationChannel);
            Log.e("Gcm", "Creato canale notifica");
        }
    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.activity_home;
    }

    /**
     * Exactly one of the login and logout items is visible after this call; a caller that wants
     * both hidden must hide them afterwards, as dataLoaded's last block does.
     */
    public void SetMenuLogged(boolean logged) {
        if (logged) {
            itemLogin.setVisible(false);
            itemLogout.setVisible(true);
        }
        else {
            itemLogin.setVisible(true);
            itemLogout.setVisible(false);
        }
    }
    /**
     * Precondition: the exam calendar must be the fragment in the container, because the lookup
     * result is cast and used directly. It refreshes the calendar, then reports success as an
     * enrolment and failure as a cancellation.
     */
    public void FinitaIscrizione(boolean success) {
        FragmentCalendarioEsami frammento_calendario = (FragmentCalendarioEsami) getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        frammento_calendario.UpdateData();
        View rootView = findViewById(R.id.drawer_layout);
        if (success) {
            Snackbar.make(rootView, R.string.iscrizione_riuscita, Snackbar.LENGTH_LONG).show();
        }
        else {
            Snackbar.make(rootView, R.string.cancellazione_riuscita, Snackbar.LENGTH_LONG).show();

        }
        Log.i("Response", "Open");
    }

    /**
     * Precondition: the bookings fragment must be the fragment in the container. It downloads the
     * bookings again and shows the given text as a snackbar.
     */
    public void ReloadEntries(String value) {
        FragmentPrenotazioni frammento_prenotazioni = (FragmentPrenotazioni) getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        frammento_prenotazioni.DownloadData();
        View rootView = findViewById(R.id.drawer_layout);
        Snackbar.make(rootView, value, Snackbar.LENGTH_LONG).show();

        Log.i("Response", "Open");
    }
}
