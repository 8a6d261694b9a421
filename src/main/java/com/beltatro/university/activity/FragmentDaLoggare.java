/*
 * Shows a placeholder screen that asks the user to log in before a feature can be used, with the
 * feature chosen by the tipo field. The same tipo picks the action-bar title in onCreate, the
 * prompt text in onCreateView and, when the login button is pressed, which Common flag is raised
 * after the login activity is started. tipo is read from onCreate onward, so it has to be set
 * after construction and before the fragment is created; it is kept in the saved state, so a
 * fragment that the system recreates keeps it.
 */
package com.beltatro.university.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.beltatro.university.Common;
import com.beltatro.university.R;

public class FragmentDaLoggare extends Fragment {
    /**
     * Each branch compares with equals; a value outside the four codes leaves the title unchanged,
     * shows an empty prompt and raises Common.openWebview on login.
     */
    public String tipo="EL"; //EL = easy lesson, ES = easy study, ELP = easy lesson presenze, SB=easy lesson show badge

    public FragmentDaLoggare() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A fragment recreated by the system (rotation, restored process) gets its tipo back
        if (savedInstanceState != null) this.tipo = savedInstanceState.getString("tipo", this.tipo);
        // The cast requires ActivityHome as host; any other host activity throws
        // ClassCastException here.
        ActionBar actionBar=((ActivityHome)getActivity()).getSupportActionBar();
        // Recreated by the system, the fragment is created before ActivityHome has set its
        // toolbar, so there is no action bar to title yet.
        if(actionBar!=null) {
            if(this.tipo.equals("EL")) {
                actionBar.setTitle("Prenota il tuo posto");
            }
            else if(this.tipo.equals("ES")) {
                actionBar.setTitle(R.string.dove_studiare);
            }
            else if(this.tipo.equals("ELP")) {
                actionBar.setTitle(R.string.conferma_presenza_assenza);
            }
            else if(this.tipo.equals("SB")) {
                actionBar.setTitle("Badge");
            }
        }

        setHasOptionsMenu(true);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment

        View view = inflater.inflate(R.layout.fragment_libretto_da_loggare, container, false);

        TextView text=(TextView) view.findViewById(R.id.textView);

        if(this.tipo.equals("EL")) {
            text.setText(getResources().getString(R.string.deviessereloggato_el));

        }
        else  if(this.tipo.equals("ES")) {
            text.setText("Devi essere loggato per accedere alla pagina");
        }
        else  if(this.tipo.equals("ELP")) {
            text.setText(getResources().getString(R.string.deviessereloggato_elp));

        }
        else  if(this.tipo.equals("SB")) {
            // SB reuses the ELP prompt string.
            text.setText(getResources().getString(R.string.deviessereloggato_elp));

        }
        else{
            text.setText("");

        }

        Button login_libretto = (Button) view.findViewById(R.id.btn_login);

        login_libretto.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onClickLoginLibretto();
            }
        });


        return view;
    }


    /**
     * Starts the student-mode login through the host activity, so the result goes to that
     * activity's onActivityResult with request code 101. It then raises exactly one Common flag,
     * chosen by tipo.
     */
    public void onClickLoginLibretto(){


        Intent intent = new Intent (getActivity(), ActivityLoginAll.class);
        intent.putExtra("Modalita","Studente");
        getActivity().startActivityForResult(intent, 101);
        if(this.tipo.equals("EL")) {
            Common.openLesson = true;
        }
        else if(this.tipo.equals("ES")) {
            Common.openAulaStudio = true;
        }
        else if(this.tipo.equals("ELP")) {
            Common.openLessonPresenze = true;
        }
        else if(this.tipo.equals("SB")) {
            Common.openShowBadge=true;
        }
        else{
            Common.openWebview = true;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("tipo", this.tipo);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

    }

    @Override
    public void onStart() {
        super.onStart();
    }


    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();

    }


}
