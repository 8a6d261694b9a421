/*
 * Loads url in a JavaScript-enabled WebView. When to_log is set, it fills in and submits the
 * page's login form each time a page finishes loading. The caller sets the public fields before
 * the view is created, and a non-null title replaces the toolbar title.
 */
package com.beltatro.university.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.beltatro.university.Common;
import com.beltatro.university.R;

import org.json.JSONObject;

/**
 * Mostra una pagina dentro l'app. Con to_log, a pagina caricata compila il modulo di accesso con
 * le credenziali dell'utente salvato, come fa ActivityTryLoginEsse3.
 */
public class FragmentWebView extends Fragment {
    public String url;
    public String title;
    public String client;
    public boolean to_log;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_web_view, container, false);
        if (title != null) ((ActivityHome) getActivity()).ChangeTitleToolbar(title);
        WebView webView = (WebView) view.findViewById(R.id.webview);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String pageUrl) {
                if (to_log && Common.credenziali != null) {
                    // Common.credenziali holds Base64 of user:password. The split limit of 2 keeps
                    // any later colons inside the password. A value with no colon gives one part
                    // and is skipped.
                    String[] credenziali = new String(Base64.decode(Common.credenziali, Base64.NO_WRAP)).split(":", 2);
                    if (credenziali.length == 2) {
                        // JSONObject.quote turns each credential into a quoted, escaped JavaScript
                        // string literal, so quotes or backslashes in it stay inside the string.
                        // The form named f is then submitted.
                        view.loadUrl("javascript:document.getElementById('username').value = " + JSONObject.quote(credenziali[0]) + ";\n"
                                + "document.getElementById('password').value = " + JSONObject.quote(credenziali[1]) + ";\n"
                                + "document.f.submit();");
                    }
                }
            }
        });
        webView.loadUrl(url);
        return view;
    }
}
