package com.beltatro.university.model;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Orario nel vecchio formato: l'elenco degli insegnamenti letti da un calendario d'esami.
 */
public class Orario implements Serializable {
    private static final long serialVersionUID = 1L;

    private final ArrayList<Insegnamento> insegnamenti = new ArrayList<Insegnamento>();

    public void addInsegnamento(Insegnamento insegnamento) {
        insegnamenti.add(insegnamento);
    }
}
