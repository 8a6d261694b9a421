/*
 * Builds a one-day booking grid for a room: time labels down the side, one tappable slot per
 * interval, grey cards for the day's events supplied by the hosting ActivityGrigliaER, and green
 * translucent cards for bookings stored on the device for the same room. The day comes from the
 * "date" argument, while the grid bounds, slot length, room and event list come from the host
 * activity, so the fragment must be attached to an ActivityGrigliaER. Tapping a slot opens
 * ViewMakeRichiesta's dialog for a one-hour request starting there. Confirming it calls
 * CallAddPrenotazione, which POSTs the booking with Volley and, on success, opens ActivityHome.
 */
package com.beltatro.university.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.beltatro.university.Adapter.MyLecturesRecyclerViewAdapter;
import com.beltatro.university.Common;
import com.beltatro.university.R;
import com.beltatro.university.model.Entries;
import com.beltatro.university.model.Room;
import com.beltatro.university.model.UtenteLoggato;
import com.beltatro.university.store.Store;

import java.io.UnsupportedEncodingException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class FragmentGrigliaGiorno extends Fragment {
    private RecyclerView mRecyclerView;
    private MyLecturesRecyclerViewAdapter MyAdapter;
    private Room room;
    /**
     * Events of this page's day, picked from the host activity by the "position" argument and
     * drawn as grey cards.
     */
    private ArrayList<Entries> eventi_giorno;
    /**
     * Day shown by this page; the dialog also uses it to build the request's start date.
     */
    private Date d;
    /**
     * Logged-in user read from Common; its matricola is used when none is saved in preferences.
     */
    private UtenteLoggato ul;


    /**
     * Everything is drawn in one pass, and the order of rl.addView calls matters: the event cards
     * and the bottom band are added after the transparent slots, so they are drawn over them.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment

        View rootView = inflater.inflate(R.layout.fragment_griglia_giorno, container, false);
        d = new Date();
        // A missing "date" argument gives -1, one millisecond before the epoch.
        d.setTime(getArguments().getLong("date", -1));

        DateFormat dateFormat = new SimpleDateFormat("dd MMMM yyyy", Locale.ITALIAN);
        TextView textView = rootView.findViewById(R.id.separator);
        textView.setText(dateFormat.format(d));

        ul = Common.utenteLoggato;

        Date inizio = new Date();
        Date fine = new Date();



        ActivityGrigliaER activityGrigliaER = (ActivityGrigliaER) getActivity();
        // The "position" argument selects this page's event list from the host; it defaults to 0
        // when absent.
        eventi_giorno = activityGrigliaER.getEventi(getArguments().getInt("position", 0));
        room = activityGrigliaER.room;

        // risoluzione is parsed as an integer and divided by 60 to give minutes per slot, e.g.
        // "1800" gives 30.
        int delta = Integer.parseInt(activityGrigliaER.risoluzione) / 60; //minuti tra 2 box

        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
        // Expects soloGiornata to yield dd/MM/yyyy, so that joining it with "/" and an HH:mm:ss
        // grid time matches this pattern.
        SimpleDateFormat mdformat = new SimpleDateFormat("dd/MM/yyyy/HH:mm:ss");
        try {
            inizio = mdformat.parse(activityGrigliaER.soloGiornata.format(d)+"/"+activityGrigliaER.girglia_inizio);
            String grigliaFineStr = activityGrigliaER.griglia_fine;
            // A 24:00:00 end is turned into 23:59:00 so that the parsed end stays on the same day
            // as d.
            if(activityGrigliaER.griglia_fine.equals("24:00:00"))
                grigliaFineStr = "23:59:00";
            fine = mdformat.parse(activityGrigliaER.soloGiornata.format(d)+"/"+grigliaFineStr);


        } catch (Exception e) {
            // If either time fails to parse, the end falls back to 23:00 of the same day. If the
            // start was the one that failed, it keeps the current instant it was created with.
            try {
                fine = mdformat.parse(activityGrigliaER.soloGiornata.format(d)+"/23:00:00");
            } catch (Exception e2) {

            }

        }
        // Worked example: a grid from 08:00 to 20:00 gives diff = 43,200,000 ms, which is 720
        // minutes, and with delta 30 that makes numero_elementi 24 slots.
        long diff = fine.getTime() - inizio.getTime();
        long diffMinutes = diff / (60 * 1000);
        long inizioMillisecondi = inizio.getTime();
        LinearLayout lnLayout = rootView.findViewById(R.id.layout_grid);
        // Integer division drops a trailing partial slot: 08:00 to 23:59 is 959 minutes, which at
        // 30 minutes per slot gives 31.
        int numero_elementi = (int) diffMinutes / delta;

        // One label per slot boundary, so the <= bound draws numero_elementi + 1 rows; 24 slots
        // give 25 labels, from 08:00 through 20:00.
        for (int i = 0; i <= numero_elementi; i++) {
            View view = getLayoutInflater().inflate(R.layout.left_grid_cell, null);
            TextView ora = view.findViewById(R.id.hour_text);
            TextView ora1 = view.findViewById(R.id.hour_text2);
            String orario_string = sdf.format(new Date(i * 60000L * delta + inizioMillisecondi));
            ora.setText(orario_string);
            ora1.setText(orario_string);
            // Only full-hour labels stay visible. A label such as 08:30 is made INVISIBLE rather
            // than GONE, so it keeps its space and the rows stay aligned.
            if (!orario_string.contains(":00")) {
                ora.setVisibility(View.INVISIBLE);
                ora1.setVisibility(View.INVISIBLE);
            }
            lnLayout.addView(view);
        }
        // Pixel size of one label row; every view placed in the RelativeLayout is positioned in
        // these units so that it lines up with the label column.
        int cell_width = Math.round(getResources().getDimension(R.dimen.left_cell_width));
        int cell_heigth = Math.round(getResources().getDimension(R.dimen.left_cell_heigth));
        RelativeLayout rl = rootView.findViewById(R.id.relativeLayout);
            // Grey band half a row tall at the top, between the two label columns; it shifts the
            // slots down by half a row.
            View view = new View(getActivity());
        View view2 = new View(getActivity());
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

            params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            params.topMargin =0;
            params.leftMargin = cell_width +1;
            params.rightMargin = cell_width+1;
            params.height = cell_heigth / 2;
            view.setLayoutParams(params);
            view.setBackgroundColor(Color.parseColor("#CCCCCC"));
            rl.addView(view);
        // One transparent, tappable slot per interval. Slot i starts i rows plus half a row down
        // and is one row tall, so it spans from label i to label i+1.
        for (int i = 0; i < numero_elementi; i++) {
            View newView = new View(getActivity());
            newView.setBackgroundColor(Color.TRANSPARENT);
            RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

            params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            params2.topMargin = i * cell_heigth + cell_heigth / 2;
            params2.leftMargin = cell_width;
            params2.rightMargin = cell_width;
            params2.height = cell_heigth;
            newView.setLayoutParams(params2);
            // Start time of slot i, e.g. 08:30 for i = 1 on an 08:00 grid with delta 30; it is
            // passed to the dialog.
            String orario_string2 = sdf.format(new Date(i * 60000L * delta + inizioMillisecondi));

            // A fresh helper is created for each slot; the helper has no fields of its own.
            ViewMakeRichiesta alert = new ViewMakeRichiesta();

            newView.setOnClickListener(new View.OnClickListener() {
                // Each listener keeps the start time of its own row.
                final String orario_string = orario_string2;

                public void onClick(View v) {
                    alert.showDialog(getActivity(),orario_string);
                }
            });
            rl.addView(newView);
        }
        // Every event in the host list is drawn here, with no room or time-range check.
        for (Entries evento : eventi_giorno) {
            // start_time and end_time are in seconds, hence the × 1000. For example, an event from
            // 10:00 to 12:00 lasts 120 minutes, which is 4 cells at delta 30.
            long durataMillisecondi = (evento.end_time - evento.start_time) * 1000;
            long durataMinuti = durataMillisecondi / (60 * 1000);
            int numero_celle = Math.round(durataMinuti / delta);

            long datEvento = evento.start_time * 1000;

            long differenza_tra_date = datEvento - inizioMillisecondi;
            long diffMinutesEvento = differenza_tra_date / (60 * 1000);
            // Row index of the event start: 10:00 on an 08:00 grid is 120 minutes in, which is row
            // 4 at delta 30.
            int posizioneBox = Math.round(diffMinutesEvento / delta);
            RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

            params2.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            // The +3 on the top margin and the -6 on the height inset the card 3 px inside its
            // rows; the row-4 example gets topMargin 4h + h/2 + 3 and height 4h - 6.
            params2.topMargin = posizioneBox * cell_heigth + cell_heigth / 2+3;
            params2.leftMargin = cell_width+2;
            params2.rightMargin = cell_width+2;
            params2.height = numero_celle * cell_heigth-6;
            View v = getLayoutInflater().inflate(R.layout.card_grid, null);
            v.setLayoutParams(params2);
            v.setPadding(8, 8, 8, 8);
            v.setClickable(true);
            // Host events are grey and show no title.
            v.findViewById(R.id.card_view).setBackgroundColor(Color.GRAY);
            TextView titolo = v.findViewById(R.id.titolo_text);
            titolo.setVisibility(View.GONE);
            rl.addView(v);

        }


        // Bookings saved on the device. Only those for this room whose start is no later than the
        // grid end are drawn.
        for (Entries evento : Store.loadEntries(getActivity())) {
            long durataMillisecondi = (evento.end_time - evento.start_time) * 1000;
            long durataMinuti = durataMillisecondi / (60 * 1000);
            int numero_celle = Math.round(durataMinuti / delta);

            long datEvento = evento.start_time * 1000;

            long differenza_tra_date = datEvento - inizioMillisecondi;
            long diffMinutesEvento = differenza_tra_date / (60 * 1000);
            // differenza_tra_date is the booking start's offset from the grid start in ms; diff is
            // the grid length in ms.
            if (differenza_tra_date <= diff && evento.room_id == room.getId() ) {
                int posizioneBox = Math.round(diffMinutesEvento / delta);
                RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

                params2.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                params2.topMargin = posizioneBox * cell_heigth + cell_heigth / 2+3;
                params2.leftMargin = cell_width+2;
                params2.rightMargin = cell_width+2;
                params2.height = numero_celle * cell_heigth-6;
                View v = getLayoutInflater().inflate(R.layout.card_grid, null);
                v.setLayoutParams(params2);
                v.setPadding(8, 8, 8, 8);
                // Stored bookings are drawn green at half opacity, with their status as the title.
                v.findViewById(R.id.card_view).setBackgroundColor(Color.GREEN);
                v.findViewById(R.id.card_view).setAlpha(0.5f);
                v.setClickable(true);
                TextView titolo = v.findViewById(R.id.titolo_text);
                // The raw status is set first; the two known codes are then replaced by string
                // resources, and any other status stays as stored.
                titolo.setText(evento.status);
                if (evento.status.equals("DA_CONFERMARE"))
                    titolo.setText(R.string.da_confermare);
                else if(evento.status.equals("CONFERMATA"))
                    titolo.setText(R.string.confermata);
                rl.addView(v);
            }

        }
            // Grey half-row band placed after the last slot, closing the grid below the final
            // label.
            RelativeLayout.LayoutParams params3 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

            params3.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            params3.topMargin = numero_elementi*cell_heigth  + cell_heigth / 2;
            params3.leftMargin = cell_width+1;
            params3.rightMargin = cell_width+1;
            params3.height = cell_heigth / 2;
            view2.setLayoutParams(params3);
            view2.setBackgroundColor(Color.parseColor("#CCCCCC"));
            rl.addView(view2);



        return rootView;
    }

    @Override
    public void onResume() {
        // When the shared Common.state is null, the host activity is recreated before resuming.
        if (Common.state == null){
            getActivity().recreate();
        }

        super.onResume();
    }

    /**
     * Calendar.add rolls over midnight, so 23:30 plus one hour gives 00:30 of the next day.
     */
    public Date addHoursToJavaUtilDate(Date date, int hours) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.add(Calendar.HOUR_OF_DAY, hours);
        return calendar.getTime();
    }


    /**
     * Posts one booking for room. Only the day of data_inizio is sent, plus the two clock times,
     * so both instants are treated as falling on that day. tipo, tipologia and utenteNome are sent
     * as "tipo", "nome" and "admin_notes".
     */
    public void CallAddPrenotazione(Date data_inizio, Date data_fine, Room room, int tipo, String tipologia, String utenteNome) {
        final JSONObject js = new JSONObject();
        // Matricola saved in the private preferences file named after the package; an empty result
        // falls back to the logged-in user.
        String matricola = getActivity().getSharedPreferences(getActivity().getApplicationContext().getPackageName(), Activity.MODE_PRIVATE).getString("Matricola", "");
        if (matricola.equals(""))
            matricola = ul.getMatricola();

        // The day is sent as dd-MM-yy and the times as HH:mm:ss, e.g. 10:00:00.
        SimpleDateFormat dataSenzaOrario = new SimpleDateFormat("dd-MM-yy");
        SimpleDateFormat dataSoloOrario = new SimpleDateFormat("HH:mm:ss");



        try {
            js.put("matricola", matricola);
            js.put("gruppo", Common.active_directory);
            js.put("giorno", dataSenzaOrario.format(data_inizio));
            js.put("tipo", tipo);
            js.put("nome", tipologia);
            js.put("aula", room.getId());
            js.put("ora_inizio", dataSoloOrario.format(data_inizio));
            js.put("ora_fine", dataSoloOrario.format(data_fine));
            js.put("admin_notes", utenteNome);

        } catch (JSONException e) {
            // A JSONException is only printed; the request is still sent with whatever fields were
            // put before the failure.
            e.printStackTrace();
        }




        // The request is built with a null JSON object, so this string is what getBody below
        // actually sends.
        final String requestBody = js.toString();
        final String auth = "YOUR_USERNAME" + ":" + "YOUR_PASSWORD";
        final String encodedAuth = "Basic " + Base64.encodeToString(auth.getBytes(), Base64.NO_WRAP);
        Log.d("VOLLEY", getString(R.string.url_easyroom_booking) + "ws_app_nuova_prenotazione.php");
        final JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.POST, getString(R.string.url_easyroom_booking) + "ws_app_nuova_prenotazione.php", null, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                Log.i("Response", String.valueOf(response));
                // The screen was left while waiting: nothing is shown, but a booking made still
                // renews the bookings list.
                if (getActivity() == null) {
                    if ("success".equals(response.optString("result")))
                        Common.timestamp_entries=0;
                    return;
                }

                Intent intent = new Intent(getActivity(), ActivityHome.class);
                try {
                    // A "success" result zeroes Common.timestamp_entries and opens ActivityHome
                    // with a confirmation extra. An "error" result shows the server's error_type.
                    // Any other result does nothing.
                    if (response.getString("result").equals("success")) {
                        Common.timestamp_entries=0;
                        intent.putExtra("Prenotazione_risucita","Prenotazione riuscita");
                        startActivity(intent);
                    } else if (response.getString("result").equals("error")) {
                        AlertDialog.Builder adb = new AlertDialog.Builder(getContext());
                        adb.setTitle(R.string.errore);
                        adb.setMessage(response.getString("error_type"));
                        adb.show();
                    }
                } catch (JSONException e) {
                    // Reached when "result", or "error_type" on an error, is missing from the
                    // response; a generic data-error dialog is shown.
                    VolleyLog.e("Error: ", e.getMessage());

                    AlertDialog.Builder adb = new AlertDialog.Builder(getContext());
                    adb.setTitle(R.string.errore);
                    adb.setMessage(R.string.erroreDati);
                    adb.show();
                }


            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                VolleyLog.e("Error: ", error.getMessage());
                // No dialog is shown once the fragment has lost its activity, since there would be
                // no context to build it with.
                if (getActivity() == null)
                    return;

                AlertDialog.Builder adb = new AlertDialog.Builder(getContext());
                adb.setTitle(R.string.errore);
                adb.setMessage(R.string.erroreConnessione);
                adb.show();
            }
        }) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headerMap = new HashMap<String, String>();
                headerMap.put("Content-Type", "application/json");

                headerMap.put("Authorization", encodedAuth);
                return headerMap;
            }


            @Override
            public byte[] getBody() {
                try {
                    // UTF-8 bytes of the JSON built above.
                    return requestBody == null ? null : requestBody.getBytes("utf-8");
                } catch (UnsupportedEncodingException uee) {
                    VolleyLog.wtf("Unsupported Encoding while trying to get the bytes of %s using %s", requestBody, "utf-8");
                    return null;
                }
            }



        };
        // Each attempt gets 100 s, with Volley's default retry count and backoff multiplier.
        int socketTimeout = 100000;//100 secondi
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        jsObjRequest.setRetryPolicy(policy);
        // A new request queue is created for every booking sent.
        Volley.newRequestQueue(getActivity()).add(jsObjRequest);

    }

    /**
     * Builds the booking-request dialog for a tapped slot, reading d and room from the enclosing
     * fragment.
     */
    public class ViewMakeRichiesta {


        /**
         * orario is the slot start as HH:mm. It is joined with d to form the request start, and
         * the end is set one hour later.
         */
        public void showDialog(Activity activity, String orario) {
            final Dialog dialog = new Dialog(activity);
            SimpleDateFormat sdf2 = new SimpleDateFormat("HH:mm");
            SimpleDateFormat mdformat = new SimpleDateFormat("dd MMMM yyyy HH:mm");



            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setCancelable(false);
            dialog.setContentView(R.layout.form_add_entry);
            dialog.setCanceledOnTouchOutside(true);
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            DateFormat dateFormat = new SimpleDateFormat("dd MMMM yyyy");


            Date inizio,fine;

            // If parsing fails, the labels and the confirm button are left unset, but Cancel is
            // still wired and the dialog is still shown.
            try {
                // The day of d plus the slot time, e.g. 10:30, parses to 10:30 on that day, giving
                // an end of 11:30.
                inizio = mdformat.parse(dateFormat.format(d)+" " + orario);
                fine = addHoursToJavaUtilDate(inizio,1);
                TextView tGiorno = dialog.findViewById(R.id.giorno);
                tGiorno.setText("Giorno: "+dateFormat.format(d));
                TextView tInizio = dialog.findViewById(R.id.ora_inizio);
                tInizio.setText("Ora inizio: "+orario);
                Button regolamento = dialog.findViewById(R.id.accetta1);
                regolamento.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Opens the rules page at R.string.url_regolamento_aule in whatever app
                        // handles the link.
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(getString(R.string.url_regolamento_aule)));
                        startActivity(intent);


                    }
                });
                TextView tFine = dialog.findViewById(R.id.ora_fine);
                tFine.setText("Ora fine: "+sdf2.format(fine));
                Button btnConf = dialog.findViewById(R.id.button_conferma);
                btnConf.setOnClickListener(new View.OnClickListener(){
                    public void onClick(View v) {
                        CheckBox check1 = dialog.findViewById(R.id.check_1);
                        CheckBox check2 = dialog.findViewById(R.id.check_2);
                        // Both checkboxes must be ticked to send the request. Otherwise an alert
                        // with a title and an empty message appears, and the form stays open.
                        if(check1.isChecked()&&check2.isChecked() ){
                            // 14 and the two strings are passed through unchanged as tipo, nome
                            // and admin_notes.
                            CallAddPrenotazione(inizio,fine,room,14,"Prenotazione da app","Prenotazione di "+Common.nome_completo);
                            dialog.dismiss();
                        }else{
                            AlertDialog.Builder adb = new AlertDialog.Builder(getActivity());
                            adb.setTitle(R.string.alert_title);
                            adb.setMessage("");
                            final AlertDialog ad = adb.create();
                            ad.show();
                        }
                    }
                });



            } catch (Exception e) {
            }


            Button btnAnnulla = dialog.findViewById(R.id.button_annulla);
            btnAnnulla.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });

            dialog.show();
        }


    }



}
