/*
 * Shows the lesson or exam session held in Common.lezione and its course in Common.insegnamento,
 * with one clickable row per teacher. Tapping a teacher row, when a directory URL is configured,
 * starts ThreadDownloadSingoloDocente and waits for a broadcast on ACTION_DATA_DOWNLOADED. The
 * result opens ActivityDettaglioDocente, or ActivityRubrica at the surname's initial when no
 * teacher comes back. Tapping the room or the seat downloads the map with ThreadDownloadMap and
 * looks up the lesson's room id among all offices. Both downloads broadcast on the same action, so
 * the teacher receiver is unregistered while the room receiver waits and is registered again
 * afterwards, with dataReceiverRegistered tracking that state.
 */
package com.beltatro.university.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.beltatro.university.Common;
import com.beltatro.university.R;
import com.beltatro.university.model.Docente;
import com.beltatro.university.model.Office;
import com.beltatro.university.model.Room;
import com.beltatro.university.synchronization.ThreadDownloadMap;
import com.beltatro.university.synchronization.ThreadDownloadSingoloDocente;
import com.beltatro.university.views.DialogContact;

import java.util.ArrayList;
import java.util.Locale;

/**
 * La classe ActivityDettaglioLezione
 *
 * La classe ActivityDettaglioLezione visualizza le informazioni della lezione e del relativo insegnamento
 */

public class ActivityDettaglioLezione extends Activity {

    /**
     * Lowercase first letter of the surname of the last row built or clicked; ActivityRubrica is
     * opened at it when the teacher lookup returns nothing.
     */
    Character iniziale;
    /**
     * Handles teacher lookup results; registered only while a directory URL is configured and no
     * map download is pending.
     */
    private DataBroadcastReceiver dataReceiver;
    /**
     * Handles map download results; registered per room or seat click and unregistered once that
     * download succeeds or fails.
     */
    private RoomDataBroadcastReceiver roomdataReceiver;
    /**
     * Either "sede" or "aula", set by the two click handlers; downloadRoomFinished reads it to
     * choose which screen to open.
     */
    String sede_o_aula;

    /**
     * Shared by both downloads: showProgressDialogRoom also stores its dialog here, so one
     * showProgressDialog(false) closes whichever is open.
     */
    private ProgressDialog progressDialog;
    private ProgressDialog roomprogressDialog;
    private Docente docente;
    /**
     * Matricola of the clicked teacher, read by FindDocente when it starts the lookup.
     */
    String matricola;
    /**
     * Becomes true in downloadRoomFinished only when some office contains a room with the lesson's
     * room id.
     */
    private boolean found;
    /* Indica se dataReceiver è attualmente registrato */
    private boolean dataReceiverRegistered;

    /* Metodo che prima di tutto crea l'activity in questione */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dettaglio_lezione);
        // Only created here; dataReceiver is registered in onStart or onResume, and
        // roomdataReceiver on each room or seat click.
        dataReceiver = new DataBroadcastReceiver();
        roomdataReceiver = new RoomDataBroadcastReceiver();
        /* Inizializzazione delle varie text view */

        TextView textView_title = (TextView) findViewById(R.id.textView_title);
        // The title gets the exam-session word instead of the lesson word when the course is in
        // its test period.
        String lezione = getString(R.string.lezione);
        if( Common.insegnamento.isTestPeriod() )
            lezione = getString(R.string.appello);
        textView_title.setText(textView_title.getText() + " " + lezione );

        ((TextView) findViewById(R.id.textView_bar)).setText(Common.insegnamento.getName());

        // Notes are combined: with both present the course note comes first, then a newline and
        // the lesson note; with one present only that one is shown.
        String note_insegnamento = Common.insegnamento.getNote();
        String note_lezione = Common.lezione.getNote_evento();

        TextView note = (TextView) findViewById(R.id.textView_note);

        /* Se non ci sono note la sezione viene nascosta */
        if(note_insegnamento != null ){
        	if(note_lezione == null)
                note.setText(note_insegnamento);
            else
                note.setText(note_insegnamento + "\n" + note_lezione);
        }else{
            if(note_lezione != null ){
                note.setText(note_lezione);
            }else{
                // With neither note present, both the note text and its heading are hidden, so no
                // empty section remains.
                note.setVisibility(View.GONE);
                ((TextView) findViewById(R.id.textView_note_title)).setVisibility(View.GONE);
            }
        }

        /* Inizializzazione delle varie text view */

        Locale locale = getResources().getConfiguration().locale;

        ((TextView) findViewById(R.id.text_data)).setText(Common.lezione.getDate2(locale));
        ((TextView) findViewById(R.id.text_ora)).setText(Common.lezione.getStartTimeString(locale) + " - " + Common.lezione.getEndTimeString(locale));
        TextView crediti = (TextView) findViewById(R.id.text_crediti);
        // Courses hide the type row and show the credits; exams show the exam type and reuse the
        // credits field for the exam number.
        if(Common.insegnamento.isCoursePeriod()){
            findViewById(R.id.layout_tipo).setVisibility(View.GONE);
            crediti.setText(Common.insegnamento.getCrediti());
        }else{
            ((TextView) findViewById(R.id.text_tipo)).setText(Common.lezione.getTipoEsame());
            ((TextView) findViewById(R.id.text_crediti_label)).setText(getString(R.string.appelloUp));
            crediti.setText(Common.lezione.getNumeroAppello());
        }
        ((TextView) findViewById(R.id.text_sede)).setText(Common.lezione.getSede());
        ((TextView) findViewById(R.id.text_aula)).setText(Common.lezione.getRoom().getName());
        /* Se il titolo è vuoto viene nascosto */
        if("".equals(Common.lezione.getTitolo()))
            findViewById(R.id.titolo).setVisibility(View.GONE);
        else
            ((TextView) findViewById(R.id.text_titolo)).setText(Common.lezione.getTitolo());

        // Only the heading is hidden here; rows can still be added from the lesson's own teachers
        // below.
        if(Common.insegnamento.getDocenti().size() == 0){
            findViewById(R.id.label_doc).setVisibility(View.GONE);

        }
        // se ho un utilizzatore provo a prendere quello se ho l'accesso ai dati della rubrica
        if(Common.lezione.getUtilizzatori().size()>0 && !getResources().getString(R.string.app_name).equals("UniPR Mobile")){
            for(Docente doc: Common.lezione.getUtilizzatori())
                createRow(doc, true);
        }else if( !getResources().getString(R.string.app_name).equals("MyHunimed")){
            for(Docente doc: Common.insegnamento.getDocenti()) {
                createRow(doc, false);
            }
        }
    }
    /**
     * Builds one row as its own RelativeLayout, with the role on the left and the teacher's name
     * plus an arrow on the right, then appends it to the layout with id layout.
     */
    private void createRow(final Docente doc, boolean utilizzatore){
        RelativeLayout layout = new RelativeLayout(this);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        layout.setLayoutParams(lp);
        layout.setBackgroundResource(R.drawable.list_cell_background);
        layout.setPadding(10, 10, 10, 10);



        // The title text view
        TextView titleView = new TextView(this);
        String toset = getString(R.string.ausiliario);
        // Precedence of the role label: the default is the auxiliary label, a holder gets the
        // holder label, and a lesson teacher (utilizzatore true) gets the teacher label whatever
        // isTitolare says.
        if(doc.isTitolare())
            toset = getString(R.string.titolare);
        if(utilizzatore)
            toset = getString(R.string.dialog_docente);
        titleView.setText(toset);
        titleView.setTextColor(getResources().getColor(R.color.dark_gray));
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        // The summary's RIGHT_OF rule refers to this id, and it is resolved inside this row's own
        // layout.
        titleView.setId(100);
        titleView.setPadding(5, 0, 0, 0);

        RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        lp1.addRule(RelativeLayout.CENTER_VERTICAL);
        layout.addView(titleView, lp1);

        // The summary text view
        TextView summaryView = new TextView(this);
        String nome = getString(R.string.prof) + " " + doc.getNomeCompleto();
        // Saved again on the row's click so that, if the teacher is not found, ActivityRubrica can
        // open at this initial; it throws on an empty surname.
        iniziale = doc.getCognome().toLowerCase().charAt(0);
        summaryView.setText(nome);
        summaryView.setTextColor(getResources().getColor(R.color.text_detail));
        summaryView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        summaryView.setGravity(Gravity.RIGHT);

        RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        lp2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        lp2.addRule(RelativeLayout.RIGHT_OF, 100);
        lp2.addRule(RelativeLayout.CENTER_VERTICAL);

        layout.addView(summaryView, lp2);
        Drawable img = getResources().getDrawable( R.drawable.list_cell_arrow );
        summaryView.setCompoundDrawablesWithIntrinsicBounds(null,null,img,null);
        summaryView.setPadding(0,0,5,0);
        LinearLayout fullview = (LinearLayout) findViewById(R.id.layout);
        fullview.addView(layout);
        // When view clicked
        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With a directory URL set, the teacher is looked up by matricola, and a row
                // without one does nothing; with no URL, a contact dialog is built straight from
                // the row's Docente.
                if( !getResources().getString(R.string.Rubrica_url).equals("")){
                    iniziale = doc.getCognome().toLowerCase().charAt(0);
                    matricola = doc.getmatricola();
                    if( matricola != null )
                        FindDocente();
                }else{
                    new DialogContact(ActivityDettaglioLezione.this).createDialog(doc).show();
                }
            }
        });
    }

    @Override
    public void onResume() {
        // onStart and onResume both try to register, and the flag keeps the receiver from being
        // registered twice; onStop undoes it.
        if(!getResources().getString(R.string.Rubrica_url).equals("") && !dataReceiverRegistered) {
            registerReceiver(dataReceiver, new IntentFilter("ACTION_DATA_DOWNLOADED"));
            dataReceiverRegistered = true;
        }
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
        if(!getResources().getString(R.string.Rubrica_url).equals("") && !dataReceiverRegistered) {
            registerReceiver(dataReceiver, new IntentFilter("ACTION_DATA_DOWNLOADED"));
            dataReceiverRegistered = true;
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if(!getResources().getString(R.string.Rubrica_url).equals("") && dataReceiverRegistered) {
            unregisterReceiver(dataReceiver);
            dataReceiverRegistered = false;
        }
    }

    /**
     * Starts the lookup for the current matricola and shows the wait dialog; the thread's
     * broadcast reaches DataBroadcastReceiver, which calls downloadFinished.
     */
    public void FindDocente() {
        String url = getResources().getString(R.string.Rubrica_url);
        ThreadDownloadSingoloDocente mydata = new ThreadDownloadSingoloDocente(this, matricola, url);
        mydata.start();
        showProgressDialog(true);
    }

    /**
     * Reads the teacher from Common.docente. With none found, a toast is shown and ActivityRubrica
     * opens at the stored initial; otherwise ActivityDettaglioDocente gets the Docente in its
     * extra, so it shows it without a second download.
     */
    private void downloadFinished() {
        this.docente = Common.docente;
        if(docente == null) {
            Intent i = new Intent(this, ActivityRubrica.class);
            i.putExtra("Iniziale", iniziale);
            Toast.makeText(this, "Docente non trovato", Toast.LENGTH_LONG).show();
            startActivity(i);
        }
        else {
            showProgressDialog(false);
            Intent i = new Intent(this, ActivityDettaglioDocente.class);
            i.putExtra("Docente", docente);
            startActivity(i);
        }
    }

    public void showProgressDialog(boolean mostra) {
        /* Se mostra è vero mostra il download */
        if (mostra) {
            progressDialog = ProgressDialog.show(this, "", getString(R.string.attendere));
            progressDialog.setCancelable(true);
        }
        /* Altrimenti scompari */
        else {
            if (progressDialog != null)
                progressDialog.dismiss();
        }
    }

    /**
     * Listener che viene chiamato dopo la pressione il tasto Back.
     * @param view The back button was pushed.
     */
    public void onClickBack(View view) {
        finish();
    }



    /**
     * Listener per l'apertura del luogo
     */
    public void onClickOpenAula(View v) {
        // The teacher receiver is taken off first, so the map broadcast on the shared action
        // reaches only the room receiver.
        sede_o_aula = "aula";
        if(!getResources().getString(R.string.Rubrica_url).equals("") && dataReceiverRegistered) {
            unregisterReceiver(dataReceiver);
            dataReceiverRegistered = false;
        }
        // It is unregistered in downloadRoomFinished or when the download fails, so a second click
        // before completion leaves it registered.
        registerReceiver(roomdataReceiver, new IntentFilter("ACTION_DATA_DOWNLOADED"));
        updateRooms();
    }

    /**
     * Listener per l'apertura del luogo
     */
    public void onClickOpenSede(View v) {
        sede_o_aula = "sede";
        if(!getResources().getString(R.string.Rubrica_url).equals("") && dataReceiverRegistered) {
            unregisterReceiver(dataReceiver);
            dataReceiverRegistered = false;
        }
        registerReceiver(roomdataReceiver, new IntentFilter("ACTION_DATA_DOWNLOADED"));
        updateRooms();
    }

    /**
     * Starts the map download and shows the wait dialog; the result arrives at
     * RoomDataBroadcastReceiver.
     */
    public void updateRooms() {
        ThreadDownloadMap mydata = new ThreadDownloadMap(this, false);
        mydata.start();
        showProgressDialogRoom(true);
    }

    /**
     * Called after a successful map download: it finds the office holding the lesson's room,
     * stores both in Common, and opens the map or room-list screen for the seat or the room.
     */
    private void downloadRoomFinished() {

        /* Si prendono tutti i posti */
        ArrayList<Office> offices = Common.state.getAllOffices();
        found = false;

        // Unregistered first so later broadcasts on the shared action do not fire this handler
        // again; the teacher receiver listens again.
        unregisterReceiver(roomdataReceiver);
        if(!getResources().getString(R.string.Rubrica_url).equals("") && !dataReceiverRegistered) {
            registerReceiver(dataReceiver, new IntentFilter("ACTION_DATA_DOWNLOADED"));
            dataReceiverRegistered = true;
        }

        // The break leaves only the inner loop, so the outer loop goes on through the remaining
        // offices and the last office holding that id is the one kept.
        int id = Common.lezione.getRoom().getId();

        for (Office o : offices) {
            ArrayList<Room> rooms = o.getRooms();
            for (Room r : rooms) {
                if (r.getId() == id) {
                    Common.selectedRoom = r;
                    Common.sede = o;
                    found = true;
                    break;
                }
            }
        }

        // In both branches the dialog is closed before any screen or toast is shown.
        if(found) {
            showProgressDialog(false);
            if (sede_o_aula.equals("sede")) {
                // An office with no map link opens its room list instead of the map page, for both
                // seat and room.
                if (Common.sede.getGoogle_link().equals("")) {
                    Intent i = new Intent(this, ActivityListaAule.class);
                    i.putExtra("Sede", (Parcelable) Common.sede);
                    startActivity(i);
                } else {
                    Intent i = new Intent(this, ActivityDettaglioSede.class);
                    i.putExtra("Pagina", "mappa");
                    startActivity(i);
                }
            } else if (sede_o_aula.equals("aula")) {
                if (Common.sede.getGoogle_link().equals("")) {
                    Intent i = new Intent(this, ActivityListaAule.class);
                    i.putExtra("Sede", (Parcelable) Common.sede);
                    startActivity(i);
                } else {
                    Intent i = new Intent(this, ActivityDettaglioAula.class);
                    i.putExtra("Pagina", "mappa");
                    startActivity(i);
                }
            }else{
                Toast.makeText(this, sede_o_aula.equals("aula")? "Aula non trovata":"Sede non trovata", Toast.LENGTH_LONG).show();
            }
        }else{
            showProgressDialog(false);
            Toast.makeText(this, sede_o_aula.equals("aula")? "Aula non trovata":"Sede non trovata", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Il Broadcast receiver dei dati.
     */
    private class DataBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent i) {
            // The error text comes from the sender; the dialog is closed whatever the result.
            // Timetable refreshes broadcast on the same action with other object types: only the
            // teacher lookup's type 0 is handled here.
            if (i.getIntExtra("DOWNLOADED_OBJECT", -1) != 0) return;
            // On failure the sender's error text is shown; on success the found teacher, or the
            // directory fallback, is opened.
            final boolean ok = i.getBooleanExtra("DOWNLOADED_OK_VALUE", false);
            if (!ok) {
                CharSequence text = i.getCharSequenceExtra("ACTION_CONNECTION_ERROR_VALUE");
                Toast.makeText(ActivityDettaglioLezione.this, text, Toast.LENGTH_LONG).show();
            }
            else
                downloadFinished();

            showProgressDialog(false);
        }
    }

    /**
     * Il Broadcast receiver dei dati.
     */
    private class RoomDataBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent i) {
            // Failure is handled whatever the object type, while success acts only on type 0.
            final boolean ok = i.getBooleanExtra("DOWNLOADED_OK_VALUE", false);
            int type = i.getIntExtra("DOWNLOADED_OBJECT", -1);
            if (!ok) {
                CharSequence text = i.getCharSequenceExtra("ACTION_CONNECTION_ERROR_VALUE");
                Toast.makeText(ActivityDettaglioLezione.this, text, Toast.LENGTH_LONG).show();
                // The map download failed: its receiver goes, the dialog closes and the teacher
                // receiver listens again.
                unregisterReceiver(roomdataReceiver);
                showProgressDialog(false);
                if(!getResources().getString(R.string.Rubrica_url).equals("") && !dataReceiverRegistered) {
                    registerReceiver(dataReceiver, new IntentFilter("ACTION_DATA_DOWNLOADED"));
                    dataReceiverRegistered = true;
                }
            }
            else {
                if (type == 0){
                    downloadRoomFinished();
                }
            }
        }
    }


    /**
     * Uses the same progressDialog field as showProgressDialog, which is how
     * downloadRoomFinished's showProgressDialog(false) closes the room dialog.
     */
    public void showProgressDialogRoom(boolean mostra) {
        /* Se mostra è vero mostra il download */
        if (mostra) {
            progressDialog = ProgressDialog.show(this, "", getString(R.string.attendere));
            progressDialog.setCancelable(true);
        }
        /* Altrimenti scompari */
        else {
            if (progressDialog != null)
                progressDialog.dismiss();
        }
    }

}
