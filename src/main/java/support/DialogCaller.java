/*
 * Wraps AlertDialog builders in two one-call helpers: an OK-only message dialog and a confirm
 * dialog with OK and Cancel buttons.
 */
package support;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class DialogCaller {
	public static void ShowDialog(Context context, String message, DialogInterface.OnClickListener onOk) {
		new AlertDialog.Builder(context).setMessage(message).setPositiveButton(android.R.string.ok, onOk).show();
	}

	// onYes runs only when the user answers yes
	public static void Asking(Context context, String title, String message, DialogInterface.OnClickListener onYes) {
		// Cancel gets a null listener, so it only closes the dialog.
		new AlertDialog.Builder(context).setTitle(title).setMessage(message)
				.setPositiveButton(android.R.string.ok, onYes)
				.setNegativeButton(android.R.string.cancel, null).show();
	}
}
