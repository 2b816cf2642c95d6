/*
 * Holds nineteen public String fields with short codes; all start null and none carry logic.
 */
package com.app.jbop.model;

public class Kereta {

    public String sci;
    public String trn;
    public String pra;
    public String wan;
    public String sec;
    public String set;
    public String dpd;
    public String pri;
    public String cli;
    public String wat;
    public String sea;
    public String tri;
    public String ser;
    public String wgn;
    public String ses;
    public String art;
    public String dpt;
    public String ard;
    public String prc;
}
