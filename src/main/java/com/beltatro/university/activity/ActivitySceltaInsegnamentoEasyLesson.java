/*
 * Lets the user tick teachings from the list offered for the chosen degree course and period, then
 * saves the choice in one of two ways. The list comes from a GET request: each JSON entry is kept
 * in insegnamenti and its label is added to a multiple-choice ListView at the same position,
 * pre-ticked when its "valore" is in id_insegnamenti. The action_avanti menu item leads to
 * onClickSalva. On page 1 the ticked entries become a new lesson profile (OrarioNew), which is
 * added to the saved profiles; the code then schedules the daily update job, uploads the profile
 * and returns to the agenda. On any other page the user's full code list is POSTed to the
 * EasyLesson server, and the activity closes with RESULT_OK.
 */
package com.beltatro.university.activity;

import android.app.AlarmManager;
import android.app.ProgressDialog;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.beltatro.university.Common;
import com.beltatro.university.R;
import com.beltatro.university.model.Insegnamento;
import com.beltatro.university.model.OrarioNew;
import com.beltatro.university.store.Store;
import com.beltatro.university.synchronization.ThreadUploadProfile;
import com.beltatro.university.synchronization.UpdateJobService;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Scelta degli insegnamenti del corso di laurea e del periodo scelti in
 * ActivitySceltaCorsoEasyLesson. Page 1: crea il profilo delle lezioni con gli insegnamenti
 * spuntati, lo salva e torna all'agenda. Page 0 (EasyLesson): salva sul server EasyLesson gli
 * insegnamenti dell'utente e chiude con RESULT_OK.
 */
public class ActivitySceltaInsegnamentoEasyLesson extends AppCompatActivity {

    private ListView list;
    private ArrayAdapter<String> adapter;
    /** Le coppie label/valore ricevute, nell'ordine della lista, con anno e facoltà. */
    private final ArrayList<JSONObject> insegnamenti = new ArrayList<>();
    /**
     * Codes to pre-tick. The Intent extra replaces this only when present, so the list is never
     * null for contains() or the copy in salvaInsegnamentiEasyLesson. It also carries codes from
     * outside this list, which that method keeps.
     */
    private ArrayList<String> id_insegnamenti = new ArrayList<>();
    /**
     * periodo and corso are identifiers sent in URLs and stored in the profile. nomePeriodo and
     * nomeCorso are only displayed. etichetta is the profile label.
     */
    private String periodo, corso, nomePeriodo, nomeCorso, etichetta;
    private int page;
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scelta_insegnamento_el);
        Intent i = getIntent();
        // A missing "Page" extra gives 0. Any value other than 1 takes the EasyLesson branch in
        // onClickSalva.
        page = i.getIntExtra("Page", 0);
        periodo = i.getStringExtra("PeriodoDidattico");
        corso = i.getStringExtra("CorsoLaurea");
        nomePeriodo = i.getStringExtra("NomePeriodoDidattico");
        nomeCorso = i.getStringExtra("NomeCorsoLaurea");
        etichetta = i.getStringExtra("Etichetta");
        if (i.getStringArrayListExtra("Insegnamenti") != null)
            id_insegnamenti = i.getStringArrayListExtra("Insegnamenti");

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(page == 1 ? getString(R.string.profilo_lezioni) + ": " + etichetta : getString(R.string.scegli_insegnamenti));
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        ((TextView) findViewById(R.id.text_corso)).setText(nomeCorso + " - " + nomePeriodo);

        list = findViewById(R.id.list_insegnamenti);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_multiple_choice);
        list.setAdapter(adapter);

        // Both Volley listeners below dismiss this dialog, so it closes on success and on failure
        // alike.
        progressDialog = ProgressDialog.show(this, "", getString(R.string.attendere));
        String url = getString(R.string.url_agenda) + "api_insegnamenti_cdl_pd.php?cdl=" + Uri.encode(corso) + "&pd=" + Uri.encode(periodo);
        JsonArrayRequest jr = new JsonArrayRequest(Request.Method.GET, url, null, new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {
                progressDialog.dismiss();
                try {
                    // Row k of the adapter and index k of insegnamenti are added together, and
                    // getScelti relies on that match. If an entry fails to parse, the rows added
                    // before it stay in the list and only the toast reports the error.
                    for (int k = 0; k < response.length(); k++) {
                        JSONObject ins = response.getJSONObject(k);
                        insegnamenti.add(ins);
                        adapter.add(ins.getString("label"));
                        // Ticks the row just added when its code is among the codes passed in, so
                        // reopening the screen shows the earlier choice.
                        list.setItemChecked(k, id_insegnamenti.contains(ins.getString("valore")));
                    }
                } catch (Exception e) {
                    Toast.makeText(ActivitySceltaInsegnamentoEasyLesson.this, getString(R.string.erroreDati), Toast.LENGTH_LONG).show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressDialog.dismiss();
                Toast.makeText(ActivitySceltaInsegnamentoEasyLesson.this, getString(R.string.erroreConnessione), Toast.LENGTH_LONG).show();
            }
        });
        // A new request queue is created for this single request.
        Volley.newRequestQueue(this).add(jr);
    }

    /** Gli insegnamenti spuntati nella lista. */
    private ArrayList<JSONObject> getScelti() {
        // Builds the result by position: for each index of insegnamenti it asks the ListView
        // whether that row is checked. For example, with three rows where rows 0 and 2 are ticked,
        // it returns entries 0 and 2 in list order.
        ArrayList<JSONObject> scelti = new ArrayList<>();
        for (int k = 0; k < insegnamenti.size(); k++)
            if (list.isItemChecked(k))
                scelti.add(insegnamenti.get(k));
        return scelti;
    }

    public void onClickSalva() {
        ArrayList<JSONObject> scelti = getScelti();
        if (page == 1) {
            // Only the profile branch requires at least one teaching. The EasyLesson branch may
            // send a list from which every code of this screen was removed.
            if (scelti.isEmpty()) {
                Toast.makeText(this, getString(R.string.scegli_almeno_un_insegnamento), Toast.LENGTH_LONG).show();
                return;
            }
            creaProfilo(scelti);
        } else
            salvaInsegnamentiEasyLesson(scelti);
    }

    private void creaProfilo(ArrayList<JSONObject> scelti) {
        OrarioNew orario = new OrarioNew();
        orario.setEtichetta(etichetta);
        orario.setCds_id(corso);
        // The course identifier is used both as the id and as the code of the profile.
        orario.setCds_codice(corso);
        orario.setCds_nome(nomeCorso);
        orario.setPd_id(periodo);
        orario.setPd_nome(nomePeriodo);
        orario.setIs_lesson(true);
        // The academic year comes from the in-memory state when a university is loaded there.
        // Otherwise it is read from the stored university.
        orario.setAnnoAccademico(Common.state != null && Common.state.getUniversity() != null ? Common.state.getUniversity().getAnno_accademico() : Store.loadUni(this).getAnno_accademico());
        for (JSONObject s : scelti) {
            Insegnamento ins = new Insegnamento();
            ins.setName(s.optString("label"));
            ins.setCodice(s.optString("valore"));
            // The app code is the same as the teaching code taken from "valore".
            ins.setCodice_app(ins.getCodice());
            ins.anno = s.optString("anno", null);
            ins.facolta = s.optString("facolta", null);
            // nome_file stores the URL of this teaching's timetable for the chosen period. Both
            // values are encoded into the query.
            ins.nome_file = getString(R.string.url_agenda) + "api_orario_insegnamento.php?pd=" + Uri.encode(periodo) + "&insegnamento=" + Uri.encode(ins.getCodice());
            ins.setShow(true);
            orario.addInsegnamentoOrario(ins);
            orario.all_insegnamenti.add(ins.getCodice());
        }
        // Loads the current list of profiles, from memory or from storage, adds the new one and
        // writes the whole list back.
        ArrayList<OrarioNew> orari = Common.state != null ? Common.state.getOrariSalvati() : Store.loadOrariNew(this);
        orari.add(orario);
        Store.storeOrariNew(orari, this);

        // The timetables are refreshed once a day in the background from now on.
        ((JobScheduler) getSystemService(JOB_SCHEDULER_SERVICE)).schedule(new JobInfo.Builder(100, new ComponentName(this, UpdateJobService.class))
                .setPeriodic(AlarmManager.INTERVAL_DAY).setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY).build());
        // The upload runs on a separate thread with the application context, because the activity
        // finishes right after starting it.
        new Thread() {
            @Override
            public void run() {
                ThreadUploadProfile.postProfile(getApplicationContext());
            }
        }.start();

        Intent intent = new Intent(this, ActivityHome.class);
        // CLEAR_TOP brings an existing ActivityHome to the front and closes the activities above
        // it. The OpenAgenda extra tells it to show the agenda.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("OpenAgenda", true);
        startActivity(intent);
        finish();
    }

    private void salvaInsegnamentiEasyLesson(ArrayList<JSONObject> scelti) {
        // The user's teachings: the ones already chosen outside this list, plus the ones checked.
        ArrayList<String> codici = new ArrayList<>(id_insegnamenti);
        // Drops every code of this list, then adds back only the ticked ones, so codes chosen
        // elsewhere survive. Example: passed [A, X], this list holds A and B, and only B is
        // ticked. A is removed, X stays, and B is added, giving [X, B]. remove(Object) drops only
        // the first occurrence of a code.
        for (JSONObject ins : insegnamenti)
            codici.remove(ins.optString("valore"));
        for (JSONObject s : scelti)
            codici.add(s.optString("valore"));
        JSONObject body = new JSONObject();
        try {
            // Common.utenteLoggato must be set here; its fiscal code identifies the user on the
            // server.
            body.put("CodiceFiscale", Common.utenteLoggato.getCodiceFiscale());
            body.put("Insegnamenti", new JSONArray(codici));
        } catch (Exception e) {
            // If building the body fails, the method returns silently: no dialog is shown and
            // nothing is sent.
            return;
        }
        progressDialog = ProgressDialog.show(this, "", getString(R.string.attendere));
        JsonObjectRequest jr = new JsonObjectRequest(Request.Method.POST, getString(R.string.url_easy_lesson) + "salva_insegnamenti", body, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.d("Volley", "salva insegnamenti " + response);
                progressDialog.dismiss();
                setResult(RESULT_OK);
                finish();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressDialog.dismiss();
                Toast.makeText(ActivitySceltaInsegnamentoEasyLesson.this, getString(R.string.erroreConnessione), Toast.LENGTH_LONG).show();
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();
                // The user hash is sent in a header named "Authorizations", the same header
                // FragmentEasyLessonPresenze sends.
                headers.put("Authorizations", Common.utenteLoggato.getHash());
                return headers;
            }
        };
        // The timeout is 100000 ms, with one retry and a backoff multiplier of 1.
        jr.setRetryPolicy(new DefaultRetryPolicy(100000, 1, 1));
        Volley.newRequestQueue(this).add(jr);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_curriculum, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only action_avanti saves; every item is still passed on to the superclass.
        if (item.getItemId() == R.id.action_avanti)
            onClickSalva();
        return super.onOptionsItemSelected(item);
    }
}
