/*
 * Shows lessons received through the intent and lets the logged-in user declare, once per lesson,
 * presence or absence, plus a seat number when the RilevaPostoAula extra is true. The adapter
 * calls GestisciPresenza for a lesson, which opens a form whose confirm button leads to
 * RilevaPresenzaAula. That method asks for a final confirmation and POSTs the choice as JSON to
 * the rileva_presenza endpoint through a Volley queue. On success the matching lessons in the
 * shared list are updated, the list is redrawn and a feedback popup appears. Pull-to-refresh keeps
 * only lessons whose presence value is 2, and the toolbar back button returns the list to the
 * caller.
 */
package com.beltatro.university.activity;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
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
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.beltatro.university.Adapter.MyEasyLessonGestisciLezioneViewAdapter;
import com.beltatro.university.Common;
import com.beltatro.university.R;
import com.beltatro.university.model.EasyLessonLezione;
import com.beltatro.university.model.UtenteLoggato;
import com.beltatro.university.store.Store;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class ActivityDaGestireEasyLesson extends AppCompatActivity implements MyEasyLessonGestisciLezioneViewAdapter.GestisciPrenotazioniListener {
    /**
     * Read once from the intent, false when absent; when true, declaring presence also requires a
     * seat number.
     */
    boolean RilevaPostoAula;
    private SwipeRefreshLayout swipeContainer;
    private RecyclerView mRecyclerView;
    private MyEasyLessonGestisciLezioneViewAdapter MyAdapter;
    /**
     * Lessons shown, updated after each successful request and returned under "Lezioni" on back
     * navigation.
     */
    private ArrayList<EasyLessonLezione> lezioni;
    private UtenteLoggato ul;
    private Toolbar myToolbar;
    /**
     * A new dialog is created for each confirmed request and hidden when it ends.
     */
    private ProgressDialog progressDialog;
    // One queue for every confirmation, created by the first one.
    private RequestQueue queue;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        RilevaPostoAula = getIntent().getBooleanExtra("RilevaPostoAula", false);

        setContentView(R.layout.activity_gestisci_easylesson);

        mRecyclerView = findViewById(R.id.my_recycler_view);

        // If the extra is missing, lezioni is null.
        lezioni = getIntent().getParcelableArrayListExtra("lezioni");

        // The in-memory user is preferred and Store is the fallback; ul supplies the fiscal code
        // and the hash sent with requests.
        ul = Common.utenteLoggato;
        if (ul == null)
            ul = Store.loadUtente(this);
        // finish() does not end onCreate, so the rest of it still runs with ul null.
        if (ul == null)
            finish();
        // Per lo SwipeRefresh
        swipeContainer = findViewById(R.id.swipeContainer);
        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                Swipe();
            }
        });

        // Configure the refreshing colors
        swipeContainer.setColorSchemeResources(android.R.color.holo_blue_bright);


        LinearLayoutManager mLayoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(mLayoutManager);
        myToolbar = findViewById(R.id.toolbar);
        myToolbar.setTitle("Gestisci presenze");
        setSupportActionBar(myToolbar);
        myToolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
        getSupportActionBar().setHomeActionContentDescription("Back");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Set the status bar to the darker main color
            getWindow().setStatusBarColor(
                    getResources().getColor(R.color.main_darker));
        }
        myToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The list, including any presence values set on this screen, goes back to the
                // caller with RESULT_OK.
                Intent i = new Intent();
                i.putParcelableArrayListExtra("Lezioni", lezioni);
                setResult(RESULT_OK,i);
                finish();
            }
        });
        MyAdapter = new MyEasyLessonGestisciLezioneViewAdapter(lezioni, ActivityDaGestireEasyLesson.this, ActivityDaGestireEasyLesson.this);
        mRecyclerView.setAdapter(MyAdapter);
    }

    /**
     * Keeps only lessons whose presence value is 2, which is neither the 1 nor the 0 this screen
     * writes after a declaration; for example, values 2, 1, 0, 2 leave two lessons. The list is
     * emptied and refilled in place, so the object later returned on back navigation holds only
     * these. A null lezioni makes the loop throw. A fresh adapter is then set and the spinner
     * stopped.
     */
    public void Swipe(){
        ArrayList<EasyLessonLezione> lezioni_da_gestire = new ArrayList<>();
        for(EasyLessonLezione lezione : lezioni){
            if(lezione.getPreseneza_aula() == 2)
                lezioni_da_gestire.add(lezione);
        }
        lezioni.clear();
        lezioni.addAll(lezioni_da_gestire);
        MyAdapter = new MyEasyLessonGestisciLezioneViewAdapter(lezioni, ActivityDaGestireEasyLesson.this, ActivityDaGestireEasyLesson.this);
        mRecyclerView.setAdapter(MyAdapter);
        swipeContainer.setRefreshing(false);
    }

    /**
     * Builds a new adapter over the same list, so every row is bound again with current presence
     * values.
     */
    public void Reload() {
        MyAdapter = new MyEasyLessonGestisciLezioneViewAdapter(lezioni, ActivityDaGestireEasyLesson.this, ActivityDaGestireEasyLesson.this);
        mRecyclerView.setAdapter(MyAdapter);
    }

    /**
     * message is parsed as HTML, and status picks a green Operazione effettuata or a red
     * Operazione non effettuata title. The width is 90% of the screen, for example 972 px on a
     * 1080 px display; a tap on the layout or outside the dialog closes it.
     */
    public void PopupFeedback(String message, boolean status) {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.feedback_el);
        dialog.setCanceledOnTouchOutside(true);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.getWindow().setLayout((int) (getResources().getDisplayMetrics().widthPixels * 0.90), WindowManager.LayoutParams.WRAP_CONTENT);
        TextView tv = dialog.findViewById(R.id.textView_name);
        // fromHtml with a mode flag exists from Android N on; older versions use the one-argument
        // form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            tv.setText(Html.fromHtml(message, Html.FROM_HTML_MODE_LEGACY));
        } else {
            tv.setText(Html.fromHtml(message));
        }
        TextView textView = dialog.findViewById(R.id.textView_title);

        if (status) {
            textView.setText("Operazione effettuata");
            textView.setTextColor(Color.parseColor("#228B22"));
        } else {
            textView.setText("Operazione non effettuata");
            textView.setTextColor(Color.RED);
        }
        LinearLayout l = dialog.findViewById(R.id.rel_layout);
        l.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }


    @Override
    public void onDestroy() {
        // The queue is created only by a first confirmation, so it may still be null; stop halts
        // its dispatcher threads.
        if (queue != null)
            queue.stop();
        super.onDestroy();
    }

    @Override
    public void GestisciPresenza(final EasyLessonLezione entry) {
        final Dialog dia = new Dialog(this);
        dia.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dia.setCancelable(false);
        dia.setContentView(R.layout.form_gestisci_presenza);
        dia.setCanceledOnTouchOutside(true);
        dia.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dia.getWindow().setLayout((int) (getResources().getDisplayMetrics().widthPixels * 0.90), WindowManager.LayoutParams.WRAP_CONTENT);
        TextView tv = dia.findViewById(R.id.label);
        final EditText et = dia.findViewById(R.id.editTextPosto);
        final LinearLayout layout_posto = dia.findViewById(R.id.layout_posto);
        final RadioGroup rg = dia.findViewById(R.id.radioButtonGroup);
        // The seat field is visible only while Presente is checked and seats are collected.
        rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if(checkedId == R.id.radioButtonPresente && RilevaPostoAula){
                    layout_posto.setVisibility(View.VISIBLE);
                }else{
                    layout_posto.setVisibility(View.GONE);
                }
            }
        });
        if(RilevaPostoAula){
            tv.setText("In seguito dovrai indicare se eri presente oppure assente a lezione; nel caso in cui eri presente ti chiediamo gentilmente di indicare anche il numero del posto in cui eri seduto.");
        } else {
            tv.setText("In seguito dovrai indicare se eri presente oppure assente a lezione.");
        }
        Button button_conferma = dia.findViewById(R.id.button_conferma);
        button_conferma.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String posto = et.getText().toString();
                // With no option checked this is -1, which takes the absence branch and is later
                // sent as Stato 0.
                Integer scelta = rg.getCheckedRadioButtonId();
                if(scelta == R.id.radioButtonPresente){
                    // Only an exactly empty seat is rejected and the form then stays open; text
                    // made of spaces passes.
                    if(posto.equals("") && RilevaPostoAula){
                        AlertDialog.Builder builder = new AlertDialog.Builder(ActivityDaGestireEasyLesson.this);
                        builder.setMessage("Per poter confermare il salvataggio dei dati devi indicare il numero del posto in cui eri seduto (se non ricordi scrivi 'Non ricordo')");
                        builder.setNegativeButton("Ho capito", null);
                        builder.create().show();
                    } else {
                        RilevaPresenzaAula(entry, scelta, posto);
                        dia.dismiss();
                    }
                } else {
                    RilevaPresenzaAula(entry, scelta, posto);
                    dia.dismiss();
                }
            }
        });
        Button button_annulla = dia.findViewById(R.id.button_annulla);
        button_annulla.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dia.dismiss();
            }
        });
        dia.show();
    }

    /**
     * Builds a summary of the choice for a final, irreversible confirmation, and nothing is sent
     * unless Conferma Operazione is pressed. Example: presence with seats collected and posto 12
     * adds the line "e di esserti seduto nel posto: 12".
     */
    private void RilevaPresenzaAula(final EasyLessonLezione lezione, final Integer scelta, final String posto) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("La tua scelta non sarà modificabile");
        String text = "";
        if(scelta == R.id.radioButtonPresente){
            text += "Stai dichiarando di aver partecipato alla lezione\n\n";
        } else {
            text += "Stai dichiarando di NON aver partecipato alla lezione\n\n";
        }
        text += lezione.getGiorno() + " " + lezione.getOra_inizio() + " - " + lezione.getOra_fine() + "\n";
        text += lezione.getAula() + " [" + lezione.getSede() + "]\n";
        text += lezione.getNome() + "\n\n";

        if(scelta == R.id.radioButtonPresente && RilevaPostoAula){
            text += "e di esserti seduto nel posto: " + posto + "\n\n";
        }
        text += "Sei sicuro di confermare il salvataggio dei dati?";
        TextView messageText = new TextView(this);
        messageText.setText(text);
        messageText.setGravity(Gravity.CENTER_HORIZONTAL);
        builder.setView(messageText);
        builder.setPositiveButton("Conferma Operazione", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                progressDialog = new ProgressDialog(ActivityDaGestireEasyLesson.this);
                progressDialog.setMessage("Attendere");
                progressDialog.show();
                if (queue == null)
                    queue = Volley.newRequestQueue(ActivityDaGestireEasyLesson.this);
                // CodiceFiscale and Entry are always sent; presence adds Stato 1 and Posto,
                // absence adds Stato 0 without Posto. Posto is sent for presence even when seats
                // are not collected.
                JSONObject entry = new JSONObject();
                try {
                    entry.put("CodiceFiscale", ul.getCodiceFiscale());
                    entry.put("Entry", lezione.getEntry_id());
                    if(scelta == R.id.radioButtonPresente){
                        entry.put("Stato", 1);
                        entry.put("Posto", posto);
                    } else {
                        entry.put("Stato", 0);
                    }
                } catch (Exception ex) {
                }
                final String requestBody = entry.toString();
                Log.d(VolleyLog.TAG, "Volley Body " + entry.toString());
                String r = getResources().getString(R.string.url_easy_lesson);
                // The endpoint is the url_easy_lesson resource with rileva_presenza appended.
                String url = r + "rileva_presenza";
                StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                        new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                                // Any reply Volley delivers as a success counts as saved; the body
                                // is only logged.
                                Log.d(VolleyLog.TAG, "Volley salva insegnamenti: " + response.toString());
                                // Vedo se è presente o no
                                for(EasyLessonLezione el : lezioni){
                                    // Each lesson with the same entry id gets the new state before
                                    // the list is redrawn.
                                    if(el.getEntry_id() == lezione.getEntry_id()){
                                        if(scelta == R.id.radioButtonPresente){
                                            el.setPreseneza_aula(1);
                                            el.setPosto_occupato(posto);
                                        }else{
                                            el.setPreseneza_aula(0);
                                        }
                                    }
                                }
                                Reload();
                                if(scelta == R.id.radioButtonPresente){
                                    if(RilevaPostoAula){
                                        PopupFeedback("Hai dichiarato di aver partecipato alla lezione e di esserti seduto nel posto " + posto, true);
                                    } else {
                                        PopupFeedback("Hai dichiarato di aver partecipato alla lezione", true);
                                    }
                                }else{
                                    PopupFeedback("Hai dichiarato di NON aver partecipato alla lezione", true);
                                }
                                progressDialog.hide();
                            }
                        }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // On failure the list is left unchanged and the popup uses the red title.
                        PopupFeedback("Operazione non riuscita", false);
                        Log.d(VolleyLog.TAG, "Volley salva insegnamenti: " + error.toString());
                        progressDialog.hide();
                    }
                }) {
                    @Override
                    public byte[] getBody() throws AuthFailureError {
                        try {
                            // The JSON text is sent as UTF-8 bytes, matching the declared content
                            // type.
                            return requestBody == null ? null : requestBody.getBytes("utf-8");
                        } catch (UnsupportedEncodingException uee) {
                            Log.d(VolleyLog.TAG, "Unsupported Encoding");
                            return null;
                        }
                    }

                    @Override
                    public String getBodyContentType() {
                        return "application/json; charset=utf-8";
                    }

                    @Override
                    public Map<String, String> getHeaders() throws AuthFailureError {
                        Map<String, String> params = new HashMap<String, String>();
                        // The user's hash is sent in the Authorizations header.
                        params.put("Authorizations", ul.getHash());
                        return params;
                    }
                };
                // Uses a 100-second timeout with 1 retry and a backoff multiplier of 1.0, so the
                // second attempt waits 200 s. The worst case is about 300 s, and the POST may
                // reach the server twice.
                stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                        100000,
                        1,
                        1.0f));
                queue.add(stringRequest);
            }
        });
        builder.setNegativeButton("Annulla",null);
        builder.create().show();
    }
}
