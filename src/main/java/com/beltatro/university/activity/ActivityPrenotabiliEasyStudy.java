/*
 * Lists lessons from the EasyLesson service and lets the user act on one. Carica fetches a JSON
 * array with an authorization header, turns each item into an EasyLessonLezione, keeps the ones
 * accetta allows, records any time slots by entry id, and installs a new adapter. A tap comes back
 * through GestisciPresenza, which shows a slot chooser or a confirmation; Prenota then builds the
 * request body, and Invia posts it, shows the outcome popup and reloads. Subclasses change the
 * title, URL, filter, info text, description and tap handling while reusing the loading and
 * posting.
 */
package com.beltatro.university.activity;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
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
 * The upcoming lessons of the user's EasyLesson teachings that the user has not booked yet, with
 * the seats left; a lesson (or, when a_slot, one of its time slots) is booked with
 * prenota_lezione. ActivityPrenotateEasyLesson reuses the list and the calls for the bookings.
 */
public class ActivityPrenotabiliEasyStudy extends AppCompatActivity implements MyEasyLessonGestisciLezioneViewAdapter.GestisciPrenotazioniListener {
    /**
     * Slot mode, read from the "a_slot" extra with false as the default. Slots are offered for
     * choice only in this mode.
     */
    boolean a_slot;
    protected SwipeRefreshLayout swipeContainer;
    protected RecyclerView mRecyclerView;
    protected TextView testo_info;
    /**
     * Rebuilt in place on every successful load, and the adapter is handed this same list.
     */
    protected ArrayList<EasyLessonLezione> lezioni = new ArrayList<>();
    /** Time slots of each bookable lesson, by entry id. */
    private HashMap<Integer, JSONArray> slots = new HashMap<>();
    /**
     * The logged user, taken from Common or else from Store. Every request URL, header and body
     * depends on it.
     */
    protected UtenteLoggato ul;
    /**
     * Created in onCreate after the user check, so it stays null when the screen closes early;
     * onDestroy checks for that.
     */
    protected RequestQueue queue;
    private ProgressDialog progressDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        a_slot = getIntent().getBooleanExtra("a_slot", false);
        setContentView(R.layout.activity_gestisci_easylesson);

        // Without a user nothing can be loaded, so the screen finishes before the queue or views
        // are set up. onResume then skips Carica because ul is still null.
        ul = Common.utenteLoggato;
        if (ul == null)
            ul = Store.loadUtente(this);
        if (ul == null) {
            finish();
            return;
        }
        queue = Volley.newRequestQueue(this);
        testo_info = findViewById(R.id.testo_info);
        mRecyclerView = findViewById(R.id.my_recycler_view);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        swipeContainer = findViewById(R.id.swipeContainer);
        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                Carica();
            }
        });
        swipeContainer.setColorSchemeResources(android.R.color.holo_blue_bright);

        Toolbar myToolbar = findViewById(R.id.toolbar);
        myToolbar.setTitle(getTitolo());
        setSupportActionBar(myToolbar);
        myToolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
        getSupportActionBar().setHomeActionContentDescription("Back");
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
        // Stopping the queue halts request dispatching when the screen goes away.
        if (queue != null)
            queue.stop();
        super.onDestroy();
    }

    /** The list is read again whenever the screen comes back, e.g. after the declarations. */
    @Override
    protected void onResume() {
        super.onResume();
        // Reloading on every resume also covers the first load, since onResume follows onCreate.
        if (ul != null)
            Carica();
    }

    protected String getTitolo() {
        return getString(R.string.Prenota_il_tuo_posto);
    }

    protected String getUrlLista() {
        return getString(R.string.url_easy_lesson) + "lezioni_prenotabili/" + ul.getCodiceFiscale();
    }

    /** Whether a lesson of the answer is shown. */
    protected boolean accetta(EasyLessonLezione lezione) {
        return true;
    }

    /** The text above the list once it is loaded. */
    protected void mostraInfo() {
        testo_info.setText(R.string.el_nessuna_lezione);
        testo_info.setVisibility(lezioni.isEmpty() ? View.VISIBLE : View.GONE);
    }

    public void Carica() {
        JsonArrayRequest request = new JsonArrayRequest(Request.Method.GET, getUrlLista(), null,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        lezioni.clear();
                        // Both collections are cleared together so slots never keeps entries for
                        // lessons that are no longer in the answer. slots is filled even for
                        // lessons that accetta leaves out.
                        slots.clear();
                        for (int i = 0; i < response.length(); i++) {
                            JSONObject o = response.optJSONObject(i);
                            EasyLessonLezione lezione = new EasyLessonLezione(o);
                            if (accetta(lezione))
                                lezioni.add(lezione);
                            // optJSONArray returns null when "slots" is missing or not an array.
                            // Such lessons get no entry, and GestisciPresenza falls back to a
                            // plain confirmation for them.
                            if (o.optJSONArray("slots") != null)
                                slots.put(lezione.getEntry_id(), o.optJSONArray("slots"));
                        }
                        // A new adapter is built each time instead of notifying the old one. This
                        // activity is passed twice, once as context and once as the tap listener.
                        mRecyclerView.setAdapter(new MyEasyLessonGestisciLezioneViewAdapter(lezioni, ActivityPrenotabiliEasyStudy.this, ActivityPrenotabiliEasyStudy.this));
                        mostraInfo();
                        swipeContainer.setRefreshing(false);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // On failure the previous list stays on screen, and the info text switches to the
                // connection error.
                Log.d(VolleyLog.TAG, "Volley lezioni: " + error.toString());
                testo_info.setText(R.string.erroreConnessione);
                testo_info.setVisibility(View.VISIBLE);
                swipeContainer.setRefreshing(false);
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<>();
                // The header name is "Authorizations", with the user's hash as its value. The
                // POSTs in Invia send the same header.
                headers.put("Authorizations", ul.getHash());
                return headers;
            }
        };
        queue.add(request);
    }

    /** Books the lesson: in slot mode the user first picks one of its time slots. */
    @Override
    public void GestisciPresenza(final EasyLessonLezione entry) {
        final JSONArray fasce = slots.get(entry.getEntry_id());
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // The chooser appears only in slot mode and only when the lesson has at least one slot.
        // Otherwise the whole lesson is confirmed, and 0 is passed as the slot.
        if (a_slot && fasce != null && fasce.length() > 0) {
            String[] etichette = new String[fasce.length()];
            for (int i = 0; i < fasce.length(); i++) {
                JSONObject f = fasce.optJSONObject(i);
                // Each slot gets one label: a slot labelled L with 5 seats reads "L (", then the
                // el_posti_disponibili text, then " 5)". A missing posti_disponibili shows as 0.
                etichette[i] = f.optString("label") + " (" + getString(R.string.el_posti_disponibili) + " " + f.optInt("posti_disponibili") + ")";
            }
            builder.setTitle(R.string.el_scegli_slot);
            builder.setItems(etichette, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The tapped index follows the array order, so which picks the slot whose id
                    // is booked.
                    Prenota(entry, fasce.optJSONObject(which).optInt("id"));
                }
            });
        } else {
            builder.setTitle(R.string.el_conferma_prenotazione);
            builder.setMessage(descrizione(entry));
            builder.setPositiveButton(R.string.el_prenota, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Prenota(entry, 0);
                }
            });
        }
        builder.setNegativeButton(R.string.el_annulla, null);
        builder.create().show();
    }

    protected String descrizione(EasyLessonLezione lezione) {
        // The description has three lines: the name; the day with start and end time; and the room
        // followed by the site in brackets.
        return lezione.getNome() + "\n" + lezione.getGiorno() + " " + lezione.getOra_inizio() + " - " + lezione.getOra_fine() + "\n"
                + lezione.getAula() + " [" + lezione.getSede() + "]";
    }

    private void Prenota(EasyLessonLezione lezione, int slot) {
        JSONObject body = new JSONObject();
        try {
            body.put("CodiceFiscale", ul.getCodiceFiscale());
            body.put("Entry", lezione.getEntry_id());
            // 0 means no slot, so the Slot key is sent only for a non-zero id.
            if (slot != 0)
                body.put("Slot", slot);
        } catch (Exception e) {
        }
        Invia("prenota_lezione", body);
    }

    /**
     * Posts the body to the service; its answer {"esito":"ok"|"ko","messaggio":...} is shown in
     * the feedback popup and the list is read again.
     */
    protected void Invia(String servizio, JSONObject body) {
        // A new dialog is made for each call and kept in the field so that both callbacks can
        // dismiss it.
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.attendere));
        progressDialog.show();
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST,
                getString(R.string.url_easy_lesson) + servizio, body,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        progressDialog.dismiss();
                        // optString gives an empty string when a key is missing, so a missing or
                        // non-"ok" esito shows as a failure. The list is reloaded after any
                        // answer, "ko" included, but not after a network error.
                        PopupFeedback(response.optString("messaggio"), response.optString("esito").equals("ok"));
                        Carica();
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d(VolleyLog.TAG, "Volley " + error.toString());
                progressDialog.dismiss();
                PopupFeedback(getString(R.string.el_operazione_non_riuscita), false);
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<>();
                headers.put("Authorizations", ul.getHash());
                return headers;
            }
        };
        // The request has a 100 s timeout, one retry and a backoff multiplier of 1, so Volley
        // gives the retry 200 s.
        request.setRetryPolicy(new DefaultRetryPolicy(100000, 1, 1));
        queue.add(request);
    }

    public void PopupFeedback(String message, boolean status) {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.feedback_el);
        dialog.setCanceledOnTouchOutside(true);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        // The popup is 90% of the screen width, for example 972 px on a 1080 px wide display, and
        // its height wraps the content.
        dialog.getWindow().setLayout((int) (getResources().getDisplayMetrics().widthPixels * 0.90), WindowManager.LayoutParams.WRAP_CONTENT);
        TextView tv = dialog.findViewById(R.id.textView_name);
        // The message is rendered as HTML, so tags in the service's messaggio take effect.
        tv.setText(Html.fromHtml(message));
        TextView textView = dialog.findViewById(R.id.textView_title);
        // The title and its colour depend only on status: forest green for success, red otherwise.
        if (status) {
            textView.setText("Operazione effettuata");
            textView.setTextColor(Color.parseColor("#228B22"));
        } else {
            textView.setText("Operazione non effettuata");
            textView.setTextColor(Color.RED);
        }
        LinearLayout l = dialog.findViewById(R.id.rel_layout);
        // Tapping the popup's layout closes it, and so does a touch outside it.
        l.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }
}
