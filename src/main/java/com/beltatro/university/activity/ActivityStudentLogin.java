/*
 * Fragment for the student login screen, built around a chain of dialogs whose state lives in the
 * host app's private shared preferences. On creation it keeps a per-install random identifier
 * under "ID_unico" and reads the "SaltaPopup" flag to decide whether to show a first information
 * dialog or go straight to the second. The second dialog's OK button branches on the stored
 * "Matricola": if it is empty it calls doLogin, otherwise it swaps in ActivityNewRegistrazione. A
 * help button opens the university's help link, and the login button calls doLogin.
 */
package com.beltatro.university.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.TextView;

import com.beltatro.university.Common;
import com.beltatro.university.R;

import java.util.UUID;

public class ActivityStudentLogin extends Fragment {

    /**
     * Per-install identifier read from and written back to preferences in onCreateView.
     */
    private String id_unico;

    private Button button_login;
    private ImageButton button_help;
    private TextView label_login;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.student_login, container, false);

        super.onCreate(savedInstanceState);

        SharedPreferences pref = getActivity().getSharedPreferences(getActivity().getApplicationContext().getPackageName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();

        // The random UUID is only the default, so it is kept only on the first run; later runs
        // read the stored value and write the same value back.
        this.id_unico = pref.getString("ID_unico", UUID.randomUUID().toString());
        editor.putString("ID_unico", id_unico);
        editor.apply();
        // Set to true only when the user ticks the checkbox and presses OK on the first dialog.
        boolean SaltaPopup = pref.getBoolean("SaltaPopup",false);

        // When the flag is false and the badge message is null or empty, neither dialog is shown,
        // because openSecondMessage is only called from the first dialog's OK button.
        if (!SaltaPopup){
            if (Common.state.getUniversity().getbadge_messaggio() != null && !Common.state.getUniversity().getbadge_messaggio().equals("")) {
                View checkBoxView = View.inflate(getActivity(), R.layout.checkbox_dialog, null);
                final CheckBox checkBox = (CheckBox) checkBoxView.findViewById(R.id.checkbox);
                checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    }
                });

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

                builder.setMessage("Questo livello ti permette di rilevare la tua presenza ai corsi a frequenza obbligatoria.\n" +
                                    "Il processo di rilevazione della presenza tramite Campus Connect è disponibile solamente per gli studenti dei Corsi di Laurea che hanno già adottato questa soluzione.\n" +
                                    "Per ottenere maggiori informazioni sulle modalità di rilevazione clicca sull'icona informativa in alto a destra.");
                // Not cancelable, so the dialog can only be left through OK or "Annulla".
                builder.setCancelable(false);

                builder.setView(checkBoxView);

                builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The checkbox is read only when OK is pressed, so ticking it and then
                        // pressing "Annulla" does not save the skip flag.
                        if (checkBox.isChecked()) {
                            SharedPreferences pref = getActivity().getSharedPreferences(getActivity().getApplicationContext().getPackageName(), Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor = pref.edit();
                            editor.putBoolean("SaltaPopup", true);
                            editor.apply();
                        }
                        openSecondMessage();
                    }
                });
                builder.setNegativeButton("Annulla", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        FragmentManager fragmentManager = getFragmentManager();
                        // Popping the whole back stack inclusively clears every stacked entry, so
                        // pressing Back does not return to this screen after the settings fragment
                        // replaces it.
                        fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                        fragmentManager.beginTransaction()
                                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                                .replace(R.id.fragment_container, new FragmentImpostazioni())
                                .commit();
                        // The drawer is opened after the replace transaction is committed.
                        openDrawer();
                    }
                });
                AlertDialog alert = builder.create();
                alert.show();
            }
        }
        else{
            // When the first dialog is skipped, the second dialog still only appears if the badge
            // message is non-empty, because openSecondMessage checks that itself.
            openSecondMessage();
        }

        button_help = (ImageButton)rootView.findViewById(R.id.button_help_icon);
        button_help.setColorFilter(rootView.getResources().getColor(R.color.main));

        // The button is made visible only for a non-empty link; otherwise it keeps the visibility
        // set in the layout.
        if (Common.state.getUniversity().getlink_help() != null && !Common.state.getUniversity().getlink_help().equals("")) {
            button_help.setVisibility(View.VISIBLE);
        }

        button_help.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The link is checked again at click time, because it is read from shared state
                // rather than captured when the view was built.
                if (Common.state.getUniversity().getlink_help() != null && !Common.state.getUniversity().getlink_help().equals("")) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(Common.state.getUniversity().getlink_help()));
                    startActivity(intent);
                }
            }
        });

        button_login = (Button)rootView.findViewById(R.id.button_login);
        button_login.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v) {
                doLogin();
            }
        });

        return rootView;
    }

    /**
     * Shows the non-cancelable warning dialog, and only when the badge message is non-empty; its
     * OK button is the one branch point between login and the registration fragment.
     */
    public void openSecondMessage() {
        /* Messaggio */
        if (Common.state.getUniversity().getbadge_messaggio() != null && !Common.state.getUniversity().getbadge_messaggio().equals("")) {

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            builder.setMessage("Ricordiamo che la falsa attestazione della propria presenza alle attività formative, " +
                    "attuata con qualunque modalità, anche avvalendosi di terzi, costituisce violazione dei doveri di condotta previsti dal Regolamento " +
                    "Didattico di Ateneo e configura ipotesi di responsabilità disciplinare e penale, in quanto idonea a trarre " +
                    "in inganno circa il rispetto dell'obbligo di frequenza.");
            builder.setCancelable(false);

            builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    Log.d("AlertDialog", "Positive");

                    SharedPreferences pref = getActivity().getSharedPreferences(getActivity().getApplicationContext().getPackageName(), Context.MODE_PRIVATE);
                    // An absent key and a stored empty string both give "", so either case leads
                    // to doLogin.
                    String matricola = pref.getString("Matricola","");

                    if (matricola.equals("")) {
                        doLogin();
                    } else {
                        openLogged();
                    }
                }
            });

            AlertDialog alert = builder.create();
            alert.show();
        }
    }

    /**
     * Casts the host activity to ActivityHome, so this fragment must be hosted there or the cast
     * throws ClassCastException.
     */
    public void openDrawer() {
        ((ActivityHome) getActivity()).OpenDrawer();
    }

    /**
     * Clears the back stack and replaces the fragment container with ActivityNewRegistrazione, so
     * Back does not return to this login screen.
     */
    public void openLogged() {
        FragmentManager fragmentManager = getFragmentManager();
        fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        ActivityNewRegistrazione fragment = new ActivityNewRegistrazione();
        fragmentManager.beginTransaction()
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                .replace(R.id.fragment_container, fragment)
                .commit();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 111 is handled; other request codes and other result codes are ignored
        // without any action.
        if (requestCode == 111) {
            if (resultCode == 10) { // 10 logged user
                openLogged();
            }
        }
    }

    public Bundle doLogin() {
        return null;
    }
}
