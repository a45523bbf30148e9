package ca.torvotix.common;

import android.content.Context;

import ca.torvotix.AppState;

/**
 * Drops what the screens cached from the previous campus config once a new one is stored.
 */
public final class RefreshHelper {

	private RefreshHelper() {
	}

	/**
	 * Module icons are cached by icon id and image URL, which a new config reuses for other
	 * modules, so they are loaded again.
	 */
	public static void refresh(Context context) {
		AppState.iconCache.clear();
	}
}
