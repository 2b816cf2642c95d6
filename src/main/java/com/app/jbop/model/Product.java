/*
 * Holds product values as strings, each defaulting to an empty string.
 */
package com.app.jbop.model;

public class Product {
	public String PRODCODE = "";
	public String PRODNAME = "";
	public String PRODPRICE = "";
	public String FLAG = "";
	public String DESC = "";
	public String PRODNOMINAL = "";
}
