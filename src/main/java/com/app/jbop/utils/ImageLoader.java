package com.app.jbop.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.URL;

/**
 * Loads an image from its URL on a background thread and shows it in an ImageView.
 */
public class ImageLoader {

	public ImageLoader(Context context) {
	}

	/**
	 * The image is shown only while the view's tag still holds this URL, so a view that was given
	 * another URL meanwhile keeps the newer image. An image that cannot be loaded leaves the view
	 * as it is.
	 */
	public void DisplayImage(final String url, final Activity activity, final ImageView imageView) {
		// One thread per call and no cache, so every call downloads the image again.
		new Thread() {
			@Override
			public void run() {
				try {
					InputStream in = new URL(url).openStream();
					final Bitmap bitmap = BitmapFactory.decodeStream(in);
					in.close();
					// Views may only be changed on the UI thread, so the result is posted there.
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// The caller has to set the view's tag to this URL before the image
							// arrives, or nothing is shown.
							if (bitmap != null && url.equals(imageView.getTag()))
								imageView.setImageBitmap(bitmap);
						}
					});
				} catch (Exception e) {
				}
			}
		}.start();
	}
}
