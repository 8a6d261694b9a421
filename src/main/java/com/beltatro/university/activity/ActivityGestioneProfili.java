/*
 * Lists saved profiles, lesson profiles from Common.state first and then exam profiles loaded from
 * Store, and rebuilds the list on every resume and after each deletion. Tapping a row makes that
 * profile current and opens ActivityTabTutte; the bin asks for confirmation and then deletes it. A
 * deleted lesson profile is removed from the in-memory list, stored again and followed by a
 * profile upload on a background thread, while a deleted exam profile is removed from a freshly
 * loaded list that is then stored. The menu opens ActivitySceltaCorsoEasyLesson to add either
 * kind.
 */
package com.beltatro.university.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.beltatro.university.Common;
import com.beltatro.university.R;
import com.beltatro.university.model.OrarioNew;
import com.beltatro.university.store.Store;
import com.beltatro.university.synchronization.ThreadUploadProfile;

import java.util.ArrayList;

/**
 * Gestione dei profili salvati: i profili delle lezioni e quelli degli esami. Un tocco apre il
 * profilo, il cestino lo elimina; eliminare un profilo delle lezioni aggiorna anche il profilo
 * delle notifiche sul server push.
 */
public class ActivityGestioneProfili extends AppCompatActivity {

    private ListView list;
    /**
     * Rebuilt from scratch in mostraProfili, so it never keeps a deleted profile.
     */
    private ArrayList<OrarioNew> profili = new ArrayList<>();

    /** Rende il profilo quello corrente e ne apre tutte le lezioni (o tutti gli appelli). */
    public static void apriProfilo(Context context, OrarioNew o) {
        // Shared state read by the next screen: all is reset to false and course tells whether the
        // profile holds lessons or exams.
        Common.currentOrario = o;
        Common.all = false;
        Common.course = o.isIs_lesson();
        context.startActivity(new Intent(context, ActivityTabTutte.class));
    }

    /** Corso di laurea, periodo (o anno di corso) e numero di insegnamenti del profilo. */
    public static String descrizione(Context context, OrarioNew o) {
        // Example: a lesson profile with three teachings to show gives "course - period, 3 " plus
        // the insegnamenti string; an exam profile gives the exam label, the course and, after the
        // anno string, the value of pd_nome.
        if (o.isIs_lesson())
            return o.getCds_nome() + " - " + o.getPd_nome() + ", " + o.getInsegnamentiDaMostrare().size() + " " + context.getString(R.string.insegnamenti);
        return context.getString(R.string.profilo_esami) + ": " + o.getCds_nome() + " - " + context.getString(R.string.anno) + " " + o.getPd_nome();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gestione_profili);
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(getString(R.string.gestione_profili));
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        list = findViewById(R.id.list_profili);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Called here rather than in onCreate so profiles added or changed in other screens show
        // up on return.
        mostraProfili();
    }

    /** The saved timetable and exam profiles, read again after each change. */
    private void mostraProfili() {
        profili = new ArrayList<>();
        // Without a loaded state only exam profiles are listed.
        if (Common.state != null)
            profili.addAll(Common.state.getOrariSalvati());
        profili.addAll(Store.loadEsami(this));
        findViewById(R.id.text_vuoto).setVisibility(profili.isEmpty() ? View.VISIBLE : View.GONE);
        list.setAdapter(new ArrayAdapter<OrarioNew>(this, R.layout.list_cell_profilo, profili) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                if (convertView == null)
                    convertView = getLayoutInflater().inflate(R.layout.list_cell_profilo, parent, false);
                final OrarioNew o = getItem(position);
                ((TextView) convertView.findViewById(R.id.textView_name)).setText(o.getEtichetta());
                ((TextView) convertView.findViewById(R.id.textView_detail)).setText(descrizione(ActivityGestioneProfili.this, o));
                View elimina = convertView.findViewById(R.id.button_elimina);
                elimina.setVisibility(View.VISIBLE);
                elimina.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        confermaElimina(o);
                    }
                });
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        apriProfilo(ActivityGestioneProfili.this, o);
                    }
                });
                return convertView;
            }
        });
    }

    private void confermaElimina(final OrarioNew o) {
        new AlertDialog.Builder(this)
                .setMessage(getString(R.string.conferma_elimina_profilo) + " " + o.getEtichetta() + "?")
                .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        elimina(o);
                    }
                })
                .setNegativeButton(getString(R.string.annulla), null)
                .show();
    }

    private void elimina(OrarioNew o) {
        if (o.isIs_lesson()) {
            // Removed by equals from the same list Common.state keeps, then that whole list is
            // stored.
            Common.state.getOrariSalvati().remove(o);
            Store.storeOrariNew(Common.state.getOrariSalvati(), this);
            // The upload runs on its own thread, off the main thread, with the application context
            // rather than the activity.
            new Thread() {
                @Override
                public void run() {
                    ThreadUploadProfile.postProfile(getApplicationContext());
                }
            }.start();
        } else {
            // Exam profiles are matched by label, course id and period id, and only the first
            // match is removed.
            ArrayList<OrarioNew> esami = Store.loadEsami(this);
            for (OrarioNew e : esami) {
                if (e.getEtichetta().equals(o.getEtichetta()) && e.getCds_id().equals(o.getCds_id()) && e.getPd_id().equals(o.getPd_id())) {
                    esami.remove(e);
                    // Leaving the loop right after the removal avoids the
                    // ConcurrentModificationException the for-each iterator would throw on its
                    // next step.
                    break;
                }
            }
            Store.storeEsami(esami, this);
        }
        // Reloads both sources so the list shows what was just stored.
        mostraProfili();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_gestione_profili, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_aggiungi || item.getItemId() == R.id.action_aggiungi_esami)
            startActivity(new Intent(this, ActivitySceltaCorsoEasyLesson.class).putExtra("Page", item.getItemId() == R.id.action_aggiungi ? 1 : 2));
        return super.onOptionsItemSelected(item);
    }
}
