/*
 * Shows the logged-in student's exam record (libretto) as a list, plus a statistics dialog, and
 * lets the user refresh it or switch career. onCreateView takes the user from Common or Store. If
 * no matricola id is known, it first calls the login endpoint with the bearer token to pick a
 * career, then calls reloadData. reloadData runs LoadDataTask, which downloads in the background.
 * Its onPostExecute calls dataLoaded, which turns the JSON array in Common.libretto into
 * ElementoLibretto rows, adds call, booking and result counts, and sets the adapter. State is
 * shared through static Common fields, Store and the package-named SharedPreferences file.
 */
package com.beltatro.university.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.ListFragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Base64;
import android.util.DisplayMetrics;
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
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.beltatro.university.Common;
import com.beltatro.university.R;
import com.beltatro.university.model.Appello;
import com.beltatro.university.model.CarrieraEsse3;
import com.beltatro.university.model.Corso;
import com.beltatro.university.model.ElementoLibretto;
import com.beltatro.university.model.Prenotazione;
import com.beltatro.university.model.UtenteLoggato;
import com.beltatro.university.store.Store;
import com.beltatro.university.synchronization.ThreadDownloadEsse3;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Each list row is an ElementoLibretto. The statistics views are found inside stats_dialog, not in
 * the fragment layout.
 */
public class FragmentLibretto extends ListFragment {


    /**
     * Filled in dataLoaded from Common.media_ponderata110.
     */
    private TextView m_p;
    /**
     * Filled in dataLoaded from Common.media_ponderata30.
     */
    private TextView m_a;
    /**
     * Shows passed exams against total exams, through the esami_superati format string.
     */
    private TextView numero_esami;
    /**
     * Made visible by dataLoaded once the statistics are filled.
     */
    private LinearLayout top;
    /**
     * Lives in the stats dialog and shows the percentage of exams passed.
     */
    private ProgressBar progressBar;
    /**
     * Shared by the login request and startDialog. Each of them replaces the reference, and
     * dataLoaded dismisses whichever one is current.
     */
    private ProgressDialog progressDialog;
    /**
     * Built once in onCreateView. onClickStats shows it and the close button hides it, so the same
     * instance and its views are reused.
     */
    private Dialog stats_dialog;
    /**
     * Kept as a field so that a career button's listener can dismiss the dialog that contains it.
     */
    private AlertDialog dialogSceltaCarriera;
    /**
     * Replaced by a new task on each reloadData call.
     */
    private LoadDataTask task;
    /**
     * Registered in onStart and unregistered in onStop. Both calls need this same instance.
     */
    private DataBroadcastReceiver dataReceiver;
    private SwipeRefreshLayout swipeContainer;
    /**
     * Logged-in user. It is read by the login request headers and by LoadDataTask when no
     * credentials are set.
     */
    UtenteLoggato ul;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created once per fragment, so onStart and onStop always register and unregister the same
        // object.
        dataReceiver = new DataBroadcastReceiver();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        View view = inflater.inflate(R.layout.fragment_libretto, container, false);

        swipeContainer = (SwipeRefreshLayout) view.findViewById(R.id.swipeContainer);
        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A swipe passes false, so no blocking dialog appears. The swipe spinner is the
                // indicator, and dataLoaded turns it off.
                reloadData(false);
            }
        });

        // The in-memory user comes first. The stored copy is loaded only when Common has none.
        ul = Common.utenteLoggato;

        if(ul==null)
            ul = Store.loadUtente(getActivity());

        swipeContainer.setColorSchemeResources(android.R.color.holo_blue_bright);

        // Impostazioni dello stats dialog
        stats_dialog = new Dialog(getActivity());
        stats_dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Not cancellable, so the back key does not close it. Only the close button below hides
        // it.
        stats_dialog.setCancelable(false);
        stats_dialog.setContentView(R.layout.layouts_stats_libretto);

        ((ActivityHome)getActivity()).getSupportActionBar().setTitle(getResources().getString(R.string.libretto));

        // Without this, onCreateOptionsMenu is never called for this fragment.
        setHasOptionsMenu(true);

        // Logout runs only when both the token and the matricola id are missing. One of them is
        // enough to keep going; after a logout this fragment is being replaced.
        if(ul.token==null && ul.matID==null){
            logout();
            return view;
        }

        // Copied into Common because LoadDataTask reads the matricola and credentials from there,
        // not from ul.
        Common.matricola = ul.matID;
        Common.credenziali = ul.credenziali;

        progressBar = (ProgressBar) stats_dialog.findViewById(R.id.progressBar);

        // No matricola id means the user came in with a token only. The login endpoint is asked
        // for the careers before the libretto can be requested.
        if(Common.matricola==null){
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setMessage(getResources().getString(R.string.attendere));
            progressDialog.show();

            RequestQueue queue = Volley.newRequestQueue(getActivity());
            String url =  getResources().getString(R.string.esse3_url) + "/login";

            JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {

                    // This runs on the main thread, since Volley delivers responses there.
                    progressDialog.hide();

                    try {
                        // Reset to an empty string so that the first career in the loop is taken
                        // as the default. The empty string acts as a "nothing chosen yet" flag.
                        Common.matricola = "";
                        String matId;
                        String cdsDes;
                        String stato;
                        Map<String, String> m = new HashMap<>();

                        if (response.has("user")) {
                            JSONObject user = response.getJSONObject("user");

                            // The fiscal code stands in for the matricola when a career has an
                            // empty one.
                            String codiceFiscale = user.getString("codFis");
                            Store.storeUtente(ul, getActivity());
                            Common.utenteLoggato = ul;

                            Common.active_directory = user.getString("grpDes");
                            Common.nome_completo = user.getString("lastName") + " " + user.getString("firstName");

                            // The first career is the default, and any career with staStuDes
                            // "Attivo" overrides it. For careers [A not active, B Attivo, C
                            // Attivo]: i=0 sets A, i=1 sets B, i=2 sets C. The last active career
                            // wins.
                            if (user.has("trattiCarriera")) {
                                JSONArray trattiCarriera = user.getJSONArray("trattiCarriera");
                                int carriers_num = trattiCarriera.length();
                                for (int i = 0; i < carriers_num; i++) {
                                    JSONObject carriera_JSON = trattiCarriera.getJSONObject(i);
                                    if (Common.matricola.equals("")) {
                                        Common.matricola = carriera_JSON.getString("matId");
                                        ul.matID = Common.matricola;
                                        String matricola = carriera_JSON.getString("matricola");
                                        if (matricola.equals(""))
                                            matricola = codiceFiscale;
                                        ul.setMatricola(matricola);
                                        Common.utenteLoggato = ul;
                                        Common.active_directory = user.getString("grpDes");
                                        // Same preferences file, named after the package, that
                                        // LoadDataTask and logout use.
                                        SharedPreferences sharedPref = getActivity().getSharedPreferences(getActivity().getApplicationContext().getPackageName(), Context.MODE_PRIVATE);
                                        SharedPreferences.Editor editor = sharedPref.edit();
                                        Store.storeUtente(ul, getActivity());
                                        editor.putString("Matricola", matricola);
                                        editor.apply();
                                    }
                                    matId = carriera_JSON.getString("matId");
                                    cdsDes = carriera_JSON.getString("cdsDes");
                                    stato = carriera_JSON.getString("staStuDes");
                                    // Label per matId: course description with the state in
                                    // parentheses.
                                    m.put(matId, cdsDes + "(" + stato + ")");
                                    if (carriera_JSON.getString("staStuDes").equals("Attivo")) {
                                        Common.matricola = carriera_JSON.getString("matId");
                                        ul.matID = Common.matricola;
                                        String matricola = carriera_JSON.getString("matricola");
                                        if (matricola.equals(""))
                                            matricola = codiceFiscale;
                                        ul.setMatricola(matricola);
                                        Common.utenteLoggato = ul;
                                        SharedPreferences sharedPref = getActivity().getSharedPreferences(getActivity().getApplicationContext().getPackageName(), Context.MODE_PRIVATE);
                                        SharedPreferences.Editor editor = sharedPref.edit();
                                        editor.putString("Matricola", matricola);
                                        editor.apply();
                                        Store.storeUtente(ul, getActivity());
                                    }
                                }
                            }
                        }
                        Common.failed_login = false;

                        // Reached only when the parsing above throws nothing. If it throws, the
                        // catch below swallows the exception and no reload starts.
                        reloadData(true);

                    } catch (Exception e) {

                    }


                }
            }, new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    // Any failure of the login request, including an authentication error, logs
                    // the user out.
                    logout();
                    progressDialog.hide();
                }
            }) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    HashMap<String, String> params = new HashMap<String, String>();
                    // Authenticates with the stored token as a bearer header.
                    params.put("Authorization", "Bearer " + ul.getToken());
                    return params;
                }
            };

            // Timeout of 100000 ms per attempt, with Volley's default retry count and backoff
            // multiplier.
            jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(100000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            // The request runs asynchronously, so onCreateView carries on and finishes setting up
            // the dialog views before any response arrives.
            queue.add(jsObjRequest);
        }else
            reloadData(true);

        // These views are assigned after reloadData has started. LoadDataTask's onPostExecute runs
        // later on the main thread, after onCreateView returns, so they are set when dataLoaded
        // uses them.
        top = (LinearLayout) stats_dialog.findViewById(R.id.layout_top);
        m_a = (TextView) stats_dialog.findViewById(R.id.media30);
        m_p = (TextView) stats_dialog.findViewById(R.id.media110);
        m_p.setTextColor(getResources().getColor(R.color.main));
        m_a.setTextColor(getResources().getColor(R.color.main));

        numero_esami = (TextView) stats_dialog.findViewById(R.id.label_numero_esami);


        Button close_button = (Button) stats_dialog.findViewById(R.id.close_button);
        close_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Hidden, not dismissed, so onClickStats can show the same dialog again.
                stats_dialog.hide();
            }
        });

        // Imposto il layout dello stats_dialog
        LinearLayout layout1 = (LinearLayout) stats_dialog.findViewById(R.id.layout30);
        LinearLayout layout2 = (LinearLayout) stats_dialog.findViewById(R.id.layout110);

        // Trovo le dimensioni dello schermo
        DisplayMetrics displaymetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);

        // Ogni colonna dello stats_dialog occupa metà della larghezza dello schermo
        int width = displaymetrics.widthPixels;
        // Example: a 1080-pixel-wide screen gives each column 540 pixels. The same params object
        // is shared by both columns.
        TableRow.LayoutParams layout1_params = new TableRow.LayoutParams(width/2, TableRow.LayoutParams.MATCH_PARENT);
        layout1.setLayoutParams(layout1_params);
        layout2.setLayoutParams(layout1_params);

        return view;
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Only broadcasts with this action reach DataBroadcastReceiver while the fragment is
        // started.
        IntentFilter intf = new IntentFilter("ACTION_DATA_DOWNLOADED");
        getActivity().registerReceiver(dataReceiver, intf);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Pairs with the registration in onStart.
        getActivity().unregisterReceiver(dataReceiver);
    }

    /**
     * startDialog=true shows a blocking progress dialog. The swipe path passes false.
     */
    private void reloadData(boolean startDialog) {

        if (startDialog) {
            startDialog();
        }
        // Execute LoadDataTask AsyncTask
        task = new LoadDataTask();
        // doInBackground ignores its arguments, so null varargs are passed.
        task.execute((Void[]) null);
    }

    private void startDialog() {

            // ProgressDialog.show creates and shows a new dialog. The field now points to it,
            // replacing any earlier dialog.
            progressDialog = ProgressDialog.show(getActivity(), "", getString(R.string.attendere2));
            // Not cancellable, so the user cannot dismiss it while the download runs.
            progressDialog.setCancelable(false);
            progressDialog.show();

    }

    // Builds the list from the loaded libretto and updates the statistics
    private void dataLoaded() {

        // Every step sits in one try block. Any exception, such as Common.libretto being null,
        // ends the rendering with no message.
        try {
            if (progressDialog != null)
                progressDialog.dismiss();

            // Always stopped here, whether the load came from a swipe or not.
            swipeContainer.setRefreshing(false);

            ArrayList<ElementoLibretto> Lista_valori = new ArrayList<ElementoLibretto>();

            JSONArray Voti = Common.libretto;

            int count = Voti.length();

            JSONObject Elemento;
            ElementoLibretto v;

            int superati = 0;

            for (int i = 0; i < count; ++i) {

                v = new ElementoLibretto();
                Elemento = Voti.getJSONObject(i);

                v.setNome(Elemento.getString("adDes"));
                v.setStatoDes(Elemento.getString("statoDes"));
                v.setTipoEsame(Elemento.getString("tipoEsaDes"));
                // The weight ("peso") field is stored as the credits.
                v.setCrediti(Elemento.getInt("peso"));
                v.setAnnoCorso(Elemento.getInt("annoCorso"));
                v.setAdsceId(String.valueOf(Elemento.getInt("adsceId")));

                // The degree course name and ids are set only when the contextualised key is
                // present. Otherwise they are left unset.
                if(Elemento.has("chiaveADContestualizzata")){
                    JSONObject chiave = Elemento.getJSONObject("chiaveADContestualizzata");
                    v.setCdS(chiave.getString("cdsDes"));
                    // optInt returns 0 when the field is missing from the key object. The course
                    // matching further down compares against these ids.
                    v.setCdsId(chiave.optInt("cdsId"));
                    v.setAdId(chiave.optInt("adId"));
                }

                // Only the status text "Superata" counts an exam as passed. Every other status
                // leaves the row not passed.
                if (v.getStatoDes().equals("Superata")) {
                    superati++;
                    v.setSuperato(true);
                    if (Elemento.has("esito")) {
                        JSONObject esito = Elemento.getJSONObject("esito");
                        if(esito.has("modValCod")){
                            // The mode value picks how the result is read: "V" for a numeric
                            // grade, "G" for a judgement text.
                            v.setModalita(esito.getJSONObject("modValCod").getString("value"));
                        }
                        if (!esito.isNull("voto") && v.getModalita().equals("V")) {
                            v.setVoto(String.valueOf(esito.getInt("voto")));
                            // Honours are appended as "L". For example voto 30 with lodeFlg 1
                            // becomes "30L", which the adapter later strips before parsing.
                            if (esito.getInt("lodeFlg") == 1) {
                                v.setVoto(v.getVoto() + "L");
                            }
                        } else if (!esito.isNull("tipoGiudDes") && v.getModalita().equals("G")) {
                            v.setVoto(esito.getString("tipoGiudDes"));
                        }
                        if (!esito.isNull("dataEsa")) {
                            String[] parts = esito.getString("dataEsa").split(" ");
                            // Only the text before the first space in dataEsa is kept as the pass
                            // date.
                            v.setDataSuperamento(parts[0]);
                        }
                    }
                } else {
                    v.setSuperato(false);
                }
                Lista_valori.add(v);
            }

            top.setVisibility(View.VISIBLE);
            progressBar.getProgressDrawable().setColorFilter(getActivity().getResources().getColor(R.color.main), PorterDuff.Mode.SRC_IN);
            // Integer percentage of exams passed. For 7 passed out of 20: 7*100/20 = 35. With zero
            // exams the bar is set to 0 instead of dividing.
            progressBar.setProgress(count == 0 ? 0 : superati * 100 / count);
            m_a.setText(Common.media_ponderata30.toString());
            m_p.setText(Common.media_ponderata110.toString());
            // Fills the format string with the passed count and the total count.
            numero_esami.setText(getString(R.string.esami_superati, superati, count));
            NotificationsAdapter adapter = new NotificationsAdapter(getActivity(), Lista_valori);
            setListAdapter(adapter);

            // The list is hidden when the libretto is empty and shown again on the next non-empty
            // load.
            if(Common.libretto.length()==0)
                this.getListView().setVisibility(View.GONE);
            else
                this.getListView().setVisibility(View.VISIBLE);

            // tengo appelli in memoria che possono interessarmi
            if (Common.mapAppelli != null) {
                // A row matches a course when both cdsId and adId are equal. The call count is
                // assigned, not added, so a later matching course overwrites an earlier one.
                for (Map.Entry<Corso, ArrayList<Appello>> entry : Common.mapAppelli.entrySet()) {
                    Corso c = entry.getKey();
                    int num = entry.getValue().size();
                    for (ElementoLibretto e : Lista_valori) {
                        if (e.getCdsId() == c.getCdsId() && e.getAdId() == c.getAdId()) {
                            e.num_appelli = num;
                        }
                    }
                }
            }

            // Each booking whose course matches adds one to the row's booking count.
            if (Common.prenotazioni != null) {
                for (Prenotazione p : Common.prenotazioni) {
                    Corso c = p.getA().getCorso();
                    for (ElementoLibretto e : Lista_valori) {
                        if (e.getCdsId() == c.getCdsId() && e.getAdId() == c.getAdId()) {
                            e.num_prenotazioni += 1;
                        }
                    }
                }
            }

            if (Common.esiti != null) {
                // Each result whose course matches adds one to the row's result count.
                for (Prenotazione esito : Common.esiti) {
                    Corso ce = esito.getA().getCorso();
                    for (ElementoLibretto e : Lista_valori) {
                        if (e.getCdsId() == ce.getCdsId() && e.getAdId() == ce.getAdId()) {
                            e.num_esiti += 1;
                        }
                    }
                }
            }

            // Published only after every count is applied, so Common.elementi_libretto holds the
            // annotated rows.
            Common.elementi_libretto = Lista_valori;
        }catch(Exception e){

        }
    }


    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {

        // The adapter item at the clicked position is the ElementoLibretto built in dataLoaded.
        ElementoLibretto e = (ElementoLibretto) this.getListAdapter().getItem(position);


        // chiedo il dettaglio dell'esame
        Intent intent = new Intent(getActivity(), ActivityDettaglioLibretto.class);
        // ElementoLibretto must match one of the Intent.putExtra overloads, such as Serializable
        // or Parcelable, for this call to compile.
        intent.putExtra("ElementoLibretto", e);
        startActivity(intent);
    }


    /**
     * Inner class for filling the ListView,
     * colouring each exam by its grade
     */
    private static class NotificationsAdapter extends ArrayAdapter<ElementoLibretto> {

        /**
         * Passing R.id.textA makes ArrayAdapter write each item's toString into textA. getView
         * overwrites it with the name.
         */
        public NotificationsAdapter(Context context, ArrayList<ElementoLibretto> Lista_valori) {

            super(context, R.layout.list_cell_libretto, R.id.textA, Lista_valori);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {


            // super.getView reuses convertView when there is one, so every branch below sets both
            // the text and the colour of checkBox1.
            View view = super.getView(position, convertView, parent);

            ElementoLibretto v = getItem(position);

            if (v.isSuperato()) {

                view.findViewById(R.id.checkBox1).setVisibility(View.VISIBLE);
                // The badge background must be a GradientDrawable for this cast. Green is the
                // colour whenever no grade band matches.
                GradientDrawable bgShapeCB1 = (GradientDrawable) view.findViewById(R.id.checkBox1).getBackground();
                bgShapeCB1.setColor(getContext().getResources().getColor(R.color.green_libretto));

                if (v.getModalita().equals("V")) {
                    if (v.getVoto() != null) {
                        String voto = v.getVoto();
                        // A trailing "L" is stripped before parsing. For example "30L" parses to
                        // 30 and gets green, and "23" gets orange. Bands: 18–21 red, 22–24 orange,
                        // 25–27 blue, 28–30 green.
                        String ultimoCarattere = voto.substring(voto.length() - 1, voto.length());
                        int votoIntero = 0;
                        if (!ultimoCarattere.equals("L"))
                            votoIntero = Integer.parseInt(voto);
                        else
                            votoIntero = Integer.parseInt(voto.substring(0, voto.length() - 1));
                        if (votoIntero >= 18 && votoIntero <= 21)
                            bgShapeCB1.setColor(getContext().getResources().getColor(R.color.red_libretto));
                        if (votoIntero >= 22 && votoIntero <= 24)
                            bgShapeCB1.setColor(getContext().getResources().getColor(R.color.orange_libretto));
                        if (votoIntero >= 25 && votoIntero <= 27)
                            bgShapeCB1.setColor(getContext().getResources().getColor(R.color.blu_libretto));
                        if (votoIntero >= 28 && votoIntero <= 30)
                            bgShapeCB1.setColor(getContext().getResources().getColor(R.color.green_libretto));
                        ((TextView) view.findViewById(R.id.checkBox1)).setText(v.getVoto());
                    } else {
                        ((TextView) view.findViewById(R.id.checkBox1)).setText("?");
                        bgShapeCB1.setColor(getContext().getResources().getColor(R.color.light_gray));
                    }
                } else if (v.getModalita().equals("G")) {
                    // A judgement longer than two characters shows only its first character. A
                    // shorter or missing judgement shows a blank badge.
                    if (v.getVoto() != null && v.getVoto().length() > 2) {
                        ((TextView) view.findViewById(R.id.checkBox1)).setText(v.getVoto().substring(0, 1));
                    } else {
                        ((TextView) view.findViewById(R.id.checkBox1)).setText(" ");
                        bgShapeCB1.setColor(getContext().getResources().getColor(R.color.selected_toolbar));
                    }
                }
            } else {
                // non superato
                ((TextView) view.findViewById(R.id.checkBox1)).setText("?");
                // Every row that is not passed shows "?" on the selected_toolbar colour.
                GradientDrawable bgShapeCB = (GradientDrawable) view.findViewById(R.id.checkBox1).getBackground();
                bgShapeCB.setColor(getContext().getResources().getColor(R.color.selected_toolbar));
            }

            ((TextView) view.findViewById(R.id.textA)).setText(v.getNome());

            // The pass date is shown only when both a grade and a date exist. Otherwise the status
            // text fills the line.
            if (v.getVoto() != null && v.getDataSuperamento() != null) {
                ((TextView) view.findViewById(R.id.textB)).setText(v.getDataSuperamento());
            } else {
                ((TextView) view.findViewById(R.id.textB)).setText(v.getStatoDes());
            }

            ((TextView) view.findViewById(R.id.textC)).setText(Integer.toString(v.getAnnoCorso()) + " " + getContext().getResources().getString(R.string.anno));

            TextView textD = (TextView) view.findViewById(R.id.textD);

            // Builds the summary from whichever counts are positive, with " / " only between the
            // parts that are present. Example: 2 calls, 1 booking, 0 results gives "2 appelli / 1
            // prenotazione" (plural strings resolved from resources).
            if (v.num_prenotazioni > 0 || v.num_esiti > 0 || v.num_appelli > 0) {
                textD.setVisibility(View.VISIBLE);
                String prenotazioni = "";
                if (v.num_appelli > 0) {
                    if (v.num_appelli == 1)
                        prenotazioni = Integer.toString(v.num_appelli) + " " + getContext().getResources().getString(R.string.appello);
                    else
                        prenotazioni = Integer.toString(v.num_appelli) + " " + getContext().getResources().getString(R.string.appelli);
                    if (v.num_prenotazioni > 0 || v.num_esiti > 0) {
                        prenotazioni = prenotazioni + " / ";
                    }
                }
                if (v.num_prenotazioni > 0) {
                    if (v.num_prenotazioni == 1)
                        prenotazioni = prenotazioni + Integer.toString(v.num_prenotazioni) + " " + getContext().getResources().getString(R.string.prenotazione);
                    else
                        prenotazioni = prenotazioni + Integer.toString(v.num_prenotazioni) + " " + getContext().getResources().getString(R.string.prenotazioni);
                    if (v.num_esiti > 0) {
                        prenotazioni = prenotazioni + " / ";
                    }
                }
                if (v.num_esiti > 0) {
                    if (v.num_esiti == 1)
                        prenotazioni = prenotazioni + Integer.toString(v.num_esiti) + " " + getContext().getResources().getString(R.string.esito);
                    else
                        prenotazioni = prenotazioni + Integer.toString(v.num_esiti) + " " + getContext().getResources().getString(R.string.esiti);
                }

                textD.setText(prenotazioni);
            } else {
                textD.setVisibility(View.GONE);
            }


            return view;
        }

    }

    /**
     * Non-static, because it reads getResources, getActivity and ul from the fragment.
     */
    private class LoadDataTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * True from the start of doInBackground until onPostExecute, and readable through
         * isWorking.
         */
        private boolean working = false;

        @Override
        protected Boolean doInBackground(final Void... voids) {

            working = true;

            String pass;
            String user;
            String jwt;
            // Stored credentials take priority. The token is used only when there are no
            // credentials, and the unused pair is sent as empty strings.
            if(Common.credenziali!=null){
                String encodedString = new String(Common.credenziali);
                byte[] decodedBytes = Base64.decode(encodedString, Base64.DEFAULT);
                String credenziali = new String(decodedBytes);
                // The credentials are Base64 of "user:pass". Splitting on the first ':' means user
                // is the text before it, and pass is all the rest, colons included.
                String[] split = credenziali.split(":", 2);
                user = split[0];
                pass = split[1];
                jwt = "";
            }else {
                jwt = ul.getToken();
                pass = "";
                user = "";
            }
            String mat = Common.matricola;
            String esse3_url = getResources().getString(R.string.esse3_url);
            Context context = getActivity();
            // Same package-named preferences file that the login response and logout write.
            final String PREFS_NAME = context.getApplicationContext().getPackageName();
            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            String esse3_url_iulm = getResources().getString(R.string.esse3_url_iulm);
            // The alternative base URL is used only when its resource is not empty and the
            // "Seconda login" preference is true.
            if(!esse3_url_iulm.equals("") && prefs.getBoolean("Seconda login",false)) {
                esse3_url = esse3_url_iulm;
            }
            // The libretto is requested for the matricola id held in Common.
            String url = esse3_url + "/libretto-service-v1/libretti/" + mat;
            ThreadDownloadEsse3 t = new ThreadDownloadEsse3(getActivity().getApplicationContext(), pass, user, url, "Libretto", jwt);
            try {
                // Any exception from the download becomes a false result, so onPostExecute still
                // runs and shows the error toast.
                return t.execute();
            } catch (Exception e) {
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {

            working = false;

            // The toast is skipped when the fragment is no longer attached to an activity.
            if (!result && getActivity() != null) {
                // Visualizza messaggio di errore (non se l'utente ha già lasciato la schermata)
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getActivity(), R.string.update_error, Toast.LENGTH_SHORT).show();
                    }
                });
            }

            // Runs even after a failure, so the list is rebuilt from whatever Common.libretto
            // already holds.
            dataLoaded();
        }

        protected boolean isWorking() {

            return working;
        }
    }



    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        MenuInflater menuInflater = getActivity().getMenuInflater();
        menuInflater.inflate(R.menu.menu_libretto, menu);
        // The career chooser is offered only when Common.carriere has more than one career.
        if(Common.carriere!=null && Common.carriere.size()>1)
            menu.findItem(R.id.action_scegli).setVisible(true);
        else
            menu.findItem(R.id.action_scegli).setVisible(false);
        super.onCreateOptionsMenu(menu, inflater);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.action_update:
                // A manual update shows the blocking dialog, unlike a swipe.
                reloadData(true);
                return true;
            case R.id.action_statistiche:
                onClickStats();
                return true;
            case R.id.action_scegli:
                // A new chooser is built on each selection, so its buttons reflect the current
                // Common.carriere.
                DialogScelta scelta = new DialogScelta(getActivity());
                dialogSceltaCarriera = scelta.createDialog();
                dialogSceltaCarriera.show();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    public void onClickStats(){
        stats_dialog.show();
    }

    /**
     * Clears the logged-in state in Common, Store, the WebView cache, cookies and preferences,
     * then swaps this fragment for the logged-out one.
     */
    public void logout(){
        Common.userId = null;
        Common.matricola = null;
        Common.utenteLoggato = null;
        Store.storeUtente(null, getActivity());
        Common.credenziali = null;
        // A throwaway WebView is needed only to call clearCache(true). Per the WebView API, that
        // clears the application-wide cache, not just this view's.
        WebView myWebView = new WebView(getActivity()) ;
        myWebView.clearCache(true);
        CookieManager cookieManager = CookieManager.getInstance();
        // removeAllCookies with a callback exists from Lollipop on. Older versions use the
        // synchronous removeAllCookie.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            cookieManager.removeAllCookies(new ValueCallback<Boolean>() {
                @Override
                public void onReceiveValue(Boolean value) {
                }
            });
        } else {
            cookieManager.removeAllCookie();
        }
        SharedPreferences sharedPref = getActivity().getSharedPreferences(getActivity().getApplicationContext().getPackageName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        // Sets the mode preference to guest, removes the stored credentials and user id, and
        // blanks the badge matricola.
        editor.putString("Modalita", "Ospite");
        editor.remove("Credenziali");
        editor.remove("UserId");
        editor.putString("MatricolaBadge", "");
        editor.apply();


        dataLoaded();
        FragmentLibrettoDaLoggare loggare = new FragmentLibrettoDaLoggare();
        FragmentManager fragmentManager  = getFragmentManager();
        // Pops the whole back stack, so the back key cannot return to the logged-in screens.
        fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        fragmentManager.beginTransaction()
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                .replace(R.id.fragment_container, loggare)
                .commit();
    }

    /**
     * Builds the career chooser with one button per entry in Common.carriere.
     */
    public class DialogScelta {
        private Context context;

        public DialogScelta(Context context) {
            this.context = context;
        }

        public AlertDialog createDialog() {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);

            builder.setTitle(R.string.scegli_carriera);
            builder.setMessage(R.string.scegli_carriera_long);

            // The inflated layout is the container the career buttons are added to.
            LinearLayout layoutCarriere = (LinearLayout)View.inflate(getActivity(),
                    R.layout.scegli_carriera_popup, null);

            builder.setView(layoutCarriere);
            for(final CarrieraEsse3 c : Common.carriere){
                Button b = new Button(context);
                b.setBackgroundColor(Color.WHITE);
                b.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Picking a career updates the global matricola id and the stored user,
                        // closes the chooser and reloads that career's libretto.
                        Common.matricola = c.getMatID();
                        // Common.utenteLoggato must be non-null here, because it is changed and
                        // stored directly.
                        Common.utenteLoggato.matID = c.getMatID();
                        Common.utenteLoggato.setMatricola(c.getMatricola());
                        Store.storeUtente(Common.utenteLoggato, context);
                        dialogSceltaCarriera.dismiss();
                        reloadData(true);
                    }
                });
                b.setText(c.getNome());
                layoutCarriere.addView(b);
            }
            return builder.create();
        }
    }

    /**
     * Listens for ACTION_DATA_DOWNLOADED broadcasts and acts only on failures.
     */
    private class DataBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            // A missing extra counts as a failure, because the default is false.
            boolean downloadOk = intent.getBooleanExtra("DOWNLOADED_OK_VALUE", false);

            if (!downloadOk) {
                CharSequence msg = intent.getCharSequenceExtra("ACTION_CONNECTION_ERROR_VALUE");
                // Shows the error text carried by the broadcast.
                Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG).show();
            }
        }
    }
}
