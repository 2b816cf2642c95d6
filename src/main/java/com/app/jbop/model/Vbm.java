/*
 * Holds an integer ID with BMMSG and BMEND strings; no logic.
 */
package com.app.jbop.model;

public class Vbm {

	public int ID;
	public String BMMSG;

	public String BMEND;

}
