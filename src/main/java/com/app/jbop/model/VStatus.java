/*
 * Holds time, amount, ket and status strings, all defaulting empty.
 */
package com.app.jbop.model;

public class VStatus {
	public String time = "";
	public String amount = "";
	public String ket = "";
	public String status = "";
}
