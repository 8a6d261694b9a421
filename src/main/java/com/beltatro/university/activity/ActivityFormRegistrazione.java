package com.beltatro.university.activity;

import android.os.Bundle;

import com.beltatro.university.Common;

/**
 * Ingresso ospite della rilevazione presenze nella build "UniCa Easy": avvisi, aiuto e login,
 * cioè ActivityStudentLogin con il nome usato da ActivityHome. Dopo il login ActivityHome riapre
 * la rilevazione (Common.openRilevazione), come fa FragmentDaLoggare per le altre funzioni.
 */
public class ActivityFormRegistrazione extends ActivityStudentLogin {

    @Override
    public Bundle doLogin() {
        Common.openRilevazione = true;
        ((ActivityHome) getActivity()).onClickLogin();
        return null;
    }
}
