/*
 * Sends the typed username and password as an HTTP Basic Authorization header to the ESSE3 /login
 * endpoint through Volley, behind a progress dialog. A reply whose user carries a non-empty
 * docenteId fills the shared Common fields, saves the id and returns "Docente" to
 * ActivityLoginAll. Any other reply or a network failure only shows an error toast and leaves the
 * form for another try.
 */
package com.beltatro.university.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.beltatro.university.Common;
import com.beltatro.university.R;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Accesso del docente con le credenziali ESSE3: il /login restituisce l'utente del gruppo docenti
 * con il suo docenteId, che diventa Common.userId (letto dalle schermate del docente) e la
 * preferenza "UserId" (tolta al logout).
 */
public class FragmentLoginDocente extends Fragment {

    private EditText username;
    private EditText password;
    /**
     * Held in a field so both Volley callbacks can dismiss the dialog opened in onClickLogin.
     */
    private ProgressDialog progressDialog;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_login_docente, container, false);
        username = (EditText) v.findViewById(R.id.input_email);
        password = (EditText) v.findViewById(R.id.input_password);
        Button b = (Button) v.findViewById(R.id.btn_login);
        b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onClickLogin();
            }
        });
        return v;
    }

    public void onClickLogin() {
        // NO_WRAP keeps the encoded "username:password" on one line, since a line break inside a
        // header value would corrupt the request.
        final String auth = Base64.encodeToString((username.getText().toString() + ":" + password.getText().toString()).getBytes(), Base64.NO_WRAP);
        String url = getResources().getString(R.string.esse3_url) + "/login";
        progressDialog = ProgressDialog.show(getActivity(), "", getString(R.string.attendere_login));

        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // Dismissed before any branch, so the dialog closes on a rejection as well as on
                // success.
                progressDialog.dismiss();
                JSONObject user = response.optJSONObject("user");
                // A missing user object and a missing or empty docenteId all end up as "", so the
                // single check below covers all three.
                String docenteId = user == null ? "" : user.optString("docenteId", "");
                if (docenteId.equals("")) {
                    erroreLogin();
                    return;
                }
                Common.userId = docenteId;
                // optString gives "" for absent keys, so a missing part leaves only the other name
                // and a space.
                Common.nome_completo = user.optString("lastName") + " " + user.optString("firstName");
                Common.active_directory = user.optString("grpDes");
                // The app-wide preferences file is the one named after the package.
                SharedPreferences.Editor editor = getActivity().getSharedPreferences(getActivity().getApplicationContext().getPackageName(), Context.MODE_PRIVATE).edit();
                editor.putString("UserId", docenteId);
                editor.apply();
                ((ActivityLoginAll) getActivity()).ReturnWithResult("Docente");
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressDialog.dismiss();
                erroreLogin();
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // Volley asks for headers when it sends the request; the credentials travel only
                // in this header, since the GET has no body.
                HashMap<String, String> params = new HashMap<String, String>();
                params.put("Authorization", "Basic " + auth);
                return params;
            }
        };
        // Caching is off so Volley can't answer with a stored /login reply instead of checking the
        // credentials again.
        request.setShouldCache(false);
        Volley.newRequestQueue(getActivity()).add(request);
    }

    private void erroreLogin() {
        Toast.makeText(getActivity(), R.string.errore_login, Toast.LENGTH_LONG).show();
    }
}
