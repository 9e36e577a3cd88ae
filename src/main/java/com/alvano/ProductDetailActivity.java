/*
 * Fills a product detail screen from the extras of the intent that opened it, then fetches the
 * product's photo off the main thread. onCreate sets every text field at once and, when an image
 * name is given, starts DownloadImageTask; that task downloads on a background thread and hands
 * the bitmap back to productPhoto on the main thread.
 */
package com.alvano;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvano.imagedownloader.ImageLoader;
import com.alvano.util.Urls;

/**
 * Shows the product that was tapped in ProductSearch, from the extras it was opened with.
 */
public class ProductDetailActivity extends Activity {

	ImageView productPhoto;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.product_detail);
		Bundle data = getIntent().getExtras();

		productPhoto = (ImageView) findViewById(R.id.productPhoto);
		((TextView) findViewById(R.id.txtName)).setText(data.getString("name"));
		((TextView) findViewById(R.id.txtDescription)).setText(data
				.getString("description"));
		// Shown as the rows show it: a price of "499" is "Rs. 499*".
		((TextView) findViewById(R.id.txtPrice)).setText("Rs. "
				+ data.getString("price") + "*");
		((TextView) findViewById(R.id.txtCode)).setText(data.getString("code"));

		// With no image name the default image stays.
		if (!data.getString("image").equalsIgnoreCase("")) {
			// The image name is appended to Urls.image_path, which ends in images/, so a name of
			// shoe.png is fetched from the base address plus images/shoe.png.
			new DownloadImageTask().execute(Urls.image_path
					+ data.getString("image"));
		}
	}

	private class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {

		/**
		 * Runs on a background thread, so the blocking download is allowed here; ImageLoader gives
		 * null when the download or decode fails.
		 */
		protected Bitmap doInBackground(String... url) {
			return new ImageLoader(ProductDetailActivity.this)
					.getBitmapOriginal(url[0]);
		}

		/**
		 * Runs on the main thread after doInBackground returns, which is why the view may be
		 * touched here.
		 */
		protected void onPostExecute(Bitmap bitmap) {
			productPhoto.setImageBitmap(bitmap);
		}
	}
}
