/*
 * Shows the saved exam profiles, each followed by its exam sessions sorted by start time. On each
 * resume the profiles are reloaded from storage and shown at once, then one GET per profile
 * downloads its sessions as timetable XML. A shared counter tracks the pending responses, and the
 * last one to arrive saves all profiles and redraws the list. The list mixes profile headers
 * (OrarioNew) and sessions (InsegnamentoLezione), and the click listener and the row view both
 * branch on the row type.
 */
package com.beltatro.university.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.beltatro.university.Common;
import com.beltatro.university.R;
import com.beltatro.university.model.Insegnamento;
import com.beltatro.university.model.InsegnamentoLezione;
import com.beltatro.university.model.Lezione;
import com.beltatro.university.model.OrarioNew;
import com.beltatro.university.store.Store;
import com.beltatro.university.synchronization.XmlManagerTimeTable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

/**
 * Agenda esami: i profili esami salvati da ActivitySceltaCorsoEasyLesson (Page 2), ciascuno con i
 * suoi appelli, scaricati per corso di laurea e anno di corso. Un tocco sul profilo ne apre tutti
 * gli appelli, un tocco sull'appello ne apre il dettaglio.
 */
public class FragmentEsami extends Fragment {

    private ArrayList<OrarioNew> esami = new ArrayList<>();
    private ListView list;
    private SwipeRefreshLayout swipe;
    private View vuoto;
    /**
     * Requests still pending in the current download; scaricato decrements it and acts only when
     * it reaches zero.
     */
    private int daScaricare;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_esami, container, false);
        ((ActivityHome) getActivity()).getSupportActionBar().setTitle(getString(R.string.menu_agenda_esami));
        list = rootView.findViewById(R.id.list_esami);
        vuoto = rootView.findViewById(R.id.text_vuoto);
        swipe = rootView.findViewById(R.id.swipeEsami);
        swipe.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                scarica();
            }
        });
        rootView.findViewById(R.id.button_aggiungi).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), ActivitySceltaCorsoEasyLesson.class).putExtra("Page", 2));
            }
        });
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Rows are either profile headers or sessions, so the click is routed on the row's
                // type.
                Object item = parent.getItemAtPosition(position);
                if (item instanceof OrarioNew) {
                    ActivityGestioneProfili.apriProfilo(getActivity(), (OrarioNew) item);
                } else {
                    // The detail screen reads the teaching and the session from these Common
                    // fields, so they are set before it starts.
                    Common.insegnamento = ((InsegnamentoLezione) item).getInsegnamento();
                    Common.lezione = ((InsegnamentoLezione) item).getLezione();
                    startActivity(new Intent(getActivity(), ActivityDettaglioLezione.class));
                }
            }
        });
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Shows the stored data first, then refreshes it from the network.
        esami = Store.loadEsami(getContext());
        mostra();
        scarica();
    }

    /** Scarica gli appelli di ogni profilo; a fine giro salva i profili e ridisegna la lista. */
    private void scarica() {
        daScaricare = esami.size();
        // With no profiles the spinner stays off and no request is made, so scaricato never runs.
        swipe.setRefreshing(daScaricare > 0);
        RequestQueue rq = Volley.newRequestQueue(getContext());
        for (final OrarioNew o : esami) {
            // The period id is sent as the year of course ("anno"), next to the course id and the
            // academic year.
            String url = getString(R.string.url_agenda) + "api_esami_cdl_anno.php?cdl=" + Uri.encode(o.getCds_id())
                    + "&anno=" + Uri.encode(o.getPd_id()) + "&aa=" + Uri.encode(o.getAnnoAccademico());
            rq.add(new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    try {
                        ArrayList<Insegnamento> appelli = XmlManagerTimeTable.parseTimeTable(response).insegnamenti;
                        // The old entries are erased only after parsing succeeds, so a parse
                        // failure keeps the profile's previous sessions.
                        o.EraseInsegnamentiOrario();
                        for (Insegnamento ins : appelli) {
                            ins.setShow(true);
                            ins.setLabel_profilo(o.getEtichetta());
                            o.addInsegnamentoOrario(ins);
                        }
                    } catch (Exception e) {
                        errore(R.string.erroreDati);
                    }
                    // Called on both the success path and the error path, so the counter always
                    // reaches zero.
                    scaricato();
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    errore(R.string.erroreConnessione);
                    scaricato();
                }
            }));
        }
    }

    private void errore(int messaggio) {
        if (isAdded())
            Toast.makeText(getContext(), getString(messaggio), Toast.LENGTH_LONG).show();
    }

    private void scaricato() {
        // Pre-decrement: with 3 profiles the first two responses leave 2 and then 1 and return
        // early, and the third reaches 0 and goes on. If the fragment is detached by then, nothing
        // is saved or redrawn.
        if (--daScaricare > 0 || !isAdded())
            return;
        // Saves every profile with its newly downloaded sessions.
        Store.storeEsami(esami, getContext());
        swipe.setRefreshing(false);
        mostra();
    }

    private void mostra() {
        // Each profile is followed by its sessions. Sessions with no start time are skipped, so
        // the comparator never compares a null.
        final ArrayList<Object> righe = new ArrayList<>();
        for (OrarioNew o : esami) {
            righe.add(o);
            ArrayList<InsegnamentoLezione> appelli = new ArrayList<>();
            for (Insegnamento ins : o.getInsegnamentiDaMostrare())
                for (Lezione l : ins.getLezioni())
                    if (l.getStartTime() != null)
                        appelli.add(new InsegnamentoLezione(l, ins));
            Collections.sort(appelli, new Comparator<InsegnamentoLezione>() {
                @Override
                public int compare(InsegnamentoLezione a, InsegnamentoLezione b) {
                    return a.getLezione().getStartTime().compareTo(b.getLezione().getStartTime());
                }
            });
            righe.addAll(appelli);
        }
        // The empty text depends on the number of profiles, not on the number of sessions.
        vuoto.setVisibility(esami.isEmpty() ? View.VISIBLE : View.GONE);
        final Locale locale = getResources().getConfiguration().locale;
        list.setAdapter(new ArrayAdapter<Object>(getContext(), R.layout.list_cell_profilo, righe) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // A new view is inflated for every row, so the gray background of a header never
                // carries over to a session row.
                View v = getLayoutInflater().inflate(R.layout.list_cell_profilo, parent, false);
                TextView nome = v.findViewById(R.id.textView_name);
                TextView dettaglio = v.findViewById(R.id.textView_detail);
                Object item = righe.get(position);
                if (item instanceof OrarioNew) {
                    OrarioNew o = (OrarioNew) item;
                    v.setBackgroundResource(R.color.light_gray);
                    nome.setText(o.getEtichetta());
                    dettaglio.setText(ActivityGestioneProfili.descrizione(getContext(), o));
                } else {
                    Lezione l = ((InsegnamentoLezione) item).getLezione();
                    nome.setText(((InsegnamentoLezione) item).getInsegnamento().getName());
                    // The detail gives date and time, then the session number and exam type when
                    // present, then the room name with the seat appended when known.
                    String testo = l.getDate2(locale) + ", " + l.getTimeString(locale);
                    if (l.getNumeroAppello() != null)
                        testo += "\n" + getString(R.string.appelloUp) + " " + l.getNumeroAppello();
                    if (l.getTipoEsame() != null)
                        testo += " (" + l.getTipoEsame() + ")";
                    testo += "\n" + Common.getNomeAula(l.getRoomName()) + (l.getSede() != null ? ", " + l.getSede() : "");
                    dettaglio.setText(testo);
                }
                return v;
            }
        });
    }
}
