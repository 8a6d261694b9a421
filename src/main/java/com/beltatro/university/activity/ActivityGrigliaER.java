package com.beltatro.university.activity;

import android.support.v7.app.AppCompatActivity;

public class ActivityGrigliaER extends AppCompatActivity {
}
