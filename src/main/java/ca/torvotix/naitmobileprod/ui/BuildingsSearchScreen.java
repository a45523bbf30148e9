package ca.torvotix.naitmobileprod.ui;

import android.os.Bundle;

/**
 * The building search the map's search button opens: the buildings screen with the search box
 * focused and the keyboard up.
 */
public class BuildingsSearchScreen extends BuildingsScreen {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		searchText.requestFocus();
		showKeyboard();
	}
}
