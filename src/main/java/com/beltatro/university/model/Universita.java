/*
 * Describes one university as loaded by the app: its faculties, offices, service URLs, privacy and
 * help links, messages, and feature switches. Most members are plain accessors. The rest derive
 * views from the faculty and office lists: faculties filtered by courses or exams, all didactic
 * periods flattened, and a push flag that is true if any faculty has push enabled. Several getters
 * turn null fields into "" or false, and the enabled checks rely on the URL fields.
 */
package com.beltatro.university.model;

import java.io.Serializable;
import java.util.ArrayList;

public class Universita implements Serializable {

	private static final long serialVersionUID = -7431249539630308772L;
	private String name, code;
	private ArrayList<Facolta> faculties;
	private ArrayList<Office> sedi;
	private String urlFileMapRooms;
	private String urlEsse3;
	private int appVersion;
	private String message;
	private ServiceMessage serviceMessage;
	private String link_privacy1,link_privacy2,link_help;
	private Boolean mail_bloccata;
	private String urlFileDocenti;
	private String wsBadge;
	private String badge_messaggio;

	/**
	 * Public feature switches, all true until changed.
	 */
	public Boolean profiloagenda= true;
	public Boolean aule = true;
	public Boolean messaggi = true;
	public Boolean extra = true;
	public Boolean rubrica = true;

	/**
	 * Defaults to 20 and the academic year to "" until set.
	 */
	private int granularita = 20;
	private String anno_accademico = "";
		
	/**
	 * name, urlFileMapRooms and message start as "", appVersion as -1. code, urlEsse3,
	 * urlFileDocenti, the link fields, wsBadge and badge_messaggio stay null until set.
	 */
	public Universita() {
		super();
		faculties = new ArrayList<Facolta>();
		sedi = new ArrayList<Office>();
		name = "";
		urlFileMapRooms = "";
		appVersion = -1;
		message = "";
		serviceMessage = null;
	}

	public String getAnno_accademico() {
		return anno_accademico;
	}
	public void setAnno_accademico(String anno_accademico) {
		this.anno_accademico = anno_accademico;
	}
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public ServiceMessage getServiceMessage() {
		return serviceMessage;
	}

	public void setServiceMessage(ServiceMessage serviceMessage) {
		this.serviceMessage = serviceMessage;
	}

	public int getAppVersion() {
		return appVersion;
	}

	public void setAppVersion(int appVersion) {
		this.appVersion = appVersion;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public ArrayList<Facolta> getFaculties() {
		return faculties;
	}


	/**
	 * Returns a new list with only the faculties that have at least one course, in their original
	 * order. The backing list is unchanged.
	 */
	public ArrayList<Facolta> getFacultiesCourses() {
		ArrayList<Facolta> tmp = new ArrayList<Facolta>();
		for (Facolta f : faculties) {
			if (f.getCourses().size() > 0)
				tmp.add(f);
		}
		return tmp;
	}

	/**
	 * Same filtering as getFacultiesCourses, but by exams.
	 */
	public ArrayList<Facolta> getFacultiesExams() {
		ArrayList<Facolta> tmp = new ArrayList<Facolta>();
		for (Facolta f : faculties) {
			if (f.getExams().size() > 0)
				tmp.add(f);
		}
		return tmp;
	}

	public void setFaculties(ArrayList<Facolta> faculties) {
		this.faculties = faculties;
	}

	public void addFaculty(Facolta facolta) {
		faculties.add(facolta);
	}

	public ArrayList<Office> getOffices() {
		return sedi;
	}

	public void setOffices(ArrayList<Office> sedi) {
		this.sedi = sedi;
	}

	public String getUrlMapRooms() {
		return urlFileMapRooms;
	}

	public void setUrlMapRooms(String urlFileMapRooms) {
		this.urlFileMapRooms = urlFileMapRooms;

	}

	public String getUrlDocenti() {
		return urlFileDocenti;
	}

	public void setUrlDocenti(String urlFileDocenti) {
		this.urlFileDocenti = urlFileDocenti;
	}	

	/**
	 * Relies on urlFileMapRooms being non-null, which the constructor ensures by starting it at
	 * "".
	 */
	public boolean isEasyRoomEnabled() {
		return !urlFileMapRooms.equals("");
	}
	public String getUrlEsse3() {
		return urlEsse3;
	}
	public void setUrlEsse3(String urlEsse3) {
		this.urlEsse3 = urlEsse3;
	}
	/**
	 * A null or empty URL both count as disabled.
	 */
	public boolean isEsse3Enabled() {
		return (urlEsse3!=null && !urlEsse3.equals(""));
	}
	/**
	 * Accepts every timetable.
	 */
	public boolean isValidDidacticPeriod(OrarioNew o) {
		return true;
	}
	// Always returns null: no office provides a map file
	public String getUrlFileMap(int roomId) {	
		for (Office s : sedi) {			
		}
		return null;
	}

	/**
	 * Lists faculties in order, then each faculty's periods in order. A period shared by two
	 * faculties appears twice.
	 */
	public ArrayList<PeriodoDidattico> getDidacticPeriods() {
		ArrayList<PeriodoDidattico> periods = new ArrayList<PeriodoDidattico>();
		for (Facolta f : faculties)
			for (PeriodoDidattico p : f.getPeriodiDidattici())
				periods.add(p);
		return periods;
	}

	/**
	 * Null is reported as "", here and in getLink_privacy2.
	 */
	public String getLink_privacy1() {
		return (this.link_privacy1 == null) ? "" : this.link_privacy1;
	}

	public void setLink_privacy1(String link_privacy1) {
		this.link_privacy1 = link_privacy1;
	}

	public String getLink_privacy2() {
		return (this.link_privacy2 == null) ? "" : this.link_privacy2;
	}

	public void setLink_privacy2(String link_privacy2) {
		this.link_privacy2 = link_privacy2;
	}

	/**
	 * An unset flag is reported as false.
	 */
	public Boolean getMail_bloccata() {
		return (this.mail_bloccata == null) ? false : this.mail_bloccata;
	}

	public void setMail_bloccata(Boolean mail_bloccata) {
		this.mail_bloccata = mail_bloccata;
	}

	/**
	 * Stops at the first faculty with push enabled. With no faculties the result is false.
	 */
	public boolean isPushEnabled() {
		boolean pushEnabled = false;
		for (Facolta f : faculties) {
			if (f.isPushEnabled()){
				pushEnabled = true;
				break;
			}
		}
		return pushEnabled;
	}

	public String getwsBadge() {
		return wsBadge;
	}

	public void setwsBadge(String wsBadge) {
		this.wsBadge = wsBadge;
	}

	public String getlink_help() {
		return link_help;
	}

	public void setlink_help(String link_help) {
		this.link_help = link_help;
	}

	public String getbadge_messaggio() {
		return badge_messaggio;
	}

	public void setbadge_messaggio(String badge_messaggio) {
		this.badge_messaggio = badge_messaggio;
	}

	public int getGranularita() {
		return granularita;
	}
	public void setGranularita(int granularita) {
		this.granularita = granularita;
	}
		
}
