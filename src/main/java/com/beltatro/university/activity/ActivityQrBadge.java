package com.beltatro.university.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.beltatro.university.R;

/**
 * Il QR del badge a tutto schermo (lo stesso QR d'ingresso di FragmentQRCode).
 */
public class ActivityQrBadge extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qr_badge);

        if (savedInstanceState == null)
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.contenitore_qr, new FragmentQRCode())
                    .commit();
    }
}
