/*
 * Holds one office's name, address, link string and its rooms, maps and classes, with lookups by
 * id and queries over the classes based on the current time. Time queries compare each class's
 * start and end against a fresh Date. Day checks go through isSameDay, which compares era, year
 * and day of year in the default Calendar. The object is passed around as a Parcelable, so the
 * Parcel constructor must read fields in exactly the order writeToParcel writes them.
 */
package com.beltatro.university.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class Office implements Parcelable, Serializable{

	private static final long serialVersionUID = -1141671301073947782L;


	private String name;
	private String address;
	/**
	 * These lists are set here as well as in the no-arg constructor because the Parcel constructor
	 * skips that constructor and needs non-null lists for readList to append into.
	 */
	private ArrayList<Room> rooms = new ArrayList<Room>();
	private ArrayList<Map> maps = new ArrayList<Map>();
	private ArrayList<Class> classes = new ArrayList<Class>();
	private String google_link;

	public Office(){
		this.rooms = new ArrayList<Room>();
		this.maps = new ArrayList<Map>();
		this.classes = new ArrayList<Class>();
		this.google_link = "";
	}

	/**
	 * Reads name, address, classes, rooms, maps, then google_link; reordering this without the
	 * same change in writeToParcel shifts every later value.
	 */
	protected Office(Parcel in) {
		this.name = in.readString();
		this.address = in.readString();
		in.readList(this.classes, Class.class.getClassLoader());
		in.readList(this.rooms, Room.class.getClassLoader());
		in.readList(this.maps, Map.class.getClassLoader());
		this.google_link = in.readString();
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}
	
	public ArrayList<Room> getRooms() {
		return rooms;
	}
	
	/**
	 * Names come out in list order, so index i of the array matches rooms.get(i); an empty room
	 * list gives an empty array.
	 */
	public String[] getRoomsNames(){
		String[] array = new String[ this.rooms.size()];
		for(int i=0; i<array.length; ++i){
			array[i] = this.rooms.get(i).getName();
		}
		return array;
	}

	public void setRooms(ArrayList<Room> rooms) {
		this.rooms = rooms;
	}
	
	public void addRoom(Room room){
		this.rooms.add(room);
	}
	
	/**
	 * Swaps in a new list instead of clearing, so a list obtained earlier from getRooms or passed
	 * to setRooms keeps its old rooms.
	 */
	public void clearRooms(){
		this.rooms = new ArrayList<Room>();
	}

	public String getGoogle_link() {
		return google_link;
	}

	public void setGoogle_link(String google_link) {
		this.google_link = google_link;
	}

	/**
	 * Linear scan returning the first room with the id, or null when none matches.
	 */
	public Room getRoomById(int id){
		for(Room r: this.rooms){
			if( r.getId() == id)
				return r;
		}
		return null;
	}
	
	public ArrayList<Map> getMaps(){
		return this.maps;
	}
	
	public void setMaps(ArrayList<Map> maps){
		this.maps = maps;
	}
	
	public Map getMapById(int id){
		for(Map m: this.maps){
			if( m.getId() == id)
				return m;
		}
		return null;
	}

	public ArrayList<Class> getClasses() {
		return classes;
	}
	
	public Class[] getClassesArray() {
		return classes.toArray(new Class[0]);
	}

	public void addClass(Class c) {
		this.classes.add(c);
	}
	
	/**
	 * Both comparisons are strict, so a class starting or ending at exactly this millisecond is
	 * left out.
	 */
	public ArrayList<Class> getClassesNow(){
		ArrayList<Class> res = new ArrayList<Class>();
		Date now = new Date();
		for( Class c: this.classes){
			if( c.getOraInizio().before(now) && now.before(c.getOraFine())){
				res.add(c);
			}
		}
		return res;
	}
	
	public Class getClass(int id){
		for(Class c: classes){
			if( c.getId() == id)
				return c;
		}
		return null;
	}
	
	
	/**
	 * Returns only the first class in list order that is in the room and running now, or null.
	 */
	public Class getClassInRoomNow(int roomId){
		Date now = new Date();
		for(Class c : classes){
			if( c.getRoom().getId() == roomId && c.getOraInizio().before(now) && c.getOraFine().after(now))
				return c;
		}
		return null;
	}
	
	/**
	 * Only the start time decides the day, so a class that starts yesterday and ends today is not
	 * included.
	 */
	public ArrayList<Class> getClassesInRoomToday(int roomId){
		ArrayList<Class> res = new ArrayList<Class>();
		for(Class c : classes){
			if( c.getRoom().getId() == roomId && isToday(c.getOraInizio()) )
				res.add(c);
		}
		return res;
	}
	
	public static boolean isSameDay(Date date1, Date date2) {
		if (date1 == null || date2 == null) {
			throw new IllegalArgumentException("The dates must not be null");
		}
		Calendar cal1 = Calendar.getInstance();
		cal1.setTime(date1);
		Calendar cal2 = Calendar.getInstance();
		cal2.setTime(date2);
		return isSameDay(cal1, cal2);
	}
	
	public static boolean isSameDay(Calendar cal1, Calendar cal2) {
		if (cal1 == null || cal2 == null) {
			throw new IllegalArgumentException("The dates must not be null");
		}
		// Day of year alone repeats every year, which is why year and era are also compared: day
		// 60 of two different years differs only in YEAR, so the result is false.
		return (cal1.get(Calendar.ERA) == cal2.get(Calendar.ERA) && cal1.get(Calendar.YEAR) == cal2
				.get(Calendar.YEAR) && cal1.get(Calendar.DAY_OF_YEAR) == cal2.get(Calendar.DAY_OF_YEAR));
	}
	
	public static boolean isToday(Date date) {
		// The current time comes from a new Calendar, and a null date reaches the
		// IllegalArgumentException in isSameDay.
		return isSameDay(date, Calendar.getInstance().getTime());
	}
	
	@Override
	public String toString() {
		return this.name;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(this.name);
		dest.writeString(this.address);
		dest.writeList(this.classes);
		dest.writeList(this.rooms);
		dest.writeList(this.maps);
		dest.writeString(this.google_link);
	}

	public static final Parcelable.Creator<Office> CREATOR = new Parcelable.Creator<Office>() {

		@Override
		public Office createFromParcel(Parcel source) {
			return new Office(source);
		}

		@Override
		public Office[] newArray(int size) {
			return new Office[size];
		}

	};

}
