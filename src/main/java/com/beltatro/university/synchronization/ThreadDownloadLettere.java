/*
 * Background download of the surname initials. execute fetches XML from the given url, parses it
 * with XmlManagerDocente.getLettere, stores the result in Common.lettere and then calls commit. An
 * empty response is reported as a connection error and a parsing failure as a data error; in both
 * cases it returns false without calling commit. A failed parse leaves the earlier Common.lettere
 * unchanged.
 */
package com.beltatro.university.synchronization;

import android.content.Context;

import com.beltatro.university.Common;
import com.beltatro.university.R;

/**
 * Scarica le iniziali dei cognomi della rubrica in Common.lettere.
 */
public class ThreadDownloadLettere extends ThreadDownload {

    private final String url;

    public ThreadDownloadLettere(Context context, String url) {
        super(context);
        this.url = url;
    }

    @Override
    public boolean execute() {
        String xml = downloadXml(url);
        // downloadXml signals a failed download with an empty string, and that case is reported as
        // a connection error before any parsing is attempted.
        if (xml.equals("")) {
            manageException(new Exception(context.getString(R.string.erroreConnessione)));
            return false;
        }
        try {
            Common.lettere = XmlManagerDocente.getLettere(xml).lettere;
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
