/*
 * Fetches an image over a plain URL stream and decodes it into a Bitmap in one blocking call, so
 * it is called off the main thread, as ProductDetailActivity's task does.
 */
package com.alvano.imagedownloader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Downloads images from the server.
 */
public class ImageLoader {

	public ImageLoader(Context context) {
	}

	// Downloads the image at the URL and decodes it at its own size; null when either fails
	public Bitmap getBitmapOriginal(String url) {
		try {
			InputStream is = new URL(url).openStream();
			try {
				return BitmapFactory.decodeStream(is);
			} finally {
				// Closing in finally releases the stream whether decoding returns or throws.
				is.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}
}
