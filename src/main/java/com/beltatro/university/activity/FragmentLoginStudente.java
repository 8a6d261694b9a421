/*
 * Runs the student login screen in one of two forms, picked by the login_badge string resource.
 * The first is a native username/password form that hands the credentials to ActivityTryLoginEsse3
 * and waits for its result under request code 101. The second is a WebView that loads login_url
 * and reads the signed-in user from URLs it visits: a user query parameter, an access token in the
 * URL fragment, or an OAuth fragment parsed on a background task. Both forms gate entry behind two
 * consent checkboxes whose linked documents come from the LinkP1 and LinkP2 preferences. Every
 * success path writes Modalita=Studente to the package-named preferences and calls
 * ReturnWithResult("Studente"), so the hosting activity must be an ActivityLoginAll.
 */
package com.beltatro.university.activity;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.beltatro.university.Common;
import com.beltatro.university.R;
import com.beltatro.university.model.UtenteLoggato;
import com.beltatro.university.store.Store;

import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class FragmentLoginStudente extends Fragment {

    /**
     * Credential inputs and the failed-login banner are bound only in the native form; in the
     * WebView form they stay null.
     */
    EditText username;
    EditText password;
    /**
     * Consent boxes: the first is for the privacy notice, the second for the access rules; login
     * in either form needs both checked unless a branch below says otherwise.
     */
    CheckBox check1;
    CheckBox check2;
    LinearLayout failed;
    /**
     * Consent document URLs from preferences; an empty string means that document has no link,
     * which hides its checkbox in the native form.
     */
    String link1;
    String link2;
    boolean second_try;

    /**
     * Empty, so the autocomplete on the username field never has anything to propose.
     */
    String suggestions[] = {};

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The same package-named preferences file is written later with Modalita, MatricolaBadge
        // and the removed credential keys, so reads and writes stay consistent.
        SharedPreferences prefs = getActivity().getSharedPreferences(getActivity().getApplicationContext().getPackageName(),Context.MODE_PRIVATE);
        link1 = prefs.getString("LinkP1","");
        link2 = prefs.getString("LinkP2","");

        // The notice appears only when the app name matches one specific build; it cannot be
        // cancelled by back or outside touch, so the user must press the button.
        if (getContext().getResources().getString(R.string.app_name).equals("EasyUniud")) {
            //Messaggio per green pass
            android.support.v7.app.AlertDialog alertDialog = new android.support.v7.app.AlertDialog.Builder(getActivity()).create();
            String messaggio = "Per accedere alle sedi universitarie e quindi anche per prenotare i posti in Aula, il D.L. 111/21 prevede l’obbligo di possedere ed esibire la certificazione verde \\\"green-pass\\\" per tutti gli studenti e le studentesse. La verifica del rispetto della normativa è affidata al personale delle portinerie che svolgerà controlli a campione. Il mancato rispetto della normativa determina l’impossibilità di svolgere qualsiasi attività in presenza all’interno dell’Ateneo.";
            alertDialog.setMessage(messaggio);
            alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "Accetta",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
            alertDialog.setCanceledOnTouchOutside(false);
            alertDialog.setCancelable(false);
            alertDialog.show();
        }

        // Chooses the native credential form; any other login_badge value falls through to the
        // WebView form further down.
        if (getResources().getString(R.string.login_badge).equals("Esse3")) {
            View v = inflater.inflate(R.layout.fragment_login_studente, container, false);
            username = (EditText) v.findViewById(R.id.input_email);
            password = (EditText) v.findViewById(R.id.input_password);
            failed = (LinearLayout) v.findViewById(R.id.failed);
            if (getContext().getResources().getString(R.string.app_name).equals("IULM Lezioni")) {
                username.setHint("Inserisci la tua mail @studenti.university-three.example");

            }

            check1 = (CheckBox) v.findViewById(R.id.check1);
            check2 = (CheckBox) v.findViewById(R.id.check2);
            // Defaults: privacy unchecked, access rules pre-checked, so with both links present
            // the user only has to tick the privacy box.
            check1.setChecked(false);
            check2.setChecked(true);

            TextView label1 = (TextView) v.findViewById(R.id.label_check1);
            TextView label2 = (TextView) v.findViewById(R.id.label_check2);

            String text1 = "Accetto l'informativa sulla privacy (<a href=\"" + link1 + "\">leggi</a>)";
            String text2 = "Ho letto le norme sugli accessi ai locali (<a href=\"" + link2 + "\">leggi</a>)";

            // An empty link auto-accepts and hides that consent. For example, with LinkP1 missing,
            // check1 becomes checked and invisible, check2 starts checked, and onClickLogin passes
            // its check at once.
            if (link1.equals("")) {
                check1.setChecked(true);
                check1.setVisibility(View.GONE);
                label1.setVisibility(View.GONE);
            }

            if (link2.equals("")) {
                check2.setChecked(true);
                check2.setVisibility(View.GONE);
                label2.setVisibility(View.GONE);
            }

            if (getContext().getResources().getString(R.string.app_name).equals("easyLUM")) {
                TextView t = (TextView) v.findViewById(R.id.testo_top);
                t.setText("Accedi con le tue credenziali Esse3");
            }

            // For this build both consents start unchecked and the access-rules label is replaced
            // by a longer statement pointing at link2, so both must be ticked explicitly.
            if (getContext().getResources().getString(R.string.app_name).equals("Unisalento Prendo Posto OLD")) {
                TextView t = (TextView) v.findViewById(R.id.testo_top);
                t.setText("Utilizza le tue credenziali di Anagrafica Unica");

                text2 = "Dichiaro di aver preso visione e di accettare tutte le indicazioni del documento "
                        + "Informativa per il contenimento e la gestione dell'emergenza epidemiologica COVID-19"
                        + " disponibile al link <a href=\"" + link2 + "\">https://www.university-one.example/covid19-informazioni</a>"
                        + " e di non trovarmi in nessuna delle condizioni ivi previste per rimanere a casa";
                check1.setChecked(false);
                check2.setChecked(false);
            }

            // The flag-taking Html.fromHtml exists from API 24; older devices use the
            // single-argument form, which renders the same anchor tags.
            if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)) {
                label1.setText(Html.fromHtml(text1, Html.FROM_HTML_MODE_COMPACT ));
                label2.setText(Html.fromHtml(text2, Html.FROM_HTML_MODE_COMPACT));
            } else {
                label1.setText(Html.fromHtml(text1));
                label2.setText(Html.fromHtml(text2));
            }

            // LinkMovementMethod makes the anchors in the labels tappable; any exception here is
            // swallowed so the form still shows without clickable links.
            try {
                label1.setMovementMethod(LinkMovementMethod.getInstance());
                label2.setMovementMethod(LinkMovementMethod.getInstance());
            } catch (Exception e) {

            }

            Button b = (Button) v.findViewById(R.id.btn_login);
            b.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onClickLogin();
                }
            });

            // The second button sends the same credentials but flags the attempt as a second
            // login, see onClickSecondLogin.
            Button b2 = (Button) v.findViewById(R.id.btn_login2);
            b2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onClickSecondLogin();
                }
            });

            // Guest access skips both consents and delegates straight to the host activity.
            Button b3 = (Button) v.findViewById(R.id.btn_ospite);
            b3.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ((ActivityLoginAll) getActivity()).returnOspite();
                }
            });

            // Threshold 1 would start suggesting after one typed character, but the empty
            // suggestions array keeps the dropdown empty.
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.select_dialog_item, suggestions);
            AutoCompleteTextView textView = (AutoCompleteTextView) v.findViewById(R.id.input_email);
            textView.setThreshold(1);
            textView.setAdapter(adapter);
            return v;

        }

        // WebView form: the consent panel sits above the browser and is hidden once accepted.
        View v = inflater.inflate(R.layout.activity_login, container, false);

        ScrollView layout_credenziali = (ScrollView) v.findViewById(R.id.layout_credenziali);
        check1 = (CheckBox) v.findViewById(R.id.check1);
        check2 = (CheckBox) v.findViewById(R.id.check2);
        // Same defaults as the native form: privacy unchecked, access rules pre-checked.
        check1.setChecked(false);
        check2.setChecked(true);

        TextView label1 = (TextView) v.findViewById(R.id.label_check1);
        TextView label2 = (TextView) v.findViewById(R.id.label_check2);

        String text1 = "Accetto l'informativa sulla privacy (<a href=\"" + link1 + "\">leggi</a>)";
        String text2 = "Ho letto le norme sugli accessi ai locali (<a href=\"" + link2 + "\">leggi</a>)";

        // With con_posto set, only the privacy text is shown, both checkboxes and the second label
        // are hidden, and the login button skips the checkbox test.
        if (getActivity().getResources().getBoolean(R.bool.con_posto)) {
            text1 = getString(R.string.privacy_unipd) + "<a href=\"" + link1 + "\">Informativa dell'Ateneo Modello.</a>";
            label2.setVisibility(View.GONE);
            check1.setVisibility(View.GONE);
            check2.setVisibility(View.GONE);
        }

        // For this build the privacy box is hidden and pre-checked while the access-rules box
        // starts unchecked, so only the access rules need an explicit tick.
        if (getContext().getResources().getString(R.string.app_name).equals("UNIVR Lezioni")) {
            LinearLayout l = (LinearLayout) v.findViewById(R.id.layout_check_1);
            text1 = "Il trattamento dei dati personali, relativo al presente servizio, sarà improntato ai principi di correttezza, liceità, trasparenza e di tutela della Sua riservatezza (artt. 5 e ss., GDPR). I dati personali da Lei forniti (nome e cognome, matricola, codice fiscale, indirizzo e-mail, prenotazione del posto, accessi effettuati nella sede) saranno trattati dall'Ateneo Campione, quale Titolare del trattamento, per l'erogazione del servizio di prenotazione e di accesso alle aule prenotate. Ulteriori informazioni in merito alle finalità, alle modalità di trattamento e all'esercizio dei diritti (artt. 15-22, GDPR) sono reperibili nelle informative relative al trattamento dei dati personali degli studenti dei corsi di studio dell'Ateneo, consultabili al seguente link: <a href=\"" + link1 + "\">https://www.university-two.example/it/privacy</a>";
            label1.setTextSize(13);
            text2 = "Dichiaro di conoscere e rispettare le norme sull’accesso ai locali (<a href=\"" + link2 + "\">Leggi</a>)";
            check1.setVisibility(View.GONE);
            check1.setChecked(true);
            check2.setChecked(false);
        }

        if (getContext().getResources().getString(R.string.app_name).equals("Unisalento Prendo Posto OLD")) {
            text2 = "Dichiaro di aver preso visione e di accettare tutte le indicazioni del documento "
                    + "Informativa per il contenimento e la gestione dell'emergenza epidemiologica COVID-19"
                    + " disponibile al link <a href=\"" + link2 + "\">https://www.university-one.example/covid19-informazioni</a>"
                    + " e di non trovarmi in nessuna delle condizioni ivi previste per rimanere a casa";
            check1.setChecked(false);
            check2.setChecked(false);
        }

        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)) {
            label1.setText(Html.fromHtml(text1, Html.FROM_HTML_MODE_COMPACT ));
            label2.setText(Html.fromHtml(text2, Html.FROM_HTML_MODE_COMPACT ));
        } else {
            label1.setText(Html.fromHtml(text1));
            label2.setText(Html.fromHtml(text2));
        }

        try {
            label1.setMovementMethod(LinkMovementMethod.getInstance());
            label2.setMovementMethod(LinkMovementMethod.getInstance());
        } catch (Exception e) {

        }

        String url = getResources().getString(R.string.login_url);

        WebView wv = (WebView) v.findViewById(R.id.webview);
        // JavaScript is enabled so the remote login page can run its own scripts.
        wv.getSettings().setJavaScriptEnabled(true);
        wv.setWebViewClient(new WebViewClient() {
            // Every navigation is inspected as it starts, so a redirect carrying the result is
            // caught before its target page loads.
            public void onPageStarted(WebView view, String stringUrl, Bitmap favicon) {
                super.onPageStarted(view, stringUrl, favicon);

                Uri uri = Uri.parse(stringUrl);
                Set<String> k = uri.getQueryParameterNames();


                String fragmentPart = uri.getEncodedFragment();


                // In OAuth mode an error parameter stops loading, and a redirect to the playground
                // address hands the fragment to the background task, which decodes the tokens
                // there.
                if (getResources().getBoolean(R.bool.oauth)) {
                    if (k.contains("error")) {
                        view.stopLoading();
                    } else if (stringUrl.startsWith("https://developers.google.com/oauthplayground")) {
                        view.stopLoading();
                        new CreateIdTokenFromFragmentPartTask().execute(fragmentPart);
                    }
                } else {
                    if (k.contains("error")) {
                        view.stopLoading();
                    } else if (k.contains("user")) {
                        view.stopLoading();
                        SharedPreferences.Editor settings = getActivity().getSharedPreferences(getContext().getPackageName(),Context.MODE_PRIVATE).edit();

                        settings.putString("MatricolaBadge", uri.getQueryParameter("user"));
                        UtenteLoggato utente = new UtenteLoggato();
                        utente.setMatricola(uri.getQueryParameter("user"));
                        Common.utenteLoggato = utente;
                        Store.storeUtente(utente, getContext());

                        settings.putString("Modalita", "Studente");
                        // MatricolaBadge and Modalita are committed together in one apply before
                        // control returns to the host activity.
                        settings.apply();
                        ((ActivityLoginAll) getActivity()).ReturnWithResult("Studente");
                    }
                }

                // Logged on every page start whatever branch ran above, including successful ones.
                Log.e("ContentValues", "urlString doesn't contain code param; can't extract authCode");
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Any certificate error cancels the load, so a page with a bad certificate is
                // never shown.
                handler.cancel();
            }


            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Every link is loaded in this same WebView, so each redirect passes through
                // onPageStarted and doUpdateVisitedHistory instead of opening an external browser.
                view.loadUrl(url);
                return true;
            }

            public void onPageFinished(WebView view, String stringUrl) {
            }

            @Override
            public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
                super.doUpdateVisitedHistory(view, url, isReload);
                //Estrae l'access token dal frammento dell'URL
                String[] divided = url.split("#access_token=");
                if(divided.length == 1) {
                    return;
                }
                String token = divided[1].split("&")[0];
                String[] parts = token.split("\\.");

                String tmp = parts[0];
                byte[] bytes = Base64.decode(tmp,Base64.URL_SAFE);
                String s = new String(bytes);

                // The second dot-separated segment of a JWT is its base64url-encoded JSON payload,
                // which supplies the user fields below.
                tmp = parts[1];
                bytes = Base64.decode(tmp,Base64.URL_SAFE);
                s = new String(bytes);

                try {
                    JSONObject jsonPayload = new JSONObject(s);

                    // optString tolerates missing claims: absent fields become empty, and
                    // matricola falls back to the fiscal code. For example, payload
                    // {"name":"A","fiscalCode":"X"} gives matricola "X" and surname "".
                    String nome = jsonPayload.optString("name", "");
                    String cognome = jsonPayload.optString("surname","");
                    String mail = jsonPayload.optString("mail","");
                    String CF = jsonPayload.optString("fiscalCode","");
                    String matricola = jsonPayload.optString("matricola",CF);
                    String tipo = jsonPayload.optString("user_type", "");
                    UtenteLoggato utente = new UtenteLoggato();
                    utente.setMatricola(matricola);
                    utente.setToken(token);
                    utente.setNome(nome);
                    utente.setCognome(cognome);
                    utente.setCodiceFiscale(CF);
                    utente.setHash();
                    utente.setMail(mail);
                    utente.setActive_directory(tipo);

                    // The user is published both in memory and through Store before the mode is
                    // written and control returns.
                    Common.utenteLoggato = utente;
                    Store.storeUtente(utente, getContext());

                    //Use Shared preferences
                    SharedPreferences.Editor settings = getActivity().getSharedPreferences(getActivity().getApplicationContext().getPackageName(),Context.MODE_PRIVATE).edit();
                    settings.putString("Modalita", "Studente");
                    settings.apply();
                    ((ActivityLoginAll) getActivity()).ReturnWithResult("Studente");

                } catch (JSONException e) {
                    // Nessun utente dal token: il login non è riuscito
                    getActivity().finish();
                }

            }
        });

        // With neither consent link configured, the consent panel is hidden from the start so the
        // WebView login is reachable at once.
        if (link1.equals("") && link2.equals("")) {
            layout_credenziali.setVisibility(View.GONE);
        }

        Button b = (Button) v.findViewById(R.id.btn_login);
        b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Accepting only hides the panel to reveal the WebView; nothing is stored about
                // the consent.
                if ((check1.isChecked() && check2.isChecked()) || (getActivity().getResources().getBoolean(R.bool.con_posto))) {
                    layout_credenziali.setVisibility(View.GONE);
                } else {
                    android.support.v7.app.AlertDialog alertDialog2 = new android.support.v7.app.AlertDialog.Builder(getActivity()).create();
                    String messaggio = "Per accedere è necessario leggere ed accettare l'informativa sulla privacy e le norme sull'accesso ai locali";
                    alertDialog2.setMessage(messaggio);
                    alertDialog2.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                    alertDialog2.show();
                }
            }
        });

        // The first load runs after the client is installed, so the very first page already goes
        // through the callbacks above.
        wv.loadUrl(url);

        return v;
    }

    @Override
    public void onResume() {
        // failed exists only in the native form, so this guard matches the branch in onCreateView
        // that binds it.
        if (getResources().getString(R.string.login_badge).equals("Esse3")) {
            // The banner shows after a failed attempt recorded in Common.failed_login, except in
            // solo_lesson builds.
            if (Common.failed_login && !getResources().getBoolean(R.bool.solo_lesson)) {
                failed.setVisibility(View.VISIBLE);
            } else {
                failed.setVisibility(View.GONE);
            }
        }
        super.onResume();
    }

    /**
     * Opens the url_privacy resource with ACTION_VIEW, so whatever app handles that URL shows it.
     */
    public void urlPrivacy() {
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(getString(R.string.url_privacy)));
        startActivity(i);
    }

    /**
     * Switches to guest mode and drops stored credential keys before letting the host activity
     * handle back navigation.
     */
    public void onClickBack() {
        SharedPreferences.Editor settings = getActivity().getSharedPreferences(getActivity().getApplicationContext().getPackageName(),Context.MODE_PRIVATE).edit();
        settings.putString("Modalita", "Ospite");
        settings.remove("Credenziali");
        settings.remove("UserId");
        settings.apply();
        ((ActivityLoginAll) getActivity()).onBackPressed();
    }

    /**
     * Both consents must be checked; the credentials go to ActivityTryLoginEsse3, and request code
     * 101 is the one onActivityResult waits for.
     */
    public void onClickLogin() {
        if (check1.isChecked() && check2.isChecked()) {
            String id = username.getText().toString();
            String psw = password.getText().toString();
            Intent i = new Intent(getActivity(), ActivityTryLoginEsse3.class);
            i.putExtra("Username", id);
            i.putExtra("Password", psw);
            startActivityForResult(i, 101);
        } else {
            android.support.v7.app.AlertDialog alertDialog2 = new android.support.v7.app.AlertDialog.Builder(getActivity()).create();
            String messaggio = "Per accedere è necessario leggere ed accettare l'informativa sulla privacy e le norme sull'accesso ai locali";
            alertDialog2.setMessage(messaggio);
            // For this build the privacy box is hidden and pre-checked, so the message names only
            // the access rules.
            if (getContext().getResources().getString(R.string.app_name).equals("UNIVR Lezioni")) {
                messaggio = "Per accedere è necessario leggere ed accettare le norme sull'accesso ai locali";
                alertDialog2.setMessage(messaggio);
            }
            alertDialog2.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
            alertDialog2.show();
        }
    }

    /**
     * Same gate and request code as onClickLogin, with an extra second_login=true for the login
     * activity.
     */
    public void onClickSecondLogin() {
        if (check1.isChecked() && check2.isChecked()) {
            String id = username.getText().toString();
            String psw = password.getText().toString();
            Intent i = new Intent(getActivity(), ActivityTryLoginEsse3.class);
            i.putExtra("Username", id);
            i.putExtra("Password", psw);
            i.putExtra("second_login",true);
            startActivityForResult(i, 101);
        } else {
            android.support.v7.app.AlertDialog alertDialog2 = new android.support.v7.app.AlertDialog.Builder(getActivity()).create();
            String messaggio = "Per accedere è necessario leggere ed accettare l'informativa sulla privacy e le norme sull'accesso ai locali";
            alertDialog2.setMessage(messaggio);
            alertDialog2.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
            alertDialog2.show();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only an OK result from the credential activity completes the login; any other result
        // leaves this screen in place so the user can retry.
        if (requestCode == 101 && resultCode == Activity.RESULT_OK) {
                SharedPreferences.Editor settings = getActivity().getSharedPreferences(getActivity().getApplicationContext().getPackageName(),Context.MODE_PRIVATE).edit();
                settings.putString("Modalita", "Studente");
                settings.apply();
                ((ActivityLoginAll) getActivity()).ReturnWithResult("Studente");
        }
    }

    /**
     * Turns the OAuth redirect fragment into a logged-in user away from the main thread. The input
     * looks like "access_token=aaa.bbb.ccc&id_token=...&expires_in=3600".
     */
    private class CreateIdTokenFromFragmentPartTask extends AsyncTask<String, Void, Boolean> {

        @Override
        protected Boolean doInBackground(String... params) {
            String str = params[0];

            Uri.Builder builder = new Uri.Builder();
            // Setting the fragment as an encoded query lets getQueryParameter split it on & and =
            // like a normal query string.
            builder.encodedQuery(str);
            Uri uri = builder.build();

            String access_token = uri.getQueryParameter("access_token");
            String id_token = uri.getQueryParameter("id_token");

            // The access token is a JWT; segment 0 is the header and segment 1 the payload, both
            // base64url-encoded.
            String[] parts = access_token.split("\\.");

            String tmp = parts[0];
            byte[] bytes = Base64.decode(tmp,Base64.URL_SAFE);
            String header = new String(bytes);

            tmp = parts[1];
            bytes = Base64.decode(tmp,Base64.URL_SAFE);
            String s = new String(bytes);

            //Open the Json payload
            try {
                // The header is parsed too, so a header that is not JSON also lands in the catch.
                JSONObject jsonHeader = new JSONObject(header);
                JSONObject jsonPayload = new JSONObject(s);
                //Get data

                String nome = jsonPayload.getString("name");
                // getString throws on missing claims, unlike the optString path in the WebView
                // client: a payload without name, surname, mail or fiscalCode ends the activity
                // through the catch.
                String cognome = jsonPayload.getString("surname");
                String mail = jsonPayload.getString("mail");
                String CF = jsonPayload.getString("fiscalCode");
                String matricola = jsonPayload.optString("matricola",CF);

                UtenteLoggato utente = new UtenteLoggato();
                utente.setMatricola(matricola);
                utente.setToken(access_token);
                utente.setNome(nome);
                utente.setCognome(cognome);
                utente.setCodiceFiscale(CF);
                utente.setHash();
                utente.setMail(mail);

                Common.utenteLoggato = utente;
                Store.storeUtente(utente, getContext());

                //Use Shared preferences
                SharedPreferences.Editor settings = getActivity().getSharedPreferences(getActivity().getApplicationContext().getPackageName(),Context.MODE_PRIVATE).edit();
                settings.putString("Modalita", "Studente");
                settings.apply();
                ((ActivityLoginAll) getActivity()).ReturnWithResult("Studente");

            } catch (JSONException e) {
                // Nessun utente dal token: il login non è riuscito
                getActivity().finish();
            }



            // expires_in is in seconds; an empty or absent value yields null instead of a parse
            // attempt.
            String expiresInSecondsString = uri.getQueryParameter("expires_in");
            Long expiresInMilliseconds = TextUtils.isEmpty(expiresInSecondsString) ?
                    null : Long.decode(expiresInSecondsString);

            return true;
        }

        @Override
        protected void onPostExecute(Boolean logged) {
            if (logged) {
                Intent finishIntent = new Intent();
                finishIntent.putExtra("Logged",true);
            }
        }
    }
}
