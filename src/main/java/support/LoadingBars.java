/*
 * Builds, but does not show, a dark, spinner-style please-wait dialog that the back button cannot
 * dismiss; the caller must show and dismiss it.
 */
package support;

import android.app.ProgressDialog;
import android.content.Context;

import com.lanlelio.tdx.R;

public class LoadingBars {
	public static ProgressDialog show(Context context) {
		ProgressDialog mDialog = new ProgressDialog(context, ProgressDialog.THEME_HOLO_DARK);
		mDialog.setMessage(context.getResources().getString(R.string.please_wait));
		mDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mDialog.setCancelable(false);

		return mDialog;
	}
}
