/*
 * Loads the page named by the "link" extra into a WebView with JavaScript enabled. The toolbar
 * shows its title in its own TextView, and its back arrow closes the screen.
 */
package com.beltatro.university.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.beltatro.university.R;

/**
 * Mostra la mappa della sede dal link che riceve nell'extra "link".
 */
public class ActivityMappa extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mappa);

        Toolbar myToolbar = (Toolbar) findViewById(R.id.toolbar);
        TextView toolTitle = (TextView) myToolbar.findViewById(R.id.product_details_title);
        toolTitle.setText(R.string.mappa);
        setSupportActionBar(myToolbar);
        // The built-in title is hidden so that only product_details_title shows the text.
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        myToolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
        myToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        WebView webView = (WebView) findViewById(R.id.webview);
        webView.getSettings().setJavaScriptEnabled(true);
        // With a WebViewClient set, links followed from the page load inside this WebView instead
        // of being handed to another app.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(getIntent().getStringExtra("link"));
    }
}
