package com.beltatro.university.model;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Copy of a period without its teaching units, for storing in a profile.
 */
public class PeriodoDidatticoPerProfilo implements Serializable {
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
	
	public PeriodoDidatticoPerProfilo() {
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
	 * Copies every field except insegnamenti. The Date objects are shared with pd, so changing one
	 * date in place changes it in both.
	 */
	public PeriodoDidatticoPerProfilo(PeriodoDidattico pd){
		this.nome = pd.getName();
		this.urlCalendario = pd.getUrlCalendario();
		this.annoAccademico = pd.getAnnoAccademico();
		this.facoltaId = pd.getFacoltaId();
		this.startDate = pd.getPeriodoDidatticoStartDate();
		this.endDate = pd.getPeriodoDidatticoEndDate();
		this.isCourse = pd.isCoursePeriod();
		this.timestamp = pd.getTimestamp();
		this.id = pd.getId();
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
	 * On a parse error, the previous start date is kept.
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
	 * On a parse error, the previous end date is kept.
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
	 * Enabled only when the calendar URL has at least one character.
	 */
	public boolean abilitato(){
		if(this.getUrlCalendario().length() > 0)
				return true;
		return false;
	}
}
