package com.beltatro.university.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Rappresentazione di una Facoltà.
 */
public class Facolta implements Serializable {

    @SuppressWarnings("unused")
    private static final long serialVersionUID = 8964352899725124648L;

    /**
     * Nome del'oggetto rappresentato
     */
    private String name = "";

    private String uniName;

    /**
     * per le push
     */
    private boolean pushEnabled = false;

    /**
     * Collezione di periodi didattici
     */
    private ArrayList<PeriodoDidattico> periodiDidattici;


    /**
     * Il costruttore di base
     */
    public Facolta() {
        this.name = "";
        this.uniName = "";
        this.periodiDidattici = new ArrayList<>();
    }

    /**
     * Ritorna il nome della Facolta
     *
     * @return Nome della Facolta
     */
    public String getName() {
        return name;
    }

    /**
     * Imposta il nome della Facolta
     */
    public void setName(String name) {
        this.name = name;
    }


    /**
     * Ritorna il nome del dipartimento
     *
     * @return l'attributo UniName
     */
    public String getUniName() {
        return this.uniName;
    }

    /**
     * Setta il nome del dipartimento
     *
     * @param uniName Nome del dipartimento
     */
    public void setUni(String uniName) {
        this.uniName = uniName;
    }

    public void setUniName(String uniName) {
        this.uniName = uniName;
    }


    /**
     * Ritorna l'array list con i periodi didattici
     *
     * @return l'array list con i periodi didattici
     */
    public ArrayList<PeriodoDidattico> getPeriodiDidattici() {
        return periodiDidattici;
    }

    /**
     * Sostituisce l'array list dei periodi didattici della Facolta
     */
    public void setPeriodiDidattici(ArrayList<PeriodoDidattico> periodiDidattici) {
        this.periodiDidattici = periodiDidattici;
    }

    /**
     * Aggiunge il parametro all'array list dei periodi didattici della Facolta
     */
    public void addPeriodoDidattic(PeriodoDidattico didattico) {
        this.periodiDidattici.add(didattico);
    }


    /**
     * Returns a new list of only the course periods, sorted with ConfrontaPeriodoDidattico.
     * Changing it does not affect periodiDidattici.
     */
    public ArrayList<PeriodoDidattico> getCourses() {
        ArrayList<PeriodoDidattico> courses = new ArrayList<>();
        for (PeriodoDidattico pd : periodiDidattici)
            if (pd.isCoursePeriod())
                courses.add(pd);
        Collections.sort(courses, new ConfrontaPeriodoDidattico());
        return courses;
    }


    /**
     * Returns the periods that are not course periods, in the same order as getCourses.
     */
    public ArrayList<PeriodoDidattico> getExams() {
        ArrayList<PeriodoDidattico> exams = new ArrayList<>();
        for (PeriodoDidattico pd : periodiDidattici)
            if (!pd.isCoursePeriod())
                exams.add(pd);
        Collections.sort(exams, new ConfrontaPeriodoDidattico());
        return exams;
    }


    /**
     * Ritorna la variabile pushEnabled, relativa alle notifiche push
     *
     * @return variabile pushEnabled relativa alle notifiche push
     */
    public boolean isPushEnabled() {
        return pushEnabled;
    }

    /**
     * Setta la variabile pushEnabled relativa alle notifiche push
     *
     * @param pushEnabled relativa alle notifiche push
     */
    public void setPushEnabled(boolean pushEnabled) {
        this.pushEnabled = pushEnabled;
    }

    /**
     * Ordina per anno accademico decrescente, a parità di anno per data di inizio crescente
     */
    class ConfrontaPeriodoDidattico implements Comparator<PeriodoDidattico> {
        @Override
        public int compare(PeriodoDidattico currItem, PeriodoDidattico nextItem) {
            return (currItem.getAnnoAccademico().compareTo(nextItem.getAnnoAccademico()) == 0)
                    ? currItem.getPeriodoDidatticoStartDate().compareTo(nextItem.getPeriodoDidatticoStartDate())
                    : currItem.getAnnoAccademico().compareTo(nextItem.getAnnoAccademico()) * -1 ;
        }
    }

}
