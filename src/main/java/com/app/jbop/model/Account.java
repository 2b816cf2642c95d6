/*
 * Keeps account values in static fields shared by every screen, filling username and session
 * lazily from OpenData only while they are empty. getUsername tries the trimmed loadUserAuth
 * result first and falls back to OpenData.getUsername; setUsername updates both the field and
 * OpenData.
 */
package com.app.jbop.model;

import android.app.Activity;
import android.content.Context;

import com.app.jbop.db.OpenData;

public class Account {
	public static String  username = "";
	public static String  password = "";
	public static String  session  = "";
	public static String  email  = "";
	public static String  phone_number  = "";
	public static String  otp  = "";

	
	public static String getUsername(Activity activity, Context ctx) {
		if (username.equals(null)|username.equals("")) {
			username = OpenData.loadUserAuth(activity).trim();
			
			if (username.equals(null)|username.equals("")) {
			username = OpenData.getUsername(ctx, activity);
				
			}
		}
		System.out.println("Username Account : "+username);
		return username;
	}
		


	public static void setUsername(Context ctx, String user) {
		username = user;
		OpenData.saveUsername(ctx, user);
	}

	public static void setSession(String newSession) {
		session = newSession;
	}

	public static String getSession(Activity activity, Context ctx) {
		// Unlike getUsername there is no second fallback, and setSession changes only the
		// in-memory value.
		if (session.equals(null)|session.equals("")) {
			session = OpenData.loadSessionAuth(activity).trim();
		}
		return session;
	}
	
}
