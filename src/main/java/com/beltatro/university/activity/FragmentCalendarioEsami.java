package com.beltatro.university.activity;

import android.support.v4.app.Fragment;

public class FragmentCalendarioEsami extends Fragment {
    public int position;

    public void UpdateData() {
    }
}
