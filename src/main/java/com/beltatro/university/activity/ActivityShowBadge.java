/*
 * Shows the logged-in student's badge (name, surname, matricola, birth place and date, issue date
 * and photo) and a notice when no usable badge is found. Missing data is fetched from the esse3
 * REST services over Volley in a chain: LoadPersID, AggiornaPersId, LoadAnagrafica,
 * AggiornaUtente, LoadFoto, AggiornaImmagine. onCreate enters the chain at the first step whose
 * data the user object lacks, and handlers store the updated user through Store. CheckBadge runs
 * alongside to decide whether the notice shows. Every request sends Basic authentication built
 * from Common.credenziali, and all of them share one wait dialog.
 */
package com.beltatro.university.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.beltatro.university.Common;
import com.beltatro.university.R;
import com.beltatro.university.model.UtenteLoggato;
import com.beltatro.university.store.Store;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ActivityShowBadge extends AppCompatActivity {

    TextView nome;
    TextView cognome;
    TextView matricola;
    TextView data_nascita;
    TextView luogo_nascita;
    TextView data_rilascio;

    ImageView foto;
    ImageView qr;
    RequestQueue queue;
    ProgressDialog progressDialog;
    /**
     * The user whose data is shown; the response handlers fill in its fields before saving it.
     */
    UtenteLoggato ul;
    ImageView back;
    /**
     * Notice that no usable badge exists; only CheckBadge changes its visibility.
     */
    TextView badge_non_disponibile;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_badge);

        // Falls back to the user saved through Store when none is held in memory.
        ul = Common.utenteLoggato;
        if (ul == null)
        {
            ul = Store.loadUtente(this);
        }

        // Logout is triggered only when both token and matID are null, and the screen is left.
        if (ul.token == null && ul.matID == null)
        {
            logout();
            finish();
            return;
        }

        badge_non_disponibile = (TextView)findViewById(R.id.badgeNonVisibile);

        queue = Volley.newRequestQueue(this);
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getResources().getString(R.string.attendere));

        // The saved photo is read first, so a photo is requested from the server only when none
        // has been stored.
        ul.foto = Store.loadFoto(this);

        // Starts before the other views are looked up; it only touches badge_non_disponibile,
        // which is already assigned, and Volley delivers its response on the main thread after
        // onCreate has returned.
        CheckBadge(ul.getCodiceFiscale());

        nome = (TextView) findViewById(R.id.nome);
        cognome = (TextView) findViewById(R.id.cognome);
        matricola = (TextView) findViewById(R.id.matricola);
        data_nascita = (TextView) findViewById(R.id.data_nascita);
        luogo_nascita = (TextView) findViewById(R.id.luogo_nascita);
        data_rilascio = (TextView) findViewById(R.id.data_rilascio);
        foto = (ImageView) findViewById(R.id.foto);
        qr = (ImageView) findViewById(R.id.imageView4);
        // The QR icon is tinted white; tapping it opens ActivityQrBadge.
        qr.setColorFilter(Color.WHITE);

        back = (ImageView)findViewById(R.id.imageView6);

        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        qr.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Intent intent = new Intent(ActivityShowBadge.this,ActivityQrBadge.class);
                startActivity(intent);
            }
        });

        if (ul.foto != null)
            foto.setImageBitmap(ul.foto);

        nome.setText(ul.getNome());
        cognome.setText(ul.getCognome());
        matricola.setText(ul.getMatricola());

        // Enters the chain at the first missing piece. With no persId it starts from the login
        // call. With a persId but no enrolment date it fetches personal data. With both present it
        // shows the cached values and only fetches a missing photo.
        if (ul.persId == null || ul.persId.equals(""))
            LoadPersID();
        else if (ul.data_immatricolazione == null || ul.data_immatricolazione.equals(""))
            LoadAnagrafica();
        else
        {
            luogo_nascita.setText(ul.luogo_nascita);
            data_nascita.setText(ul.data_nascita);
            data_rilascio.setText(ul.data_immatricolazione);

            if (ul.foto == null)
                LoadFoto();
        }
    }

    @Override
    public void onDestroy() {
        // The wait dialog is only hidden between requests, so its window is dismissed here.
        if (progressDialog != null)
            progressDialog.dismiss();
        // Stopping the queue keeps any remaining requests from being dispatched once the screen is
        // gone.
        if (queue != null)
            queue.stop();
        super.onDestroy();
    }

    public void LoadPersID()
    {
        // All requests share this dialog, so the first to finish hides it even if another is still
        // running.
        progressDialog.show();

        // Basic authentication value taken from the shared credential string, reused by each
        // request below.
        final String credentials2 = "Basic " + Common.credenziali;

        String esse3_url = getResources().getString(R.string.esse3_url);
        String detailsUrl = esse3_url + "/login";

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, detailsUrl, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                progressDialog.hide();
                try {

                    // The shared matricola is reset to an empty string whenever a login response
                    // arrives.
                    Common.matricola = "";

                    // A response without a user object leaves persId unset and ends the chain
                    // here.
                    if (response.has("user")) {

                        JSONObject o = response.getJSONObject("user");

                        AggiornaPersId(o);
                    }
                }catch (Exception e) {
                    progressDialog.hide();
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressDialog.hide();
            }
        }){

            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type", "application/json");
                headers.put("Accept", "application/json");
                headers.put("Authorization", credentials2);

                return headers;
            }

        };
        // Only this login request gets a 100-second socket timeout; the retry count and backoff
        // keep Volley's defaults.
        int MY_SOCKET_TIMEOUT_MS = 100000;

        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(MY_SOCKET_TIMEOUT_MS, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        queue.add(jsonObjectRequest);

    }

    public void LoadAnagrafica()
    {
        progressDialog.show();

        final String credentials2 = "Basic " + Common.credenziali;

        String esse3_url = getResources().getString(R.string.esse3_url);
        // persId is already set here, either found in the cached user or just stored by
        // AggiornaPersId.
        String detailsUrl = esse3_url + "/anagrafica-service-v2/persone/" + ul.persId;

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, detailsUrl, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {

                // If AggiornaUtente fails to parse, its catch keeps the fields already set and no
                // photo is requested.
                AggiornaUtente(response);
                progressDialog.hide();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressDialog.hide();
            }
        }){

            public Map<String, String> getHeaders() {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type", "application/json");
                headers.put("Accept", "application/json");

                headers.put("Authorization", credentials2);

                return headers;
            }

        };

        queue.add(jsonObjectRequest);
    }



    public void LoadFoto()
    {
        progressDialog.show();

        final String credentials2 = "Basic " + Common.credenziali;

        String esse3_url = getResources().getString(R.string.esse3_url);
        String detailsUrl = esse3_url + "/anagrafica-service-v2/persone/" + ul.persId + "/foto";

        // The photo view's current size is passed as the maximum decode size; before layout these
        // are 0, which Volley treats as no limit.
        ImageRequest imageRequest = new ImageRequest(detailsUrl, new Response.Listener<Bitmap>() {
            @Override
            public void onResponse(Bitmap response) {

                AggiornaImmagine(response);
                progressDialog.hide();

            }
        }, foto.getWidth(), foto.getHeight(), null, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                progressDialog.hide();
            }
        }){

            public Map<String, String> getHeaders() {
                HashMap<String, String> headers = new HashMap<String, String>();
                // Accepts any content type because the body is decoded as an image.
                headers.put("Accept", "*/*");
                headers.put("Authorization", credentials2);

                return headers;
            }

        };

        queue.add(imageRequest);

    }

    public void AggiornaPersId(JSONObject o)
    {
        try {
            // A missing persId key throws, and the catch ends the chain without saving or loading
            // personal data.
            ul.persId = o.getString("persId");

            SharedPreferences sp;
            SharedPreferences.Editor editor;

            sp = getSharedPreferences(getApplicationContext().getPackageName(), Context.MODE_PRIVATE);
            editor = sp.edit();

            // The user is saved with its new persId, so later visits skip the login call.
            Store.storeUtente(ul, this);
            editor.apply();

            LoadAnagrafica();
        }catch (Exception e) {}
    }

    public void AggiornaUtente(JSONObject o)
    {
        try {
            ul.luogo_nascita = o.getString("comuNascDes");
            luogo_nascita.setText(ul.luogo_nascita);

            String date = o.getString("dataNascita");

            // Everything from the first space on is dropped, so a date followed by a time keeps
            // only the date; a value with no space is kept whole.
            if (date.contains(" "))
            {
                date = date.substring(0, date.indexOf(" "));

                System.out.println(date);
            }
            ul.data_nascita = date;
            data_nascita.setText(ul.data_nascita);

            String data_immatricolazione = o.getString("dataIns");

            // The enrolment date is trimmed the same way and shown as the badge's issue date.
            if (data_immatricolazione.contains(" "))
            {
                data_immatricolazione = data_immatricolazione.substring(0, data_immatricolazione.indexOf(" "));
                System.out.println(data_immatricolazione);
            }

            ul.data_immatricolazione = data_immatricolazione;
            data_rilascio.setText(ul.data_immatricolazione);

            SharedPreferences sp;
            SharedPreferences.Editor editor;

            sp = getSharedPreferences(getApplicationContext().getPackageName(), Context.MODE_PRIVATE);
            editor = sp.edit();

            Store.storeUtente(ul, this);
            editor.apply();


            // The photo is requested only when none was found in storage.
            if (ul.foto == null)
                LoadFoto();
        }catch (Exception e) {}
    }

    public void AggiornaImmagine(Bitmap b)
    {
        try {

            // The image is stored so that later visits show it without calling LoadFoto.
            foto.setImageBitmap(b);
            Store.storeFoto(b, this);
        }catch (Exception e) {}
    }

    //-------------------------------------------------- DISCONNECT
    public void logout(){

        // Clears the in-memory session and the saved user, so other screens see no logged-in user.
        Common.userId = null;
        Common.matricola = null;
        Common.utenteLoggato = null;

        Store.storeUtente(null, this);
        Common.credenziali = null;
        // A temporary WebView is created only to clear the app's WebView cache, including files on
        // disk.
        WebView webView = new WebView(this);
        webView.clearCache(true);

        CookieManager cookieManager = CookieManager.getInstance();
        // removeAllCookies exists from API 21 and runs asynchronously; older versions use the
        // synchronous removeAllCookie.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            cookieManager.removeAllCookies(new ValueCallback<Boolean>() {
                @Override
                public void onReceiveValue(Boolean aBoolean) {

                }
            });
        } else {

            cookieManager.removeAllCookie();
        }

        SharedPreferences.Editor editor = getSharedPreferences(getApplicationContext().getPackageName(), Context.MODE_PRIVATE).edit();

        // Switches the stored mode to guest, removes the credentials and user id, and blanks the
        // badge matricola.
        editor.putString("Modalita", "Ospite");
        editor.remove("Credenziali");
        editor.remove("UserId");
        editor.putString("MatricolaBadge", "");

        editor.apply();
    }

    public void CheckBadge(String FC)
    {
        progressDialog.show();

        final String credentials2 = "Basic " + Common.credenziali;

        String esse3_url = getResources().getString(R.string.esse3_url);
        // Looks up every badge registered under the tax code passed as FC.
        String detailsUrl = esse3_url + "/badge-service-v1/badges?codFis=" + FC;

        JsonArrayRequest jsonObjectRequest = new JsonArrayRequest(Request.Method.GET, detailsUrl, null, new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {

                // An empty list shows the notice at once.
                if (response.length() == 0)
                    badge_non_disponibile.setVisibility(View.VISIBLE);

                int len = response.length();

                for (int i = 0; i < len; i++) {
                    try
                    {

                        // An element that cannot be read shows the notice, but the loop continues,
                        // so a later usable badge can still hide it.
                        JSONObject o  = response.getJSONObject(i);

                        // The first badge with both annFlg and restFlg at 0 hides the notice and
                        // stops the scan; if none qualifies, the notice keeps whatever visibility
                        // it already had.
                        if (o.getInt("annFlg") == 0)
                            if (o.getInt("restFlg") == 0)
                            {
                                badge_non_disponibile.setVisibility(View.GONE);
                                break;
                            }

                    }catch (Exception e) {progressDialog.hide(); badge_non_disponibile.setVisibility(View.VISIBLE);}
                }

                progressDialog.hide();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A failed request is treated like finding no badge, so the notice shows.
                badge_non_disponibile.setVisibility(View.VISIBLE);
                progressDialog.hide();
            }
        }){

            public Map<String, String> getHeaders() {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type", "application/json");
                headers.put("Accept", "application/json");
                headers.put("Authorization", credentials2);

                return headers;
            }

        };

        queue.add(jsonObjectRequest);
    }
}
