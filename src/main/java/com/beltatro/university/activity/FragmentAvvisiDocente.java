/*
 * Shows the notices of the teacher in Common.docente in a ListView. Each row gives the formatted
 * date and the text, and a tap passes that notice to ActivityDettaglioAvviso. When there is no
 * teacher or no notice, the "no notice" text stays visible.
 */
package com.beltatro.university.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.beltatro.university.Common;
import com.beltatro.university.R;
import com.beltatro.university.model.Avviso;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

/**
 * Gli avvisi del docente in Common.docente; un tocco apre l'avviso intero in ActivityDettaglioAvviso.
 */
public class FragmentAvvisiDocente extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_avvisi_docente, container, false);
        ListView list = (ListView) rootView.findViewById(R.id.list_avvisi);
        // A null teacher gives an empty list, so the view works before a teacher is loaded.
        final ArrayList<Avviso> avvisi = Common.docente == null ? new ArrayList<Avviso>() : Common.docente.getList_avvisi();
        if (avvisi.size() != 0)
            rootView.findViewById(R.id.textView_nessun_avviso).setVisibility(View.GONE);

        list.setAdapter(new ArrayAdapter<Avviso>(getActivity(), R.layout.list_cell_avviso, avvisi) {
            @Override
            public View getView(int position, View v, ViewGroup parent) {
                // Reuses the recycled row when one is given and inflates a new row only when
                // needed.
                if (v == null)
                    v = LayoutInflater.from(getContext()).inflate(R.layout.list_cell_avviso, parent, false);
                Avviso avviso = getItem(position);
                ((TextView) v.findViewById(R.id.textView_data)).setText(formatData(avviso.getData_avviso()));
                ((TextView) v.findViewById(R.id.textView_testo)).setText(avviso.getTesto());
                return v;
            }
        });
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(getActivity(), ActivityDettaglioAvviso.class);
                // The adapter and this listener share the same list, so the position maps straight
                // to the notice shown.
                intent.putExtra("Avviso", avvisi.get(position));
                startActivity(intent);
            }
        });
        return rootView;
    }

    /** La data dell'avviso come la mostra ActivityDettaglioAvviso, o il testo così com'è. */
    private String formatData(String data) {
        try {
            // Parses the stored "yyyy-MM-dd HH:mm:ss" form and reprints it as day, full month name
            // and year. Any text that does not parse, null included, is returned as is by the
            // catch.
            return new SimpleDateFormat("dd MMMM yyyy").format(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(data));
        } catch (Exception e) {
            return data;
        }
    }
}
