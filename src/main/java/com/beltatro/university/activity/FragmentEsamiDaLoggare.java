package com.beltatro.university.activity;

import android.support.v4.app.Fragment;

public class FragmentEsamiDaLoggare extends Fragment {
}
