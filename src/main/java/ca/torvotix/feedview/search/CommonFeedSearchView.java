package ca.torvotix.feedview.search;

import android.view.View;

/**
 * The search bar of a notification screen, opened from the header's search button. A screen
 * without one in its layout gets a bar that never shows.
 */
public class CommonFeedSearchView {
	private final View bar;

	public CommonFeedSearchView(View bar) {
		this.bar = bar;
	}

	public boolean isShown() {
		return bar != null && bar.getVisibility() == View.VISIBLE;
	}

	public void show() {
		if (bar != null) {
			bar.setVisibility(View.VISIBLE);
			bar.requestFocus();
		}
	}

	public void hide() {
		if (bar != null) {
			bar.setVisibility(View.GONE);
		}
	}
}
