/*
 * Plain holder for a name and a code, both defaulting empty.
 */
package com.app.jbop.model;

public class Badan {
	public String name = "";
	public String code = "";
}
