/*
 * Robolectric tests for ProductSearch and ProductDetailActivity against a local ShopServer. setUp
 * points every Urls address at that server and makes AsyncTasks run inline. open() seeds the
 * preferences the category screen would leave and opens the list, and search() types a term and
 * fires the keyboard's search action. text, photoWidth and showingDialog read back rows, photos
 * and the open alert, while deadServer gives an address where nothing listens. The last three
 * tests call Webservice directly.
 */
package com.alvano;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvano.util.Share;
import com.alvano.util.Urls;
import com.alvano.webservice.Webservice;

import java.net.ServerSocket;
import java.util.HashMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import stubs.ShopServer;

@RunWith(RobolectricTestRunner.class)
public class ProductSearchTest {

	/**
	 * Static, so ShopServer.start runs only while this is still null and later tests reuse the
	 * same server.
	 */
	static String server;

	@Before
	public void setUp() throws Exception {
		if (server == null) {
			server = "http://localhost:" + ShopServer.start(0).getAddress().getPort() + "/";
		}
		// These are reassigned for every test because the fields are static and one test points
		// Urls.search at a dead address.
		Urls.list = server + "list";
		Urls.search = server + "search";
		Urls.savesearch = server + "savesearch";
		Urls.image_path = server + "images/";
		// Cleared so each test sees only the searches it saved itself.
		ShopServer.saved.clear();
		// Every task, onPostExecute included, runs before the call that started it returns.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	// Opens the screen as the category screen leaves it: category 1 picked at location 1
	ProductSearch open() {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("categoryname", "Shoes").putString("categroyid", "1")
				.putString("locationid", "1").putString("userid", "7").commit();
		Share.flagMenu = true;
		return Robolectric.buildActivity(ProductSearch.class).setup().get();
	}

	static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	static int photoWidth(ImageView photo) {
		// Works only when the photo holds a BitmapDrawable; any other drawable makes the cast
		// throw.
		return ((BitmapDrawable) photo.getDrawable()).getBitmap().getWidth();
	}

	void search(ProductSearch activity, String term) {
		activity.edtSearch.setText(term);
		activity.edtSearch.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		// Drains the main looper so the updates the search posted are applied before the test
		// reads the rows.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * ShadowDialog keeps every dialog ever shown, so only one still showing counts; null when none
	 * is.
	 */
	static Dialog showingDialog() {
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog.isShowing()) {
				return dialog;
			}
		}
		return null;
	}

	static String deadServer() throws Exception {
		// The socket holds a free port only until the try block ends, after which nothing listens
		// there and connections are refused.
		try (ServerSocket socket = new ServerSocket(0)) {
			return "http://localhost:" + socket.getLocalPort() + "/";
		}
	}

	@Test
	public void categoryListShowsThatCategorysProductsAtTheLocation() {
		ProductSearch activity = open();

		assertEquals(2, activity.lnrProduct.getChildCount());
		View row = activity.lnrProduct.getChildAt(0);
		assertEquals("Red Shoe", text(row, R.id.txtName));
		assertEquals("Leather running shoe", text(row, R.id.txtDescription));
		assertEquals("Rs. 499*", text(row, R.id.txtPrice));
		assertEquals("Canvas Shoe", text(activity.lnrProduct.getChildAt(1), R.id.txtName));
		assertFalse(Share.flagMenu);
		assertNull(showingDialog());
	}

	@Test
	public void typedSearchReplacesTheRows() {
		ProductSearch activity = open();

		search(activity, "SHIRT");
		assertEquals(1, activity.lnrProduct.getChildCount());
		assertEquals("Green Shirt", text(activity.lnrProduct.getChildAt(0), R.id.txtName));
		assertEquals("", activity.edtSearch.getText().toString());

		// An empty products list leaves the list blank, with no message
		search(activity, "umbrella");
		assertEquals(0, activity.lnrProduct.getChildCount());
		assertNull(showingDialog());
	}

	@Test
	public void nonSuccessReplyShowsItsMessage() {
		ProductSearch activity = open();

		// An empty term makes the server reply with status failure and a msg, which the screen is
		// expected to show in an alert.
		search(activity, "");
		assertEquals(0, activity.lnrProduct.getChildCount());
		assertEquals("Please type what you are looking for",
				shadowOf((AlertDialog) showingDialog()).getMessage().toString());
	}

	@Test
	public void serverThatDoesNotAnswerLeavesTheListEmptyAndTheDialogClosed() throws Exception {
		ProductSearch activity = open();
		// Set after open, so the category load still succeeds and only this search reaches the
		// dead address.
		Urls.search = deadServer() + "search";

		search(activity, "shirt");
		assertEquals(0, activity.lnrProduct.getChildCount());
		assertNull(showingDialog());
	}

	@Test
	public void everyLoadSavesItsTerm() {
		ProductSearch activity = open();
		search(activity, "shirt");

		// The category load saves the category name as its term, then the typed search adds its
		// own entry; the user and location come from the preferences set in open.
		assertEquals("[Shoes for user 7 at location 1, shirt for user 7 at location 1]",
				ShopServer.saved.toString());
	}

	@Test
	public void tapOpensTheDetailsOfThatRow() {
		ProductSearch activity = open();

		activity.lnrProduct.getChildAt(0).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Tapping a row is also expected to save that product's name as a search.
		assertTrue(ShopServer.saved.contains("Red Shoe for user 7 at location 1"));
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(ProductDetailActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals("1", intent.getStringExtra("id"));

		// Built by hand from the recorded intent, since Robolectric does not start the next
		// activity itself.
		ProductDetailActivity detail = Robolectric.buildActivity(ProductDetailActivity.class,
				intent).setup().get();
		View screen = detail.findViewById(android.R.id.content);
		assertEquals("Red Shoe", text(screen, R.id.txtName));
		assertEquals("Leather running shoe", text(screen, R.id.txtDescription));
		assertEquals("Rs. 499*", text(screen, R.id.txtPrice));
		assertEquals("SH-001", text(screen, R.id.txtCode));
		assertEquals(64, photoWidth(detail.productPhoto));
	}

	@Test
	public void rowPhotosLoadAndHideTheirSpinner() {
		ProductSearch activity = open();
		// A freshly inflated row supplies the placeholder's width to compare against the row that
		// has no image.
		int placeholder = photoWidth((ImageView) activity.getLayoutInflater()
				.inflate(R.layout.product_row, null).findViewById(R.id.productPhoto));

		View withImage = activity.lnrProduct.getChildAt(0);
		assertEquals(64, photoWidth((ImageView) withImage.findViewById(R.id.productPhoto)));
		assertEquals(View.GONE, withImage.findViewById(R.id.progressBar1).getVisibility());
		View withoutImage = activity.lnrProduct.getChildAt(1);
		assertEquals(placeholder,
				photoWidth((ImageView) withoutImage.findViewById(R.id.productPhoto)));
		assertEquals(View.GONE, withoutImage.findViewById(R.id.progressBar1).getVisibility());
	}

	@Test
	public void backClosesTheScreen() {
		ProductSearch activity = open();

		activity.btnBack.performClick();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void webServiceCallGetsTheBody() throws Exception {
		// webServiceCall is expected to return the reply body, or null when the server cannot be
		// reached.
		assertTrue(Webservice.webServiceCall(server + "search?search=shirt&userlocation=1", "search")
				.contains("Green Shirt"));
		assertNull(Webservice.webServiceCall(deadServer() + "search", "search"));
	}

	@Test
	public void getResponsePostsToTheUrlWithItsValues() throws Exception {
		// Get_response is expected to send the values in the URL's query, the space included, and
		// to give null when nothing answers.
		assertTrue(Webservice.Get_response(server + "search?search=green shirt&userlocation=1")
				.contains("Green Shirt"));
		assertNull(Webservice.Get_response(deadServer() + "search"));
	}

	@Test
	public void sendMessagePostsTheParamsAsAForm() throws Exception {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("search", "jeans");
		params.put("userlocation", "2");
		assertTrue(Webservice.Send_message(params, Urls.search).contains("Blue Jeans"));
		// Unlike the two calls above, Send_message is expected to give an empty string rather than
		// null on failure.
		assertEquals("", Webservice.Send_message(params, deadServer() + "search"));
	}
}
