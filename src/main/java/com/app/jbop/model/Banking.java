/*
 * Holds the TABUNGAN code "02" plus four destination string fields.
 */
package com.app.jbop.model;

public class Banking {

    public static final String TABUNGAN = "02";

    public String DESTNICK = "";
    public String DESTBC="";
    public String DESTNOREK="";
    public String DESTKDREK="";

}
