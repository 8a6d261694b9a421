/*
 * Mutable holder for one notice. Every field is a String that stays null until its setter is
 * called. It is Serializable so it can travel inside a Docente's list of notices.
 */
package com.beltatro.university.model;

import java.io.Serializable;

/**
 * Un avviso pubblicato da un docente.
 */
public class Avviso implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * The date fields are kept as raw text, and no format is checked here.
     */
    private String data_avviso, url, testo, modifica, fineValidita;

    public String getData_avviso() {
        return data_avviso;
    }

    public void setData_avviso(String data_avviso) {
        this.data_avviso = data_avviso;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getTesto() {
        return testo;
    }

    public void setTesto(String testo) {
        this.testo = testo;
    }

    public String getModifica() {
        return modifica;
    }

    public void setModifica(String modifica) {
        this.modifica = modifica;
    }

    public String getFineValidita() {
        return fineValidita;
    }

    public void setFineValidita(String fineValidita) {
        this.fineValidita = fineValidita;
    }
}
