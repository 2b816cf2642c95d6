package com.app.jbop.utils;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.app.jbop.widget.BounceDialog;

/**
 * Shows at most one OK dialog at a time; a second call while the dialog in alertIsShow shows builds
 * a dialog but never shows it.
 */
public class OpenDialog {

	public static final boolean SHOW = true;
	public static final boolean HIDE = !SHOW;
	public static BounceDialog alertIsShow = null;
	
	public static void showMessageOKDialog(Context context, String title, String pesan) {
		try {
			final BounceDialog bd = new BounceDialog(context);
			bd.setMessage(pesan);
			bd.setTitle(title);
			if (context instanceof Activity)
				bd.setOwnerActivity((Activity) context);

			bd.setPositiveButton("OK", new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Clearing the slot lets the next showMessageOKDialog call show a new dialog.
					alertIsShow = null;
					bd.dismiss();
				}
			});
			// The slot is free again once its dialog is closed in any way, or its page has ended.
			if (alertIsShow == null || !alertIsShow.isShowing() || alertIsShow.getOwnerActivity() != null
					&& alertIsShow.getOwnerActivity().isDestroyed()) {
				alertIsShow = bd;
				try {
					bd.show();
				} catch (RuntimeException e) {
					// A dialog whose window could not be added still counts as showing: free the slot.
					alertIsShow = null;
				}
			}
		} catch (Exception e) {

		}
	}
}
