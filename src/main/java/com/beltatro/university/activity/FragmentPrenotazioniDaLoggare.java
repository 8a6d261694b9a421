/*
 * Inflates the login prompt shown in place of bookings when nobody is logged in, sets the toolbar
 * title, and wires its button to start ActivityLoginAll in student mode. The activity, not the
 * fragment, starts the login, so the result arrives in ActivityHome. Common.openPrenotazioni is
 * set right after as the flag ActivityHome reads to reopen bookings once login returns.
 */
package com.beltatro.university.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.beltatro.university.Common;
import com.beltatro.university.R;

/**
 * Al posto delle prenotazioni quando nessuno è loggato: chiede di accedere e, dopo il login,
 * ActivityHome riapre le prenotazioni (Common.openPrenotazioni).
 */
public class FragmentPrenotazioniDaLoggare extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_prenotazioni_da_loggare, container, false);
        ((ActivityHome) getActivity()).getSupportActionBar().setTitle(R.string.menu_prenotazioni);
        view.findViewById(R.id.btn_login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), ActivityLoginAll.class);
                intent.putExtra("Modalita", "Studente");
                // Request code 101 marks this launch when the result comes back to the activity.
                getActivity().startActivityForResult(intent, 101);
                Common.openPrenotazioni = true;
            }
        });
        return view;
    }
}
