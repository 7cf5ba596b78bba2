package com.brideno.core;

import android.app.Activity;
import android.content.Intent;

/**
 * Shares a message and a link as plain text through the apps the user picks. Callers pass the same
 * link once for each place it may go; the text carries the first.
 */
public class LVAShareHelper {

	Activity activity;
	String message;
	String link;

	public LVAShareHelper(Activity activity, String message, String... links) {
		this.activity = activity;
		this.message = message;
		this.link = links[0];
	}

	public void share() {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, message + " " + link);
		activity.startActivity(Intent.createChooser(intent, "Share via"));
	}
}
