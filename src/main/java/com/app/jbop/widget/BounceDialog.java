/*
 * Wraps a platform Dialog around the custom_dialog layout in the DialogBounceAnim style, with
 * setters for title, message and three buttons. Callers build it, call the setters, then show it;
 * OpenDialog uses it this way for its OK message.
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
 * Dialog built from custom_dialog with only the Yes button visible by default; Yes, No and Close
 * dismiss unless a listener replaces theirs.
 */
public class BounceDialog extends Dialog {

	private TextView txtTitle, txtMessage;
	private ImageView imgIcon;
	private Button btnYes,btnNo,btnClose;

	public BounceDialog(Context context) {		
      super(context,R.style.DialogBounceAnim);		
  	  setContentView(R.layout.custom_dialog);
  	  
      btnYes = (Button) findViewById(R.id.btnYes);		
      btnNo = (Button) findViewById(R.id.btnNo);	
      btnClose = (Button) findViewById(R.id.btnClose);	
      txtTitle = (TextView) findViewById(R.id.txtTitle);	
      txtMessage = (TextView) findViewById(R.id.txtMessage);  
      imgIcon = (ImageView) findViewById(R.id.imgIconDialog);		
      
      // Only Yes starts visible; No appears once setNegativeButton is called, and Close through
      // showClose(true).
      btnNo.setVisibility(View.GONE);
      btnClose.setVisibility(View.GONE);
      // Each button's default listener only dismisses, so a dialog with no listeners set closes on
      // any visible button.
      btnYes.setOnClickListener(new View.OnClickListener() {
  		@Override
  		public void onClick(View v) {
  			dismiss();
  		}
  	 });
      
      btnNo.setOnClickListener(new View.OnClickListener() {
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
		if(visible) {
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

	/**
	 * Hands callers the message view itself, for changes the setters do not cover.
	 */
	public TextView getTextView() {
		return txtMessage;
	}

	public void setPositiveButton(String text,final View.OnClickListener ocl) {
		 btnYes.setText(text);
		 btnYes.setVisibility(View.VISIBLE);
		
		// A non-null listener replaces the default dismiss, so Yes then closes the dialog only if
		// that listener dismisses it, as OpenDialog's does; a null listener keeps the default. The
		// dismiss calls close the dialog if it is already showing.
		if (null != ocl) {
		   this.dismiss();
		   btnYes.setOnClickListener(ocl);
		   this.dismiss();
		}
	}
	
	public void setNegativeButton(String text,final View.OnClickListener ocl) {
		 btnNo.setText(text);
		 btnNo.setVisibility(View.VISIBLE);
		
		// As with Yes, a non-null listener takes over from the default dismiss.
		if (null != ocl) {
		   this.dismiss();
		   btnNo.setOnClickListener(ocl);
		}
	}

}
