/*
 * Opens an app's store page, asking for the market scheme first and falling back to the web page.
 */
package support;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

public class IntentAction {
	private Activity activity;

	public IntentAction(Activity activity) {
		this.activity = activity;
	}

	public void openPlayStore(String packageName) {
		try {
			activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
		} catch (ActivityNotFoundException e) {
			// Reached when no installed app handles market URIs; the same package id is then
			// opened as an https link.
			activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
		}
	}
}
