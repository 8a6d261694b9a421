/*
 * Shows the student's ESSE3 exams in three tabs of a ViewPager. The first tab holds the bookable
 * appelli, and the other two hold the reservations and the results. UpdateData reloads the appelli
 * tab and starts two GET requests whose JSON arrays are read into Prenotazione lists. The sorted
 * lists are stored in Common.prenotazioni and Common.esiti, and each ListaPrenotazioni tab copies
 * its list from there in aggiorna. leggiAppello and intestazioni are static and shared: they parse
 * one ESSE3 exam object and build the auth headers.
 */
package com.beltatro.university.activity;

import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.Volley;
import com.beltatro.university.Adapter.MyPrenotazioniRecyclerViewAdapter;
import com.beltatro.university.Common;
import com.beltatro.university.R;
import com.beltatro.university.model.Appello;
import com.beltatro.university.model.Corso;
import com.beltatro.university.model.Prenotazione;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Calendario degli esami ESSE3 dello studente: tre schede, gli appelli prenotabili
 * (FragmentAppelliPager), le prenotazioni e gli esiti. UpdateData riscarica tutto; è chiamato
 * all'apertura e da ActivityHome.FinitaIscrizione dopo un'iscrizione o una cancellazione.
 */
public class FragmentCalendarioEsami extends Fragment {

    /**
     * The tab to open, read once in onCreateView by setCurrentItem.
     */
    public int position;

    /**
     * The three tab fragments are created again on each onCreateView and kept here, so UpdateData
     * can refresh them directly.
     */
    private FragmentAppelliPager appelli;
    private ListaPrenotazioni prenotazioni;
    private ListaPrenotazioni esiti;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ((ActivityHome) getActivity()).getSupportActionBar().setTitle(R.string.calendario_esami);
        View view = inflater.inflate(R.layout.fragment_calendario_esami, container, false);

        appelli = new FragmentAppelliPager();
        prenotazioni = ListaPrenotazioni.crea("Prenotazione");
        esiti = ListaPrenotazioni.crea("Esito");
        final String[] titoli = {getString(R.string.tab_appelli), getString(R.string.tab_prenotazioni), getString(R.string.tab_esiti)};

        final ViewPager viewPager = (ViewPager) view.findViewById(R.id.viewpager);
        viewPager.setAdapter(new FragmentPagerAdapter(getChildFragmentManager()) {
            @Override
            public Fragment getItem(int i) {
                // Index 0 is the appelli tab, 1 the reservations and 2 the results. Any other
                // index also returns appelli, but getCount limits the pager to 3.
                if (i == 1) return prenotazioni;
                if (i == 2) return esiti;
                return appelli;
            }

            @Override
            public int getCount() {
                return 3;
            }

            @Override
            public CharSequence getPageTitle(int i) {
                return titoli[i];
            }
        });
        // A limit of 2 keeps all three tabs alive next to any current tab, so UpdateData can reach
        // tabs that are not on screen.
        viewPager.setOffscreenPageLimit(2);
        TabLayout tabLayout = (TabLayout) view.findViewById(R.id.sliding_tabs);
        tabLayout.setupWithViewPager(viewPager);
        viewPager.setCurrentItem(position);

        // Le schede esistono solo dopo il primo layout del ViewPager
        viewPager.post(new Runnable() {
            @Override
            public void run() {
                // The post can run after the fragment is detached; isAdded skips the reload then.
                if (isAdded()) UpdateData();
            }
        });
        return view;
    }

    public void UpdateData() {
        // The appelli tab reloads only when attached. The two other lists are fetched anyway, and
        // their tabs read them from Common when their views are created.
        if (appelli.isAdded()) appelli.DownloadAppelli();
        scarica("/calesa-service-v1/prenotazioni/", false);
        scarica("/calesa-service-v1/esiti/", true);
    }

    /** Scarica le prenotazioni (o gli esiti) della carriera scelta in Common.prenotazioni/esiti. */
    private void scarica(String servizio, final boolean isEsiti) {
        // The URL is the ESSE3 base, then the service path, then Common.matricola.
        String url = getResources().getString(R.string.esse3_url) + servizio + Common.matricola;
        // The application context is taken now and used by the callbacks for toasts and the queue.
        final Context context = getActivity().getApplicationContext();
        JsonArrayRequest request = new JsonArrayRequest(Request.Method.GET, url, null, new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {
                ArrayList<Prenotazione> lista = new ArrayList<>();
                try {
                    for (int i = 0; i < response.length(); i++) {
                        JSONObject obj = response.getJSONObject(i);
                        // Each element is one exam, read by leggiAppello, plus an optional "esito"
                        // that is null when absent.
                        Prenotazione p = new Prenotazione(leggiAppello(obj));
                        p.setEsito(obj.optString("esito", null));
                        lista.add(p);
                    }
                } catch (JSONException e) {
                    Toast.makeText(context, R.string.erroreDati, Toast.LENGTH_SHORT).show();
                    // One malformed element discards the whole response, and the Common list keeps
                    // its previous value.
                    return;
                }
                // Sorts by the natural order that Prenotazione defines.
                Collections.sort(lista);
                if (isEsiti) {
                    Common.esiti = lista;
                    esiti.aggiorna();
                } else {
                    Common.prenotazioni = lista;
                    prenotazioni.aggiorna();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(context, R.string.update_error, Toast.LENGTH_SHORT).show();
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return intestazioni();
            }
        };
        // Caching is off, so every UpdateData asks the server again.
        request.setShouldCache(false);
        Volley.newRequestQueue(context).add(request);
    }

    /** Un appello come lo descrive ESSE3, con il corso (cdsId, adId, adDes) nello stesso oggetto. */
    static Appello leggiAppello(JSONObject obj) throws JSONException {
        SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
        Corso corso = new Corso(obj.getString("adDes"), obj.getInt("adId"), obj.getInt("cdsId"));
        Date[] date = new Date[3];
        String[] campi = {"dataInizioIscr", "dataFineIscr", "dataInizioApp"};
        for (int i = 0; i < 3; i++) {
            try {
                // A date that does not parse becomes the current time. A missing field throws
                // JSONException, which this catch does not handle, so the exception goes to the
                // caller.
                date[i] = format.parse(obj.getString(campi[i]));
            } catch (ParseException e) {
                date[i] = new Date();
            }
        }
        // The president is shown as surname, a space, then name.
        String presidente = obj.getString("presidenteCognome") + " " + obj.getString("presidenteNome");
        Appello a = new Appello(corso, obj.getInt("appId"), presidente, obj.getJSONObject("tipoEsaCod").getString("value"),
                date[0], date[1], date[2], obj.getInt("numIscritti"), obj.getString("desApp"));
        // optString gives an empty string when the field is absent, so only the code "PAR" marks a
        // partial exam.
        a.setParziale(obj.optString("tipoGestAppCod").equals("PAR"));
        return a;
    }

    /** Autenticazione ESSE3: le credenziali se l'accesso è avvenuto con esse, altrimenti il token. */
    public static Map<String, String> intestazioni() {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("Content-Type", "application/json");
        // Stored credentials take precedence over the token. With neither, only Content-Type is
        // sent.
        if (Common.credenziali != null) {
            params.put("Authorization", "Basic " + Common.credenziali);
        } else if (Common.utenteLoggato != null) {
            params.put("Authorization", "Bearer " + Common.utenteLoggato.getToken());
        }
        return params;
    }

    /** Scheda con le prenotazioni o gli esiti dello studente. */
    public static class ListaPrenotazioni extends Fragment {

        /**
         * The adapter stays null until the view exists, which is why aggiorna checks it before
         * notifying.
         */
        private MyPrenotazioniRecyclerViewAdapter adapter;
        private final ArrayList<Prenotazione> lista = new ArrayList<>();

        static ListaPrenotazioni crea(String tipo) {
            ListaPrenotazioni f = new ListaPrenotazioni();
            Bundle args = new Bundle();
            // The type travels in the arguments Bundle, so it is still there when the fragment is
            // recreated.
            args.putString("tipo", tipo);
            f.setArguments(args);
            return f;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View v = inflater.inflate(R.layout.fragment_appelli_pager, container, false);
            ((TextView) v.findViewById(R.id.last_update)).setVisibility(View.GONE);
            RecyclerView recyclerView = (RecyclerView) v.findViewById(R.id.my_recycler_view);
            recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
            adapter = new MyPrenotazioniRecyclerViewAdapter(getActivity(), lista, getArguments().getString("tipo"));
            recyclerView.setAdapter(adapter);
            aggiorna();
            return v;
        }

        void aggiorna() {
            // "Esito" selects Common.esiti, and any other type selects Common.prenotazioni.
            ArrayList<Prenotazione> dati = getArguments().getString("tipo").equals("Esito") ? Common.esiti : Common.prenotazioni;
            // lista is the same instance handed to the adapter, so it is refilled in place and
            // then notified, not replaced.
            lista.clear();
            if (dati != null) lista.addAll(dati);
            if (adapter != null) adapter.notifyDataSetChanged();
        }
    }
}
