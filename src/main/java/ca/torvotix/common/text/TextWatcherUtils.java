package ca.torvotix.common.text;

import android.text.Editable;

/**
 * Default bodies for the TextWatcher2 callbacks a watcher does not need: they do nothing.
 */
public final class TextWatcherUtils {

	private TextWatcherUtils() {
	}

	public static void afterTextChanged(TextWatcher2 watcher, Editable s) {
	}

	public static void beforeTextChanged(TextWatcher2 watcher, CharSequence s, int start, int count, int after) {
	}
}
