package com.beltatro.university.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.beltatro.university.Common;
import com.beltatro.university.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Il docente scrive un messaggio e lo invia al server push, che lo recapita agli studenti dei
 * corsi scelti in ActivityMaterieScelte (salvati sul server con il suo user_id).
 */
public class ActivityPush extends AppCompatActivity {

    private EditText titolo;
    private EditText testo;
    private Button invia;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_push);
        titolo = (EditText) findViewById(R.id.edit_titolo);
        testo = (EditText) findViewById(R.id.edit_testo);
        invia = (Button) findViewById(R.id.button_invia);
    }

    /** Riapre la scelta dei corsi senza aprire un'altra ActivityPush al salvataggio. */
    public void onClickCorsi(View v) {
        Intent intent = new Intent(this, ActivityMaterieScelte.class);
        intent.putExtra("key", "nonuovaactivity");
        startActivity(intent);
    }

    public void onClickInvia(View v) {
        if (titolo.getText().toString().trim().isEmpty() || testo.getText().toString().trim().isEmpty()) {
            Toast.makeText(this, R.string.push_campi_vuoti, Toast.LENGTH_SHORT).show();
            return;
        }
        JSONObject body = new JSONObject();
        try {
            body.put("user_id", Common.userId);
            body.put("titolo", titolo.getText().toString().trim());
            // Il dettaglio del messaggio mostra il testo come HTML: gli a capo diventano <br>.
            body.put("testo", TextUtils.htmlEncode(testo.getText().toString().trim()).replace("\n", "<br>"));
        } catch (JSONException e) {
            return;
        }
        invia.setEnabled(false);
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST,
                Common.pushUrl + "/sendmessage", body, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Toast.makeText(ActivityPush.this, R.string.push_inviato, Toast.LENGTH_SHORT).show();
                finish();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                invia.setEnabled(true);
                Toast.makeText(ActivityPush.this, R.string.erroreConnessione, Toast.LENGTH_LONG).show();
            }
        });
        // Un secondo invio per timeout creerebbe il messaggio due volte.
        request.setRetryPolicy(new DefaultRetryPolicy(30000, 0, 1));
        Volley.newRequestQueue(getApplicationContext()).add(request);
    }

    public void onClickBack(View v) {
        finish();
    }
}
