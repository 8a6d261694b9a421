/*
 * Serializable holder for one study-plan activity: its name, status description, exam type,
 * credits, course year and ids, plus the grade and date when it has been passed. Every field is
 * filled through a setter after the no-argument construction, and nothing is validated or derived.
 */
package com.beltatro.university.model;

import java.io.Serializable;

/**
 * Una riga del libretto ESSE3: un'attività con il suo stato e, se superata, voto e data.
 */
public class ElementoLibretto implements Serializable {
    /**
     * A fixed serialVersionUID: a serialized copy deserializes only while this value matches, and
     * changing it makes previously stored instances unreadable.
     */
    private static final long serialVersionUID = 1L;

    /**
     * voto and dataSuperamento are kept as the strings given to their setters, with no parsing, so
     * their format is whatever the caller supplies.
     */
    private String nome, statoDes, tipoEsame, adsceId, cdS, modalita, voto, dataSuperamento;
    private int crediti, annoCorso, cdsId, adId;
    /**
     * Starts false until setSuperato is called.
     */
    private boolean superato;

    /**
     * Public counters with no accessors: callers read and write them directly, and they start at
     * 0.
     */
    public int num_appelli;
    public int num_prenotazioni;
    public int num_esiti;

    public String getNome() {
        return nome;
    }

    public void setNome(String nome) {
        this.nome = nome;
    }

    public String getStatoDes() {
        return statoDes;
    }

    public void setStatoDes(String statoDes) {
        this.statoDes = statoDes;
    }

    public String getTipoEsame() {
        return tipoEsame;
    }

    public void setTipoEsame(String tipoEsame) {
        this.tipoEsame = tipoEsame;
    }

    public int getCrediti() {
        return crediti;
    }

    public void setCrediti(int crediti) {
        this.crediti = crediti;
    }

    public int getAnnoCorso() {
        return annoCorso;
    }

    public void setAnnoCorso(int annoCorso) {
        this.annoCorso = annoCorso;
    }

    public String getAdsceId() {
        return adsceId;
    }

    public void setAdsceId(String adsceId) {
        this.adsceId = adsceId;
    }

    public String getCdS() {
        return cdS;
    }

    public void setCdS(String cdS) {
        this.cdS = cdS;
    }

    public int getCdsId() {
        return cdsId;
    }

    public void setCdsId(int cdsId) {
        this.cdsId = cdsId;
    }

    public int getAdId() {
        return adId;
    }

    public void setAdId(int adId) {
        this.adId = adId;
    }

    public boolean isSuperato() {
        return superato;
    }

    public void setSuperato(boolean superato) {
        this.superato = superato;
    }

    public String getModalita() {
        return modalita;
    }

    public void setModalita(String modalita) {
        this.modalita = modalita;
    }

    public String getVoto() {
        return voto;
    }

    public void setVoto(String voto) {
        this.voto = voto;
    }

    public String getDataSuperamento() {
        return dataSuperamento;
    }

    public void setDataSuperamento(String dataSuperamento) {
        this.dataSuperamento = dataSuperamento;
    }
}
