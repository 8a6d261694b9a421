package com.beltatro.university.model;

import java.io.Serializable;

/**
 * Una carriera dello studente su ESSE3 (corso di studio, id della matricola e numero di matricola).
 */
public class CarrieraEsse3 implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String nome;
    private final String matID;
    private final String matricola;

    public CarrieraEsse3(String nome, String matID, String matricola) {
        this.nome = nome;
        this.matID = matID;
        this.matricola = matricola;
    }

    public String getNome() {
        return nome;
    }

    public String getMatID() {
        return matID;
    }

    public String getMatricola() {
        return matricola;
    }
}
