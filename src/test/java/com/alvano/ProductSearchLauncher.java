/*
 * Drives ProductSearch from standard input inside one Robolectric test. run prepares the server
 * address, preferences and task executor, then opens the list and loops over commands, settling
 * the main looper after each and printing through show and fields. At most one detail screen is
 * held at a time, and the loop ends when input runs out or the list finishes.
 */
package com.alvano;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvano.util.Share;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import stubs.ShopServer;

/**
 * The start: runs the app with Robolectric as its host, the stand-in for a phone here, against
 * the shop server stand-in (or the server that -Dalvano.server names). -Dcategoryname,
 * -Dcategoryid, -Dlocationid and -Duserid stand for what the category screen leaves behind.
 * Each line read is typed into the search box, or is "tap N" or "back"; what the screen then
 * shows is printed.
 */
@RunWith(RobolectricTestRunner.class)
public class ProductSearchLauncher {

	@Test
	public void run() throws Exception {
		// This must come before Urls is first used, because its addresses read this property only
		// when that class loads; port 0 lets ShopServer take a free port.
		if (System.getProperty("alvano.server") == null) {
			System.setProperty("alvano.server", "http://localhost:"
					+ ShopServer.start(0).getAddress().getPort() + "/");
		}
		// Each preference is empty when its property is absent; the id is stored under the key
		// categroyid.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("categoryname", System.getProperty("categoryname", ""))
				.putString("categroyid", System.getProperty("categoryid", ""))
				.putString("locationid", System.getProperty("locationid", ""))
				.putString("userid", System.getProperty("userid", "")).commit();
		Share.flagMenu = System.getProperty("categoryid") != null;
		// Runs each AsyncTask's work inline, so one command's loads finish before its output is
		// printed.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);

		ProductSearch list = Robolectric.buildActivity(ProductSearch.class).setup().get();
		Activity detail = null;
		show(list, detail);
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String line; !list.isFinishing() && (line = in.readLine()) != null;) {
			// While a detail screen is open only back counts; other input is skipped without
			// settling the looper or printing.
			if (line.equals("back") && detail != null) {
				detail.finish();
				detail = null;
			} else if (detail != null) {
				System.out.println("(on the detail screen: back leaves it)");
				continue;
			} else if (line.equals("back")) {
				list.btnBack.performClick();
			} else if (line.matches("tap \\d+")) {
				// Rows count from 1: tap 2 takes child 1, while tap 0 or a number past the last
				// row gets null.
				View row = list.lnrProduct.getChildAt(Integer.parseInt(line.substring(4)) - 1);
				if (row == null) {
					System.out.println("(no such row)");
					continue;
				}
				row.performClick();
			} else {
				list.edtSearch.setText(line);
				list.edtSearch.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
			}
			shadowOf(Looper.getMainLooper()).idle();
			// Robolectric only records the started activity, so the detail screen is built here
			// from that intent; reading the intent also removes it.
			Intent next = shadowOf(list).getNextStartedActivity();
			if (next != null) {
				detail = Robolectric.buildActivity(ProductDetailActivity.class, next).setup().get();
			}
			show(list, detail);
		}
	}

	// Prints the rows, or the detail screen's fields, and the message of an alert that is up
	static void show(ProductSearch list, Activity detail) {
		if (list.isFinishing()) {
			System.out.println("== screen closed");
		} else if (detail != null) {
			System.out.println("== detail: " + fields(detail.findViewById(android.R.id.content)));
		} else {
			System.out.println("== " + list.lnrProduct.getChildCount() + " products");
			for (int i = 0; i < list.lnrProduct.getChildCount(); i++) {
				System.out.println((i + 1) + ". " + fields(list.lnrProduct.getChildAt(i)));
			}
		}
		// Each alert still showing is printed and dismissed, so it is not reported again after the
		// next command.
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog.isShowing()) {
				System.out.println("== alert: " + shadowOf((AlertDialog) dialog).getMessage());
				dialog.dismiss();
			}
		}
	}

	/**
	 * Joins the visible texts among the four ids, skipping any the view lacks, then labels the
	 * photo as having no drawable, the no_image drawable (compared by constant state), or anything
	 * else.
	 */
	static String fields(View screen) {
		StringBuilder text = new StringBuilder();
		for (int id : new int[] { R.id.txtName, R.id.txtDescription, R.id.txtPrice, R.id.txtCode }) {
			TextView field = (TextView) screen.findViewById(id);
			if (field != null && field.getVisibility() == View.VISIBLE) {
				text.append(field.getText()).append(" | ");
			}
		}
		ImageView photo = (ImageView) screen.findViewById(R.id.productPhoto);
		return text + (photo.getDrawable() == null ? "photo failed"
				: photo.getDrawable().getConstantState() == screen.getResources()
						.getDrawable(R.drawable.no_image).getConstantState() ? "no photo" : "photo loaded");
	}
}
