/*
 * Manages the user's teachings on the EasyLesson service. The logged user comes from Common or
 * from Store, and the activity closes without one. On every resume Carica fetches the user's
 * teachings by tax code into two parallel lists, codes and names, whose indexes match the list
 * rows. Tapping a row asks for confirmation, then Rimuovi posts the whole remaining list and
 * reloads on success. Aggiungi opens ActivitySceltaCorsoEasyLesson on page 0 with the
 * extracurricular value received and the current codes, and both requests carry the user's hash in
 * a header.
 */
package com.beltatro.university.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.beltatro.university.Common;
import com.beltatro.university.R;
import com.beltatro.university.model.UtenteLoggato;
import com.beltatro.university.store.Store;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The teachings whose lessons the user can book, as the EasyLesson service keeps them: a tap
 * removes one, Aggiungi chooses more through ActivitySceltaCorsoEasyLesson (Page 0).
 */
public class ActivityInsegnamentiEasyLesson extends AppCompatActivity {
    /**
     * Read from the intent, 0 when absent, and only passed on as Extra to the course chooser.
     */
    int InsegnamentiExtracurricolari;
    private ListView lista;
    private TextView testo_info;
    /**
     * Parallel to nomi: index i of both is row i of the list, so a tapped position picks both name
     * and code.
     */
    private ArrayList<String> codici = new ArrayList<>();
    private ArrayList<String> nomi = new ArrayList<>();
    private UtenteLoggato ul;
    private RequestQueue queue;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        InsegnamentiExtracurricolari = getIntent().getIntExtra("InsegnamentiExtracurricolari", 0);
        setContentView(R.layout.activity_insegnamenti_easylesson);
        ul = Common.utenteLoggato;
        if (ul == null)
            ul = Store.loadUtente(this);
        // Without a user no request can be built, so the activity closes before the queue or views
        // are set up.
        if (ul == null) {
            finish();
            return;
        }
        queue = Volley.newRequestQueue(this);
        testo_info = findViewById(R.id.testo_info);
        lista = findViewById(R.id.lista_insegnamenti);
        lista.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                AlertDialog.Builder builder = new AlertDialog.Builder(ActivityInsegnamentiEasyLesson.this);
                builder.setMessage(getString(R.string.el_rimuovi_insegnamento, nomi.get(position)));
                builder.setPositiveButton(R.string.el_conferma, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Rimuovi(codici.get(position));
                    }
                });
                builder.setNegativeButton(R.string.el_annulla, null);
                builder.create().show();
            }
        });

        Toolbar myToolbar = findViewById(R.id.toolbar);
        myToolbar.setTitle(R.string.el_i_miei_insegnamenti);
        setSupportActionBar(myToolbar);
        myToolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
        // setStatusBarColor exists only from API 21, hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(getResources().getColor(R.color.main_darker));
        }
        myToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    public void onDestroy() {
        // queue is still null when onCreate closed early for lack of a user.
        if (queue != null)
            queue.stop();
        super.onDestroy();
    }

    /** Read again on every return, e.g. after teachings were added. */
    @Override
    protected void onResume() {
        super.onResume();
        // Same guard: nothing is loaded when onCreate found no user.
        if (ul != null)
            Carica();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_insegnamenti_easylesson, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_aggiungi) {
            Intent intent = new Intent(this, ActivitySceltaCorsoEasyLesson.class);
            intent.putExtra("Page", 0);
            intent.putExtra("Extra", InsegnamentiExtracurricolari);
            // A copy, so the chooser gets the codes as they are now, apart from later reloads.
            intent.putStringArrayListExtra("Insegnamenti", new ArrayList<>(codici));
            startActivity(intent);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void Carica() {
        String url = getString(R.string.url_easy_lesson) + "insegnamenti_utente/" + ul.getCodiceFiscale();
        JsonArrayRequest request = new JsonArrayRequest(Request.Method.GET, url, null,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        // Cleared first so repeated loads, one per resume, don't pile up rows.
                        codici.clear();
                        nomi.clear();
                        ArrayList<String> righe = new ArrayList<>();
                        for (int i = 0; i < response.length(); i++) {
                            JSONObject o = response.optJSONObject(i);
                            codici.add(o.optString("codice"));
                            nomi.add(o.optString("nome"));
                            // Each row is the name with the code in brackets, e.g. name Analisi
                            // and code 123 give "Analisi (123)".
                            righe.add(o.optString("nome") + " (" + o.optString("codice") + ")");
                        }
                        lista.setAdapter(new ArrayAdapter<>(ActivityInsegnamentiEasyLesson.this, android.R.layout.simple_list_item_1, righe));
                        // The empty-list message replaces any earlier error text and is shown only
                        // when no teaching came back.
                        testo_info.setText(R.string.el_nessun_insegnamento);
                        testo_info.setVisibility(righe.isEmpty() ? View.VISIBLE : View.GONE);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // On failure the previous rows stay and the connection error is shown with them.
                testo_info.setText(R.string.erroreConnessione);
                testo_info.setVisibility(View.VISIBLE);
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<>();
                // The user's hash travels in this header with every request to the service.
                headers.put("Authorizations", ul.getHash());
                return headers;
            }
        };
        queue.add(request);
    }

    /** Saves the user's teachings without the given one. */
    private void Rimuovi(String codice) {
        // The server receives the full list without the code, not a single removal; List.remove
        // drops only the first equal entry.
        ArrayList<String> rimasti = new ArrayList<>(codici);
        rimasti.remove(codice);
        JSONObject body = new JSONObject();
        try {
            body.put("CodiceFiscale", ul.getCodiceFiscale());
            body.put("Insegnamenti", new JSONArray(rimasti));
        } catch (Exception e) {
        }
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST,
                getString(R.string.url_easy_lesson) + "salva_insegnamenti", body,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // Reloading from the server shows the list as it was actually stored.
                        Carica();
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d(VolleyLog.TAG, "Volley rimuovi insegnamento: " + error.toString());
                testo_info.setText(R.string.el_operazione_non_riuscita);
                testo_info.setVisibility(View.VISIBLE);
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<>();
                headers.put("Authorizations", ul.getHash());
                return headers;
            }
        };
        // 100000 ms timeout, one retry and backoff multiplier 1.
        request.setRetryPolicy(new DefaultRetryPolicy(100000, 1, 1));
        queue.add(request);
    }
}
