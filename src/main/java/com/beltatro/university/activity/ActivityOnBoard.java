package com.beltatro.university.activity;

import android.support.v7.app.AppCompatActivity;

public class ActivityOnBoard extends AppCompatActivity {
}
