/*
 * Sets the header from the banner extra or the sports title, hides the header buttons, and adds
 * SportsFragment to the feed container with the "key_need_refresh" flag; the back and navigation
 * buttons close the screen.
 */
package ca.torvotix.naitmobileprod.ui;

import android.os.Bundle;
import android.view.View;

import ca.torvotix.naitmobileprod.R;
import ca.torvotix.naitmobileprod.ui.fragments.SportsFragment;

/**
 * The sports module: hosts SportsFragment, one tab per visible sports feed.
 */
public class SportsNewsScreen extends AbstractScreen implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.screen_feed_tabs);
		String banner = getIntent().getStringExtra("com.dub.app.banner_title");
		setupHeader(banner == null ? getString(R.string.sports) : banner, getString(R.string.home), this);
		setHeaderButtonsVisible(false, false, false);
		// Skipped after a restore, where the fragment manager brings the fragment back itself.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.add(R.id.feed_container_id, SportsFragment.newInstance(getIntent().getBooleanExtra("key_need_refresh", false)))
					.commit();
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.header_button_left_id:
			case R.id.action_header_navigation_id:
				finish();
				break;
		}
	}
}
