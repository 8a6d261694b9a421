/*
 * Holds the logged-in user's identity, careers, session token and photo. Three SHA-256 digests are
 * built from the fiscal code with different fixed affixes. setHash stores its digest in the hash
 * field. The other two compute theirs on each call, and getHashQRUnife appends the current date.
 * Each digest is rendered by toHexString as a lowercase hex string.
 */
package com.beltatro.university.model;

import android.graphics.Bitmap;

import java.io.Serializable;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Formatter;
import java.util.Locale;

public class UtenteLoggato implements Serializable {
	private String matricola, nome, cognome, mail,CodiceFiscale,active_directory;
	public String data_nascita,luogo_nascita,persId,credenziali,matID,data_immatricolazione;

	public ArrayList<CarrieraEsse3> carriere;

	/**
	 * Transient, so the photo is not serialized and is null after deserialization.
	 */
	public transient Bitmap foto;
	public String token;
	private String hash;
	
	public String getHash() {
		return hash;
	}
	
	public String getToken() {
		return token;
	}
	
	public void setToken(String token) {
		this.token = token;
	}
	
	public void setHash(String hash) {
		this.hash = hash;
	}
	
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

	public String getMatricola() {
		return matricola;
	}

	public void setMatricola(String matricola) {
		this.matricola = matricola;
	}

	public String getMail() {
		return mail;
	}

	public void setMail(String mail) {
		this.mail = mail;
	}

	public String getCodiceFiscale() {
		return CodiceFiscale;
	}

	public void setCodiceFiscale(String CodiceFiscale) {
		this.CodiceFiscale = CodiceFiscale;
	}

	public String getActive_directory() {
		return active_directory;
	}

	public void setActive_directory(String active_directory) {
		this.active_directory = active_directory;
	}
	
	/**
	 * Writes two lowercase hex digits per byte, so -1 becomes "ff" and 10 becomes "0a". A 32-byte
	 * SHA-256 digest yields 64 characters, and an empty array yields "".
	 */
	public static String toHexString(byte[] bytes) {
		StringBuilder sb = new StringBuilder(bytes.length * 2);
		Formatter formatter = new Formatter(sb);
		for (byte b : bytes) {
			formatter.format("%02x", b);
		}
		return sb.toString();
	}

	/**
	 * Hashes the fiscal code plus a fixed suffix as UTF-8. A null CodiceFiscale is concatenated as
	 * the text "null". If SHA-256 is unavailable, the stored hash is left unchanged.
	 */
	public void setHash() {
		try {
			MessageDigest digest = MessageDigest.getInstance("SHA-256");
			byte[] hash = digest.digest((CodiceFiscale + "HASH_SALT_PLACEHOLDER")
					.getBytes(Charset.forName("UTF-8")));
			setHash(toHexString(hash));
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}

	}
	
	/**
	 * Inserts "-ACC" before the same suffix, so the result differs from the stored hash for the
	 * same user. Returns "" if SHA-256 is unavailable.
	 */
	public String getHashAccompagnatore() {
		try {
			MessageDigest digest = MessageDigest.getInstance("SHA-256");
			byte[] hash = digest.digest((CodiceFiscale + "-ACC" + "HASH_SALT_PLACEHOLDER")
					.getBytes(Charset.forName("UTF-8")));
			return toHexString(hash);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return "";
	}

	// Hash changes every day: the current date is part of the hashed string
	public String getHashQRUnife() {
		Calendar c = Calendar.getInstance();
        Date d = c.getTime();
		// Locale.US keeps the eight digits ASCII whatever the device locale, so the hashed text is
		// the same across devices on the same day.
		SimpleDateFormat simple = new SimpleDateFormat("yyyyMMdd", Locale.US);
        String curdate = simple.format(d);
		try {
			MessageDigest digest = MessageDigest.getInstance("SHA-256");
			String string_da_hashare = "QR_SALT_PREFIX_PLACEHOLDER_" + CodiceFiscale + "_QR_SALT_SUFFIX_PLACEHOLDER"+curdate;
			byte[] hash = digest.digest((string_da_hashare).getBytes(Charset.forName("UTF-8")));
			return toHexString(hash);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return "";
	}

}
