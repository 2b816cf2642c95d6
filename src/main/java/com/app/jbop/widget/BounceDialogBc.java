/*
 * Builds the same kind of titled message dialog as BounceDialog from the customdialog layout,
 * taking Yes from tombolselesai and the message view from textbc. Unlike BounceDialog, it leaves
 * No at the layout's own visibility and gives it no default listener.
 */
package com.app.jbop.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.app.jbop.R;

/**
 * Variant built from customdialog, whose Yes button is tombolselesai and message view is textbc;
 * its No button shows once setNegativeButton is called.
 */
public class BounceDialogBc extends Dialog {

	private TextView txtTitle, txtMessage;
	private ImageView imgIcon;
	private Button btnYes, btnNo, btnClose;

	public BounceDialogBc(Context context) {
		super(context, R.style.DialogBounceAnim);
		setContentView(R.layout.customdialog);

		btnYes = (Button) findViewById(R.id.tombolselesai);
		btnNo = (Button) findViewById(R.id.btnNo);
		btnClose = (Button) findViewById(R.id.btnClose);
		txtTitle = (TextView) findViewById(R.id.txtTitle);
		txtMessage = (TextView) findViewById(R.id.textbc);
		imgIcon = (ImageView) findViewById(R.id.imgIconDialog);

		// Only Close is hidden here; showClose(true) brings it back.
		btnClose.setVisibility(View.GONE);
		btnYes.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		btnClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
	}

	public void showClose(boolean visible) {
		if (visible) {
			btnClose.setVisibility(View.VISIBLE);
		} else {
			btnClose.setVisibility(View.GONE);
		}

	}

	@Override
	public void setTitle(CharSequence title) {
		txtTitle.setText(title);
	}

	public void setMessage(CharSequence msg) {
		txtMessage.setText(msg);
	}

	public TextView getTextView() {
		return txtMessage;
	}

	public void setPositiveButton(String text, final View.OnClickListener ocl) {
		btnYes.setText(text);
		btnYes.setVisibility(View.VISIBLE);

		// A non-null listener replaces the default dismiss, so Yes then closes the dialog only if
		// that listener dismisses it; the dismiss calls close an already showing dialog.
		if (null != ocl) {
			this.dismiss();
			btnYes.setOnClickListener(ocl);
			this.dismiss();
		}
	}

	public void setNegativeButton(String text, final View.OnClickListener ocl) {
		btnNo.setText(text);
		btnNo.setVisibility(View.VISIBLE);

		// No gets a click listener only here, since the constructor sets none for it.
		if (null != ocl) {
			this.dismiss();
			btnNo.setOnClickListener(ocl);
		}
	}

}
