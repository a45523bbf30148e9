package ca.torvotix.filter.icons;

import android.content.Context;
import android.graphics.drawable.Drawable;

import ca.torvotix.filter.dialog.FilterDialog;
import ca.torvotix.naitmobileprod.R;

/**
 * The header icon for a filter choice: the "all" icon for the first entry of the list, the plain
 * filter icon for any other entry, and none for an index outside the named list.
 */
public class FilterDrawables {

	private FilterDrawables() {
	}

	public static Drawable getDrawable(Context context, String arrayName, int index) {
		if (context == null || index < 0 || index >= FilterDialog.getTitles(context, arrayName).length) {
			return null;
		}
		return context.getResources().getDrawable(index == 0 ? R.drawable.icon_filter_all : R.drawable.icon_filter);
	}

	public static Drawable getIcon(Context context, String arrayName, int index) {
		return getDrawable(context, arrayName, index);
	}

	public static Drawable getFilterDrawable(Context context, String arrayName, int index) {
		return getDrawable(context, arrayName, index);
	}
}
