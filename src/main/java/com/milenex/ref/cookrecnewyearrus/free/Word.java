/*
 * A plain holder of three strings and two boxed integers, filled by the constructor and read back
 * through getters.
 */
package com.milenex.ref.cookrecnewyearrus.free;

public class Word {

	String word;
	String caseword;
	String descr;
	Integer direction;
	Integer dict_id;
	
	/**
	 * Stores each argument unchanged with no checks, so dir and id may be null and unboxing getDir
	 * or getID could throw.
	 */
	public Word(String w, String cw, String d, Integer dir, Integer id) {
		
		this.word = w;
		this.caseword = cw;
		this.descr = d;
		this.direction = dir;
		this.dict_id = id;
		
	}
	
	public String getCaseWord() {
		return this.caseword;
	}
	
	public String getWord() {
		return this.word;
	}
	
	public String getDescr() {
		return this.descr;
	}
	
	public Integer getID() {
		return this.dict_id;
	}
	
	public Integer getDir() {
		return this.direction;
	}
	
	
}
