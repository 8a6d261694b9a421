package com.beltatro.university.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;

public class Insegnamento implements Serializable, Comparable {
    public static final String CORSI_DISATTIVATI = "Corsi di laurea disattivati";
    private static final long serialVersionUID = 78231014381928997L;
    private String name;
    private String codice;
    private String label_profilo;
    private String link;
    private String note;
    private String tipo;
    private String crediti;
    private String extraFacolta;

    private String corsoDisattivato;
    private boolean prenotabile = false;
    private boolean Extracurricolare = false;
    private boolean show = false;

    private ArrayList<Curriculum> curriculum;

    private ArrayList<Docente> docenti;
    private ArrayList<Lezione> lezioni;

    private String codice_app;

    public String anno;
    public String facolta;
    public String terza_riga;
    public String nome_file;

    private String codice_combinato;

    /*
* Attributi da API per gli esami
*/
    private String tipoEsame;
    private String numeroAppelli;


    /*
     * Attributi del periodo didattico da considerare come corso
     */
    private boolean isCourse = true;

    /**
     * Costruttore di base, inizializza tutte le liste vuote
     */
    public Insegnamento() {
        this.curriculum = new ArrayList<>();
        this.docenti = new ArrayList<>();
        this.lezioni = new ArrayList<>();
    }

    public boolean isExtracurricolare() {
        return Extracurricolare;
    }

    public void setExtracurricolare(boolean extracurricolare) {
        Extracurricolare = extracurricolare;
    }

    public boolean isPrenotabile() {
        return prenotabile;
    }

    public void setPrenotabile(boolean prenotabile) {
        this.prenotabile = prenotabile;
    }

    public String getCodice_combinato() {

        return codice_combinato;
    }

    public void setCodice_combinato(String codice_combinato) {
        this.codice_combinato = codice_combinato;
    }

    public String getCodice_app() {
        return codice_app;
    }

    public void setCodice_app(String codice_app) {
        this.codice_app = codice_app;
    }

    /**
     * Returns "" instead of null, as getTipo does.
     */
    public String getLink() {
        return (link != null) ? link : "";
    }

    public void setLink(String link) {
        this.link = link;
    }

    public String getTipo() {
        return (tipo != null) ? tipo : "";
    }

    public void setTipo(String tipo) {
        this.tipo = tipo;
    }

    /**
     * Ritorna il label profilo del corso
     *
     * @return label profilo del corso
     */
    public String getLabel_profilo() {
        return this.label_profilo;
    }

    /**
     * Imposta il label profilo del corso
     *
     * @param label_profilo label profilo del corso
     */
    public void setLabel_profilo(String label_profilo) {
        this.label_profilo = label_profilo;
    }

    /**
     * Ritorna il nome del corso
     *
     * @return nome del corso
     */
    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Ritorna il codice del corso
     *
     * @return codice del corso
     */
    public String getCodice() {
        return this.codice;
    }

    public void setCodice(String codice) {
        this.codice = codice;
    }

    /**
     * Ritorna il crediti del corso
     *
     * @return crediti del corso
     */
    public String getCrediti() {
        return this.crediti;
    }

    public void setCrediti(String crediti) {
        this.crediti = crediti;
    }

    /**
     * Ritorna vero se il corso e' stato filtrato positivamente
     *
     * @return vero o falso
     */
    public boolean isShown() {
        return show;
    }

    /**
     * Setta il booleano show del corso
     *
     * @param show variabile per il filtro
     */
    public void setShow(boolean show) {
        this.show = show;
    }

    /**
     * Ritorna l'ArrayList dei curricula del corso
     *
     * @return l'ArrayList dei curricula
     */
    public ArrayList<Curriculum> getAllCurriculum() {
        return curriculum;
    }


    /**
     * Sostituisce l'ArrayList dei curricula del corso
     */
    public void setCurriculum(ArrayList<Curriculum> curriculum) {
        this.curriculum = curriculum;
    }

    /**
     * Aggiunge un curriculum all'ArrayList
     */
    public void addCurriculum(Curriculum curriculum) {
        this.curriculum.add(curriculum);
    }

    /**
     * Ritorna l'arraylist dei docenti
     *
     * @return l'arraylist dei docenti
     */
    public ArrayList<Docente> getDocenti() {
        return docenti;
    }

    public boolean hasDocente() {
        return docenti.size() > 0;
    }

    /**
     * Ritorna i cognomi dei docenti, ciascuno seguito da uno spazio
     */
    public String getDocentiString() {
        String docentiString = "";
        for (Docente item : docenti) {
            docentiString += item.getCognome() + " ";
        }
        return docentiString;
    }


    /**
     * Setta l'arraylist dei docenti
     */
    public void setDocenti(ArrayList<Docente> docenti) {
        this.docenti = docenti;
    }

    /**
     * Aggiunge all'arraylist dei docenti il parametro
     */
    public void addDocente(Docente docente) {
        this.docenti.add(docente);
    }

    /**
     * Ritorna l'arraylist delle lezioni
     *
     * @return l'arraylist delle lezioni
     */
    public ArrayList<Lezione> getLezioni() {
        return lezioni;
    }

    /**
     * Setta uno nuovo arraylist delle lezioni
     */
    public void setLezioni(ArrayList<Lezione> lezioni) {
        this.lezioni = lezioni;
    }

    /**
     * Aggiunge un parametro all'arraylist delle lezioni
     */
    public void addLezione(Lezione lezione) {
        this.lezioni.add(lezione);
    }

    /**
     * Ritorna un arraylist delle lezioni di oggi
     *
     * @return l'arraylist delle lezioni oggi
     */
    public ArrayList<Lezione> getLezioniOggi() {
        ArrayList<Lezione> lezioniOggi = new ArrayList<>();
        for (Lezione item : lezioni) {
            if (item.isToday()) {
                lezioniOggi.add(item);
            }
        }
        return lezioniOggi;
    }

    /**
     * Ritorna un arraylist delle lezioni della settimana corrente
     *
     * @return l'arraylist delle lezioni della settimana
     */
    public ArrayList<Lezione> getLezioniSettimana() {
        ArrayList<Lezione> lezioniSettimana = new ArrayList<>();
        for (Lezione item : lezioni) {
            if (item.isInThisWeek()) {
                lezioniSettimana.add(item);
            }
        }
        return lezioniSettimana;
    }

    /**
     * Ritorna un arraylist delle lezioni del giorno indicato
     *
     * @return l'arraylist delle lezioni del giorno
     */
    public ArrayList<Lezione> getLezioniGiorno(Date giorno) {
        Calendar giornoCal = Calendar.getInstance();
        giornoCal.setTime(giorno);

        ArrayList<Lezione> lezioniGiorno = new ArrayList<>();
        for (Lezione item : lezioni) {
            Calendar d = Calendar.getInstance();
            if (item.getStartTime() == null)
                continue;

            d.setTime(item.getStartTime());
            if (d.get(Calendar.YEAR) == giornoCal.get(Calendar.YEAR) &&
                    d.get(Calendar.MONTH) == giornoCal.get(Calendar.MONTH) &&
                    d.get(Calendar.DAY_OF_MONTH) == giornoCal.get(Calendar.DAY_OF_MONTH)) {
                lezioniGiorno.add(item);
            }
        }
        return lezioniGiorno;
    }

    public String getExtraFacolta() {
        return extraFacolta;
    }

    public void setExtraFacolta(String extraFacolta) {
        this.extraFacolta = extraFacolta;
    }

    /**
     * Ritorna le note del corso
     *
     * @return le note del corso
     */
    public String getNote() {
        return note;
    }

    /**
     * Setta le note del corso
     */
    public void setNote(String note) {
        this.note = note;
    }

    public boolean isCoursePeriod() {
        return this.isCourse;
    }

    /**
     * Always the opposite of isCoursePeriod, since both read isCourse.
     */
    public boolean isTestPeriod() {
        return !this.isCourse;
    }

    public void setCourse(boolean isCourse) {
        this.isCourse = isCourse;
    }

    public String getTipoEsame() {
        return tipoEsame;
    }

    public void setTipoEsame(String tipoEsame) {
        this.tipoEsame = tipoEsame;
    }

    public String getNumeroAppelli() {
        return numeroAppelli;
    }

    public void setNumeroAppelli(String numeroAppelli) {
        this.numeroAppelli = numeroAppelli;
    }

    public String getCorsoDisattivato() {
        return corsoDisattivato;
    }

    public void setCorsoDisattivato(String corsoDisattivato) {
        this.corsoDisattivato = corsoDisattivato;
    }

    /**
     * Any non-null value counts as deactivated, including an empty string.
     */
    public boolean isCorsoDisattivato() {
        if (corsoDisattivato != null)
            return true;
        else

            return false;
    }

    /**
     * Only name and the teacher names are lowercased, so text must already be lowercase to match.
     * name must be non-null. It stops at the first matching teacher.
     */
    public boolean contieneStringa(String text) {
        boolean contiene = (name.toLowerCase()).contains((text));
        if (!contiene) {
            for (Docente docente :
                    docenti){
                if(docente.getNomeCompleto().toLowerCase().contains(text)) {
                    contiene = true;
                    break;
                }
            }
        }
        return contiene;
    }


    /**
     * Orders by name using case-sensitive String order. The argument must be an Insegnamento,
     * otherwise the cast throws ClassCastException.
     */
    @Override
    public int compareTo(Object object2) {
        Insegnamento next = (Insegnamento) object2;
        return getName().compareTo(next.getName());
    }

    /**
     * Maps the known type codes to display labels. A null or unknown code gives "".
     */
    public String getTipologia() {
        if (tipo == null) return "";

        if (tipo.equals("DIFFERITA"))
            return "Differita";
        else if (tipo.equals("ON_LINE")) {
            return "On line";
        } else if (tipo.equals("MISTA")) {
            return "Mista";
        } else if (tipo.equals("IN_AULA")) {
            return "In presenza";
        }

        return "";
    }
}
