/*
 * Lists every event of the logged teacher from Common.impegni_docente in order of start time, with
 * date, time range, room and site, type, and a check mark on events that have already started.
 * Events without a start time are left out, and a message replaces the list when none remain.
 */
package com.beltatro.university.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.beltatro.university.Common;
import com.beltatro.university.R;
import com.beltatro.university.model.Lezione;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;

/**
 * Tutti gli eventi del docente collegato (Common.impegni_docente), in ordine di inizio, con le
 * righe della settimana del docente più la data.
 */
public class ActivityListLezioniDocente extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list_lezioni_docente);

        ArrayList<Lezione> eventi = new ArrayList<Lezione>();
        if (Common.impegni_docente != null)
            for (Lezione l : Common.impegni_docente)
                if (l.getStartTime() != null) eventi.add(l);
        Collections.sort(eventi, new Comparator<Lezione>() {
            public int compare(Lezione l1, Lezione l2) {
                // Ascending, so the earliest event comes first.
                return l1.getStartTime().compareTo(l2.getStartTime());
            }
        });

        ListView list = (ListView) findViewById(R.id.list);
        findViewById(R.id.text).setVisibility(eventi.isEmpty() ? View.VISIBLE : View.GONE);
        list.setAdapter(new ArrayAdapter<Lezione>(this, R.layout.list_cell_day_lesson_docente, eventi) {
            @Override
            public View getView(int position, View v, ViewGroup parent) {
                // Inflated only when no recycled row is given; every field is set again below.
                if (v == null)
                    v = LayoutInflater.from(getContext()).inflate(R.layout.list_cell_day_lesson_docente, parent, false);
                Lezione lesson = getItem(position);
                Locale l = getResources().getConfiguration().locale;

                ((TextView) v.findViewById(R.id.textView_lezione)).setText(lesson.getTitolo());
                ((TextView) v.findViewById(R.id.textView_ore)).setText(lesson.getDate2(l) + "\n" + getString(R.string.dalle) + " "
                        + lesson.getStartTimeString(l) + " " + getString(R.string.alle) + " " + lesson.getEndTimeString(l));
                ((TextView) v.findViewById(R.id.textView_docente)).setText(lesson.getRoomName().length() == 0
                        ? getString(R.string.aula_definire) : Common.getNomeAula(lesson.getRoomName()) + "\n" + lesson.getSede());
                TextView tipologia = (TextView) v.findViewById(R.id.textView_tipologia);
                tipologia.setText(lesson.getTipologia());
                tipologia.setTextColor(Color.RED);
                // The type is shown in red and hidden when empty.
                tipologia.setVisibility(lesson.getTipologia().equals("") ? View.GONE : View.VISIBLE);
                ImageView check = (ImageView) v.findViewById(R.id.checkBox1);
                check.setColorFilter(getResources().getColor(R.color.main));
                // Marked when the event started before the moment the row is drawn; INVISIBLE
                // rather than GONE keeps every row's layout the same.
                check.setVisibility(lesson.getStartTime().before(new Date()) ? View.VISIBLE : View.INVISIBLE);
                ((ImageView) v.findViewById(R.id.arrow)).setColorFilter(getResources().getColor(R.color.main));
                return v;
            }
        });
    }

    /**
     * Finishes the activity and returns to the previous screen.
     */
    public void onClickBack(View view) {
        finish();
    }
}
