/*
 * Fills the teacher card from Common.docente. When none is set it uses an empty Docente, so every
 * detail getter returns null, each detail row is hidden and the name line is empty. setRiga either
 * hides a whole row or writes the value into that row's text view.
 */
package com.beltatro.university.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.beltatro.university.Common;
import com.beltatro.university.R;
import com.beltatro.university.model.Docente;

/**
 * Scheda del docente in Common.docente: dipartimento, sede, ricevimento, telefono e mail. Le righe
 * del telefono e della mail chiamano onClickTelefono e onClickMail di ActivityDettaglioDocente;
 * le righe senza dato sono nascoste.
 */
public class FragmentRiferimentoDocente extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_riferimento_docente, container, false);
        Docente docente = Common.docente;
        if (docente == null) docente = new Docente();
        ((TextView) rootView.findViewById(R.id.textView_nome)).setText(docente.getNomeCompleto());
        setRiga(rootView, R.id.layout_dipartimento, R.id.textView_dipartimento, docente.getdipartimento());
        setRiga(rootView, R.id.layout_sede, R.id.textView_sede, docente.getSede());
        setRiga(rootView, R.id.layout_ricevimento, R.id.textView_ricevimento, docente.getricevimento());
        setRiga(rootView, R.id.layout_telefono, R.id.textView_telefono, docente.getTelefonoFisso());
        setRiga(rootView, R.id.layout_mail, R.id.textView_mail, docente.getMail1());
        return rootView;
    }

    /**
     * A value that is null or only whitespace hides the row container (riga), not just its text,
     * so a missing phone or mail leaves no empty line. Otherwise the untrimmed value goes into the
     * text view (testo).
     */
    private void setRiga(View rootView, int riga, int testo, String valore) {
        if (valore == null || valore.trim().isEmpty())
            rootView.findViewById(riga).setVisibility(View.GONE);
        else
            ((TextView) rootView.findViewById(testo)).setText(valore);
    }
}
