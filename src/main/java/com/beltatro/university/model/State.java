/*
 * Holds one user's app state: saved timetables, teachers, the loaded university, a privacy flag
 * and notification messages keyed by message id. getNotificationsProfile flattens the saved
 * timetables into JSON records. setNotificationMessages merges a fresh message list into the map.
 * deleteMessage and cleanupNotificationMessages turn entries into null tombstones, and
 * getNotificationMessages returns only live, unexpired ones. setUniversity must be called before
 * GetPeriodoDidatticoFromId, getAllOffices or getAttivitaInAula, since they dereference university
 * directly.
 */
package com.beltatro.university.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class State implements Serializable {
	private static final long serialVersionUID = -7789892966116817719L;
	private boolean privacyChecked=false;

	public boolean isPrivacyChecked() {
		return privacyChecked;
	}

	public void setPrivacyChecked(boolean privacyChecked) {
		this.privacyChecked = privacyChecked;
	}

	public ArrayList<OrarioNew> orariSalvati;
	public ArrayList<Docente> docenti;
	private Universita university;
	private java.util.Map<String, NotificationMessage> notificationMessages;

	public State() {
		super();
		orariSalvati = new ArrayList<OrarioNew>();
		docenti = new ArrayList<Docente>();
		notificationMessages = new HashMap<String, NotificationMessage>();
	}

	public ArrayList<OrarioNew> getOrariSalvati() {
		return orariSalvati;
	}

	public void setOrariSalvati(ArrayList<OrarioNew> orariSalvati) {
		this.orariSalvati = orariSalvati;
	}
	
	public void addOrario(OrarioNew o) {
		this.orariSalvati.add(o);
	}

	/**
	 * Scans every faculty's periods without breaking, so if two periods share an id the last one
	 * found wins; with no match it returns a new empty PeriodoDidattico, never null.
	 */
	public PeriodoDidattico GetPeriodoDidatticoFromId(int id) {
		PeriodoDidattico pd = new PeriodoDidattico();
		for (Facolta f : this.university.getFaculties()) {
			for (PeriodoDidattico tmp : f.getPeriodiDidattici()) {
				if (tmp.getId() == id) {
					pd = tmp;
				}
			}
		}
		return pd;
	}

	public Universita getUniversity() {
		return university;
	}

	public void setUniversity(Universita university) {
		this.university = university;
	}

	public ArrayList<Office> getAllOffices() {

		return university.getOffices();
	}

	/**
	 * Asks each office in list order and returns the first non-null class for the room; returns
	 * null when no office has one or the office list is empty.
	 */
	public Class getAttivitaInAula(int room_id) {
		Class c = null;
		for (Office s : university.getOffices()) {

			c = s.getClassInRoomNow(room_id);
			if (c != null)
				break;
		}

		return c;
	}
	/**
	 * Emits one object per pair of saved timetable and shown teaching. For example, two timetables
	 * showing 3 and 1 teachings give 4 entries. Year, course code and period come from the
	 * timetable, the rest from the teaching, and curriculum is always empty.
	 */
	public JSONArray getNotificationsProfile() throws JSONException {
		JSONArray notParams = new JSONArray();
		for ( OrarioNew o :	orariSalvati ){
			for (Insegnamento i : o.getInsegnamentiDaMostrare()){
				JSONObject not = new JSONObject();
				not.put("anno_accademico",o.getAnnoAccademico());
				not.put("facolta",i.facolta);
				not.put("insegnamento",i.getCodice_app());
				not.put("corso_di_laurea",o.getCds_codice());
				not.put("anno_corso",i.anno);
				not.put("curriculum","");
				not.put("periodo_didattico",o.getPd_id());
				notParams.put(not);
			}
		}
		return notParams;
	}

	/**
	 * Expired messages are gathered first and deleted in a second loop so the map is not written
	 * while its values are being iterated; entries already null are skipped.
	 */
	public void cleanupNotificationMessages() {
		ArrayList<NotificationMessage> to_remove = new ArrayList<NotificationMessage>();
		// Recreates the map if SetNotificationMap left it null.
		if (notificationMessages == null) notificationMessages = new HashMap<String, NotificationMessage>();
		Date today = new Date();
		for (NotificationMessage m : notificationMessages.values()) {
			if (m != null) {
				Date expires = m.getExpirationDate();
				if (expires != null && expires.before(today)) {
					to_remove.add(m);
				}				
			}
		}
		for (NotificationMessage m : to_remove) {
			deleteMessage(m);
		}
	}

	/**
	 * Ids already present, including null tombstones, are kept as they are, so a deleted message
	 * is not revived. Ids missing from the incoming list are removed completely. For example, map
	 * {a, b=null} with incoming [b, c] becomes {b=null, c}.
	 */
	public void setNotificationMessages(ArrayList<NotificationMessage> messages) {
		for (NotificationMessage m : messages) {
			String messageId = m.getMessageId();
			if (!notificationMessages.containsKey(messageId)) {
				notificationMessages.put(messageId, m);
			}
		}
		// Iterating over a copy of the keys lets entries be removed inside the loop without a
		// ConcurrentModificationException.
		ArrayList<String> toRemove = new ArrayList<String>(notificationMessages.keySet());
		for (String id : toRemove) {
			boolean found = false;
			for (NotificationMessage m : messages) {				
				if (id.compareTo(m.getMessageId()) == 0) {
					found = true;
				}
			}
			if (!found) {
				notificationMessages.remove(id);
			}
		}

	}
	
	/**
	 * Keeps non-null messages whose expiration is still after now and sorts them by creation date,
	 * oldest first, into a new list.
	 */
	public Collection<NotificationMessage> getNotificationMessages() {
		Date today = new Date();
		ArrayList<NotificationMessage> activeMessages = new ArrayList<NotificationMessage>();
		for (NotificationMessage m : notificationMessages.values()) {
			if (m != null && today.before(m.getExpirationDate())) activeMessages.add(m);
		}
		Collections.sort(activeMessages,new Comparator<NotificationMessage>() {
			@Override
			public int compare(NotificationMessage m1,NotificationMessage m2) {
				return m1.getCreationDate().compareTo(m2.getCreationDate());
			}
		});
		
		return activeMessages;
	}
	
	public java.util.Map<String, NotificationMessage> GetNotificationMap() {
		return notificationMessages;
	}
	
	public void SetNotificationMap(java.util.Map<String, NotificationMessage> notificationMessages) {
		this.notificationMessages=notificationMessages;
	}
	
	/**
	 * Adds or replaces by id, so this also brings back an id that was tombstoned by deleteMessage.
	 */
	public NotificationMessage updateMessage(NotificationMessage m) {
		notificationMessages.put(m.getMessageId(),m);
		return m;
	}
	
	// The id stays in the map with a null value, so the message is not added again
	public void deleteMessage(NotificationMessage m) {
		notificationMessages.put(m.getMessageId(),null);
	}

}
