package com.beltatro.university.activity;

import android.support.v4.app.Fragment;

public class FragmentPrenotazioniDaLoggare extends Fragment {
}
