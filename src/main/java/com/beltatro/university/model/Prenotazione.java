package com.beltatro.university.model;

import java.io.Serializable;

/**
 * Un appello visto dallo studente: prenotabile, prenotato o con l'esito pubblicato.
 * Le prenotazioni si ordinano per data dell'appello.
 */
public class Prenotazione implements Serializable, Comparable<Prenotazione> {
    private static final long serialVersionUID = 1L;

    private final Appello a;
    private String esito;

    public Prenotazione(Appello a) {
        this.a = a;
    }

    public Appello getA() {
        return a;
    }

    public String getEsito() {
        return esito;
    }

    public void setEsito(String esito) {
        this.esito = esito;
    }

    @Override
    public int compareTo(Prenotazione other) {
        return a.getDataApp().compareTo(other.a.getDataApp());
    }
}
