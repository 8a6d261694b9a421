/*
 * Shows the bookings of one room over seven days starting today, one FragmentGrigliaGiorno page
 * per day. onCreate computes the midnight of each day and queues one EasyRoom request per day at
 * once; each response fills that day's booking list and the shared grid settings. Only when all
 * seven responses have been parsed does scaricato close the progress dialog and set the pager
 * adapter; the first failure shows a single error dialog instead.
 */
package com.beltatro.university.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.beltatro.university.R;
import com.beltatro.university.model.Entries;
import com.beltatro.university.model.Room;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/**
 * Griglia delle prenotazioni di un'aula (extra "Room"): una pagina FragmentGrigliaGiorno per
 * ciascuno dei prossimi giorni. Prima di mostrarle scarica da EasyRoom, per ogni giorno, le
 * prenotazioni dell'aula e le impostazioni della griglia.
 */
public class ActivityGrigliaER extends AppCompatActivity {
    private static final int NUM_GIORNI = 7;

    public Room room;
    /** Durata di una casella in secondi. */
    public String risoluzione;
    public String girglia_inizio;
    public String griglia_fine;
    public DateFormat soloGiornata = new SimpleDateFormat("dd/MM/yyyy");

    /**
     * Index i is the i-th day from today, matching eventi index i and the pager position.
     */
    private Date[] giorni = new Date[NUM_GIORNI];
    private ArrayList<ArrayList<Entries>> eventi = new ArrayList<ArrayList<Entries>>();
    /**
     * Count of days parsed successfully; errore makes sure only one error dialog appears however
     * many requests fail.
     */
    private int scaricati = 0;
    private boolean errore = false;
    private ProgressDialog progressDialog;
    private ViewPager vpPager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_griglia_er);
        room = getIntent().getParcelableExtra("Room");

        Toolbar myToolbar = (Toolbar) findViewById(R.id.toolbar);
        ((TextView) myToolbar.findViewById(R.id.product_details_title)).setText(room.getName());
        setSupportActionBar(myToolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        myToolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
        myToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        vpPager = (ViewPager) findViewById(R.id.pager);

        Calendar c = Calendar.getInstance();
        // Truncated to midnight so every date, and the millis passed to each page, marks the start
        // of its day.
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        progressDialog = ProgressDialog.show(this, "", getString(R.string.attendere));
        RequestQueue queue = Volley.newRequestQueue(this);
        for (int i = 0; i < NUM_GIORNI; i++) {
            // The list for this day exists before its request is queued, since the response writes
            // to eventi at this index; responses can arrive in any order.
            giorni[i] = c.getTime();
            eventi.add(new ArrayList<Entries>());
            queue.add(richiestaGiorno(i));
            // Adding by day of month rolls over month and year ends, e.g. the 31st of a 31-day
            // month is followed by the 1st of the next month.
            c.add(Calendar.DAY_OF_MONTH, 1);
        }
    }

    private JsonObjectRequest richiestaGiorno(final int posizione) {
        String url = getString(R.string.url_easyroom_booking) + "ws_app_prenotazioni_aula.php?aula=" + room.getId()
                + "&giorno=" + new SimpleDateFormat("dd-MM-yy").format(giorni[posizione]);
        return new JsonObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    // Any missing key throws JSONException and reports a data error; scaricato is
                    // reached only after all of the day's bookings were added.
                    risoluzione = response.getString("risoluzione");
                    girglia_inizio = response.getString("inizio");
                    griglia_fine = response.getString("fine");
                    JSONArray prenotazioni = response.getJSONArray("prenotazioni");
                    for (int i = 0; i < prenotazioni.length(); i++)
                        eventi.get(posizione).add(new Entries(prenotazioni.getJSONObject(i)));
                    scaricato();
                } catch (JSONException e) {
                    mostraErrore(R.string.erroreDati);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                mostraErrore(R.string.erroreConnessione);
            }
        });
    }

    private void scaricato() {
        // The adapter is set only on the seventh success; if any day fails the count stays below
        // seven and no pages are shown.
        if (++scaricati == NUM_GIORNI) {
            progressDialog.dismiss();
            vpPager.setAdapter(new GiorniPagerAdapter(getSupportFragmentManager()));
        }
    }

    private void mostraErrore(int messaggio) {
        // Without this flag several failing days would open several dialogs and dismiss the
        // progress dialog more than once.
        if (errore)
            return;
        errore = true;
        progressDialog.dismiss();
        new AlertDialog.Builder(this).setTitle(R.string.errore).setMessage(messaggio).show();
    }

    /** Le prenotazioni già presenti nel giorno della pagina. */
    public ArrayList<Entries> getEventi(int position) {
        return eventi.get(position);
    }

    public class GiorniPagerAdapter extends FragmentStatePagerAdapter {
        public GiorniPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            Bundle args = new Bundle();
            args.putInt("position", position);
            // Each page gets its position, to read its bookings through getEventi, and its day's
            // midnight in milliseconds.
            args.putLong("date", giorni[position].getTime());
            FragmentGrigliaGiorno fragment = new FragmentGrigliaGiorno();
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public int getCount() {
            return NUM_GIORNI;
        }
    }
}
