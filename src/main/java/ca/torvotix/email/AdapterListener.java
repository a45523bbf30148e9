package ca.torvotix.email;

import android.view.View;

/**
 * Told by the email list adapters when the number of rows changes and when a row view is bound,
 * so the screen can tag the view with its position and listen for clicks.
 */
public interface AdapterListener {
	void onItemCountChanged(int previousCount, int newCount);

	void onBindItemView(View view, int position);
}
