/*
 * Holds one timetable's course-of-study labels and ids, a list of teachings with their lessons,
 * and a list of course codes. UpdateInsegnamenti matches teachings by code and uses Compare to
 * turn lesson differences into readable Italian messages keyed by teaching name. Only the six
 * label strings and the code list go through the Parcel. The teachings, cds_codice, annoAccademico
 * and is_lesson are not written, so a parceled copy has an empty teaching list and nulls for those
 * strings.
 */
package com.beltatro.university.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;

public class OrarioNew implements Parcelable, Serializable{
	
	private String cds_codice;
	private String etichetta;
	private String cds_nome;
	private String pd_nome;
	private String cds_id;
	private String pd_id;
	private String scuola;
	private String annoAccademico;
	
	//se e' a lezione o a esame

	private boolean is_lesson;
	public ArrayList<Insegnamento> insegnamenti = new ArrayList<Insegnamento>();
	public ArrayList<String> all_insegnamenti = new ArrayList<String>(); //codici tutti corsi che ho nel mio orario

	/**
	 * annoAccademico stays null and is_lesson false; all other strings start empty.
	 */
	public OrarioNew(){
		this.etichetta = "";
		this.cds_nome ="";
		this.cds_codice = "";
		this.pd_nome ="";
		this.cds_id ="";
		this.pd_id ="";
		this.scuola = "";
		this.all_insegnamenti = new ArrayList<String>();
		this.insegnamenti = new ArrayList<Insegnamento>();
	}
	
	/**
	 * Clears in place, so a list returned earlier by getInsegnamentiDaMostrare becomes empty too.
	 */
	public void EraseInsegnamentiOrario() {
		this.insegnamenti.clear();
		
	}
	
	public String getCds_codice() {
		return cds_codice;
	}



	public void setCds_codice(String cds_codice) {
		this.cds_codice = cds_codice;
	}



	public String getEtichetta() {
		return etichetta;
	}



	public void setEtichetta(String etichetta) {
		this.etichetta = etichetta;
	}



	public String getCds_nome() {
		return cds_nome;
	}



	public void setCds_nome(String cds_nome) {
		this.cds_nome = cds_nome;
	}



	public String getPd_nome() {
		return pd_nome;
	}



	public void setPd_nome(String pd_nome) {
		this.pd_nome = pd_nome;
	}



	public String getCds_id() {
		return cds_id;
	}



	public void setCds_id(String cds_id) {
		this.cds_id = cds_id;
	}



	public String getPd_id() {
		return pd_id;
	}



	public void setPd_id(String pd_id) {
		this.pd_id = pd_id;
	}



	public boolean isIs_lesson() {
		return is_lesson;
	}



	public void setIs_lesson(boolean is_lesson) {
		this.is_lesson = is_lesson;
	}



	public String getScuola() {
		return scuola;
	}



	public void setScuola(String scuola) {
		this.scuola = scuola;
	}



	/**
	 * The strings must be read in the order writeToParcel writes them: etichetta, cds_nome,
	 * pd_nome, cds_id, pd_id, scuola, then the code list.
	 */
	protected OrarioNew(Parcel in) {
		this.etichetta = in.readString();
		this.cds_nome =in.readString();
		this.pd_nome =in.readString();
		this.cds_id =in.readString();
		this.pd_id =in.readString();
		this.scuola = in.readString();
		this.all_insegnamenti = in.createStringArrayList();
	}
	
	/**
	 * Returns the live list, not a filtered copy, so a caller's edits change this timetable.
	 */
	public ArrayList<Insegnamento> getInsegnamentiDaMostrare(){
		return this.insegnamenti; 
			
	}
	
	//restituisce, per nome di insegnamento, l'elenco delle differenze tra le lezioni
	public HashMap<String, ArrayList<String>> UpdateInsegnamenti() {
		
		ArrayList<Insegnamento> nuovi = new ArrayList<Insegnamento>();
		ArrayList<Insegnamento> toAdd = new ArrayList<Insegnamento>();
		HashMap<String, ArrayList<String>> changes = new HashMap<String,ArrayList<String>>();
		//per ogni nuovo insegnamento che salvo, se lo trovo nel mio orario guardo se e' differente 
		//e nella stringa cancello quelle cose riguardanti quell'insegnamento
		ArrayList<String> difference;
		toAdd.clear();
		// For each entry of nuovi, the first teaching in insegnamenti with the same code is
		// compared, removed and queued for replacement; an entry with no match is never added.
		for(Insegnamento ins1: nuovi){
			for(Insegnamento ins2: this.insegnamenti){
				
				if( ins1.getCodice().compareTo(ins2.getCodice()) == 0){
					difference = this.Compare(ins2.getLezioni(),ins1.getLezioni());
					if(difference.size() > 0){
						// A later teaching with the same name overwrites the earlier entry in the
						// map.
						changes.put(ins2.getName(), difference);
					}
					toAdd.add(ins1);
					// The break right after this removal ends the inner loop before its iterator
					// advances again, which would otherwise throw ConcurrentModificationException.
					this.insegnamenti.remove(ins2);
					break; 	//passo al prossimo
				}
			}
		}
		// New versions are appended only after both loops, so the inner scan never sees them and
		// they end up after the untouched teachings.
		for(Insegnamento ins: toAdd){
			this.insegnamenti.add(ins);
		}
		return changes;
	}
	
	public void addInsegnamentoOrario(Insegnamento ins) {
			this.insegnamenti.add(ins);
	}
	

	/**
	 * Copies both lists and removes from both copies the lessons that match on start, end and room
	 * name. Whatever is left in the old copy is reported as removed, and whatever is left in the
	 * new copy as added.
	 */
	public ArrayList<String> Compare(ArrayList<Lezione> old,
			ArrayList<Lezione> ne) {
		SimpleDateFormat fmt = new SimpleDateFormat("dd/MM/yyyy");
		SimpleDateFormat fmt2 = new SimpleDateFormat("HH:mm");
		ArrayList<String> res = new ArrayList<String>();
		try{
	        ArrayList<Lezione> result = new ArrayList<Lezione>( old );
	        // With no old lessons the result is empty even if ne has lessons; this check also lets
	        // the do-while below read index 0 before any size test.
	        if( result.size() == 0){
	        	return res;
	        }
	        ArrayList<Lezione> result2 = new ArrayList<Lezione>( ne );
		    boolean trovata;
		    int i = 0;	//i e' l'indice che scandisce la lista
		    // Example: old [A, B], new [B, C]. At i=0, A has no match, so i becomes 1. B matches
		    // and is removed from both, and with result [A] the loop stops because 1 is not below
		    // 1. A gives a removed message and C an added one.
		    do{
			        Lezione lez1 = result.get(i);
			        trovata = false;
			        for(Lezione lez2: result2){
			        	if( lez1.getStartTime().equals(lez2.getStartTime()) && lez1.getEndTime().equals(lez2.getEndTime()) && lez1.getRoomName().equals(lez2.getRoomName())){
			            		result2.remove(lez2); //la lista dove tolgo qualcosa
			            		trovata = true;
			            		break;
			            }
			        }
			        if(trovata){
			        	//l'ho trovata: la tolgo e riparto dallo stesso indice (il resto dei dati si e' spostato)
			        	result.remove(lez1);
			        }else{
			        	//non l'ho trovata: passo al prossimo
			        	++i;
			        }
		    }while(i < result.size());
		    for(Lezione lez1: result){
		    	// Both the date and the time come from the start time, formatted in the default
		    	// locale; the end time is not shown.
		    	res.add("Non c'è più la lezione del " + fmt.format(lez1.getStartTime()) + " alle " + fmt2.format(lez1.getStartTime()) + " in aula " + lez1.getRoomName());
		    }
		    for(Lezione lez2: result2){
		    	res.add("è stata aggiunta una lezione il " + fmt.format(lez2.getStartTime()) + " alle " + fmt2.format(lez2.getStartTime()) + " in aula " + lez2.getRoomName());
		    }
		    return res;
	    }catch(Exception e){
	    	e.printStackTrace();
	    }
		return res;
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(this.etichetta);
		dest.writeString(this.cds_nome);
		dest.writeString(this.pd_nome);
		dest.writeString(this.cds_id);
		dest.writeString(this.pd_id);
		dest.writeString(this.scuola);
		dest.writeStringList(this.all_insegnamenti);
		
	}
	
	public static final Parcelable.Creator<OrarioNew> CREATOR = new Parcelable.Creator<OrarioNew>() {

		@Override
		public OrarioNew createFromParcel(Parcel source) {
			return new OrarioNew(source);
		}

		@Override
		public OrarioNew[] newArray(int size) {
			return new OrarioNew[size];
		}

	};

	public String getAnnoAccademico() {
		return annoAccademico;
	}

	public void setAnnoAccademico(String annoAccademico) {
		this.annoAccademico = annoAccademico;
	}
}
