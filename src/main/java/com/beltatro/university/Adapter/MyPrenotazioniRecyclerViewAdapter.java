/*
 * Lists ESSE3 exam sessions in one of three modes chosen by tipo, and sends the sign-up or
 * cancellation for the tapped row through Volley. The button calls iscrivi or cancella, which
 * build the session's subscribers URL and pass it to invia. invia adds the headers from
 * FragmentCalendarioEsami.intestazioni and on success calls FinitaIscrizione with true for a
 * sign-up and false for a cancellation; on failure it only shows a toast. Because of that call,
 * the context must be an ActivityHome.
 */
package com.beltatro.university.Adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.beltatro.university.Common;
import com.beltatro.university.R;
import com.beltatro.university.activity.ActivityHome;
import com.beltatro.university.activity.FragmentCalendarioEsami;
import com.beltatro.university.model.Appello;
import com.beltatro.university.model.Prenotazione;

import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Map;

/**
 * Righe degli appelli ESSE3. tipo "Appello": appello prenotabile con il tasto per iscriversi;
 * "Prenotazione": iscrizione dello studente con il tasto per cancellarla; "Esito": esito pubblicato.
 * Iscrizione e cancellazione riuscite sono segnalate ad ActivityHome.FinitaIscrizione.
 */
public class MyPrenotazioniRecyclerViewAdapter extends RecyclerView.Adapter<MyPrenotazioniRecyclerViewAdapter.ViewHolder> {

    private final Context context;
    private final ArrayList<Prenotazione> items;
    private final String tipo;
    /**
     * giorno shows the session's date and time; data shows only the dates of the enrolment window.
     */
    private final SimpleDateFormat giorno = new SimpleDateFormat("dd/MM/yyyy HH:mm");
    private final SimpleDateFormat data = new SimpleDateFormat("dd/MM/yyyy");

    public MyPrenotazioniRecyclerViewAdapter(Context context, ArrayList<Prenotazione> items, String tipo) {
        this.context = context;
        this.items = items;
        this.tipo = tipo;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView nome, quando, dettagli;
        final Button azione;

        ViewHolder(View v) {
            super(v);
            nome = (TextView) v.findViewById(R.id.nome_corso);
            quando = (TextView) v.findViewById(R.id.data_appello);
            dettagli = (TextView) v.findViewById(R.id.dettagli_appello);
            azione = (Button) v.findViewById(R.id.azione_appello);
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.list_cell_appello, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final Prenotazione p = items.get(position);
        final Appello a = p.getA();
        holder.nome.setText(a.getCorso().getNome() + " - " + a.getDesApp());
        holder.quando.setText(giorno.format(a.getDataApp()));
        String dettagli;
        // Results mode shows only the outcome; the other modes show president, enrolled count and
        // enrolment window.
        if (tipo.equals("Esito")) {
            dettagli = context.getString(R.string.esito) + ": " + p.getEsito();
        } else {
            dettagli = context.getString(R.string.appello_presidente) + ": " + a.getPresidente()
                    + "\n" + context.getString(R.string.appello_iscritti) + ": " + a.getNumIscritti()
                    + "\n" + context.getString(R.string.iscrizioni_dal_al, data.format(a.getDataInizioIscr()), data.format(a.getDataFineIscr()));
        }
        // The partial-exam note is appended in every mode.
        if (a.isParziale()) dettagli = dettagli + "\n" + context.getString(R.string.appello_parziale);
        holder.dettagli.setText(dettagli);

        // In results mode the button is hidden, and returning here skips setting its label and
        // listener.
        if (tipo.equals("Esito")) {
            holder.azione.setVisibility(View.GONE);
            return;
        }
        holder.azione.setVisibility(View.VISIBLE);
        // Any tipo other than "Appello" reaching this point is treated as a booking, so the button
        // cancels it.
        holder.azione.setText(tipo.equals("Appello") ? R.string.iscriviti : R.string.cancella_iscrizione);
        holder.azione.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (tipo.equals("Appello")) iscrivi(a);
                else cancella(a);
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    private String urlIscritti(Appello a) {
        // With course ids 10 and 20 and session 3, this yields the esse3_url base followed by
        // /calesa-service-v1/appelli/10/20/3/iscritti.
        return context.getResources().getString(R.string.esse3_url) + "/calesa-service-v1/appelli/"
                + a.getCorso().getCdsId() + "/" + a.getCorso().getAdId() + "/" + a.getAppId() + "/iscritti";
    }

    private void iscrivi(Appello a) {
        JSONObject body = new JSONObject();
        // If the student id cannot be put into the body, no request is sent and the user sees no
        // message.
        try {
            body.put("matId", Common.matricola);
        } catch (JSONException e) {
            return;
        }
        invia(Request.Method.POST, urlIscritti(a), body, true);
    }

    private void cancella(Appello a) {
        // A cancellation deletes the student's own entry: Common.matricola is appended to the URL
        // and no body is sent.
        invia(Request.Method.DELETE, urlIscritti(a) + "/" + Common.matricola, null, false);
    }

    private void invia(int metodo, String url, JSONObject body, final boolean iscrizione) {
        // The iscrizione flag lets the success callback tell ActivityHome which operation
        // finished.
        JsonObjectRequest request = new JsonObjectRequest(metodo, url, body, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                ((ActivityHome) context).FinitaIscrizione(iscrizione);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(context, R.string.errore_iscrizione, Toast.LENGTH_LONG).show();
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return FragmentCalendarioEsami.intestazioni();
            }
        };
        // Caching is turned off so that every tap reaches the server.
        request.setShouldCache(false);
        // A new request queue is built from the adapter's context for each request.
        Volley.newRequestQueue(context).add(request);
    }
}
