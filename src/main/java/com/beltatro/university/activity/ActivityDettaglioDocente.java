package com.beltatro.university.activity;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Toast;

import com.beltatro.university.Adapter.MyCoursesRecyclerViewAdapter;
import com.beltatro.university.Common;
import com.beltatro.university.R;
import com.beltatro.university.model.Docente;
import com.beltatro.university.model.Insegnamento;
import com.beltatro.university.synchronization.ThreadDownloadSingoloDocente;

/**
 * Classe ActivityDettaglioDocente
 *
 * La classe ActivityDettaglioDocente visualizza i fragment scelti alla pressione di un tab
 */
public class ActivityDettaglioDocente extends AppCompatActivity implements MyCoursesRecyclerViewAdapter.ListItemClickListener {

    /* Declaration of views */
    private ViewPager viewPager;
    /**
     * FragmentStatePagerAdapter with POSITION_NONE in getItemPosition, so every
     * notifyDataSetChanged rebuilds all three pages from scratch.
     */
    public SimpleFragmentPagerAdapter adapter;
    private Toolbar myToolbar;
    private Docente docente;

    /* Dichiarazione dell'oggetto che mostra il download */
    public ProgressDialog progressDialog;
    /**
     * Used only when no Docente came with the intent; it is passed to the download thread to look
     * up the teacher.
     */
    private String matricola;

    /* Metodo che prima di tutto crea l'activity in questione */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dettaglio_docente);
        // Either "Docente" or "Matricola" is expected in the intent; when "Docente" is missing,
        // updateRooms starts a download by matricola instead.
        docente = (Docente) getIntent().getSerializableExtra("Docente");
        matricola = getIntent().getStringExtra("Matricola");
        // Registered before the download starts, so its broadcast cannot arrive unheard.
        registerReceiver(dataReceiver, new IntentFilter("ACTION_DATA_DOWNLOADED"));
        // Runs before the toolbar title is set; the download is asynchronous, so the title is set
        // again when the teacher arrives.
        updateRooms();
        // Find the view pager that will allow the user to swipe between fragments
        viewPager = (ViewPager) findViewById(R.id.viewpager);
        // Create an adapter that knows which fragment should be shown on each page
        adapter = new SimpleFragmentPagerAdapter(this, getSupportFragmentManager());
        // Set the adapter onto the view pager
        viewPager.setAdapter(adapter);

        myToolbar = (Toolbar) findViewById(R.id.toolbar);
        myToolbar.setTitle(docente == null ? "" : docente.getNomeCompleto());
        setSupportActionBar(myToolbar);
        myToolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
        getSupportActionBar().setHomeActionContentDescription("Back");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(getResources().getColor(R.color.main_darker));
        }
        myToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        // Find the tab layout that shows the tabs
        TabLayout tabLayout = (TabLayout) findViewById(R.id.sliding_tabs);
        // Connect the tab layout with the view pager. This will
        // 1. Update the tab layout when the view pager is swiped
        // 2. Update the view pager when a tab is selected
        // 3. Set the tab layout's tab names with the view pager's adapter's titles
        // by calling getPageTitle()
        tabLayout.setupWithViewPager(viewPager);
        // setupWithViewPager creates one tab per adapter page, so indexes 0 to 2 exist only while
        // getCount returns 3; getPageTitle returns null, so these icons are the only tab labels.
        tabLayout.getTabAt(0).setIcon(getResources().getDrawable(R.drawable.info_black));
        tabLayout.getTabAt(1).setIcon(getResources().getDrawable(R.drawable.cal_black));
        tabLayout.getTabAt(2).setIcon(getResources().getDrawable(R.drawable.avvisi_black));
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(dataReceiver);
    }

    /**
     * With a Docente from the intent it is published to Common.docente for the fragments;
     * otherwise a thread fetches it by matricola and a wait dialog is shown.
     */
    public void updateRooms() {
        if(docente == null) {
            String url = getResources().getString(R.string.Rubrica_url);
            Common.docente = null;
            ThreadDownloadSingoloDocente mydata = new ThreadDownloadSingoloDocente(this, matricola, url);
            mydata.start();
            showProgressDialog(true);
        }else{
            Common.docente = docente;
        }
    }


    /**
     * Copies the teacher the download thread left in Common.docente, closes the dialog and rebuilds
     * the pages; with no teacher for that matricola the screen closes.
     */
    private void downloadFinished() {
        this.docente = Common.docente;
        showProgressDialog(false);
        if (docente == null) {
            Toast.makeText(this, R.string.docente_non_trovato, Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        myToolbar.setTitle(docente.getNomeCompleto());
        adapter.notifyDataSetChanged();
    }

    private final BroadcastReceiver dataReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the download by matricola is awaited, while no teacher is shown yet.
            if (docente != null) return;
            if (intent.getBooleanExtra("DOWNLOADED_OK_VALUE", false)) {
                downloadFinished();
            } else {
                Toast.makeText(context, intent.getCharSequenceExtra("ACTION_CONNECTION_ERROR_VALUE"), Toast.LENGTH_LONG).show();
                showProgressDialog(false);
            }
        }
    };

    /**
     * Mostra o nasconde il dialog di attesa.
     * @param mostra true per mostrarlo, false per chiuderlo
     */
    public void showProgressDialog(boolean mostra) {
        /* Se mostra è vero mostra il download */
        if (mostra) {
            // Each call creates a new dialog and overwrites the field, so a dialog shown twice
            // without a dismiss between leaves the first one open.
            progressDialog = ProgressDialog.show(this, "", getString(R.string.attendere));
            progressDialog.setCancelable(true);
        }
        /* Altrimenti scompari */
        else {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
        }
    }

    public void onClickMail(View view) {
        sendMail(docente.getMail1());
    }

    public void onClickTelefono(View view) {
        call(docente.getTelefonoFisso());
    }

    @Override
    public void onItemClick(Insegnamento insegnamento, View transition) {
        Intent  i = new Intent(this, ActivityListaInsegnamentiLezioni.class);

        ActivityOptionsCompat options = ActivityOptionsCompat
                .makeSceneTransitionAnimation(this, transition, "profile");

        i.putExtra("Insegnamento", insegnamento);
        startActivity(i, options.toBundle());
    }

    /**
     * The {@link FragmentStatePagerAdapter} used by the holder to return each page
     * fragment depending on tab pressed
     */

    public class SimpleFragmentPagerAdapter extends FragmentStatePagerAdapter {
        private Context mContext;
        public SimpleFragmentPagerAdapter(Context context, FragmentManager fm) {
            super(fm);
            mContext = context;
        }

        @Override
        public Fragment getItem(int position) {
            // Position order must match the tab icons set in onCreate: info, calendar, notices.
            switch (position) {
                case 0:
                        return new FragmentRiferimentoDocente();
                case 1:
                    return new FragmentImpegniDocente();
                case 2:
                    return new FragmentAvvisiDocente();
            }
            // Reached only for positions outside 0 to 2, which getCount never produces.
            return null;
        }

        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }

        @Override
        public int getCount() {
            return 3;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return null;
        }
    }

    /**
     * The {@link FragmentPagerAdapter} used by the holder to return each page
     * fragment depending on tab pressed
     */

    public static class MyPagerAdapter extends FragmentPagerAdapter {
        private boolean eventi;
        private int num;
        public MyPagerAdapter(FragmentManager fm, int num, boolean eventi) {
            super(fm);
            this.num = num;
            this.eventi = eventi;
        }

        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 0:
                    return new FragmentRiferimentoDocente();
                case 1:
                    return new FragmentImpegniDocente();
                case 2:
                    return new FragmentAvvisiDocente();
            }
            return null;
        }

        @Override
        public int getCount() {
            return 3;
        }
    }

    private void sendMail(String email) {
        Intent i = new Intent(Intent.ACTION_SEND);
        // The chooser lists the apps that handle this type; the single address goes in EXTRA_EMAIL
        // as an array, as ACTION_SEND expects.
        i.setType("plain/text");
        i.putExtra(Intent.EXTRA_EMAIL, new String[] { email });
        startActivity(Intent.createChooser(i, ""));
    }

    private void call(String telefono){
        String uri = "tel: " + telefono;
        // ACTION_DIAL opens the dialer with the number filled in and places no call, so no call
        // permission is needed.
        Intent callIntent = new Intent(Intent.ACTION_DIAL, Uri.parse(uri));
        startActivity(callIntent);
    }

    public void onClickBack(View v){
        finish();
    }
}
