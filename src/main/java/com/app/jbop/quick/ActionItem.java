package com.app.jbop.quick;

import android.graphics.drawable.Drawable;
import android.view.View;

/**
 * One entry of a QuickAction popup: an icon, a title and what a tap on it does.
 */
public class ActionItem {
	/**
	 * QuickAction reads these fields directly when the item is added. Changes made afterwards do
	 * not reach a popup already built.
	 */
	Drawable icon;
	String title;
	View.OnClickListener listener;

	public void setIcon(Drawable icon) {
		this.icon = icon;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setOnClickListener(View.OnClickListener listener) {
		this.listener = listener;
	}
}
