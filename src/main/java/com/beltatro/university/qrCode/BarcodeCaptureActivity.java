package com.beltatro.university.qrCode;

import android.support.v7.app.AppCompatActivity;

public class BarcodeCaptureActivity extends AppCompatActivity {
}
