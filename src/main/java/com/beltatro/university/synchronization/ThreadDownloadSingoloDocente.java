package com.beltatro.university.synchronization;

import android.content.Context;

import com.beltatro.university.Common;
import com.beltatro.university.R;

/**
 * Cerca nella rubrica il docente con la matricola data e lo mette in Common.docente, che resta
 * null se nessun docente ha quella matricola.
 */
public class ThreadDownloadSingoloDocente extends ThreadDownload {

    private final String matricola;
    private final String url;

    public ThreadDownloadSingoloDocente(Context context, String matricola, String url) {
        super(context);
        this.matricola = matricola;
        this.url = url;
    }

    @Override
    public boolean execute() {
        String xml = downloadXml(url + "?matricola=" + matricola);
        if (xml.equals("")) {
            manageException(new Exception(context.getString(R.string.erroreConnessione)));
            return false;
        }
        try {
            Common.docente = XmlManagerDocente.getDocente(xml, matricola).doc;
        } catch (Exception e) {
            manageException(new Exception(context.getString(R.string.erroreDati)));
            return false;
        }
        commit();
        return true;
    }

    @Override
    int getCommitValue() {
        return 0;
    }
}
