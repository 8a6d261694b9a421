/*
 * Shows the page whose address is the page_onboard string in a WebView, with a button that closes
 * the screen.
 */
package com.beltatro.university.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.webkit.WebView;

import com.beltatro.university.R;

/**
 * Presentazione dell'app: mostra la pagina page_onboard e si chiude con il pulsante.
 */
public class ActivityOnBoard extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_on_board);
        ((WebView) findViewById(R.id.webview)).loadUrl(getString(R.string.page_onboard));
        // The button only finishes this activity; nothing is stored here.
        findViewById(R.id.button_chiudi).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
