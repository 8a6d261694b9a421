/*
 * Shows the selected site's map page by loading Common.sede's Google link into a WebView with
 * JavaScript on; Common.sede must be set before the fragment is created.
 */
package com.beltatro.university.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.beltatro.university.Common;
import com.beltatro.university.R;

/**
 * Pagina della mappa della sede selezionata (Common.sede), per ActivityDettaglioAula e
 * ActivityDettaglioSede.
 */
public class FragmentMappaSede extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_mappa_sede, container, false);
        WebView webView = (WebView) rootView.findViewById(R.id.webview);
        webView.getSettings().setJavaScriptEnabled(true);
        // A plain WebViewClient keeps followed links inside this WebView instead of handing them
        // to an external browser.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(Common.sede.getGoogle_link());
        return rootView;
    }
}
