package com.app.jbop.newquick;

/**
 * An entry of the newquick popup; the popup itself reports taps on it.
 */
public class ActionItem extends com.app.jbop.quick.ActionItem {
}
