/*
 * Plain mutable holder for a degree curriculum. All fields are Strings that stay null until set,
 * and nothing is validated or derived, so annoCorso stays text rather than a number.
 */
package com.beltatro.university.model;

import java.io.Serializable;

/**
 * Curriculum di un corso di laurea a cui appartiene un insegnamento.
 */
public class Curriculum implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * The laurea fields describe the degree the curriculum belongs to, while codice and nome
     * describe the curriculum itself.
     */
    private String codice, laureaCodice, laureaNome, nome, laureaTipo, annoCorso;

    public String getCodice() {
        return codice;
    }

    public void setCodice(String codice) {
        this.codice = codice;
    }

    public String getLaureaCodice() {
        return laureaCodice;
    }

    public void setLaureaCodice(String laureaCodice) {
        this.laureaCodice = laureaCodice;
    }

    public String getLaureaNome() {
        return laureaNome;
    }

    public void setLaureaNome(String laureaNome) {
        this.laureaNome = laureaNome;
    }

    public String getNome() {
        return nome;
    }

    public void setNome(String nome) {
        this.nome = nome;
    }

    public String getLaureaTipo() {
        return laureaTipo;
    }

    public void setLaureaTipo(String laureaTipo) {
        this.laureaTipo = laureaTipo;
    }

    public String getAnnoCorso() {
        return annoCorso;
    }

    public void setAnnoCorso(String annoCorso) {
        this.annoCorso = annoCorso;
    }
}
