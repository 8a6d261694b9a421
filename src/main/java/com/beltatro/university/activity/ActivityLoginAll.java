package com.beltatro.university.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;

import com.beltatro.university.R;

/**
 * Schermata di accesso: con Modalita "DaZero" chiede se entrare come docente, studente od ospite,
 * con "Studente" apre subito l'accesso dello studente; il docente accede con FragmentLoginDocente.
 * Restituisce a chi l'ha aperta la modalità
 * scelta come Uri del risultato e la salva nelle preferenze.
 */
public class ActivityLoginAll extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_all);
        if (savedInstanceState == null) {
            if ("Studente".equals(getIntent().getStringExtra("Modalita"))) {
                changeFragment("Studente");
            } else {
                showFragment(new FragmentSceltaIniziale());
            }
        }
    }

    private void showFragment(Fragment fragment) {
        getSupportFragmentManager().beginTransaction().replace(R.id.login_container, fragment).commit();
    }

    public void changeFragment(String modalita) {
        if (modalita.equals("Studente")) {
            showFragment(new FragmentLoginStudente());
        } else if (modalita.equals("Docente")) {
            showFragment(new FragmentLoginDocente());
        }
    }

    public void returnOspite() {
        ReturnWithResult("Ospite");
    }

    public void ReturnWithResult(String modalita) {
        SharedPreferences.Editor editor = getSharedPreferences(getApplicationContext().getPackageName(), MODE_PRIVATE).edit();
        editor.putString("Modalita", modalita);
        editor.apply();
        setResult(RESULT_OK, new Intent().setData(Uri.parse(modalita)));
        finish();
    }
}
