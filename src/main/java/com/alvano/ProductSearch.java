/*
 * Shows a list of products for a search term and lets the user open one of them. onCreate takes
 * the term from the saved category name and runs getLoadProductTask, which posts it to the list or
 * search endpoint and rebuilds lnrProduct with one row per product through rowProduct. It then
 * runs ProductSearchEntry to record the term on the server. A row with an image name starts a
 * DownloadImageTask for its photo, and tapping a row runs ProductSearchRowEntry, which records the
 * product name as a search and then opens ProductDetailActivity with that row's fields.
 */
package com.alvano;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.alvano.imagedownloader.ImageLoader;
import com.alvano.util.AlertMessage;
import com.alvano.util.Share;
import com.alvano.util.TYPEFACE;
import com.alvano.util.Urls;
import com.alvano.webservice.Webservice;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The activity is its own click listener, and only the back button is routed to onClick.
 */
public class ProductSearch extends Activity implements OnClickListener {

	LinearLayout lnrProduct;
	private LayoutInflater linf;
	private ImageLoader imageLoader;

	/**
	 * Shared by the tasks: getLoadProductTask writes and reads response, and both save tasks write
	 * saveSearchResponse, which each save task then parses on the UI thread.
	 */
	String response = "", saveSearchResponse = "";
	String strSearch = "";

	AlertMessage alertMsg;

	ImageButton btnBack;
	SharedPreferences DadaPrefs;

	EditText edtSearch;

	/**
	 * Overwritten for every row that has an image, so it refers only to the most recently started
	 * download.
	 */
	private DownloadImageTask downloadTask;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.fragment_product);
		linf = (LayoutInflater) getApplicationContext().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		linf = LayoutInflater.from(this);
		imageLoader = new ImageLoader(ProductSearch.this);

		btnBack = (ImageButton) findViewById(R.id.btnBack);
		btnBack.setOnClickListener(this);

		lnrProduct = (LinearLayout) findViewById(R.id.lnrProduct);
		lnrProduct.removeAllViews();

		alertMsg = new AlertMessage(this);

		DadaPrefs = PreferenceManager
				.getDefaultSharedPreferences(ProductSearch.this);

		// The first load searches for the saved category name; a term typed later replaces it.
		strSearch = DadaPrefs.getString("categoryname", "");

		edtSearch = (EditText) findViewById(R.id.edtSearch);
		edtSearch
				.setOnEditorActionListener(new TextView.OnEditorActionListener() {
					@Override
					public boolean onEditorAction(TextView v, int actionId,
							KeyEvent event) {

						// Only the keyboard's search action starts a new load; returning false for
						// other actions leaves them to the default handling.
						if (actionId == EditorInfo.IME_ACTION_SEARCH) {
							strSearch = edtSearch.getText().toString();
							// The term is copied into strSearch before the field is cleared, so
							// the task reads the typed text and not the empty field.
							edtSearch.setText("");
							new getLoadProductTask().execute("");

							return true;
						}

						return false;

					}
				});

		// Runs once on creation so the list is filled before the user types anything.
		new getLoadProductTask().execute("");
	}

	/**
	 * Inflates one product_row, fills it from one product's fields and appends it to lnrProduct.
	 * The index i is not read here.
	 */
	public void rowProduct(int i, final String id, final String name,
			final String image, final String description, final String price,
			final String code) {
		View vi = linf.inflate(R.layout.product_row, null);

		ImageView productPhoto = (ImageView) vi
				.findViewById(R.id.productPhoto);

		// With no image name there is nothing to download, so the row's spinner is hidden at once.
		if (image.equalsIgnoreCase("")) {

			ProgressBar p1 = (ProgressBar) vi.findViewById(R.id.progressBar1);

			p1.setVisibility(View.GONE);
		} else {

			// DownloadImageTask expects this order: the target view at index 0, the full URL at 1
			// and the spinner at 2.
			Object[] objs = { productPhoto, Urls.image_path + image,
					vi.findViewById(R.id.progressBar1) };

			downloadTask = new DownloadImageTask();
			downloadTask.execute(objs);

		}

		TextView txtName = (TextView) vi.findViewById(R.id.txtName);
		TextView txtDescription = (TextView) vi
				.findViewById(R.id.txtDescription);

		TextView txtPrice = (TextView) vi.findViewById(R.id.txtPrice);
		txtName.setTypeface(TYPEFACE.RobotoRegular(ProductSearch.this));
		txtDescription
				.setTypeface(TYPEFACE.RobotoRegular(ProductSearch.this));
		txtPrice.setTypeface(TYPEFACE.RobotoRegular(ProductSearch.this));

		if (!name.equalsIgnoreCase("")) {
			txtName.setText(name);
			txtName.setVisibility(View.VISIBLE);
		} else {
			txtName.setVisibility(View.GONE);
		}

		if (!description.equalsIgnoreCase("")) {
			txtDescription.setText(description);
			txtDescription.setVisibility(View.VISIBLE);
		} else {
			txtDescription.setVisibility(View.GONE);
		}

		if (!price.equalsIgnoreCase("")) {
			// The price is shown with a prefix and a trailing asterisk; for example "250" appears
			// as "Rs. 250*".
			txtPrice.setText("Rs. " + price + "*");
			txtPrice.setVisibility(View.VISIBLE);
		} else {
			txtPrice.setVisibility(View.GONE);
		}

		// The listener captures this row's values, so each tap sends that product's own fields to
		// ProductSearchRowEntry.
		vi.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				new ProductSearchRowEntry().execute(id, name, image,
						description, price, code);
			}
		});

		// Rows appear in the order in which they are added, which is the order of the JSON array.
		lnrProduct.addView(vi);
	}

	@Override
	public void onClick(View v) {
		if (v == btnBack) {
			finish();
		}
	}

	// Loads products for the current search term or the selected category
	private class getLoadProductTask extends AsyncTask<String, Void, Boolean> {

		ProgressDialog pdialog;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			pdialog = new ProgressDialog(ProductSearch.this,
					ProgressDialog.THEME_HOLO_LIGHT);
			pdialog.setMessage(getResources().getString(R.string.strLoading));
			pdialog.setCancelable(false);
			pdialog.show();

		}

		@Override
		protected Boolean doInBackground(String... url) {
			boolean flag = false;

			// Set to null first so that, if the request throws, onPostExecute sees null and builds
			// no rows.
			response = null;

			try {
				HashMap<String, String> parmas = new HashMap<String, String>();

				parmas.clear();
				parmas.put("search", strSearch);

				// When Share.flagMenu is set, the list endpoint is queried with the location and
				// category; the flag is then cleared, so every later load in the same process goes
				// to the search endpoint unless something sets the flag again.
				if (Share.flagMenu == true) {
					parmas.put("locationid",
							DadaPrefs.getString("locationid", ""));
					parmas.put("sq", DadaPrefs.getString("categroyid", ""));
					Share.flagMenu = false;
					response = Webservice.Send_message(parmas, Urls.list);
				} else {
					parmas.put("userlocation",
							DadaPrefs.getString("locationid", ""));
					response = Webservice.Send_message(parmas, Urls.search);
				}

				System.out.println("response" + response);

			} catch (Exception e1) {
				try {
					System.out.println("Error : " + e1.toString());
				} catch (Exception e2) {
					System.out.println("Error : " + e2.toString());
				}
			}
			return flag;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			try {
				// The old rows are cleared before parsing, so a failed or empty result leaves an
				// empty list rather than stale rows.
				lnrProduct.removeAllViews();
				if (response != null) {

					JSONObject json = new JSONObject(response);
					String status = json.getString("status");
					// Any status other than "success" shows the server's msg text instead of rows.
					if (status.equalsIgnoreCase("success")) {

						JSONArray jArray = new JSONArray(
								json.getString("products"));
						if (jArray.length() > 0) {
							Log.e("", "jArray.length() : " + jArray.length());
							for (int i = 0; i < jArray.length(); i++) {
								JSONObject jObject = (JSONObject) jArray.get(i);
								// getString throws if a key is missing; the catch below then stops
								// adding rows, keeping those already added.
								rowProduct(i, jObject.getString("productid"),
										jObject.getString("productname"),
										jObject.getString("productimage"),
										jObject.getString("productdescription"),
										jObject.getString("productprice"),
										jObject.getString("productcode"));
							}
						}
					} else {
						alertMsg.alertCustomMessage(json.getString("msg"));
					}

					// The term is recorded only after a response was received and parsed without
					// an exception; ProductSearchEntry sets response back to null once it runs in
					// the background.
					new ProductSearchEntry().execute("");
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
			// The dialog is dismissed outside the try block, so it closes even when parsing
			// throws.
			pdialog.dismiss();
		}
	}

	// Saves the current search term on the server
	private class ProductSearchEntry extends AsyncTask<String, Void, Boolean> {

		ProgressDialog pdialog;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			pdialog = new ProgressDialog(ProductSearch.this,
					ProgressDialog.THEME_HOLO_LIGHT);
			pdialog.setMessage(getResources().getString(R.string.strLoading));
			pdialog.setCancelable(false);
			pdialog.show();

		}

		@Override
		protected Boolean doInBackground(String... url) {
			boolean flag = false;

			// This clears the field that getLoadProductTask has already finished reading, because
			// this task is started only from its onPostExecute.
			response = null;

			try {
				HashMap<String, String> parmas = new HashMap<String, String>();

				parmas.clear();
				parmas.put("search", strSearch);
				parmas.put("user", DadaPrefs.getString("userid", ""));
				parmas.put("location", DadaPrefs.getString("locationid", ""));
				parmas.put("status", "");
				parmas.put("authkey", "YOUR_AUTH_KEY");
				parmas.put("savesearch", "");

				// The reply goes into saveSearchResponse, so the product list held in response is
				// left alone.
				saveSearchResponse = Webservice.Send_message(parmas, Urls.savesearch);

				System.out.println("saveSearchResponse" + saveSearchResponse);

			} catch (Exception e1) {
				try {
					System.out.println("Error : " + e1.toString());
				} catch (Exception e2) {
					System.out.println("Error : " + e2.toString());
				}
			}
			return flag;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			try {
				// The reply is only logged; whether the status is success or not, the message is
				// written at error level.
				if (saveSearchResponse != null) {
					JSONObject json = new JSONObject(saveSearchResponse);
					String status = json.getString("status");
					if (status.equalsIgnoreCase("success")) {
						Log.e("", "" + json.getString("message"));
					} else {
						Log.e("", "" + json.getString("message"));
					}
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
			pdialog.dismiss();
		}
	}

	// Saves the tapped product's name as a search, then opens its details
	private class ProductSearchRowEntry extends AsyncTask<String, Void, Boolean> {

		ProgressDialog pdialog;

		/**
		 * Filled in doInBackground and read in onPostExecute; AsyncTask makes the background
		 * writes visible on the UI thread.
		 */
		String id = "", name = "", image = "", description = "", price = "",
				code = "";

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			pdialog = new ProgressDialog(ProductSearch.this,
					ProgressDialog.THEME_HOLO_LIGHT);
			pdialog.setMessage(getResources().getString(R.string.strLoading));
			pdialog.setCancelable(false);
			pdialog.show();

		}

		@Override
		protected Boolean doInBackground(String... row) {
			boolean flag = false;

			// Expects exactly six values in the order that rowProduct passes them: id, name,
			// image, description, price, code.
			id = row[0];
			name = row[1];
			image = row[2];
			description = row[3];
			price = row[4];
			code = row[5];

			response = null;

			try {
				HashMap<String, String> parmas = new HashMap<String, String>();
				parmas.clear();
				// The product name is sent as the search term, so opening a product is recorded
				// like a search for it.
				parmas.put("search", name);
				parmas.put("user", DadaPrefs.getString("userid", ""));
				parmas.put("location", DadaPrefs.getString("locationid", ""));
				parmas.put("status", "");
				parmas.put("authkey", "YOUR_AUTH_KEY");
				parmas.put("savesearch", "");

				saveSearchResponse = Webservice.Send_message(parmas, Urls.savesearch);

				System.out.println("saveSearchResponse" + saveSearchResponse);

			} catch (Exception e1) {
				try {
					System.out.println("Error : " + e1.toString());
				} catch (Exception e2) {
					System.out.println("Error : " + e2.toString());
				}
			}
			return flag;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			try {
				// Navigation happens only when the reply is non-null and parses; a JSON error
				// jumps to the catch block and the detail screen is not opened.
				if (saveSearchResponse != null) {
					JSONObject json = new JSONObject(saveSearchResponse);
					String status = json.getString("status");
					if (status.equalsIgnoreCase("success")) {
						Log.e("", "" + json.getString("message"));
					} else {
						Log.e("", "" + json.getString("message"));
					}

					// Each row field is passed under its own key so that ProductDetailActivity can
					// read the product without another request.
					Intent intent = new Intent(ProductSearch.this,
							ProductDetailActivity.class);
					Bundle data = new Bundle();
					data.putString("id", this.id);
					data.putString("name", this.name);
					data.putString("image", this.image);
					data.putString("description", this.description);
					data.putString("price", this.price);
					data.putString("code", this.code);
					intent.putExtras(data);
					// If a ProductDetailActivity is already in the task, it is brought to the
					// front instead of a new one being created; the request code 2 identifies the
					// result.
					intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					startActivityForResult(intent, 2);
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
			pdialog.dismiss();
		}
	}

	/**
	 * Fetches one row's bitmap off the UI thread and hides that row's spinner when it finishes.
	 */
	private class DownloadImageTask extends AsyncTask<Object, Void, Bitmap> {

		ImageView img;
		ProgressBar p1;

		protected Bitmap doInBackground(Object... objs) {
			Bitmap bitmap = null;
			try {
				img = (ImageView) objs[0];
				p1 = (ProgressBar) objs[2];
				// A task cancelled before it reaches this point returns null without fetching.
				if (!isCancelled()) {
					bitmap = imageLoader.getBitmapOriginal(String
							.valueOf(objs[1]));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return bitmap;
		}

		/**
		 * A null bitmap clears the image; the spinner is hidden either way, and the catch handles
		 * views that were never set.
		 */
		protected void onPostExecute(Bitmap bitmap) {
			try {
				img.setImageBitmap(bitmap);
				p1.setVisibility(View.GONE);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
