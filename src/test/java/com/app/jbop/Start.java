/*
 * Starts a Backend through Host, then builds and sets up the activity that the package manager
 * reports as the launcher, under Robolectric with native graphics. It prints the visible text of
 * that activity and of any dialog still showing on top, renders the decor view into a PNG, and
 * stops the backend. print walks the view tree depth first with one indent, so the output is a
 * flat list of text views in layout order.
 */
package com.app.jbop;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import backend.Backend;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts the app as README.md says: the stand-in server, its address in the app's URL setting, then
 * the manifest's launcher activity under Robolectric. Prints what the screen shows and saves it to
 * target/screen.png. The normal test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	@Test
	public void start() throws Exception {
		// Started before the activity is built, so the first screen's requests have a server to
		// answer them.
		Backend backend = Host.start();
		Application app = RuntimeEnvironment.getApplication();

		// The launch intent comes from the manifest through the package manager, so the class to
		// build is looked up by name instead of being fixed here.
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Activity screen = Robolectric.buildActivity(
				Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch)
				.setup().get();
		Host.waitFor(() -> true);
		System.out.println("Screen of " + screen.getClass().getSimpleName() + ":");
		print(screen.getWindow().getDecorView(), "  ");
		// getLatestDialog gives the last dialog created, which may be null or already dismissed,
		// hence both checks.
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			System.out.println("Dialog on top:");
			print(dialog.getWindow().getDecorView(), "  ");
		}

		View root = screen.getWindow().getDecorView();
		// The bitmap takes the decor view's laid-out size; a width or height of 0 would make
		// createBitmap throw.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		FileOutputStream png = new FileOutputStream("target/screen.png");
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
		png.close();
		backend.stop();
	}

	/**
	 * Returning before the recursion skips a hidden view together with its whole subtree. Buttons
	 * are TextView subclasses, so their labels print too.
	 */
	private static void print(View view, String indent) {
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView) {
			TextView text = (TextView) view;
			// An empty EditText whose hint is "Amount" prints "EditText: (Amount)", while an empty
			// plain TextView prints "TextView: " with nothing after it.
			String shown = text.getText().length() > 0 || !(view instanceof EditText) ? text.getText().toString()
					: "(" + text.getHint() + ")";
			System.out.println(indent + view.getClass().getSimpleName() + ": " + shown);
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				print(((ViewGroup) view).getChildAt(i), indent);
		}
	}
}
