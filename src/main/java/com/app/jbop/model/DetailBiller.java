/*
 * Plain holder for a field label, type, mandatory text and length.
 */
package com.app.jbop.model;

public class DetailBiller {

	public String label;

    public String type;

	public String mandatory;

	public int length;
}
