/*
 * Immutable course identity. equals and hashCode use only adId and cdsId, so two courses with
 * different names but the same ids are equal and fall into one key in sets and maps.
 */
package com.beltatro.university.model;

import java.io.Serializable;

/**
 * Un insegnamento con appelli su ESSE3, identificato dalla coppia (cdsId, adId).
 */
public class Corso implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String nome;
    private final int adId;
    private final int cdsId;

    public Corso(String nome, int adId, int cdsId) {
        this.nome = nome;
        this.adId = adId;
        this.cdsId = cdsId;
    }

    public String getNome() {
        return nome;
    }

    public int getAdId() {
        return adId;
    }

    public int getCdsId() {
        return cdsId;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Corso)) return false;
        Corso c = (Corso) o;
        return c.adId == adId && c.cdsId == cdsId;
    }

    @Override
    public int hashCode() {
        // Combines both ids; for example, cdsId 2 and adId 5 give 67.
        return cdsId * 31 + adId;
    }
}
