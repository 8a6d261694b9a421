/*
 * Shows the exam sessions that can be booked, one row per session, and refreshes them from the
 * remote service on demand. onCreateView builds the rows from the course-to-sessions map cached in
 * Common.mapAppelli, if there is one, and shows the last refresh time kept in shared preferences.
 * DownloadAppelli first fetches the student's courses, then sends one request per course for its
 * bookable sessions and adds each parsed Appello to appelli_corso. The counter and total fields
 * track how many course requests have finished. Once they match, EndLoading publishes the map to
 * Common, rebuilds and sorts the rows, and refreshes the adapter.
 */
package com.beltatro.university.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.Volley;
import com.beltatro.university.Adapter.MyPrenotazioniRecyclerViewAdapter;
import com.beltatro.university.Common;
import com.beltatro.university.R;
import com.beltatro.university.model.Appello;
import com.beltatro.university.model.Corso;
import com.beltatro.university.model.Prenotazione;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentAppelliPager extends Fragment {

    private RecyclerView mRecyclerView;
    private TextView last_update;
    private MyPrenotazioniRecyclerViewAdapter MyAdapter;
    /**
     * Maps each course to its bookable sessions. When Common.mapAppelli is set, this is the very
     * same map object, so a download adds straight into the shared cache.
     */
    private HashMap<Corso,ArrayList<Appello>> appelli_corso;
    /**
     * Flat list of rows given to the adapter. It is cleared and refilled in place and never
     * reassigned, so the object passed to the adapter at creation is the one that changes before
     * notifyDataSetChanged.
     */
    private ArrayList<Prenotazione> appelli_prenotabile;
    /**
     * Pattern dd/MM/yyyy HH:mm:ss, used both to parse the service's date strings and to print the
     * last-update time.
     */
    private SimpleDateFormat format;
    private ProgressDialog progressDialog;
    /**
     * Number of courses finished so far. Successes, error responses and unreadable course entries
     * all count, and the total is compared to total to detect the end of a download.
     */
    private int counter;
    /**
     * Number of courses in the first response. It is set before any per-course request is queued.
     */
    private int total;


    public FragmentAppelliPager() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_appelli_pager, container, false);

        format = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");

        appelli_prenotabile = new ArrayList<>();
        SharedPreferences settings = getActivity().getSharedPreferences(getActivity().getApplicationContext().getPackageName(), Context.MODE_PRIVATE);

        // Setuppo l'hashmap
        appelli_corso = new HashMap<>();

        // Se in Common ho gia gli appelli li uso
        if (Common.mapAppelli != null)
        {
            appelli_corso = Common.mapAppelli;
            // Svuoto la lista
            appelli_prenotabile.clear();

            // Flattens every course's sessions into one row list. A course with no sessions adds
            // nothing.
            for(ArrayList<Appello> appelli : appelli_corso.values()) {
                for(Appello a : appelli) {
                    Prenotazione p = new Prenotazione(a);
                    appelli_prenotabile.add(p);
                }
            }

        }

        // Sorted by the natural order of Prenotazione, so the rows do not follow the unspecified
        // iteration order of the HashMap.
        Collections.sort(appelli_prenotabile);

        last_update = (TextView) v.findViewById(R.id.last_update);
        mRecyclerView = (RecyclerView) v.findViewById(R.id.my_recycler_view);

        // Epoch milliseconds written by EndLoading. The default 0 means no download has ever
        // finished, so the label is left empty.
        long retVal = settings.getLong("UpdateTimeAppelli",0);
        if(retVal > 0){
            Date ultimo_aggiornamento = new Date(retVal);
            last_update.setText(getString(R.string.last_update) +" " + format.format(ultimo_aggiornamento));
        }
        else
        {
            last_update.setText("");
        }

        // Set the layout manager (how the RecyclerView should layout the items)
        LinearLayoutManager manager = new LinearLayoutManager(getContext());
        mRecyclerView.setLayoutManager(manager);

        MyAdapter = new MyPrenotazioniRecyclerViewAdapter(getActivity(), appelli_prenotabile, "Appello");
        mRecyclerView.setAdapter(MyAdapter);

        return v;
    }

    /**
     * Must run while the fragment is attached, because the queue, the resources and the progress
     * dialog all come from getActivity(). Each call makes a new request queue. All responses come
     * back on Volley's main-thread delivery, so counter and total are never touched concurrently.
     */
    public void DownloadAppelli()
    {
        final RequestQueue queue = Volley.newRequestQueue(getActivity());
        String url = getResources().getString(R.string.esse3_url) + "/calesa-service-v1/appelli";
        // The same Basic credentials from Common.credenziali are sent on the course-list request
        // and on every per-course request.
        final String header = "Basic " + Common.credenziali;

        Log.d("VOLLEY", url);

        // Reset before anything is queued, so counts left from an earlier download cannot end this
        // one early.
        counter = 0;
        total = 0;

        final JsonArrayRequest jsonObjectReq = new JsonArrayRequest(Request.Method.GET, url, null,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {

                        // L'utente ha lasciato la schermata mentre la richiesta era in corso
                        if (getActivity() == null) return;
                        // total must be fixed before the loop queues any course request, since
                        // every completion compares counter against it.
                        total = response.length();
                        // Nessun corso: non arriveranno altre risposte
                        if(total == 0) {
                            // With no courses, no per-course callback will ever fire, so loading
                            // ends here. This still stores a fresh timestamp and publishes the
                            // current map.
                            EndLoading(true);
                        }
                        for(int i = 0; i< total; i++)
                        {
                            try {
                                final JSONObject obj = response.getJSONObject(i);
                                Log.d("VOLLEY", obj.getString("adDes"));
                                // Course ids come from adDefAppId and cdsDefAppId. A missing field
                                // throws JSONException and lands in the outer catch, which counts
                                // the course as done.
                                final Corso corso = new Corso(obj.getString("adDes"), obj.getInt("adDefAppId"), obj.getInt("cdsDefAppId"));

                                // The per-course path is the degree-course id followed by the
                                // course id, and the query asks only for bookable sessions.
                                String url_appelli = getResources().getString(R.string.esse3_url) + "/calesa-service-v1/appelli/"+ corso.getCdsId() + "/" + corso.getAdId() + "/?q=APPELLI_PRENOTABILI";
                                final ArrayList<Appello> lappelli = new ArrayList<>();
                                // The empty list is registered before the request is sent. A
                                // course whose sessions fail to load therefore still appears in
                                // the map, with no entries.
                                appelli_corso.put(corso,lappelli);

                                JsonArrayRequest appelli_request = new JsonArrayRequest(Request.Method.GET, url_appelli, null, new Response.Listener<JSONArray>() {
                                    @Override
                                    public void onResponse(JSONArray response) {

                                        // Counted once per response, before any parsing, so a
                                        // course counts as finished even if every session in it
                                        // fails to parse.
                                        counter++;

                                        int total_appelli = response.length();
                                        for(int i = 0; i< total_appelli; i++)
                                        {
                                            try {
                                                final JSONObject obj = response.getJSONObject(i);

                                                Log.d("VOLLEY", Integer.toString(obj.getInt("appId")));

                                                String presidente = obj.getString("presidenteCognome") + " " + obj.getString("presidenteNome");
                                                String desApp = obj.getString("desApp");

                                                JSONObject tipoApp = obj.getJSONObject("tipoEsaCod");
                                                String tipoName="";
                                                if(tipoApp != null)
                                                     tipoName = tipoApp.getString("value");

                                                // Each date defaults to the current time. Parsing
                                                // runs in the order end of enrolment, session date,
                                                // start of enrolment, and a ParseException stops at
                                                // the failing field. E.g. if dataInizioApp is
                                                // malformed, dataFineIscr keeps its parsed value
                                                // while dataApp and dataInizioIscr stay at now.
                                                Date dataApp = new Date();
                                                Date dataInizioIscr = new Date();
                                                Date dataFineIscr = new Date();

                                                try {
                                                    dataFineIscr = format.parse(obj.getString("dataFineIscr"));
                                                    dataApp = format.parse(obj.getString("dataInizioApp"));
                                                    dataInizioIscr = format.parse(obj.getString("dataInizioIscr"));
                                                } catch (ParseException e) {

                                                }

                                                Appello a = new Appello(corso, obj.getInt("appId"), presidente, tipoName, dataInizioIscr, dataFineIscr, dataApp, obj.getInt("numIscritti"), desApp);
                                                // Sessions whose management code is PAR are flagged
                                                // as partial.
                                                if(obj.getString("tipoGestAppCod").equals("PAR"))
                                                {
                                                    a.setParziale(true);
                                                }
                                                appelli_corso.get(corso).add(a);

                                                if(counter == total) {
                                                    EndLoading(true);
                                                }
                                            } catch (JSONException e)
                                            {
                                                Log.d("VOLLEY", "Cant parse" + corso.getNome());

                                                if(counter == total) {
                                                    EndLoading(true);
                                                }
                                            }
                                        }

                                        // Ultimo corso senza appelli: chiudo comunque il caricamento
                                        if(total_appelli == 0 && counter == total) {
                                            // Covers a last course that answers with an empty
                                            // array. E.g. with 3 courses: A returns 2 sessions
                                            // (counter 1), B fails (counter 2), C returns none
                                            // (counter 3), and this check ends loading.
                                            EndLoading(true);
                                        }
                                    }
                                }, new Response.ErrorListener() {
                                    @Override
                                    public void onErrorResponse(VolleyError error) {
                                        Log.d("VOLLEY", "Cant read" + corso.getNome());
                                        // A failed course request still counts as finished, so one
                                        // unreachable course cannot keep the dialog open forever.
                                        counter++;

                                        if(counter == total) {
                                            EndLoading(true);
                                        }
                                    }
                                }) {

                                    @Override
                                    public Map<String, String> getHeaders() throws AuthFailureError {
                                        // Same JSON content type and Basic credentials as the
                                        // course-list request.
                                        HashMap<String, String> params = new HashMap<String, String>();

                                        params.put("Content-Type", "application/json");
                                        params.put("Authorization", header);

                                        return params;
                                    }

                                };
                                // Caching is off, so every download reads fresh data.
                                appelli_request.setShouldCache(false);
                                // 100000 ms timeout and one retry. Volley grows the timeout by the
                                // backoff multiplier, so with 1 the retry waits up to 200000 ms.
                                appelli_request.setRetryPolicy(new DefaultRetryPolicy(100000,1,1));
                                queue.add(appelli_request);

                            } catch (JSONException e) {
                                Log.d("VOLLEY", "Cant read ");
                                // Corso illeggibile: nessuna richiesta, conta come già risposto
                                counter++;
                                if(counter == total) {
                                    EndLoading(true);
                                }
                            }
                        }

                    }

                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d("VOLLEY", "Cant load corsi" +error.getMessage());
                // A failed course list ends loading with reload false. The timestamp, the Common
                // map and the rows stay as they were; only the dialog closes and the adapter is
                // notified.
                EndLoading(false);

            }

        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> params = new HashMap<String, String>();

                params.put("Content-Type", "application/json");
                params.put("Authorization", header);

                return params;
            }

        };
        jsonObjectReq.setShouldCache(false);
        jsonObjectReq.setRetryPolicy(new DefaultRetryPolicy(100000,1,1));
        // Add the request to the RequestQueue.
        queue.add(jsonObjectReq);

        // Shown after the requests are queued. Volley delivers responses on the main thread only
        // after this method returns, so EndLoading finds this dialog already set.
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage("Loading Appelli");
        progressDialog.show();
    }

    public void EndLoading(boolean reload)
    {
        // Dismissed before the detached check, so the dialog does not stay on screen when the user
        // has left.
        progressDialog.dismiss();
        // L'utente ha lasciato la schermata mentre le richieste erano in corso
        if (getActivity() == null) return;

        Date date = new Date(System.currentTimeMillis());

        SharedPreferences settings = getActivity().getSharedPreferences(getActivity().getApplicationContext().getPackageName(), Context.MODE_PRIVATE);

        // true records the refresh time and republishes the data; false only notifies the adapter
        // with the existing rows.
        if(reload) {
            settings.edit().putLong("UpdateTimeAppelli", date.getTime()).apply();
            last_update.setText("Ultimo aggiornamento: " + format.format(date));
            // Published to Common so the next onCreateView can show these sessions without
            // downloading again.
            Common.mapAppelli = appelli_corso;
            appelli_prenotabile.clear();
            for(ArrayList<Appello> appelli : appelli_corso.values()){
                for(Appello a : appelli)
                {
                    Prenotazione p = new Prenotazione(a);
                    appelli_prenotabile.add(p);
                }
            }

            // Sorted again because the rows are re-added in map iteration order.
            Collections.sort(appelli_prenotabile);

        }

        MyAdapter.notifyDataSetChanged();
    }
}
