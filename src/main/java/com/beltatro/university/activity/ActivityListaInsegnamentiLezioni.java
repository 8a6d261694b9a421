/*
 * Hosts FragmentEventiInsegnamenti under a toolbar titled with the teaching's name. It takes the
 * teaching from the "Insegnamento" extra and stores it in the shared Common.insegnamento before
 * the fragment is added.
 */
package com.beltatro.university.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.beltatro.university.Common;
import com.beltatro.university.R;
import com.beltatro.university.model.Insegnamento;

/**
 * Le lezioni di un insegnamento (extra "Insegnamento"), mostrate da FragmentEventiInsegnamenti.
 */
public class ActivityListaInsegnamentiLezioni extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lista_insegnamenti_lezioni);
        // Without the extra, the value already in Common.insegnamento is kept, and the toolbar
        // title below is read from it.
        if (getIntent().hasExtra("Insegnamento"))
            Common.insegnamento = (Insegnamento) getIntent().getSerializableExtra("Insegnamento");

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(Common.insegnamento.getName());
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // After recreation the fragment manager restores the fragment by itself, so adding it
        // again would stack a second copy.
        if (savedInstanceState == null)
            getSupportFragmentManager().beginTransaction().add(R.id.container, new FragmentEventiInsegnamenti()).commit();
    }
}
