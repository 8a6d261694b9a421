/*
 * Mutable teacher record filled through setters, with notices added one at a time to a list it
 * owns. getNomeCompleto and contieneStringa build display and search text from nome and cognome
 * and treat a missing part as empty. A record with neither part gives an empty name, never the
 * text null.
 */
package com.beltatro.university.model;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Un docente della rubrica o di un orario, con i contatti e gli avvisi.
 */
public class Docente implements Serializable {
    private static final long serialVersionUID = 1L;

    private String nome, cognome, matricola, ricevimento, dipartimento, sede;
    private String telefonoFisso, cellulare, mail1, mail2;
    private boolean titolare;
    /**
     * Created empty so addList_avvisi works at once. getList_avvisi hands out this same list, not
     * a copy.
     */
    private ArrayList<Avviso> list_avvisi = new ArrayList<Avviso>();

    public String getNome() {
        return nome;
    }

    public void setNome(String nome) {
        this.nome = nome;
    }

    public String getCognome() {
        return cognome;
    }

    public void setCognome(String cognome) {
        this.cognome = cognome;
    }

    public String getmatricola() {
        return matricola;
    }

    public void setmatricola(String matricola) {
        this.matricola = matricola;
    }

    public String getricevimento() {
        return ricevimento;
    }

    public void setricevimento(String ricevimento) {
        this.ricevimento = ricevimento;
    }

    public String getdipartimento() {
        return dipartimento;
    }

    public void setdipartimento(String dipartimento) {
        this.dipartimento = dipartimento;
    }

    public String getSede() {
        return sede;
    }

    public void setSede(String sede) {
        this.sede = sede;
    }

    public String getTelefonoFisso() {
        return telefonoFisso;
    }

    public void setTelefonoFisso(String telefonoFisso) {
        this.telefonoFisso = telefonoFisso;
    }

    public String getCellulare() {
        return cellulare;
    }

    public void setCellulare(String cellulare) {
        this.cellulare = cellulare;
    }

    public String getMail1() {
        return mail1;
    }

    public void setMail1(String mail1) {
        this.mail1 = mail1;
    }

    public String getMail2() {
        return mail2;
    }

    public void setMail2(String mail2) {
        this.mail2 = mail2;
    }

    public boolean isTitolare() {
        return titolare;
    }

    public void setTitolare(boolean titolare) {
        this.titolare = titolare;
    }

    /** Nome e cognome, senza le parti mancanti. */
    public String getNomeCompleto() {
        // Joining with a space and then trimming removes the gap when a part is missing. If only
        // cognome is set, the result is just the cognome with no leading space.
        return ((nome == null ? "" : nome) + " " + (cognome == null ? "" : cognome)).trim();
    }

    /** Vero se il nome o il cognome contengono il testo, già in minuscolo. */
    public boolean contieneStringa(String text) {
        // Checks both name orders: with nome n and cognome c, both "n c" and "c n" match. The text
        // is not lowercased here, so any uppercase letter in it prevents a match.
        return getNomeCompleto().toLowerCase().contains(text)
                || ((cognome == null ? "" : cognome) + " " + (nome == null ? "" : nome)).toLowerCase().contains(text);
    }

    public ArrayList<Avviso> getList_avvisi() {
        return list_avvisi;
    }

    public void addList_avvisi(Avviso avviso) {
        list_avvisi.add(avviso);
    }
}
