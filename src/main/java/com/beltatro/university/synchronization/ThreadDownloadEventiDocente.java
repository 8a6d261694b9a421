package com.beltatro.university.synchronization;

import android.content.Context;

import com.beltatro.university.Common;

@SuppressWarnings("FieldCanBeLocal")
public class ThreadDownloadEventiDocente extends ThreadDownload {

    private String utente_id;
    private Context context;

    public ThreadDownloadEventiDocente(Context context, String utente_id) {
        super(context);
        this.context = context;
        this.utente_id = utente_id;
    }

    @Override
    public boolean execute() throws Exception {
        String url = "http://203.0.113.10/EasyCourse/Demo/impegni.php?utente_id="+utente_id;

        String xml = downloadXml(url);

        if (!xml.equals("")) Common.impegni_docente = new XmlManagerEventi().parseAllInformation(xml);

        commit();

        return true;
    }

    @Override
    protected int getCommitValue() {
        return 0;
    }

}
