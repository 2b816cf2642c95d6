/*
 * Pairs a data string with its caption, with no logic.
 */
package com.app.jbop.model;

public class StatusTransaksi {
    public String data;
    public String caption;
}
