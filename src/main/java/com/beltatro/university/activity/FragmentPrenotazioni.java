/*
 * Lists the user's room bookings. The copy saved by Store is shown at once, and when the last
 * successful download is older than five minutes, DownloadData fetches the bookings again from
 * EasyRoom, stores them and stamps Common.timestamp_entries. A booking can be cancelled after
 * confirmation, which asks ActivityHome to reload the bookings. A new booking starts by picking a
 * room from the server's list and opening ActivityGrigliaER for it. Each request uses a fresh
 * Volley queue and reports request and data failures in an error dialog.
 */
package com.beltatro.university.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.beltatro.university.Common;
import com.beltatro.university.R;
import com.beltatro.university.model.Entries;
import com.beltatro.university.model.Room;
import com.beltatro.university.store.Store;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * Le prenotazioni di aule dell'utente (EasyRoom): le mostra da Store e le riscarica quando sono
 * vecchie (Common.timestamp_entries); da qui si cancella una prenotazione o se ne fa una nuova
 * scegliendo l'aula.
 */
public class FragmentPrenotazioni extends Fragment {
    /**
     * Five minutes in milliseconds: 5 × 60 × 1000 = 300000.
     */
    private static final long VALIDITA_ENTRIES = 5 * 60 * 1000;

    /**
     * The adapter is built on this same list, so mostraEntries changes it in place instead of
     * replacing it.
     */
    private ArrayList<Entries> entries = new ArrayList<Entries>();
    private AdapterEntries adapter;
    private TextView vuoto;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_prenotazioni, container, false);
        ((ActivityHome) getActivity()).getSupportActionBar().setTitle(R.string.menu_prenotazioni);
        vuoto = (TextView) rootView.findViewById(R.id.textView_vuoto);
        adapter = new AdapterEntries(getActivity());
        ((ListView) rootView.findViewById(R.id.list)).setAdapter(adapter);
        rootView.findViewById(R.id.button_prenota).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                scegliAula();
            }
        });
        mostraEntries(Store.loadEntries(getActivity()));
        // The stored copy is already on screen; the download runs only when the last successful
        // one is more than five minutes old.
        if (System.currentTimeMillis() - Common.timestamp_entries > VALIDITA_ENTRIES)
            DownloadData();
        return rootView;
    }

    private String getMatricola() {
        // A saved "Matricola" preference wins; the logged user's number is used only when that
        // preference is empty or absent.
        String matricola = getActivity().getSharedPreferences(getActivity().getApplicationContext().getPackageName(), Context.MODE_PRIVATE).getString("Matricola", "");
        if (matricola.equals(""))
            matricola = Common.utenteLoggato.getMatricola();
        return matricola;
    }

    private void mostraEntries(ArrayList<Entries> lista) {
        entries.clear();
        entries.addAll(lista);
        adapter.notifyDataSetChanged();
        // The empty-list message shows exactly when there is nothing to list.
        vuoto.setVisibility(entries.isEmpty() ? View.VISIBLE : View.GONE);
    }

    private void mostraErrore(Context ctx, CharSequence messaggio) {
        new AlertDialog.Builder(ctx).setTitle(R.string.errore).setMessage(messaggio).show();
    }

    /** Riscarica le prenotazioni dell'utente e le salva. */
    public void DownloadData() {
        // Captured before the request so the callbacks still have a context after the fragment may
        // have been detached.
        final Context ctx = getActivity();
        String url = getString(R.string.url_easyroom_booking) + "ws_app_prenotazioni.php?matricola=" + getMatricola();
        Volley.newRequestQueue(ctx).add(new JsonObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    JSONArray array = response.getJSONArray("prenotazioni");
                    ArrayList<Entries> lista = new ArrayList<Entries>();
                    for (int i = 0; i < array.length(); i++)
                        lista.add(new Entries(array.getJSONObject(i)));
                    // Saved and stamped even if the fragment has left the screen, so the next
                    // opening shows the fresh list without downloading.
                    Store.storeEntries(lista, ctx);
                    Common.timestamp_entries = System.currentTimeMillis();
                    // Views are touched only while the fragment is still attached.
                    if (isAdded())
                        mostraEntries(lista);
                } catch (JSONException e) {
                    // Reached when "prenotazioni" is missing or any booking is malformed; nothing
                    // is stored and the timestamp stays old, so the next opening retries.
                    mostraErrore(ctx, ctx.getString(R.string.erroreDati));
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A network failure likewise leaves the stored list and the old timestamp in
                // place.
                mostraErrore(ctx, ctx.getString(R.string.erroreConnessione));
            }
        }));
    }

    /** Chiede a EasyRoom le aule prenotabili e apre la griglia di quella scelta. */
    private void scegliAula() {
        final Context ctx = getActivity();
        Volley.newRequestQueue(ctx).add(new JsonObjectRequest(Request.Method.GET, getString(R.string.url_easyroom_booking) + "ws_app_aule.php", null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    JSONArray array = response.getJSONArray("aule");
                    // Two parallel arrays share their indexes, so the position tapped in the
                    // dialog selects the matching Room.
                    final Room[] aule = new Room[array.length()];
                    String[] nomi = new String[array.length()];
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject a = array.getJSONObject(i);
                        // name and id are required and abort the whole list when missing; code and
                        // capacity fall back to "" and 0.
                        aule[i] = new Room(a.getString("name"));
                        aule[i].setId(a.getInt("id"));
                        aule[i].setCode(a.optString("code"));
                        aule[i].setCapacity(a.optInt("capacity"));
                        nomi[i] = aule[i].getName();
                    }
                    new AlertDialog.Builder(ctx).setTitle(R.string.prenota_aula).setItems(nomi, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent(ctx, ActivityGrigliaER.class);
                            // The cast picks putExtra's Parcelable overload for the Room.
                            intent.putExtra("Room", (Parcelable) aule[which]);
                            startActivity(intent);
                        }
                    }).show();
                } catch (JSONException e) {
                    // Any malformed room cancels the dialog entirely and shows the data error
                    // instead.
                    mostraErrore(ctx, ctx.getString(R.string.erroreDati));
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                mostraErrore(ctx, ctx.getString(R.string.erroreConnessione));
            }
        }));
    }

    private void cancella(Entries entry) {
        final Context ctx = getActivity();
        // The POST body carries the student number and the booking id.
        JSONObject js = new JSONObject();
        try {
            js.put("matricola", getMatricola());
            js.put("id", entry.id);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Volley.newRequestQueue(ctx).add(new JsonObjectRequest(Request.Method.POST, getString(R.string.url_easyroom_booking) + "ws_app_cancella_prenotazione.php", js, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // Only a "result" of "success" counts, and then the host ActivityHome reloads the
                // bookings and shows the confirmation text, so this fragment must be hosted by
                // ActivityHome; otherwise the server's error_type is shown, or the generic data
                // error when it sends none.
                if (response.optString("result").equals("success"))
                    ((ActivityHome) ctx).ReloadEntries(ctx.getString(R.string.prenotazione_cancellata));
                else
                    mostraErrore(ctx, response.optString("error_type", ctx.getString(R.string.erroreDati)));
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                mostraErrore(ctx, ctx.getString(R.string.erroreConnessione));
            }
        }));
    }

    /**
     * Cell adapter over the shared entries list; each cell shows the room, the date and time span,
     * the status and a delete icon.
     */
    private class AdapterEntries extends ArrayAdapter<Entries> {

        AdapterEntries(Context context) {
            super(context, R.layout.list_cell_entry, entries);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View cellView = convertView;
            // Recycled cells are reused, and a new one is inflated only when the list has none to
            // give.
            if (cellView == null)
                cellView = LayoutInflater.from(getContext()).inflate(R.layout.list_cell_entry, parent, false);
            final Entries entry = getItem(position);
            // The times are multiplied by 1000, so they are taken as seconds since the epoch and
            // turned into the milliseconds Date expects.
            Date inizio = new Date(entry.start_time * 1000);
            Date fine = new Date(entry.end_time * 1000);
            // The date line reads dd/MM/yyyy, then the lowercased R.string.dalle text and the
            // start time, then the R.string.alle text and the end time, both as HH:mm.
            SimpleDateFormat ora = new SimpleDateFormat("HH:mm");
            ((TextView) cellView.findViewById(R.id.textView_name)).setText(entry.room_name);
            ((TextView) cellView.findViewById(R.id.textView_data)).setText(new SimpleDateFormat("dd/MM/yyyy").format(inizio) + " "
                    + getString(R.string.dalle).toLowerCase() + " " + ora.format(inizio) + " " + getString(R.string.alle) + " " + ora.format(fine));
            TextView stato = (TextView) cellView.findViewById(R.id.textView_stato);
            // The two known status codes map to translated strings; any other status is shown as
            // the server sent it.
            if (entry.status.equals("DA_CONFERMARE"))
                stato.setText(R.string.da_confermare);
            else if (entry.status.equals("CONFERMATA"))
                stato.setText(R.string.confermata);
            else
                stato.setText(entry.status);
            // The listener is set again on every bind, so a recycled cell cancels its current
            // booking and not the one it showed before.
            cellView.findViewById(R.id.imageView_cancella).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Nothing is sent until the user confirms; the negative button just closes the
                    // dialog.
                    new AlertDialog.Builder(getContext()).setMessage(R.string.cancellare_prenotazione)
                            .setNegativeButton(R.string.annulla, null)
                            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    cancella(entry);
                                }
                            }).show();
                }
            });
            return cellView;
        }
    }
}
