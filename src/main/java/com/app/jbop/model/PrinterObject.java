/*
 * Plain holder for a printer id, name and pre/post format strings.
 */
package com.app.jbop.model;

public class PrinterObject {
	public int id;
	public String printername;
	public String preformat;
	public String postFormat;

}
