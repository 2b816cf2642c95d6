/*
 * Holds one message's fields as strings; read is kept as text too.
 */
package com.app.jbop.model;

public class VMessage {
	public String subject = "";
	public String date = "";
	public String from = "";
	public String to = "";
	public String id = "";
	public String label = "";
	public String read = "";
}
