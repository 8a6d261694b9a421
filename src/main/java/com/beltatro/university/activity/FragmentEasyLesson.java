/*
 * Drives the lesson seat-booking home screen. Building the view queues two Volley requests: one
 * loads a remote configuration into fields such as a_slot, RilevaPresenzaAula and EventiOnly, and
 * the other counts lessons whose attendance is still undeclared and shows a warning. The two cards
 * and the menu pass those fields on as intent extras, so the extras carry defaults until the
 * configuration arrives. onResume repeats the count request. The menu offers login, logout and
 * either the course list or, in events-only mode, an email dialog. Logging out, or drawing the
 * menu with no user, swaps in FragmentDaLoggare.
 */
package com.beltatro.university.activity;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.CardView;
import android.text.Html;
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
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.beltatro.university.Common;
import com.beltatro.university.R;
import com.beltatro.university.model.AulaStudio;
import com.beltatro.university.model.ServiceMessage;
import com.beltatro.university.model.UtenteLoggato;
import com.beltatro.university.store.Store;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class FragmentEasyLesson extends Fragment {

    CardView card_view_top;
    CardView card_view_bottom;
    TextView nome;
    TextView sede;
    TextView orario_settimanale;
    TextView avviso_presenze;
    TextView text_up;
    TextView text_occupata_up;
    TextView text_down;
    Button occupa_libera;
    ImageView image_up;
    private ProgressDialog progressDialog;
    RequestQueue queue ;
    AulaStudio aula_occupata;
    /**
     * Count of lessons still awaiting an attendance declaration, parsed from the plain-text body
     * of the count request.
     */
    int lezioni_da_gestire;
    String id_unico;
    /**
     * Configuration flags, reset to false on every onCreateView and set true only when the
     * matching configuration value is the string "1".
     */
    Boolean a_slot;
    Boolean RilevaPresenzaAula;
    Boolean RilevaPostoAula;
    int ScadenzaDichiarazionePresenza;
    /**
     * Stays null until the configuration response assigns it; the bottom card forwards whatever it
     * holds at tap time.
     */
    String EasylessonPreavvisoCancellazione;
    UtenteLoggato ul;
    int InsegnamentiExtracurricolari;
    String MessaggioAppAgenda;
    String MessaggioAppAgendaDataUpdate;
    /**
     * True only when the configuration carries an EventiOnly boolean set to true; it switches the
     * insegnamenti menu entry to the email dialog.
     */
    Boolean EventiOnly;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The queue is created the first time the view is built, kept when it is rebuilt and
        // stopped when the fragment is destroyed. Every request here goes through this field,
        // including the onResume refresh, CallSalvaMail and salvaProfilo, so they rely on
        // onCreateView having run first.
        if (queue == null)
            queue = Volley.newRequestQueue(getActivity());
        View view = inflater.inflate(R.layout.fragment_easy_lesson, container, false);

        super.onCreate(savedInstanceState);

        card_view_top=(CardView) view.findViewById(R.id.card_view_top);
        card_view_bottom=(CardView) view.findViewById(R.id.card_view_bottom);



        this.a_slot=false;
        this.RilevaPresenzaAula=false;
        this.RilevaPostoAula=false;
        this.EventiOnly=false;

        this.ScadenzaDichiarazionePresenza=0;
        this.MessaggioAppAgenda="";
        this.MessaggioAppAgendaDataUpdate="";

        // Prefers the in-memory user and falls back to the stored one. ul is dereferenced below
        // for the URL and headers without a null check, so a user must be available by one of
        // these two routes.
        this.ul= Common.utenteLoggato;
        if(ul==null){
            ul= Store.loadUtente(getActivity());
        }



        avviso_presenze=(TextView) view.findViewById(R.id.textView12);



        // Same ActivityHome host requirement as in FragmentDaLoggare.
        android.support.v7.app.ActionBar actionBar=((ActivityHome)getActivity()).getSupportActionBar();
        actionBar.setTitle(getResources().getString(R.string.Prenota_il_tuo_posto));
        setHasOptionsMenu(true);

        card_view_top.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // a_slot is read at tap time, so it reflects the configuration only if that
                // response has already arrived.
                Intent intent = new Intent(getActivity(),ActivityPrenotabiliEasyStudy.class);
                intent.putExtra("a_slot",a_slot);
                startActivity(intent);
            }
        });
        card_view_bottom.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Forwards the configuration values as they stand at tap time; before the
                // configuration response they are false, false, false, 0 and null.
                Intent intent = new Intent(getActivity(),ActivityPrenotateEasyLesson.class);
                intent.putExtra("a_slot",a_slot);
                intent.putExtra("RilevaPresenzaAula",RilevaPresenzaAula);
                intent.putExtra("RilevaPostoAula",RilevaPostoAula);
                intent.putExtra("ScadenzaDichiarazionePresenza",ScadenzaDichiarazionePresenza);
                intent.putExtra("EasylessonPreavvisoCancellazione",EasylessonPreavvisoCancellazione);
                startActivity(intent);
            }
        });


        // Either outcome of the count request hides this dialog; the configuration request never
        // touches it.
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage(getResources().getString(R.string.attendere));
        progressDialog.show();


        // The configuration is a JSON file under the agenda base URL; every value is read as a
        // string and then compared or parsed.
        String url= getResources().getString(R.string.url_agenda)+"App/easylesson_config.json";

        JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.GET,
                url, null,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            // getString throws if a key is missing, which jumps to the catch
                            // below. Fields assigned before the failing key keep their new values,
                            // and later ones keep their defaults.
                            a_slot=response.getString("PrenotazioneSlot").equals("1");
                            RilevaPresenzaAula=response.getString("RilevaPresenzaAula").equals("1");
                            // A count that arrived before the configuration shows its warning now.
                            if(lezioni_da_gestire!=0 && RilevaPresenzaAula) {
                                mostraAvvisoPresenze(String.valueOf(lezioni_da_gestire));
                            }
                            RilevaPostoAula=response.getString("RilevaPostoAula").equals("1");
                            // parseInt throws NumberFormatException on non-numeric text; the catch
                            // below handles that too.
                            ScadenzaDichiarazionePresenza=Integer.parseInt(response.getString("ScadenzaDichiarazionePresenza"));

                            InsegnamentiExtracurricolari=Integer.parseInt(response.getString("InsegnamentiExtracurricolari"));
                            MessaggioAppAgenda = response.getString("MessaggioAppAgenda");
                            MessaggioAppAgendaDataUpdate = response.getString("MessaggioAppAgendaDataUpdate");
                            EasylessonPreavvisoCancellazione = response.getString("EasylessonPreavvisoCancellazione");

                            // An empty message skips the popup. Otherwise the popup appears only
                            // when the message is newer than the last one stored.
                            if(!MessaggioAppAgenda.equals("")) {
                                ServiceMessage sm = Store.loadELMessage(getActivity());
                                // The update value is expected as yyyy-MM-dd, and appending
                                // midnight makes it fit the pattern with time. A value in any
                                // other shape makes parse throw, which skips the popup and the
                                // EventiOnly read below.
                                String dataInizioStr = MessaggioAppAgendaDataUpdate+" 00:00"; //"yyyy-MM-dd HH:mm"
                                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                                Date parsedDate = sdf.parse(dataInizioStr);
                                Timestamp timestamp = new Timestamp(parsedDate.getTime());
                                // Converts milliseconds to whole seconds to match the stored int
                                // timestamp, e.g. 1,600,000,000,000 ms becomes 1,600,000,000. The
                                // int cast holds while seconds stay at or below 2,147,483,647.
                                int serviceTimestamp = (int) (timestamp.getTime() / 1000);
                                // Shows the popup on first run, or when the server's update time
                                // is later than the stored one. An equal timestamp counts as
                                // already shown, so each message appears once per update.
                                if(sm==null || sm.getServiceTimestamp()<serviceTimestamp){
                                    // costruisco oggetto salvataggio
                                    ServiceMessage service_msg=new ServiceMessage();
                                    service_msg.setServiceMessage(MessaggioAppAgenda);
                                    service_msg.setServiceTimestamp(serviceTimestamp);

                                    // PopUp messaggio servizio
                                    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(getActivity());
                                    // API 24 and later use the flag-taking fromHtml overload;
                                    // older releases only have the single-argument form.
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                        // API >= 24 only
                                        // use case: HTML formatted string (bold, underline, italic, color text etc.)
                                        builder.setMessage(Html.fromHtml(MessaggioAppAgenda, Html.FROM_HTML_MODE_COMPACT));
                                    }else {
                                        // deprecated version
                                        builder.setMessage(Html.fromHtml(MessaggioAppAgenda));
                                    }
                                    builder.setCancelable(true);
                                    builder.setPositiveButton(getString(R.string.ok), null);
                                    android.support.v7.app.AlertDialog alert = builder.create();
                                    alert.show();

                                    service_msg.setShown(true);
                                    // Storing the message after showing it records its timestamp,
                                    // so the check above suppresses the same message next time.
                                    Store.storeELMessage(service_msg,getActivity());

                                }


                            }
                            // Optional key: when it is absent, EventiOnly stays false.
                            if(response.has("EventiOnly")){
                                EventiOnly = response.getBoolean("EventiOnly");
                            }


                        } catch (Exception e) {
                            // Any failure is only logged; the screen keeps whatever values were
                            // already assigned.
                            Log.d(VolleyLog.TAG, "Exception: " + e.toString());
                        }
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d(VolleyLog.TAG, "Exception: " + error.toString());
            }
        });

        // Adding request to request queue
        queue.add(jsonObjReq);



        // The path ends with the user's fiscal code, and the plain-text response is expected to be
        // a bare integer.
        String url1= getResources().getString(R.string.url_easy_lesson)+ "autocertificazioni_presenti/"+this.ul.getCodiceFiscale();
        StringRequest jsonObjectRequest = new StringRequest(Request.Method.GET,
                url1,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            // RilevaPresenzaAula holds whatever the configuration response has set
                            // so far; when this one returns first, the configuration's answer shows
                            // the warning.
                            lezioni_da_gestire=Integer.parseInt(response);

                            // The warning appears only for a non-zero count with attendance
                            // tracking on; e.g. a body of 3 produces text mentioning 3 lessons. A
                            // zero count leaves avviso_presenze untouched here.
                            if(lezioni_da_gestire!=0 && RilevaPresenzaAula) {
                                mostraAvvisoPresenze(response);



                            }



                            progressDialog.hide();
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                            progressDialog.hide();
                        }

                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                progressDialog.hide();
            }
        }){

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<>();
                // Every call to this service carries the user's hash in this custom header.
                headers.put( "Authorizations",ul.getHash());
                return headers;
            }

            @Override
            protected Response<String> parseNetworkResponse(
                    NetworkResponse response) {
                // Volley runs parseNetworkResponse on its worker thread before delivering the
                // result. A 201 status also queues salvaProfilo on the same queue, and the body is
                // still parsed and delivered normally.
                if (response.statusCode == 201) {
                    salvaProfilo(queue,ul);
                }
                return super.parseNetworkResponse(response);
            }
        };


        // Uses a 100000 ms initial timeout, 1 retry and a backoff multiplier of 1. Volley adds
        // timeout × multiplier before the retry, so the retry waits up to 200000 ms.
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(
                100000,
                1,
                1));
        // Add StringRequest to the RequestQueue
        queue.add(jsonObjectRequest);


        return view;


    }


    /** Shows the warning for the lessons whose attendance is still to be declared. */
    private void mostraAvvisoPresenze(String lezioni) {
        String txt = "<b>ATTENZIONE</b>: devi ancora dichiarare la tua presenza in aula per " + lezioni+ " lezioni";
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            avviso_presenze.setText(Html.fromHtml(txt,  Html.FROM_HTML_MODE_COMPACT));
        } else {
            avviso_presenze.setText(Html.fromHtml(txt));
        }
        avviso_presenze.setVisibility(View.VISIBLE);
    }

    @Override
    public void onResume() {
        // Repeats the count request every time the fragment resumes, including right after the
        // first onCreateView. This keeps the warning current after declarations made in the
        // activities opened from the cards.
        super.onResume();

        String url1= getResources().getString(R.string.url_easy_lesson)+ "autocertificazioni_presenti/"+this.ul.getCodiceFiscale();
        StringRequest jsonObjectRequest = new StringRequest(Request.Method.GET,
                url1,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            lezioni_da_gestire=Integer.parseInt(response);

                            if(lezioni_da_gestire!=0 && RilevaPresenzaAula) {
                                mostraAvvisoPresenze(response);
                            }
                            else{
                                // Unlike the first request, this one hides the warning when the
                                // count is zero or tracking is off, so it disappears once all
                                // declarations are done.
                                avviso_presenze.setVisibility(View.GONE);
                            }
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                        }
                        // Hides whichever dialog progressDialog currently refers to, which may be
                        // one created by CallSalvaMail.
                        progressDialog.hide();
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                progressDialog.hide();
            }
        }){

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<>();
                headers.put( "Authorizations",ul.getHash());
                return headers;
            }

        };
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(
                100000,
                1,
                1));
        // Add StringRequest to the RequestQueue
        queue.add(jsonObjectRequest);
    }

    @Override
    public void onDestroy() {
        if (queue != null)
            queue.stop();
        super.onDestroy();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Inflates with the activity's inflater; the inflater parameter is only passed on to
        // super.
        MenuInflater menuInflater = getActivity().getMenuInflater();
        menuInflater.inflate(R.menu.menu_easy_lesson, menu);


        // Login state is read only from Common, not from the stored user that onCreateView falls
        // back to.
        if (Common.utenteLoggato != null) {
            menu.findItem(R.id.action_login).setVisible(false);
            menu.findItem(R.id.action_logout).setVisible(true);

        } else {
            menu.findItem(R.id.action_login).setVisible(true);
            menu.findItem(R.id.action_logout).setVisible(false);
            // With no user in memory, the screen is replaced immediately: the whole back stack is
            // popped and a FragmentDaLoggare with its default tipo "EL" takes the container.
            FragmentDaLoggare loggare = new FragmentDaLoggare();
            FragmentManager fragmentManager = getFragmentManager();
            fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            fragmentManager.beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE).replace(R.id.fragment_container, loggare).commit();
        }
        super.onCreateOptionsMenu(menu, inflater);



    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.action_insegnamenti:
                // EventiOnly reroutes this menu item from the course list to the email dialog.
                if(EventiOnly){
                    ModificaMail();
                }else {
                    OpenInsegnamenti();
                }
                return true;
            case R.id.action_login:
                doLogin();
                return true;
            case R.id.action_logout:
                Logout();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }

    }


    /**
     * Starts the student login through the host activity with request code 101, clears
     * openLibretto and openRilevazione, and raises openLesson; the returned Bundle is always
     * null.
     */
    public Bundle doLogin(){


        Intent intent = new Intent (getActivity(), ActivityLoginAll.class);
        intent.putExtra("Modalita","Studente");
        getActivity().startActivityForResult(intent, 101);
        Common.openLibretto = false;
        Common.openRilevazione = false;
        Common.openLesson =true;
        return null;
    }

    /**
     * Clears the user from Common, storage, the WebView cache, cookies and preferences, then
     * rebuilds the menu and swaps in FragmentDaLoggare.
     */
    public void Logout(){

        Common.userId = null;
        Common.matricola = null;
        Common.utenteLoggato = null;
        Store.storeUtente(null, getActivity());

        Common.credenziali = null;
        // This WebView exists only so clearCache can be called; the WebView cache is per
        // application, so this clears it for all WebViews.
        WebView webView = new WebView(getActivity());
        webView.clearCache(true);

        CookieManager cookieManager = CookieManager.getInstance();

        // clear all cookies
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            cookieManager.removeAllCookies(new ValueCallback<Boolean>() {
                @Override
                public void onReceiveValue(Boolean value) {
                    // a callback which is executed when the cookies have been removed
                }
            });
        } else {
            cookieManager.removeAllCookie();
        }

        SharedPreferences preferences = getActivity().getSharedPreferences(getActivity().getApplicationContext().getPackageName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        // Preferences switch to guest mode: credentials and user id are removed, and the badge
        // number is blanked rather than removed.
        editor.putString("Modalita", "Ospite");
        editor.remove("Credenziali");
        editor.remove("UserId");
        editor.putString("MatricolaBadge", "");

        editor.apply();


        // Rebuilds the menu so it shows login instead of logout.
        getActivity().invalidateOptionsMenu();

        FragmentDaLoggare loggare = new FragmentDaLoggare();
        FragmentManager fragmentManager = getFragmentManager();
        fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        fragmentManager.beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE).replace(R.id.fragment_container, loggare).commit();

    }

    /**
     * Opens the course list, passing InsegnamentiExtracurricolari from the configuration, or 0 if
     * that value has not arrived yet.
     */
    public void OpenInsegnamenti() {
        Intent intent = new Intent(getActivity(), ActivityInsegnamentiEasyLesson.class);
        intent.putExtra("InsegnamentiExtracurricolari",InsegnamentiExtracurricolari);
        startActivity(intent);
    }

    /**
     * Shows a custom dialog for the notification email, prefilled with the user's current address
     * when one is set, and sends the entry through CallSalvaMail.
     */
    private void ModificaMail(){
        final Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        Rect displayRectangle = new Rect();
        Window window = getActivity().getWindow();
        window.getDecorView().getWindowVisibleDisplayFrame(displayRectangle);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.form_inserisci_mail);

        String email="";

        if(this.ul !=null && this.ul.getMail()!=null && !this.ul.getMail().equals("")){
            email=this.ul.getMail();
        }
        dialog.setCanceledOnTouchOutside(true);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        // Dialog width is 90% of the screen width, truncated to int, e.g. 1080 px gives 972 px;
        // height wraps the content.
        dialog.getWindow().setLayout((int) (getResources().getDisplayMetrics().widthPixels*0.90),LinearLayout.LayoutParams.WRAP_CONTENT);
        final EditText mailField = (EditText) dialog.findViewById(R.id.editText);



        TextView etichetta=(TextView)dialog.findViewById(R.id.label);
        etichetta.setText("Inserisci l'indirizzo mail in cui vuoi ricevere gli aggiornamenti sulle tue prenotazioni");

        mailField.setText(email);

        TextView text_mail=(TextView)dialog.findViewById(R.id.mail);
        text_mail.setVisibility(View.GONE);

        Button conferma=(Button) dialog.findViewById(R.id.button_conferma);
        conferma.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String mail_inserita= mailField.getText().toString();


                // Checks only that the text is non-empty and contains @, so "a@" passes and "abc"
                // is rejected.
                if (mail_inserita.equals("") || !mail_inserita.contains("@")){



                    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(getActivity());
                    builder.setTitle("Inserisci indirizzo mail valido"); // dialog title
                    builder.setMessage(""); // dialog message
                    // The error alert leaves the input dialog open so the address can be
                    // corrected.
                    builder.create().show();

                }
                else {

                    // The dialog closes right after the request is queued; the outcome is only
                    // logged.
                    CallSalvaMail(mail_inserita,ul);
                    dialog.dismiss();
                }
            }
        });

        Button annulla=(Button) dialog.findViewById(R.id.button_annulla);
        annulla.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Posts the email and fiscal code as JSON to the cambio-mail endpoint; either response hides
     * the progress dialog shown here.
     */
    private void CallSalvaMail(final String email,final UtenteLoggato ul){

        // Reassigns the shared progressDialog field, so hide calls from any other request in
        // flight now act on this dialog.
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage("Attendere");
        progressDialog.show();


        JSONObject jsonRequestanswer = new JSONObject();


        // A failing put is swallowed, and the request goes out with whatever keys were already
        // added.
        try {
            jsonRequestanswer.put("Email",email);
            jsonRequestanswer.put("CodiceFiscale",ul.getCodiceFiscale());


        } catch (Exception e) {
        }

        String url1 = getResources().getString(R.string.url_easy_lesson)+ "cambio-mail";
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST,
                url1,jsonRequestanswer,
                new com.android.volley.Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {

                        Log.d(VolleyLog.TAG, "Volley salva insegnamenti: " + response.toString());
                        progressDialog.hide();

                    }
                }, new com.android.volley.Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d(VolleyLog.TAG, "Volley salva insegnamenti: " + error.toString());
                progressDialog.hide();
            }
        }){

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<>();
                headers.put( "Authorizations",ul.getHash());
                return headers;
            }
        };


        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(
                100000,
                1,
                1));
        // Add request to the RequestQueue
        queue.add(jsonObjectRequest);


    }

    /**
     * Posts the user's matricola, name, surname, email and fiscal code to salva_utente on the
     * queue passed in. It is called only when the count request returns HTTP 201, and either
     * outcome hides the current progress dialog.
     */
    private void salvaProfilo(RequestQueue queue,final UtenteLoggato ul){


        JSONObject jsonRequestanswer = new JSONObject();
        try {
            jsonRequestanswer.put("matricola", ul.getMatricola());
            jsonRequestanswer.put("NomeStudente",ul.getNome());
            jsonRequestanswer.put("CognomeStudente",ul.getCognome());
            jsonRequestanswer.put("EmailStudente",ul.getMail());
            jsonRequestanswer.put("CodiceFiscale",ul.getCodiceFiscale());

        } catch (Exception e) {
        }

        String url1 = getResources().getString(R.string.url_easy_lesson)+ "salva_utente";
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST,
                url1,jsonRequestanswer,
                new com.android.volley.Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {

                        Log.d(VolleyLog.TAG, "Volley salva insegnamenti: " + response.toString());
                        progressDialog.hide();

                    }
                }, new com.android.volley.Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d(VolleyLog.TAG, "Volley salva insegnamenti: " + error.toString());
                progressDialog.hide();
            }
        }){

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<>();
                headers.put( "Authorizations",ul.getHash());
                return headers;
            }
        };


        // Same retry policy as the count request: 100000 ms, then one retry of up to 200000 ms.
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(
                100000,
                1,
                1));
        // Add request to the RequestQueue
        queue.add(jsonObjectRequest);


    }

}
