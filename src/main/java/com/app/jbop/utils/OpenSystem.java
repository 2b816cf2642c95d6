/*
 * Copies text to the system clipboard through the deprecated android.text.ClipboardManager, hence
 * the warning suppression.
 */
package com.app.jbop.utils;

import android.app.Activity;
import android.content.Context;
import android.text.ClipboardManager;

@SuppressWarnings("deprecation")
public class OpenSystem {

	public static void copy(Activity activity, String text) {

		ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
		clipboard.setText(text);

	}
}
