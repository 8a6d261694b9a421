/*
 * Downloads a lecturer's commitments as XML for a user id, then parses them with XmlManagerEventi
 * into Common.impegni_docente and commits.
 */
package com.beltatro.university.synchronization;

import android.content.Context;

import com.beltatro.university.Common;
import com.beltatro.university.R;

@SuppressWarnings("FieldCanBeLocal")
public class ThreadDownloadEventiDocente extends ThreadDownload {

    private String utente_id;

    public ThreadDownloadEventiDocente(Context context, String utente_id) {
        super(context);
        this.utente_id = utente_id;
    }

    @Override
    public boolean execute() throws Exception {
        String url = context.getString(R.string.url_impegni_docente)+utente_id;

        String xml = downloadXml(url);

        // An empty result from downloadXml signals failure. This throws to the caller instead of
        // calling manageException, so nothing is parsed or committed.
        if (xml.equals("")) throw new Exception(context.getString(R.string.erroreConnessione));
        Common.impegni_docente = new XmlManagerEventi().parseAllInformation(xml);

        commit();

        return true;
    }

    @Override
    protected int getCommitValue() {
        return 0;
    }

}
