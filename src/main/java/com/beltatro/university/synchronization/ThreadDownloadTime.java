/*
 * Downloads the timetable XML of one course, records how its lessons changed and copies the fresh
 * data into the given Insegnamento. execute() downloads and parses the file and diffs the stored
 * lessons against the new ones with Compare. It puts any messages into Common.modifiche_orario
 * under the course name, overwrites the course fields and calls commit(). ThreadUpdateAll runs it
 * once for each displayed course and resets that map beforehand. decompress turns gzip bytes into
 * text.
 */
package com.beltatro.university.synchronization;

import android.content.Context;
import android.util.Log;

import com.android.volley.VolleyLog;
import com.beltatro.university.Common;
import com.beltatro.university.R;
import com.beltatro.university.model.Insegnamento;
import com.beltatro.university.model.Lezione;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.zip.GZIPInputStream;

/**
 * Thread per il Download dei corsi della tm di uno studente con relative lezioni. 
 */
public class ThreadDownloadTime extends ThreadDownload {
	private Insegnamento ins;

	public ThreadDownloadTime(Context c, Insegnamento i) {
		super(c);
		ins = i;

	}

	@Override
	public boolean execute() throws Exception {
		String xml = downloadXml(ins.nome_file);

		// An empty download is thrown as a connection failure rather than passed to
		// manageException, so the caller decides how to react.
		if (xml.equals("")) {
            Log.d(VolleyLog.TAG,"Errore connessione8");
			throw new Exception(context.getString(R.string.erroreConnessione));
		}

		XmlManagerTimeTable.TimeTableParseData timeTable = XmlManagerTimeTable.parseTimeTable(xml);

		// Only the first parsed course is used, and the file is taken to describe this one course.
		Insegnamento dati = timeTable.insegnamenti.get(0);
        // The diff must run before setLezioni below; otherwise the old lessons would already be
        // replaced and no change could be found.
        ArrayList<String> messaggi = Compare(ins.getLezioni(),dati.getLezioni());

        if(messaggi.size()>0){
                Common.modifiche_orario.put(ins.getName(),messaggi);
        }
		ins.setLezioni(dati.getLezioni());
		ins.setCodice_combinato(dati.getCodice_combinato());
		ins.setCodice_app(dati.getCodice());
		ins.setTipo(dati.getTipo());
		ins.setLink(dati.getLink());
		ins.setCrediti(dati.getCrediti());
		ins.setDocenti(dati.getDocenti());
		ins.setCurriculum(dati.getAllCurriculum());
		ins.setNote(dati.getNote());
		commit();
		return true;

	}

	private String readXmlFromFile() {
		StringBuffer sb = new StringBuffer();
		InputStream is = context.getResources().openRawResource(R.raw.test);
		BufferedReader br = new BufferedReader(new InputStreamReader(is));
		String NewLine;

		try {
			while ((NewLine = br.readLine()) != null) {
				sb.append(NewLine);
			}

		} catch (IOException e) {
			e.printStackTrace();
		}
		return sb.toString();

	}

	/**
	 * Reads the gzip stream 32 bytes at a time and appends each chunk as a String in the platform
	 * default charset. Both streams are closed at the end.
	 */
	public static String decompress(final byte[] zipBytes) throws IOException {
		ByteArrayInputStream bais = new ByteArrayInputStream(zipBytes);
		final int BUFFER_SIZE = 32;
		GZIPInputStream gzip = new GZIPInputStream(bais, BUFFER_SIZE);
		StringBuilder sb = new StringBuilder();
		byte[] data = new byte[BUFFER_SIZE];
		int bytesRead;

		while ((bytesRead = gzip.read(data)) != -1) {
			sb.append(new String(data, 0, bytesRead));
		}

		gzip.close();
        bais.close();
		return sb.toString();
	}

	@Override
	protected int getCommitValue() {
		return 1;
	}

    /**
     * Returns readable messages for lessons dropped from and added to the schedule. An old and a
     * new lesson match when start, end and room are all equal. Example: old [A, B] and new [B, C]
     * give the removal of A and the addition of C.
     */
    public ArrayList<String> Compare(ArrayList<Lezione> listaV, ArrayList<Lezione> listaN){


        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
        SimpleDateFormat sdf1 = new SimpleDateFormat("HH:mm");

        ArrayList<String> modifiche = new ArrayList<String>();
        try {
            ArrayList<Lezione> vecchie = new ArrayList<Lezione>((ArrayList) listaV.clone());
            // With no stored lessons nothing is reported, so a first download produces no
            // added-lesson messages.
            if(vecchie.size()==0) return modifiche;
            ArrayList<Lezione> nuove = new ArrayList<Lezione>((ArrayList) listaN.clone());

            int i = 0;
            do {

                Lezione l = vecchie.get(i);
                Boolean ok = false;
                for (Lezione ll : listaN
                        ) {
                    if (l.getStartTime().equals(ll.getStartTime()) && l.getEndTime().equals(ll.getEndTime()) && l.getRoomName().equals(ll.getRoomName())) {

                        nuove.remove(ll);
                        ok = true;
                        break;
                    }
                }

                // A matched old lesson is removed in place and the index stays put, because the
                // next element has shifted into position i; an unmatched one is skipped. For old
                // [A, B]: A is unmatched, so i becomes 1; B is matched and removed, the size
                // becomes 1 and the loop ends.
                if (ok) {
                    vecchie.remove(l);
                } else{
                    i++;
                }
            }while(i<vecchie.size());

            for (Lezione le:vecchie
                    ) {
                String s = "Non c'è più la lezione del "+ sdf.format(le.getStartTime()) + " alle " + sdf1.format(le.getStartTime())+ " in aula " + le.getRoomName();
                modifiche.add(s);
            }

            for (Lezione li:nuove
                    ) {
                String s = "é stata aggiunta una lezione il "+ sdf.format(li.getStartTime()) + " alle " + sdf1.format(li.getStartTime())+ " in aula " + li.getRoomName();
                modifiche.add(s);
            }

            return modifiche;

        }catch (Exception e){

            e.printStackTrace();
        }
        return modifiche;
    }

}
