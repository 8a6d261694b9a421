/*
 * Lists the logged user's booked EasyLesson lessons that are still awaiting an attendance
 * declaration. Carica first reads the easylesson_config.json settings for the seat flag, then
 * always calls CaricaLezioni, whether that read succeeds or fails. CaricaLezioni GETs the user's
 * booked lessons and keeps those with attendance state 2. The lesson list and the flag are then
 * handed to ActivityDaGestireEasyLesson when the adapter calls GestisciPresenza. A single request
 * queue serves all calls and is stopped in onDestroy.
 */
package com.beltatro.university.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.beltatro.university.Adapter.MyEasyLessonGestisciLezioneViewAdapter;
import com.beltatro.university.Common;
import com.beltatro.university.R;
import com.beltatro.university.model.EasyLessonLezione;
import com.beltatro.university.model.UtenteLoggato;
import com.beltatro.university.store.Store;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The user's ended lessons still awaiting an attendance declaration; they are declared in
 * ActivityDaGestireEasyLesson and the list is read again when the fragment resumes.
 */
public class FragmentEasyLessonPresenze extends Fragment implements MyEasyLessonGestisciLezioneViewAdapter.GestisciPrenotazioniListener {

    private RecyclerView mRecyclerView;
    private SwipeRefreshLayout swipeContainer;
    private TextView testo_info;
    private ArrayList<EasyLessonLezione> lezioni = new ArrayList<>();
    private RequestQueue queue;
    private UtenteLoggato ul;
    /**
     * False until the configuration answers with "1"; it is forwarded to the declaration activity.
     */
    boolean RilevaPostoAula;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_easy_lesson_presenze, container, false);
        // The queue survives view recreation and is created only once per fragment instance.
        if (queue == null)
            queue = Volley.newRequestQueue(getActivity());
        // Falls back to the stored user when none is in memory. If both are null, onResume never
        // loads.
        ul = Common.utenteLoggato;
        if (ul == null)
            ul = Store.loadUtente(getActivity());
        ((ActivityHome) getActivity()).getSupportActionBar().setTitle(R.string.conferma_presenza_assenza);

        testo_info = view.findViewById(R.id.testo_info);
        mRecyclerView = view.findViewById(R.id.my_recycler_view);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        swipeContainer = view.findViewById(R.id.swipeContainer);
        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                Carica();
            }
        });

        return view;
    }

    @Override
    public void onDestroy() {
        if (queue != null)
            queue.stop();
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (ul != null)
            Carica();
    }

    /** Reads the configuration (only its seat flag matters here), then the lessons. */
    public void Carica() {
        JsonObjectRequest config = new JsonObjectRequest(Request.Method.GET,
                getResources().getString(R.string.url_agenda) + "App/easylesson_config.json", null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // Only the exact string "1" turns the flag on. A missing key gives an
                        // empty string, so the flag is false.
                        RilevaPostoAula = response.optString("RilevaPostoAula").equals("1");
                        CaricaLezioni();
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d(VolleyLog.TAG, "Volley config: " + error.toString());
                // A failed configuration read still loads the lessons and keeps the previous flag
                // value.
                CaricaLezioni();
            }
        });
        queue.add(config);
    }

    private void CaricaLezioni() {
        // The config callback can arrive after the fragment is detached, and getResources needs it
        // attached.
        if (!isAdded())
            return;
        String url = getResources().getString(R.string.url_easy_lesson) + "lezioni_prenotate/" + ul.getCodiceFiscale();
        JsonArrayRequest request = new JsonArrayRequest(Request.Method.GET, url, null,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        if (!isAdded())
                            return;
                        // Clears the list and fills it again in place, so repeated refreshes do
                        // not duplicate lessons.
                        lezioni.clear();
                        for (int i = 0; i < response.length(); i++) {
                            EasyLessonLezione lezione = new EasyLessonLezione(response.optJSONObject(i));
                            // Only lessons whose attendance state is 2 are kept here; all other
                            // states are dropped.
                            if (lezione.getPreseneza_aula() == 2)
                                lezioni.add(lezione);
                        }
                        mRecyclerView.setAdapter(new MyEasyLessonGestisciLezioneViewAdapter(lezioni, getActivity(), FragmentEasyLessonPresenze.this));
                        // The "no presence" text replaces a connection error message left from an
                        // earlier load, and it shows only when the filtered list is empty.
                        testo_info.setText(R.string.el_nessuna_presenza);
                        testo_info.setVisibility(lezioni.isEmpty() ? View.VISIBLE : View.GONE);
                        swipeContainer.setRefreshing(false);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (!isAdded())
                    return;
                testo_info.setText(R.string.erroreConnessione);
                testo_info.setVisibility(View.VISIBLE);
                swipeContainer.setRefreshing(false);
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<>();
                // The user hash goes in the "Authorizations" header, the same one
                // ActivitySceltaInsegnamentoEasyLesson sends.
                headers.put("Authorizations", ul.getHash());
                return headers;
            }
        };
        queue.add(request);
    }

    @Override
    public void GestisciPresenza(EasyLessonLezione entry) {
        Intent intent = new Intent(getActivity(), ActivityDaGestireEasyLesson.class);
        intent.putParcelableArrayListExtra("lezioni", new ArrayList<>(lezioni));
        intent.putExtra("RilevaPostoAula", RilevaPostoAula);
        startActivity(intent);
    }
}
