/*
 * Attendance record for one lesson. The four string fields are public and mutable, while presente
 * and svolta are set only by the constructor and read through isPresente and isSvolta.
 */
package com.beltatro.university.model;

import java.io.Serializable;

/**
 * Una lezione di un corso EasyBadge con la presenza dello studente.
 */
public class Lezioni_Presenze implements Serializable {

    public String inizio, fine, timestamp, modulo;
    private boolean presente, svolta;

    public Lezioni_Presenze(String inizio, String fine, boolean presente, boolean svolta, String timestamp, String modulo) {
        this.inizio = inizio;
        this.fine = fine;
        this.presente = presente;
        this.svolta = svolta;
        this.timestamp = timestamp;
        this.modulo = modulo;
    }

    public boolean isPresente() {
        return presente;
    }

    public boolean isSvolta() {
        return svolta;
    }
}
