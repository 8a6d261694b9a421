/*
 * Records a student's attendance at a lesson without a login. The student number typed in the form
 * is saved on each submit and prefilled next time, and a device id is created once and kept in the
 * app's shared preferences. The lesson code is either typed or taken from a scanned QR code, whose
 * decoded text goes with an NTP server address to getCurrentNetworkTime, and the result fills the
 * code field. Confirm runs RegistraTask in the background, and its outcome, read from
 * Common.feedback, is shown in a custom dialog or, on failure, in a toast.
 */
package com.beltatro.university.activity;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.beltatro.university.Common;
import com.beltatro.university.R;
import com.beltatro.university.qrCode.BarcodeCaptureActivity;
import com.beltatro.university.synchronization.ThreadFeedbackRegistration;
import com.beltatro.university.synchronization.getCurrentNetworkTime;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.vision.barcode.Barcode;

import java.util.UUID;

/**
 * Rilevazione della presenza senza login: la matricola si scrive nel modulo (ricordata fra un
 * uso e l'altro), poi codice della lezione (scritto o letto dal QR) ed eventuale posto.
 */
public class ActivityFormRegistrazioneOld extends Fragment {

    private EditText form_matricola;
    private EditText form_codice;
    private EditText form_posto;
    /**
     * Device id sent with every registration; generated once and then always read back from the
     * preferences.
     */
    private String id_unico;
    private ProgressDialog progressDialog;

    /**
     * Callback of the network time check started in onActivityResult; both outcomes close the
     * progress dialog opened just before that check.
     */
    private getCurrentNetworkTime.OnTaskCompleted listener = new getCurrentNetworkTime.OnTaskCompleted() {
        @Override
        public void onTaskCompleted(String result) {
            // The returned text becomes the lesson code and is sent like a typed one when Confirm
            // is pressed.
            form_codice.setText(result);
            progressDialog.dismiss();
        }

        @Override
        public void onTaskFailure(String message) {
            progressDialog.dismiss();
            mostraMessaggio(message, false);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.view_rileva_old, container, false);
        ((ActivityHome) getActivity()).getSupportActionBar().setTitle(getResources().getString(R.string.menu_rileva_presenza));

        SharedPreferences prefs = getActivity().getSharedPreferences(getActivity().getApplicationContext().getPackageName(), Context.MODE_PRIVATE);
        // The random UUID is only a default: once a value is stored under ID_unico it is returned
        // on every later call, and writing it back keeps that first value.
        id_unico = prefs.getString("ID_unico", UUID.randomUUID().toString());
        prefs.edit().putString("ID_unico", id_unico).apply();

        form_matricola = (EditText) view.findViewById(R.id.form_matricola);
        // Prefilled with the number saved by the last RegistraTask; empty on first use.
        form_matricola.setText(prefs.getString("Matricola", ""));
        form_codice = (EditText) view.findViewById(R.id.form_codice);
        form_posto = (EditText) view.findViewById(R.id.form_posto);

        // The switch block is always hidden here; con_posto then decides whether the seat field or
        // the privacy message is shown, never both.
        view.findViewById(R.id.layout_switch1).setVisibility(View.GONE);
        if (getResources().getBoolean(R.bool.con_posto))
            view.findViewById(R.id.privacy_message).setVisibility(View.GONE);
        else
            view.findViewById(R.id.layout_Posto).setVisibility(View.GONE);

        view.findViewById(R.id.button_conferma).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opened before the task so onPostExecute can dismiss it; the field values are
                // read at the moment of the tap and the task keeps only the application context.
                progressDialog = ProgressDialog.show(getActivity(), "", getString(R.string.attendere2));
                new RegistraTask(getActivity().getApplicationContext(), form_matricola.getText().toString(),
                        form_codice.getText().toString(), form_posto.getText().toString()).execute();
            }
        });

        view.findViewById(R.id.qrcode).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), BarcodeCaptureActivity.class);
                intent.putExtra("AutoFocus", true);
                intent.putExtra("UseFlash", false);
                // 98 is the request code that onActivityResult checks to recognise this scan's
                // result.
                startActivityForResult(intent, 98);
            }
        });
        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful scan with data is handled; any other result, including a cancelled
        // scan or another request code, goes to the superclass.
        if (requestCode == 98 && resultCode == CommonStatusCodes.SUCCESS && data != null) {
            Barcode barcode = data.getParcelableExtra("Barcode");
            // Il QR porta Base64("codice-istante"): l'istante si controlla sull'ora di rete.
            String decodificato;
            try {
                decodificato = new String(Base64.decode(barcode.displayValue, Base64.DEFAULT));
            } catch (IllegalArgumentException e) {
                // Un codice che non è Base64 non è il QR di una lezione.
                return;
            }
            progressDialog = ProgressDialog.show(getActivity(), "", getString(R.string.attendere2));
            new getCurrentNetworkTime(listener, decodificato).execute(getString(R.string.ntp_server));
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Tapping the dialog body closes it; the ok icon is set only when ok is true, otherwise the
     * layout's own image stays.
     */
    private void mostraMessaggio(String messaggio, boolean ok) {
        final Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.custom_dialog);
        ((TextView) dialog.findViewById(R.id.textView_name)).setText(messaggio);
        if (ok)
            ((ImageView) dialog.findViewById(R.id.imageView1)).setImageResource(R.drawable.ok);
        ((RelativeLayout) dialog.findViewById(R.id.rel_layout)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Copies the field values in the constructor, so later edits to the form don't change a
     * running request.
     */
    private class RegistraTask extends AsyncTask<Void, Void, Boolean> {

        private final Context context;
        private final String matricola, codice, posto;

        RegistraTask(Context context, String matricola, String codice, String posto) {
            this.context = context;
            this.matricola = matricola;
            this.codice = codice;
            this.posto = posto;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // Saved before the call, so the number is remembered even when registration fails.
            context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE)
                    .edit().putString("Matricola", matricola).apply();
            // Cleared first so a feedback left from an earlier attempt can't be shown as this
            // one's result.
            Common.feedback = null;
            try {
                return new ThreadFeedbackRegistration(context, matricola, codice, Common.latitudine,
                        Common.longitudine, id_unico, posto).execute();
            } catch (Exception e) {
                // Any exception counts as failure and is handled like a false result in
                // onPostExecute.
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean success) {
            progressDialog.dismiss();
            // The progress dialog is closed first; if the fragment is no longer attached there is
            // no activity to show a message on.
            if (getActivity() == null)
                return;
            if (!success || Common.feedback == null) {
                Toast.makeText(getActivity(), R.string.update_error, Toast.LENGTH_SHORT).show();
                return;
            }
            // The ok icon appears only when result is exactly "ok"; a missing key gives an empty
            // string and the plain icon.
            mostraMessaggio(Common.feedback.optString("message"), "ok".equals(Common.feedback.optString("result")));
        }
    }
}
