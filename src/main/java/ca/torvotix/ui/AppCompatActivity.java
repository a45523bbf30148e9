package ca.torvotix.ui;

import android.view.View;
import android.widget.ImageView;

import ca.torvotix.naitmobileprod.R;

/**
 * Base of the chat screens that need the appcompat activity. The header is the same plain bar
 * as in {@link Activity}.
 */
public class AppCompatActivity extends android.support.v7.app.AppCompatActivity {

	protected void setupHeader(String title, View.OnClickListener listener) {
		setupHeader(title, null, listener);
	}

	protected void setupHeader(String title, String section, View.OnClickListener listener) {
		Activity.bindHeader(this, title, section, listener);
	}

	protected void setHeaderButtonsVisible(boolean overflowVisible, boolean refreshVisible, boolean searchVisible) {
		Activity.showButtons(this, overflowVisible, refreshVisible, searchVisible);
	}

	protected void setHeaderButtons(boolean overflowVisible, boolean refreshVisible, boolean searchVisible) {
		setHeaderButtonsVisible(overflowVisible, refreshVisible, searchVisible);
	}

	/**
	 * Hides the whole header bar, or shows it with the search button carrying the given icon
	 * (0 keeps the layout's icon) and listener.
	 */
	public void setHeaderAction(boolean hideHeader, int searchResId, View.OnClickListener searchListener) {
		Activity.setVisibility(this, R.id.header_id, hideHeader ? View.GONE : View.VISIBLE);
		View search = findViewById(R.id.header_search_view_id);
		if (search == null || hideHeader) {
			return;
		}
		if (searchResId != 0 && search instanceof ImageView) {
			((ImageView) search).setImageResource(searchResId);
		}
		search.setOnClickListener(searchListener);
		search.setVisibility(searchListener != null ? View.VISIBLE : View.GONE);
	}
}
