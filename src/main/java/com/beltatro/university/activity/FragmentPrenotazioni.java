package com.beltatro.university.activity;

import android.support.v4.app.Fragment;

public class FragmentPrenotazioni extends Fragment {

    public void DownloadData() {
    }
}
