/*
 * Hosts the image grid fragment under a header with back and refresh controls. A refresh click
 * asks the fragment to reload with its cache cleared. The options menu is rebuilt from the
 * fragment each time it is prepared. The activity is also the dismiss listener of the fragment's
 * load-error dialog.
 */
package ca.torvotix.naitmobileprod.ui;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.view.Window;

import ca.torvotix.CommonUtil;
import ca.torvotix.naitmobileprod.R;
import ca.torvotix.ui.FragmentActivity;

public class ImagesScreen extends FragmentActivity implements DialogInterface.OnDismissListener, View.OnClickListener {
	@Override
	public void onClick(View v) {
		final int id = v.getId();
		switch(id) {
			case R.id.header_button_left_id:
			case R.id.action_header_navigation_id: {
				finish(); 
				break;
			}
			case R.id.header_refresh_view_id: {
				// The fragment is looked up by the R.id.list container; if it is absent the click
				// does nothing.
				final ImageGridFragment frag = (ImageGridFragment)getSupportFragmentManager().findFragmentById(R.id.list);
				if (frag != null) {
					// reload
					frag.loadImages(true);
				}
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.screen_images);
		// set up header
		final String title = getIntent().getStringExtra("com.dub.app.banner_title");
		if (isRootScreen()) {
			setupHeader(title != null ? title : getString(R.string.images), this);
		} else {
			final String buttonLabel = getString(R.string.home);
			setupHeader(title != null ? title : getString(R.string.images), buttonLabel, this);
		}
		
		setHeaderButtons(false, true, false);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		final ImageGridFragment frag = (ImageGridFragment)getSupportFragmentManager().findFragmentById(R.id.list);
	    if (frag != null) {
	      frag.onCreateOptionsMenu(menu, getMenuInflater());
	    }
		return true;
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		// After a load error, the screen closes only when it is neither the root screen nor
		// running on a tablet.
		if (!isRootScreen() && !CommonUtil.isTablet(this)) {
			finish();
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Clearing first stops the fragment's refresh item from being added again each time the
		// menu is prepared.
		menu.clear();
		return onCreateOptionsMenu(menu);
	}
}
