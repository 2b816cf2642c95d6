package com.app.jbop.page.profile;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import com.app.jbop.Content;
import com.app.jbop.Home;
import com.app.jbop.R;

/**
 * The profile tab's page: one button opens the user's data (ProfilePengguna), the other the
 * printer set-up (ProfileBluetooth); each goes on Home.stack before Home.movePage shows it.
 */
public class Profile extends Content {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.profile);
	}

	/**
	 * NO_HISTORY keeps the page out of the activity history. Home.stack is what records the way
	 * back.
	 */
	public void onProfilePengguna(View v) {
		Intent i = new Intent(this, ProfilePengguna.class);
		i.putExtra("id", "profilepengguna");
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
		Home.stack.push(i);
		Home.movePage(i);
	}

	public void onPrinter(View v) {
		Intent i = new Intent(this, ProfileBluetooth.class);
		i.putExtra("id", "profilebluetooth");
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
		Home.stack.push(i);
		Home.movePage(i);
	}
}
