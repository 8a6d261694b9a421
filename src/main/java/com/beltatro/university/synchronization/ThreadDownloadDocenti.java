/*
 * Background download of the teacher directory. execute fetches XML from the given url, parses it
 * with XmlManagerDocente, assigns the result to Common.list_docenti and then calls commit. An
 * empty response is reported as a connection error and a parsing failure as a data error; in both
 * cases the method returns false without calling commit. Because the assignment is inside the try
 * block, a failed parse leaves the previous Common.list_docenti in place.
 */
package com.beltatro.university.synchronization;

import android.content.Context;

import com.beltatro.university.Common;
import com.beltatro.university.R;

/**
 * Scarica l'intera rubrica dei docenti in Common.list_docenti.
 */
public class ThreadDownloadDocenti extends ThreadDownload {

    private final String url;

    public ThreadDownloadDocenti(Context context, String url) {
        super(context);
        this.url = url;
    }

    @Override
    public boolean execute() {
        String xml = downloadXml(url);
        // downloadXml signals a failed download with an empty string, and that is the only
        // download failure checked here.
        if (xml.equals("")) {
            manageException(new Exception(context.getString(R.string.erroreConnessione)));
            return false;
        }
        try {
            Common.list_docenti = XmlManagerDocente.getNomiDocenti(xml).docenti;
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
