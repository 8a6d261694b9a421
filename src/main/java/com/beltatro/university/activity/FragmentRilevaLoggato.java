/*
 * Lets a logged-in user register attendance by sending an identifier, a lesson code and an
 * optional seat number. The identifier is the user's fiscal code or matricola, chosen by app name.
 * The code is typed by hand or filled by the QR flow: onClickQRCode opens the scanner with request
 * 98, onActivityResult decodes the Base64 text, and getCurrentNetworkTime reports to listener,
 * which writes the code into the form. The confirm button checks the seat with checkPosto, calls
 * startDialog, copies the form fields into the matching fields, and runs LoadDataTask. That task
 * calls ThreadFeedbackRegistration and ends in dataLoaded, which shows the response held in
 * Common.feedback. progressDialog is shared by startDialog, listener and dataLoaded.
 */
package com.beltatro.university.activity;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyLog;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.vision.barcode.Barcode;
import com.beltatro.university.Common;
import com.beltatro.university.R;
import com.beltatro.university.model.UtenteLoggato;
import com.beltatro.university.qrCode.BarcodeCaptureActivity;
import com.beltatro.university.store.Store;
import com.beltatro.university.synchronization.ThreadFeedbackRegistration;
import com.beltatro.university.synchronization.getCurrentNetworkTime;

import java.util.UUID;

public class FragmentRilevaLoggato extends Fragment {

    /**
     * Set from the logged-in user in onCreateView, then overwritten from form_matricola when the
     * user confirms; it is the identifier sent by LoadDataTask.
     */
    private String matricola;
    private String codice;
    private String posto;
    /**
     * Device identifier kept in preferences under "ID_unico"; it is created once as a random UUID
     * and reused on later launches.
     */
    private String id_unico;
    private double latitudine;
    private double longitudine;
    // variabili
    private TextView form_matricola;
    private EditText form_codice;
    private EditText form_posto;
    private Button button;
    private LoadDataTask task;
    private String provider_gps;
    private String provider_network;
    private ProgressDialog progressDialog;
    /**
     * Seat length that checkPosto requires. It stays 0 unless the app is OrariUniPD, where it is
     * 3, and 0 accepts a seat of any length.
     */
    private int char_posti;
    /**
     * Read from the R.bool.con_posto resource; when false the seat views are hidden and both the
     * confirm and QR paths skip checkPosto.
     */
    private boolean con_posto;
    private Switch aSwitch;
    private LinearLayout ll_posto;
    private TextView text_posto;
    private UtenteLoggato ul;
    private LinearLayout l_posto;
    private TextView button_logout;

    private TextView text_privacy;

    /**
     * Receives the result of the getCurrentNetworkTime task started in onActivityResult. Both
     * callbacks dismiss progressDialog without a null check, so startDialog must have run before
     * that task is executed.
     */
    private getCurrentNetworkTime.OnTaskCompleted listener = new getCurrentNetworkTime.OnTaskCompleted() {

        @Override
        public void onTaskCompleted(String result) {
            // On success the returned text becomes the lesson code; it is sent only when the user
            // presses confirm.
            form_codice.setText(result);
            progressDialog.dismiss();

        }

        @Override
        public void onTaskFailure(String result) {
            progressDialog.dismiss();

            // On failure the message is shown in the shared custom dialog, and tapping its layout
            // closes it.
            final Dialog dialog = new Dialog(getActivity());
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.custom_dialog);
            TextView tv = (TextView) dialog.findViewById(R.id.textView_name);
            tv.setText(result);
            RelativeLayout ll = (RelativeLayout) dialog.findViewById(R.id.rel_layout);
            ll.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            dialog.show();

        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.view_rileva, container, false);

        form_matricola = (TextView) view.findViewById(R.id.form_matricola);
        form_codice = (EditText) view.findViewById(R.id.form_codice);

        con_posto = getResources().getBoolean(R.bool.con_posto);
        aSwitch = (Switch)view.findViewById(R.id.switch1);
        ll_posto = (LinearLayout)view.findViewById(R.id.layout_labelPosto);
        l_posto=(LinearLayout)view.findViewById(R.id.layout_Posto);
        // recupero link di preferences
        
        SharedPreferences prefs = getActivity().getSharedPreferences(getActivity().getApplicationContext().getPackageName(), Context.MODE_PRIVATE);

        // The fresh UUID is only the fallback; because it is written back straight away, later
        // calls read the same stored value.
        id_unico = prefs.getString("ID_unico", UUID.randomUUID().toString()); // id_unico
        // salvo le variabili in memoria
        SharedPreferences.Editor editor = prefs.edit();

        editor.putString("ID_unico", id_unico);
        editor.apply();

        // Common.utenteLoggato is dereferenced below without a check, so this fragment must only
        // be shown while a user is logged in.
        ul=Common.utenteLoggato;

        // UniCa Easy identifies the user by fiscal code; every other app uses the matricola.
        if(getResources().getString(R.string.app_name).equals("UniCa Easy")){

            matricola = ul.getCodiceFiscale();

        }else {
            matricola = ul.getMatricola();
        }

        posto ="";

        form_matricola.setText(matricola);
        
        
        // OrariUniPD relabels the identifier field and requires 3-character seats.
        if (this.getActivity().getResources().getString(R.string.app_name).equals("OrariUniPD")) {
            TextView matricolaText = (TextView) view.findViewById(R.id.Matricola);
            matricolaText.setText(getString(R.string.Insert_codice_fiscale));
            char_posti = 3;

        }

        form_posto = (EditText) view.findViewById(R.id.form_posto);
        text_posto =(TextView)view.findViewById(R.id.Posto);
        text_privacy =(TextView)view.findViewById(R.id.privacy_message);
        if (this.getActivity().getResources().getString(R.string.app_name).equals("UERClass")) {
            text_privacy.setVisibility(View.GONE);
        }

        if (con_posto) {
            l_posto.setVisibility(View.VISIBLE);
            form_posto.setVisibility(View.VISIBLE);
            text_posto.setVisibility(View.VISIBLE);

            //ripsonderà un messsaggio custom
            if (this.getActivity().getResources().getString(R.string.app_name).equals("UniCa Easy")) {
                TextView matricolaText = (TextView) view.findViewById(R.id.Matricola);
                matricolaText.setText(getString(R.string.Insert_codice_fiscale));
                text_posto.setText("Inserisci il numero del posto a sedere");

            }
            // Whenever the seat field is shown, the privacy message is hidden as well, overriding
            // the UERClass check above.
            text_privacy.setVisibility(View.GONE);
        } else {
            form_posto.setVisibility(View.GONE);
            text_posto.setVisibility(View.GONE);
            l_posto.setVisibility(View.GONE);
        }
        //visualizza slider
        if (this.getActivity().getResources().getString(R.string.app_name).equals("OrariUniPD")) {
        }else{
            // The online/in-person switch row stays visible only in OrariUniPD.
            LinearLayout l_switch = (LinearLayout)view.findViewById(R.id.layout_switch1);
            l_switch.setVisibility(View.GONE);
        }

        button_logout=(TextView)view.findViewById(R.id.button_logout);

        // Logout clears the session fields in Common and the stored user, wipes WebView cache and
        // cookies, switches preferences to guest mode, then replaces this fragment with the
        // registration screen.
        button_logout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Common.userId = null;
                Common.matricola = null;
                Common.utenteLoggato = null;

                Store.storeUtente(null, getActivity());

                Common.credenziali = null;

                // svuota cache e cookie della WebView
                WebView myWebView = new WebView(getActivity());
                myWebView.clearCache(true);
                CookieManager cookieManager = CookieManager.getInstance();
                // removeAllCookies exists from API 21; older devices use the deprecated
                // synchronous removeAllCookie.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    cookieManager.removeAllCookies(new ValueCallback<Boolean>() {
                        @Override
                        public void onReceiveValue(Boolean value) {

                        }
                    });
                } else {
                    cookieManager.removeAllCookie();
                }
                SharedPreferences preferenze = getActivity().getSharedPreferences(getActivity().getApplicationContext().getPackageName(), Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = preferenze.edit();
                editor.putString("Modalita", "Ospite");
                editor.remove("Credenziali");
                editor.remove("UserId");
                editor.putString("MatricolaBadge", "");

                editor.apply();

                // dataLoaded shows whatever is in Common.feedback; if it is null, the exception is
                // swallowed and no dialog appears.
                dataLoaded();

                // ritorna al fragment Registrazione passando la modalita ad ospite
                ActivityFormRegistrazioneOld registrazioneOld = new ActivityFormRegistrazioneOld();
                FragmentManager fragmentManager = getFragmentManager();
                // Popping the whole back stack means the Back key cannot return to this logged-in
                // screen after logout.
                fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                fragmentManager.beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE).replace(R.id.fragment_container, registrazioneOld).commit();

            }});
        button_logout.setVisibility(View.GONE);

        
        
        button = (Button) view.findViewById(R.id.button_conferma);

        button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {

                // The seat is validated before anything is sent. The field values are copied only
                // after the dialog opens, and LoadDataTask reads these copies from its background
                // thread.
                if (!con_posto || checkPosto()) {
                    startDialog();
                    matricola = form_matricola.getText().toString();
                    codice = form_codice.getText().toString();
                    posto = form_posto.getText().toString();
                    // istanzio il thread per il caricamento dati
                    task = new LoadDataTask();
                    task.execute((Void[]) null);
                } else {
                    OpenAlertCompleta();
                }
            }
        });

        ImageView qrcode = (ImageView) view.findViewById(R.id.qrcode);
        // SRC_ATOP tints the QR icon's opaque pixels with the main colour.
        qrcode.setColorFilter(getActivity().getResources().getColor(R.color.main), PorterDuff.Mode.SRC_ATOP);
        qrcode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onClickQRCode();
            }
        });

        aSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Choosing online hides the seat row and fills the seat with "XXX". With
                // char_posti at 3 in OrariUniPD, that 3-character value makes checkPosto return
                // true, so no seat prompt appears.
                if (isChecked){
                    //operation to do the switch selected
                    ll_posto.setVisibility(View.GONE);
                    form_posto.setText("XXX");
                    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(getActivity());
                    builder.setMessage(getString(R.string.selezionato_online));
                    builder.create().show();
                }else{
                    //operation to do the switch unselected
                    ll_posto.setVisibility(View.VISIBLE);
                    form_posto.setText("");
                }


            }
        });
        return view;
    }

    private void startDialog() {
        // ProgressDialog.show already displays the dialog. Making it non-cancelable keeps it up
        // until listener or dataLoaded dismisses it.
        progressDialog = ProgressDialog.show(getActivity(), "", getString(R.string.attendere2));
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Dismisses any progress dialog and shows Common.feedback's "message". The ok icon appears
     * only when "result" equals "ok", otherwise the layout's default image stays. Any exception,
     * such as feedback being null, is ignored, so nothing is shown.
     */
    private void dataLoaded() {
        try {
            if (progressDialog != null)
                progressDialog.dismiss();

            final Dialog dialog = new Dialog(getActivity());
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.custom_dialog);
            TextView tv = (TextView) dialog.findViewById(R.id.textView_name);
            tv.setText(Common.feedback.get("message").toString());
            ImageView iv = (ImageView) dialog.findViewById(R.id.imageView1);
            if (Common.feedback.get("result").toString().equals("ok")) {
                iv.setImageResource(R.drawable.ok);
            }
            RelativeLayout ll = (RelativeLayout) dialog.findViewById(R.id.rel_layout);
            ll.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            dialog.show();

        } catch (Exception e) {
        }

    }

    /**
     * Sends the registration off the UI thread and reports the outcome through dataLoaded.
     */
    private class LoadDataTask extends AsyncTask<Void, Void, Boolean> {

        private boolean working = false;


        @Override
        protected Boolean doInBackground(Void... arg0) {
            // getActivity is read on the worker thread. It is used to store the matricola that was
            // submitted, so the next launch can find it.
            Context context = getActivity();
            SharedPreferences prefs = context.getSharedPreferences(context.getApplicationContext().getPackageName(), Context.MODE_PRIVATE);
            SharedPreferences.Editor edit = prefs.edit();

            // salvo la matricola
            edit.putString("Matricola", matricola);
            edit.apply();

            // The position is whatever Common held when the task started running.
            latitudine = Common.latitudine;
            longitudine = Common.longitudine;
            working = true;

            if(aSwitch.isSelected()){
                posto = "XXX";
            }

            // Clearing the shared feedback first stops dataLoaded from showing the previous
            // attempt's response if this one produces none.
            Common.feedback = null;
            ThreadFeedbackRegistration registration;

            registration = new ThreadFeedbackRegistration(getActivity().getApplicationContext(), matricola, codice, latitudine, longitudine, id_unico, posto);

            Boolean registrationResult = false;
            try {
                // Any exception from the registration call counts as a failed attempt rather than
                // ending the task.
                registrationResult = registration.execute();
            } catch (Exception e1) {
                registrationResult = false;
            }
            return registrationResult;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            working = false;
            // The fragment may have left its activity while the task ran.
            if (getActivity() == null)
                return;
            // A failure shows a toast, but dataLoaded still runs afterwards to close the progress
            // dialog and show any feedback the server did return.
            if (!success) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getActivity(), R.string.update_error, Toast.LENGTH_SHORT).show();
                    }
                });

            }
            dataLoaded();
        }

        /**
         * Reports true only while doInBackground is between reading the location and
         * onPostExecute.
         */
        protected boolean isWorking() {
            return working;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 98 is the request code used in onClickQRCode; any other request goes to the superclass.
        if (requestCode == 98) {
            if (resultCode == CommonStatusCodes.SUCCESS) {
                if (data != null) {
                    // BarcodeCaptureActivity returns the scan under the "Barcode" extra.
                    Barcode barcode = data.getParcelableExtra("Barcode");

                    long quarter_hour = Common.timestamp / 1200000L;

                    Log.d(VolleyLog.TAG, "Barcode read: " + barcode.displayValue);
                    byte[] base64Encoded;
                    try {
                        // Base64.DEFAULT accepts line breaks and padding in the scanned text;
                        // malformed input throws IllegalArgumentException.
                        base64Encoded = Base64.decode(barcode.displayValue, Base64.DEFAULT);
                    } catch (IllegalArgumentException e) {
                        // A code that is not Base64 is not a lesson's QR code.
                        Log.d(VolleyLog.TAG, "Barcode is not a lesson code");
                        return;
                    }
                    // The bytes are turned into text with the platform default charset.
                    String decoded_qrcode = new String(base64Encoded);
                    // The decoded QR text is "code-time": the listener gets the code once the
                    // time is checked against network time (same slot of granularita seconds).
                    startDialog();
                    new getCurrentNetworkTime(listener, decoded_qrcode).execute(getString(R.string.ntp_server));

                } else {
                    Log.d(VolleyLog.TAG, "No barcode captured, intent data is null");
                }
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * The seat is checked before the scanner opens, so a scanned code is never left waiting for a
     * missing seat.
     */
    public void onClickQRCode() {
        boolean c_posto = checkPosto();

        if (!con_posto || c_posto) {

            Intent intent = new Intent(this.getActivity(), BarcodeCaptureActivity.class);
            intent.putExtra("AutoFocus", true);
            intent.putExtra("UseFlash", false);

            // The result comes back through onActivityResult with request code 98.
            startActivityForResult(intent, 98);

        } else {
            OpenAlertCompleta();
        }
    }

    /**
     * For UniCa Easy a seat of 1 to 5 characters passes, so "12" is true and "" is false.
     * Elsewhere the length must equal char_posti, unless char_posti is 0: in OrariUniPD "12" fails
     * and "A12" passes.
     */
    public boolean checkPosto() {
        // This local posto shadows the field and reads the live text, not the value copied at
        // confirm.
        String posto = form_posto.getText().toString();


        if(this.getActivity().getResources().getString(R.string.app_name).equals("UniCa Easy")){

            if((posto.length()>=1)&&(posto.length()<=5))
                return true;
            else
                return false;
        }else{

            if (posto.length() == char_posti || char_posti == 0) {
                return true;
            } else {
                return false;
            }
        }

    }

    /**
     * Warns that a seat number is required. UniCa Easy gets a general wording because its seats
     * are 1 to 5 characters rather than a fixed length.
     */
    public void OpenAlertCompleta() {

        String messaggio_posto ="";

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        messaggio_posto =getString(R.string.numero_posto_required);

        if(this.getActivity().getResources().getString(R.string.app_name).equals("UniCa Easy")){

            messaggio_posto =getString(R.string.numero_posto_required_general);

        }

        builder.setMessage(messaggio_posto)
                .setTitle("Attenzione");

        AlertDialog a = builder.create();
        a.show();

    }


}
