/*
 * Shows one attendance record passed in the "Presenza" extra: the module with the weekday, date
 * and time range of the lesson, whether attendance was recorded, with the scan time when it
 * parses, and whether the lesson was set as held (green) or not (red). Every time string is parsed
 * by stringToDate with the pattern "yyyy-MM-dd HH:mm:ss" and reformatted with SimpleDateFormat in
 * the default locale.
 */
package com.beltatro.university.activity;

import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.TextView;

import com.beltatro.university.R;
import com.beltatro.university.model.Lezioni_Presenze;

import java.text.DateFormat;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * ActivityDettaglioLezioneBadge è l'activity che si apre quando si sceglie un impegno
 * all'interno del fragment dei badge presenze.
 */
public class ActivityDettaglioLezioneBadge extends AppCompatActivity {

    Lezioni_Presenze presenza;
    String nome_corso;

    @Override
    public void onCreate( Bundle savedInstanceState ) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dettaglio_lezione_badge);
        presenza = (Lezioni_Presenze) getIntent().getSerializableExtra("Presenza");
        TextView dettagli_lezione = (TextView) findViewById(R.id.dettaglio_lezione);
        SpannableString ss = new SpannableString(getResources().getString(R.string.Dettagliolezione));
        // The underline spans the whole heading, from index 0 to its length.
        ss.setSpan(new UnderlineSpan(), 0, ss.length(), 0);
        dettagli_lezione.setText(ss);

        TextView primo_par = (TextView) findViewById(R.id.primo_paragrafo);
        TextView secondo_par = (TextView) findViewById(R.id.secondo_paragrafo);
        TextView terzo_par = (TextView) findViewById(R.id.terzo_paragrafo);

        // Start and end must parse, because formatting a null Date further down throws.
        Date dataInizio = stringToDate( presenza.inizio, "yyyy-MM-dd HH:mm:ss");
        Date dataTimestamp;
        Date dataFine = stringToDate(presenza.fine, "yyyy-MM-dd HH:mm:ss");
        DateFormat df = new SimpleDateFormat("HH:mm");

        String str;
        DateFormat formatter; 
        formatter = new SimpleDateFormat("EEEE");
        String m_day =  formatter.format(dataInizio);
        formatter = new SimpleDateFormat("dd MMMM yyyy");
        String m_date =  formatter.format(dataInizio);
        str =  m_day + " " + m_date;

        // For example, a start at 09:30 and an end at 11:00 produce the from-word, 09:30, the
        // to-word and 11:00, joined by spaces.
        String orario = getResources().getString(R.string.dalle) + " " + df.format(dataInizio)+" "+ getResources().getString(R.string.alle)+" "+df.format(dataFine);
        primo_par.setText(presenza.modulo+"\n"+getResources().getString(R.string.Lezionedi)+" "+str+"\n"+orario);

        str = "";
        // A present record whose timestamp is missing or does not parse gets the generic
        // "recorded" text instead of a date and time.
        if(presenza.isPresente()) {
            dataTimestamp = stringToDate(presenza.timestamp, "yyyy-MM-dd HH:mm:ss");
            if(dataTimestamp!=null) {
                str += getResources().getString(R.string.RilevazioneEffettuataData)+":\n";
                formatter = new SimpleDateFormat("EEEE");
                m_day = formatter.format(dataTimestamp);
                formatter = new SimpleDateFormat("dd MMMM yyyy");
                m_date = formatter.format(dataTimestamp);
                str += m_day + " " + m_date + " " + new SimpleDateFormat("HH:mm").format(dataTimestamp);
            }else{
                str += getResources().getString(R.string.RilevazioneEffettuata);
            }
        } else str += getResources().getString(R.string.RilevazioneNonEffettuata);

        secondo_par.setText(str);

        if(presenza.isSvolta()) {
            terzo_par.setText(getResources().getString(R.string.ImpostaSvolta));
            terzo_par.setTextColor(Color.parseColor("#2a7a06"));
        }else{
            terzo_par.setText(getResources().getString(R.string.NoImpostaSvolta));
            terzo_par.setTextColor(Color.RED);
        }

        Toolbar myToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(myToolbar);

        getSupportActionBar().setDisplayShowTitleEnabled(false);
        myToolbar.setTitle(presenza.modulo);
        myToolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
        getSupportActionBar().setHomeActionContentDescription("Back");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(getResources().getColor(R.color.main_darker));
        }
        myToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    public void onClickBack(View v) {
        finish();
    }

    /**
     * A null input gives null, and the ParsePosition form of parse returns null on text that does
     * not match instead of throwing, which is what the null check on the timestamp relies on.
     */
    private Date stringToDate(String stringa, String format) {
        if (stringa == null)
            return null;

        ParsePosition pos = new ParsePosition(0);

        SimpleDateFormat formatter = new SimpleDateFormat(format);
        return formatter.parse(stringa, pos);
    }

}
