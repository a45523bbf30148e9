/*
 * Every public method hands its arguments on, directly or through another alias, to alert,
 * createIconDialog, createProgressDialog, createListDialog or createInputDialog, which build an
 * AlertDialog or ProgressDialog with the platform builder. Several names are shared across these
 * groups, so the argument types choose the kind of dialog. The show paths go through shown(),
 * which calls show() before returning. applyTheme is a separate step for a dialog already on
 * screen. No state is kept between calls.
 */
package ca.torvotix.widgets;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.Button;
import android.widget.EditText;

import ca.torvotix.Style;
import ca.torvotix.naitmobileprod.R;

/**
 * Builds the app's dialogs. Apart from the show... methods and confirm, the dialogs are returned
 * unshown. The screens call these under several names; each name hands on to one of four
 * builders: a message alert, a progress dialog, a list to pick from, and the config URL input.
 *
 * Alert arguments: the message, the positive button label, the negative button label (null: no
 * negative button), one listener for both buttons (null: the button only closes the dialog) and
 * an optional title.
 */
public final class DialogFactory {

	private DialogFactory() {
	}

	// ----- message alerts

	public static Dialog create(Context context, String message) {
		// The platform's own OK label is the only button, and with no listener it just closes the
		// dialog.
		return alert(context, message, context.getString(android.R.string.ok), null, null, null);
	}

	public static Dialog createDialog(Context context, String message) {
		return create(context, message);
	}

	public static Dialog createMessageDialog(Context context, String message) {
		return create(context, message);
	}

	public static Dialog create(Context context, String message, String positive, String negative,
			DialogInterface.OnClickListener listener) {
		return alert(context, message, positive, negative, listener, null);
	}

	/**
	 * Same as the five-argument form plus a title; a null or empty title is left off.
	 */
	public static Dialog create(Context context, String message, String positive, String negative,
			DialogInterface.OnClickListener listener, String title) {
		return alert(context, message, positive, negative, listener, title);
	}

	public static Dialog createDialog(Context context, String message, String positive, String negative,
			DialogInterface.OnClickListener listener) {
		return alert(context, message, positive, negative, listener, null);
	}

	public static Dialog createDialog(Context context, String message, String positive, String negative,
			DialogInterface.OnClickListener listener, String title) {
		return alert(context, message, positive, negative, listener, title);
	}

	public static Dialog buildDialog(Context context, String message, String positive, String negative,
			DialogInterface.OnClickListener listener, String title) {
		return alert(context, message, positive, negative, listener, title);
	}

	public static Dialog createAlert(Context context, String message, String positive, String negative,
			DialogInterface.OnClickListener listener) {
		return alert(context, message, positive, negative, listener, null);
	}

	public static Dialog createAlert(Context context, String message, String positive, String negative,
			DialogInterface.OnClickListener listener, String title) {
		return alert(context, message, positive, negative, listener, title);
	}

	/**
	 * Callers pass the negative button either as a label or as a null typed as a listener, so it
	 * is taken as Object: text gives a negative button, anything else none.
	 */
	public static Dialog createAlertDialog(Context context, String message, String positive, Object negative,
			DialogInterface.OnClickListener listener) {
		// A String or other text, such as a spanned string, becomes the label; null, a listener or
		// any other object leaves out the negative button.
		return alert(context, message, positive,
				negative instanceof CharSequence ? negative.toString() : null, listener, null);
	}

	public static Dialog createConfirmDialog(Context context, String message, String positive, String negative,
			DialogInterface.OnClickListener listener) {
		return alert(context, message, positive, negative, listener, null);
	}

	public static Dialog createConfirmDialog(Context context, String message, String positive, String negative,
			DialogInterface.OnClickListener listener, String title) {
		return alert(context, message, positive, negative, listener, title);
	}

	public static Dialog createMessage(Context context, String message, String positive, String negative,
			DialogInterface.OnClickListener listener) {
		return alert(context, message, positive, negative, listener, null);
	}

	public static Dialog createMessageDialog(Context context, String message, String positive, String negative,
			DialogInterface.OnClickListener listener) {
		return alert(context, message, positive, negative, listener, null);
	}

	public static Dialog showConfirmDialog(Context context, String message, String positive, String negative,
			DialogInterface.OnClickListener listener) {
		// This is the one alert path that shows the dialog; confirm and showDialog reach it too.
		return shown(alert(context, message, positive, negative, listener, null));
	}

	public static Dialog confirm(Context context, String message, String positive, String negative,
			DialogInterface.OnClickListener listener) {
		return showConfirmDialog(context, message, positive, negative, listener);
	}

	public static Dialog showDialog(Context context, String message, String positive, String negative,
			DialogInterface.OnClickListener listener) {
		return showConfirmDialog(context, message, positive, negative, listener);
	}

	/** A message with an icon and no buttons; the caller closes it. */
	public static Dialog createIconDialog(Context context, String message, int iconId) {
		// With no buttons, a touch outside the dialog or the back key closes it, unless the caller
		// dismisses it first.
		AlertDialog dialog = new AlertDialog.Builder(context).setIcon(iconId).setMessage(message).create();
		dialog.setCanceledOnTouchOutside(true);
		return dialog;
	}

	public static Dialog createNotice(Context context, String message, int iconId) {
		return createIconDialog(context, message, iconId);
	}

	/**
	 * An int third argument picks this icon form; two strings pick the progress overload below.
	 */
	public static Dialog createDialog(Context context, String message, int iconId) {
		return createIconDialog(context, message, iconId);
	}

	// ----- progress

	public static Dialog createProgressDialog(Context context, String title, String message) {
		ProgressDialog dialog = new ProgressDialog(context);
		dialog.setTitle(title);
		dialog.setMessage(message);
		// Indeterminate means a spinner with no progress value, for work of unknown length.
		dialog.setIndeterminate(true);
		return dialog;
	}

	/**
	 * Two strings after the context select this progress dialog, not an alert: create(context,
	 * "Loading", "Please wait") gives a spinner titled Loading, while create(context, message)
	 * gives the OK alert.
	 */
	public static Dialog create(Context context, String title, String message) {
		return createProgressDialog(context, title, message);
	}

	public static Dialog createProgress(Context context, String title, String message) {
		return createProgressDialog(context, title, message);
	}

	/**
	 * The same two-string progress form, under the createDialog name.
	 */
	public static Dialog createDialog(Context context, String title, String message) {
		return createProgressDialog(context, title, message);
	}

	public static Dialog showProgressDialog(Context context, String title, String message) {
		return shown(createProgressDialog(context, title, message));
	}

	// ----- lists

	/** The listener gets the index of the picked item. */
	public static Dialog createListDialog(Context context, String[] items,
			DialogInterface.OnClickListener listener, String title) {
		// Tapping an item calls the listener with which set to the item's index and closes the
		// dialog; the list has no buttons.
		return new AlertDialog.Builder(context).setTitle(title).setItems(items, listener).create();
	}

	public static Dialog createList(Context context, String[] items,
			DialogInterface.OnClickListener listener, String title) {
		return createListDialog(context, items, listener, title);
	}

	public static Dialog createDialog(Context context, String[] items,
			DialogInterface.OnClickListener listener, String title) {
		// A String array as the second argument picks the list form of createDialog.
		return createListDialog(context, items, listener, title);
	}

	public static Dialog showChoiceDialog(Context context, String[] items,
			DialogInterface.OnClickListener listener, String title) {
		return shown(createListDialog(context, items, listener, title));
	}

	// ----- input

	/** One text field, dialog_editor_id, holding the config URL to use. */
	public static Dialog createInputDialog(Context context, String positive, String negative,
			DialogInterface.OnClickListener listener) {
		// The id lets the button listener find the field with findViewById on the dialog and read
		// the URL that was typed.
		EditText editor = new EditText(context);
		editor.setId(R.id.dialog_editor_id);
		editor.setSingleLine(true);
		// Both buttons share the listener, which tells them apart by which: BUTTON_POSITIVE or
		// BUTTON_NEGATIVE.
		return new AlertDialog.Builder(context).setView(editor)
				.setPositiveButton(positive, listener).setNegativeButton(negative, listener).create();
	}

	// ----- theme

	/** Colours the buttons of a shown dialog with the campus button colour. */
	public static void applyTheme(Dialog dialog) {
		// Other Dialog types have no getButton, so they are left as they are.
		if (!(dialog instanceof AlertDialog)) {
			return;
		}
		int color = Style.getButtonTintColor(dialog.getContext());
		int[] buttons = {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL};
		for (int which : buttons) {
			// getButton returns null for a button the dialog lacks, and for every button before
			// the dialog is first shown, so the tint only takes effect after show.
			Button button = ((AlertDialog) dialog).getButton(which);
			if (button != null) {
				button.setTextColor(color);
			}
		}
	}

	public static void styleDialog(Dialog dialog) {
		applyTheme(dialog);
	}

	private static Dialog alert(Context context, String message, String positive, String negative,
			DialogInterface.OnClickListener listener, String title) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context).setMessage(message);
		// An empty title is treated as none, so no blank title area is added.
		if (title != null && title.length() > 0) {
			builder.setTitle(title);
		}
		// A null positive label gives a dialog with no positive button.
		if (positive != null) {
			builder.setPositiveButton(positive, listener);
		}
		if (negative != null) {
			// Because the listener is shared, its which argument (BUTTON_POSITIVE or
			// BUTTON_NEGATIVE) is the only way to tell the answers apart.
			builder.setNegativeButton(negative, listener);
		}
		return builder.create();
	}

	private static Dialog shown(Dialog dialog) {
		// show() must run on the main thread; the dialog is returned so the caller can dismiss it
		// later.
		dialog.show();
		return dialog;
	}
}
