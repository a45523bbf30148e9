package ca.torvotix.naitmobileprod.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import ca.torvotix.naitmobileprod.R;

/**
 * Tells the user that the session has ended. While it shows (isShowing), the hosts open no second
 * login screen.
 */
public class LoggedOutDialogActivity extends Activity {

	public static boolean isShowing;
	/** isShowing, under the names the email screens read. */
	public static boolean dialogShowing;
	public static boolean loggedOutDialogShowing;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setShowing(true);
		new AlertDialog.Builder(this)
				.setMessage(R.string.logged_out_msg)
				.setPositiveButton(R.string.ok, null)
				.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						finish();
					}
				})
				.show();
	}

	@Override
	protected void onDestroy() {
		setShowing(false);
		super.onDestroy();
	}

	private static void setShowing(boolean showing) {
		isShowing = showing;
		dialogShowing = showing;
		loggedOutDialogShowing = showing;
	}
}
