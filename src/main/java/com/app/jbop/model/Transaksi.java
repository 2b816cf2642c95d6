/*
 * Holds one transaction record as strings, every field defaulting to empty.
 */
package com.app.jbop.model;

public class Transaksi {
	public String time = "";
	public String balance = "";
	public String amount = "";
	public String mod = "";
	public String type = "";
	public String ref = "";
	public String code = "";
	public String desc = "";
}
