package ca.torvotix.naitmobileprod.ui;

import android.os.Bundle;
import android.view.View;

import ca.torvotix.common.OrientationUtil;
import ca.torvotix.modulesmanagement.ui.fragments.PhoneBasedFragment;
import ca.torvotix.naitmobileprod.R;
import ca.torvotix.ui.Activity;

/**
 * Phone module management, opened from Settings for a result (request 10011). It hosts
 * PhoneBasedFragment, whose presenter saves the chosen layout or the moved modules when the user
 * leaves and sets the result (20022 layout changed, 40044 modules moved).
 */
public class ModuleManagementScreen extends Activity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		OrientationUtil.setScreenOrientation(this);
		setContentView(R.layout.screen_module_management);
		setupHeader(getString(R.string.module_management), getString(R.string.settings), this);

		// A recreated screen gets its fragment back from the fragment manager.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.replace(R.id.fragment_container, new PhoneBasedFragment())
					.commit();
		}
	}

	/**
	 * A module's details slide in over this screen, which stays open under them so that its
	 * changes are still saved when the user leaves it.
	 */
	@Override
	public void finishModuleSelection() {
		overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.action_header_navigation_id:
			case R.id.header_button_left_id:
				// Back runs the presenter's check: it leaves rearrange mode or saves the changes.
				onBackPressed();
				break;
		}
	}
}
