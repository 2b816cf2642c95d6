package com.app.jbop.quick;

import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.app.jbop.R;

/**
 * A popup list of action items shown below the view it was made for; a tap outside closes it.
 */
public class QuickAction {
	private final View anchor;
	private final ViewGroup tracks;
	private final PopupWindow window;

	public QuickAction(View anchor) {
		this.anchor = anchor;
		View root = LayoutInflater.from(anchor.getContext()).inflate(R.layout.quickaction, null);
		tracks = (ViewGroup) root.findViewById(R.id.tracks);
		// The popup is focusable, so it takes touches and Back while it is shown.
		window = new PopupWindow(root, ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, true);
		// A background is set, fully transparent here, so that a touch outside closes the popup.
		window.setBackgroundDrawable(new ColorDrawable(0));
		window.setOutsideTouchable(true);
	}

	/**
	 * The item's listener is the one it holds now; it has to close the popup itself.
	 */
	public void addActionItem(ActionItem item) {
		View view = LayoutInflater.from(anchor.getContext()).inflate(
				R.layout.quick_action_action_item, tracks, false);
		((ImageView) view.findViewById(R.id.icon)).setImageDrawable(item.icon);
		((TextView) view.findViewById(R.id.title)).setText(item.title);
		view.setOnClickListener(item.listener);
		tracks.addView(view);
	}

	public void show() {
		// The popup opens below the anchor view.
		window.showAsDropDown(anchor);
	}

	public void dismiss() {
		window.dismiss();
	}
}
