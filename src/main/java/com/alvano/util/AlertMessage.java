/*
 * Wraps a Context so callers can show a plain message dialog whose single OK button only closes
 * it.
 */
package com.alvano.util;

import android.app.AlertDialog;
import android.content.Context;

/**
 * Shows messages to the user in alert dialogs.
 */
public class AlertMessage {

	Context context;

	public AlertMessage(Context context) {
		this.context = context;
	}

	public void alertCustomMessage(String message) {
		new AlertDialog.Builder(context).setMessage(message)
				.setPositiveButton(android.R.string.ok, null).show();
	}
}
