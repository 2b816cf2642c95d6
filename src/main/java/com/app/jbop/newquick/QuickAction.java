package com.app.jbop.newquick;

import android.content.Context;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * A popup of action items that reports a tap by the item's position, shown below a view given at
 * show time. It is drawn by the popup of the quick package.
 */
public class QuickAction {

	public interface OnActionItemClickListener {
		/**
		 * Items carry no id of their own, so actionId is the position too.
		 */
		public void onItemClick(QuickAction source, int pos, int actionId);
	}

	private final List<ActionItem> items = new ArrayList<ActionItem>();
	private OnActionItemClickListener listener;
	private com.app.jbop.quick.QuickAction popup;

	public QuickAction(Context context) {
	}

	public void addActionItem(ActionItem item) {
		items.add(item);
	}

	public void setOnActionItemClickListener(OnActionItemClickListener listener) {
		this.listener = listener;
	}

	/**
	 * A new popup is built on each show, and every item's listener is set again with its position.
	 * Items added after show appear only on the next show.
	 */
	public void show(View anchor) {
		popup = new com.app.jbop.quick.QuickAction(anchor);
		for (int i = 0; i < items.size(); i++) {
			final int pos = i;
			items.get(i).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// A listener has to be set before any tap. The position is also passed as
					// actionId.
					listener.onItemClick(QuickAction.this, pos, pos);
				}
			});
			popup.addActionItem(items.get(i));
		}
		popup.show();
	}

	/**
	 * Call this only after show, which makes the popup.
	 */
	public void dismiss() {
		popup.dismiss();
	}
}
