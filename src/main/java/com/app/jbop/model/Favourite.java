/*
 * One favourite entry; ListFavorite fills it from each server record.
 */
package com.app.jbop.model;

public class Favourite {
	public String label;
	public String id;
	public String note;
	public String value;
	public String ref;
}
