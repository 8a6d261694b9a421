/*
 * Shows the libretto login prompt and starts a student login whose result is left to the host
 * activity.
 */
package com.beltatro.university.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.beltatro.university.Common;
import com.beltatro.university.R;

/**
 * Libretto senza utente: chiede di accedere come studente e alza Common.openLibretto, così
 * ActivityHome riapre il libretto dopo l'accesso.
 */
public class FragmentLibrettoDaLoggare extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ((ActivityHome) getActivity()).getSupportActionBar().setTitle(R.string.libretto);
        View view = inflater.inflate(R.layout.fragment_libretto_da_loggare, container, false);
        ((TextView) view.findViewById(R.id.textView)).setText(R.string.deviessereloggato_libretto);
        Button login = (Button) view.findViewById(R.id.btn_login);
        login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), ActivityLoginAll.class);
                intent.putExtra("Modalita", "Studente");
                // Started on the activity, not the fragment, so the result arrives in
                // ActivityHome's onActivityResult; this fragment has no result handler.
                getActivity().startActivityForResult(intent, 101);
                // Raised right after launching, before any result exists, so the flag is already
                // set when the login screen returns.
                Common.openLibretto = true;
            }
        });
        return view;
    }
}
