package com.beltatro.university.model;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * Teaching or exam period with its calendar URL and teaching units.
 */
public class PeriodoDidattico implements Serializable {
	private static final long serialVersionUID = -3771742653241380196L;
	private int id;
	private String nome;
	private String urlCalendario;
	
	private Date startDate;
	private Date endDate;
	
	private final String datePattern = "dd/MM/yyyy";
	private final String datePattern2 = "dd MMMM yyyy";
	private boolean isCourse;
	
	private long timestamp;
	
	private String facoltaId = "";
	private String annoAccademico;
	

	
	private ArrayList<Insegnamento> insegnamenti = new ArrayList<Insegnamento>();


	/**
	 * An id of -1 and both dates set to the creation time mark a period that has not been filled
	 * in yet.
	 */
	public PeriodoDidattico() {
		this.nome = "";
		this.urlCalendario = "";
		this.annoAccademico = "";
		this.facoltaId ="";
		this.startDate = new Date();
		this.endDate = new Date();
		this.isCourse = true;
		this.timestamp = 0;
		this.id = -1;
	}
	
	/**
	 * The list given here is kept as is, not copied, so later changes by the caller show up in
	 * this period.
	 */
	public PeriodoDidattico(int id, String nome, String urlCalendario, Date startDate, Date endDate, long timestamp, boolean isCourse, String facoltaId, ArrayList<Insegnamento> insegnamenti, String annoAccademico){
		this.id = id; 
		this.nome = nome;
		this.urlCalendario = urlCalendario;
		this.startDate = startDate;
		this.endDate = endDate;
		this.timestamp = timestamp;
		this.isCourse = isCourse;
		this.facoltaId = facoltaId;
		this.insegnamenti = insegnamenti;
		this.annoAccademico = annoAccademico;
		
	}

	public String getName() {
		return nome;
	}

	public void setName(String name) {
		this.nome = name;
	}
	
	
	public String getFacoltaId() {
		return facoltaId;
	}
	
	public void setFacoltaId(String facoltaId) {
		this.facoltaId = facoltaId;
	}
	
	public String getAnnoAccademico() {
		return annoAccademico;
	}
	
	public void setAnnoAccademico(String annoAccademico) {
		this.annoAccademico = annoAccademico;
	}


	public void setPeriodoDidatticoNome(String nome){
		this.nome = nome;
	}

	/**
	 * Get the start date.
	 * @return the start date
	 */
	public Date getPeriodoDidatticoStartDate(){
		return startDate;
	}
	
	/**
	 * Get the String representation of the start date in dd/mm/yyyy format
	 * @return the String representation of the start date in dd/mm/yyyy format
	 */
	public String getPeriodoDidatticoStartDateString(Locale locale){
		// The locale matters little for the numeric pattern, but it sets the month name in the
		// long pattern.
		return new SimpleDateFormat(datePattern, locale).format(startDate);		
	}
	
	/**
	 * Get the long String representation of the start date in dd MMMM yyyy
	 * @return the long String representation of the start date in dd MMMM yyyy
	 */
	public String getPeriodoDidatticoStartDateStringLong(Locale locale){
		return new SimpleDateFormat(datePattern2, locale).format(startDate);		
	}
	
	public void setPeriodoDidatticoStartDate(Date date){
		this.startDate = date;
	}
	
	/**
	 * The string must be in dd/MM/yyyy form. If parsing fails, the stack trace is printed and the
	 * previous start date is kept.
	 */
	public void setPeriodoDidatticoStartDateString(String startDate, Locale locale){
		SimpleDateFormat df = new SimpleDateFormat(datePattern, locale);
		try {
			this.startDate = df.parse(startDate);
		} catch (ParseException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Get the end date.
	 * @return the end date
	 */
	public Date getPeriodoDidatticoEndDate(){
		return endDate;
	}
	
	/**
	 * Get the String representation of the end date in dd/mm/yyyy format
	 * @return the String representation of the end date in dd/mm/yyyy format
	 */
	public String getPeriodoDidatticoEndDateString(Locale locale){
		return new SimpleDateFormat(datePattern, locale).format(endDate);		

	}
	
	/**
	 * Get the long String representation of the end date in dd MMMM yyyy
	 * @return the long String representation of the end date in dd MMMM yyyy
	 */
	public String getPeriodoDidatticoEndDateStringLong(Locale locale){
		return new SimpleDateFormat(datePattern2, locale).format(endDate);		
	}
	
	public void setPeriodoDidatticoEndDate(Date date){
		this.endDate = date;
	}
	
	/**
	 * The string must be in dd/MM/yyyy form. If parsing fails, the previous end date is kept.
	 */
	public void setPeriodoDidatticoEndDateString(String endDate, Locale locale){
		SimpleDateFormat df = new SimpleDateFormat(datePattern, locale);
		try {
			this.endDate = df.parse(endDate);
		} catch (ParseException e) {
			e.printStackTrace();
		}
	}
	
	public boolean isCoursePeriod() {
		return isCourse;
	}
	
	public boolean isExamPeriod() {
		return !isCourse;
	}
	
	public void setCourse(boolean isCourse) {
		this.isCourse = isCourse;
	}
	
	public String getUrlCalendario() {
		return urlCalendario;
	}
	
	public void setUrlCalendario(String url) {
		this.urlCalendario = url;
	}
	
	public ArrayList<Insegnamento> getInsegnamenti() {
		return insegnamenti;
	}
	
	/**
	 * Returns a new list holding only the units with isShown() set, so removing from it leaves
	 * this period unchanged.
	 */
	public ArrayList<Insegnamento> getInsegnamentiDaMostrare(){
		ArrayList<Insegnamento> ret = new ArrayList<Insegnamento>();
		for(Insegnamento ins: this.insegnamenti){
			if(ins.isShown())
				ret.add(ins);
		}
		return ret;
			
	}
	
	public void setInsegnamenti(ArrayList<Insegnamento> insegnamenti) {
		this.insegnamenti = insegnamenti;
	}
	
	public void addInsegnamento(Insegnamento ins){
		this.insegnamenti.add(ins);
	}
	
	public long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}
	
	
	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}
	
	/**
	 * The period counts as enabled only when the calendar URL is not empty.
	 */
	public boolean abilitato(){
		if(this.getUrlCalendario().length() > 0)
				return true;
		return false;
	}

}
