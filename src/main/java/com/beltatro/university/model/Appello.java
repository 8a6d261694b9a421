/*
 * Holds one exam session as read-only data passed to the constructor. The exception is the
 * parziale flag, which starts false and can only be changed through setParziale. Being
 * Serializable, it serializes the Corso it references along with it, so Corso must stay
 * Serializable too.
 */
package com.beltatro.university.model;

import java.io.Serializable;
import java.util.Date;

/**
 * Un appello d'esame di un corso, con la finestra di iscrizione.
 */
public class Appello implements Serializable {
    private static final long serialVersionUID = 1L;

    private final Corso corso;
    private final int appId;
    private final String presidente;
    private final String tipoEsame;
    /**
     * dataInizioIscr and dataFineIscr bound the enrolment window, while dataApp is the date of the
     * session itself.
     */
    private final Date dataInizioIscr;
    private final Date dataFineIscr;
    private final Date dataApp;
    /**
     * The count is fixed when the object is built and is never updated here.
     */
    private final int numIscritti;
    private final String desApp;
    private boolean parziale;

    public Appello(Corso corso, int appId, String presidente, String tipoEsame, Date dataInizioIscr,
                   Date dataFineIscr, Date dataApp, int numIscritti, String desApp) {
        this.corso = corso;
        this.appId = appId;
        this.presidente = presidente;
        this.tipoEsame = tipoEsame;
        this.dataInizioIscr = dataInizioIscr;
        this.dataFineIscr = dataFineIscr;
        this.dataApp = dataApp;
        this.numIscritti = numIscritti;
        this.desApp = desApp;
    }

    public Corso getCorso() {
        return corso;
    }

    public int getAppId() {
        return appId;
    }

    public String getPresidente() {
        return presidente;
    }

    public String getTipoEsame() {
        return tipoEsame;
    }

    public Date getDataInizioIscr() {
        return dataInizioIscr;
    }

    public Date getDataFineIscr() {
        return dataFineIscr;
    }

    public Date getDataApp() {
        return dataApp;
    }

    public int getNumIscritti() {
        return numIscritti;
    }

    public String getDesApp() {
        return desApp;
    }

    public boolean isParziale() {
        return parziale;
    }

    public void setParziale(boolean parziale) {
        this.parziale = parziale;
    }
}
