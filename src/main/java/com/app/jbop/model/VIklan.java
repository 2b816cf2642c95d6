/*
 * Holds an integer ID plus IMGURL, IMGTXT, ADURL and LINKTXT strings.
 */
package com.app.jbop.model;

public class VIklan {

    public int ID;
    public String IMGURL;
    public String IMGTXT;
    public String ADURL;
    public String LINKTXT;
}
