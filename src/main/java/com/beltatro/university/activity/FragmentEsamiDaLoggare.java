/*
 * Shows the login prompt for the exam calendar, starts a student login from the fragment itself
 * with request code 101, and on success refreshes the menu and opens the exams.
 */
package com.beltatro.university.activity;

import android.app.Activity;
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
 * Appelli senza utente: chiede di accedere come studente. Common.openEsami apre l'agenda esami
 * (FragmentEsami), non il calendario ESSE3: per questo l'accesso è chiesto dal frammento stesso,
 * che al ritorno riapre il calendario.
 */
public class FragmentEsamiDaLoggare extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ((ActivityHome) getActivity()).getSupportActionBar().setTitle(R.string.calendario_esami);
        // The libretto's login layout is reused; only its message is swapped for the exams text.
        View view = inflater.inflate(R.layout.fragment_libretto_da_loggare, container, false);
        ((TextView) view.findViewById(R.id.textView)).setText(R.string.deviessereloggato_esami);
        Button login = (Button) view.findViewById(R.id.btn_login);
        login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), ActivityLoginAll.class);
                intent.putExtra("Modalita", "Studente");
                // Started on the fragment rather than the activity, so the result comes back to
                // this fragment's onActivityResult below.
                startActivityForResult(intent, 101);
            }
        });
        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled or failed login falls through and leaves this prompt on screen.
        if (requestCode == 101 && resultCode == Activity.RESULT_OK) {
            ActivityHome home = (ActivityHome) getActivity();
            // Checked against Common.utenteLoggato rather than assumed true, so the menu matches
            // whatever state the login screen left.
            home.SetMenuLogged(Common.utenteLoggato != null);
            home.openEsami();
        }
    }
}
