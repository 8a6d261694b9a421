package com.beltatro.university.model;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class Lezione implements Serializable {

    @SuppressWarnings("unused")
    private static final long serialVersionUID = -3654419168981493476L;

    /**
     * Used by getDate, setStartDateString and setEndDateString. It has no year, so a date parsed
     * with it gets the year of the SimpleDateFormat default (1970) and should not be compared
     * with real dates.
     */
    private final String datePattern = "EEEE dd-MMMM";
    private final String datePattern2 = "EEEE dd MMMM yyyy";
    private final String dateTimePattern = "dd-MMM HH:mm";
    private final String timePattern = "HH:mm";

    private Date startTime;
    private Date endTime;
    private Room aula;
    private String nomeGiorno;
    private ArrayList<Docente> utilizzatori;


    private String note_evento;

    private boolean annullata = false;

    private String sede;

    private String tipologia;
    private String tipoEsame;
    private String numeroAppello;
    private String titolo;
    private String standard;

    public void setNote_evento(String note_evento) {
        this.note_evento = note_evento;
    }

    public String getNote_evento() {
        return this.note_evento;
    }

    public void setAnnullata(boolean annullata) {
        this.annullata = annullata;
    }

    public boolean isAnnullata() {
        return annullata;
    }

    /**
     * Ritorna l'inizio dell'evento come Date
     *
     * @return l'inizio dell'evento come Date
     */
    public Date getStartTime() {
        return startTime;
    }

    /**
     * Setta l'inizio evento come Date
     *
     * @param startTime data nel formato Date
     */
    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }

    /**
     * Ritorna il termine evento come Date
     *
     * @return il termine evento come Date
     */
    public Date getEndTime() {
        return this.endTime;
    }

    /**
     * Setta il termine evento come Date
     *
     * @param endTime data nel formato Date
     */
    public void setEndTime(Date endTime) {
        this.endTime = endTime;
    }

    /**
     * Ritorna l'inizio della lezione con la date nel Locale locale
     *
     * @param locale Parametro per la data
     * @return inizio lezione
     */
    public String getDate(Locale locale) {
        String date = "";
        SimpleDateFormat sdf = new SimpleDateFormat(this.datePattern,
                locale);
        if (this.startTime != null)
            date = sdf.format(this.startTime);
        return date;
    }

    /**
     * Ritorna l'inizio della lezione con la date nel Locale locale
     *
     * @param locale Parametro per la data
     * @return inizio lezione
     */
    public String getDate2(Locale locale) {
        String date = "";
        SimpleDateFormat sdf = new SimpleDateFormat(this.datePattern2,
                locale);
        if (this.startTime != null)
            date = sdf.format(this.startTime);
        return date;
    }

    /**
     * Ritorna la data dell'inizio lezione con il Locale altrimenti ritorna una stringa vuota
     *
     * @param locale Parametro per la data
     * @return data dell'inizio lezione
     */
    public String getStartDateString(Locale locale) {
        String date = "";
        SimpleDateFormat sdf = new SimpleDateFormat(
                this.dateTimePattern, locale);
        if (this.startTime != null)
            date = sdf.format(this.startTime);
        return date;
    }

    /**
     * Ritorna l'inizio delle ore della lezione
     *
     * @param locale Parametro per l'inizio
     * @return l'inizio lezione
     */
    public String getStartTimeString(Locale locale) {
        String date = "";
        SimpleDateFormat sdf = new SimpleDateFormat(this.timePattern,
                locale);
        if (this.startTime != null)
            date = sdf.format(this.startTime);
        return date;
    }

    /**
     * Imposta l'inizio lezione con la date passata come parametro
     */
    public void setStartDateString(String dateString, Locale locale) {
        SimpleDateFormat sdf = new SimpleDateFormat(
                this.datePattern, locale);
        // On a parse failure the stack trace is printed and startTime keeps its previous value.
        try {
            startTime = sdf.parse(dateString);
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    /**
     * Ritorna la parte in ore di fine lezione come stringa
     *
     * @param locale Parametro per il termine
     * @return ore fine lezione
     */
    public String getEndTimeString(Locale locale) {
        String date = "";
        SimpleDateFormat sdf = new SimpleDateFormat(this.timePattern,
                locale);
        if (this.endTime != null)
            date = sdf.format(this.endTime);
        return date;
    }

    /**
     * Ritorna l'orario di inizio e fine della lezione
     *
     * @param locale Parametro per la data
     * @return orario nel formato "inizio - fine"
     */
    public String getTimeString(Locale locale) {
        String date = "";
        SimpleDateFormat sdf = new SimpleDateFormat(this.timePattern,
                locale);
        // Returns "" unless both ends are set.
        if (this.startTime != null && this.endTime != null)
            date = sdf.format(this.startTime) + " - " + sdf.format(this.endTime);

        return date;
    }

    /**
     * Setta la data di fine lezione
     */
    public void setEndDateString(String dateString, Locale locale) {
        SimpleDateFormat sdf = new SimpleDateFormat(
                this.datePattern, locale);
        // On a parse failure endTime keeps its previous value.
        try {
            this.endTime = sdf.parse(dateString);
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    /**
     * Ritorna TRUE se l'evento e' di oggi, FALSE altrimenti
     *
     * @return TRUE o FALSE
     */
    public boolean isToday() {
        Calendar now = Calendar.getInstance();
        Calendar st = Calendar.getInstance();
        st.setTime(this.startTime);
        return (st.get(Calendar.DAY_OF_MONTH) == now
                .get(Calendar.DAY_OF_MONTH) &&
                st.get(Calendar.MONTH) == now
                        .get(Calendar.MONTH) &&
                st.get(Calendar.YEAR) == now
                        .get(Calendar.YEAR));
    }

    /**
     * Ritorna TRUE se la lezione e' nella settimana corrente, FALSE altrimenti
     *
     * @return TRUE o FALSE
     */
    public boolean isInThisWeek() {
        Calendar primogiorno = Calendar
                .getInstance(Locale.ITALY);

        int dayOfWeek = primogiorno
                .get(Calendar.DAY_OF_WEEK);
        int nToSubtract = -dayOfWeek + primogiorno.getFirstDayOfWeek();
        // On a Sunday the difference is +1: the week began six days earlier.
        if (nToSubtract > 0)
            nToSubtract -= 7;

        // Moves back to the first day of the week before the time is reset, so the clone below
        // starts from that day.
        primogiorno.add(Calendar.DAY_OF_MONTH, nToSubtract);
        primogiorno.set(Calendar.HOUR_OF_DAY, 0);
        primogiorno.set(Calendar.MINUTE, 0);

        Calendar ultimogiorno = (Calendar) primogiorno
                .clone();
        ultimogiorno.add(Calendar.DAY_OF_MONTH, 6);
        ultimogiorno.set(Calendar.HOUR_OF_DAY, 23);
        ultimogiorno.set(Calendar.MINUTE, 59);
        return this.startTime.after(primogiorno.getTime())
                && this.startTime.before(ultimogiorno
                .getTime());
    }

    /**
     * Ritorna i minuti d'inizio lezione
     *
     * @return i minuti d'inizio lezione
     */
    public int getMinuteStart() {
        Calendar d = Calendar.getInstance();
        d.setTime(this.startTime);
        int startM = d.get(Calendar.HOUR_OF_DAY) * 60
                + d.get(Calendar.MINUTE);
        return startM - 1;
    }

    /**
     * Ritorna i minuti circa la durata lezione
     *
     * @return i minuti circa la durata lezione
     */
    public int getMinuteLength() {
        Calendar d = Calendar.getInstance();
        d.setTime(this.endTime);
        int endM = d.get(Calendar.HOUR_OF_DAY) * 60
                + d.get(Calendar.MINUTE);
        int startM = getMinuteStart();
        return endM - 1 - startM;
    }

    /**
     * Setta il nome del giorno
     */
    public void setNomeGiorno(String nome) {
        this.nomeGiorno = nome;
    }

    /**
     * Ritorna il nome del giorno della lezione relativo al Locale locale
     *
     * @param locale Parametro per la data
     * @return nome del giorno
     */
    public String getGiorno(Locale locale) {
        // Requires startTime non-null, unlike the formatters above.
        return new SimpleDateFormat("EEEE",
                locale).format(this.startTime);
    }

    /**
     * Ritorna l'aula lezione
     *
     * @return l'aula lezione
     */
    public Room getRoom() {
        return this.aula;
    }

    public String getRoomName() {
        if (this.aula != null) {
            return this.aula.getName();
        }
        return "";
    }

    /**
     * Setta l'aula lezione
     */
    public void setRoom(Room aula) {
        this.aula = aula;
    }

    /**
     * Setta l'aula lezione
     */
    public void setRoom(String name, int id) {
        // Replaces any existing Room with a new one built from name and id.
        this.aula = new Room(name);
        this.aula.setId(id);
    }

    @Override
    public String toString() {
        return getTimeString(Locale.getDefault());
    }

    public String getTipoEsame() {
        return tipoEsame;
    }

    public void setTipoEsame(String tipoEsme) {
        this.tipoEsame = tipoEsme;
    }

    public String getNumeroAppello() {
        return numeroAppello;
    }

    public void setNumeroAppello(String numeroAppello) {
        this.numeroAppello = numeroAppello;
    }

    public String getSede() {
        return this.sede;
    }

    public void setSede(String sede) {
        this.sede = sede;
    }

    public String getTitolo() {
        if (titolo != null)
            return titolo;
        else return "";
    }

    public void setTitolo(String titolo) {
        this.titolo = titolo;
    }

    public String getTipologia() {
        if (tipologia != null)
            return tipologia;
        else return "";
    }

    public void setTipologia(String tipologia) {
        this.tipologia = tipologia;
    }

    public void setStandard(String standard) {
        this.standard = standard;
    }

    /**
     * Anything other than exactly "0" counts as standard, including null.
     */
    public boolean isStandard() {
        return standard == null
                || !standard.equals("0");
    }

    /**
     * When no user has been added, a new empty list is returned and not stored. Items added to it
     * are lost, so use addUtilizzatore.
     */
    public ArrayList<Docente> getUtilizzatori() {
        if (utilizzatori != null)
            return utilizzatori;
        else
            return new ArrayList<>();
    }

    /**
     * Creates the list lazily on the first add.
     */
    public void addUtilizzatore(Docente user) {
        if (utilizzatori == null)
            utilizzatori = new ArrayList<>();
        utilizzatori.add(user);
    }

}
