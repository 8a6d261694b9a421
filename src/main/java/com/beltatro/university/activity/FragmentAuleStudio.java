/*
 * Lets the user take a seat in a study room by scanning its QR code, see which room they occupy,
 * and free the seat again. Every POST carries a device token, generated once and kept in shared
 * preferences, plus the student number when a user is logged in. On creation the fragment asks the
 * service which room this token holds, and ChangeView switches the top card into free-seat mode if
 * one comes back. A successful scan does the same and schedules a reminder job, while LiberaAula
 * frees the seat, cancels that job and restores the card through AulaLiberata. The options menu
 * offers login or logout.
 */
package com.beltatro.university.activity;

import android.app.Dialog;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.CardView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.vision.barcode.Barcode;
import com.beltatro.university.Common;
import com.beltatro.university.R;
import com.beltatro.university.model.AulaStudio;
import com.beltatro.university.model.UtenteLoggato;
import com.beltatro.university.qrCode.BarcodeCaptureActivity;
import com.beltatro.university.store.Store;
import com.beltatro.university.synchronization.ReminderAulaStudio;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class FragmentAuleStudio extends Fragment
{
    /**
     * Created once per fragment instance and stopped in onDestroy. The lookup, occupy and free
     * requests all go through it.
     */
    RequestQueue queue;
    CardView card_view_top, card_view_bottom;
    UtenteLoggato ul;
    TextView text_up, text_down, text_occupata_up, sede, nome, orario_settimanale;
    /**
     * Room from the last successful lookup or occupy reply. LiberaAula reads its id; the top card
     * only calls LiberaAula after ChangeView has run, and ChangeView is called only once this
     * field is assigned.
     */
    AulaStudio aula_occupata;
    ImageView image_up;
    Button occupa_libera;
    /**
     * Per-install token sent as Token. It is set in onCreateView, so onActivityResult and
     * LiberaAula rely on that having run.
     */
    String id_unico;

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {

        // Reused if the view is recreated while the same fragment instance survives.
        if (queue == null)
            queue = Volley.newRequestQueue(getActivity());

        //Init Fragment layout as View
        View v = inflater.inflate(R.layout.fragment_aula_studio, container, false);
        super.onCreate(savedInstanceState);

        // Ottengo i dati dell'utente se sta loggato
        ul=Common.utenteLoggato;

        // Endpoint names are appended directly to the url_aule_studio base.
        String url = getActivity().getResources().getString(R.string.url_aule_studio)+"aula_occupata";

        Map<String, String> jsonParams = new HashMap<>();
        card_view_top = (CardView) v.findViewById(R.id.card_view_top);
        card_view_bottom = (CardView) v.findViewById(R.id.card_view_bottom);

        //Genero un ID integrando l'uuid della macchina nelle shared preferences
        SharedPreferences settings = getActivity().getSharedPreferences(getActivity().getApplicationContext().getPackageName(), Context.MODE_PRIVATE);
        // Takes the stored token or, on first run, a fresh random UUID. It is written back either
        // way, so later launches reuse the same value.
        id_unico = settings.getString("ID_unico", UUID.randomUUID().toString());
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("ID_unico", id_unico);
        editor.apply();

        jsonParams.put("Token", id_unico);

        //Se sono loggato inserisco la matricola nei parametri della post
        if (Common.utenteLoggato != null)
            jsonParams.put("Matricola", Common.utenteLoggato.getMatricola());

        //Costruisco il JSON object da postare
        final JSONObject jsObject = new JSONObject(jsonParams);

        //Eseguo la post
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
                Request.Method.POST,
                url,
                jsObject,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.d(VolleyLog.TAG, "Barcode read: " + response.toString());
                        // La risposta arriva anche dopo che l'utente ha lasciato la schermata
                        if (getActivity() == null) return;

                        // A reply without an aula object throws here, and the screen stays in scan
                        // mode.
                        try {
                            aula_occupata = new AulaStudio(response.getJSONObject("aula"));
                            // The views that ChangeView uses, such as image_up, are looked up
                            // further down this method. This works because Volley delivers the
                            // response on the main thread after onCreateView has returned.
                            ChangeView(aula_occupata);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            // Lookup failures are ignored, and the screen simply stays in its initial state.
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        });

        queue.add(jsonObjectRequest);

        //Init textView
        text_up = (TextView) v.findViewById(R.id.text_up);
        text_up.setText(getText(R.string.occupa_aula));

        text_down = (TextView) v.findViewById(R.id.text_down_2);
        text_down.setText(getText(R.string.cerca_aula));

        text_occupata_up = (TextView) v.findViewById(R.id.sei_registrato);

        // Init Titolo ActionBar
        ActivityHome activityHome = (ActivityHome) getActivity();
        // Assumes the host activity is ActivityHome; any other host fails the cast.
        ActionBar actionbar =  activityHome.getSupportActionBar();
        actionbar.setTitle(R.string.dove_studiare);

        // Needed for onCreateOptionsMenu to be called for this fragment.
        setHasOptionsMenu(true);

        //Set onClick on QRCode Card
        card_view_top.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onClickQRCode();
            }
        });

        image_up = (ImageView) v.findViewById(R.id.image_up);
        //Set onClick on Aule Studio Card
        card_view_bottom.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //Apro Activity LISTA AULE STUDIO
                OpenLista();
            }
        });


        return v;
    }

    /* Intercetto l'azione dell'utente */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 98: richiesta di lettura del QR code
        if (requestCode == 98) {
            // Code 98 matches the one used by onClickQRCode. Results other than success are
            // dropped without reaching super.
            if (resultCode == CommonStatusCodes.SUCCESS) {
                if (data != null) {
                    // The scanner returns the Barcode under the extra key Barcode, and its
                    // displayValue is sent as the room code.
                    final Barcode barcode = data.getParcelableExtra("Barcode");

                    //Postare al webServices il barcode
                    String url = getActivity().getResources().getString(R.string.url_aule_studio)+"occupa_aula";

                    Map<String, String> jsonParams = new HashMap<>();

                    jsonParams.put("Token", id_unico);

                    //Se sono loggato inserisco la matricola
                    if (Common.utenteLoggato != null)
                        jsonParams.put("Matricola", Common.utenteLoggato.getMatricola());

                    //Inserisco il codice
                    jsonParams.put("Codice", barcode.displayValue);

                    //Costruisco il JSON object da postare
                    JSONObject jsObject = new JSONObject(jsonParams);

                    JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
                            Request.Method.POST,
                            url,
                            jsObject,
                            new Response.Listener<JSONObject>() {
                                @Override
                                public void onResponse(JSONObject response) {
                                    Log.d(VolleyLog.TAG, "Barcode read: " + response.toString());
                                    if (getActivity() == null) return;
                                    try {
                                        // error_code is compared as the string "0". Any other
                                        // value is a refusal, and its message is shown in a
                                        // failure popup.
                                        if(response.getString("error_code").equals("0")) {
                                            aula_occupata = new AulaStudio(response.getJSONObject("aula"));
                                            // Read before the popup and the view change. If the
                                            // field is missing, the generic service error is shown
                                            // and the view stays in scan mode, although
                                            // aula_occupata is already assigned.
                                            int minuti_notifica = response.getInt("minuti_notifica");
                                            Popup(response.getString("message"),true);
                                            ChangeView(aula_occupata);

                                            //Prendo il job scheduler del sistema e ci scrivo un JOB
                                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                                // JobScheduler exists only from Lollipop, so older
                                                // devices get no reminder.
                                                JobScheduler mJobScheduler = (JobScheduler) getActivity().getApplicationContext()
                                                        .getSystemService(Context.JOB_SCHEDULER_SERVICE);
                                                ComponentName cName = new ComponentName(getActivity(), ReminderAulaStudio.class);

                                                //In questo PersistableBundle memorizzo i dati da passare al ServiceJob
                                                PersistableBundle pb = new PersistableBundle();
                                                // The job receives the token, the student number
                                                // under the lowercase key matricola when logged in,
                                                // and the minutes value.
                                                pb.putString("Token", id_unico);

                                                if (Common.utenteLoggato != null)
                                                    pb.putString("matricola", Common.utenteLoggato.getMatricola());

                                                pb.putInt("minuti", minuti_notifica);
                                                // Fixed id 10000, the same id LiberaAula cancels.
                                                // Scheduling again with it replaces any pending
                                                // reminder.
                                                int id_job = 10000;

                                                //Latenza minima: i minuti_notifica indicati dal servizio
                                                JobInfo.Builder mJobBuilder = new JobInfo.Builder(id_job, cName)
                                                        .setMinimumLatency(minuti_notifica * 60000L)
                                                        .setExtras(pb);
                                                // The delay is minutes times 60000 as a long, e.g.
                                                // 15 minutes gives 900000 ms. The L suffix keeps
                                                // large values from overflowing int.
                                                mJobScheduler.schedule(mJobBuilder.build());
                                            }
                                        }
                                        else
                                            Popup(response.getString("message"),false);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                        // Malformed or incomplete replies show the generic service
                                        // error.
                                        Popup("Errore nel servizio",false);
                                    }
                                }
                            }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // Returns when detached, because Popup needs an activity to build its
                            // dialog.
                            if (getActivity() == null) return;
                            Popup("Errore nel servizio",false);
                        }
                    });

                    queue.add(jsonObjectRequest);

                    Log.d(VolleyLog.TAG, "Barcode read: " + barcode.displayValue);
                } else {
                    Log.d(VolleyLog.TAG, "No barcode captured, intent data is null");
                }
            }
        } else {
            // Any other request code goes to the default handling.
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    //Se non sono loggato dico di loggarsi altrimenti apro la fotocamera
    public void onClickQRCode(){
        // Scanning requires a logged-in user; guests only get a notice.
        if(Common.utenteLoggato == null)
        {
            AlertDialog.Builder builder1 = new AlertDialog.Builder(getContext());
            builder1.setMessage(R.string.devi_essere_loggato_es);
            builder1.show();
        }
        else
        {
            Intent intent = new Intent(getActivity(), BarcodeCaptureActivity.class);
            intent.putExtra("AutoFocus", true);
            intent.putExtra("UseFlash", false);
            // Started from the fragment, so the result comes back to this fragment's
            // onActivityResult with code 98.
            startActivityForResult(intent, 98);
        }
    }

    //Cambia la vista con la schermata che dice che sto in un'aula
    private void ChangeView(final AulaStudio aula_occupata){
        // Changes the top card's label and icon and rebinds its click, so the same card now frees
        // the seat instead of scanning.
        text_up.setText(getText(R.string.libera_posto));
        text_occupata_up.setVisibility(View.VISIBLE);
        image_up.setImageResource(R.drawable.libera_aula);
        text_occupata_up.setText("Stai occupando un posto in Aula \""+aula_occupata.getName()+"\" della sede di " +aula_occupata.getSede());

        card_view_top.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LiberaAula();
            }

        });
    }

    //Cambia la vista tornado alla schermata iniziale
    private void AulaLiberata(){
        // Reverses ChangeView: restores the scan label and icon, hides the occupied message and
        // rebinds the card to the QR scan.
        text_up.setText(getText(R.string.occupa_aula));
        text_occupata_up.setVisibility(View.GONE);
        image_up.setImageResource(R.drawable.insert_qr_code);

        card_view_top.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onClickQRCode();
            }
        });
    }

    /**
     * Needs aula_occupata, set before ChangeView runs, and id_unico from onCreateView.
     */
    public void LiberaAula(){
        //Postare al webServices l'aula
        String url = getActivity().getResources().getString(R.string.url_aule_studio)+"libera_aula";

        Map<String, String> jsonParams = new HashMap<>();

        jsonParams.put("Token", id_unico);

        //Se sono loggato inserisco la matricola
        if (Common.utenteLoggato != null)
            jsonParams.put("Matricola", Common.utenteLoggato.getMatricola());

        // The room id is sent as a string, like every other value in the map.
        jsonParams.put("IdAula",String.valueOf(aula_occupata.getId()));

        //Costruisco il JSON object da postare
        JSONObject jsObject = new JSONObject(jsonParams);

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
                Request.Method.POST,
                url,
                jsObject,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        if (getActivity() == null) return;
                        try {
                            // On success the card returns to scan mode and the pending reminder is
                            // cancelled. On a refusal the view is left as it is and the service
                            // message is shown.
                            if(response.getString("error_code").equals("0")) {

                                Log.d(VolleyLog.TAG, "Barcode read: " + response.toString());
                                AulaLiberata();
                                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                    JobScheduler mJobScheduler = (JobScheduler) getActivity().getApplicationContext()
                                            .getSystemService(Context.JOB_SCHEDULER_SERVICE);
                                    // Same id 10000 that onActivityResult schedules.
                                    mJobScheduler.cancel(10000);
                                }
                            }
                            else
                                Popup(response.getString("message"),false);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Popup("Errore nel servizio",false);
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (getActivity() == null) return;
                Popup("Errore nel servizio",false);
            }
        });

        queue.add(jsonObjectRequest);

    }

    //Apro l'activity aule studio
    public void OpenLista(){
        startActivity(new Intent(getActivity(), ActivityListaAuleStudio.class));
    }
    /**
     * Builds a title-less dialog from custom_dialog. The ok image is set only on success;
     * otherwise the layout's own image stays. Tapping the rel_layout area closes it.
     */
    public void Popup(String desc, Boolean stato_successo){
        final Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.custom_dialog);

        TextView popup_text = (TextView) dialog.findViewById(R.id.textView_name);
        popup_text.setText(desc);
        ImageView popup_image = (ImageView) dialog.findViewById(R.id.imageView1);

        if(stato_successo)
            popup_image.setImageResource(R.drawable.ok);

        RelativeLayout rel = (RelativeLayout) dialog.findViewById(R.id.rel_layout);
        rel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    @Override
    public void onDestroy() {
        // Stops the queue when the fragment is destroyed. Response callbacks that still arrive
        // check getActivity() before touching the UI.
        if (queue != null)
            queue.stop();
        super.onDestroy();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Login or logout is shown depending on Common.utenteLoggato each time the menu is built.
        // Logout calls invalidateOptionsMenu so this runs again.
        getActivity().getMenuInflater().inflate(R.menu.menu_login, menu);

        if (Common.utenteLoggato != null) {
            menu.findItem(R.id.action_login).setVisible(false);
            menu.findItem(R.id.action_logout).setVisible(true);
        } else {
            menu.findItem(R.id.action_login).setVisible(true);
            menu.findItem(R.id.action_logout).setVisible(false);
        }

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_login:
                doLogin();
                return true;
            case R.id.action_logout:
                Logout();
                return true;
            default:
                break;
        }

        return super.onOptionsItemSelected(item);

    }

    // Metodo per l'esegzione del login
    public Bundle doLogin() {
        // Started through the activity rather than the fragment, so the result with code 101 goes
        // to the host activity. The Common flags mark the study-room screen as the one that asked
        // for login, and the method always returns null.
        Intent intent = new Intent(getActivity(), ActivityLoginAll.class);
        intent.putExtra("Modalita", "Studente");
        getActivity().startActivityForResult(intent, 101);
        Common.openLibretto = false;
        Common.openRilevazione = false;
        Common.openAulaStudio = true;
        return null;
    }

    // Metodo che cancella le credenziali ed esegue il Logout
    public void Logout() {

        // Cancello le informazione dell'utente loggato
        Common.userId = null;
        // Clears the in-memory user, number and credentials in Common, so the scan card and the
        // menu treat the user as a guest.
        Common.matricola = null;
        Common.utenteLoggato = null;
        Store.storeUtente(null, this.getActivity());
        Common.credenziali = null;

        // Cancella la cache quindi si elimina il coockie
        WebView webView = new WebView(this.getActivity());
        // A throwaway WebView is created only to clear the application's WebView cache.
        webView.clearCache(true);
        CookieManager coookieManager = CookieManager.getInstance();
        // From Lollipop the asynchronous removeAllCookies is used with an empty callback, so
        // logout does not wait for the removal. Older devices use the synchronous removeAllCookie.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            coookieManager.removeAllCookies(new ValueCallback<Boolean>() {
                @Override
                public void onReceiveValue(Boolean value) {

                }
            });
        } else {
            coookieManager.removeAllCookie();
        }

        //Cambio Modalità da studente a Ospite
        SharedPreferences settings = getActivity().getSharedPreferences(this.getActivity().getApplicationContext().getPackageName(), Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = settings.edit();
        // Sets the stored mode to Ospite and drops the saved credentials and user id. ID_unico is
        // not touched, so the device token survives logout.
        editor.putString("Modalita", "Ospite");
        editor.remove("Credenziali");
        editor.remove("UserId");
        editor.putString("MatricolaBadge", "");

        editor.apply();

        // Rebuilds the options menu so the login item shows again.
        getActivity().invalidateOptionsMenu();
    }
}
