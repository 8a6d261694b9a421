package com.beltatro.university.synchronization;

import android.content.Context;

import com.beltatro.university.Common;
import com.beltatro.university.R;
import com.beltatro.university.model.Office;

import java.util.ArrayList;

/**
 * Scarica dall'indirizzo EasyRoom dell'università le sedi, le loro aule, le mappe e le attività di
 * oggi, e le mette in una nuova lista di sedi.
 */
public class ThreadDownloadMap extends ThreadDownload {

    private final boolean flag;

    public ThreadDownloadMap(Context context, boolean flag) {
        super(context);
        this.flag = flag;
    }

    @Override
    public boolean execute() {
        try {
            String xml = downloadXml(Common.state.getUniversity().getUrlMapRooms());
            if (xml.equals("")) {
                throw new Exception();
            }
            ArrayList<Office> sedi = XmlManagerMap.parseOffices(xml);
            Common.state.getUniversity().setOffices(sedi);
            commit();
            return true;
        } catch (Exception e) {
            manageException(new Exception(context.getString(R.string.erroreConnessione)));
            return false;
        }
    }

    @Override
    int getCommitValue() {
        return 0;
    }
}
