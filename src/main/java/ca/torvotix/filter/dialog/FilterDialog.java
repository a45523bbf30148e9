package ca.torvotix.filter.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import ca.torvotix.filter.FilterSelectionListener;

/**
 * A single-choice dialog over a string-array resource named by the caller (for example
 * "courses_filter_array"), opened on the current choice. A pick closes the dialog and is handed to
 * the listener.
 */
public class FilterDialog {

	private final Context context;
	private final String[] titles;
	private final int selectedIndex;
	private FilterSelectionListener listener;

	private FilterDialog(Context context, String arrayName, int selectedIndex) {
		this.context = context;
		this.titles = getTitles(context, arrayName);
		this.selectedIndex = selectedIndex;
	}

	public static FilterDialog newInstance(Context context, String arrayName, int selectedIndex) {
		return new FilterDialog(context, arrayName, selectedIndex);
	}

	public static FilterDialog create(Context context, String arrayName, int selectedIndex) {
		return newInstance(context, arrayName, selectedIndex);
	}

	/**
	 * The titles of the named string array, or none when the array does not exist.
	 */
	public static String[] getTitles(Context context, String arrayName) {
		int id = context.getResources().getIdentifier(arrayName, "array", context.getPackageName());
		return id == 0 ? new String[0] : context.getResources().getStringArray(id);
	}

	public void setListener(FilterSelectionListener listener) {
		this.listener = listener;
	}

	public void setOnFilterSelectedListener(FilterSelectionListener listener) {
		setListener(listener);
	}

	public void show() {
		int checked = selectedIndex >= 0 && selectedIndex < titles.length ? selectedIndex : -1;
		new AlertDialog.Builder(context)
				.setSingleChoiceItems(titles, checked, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						if (listener != null) {
							listener.onFilterSelected(which, titles[which]);
						}
					}
				})
				.show();
	}
}
