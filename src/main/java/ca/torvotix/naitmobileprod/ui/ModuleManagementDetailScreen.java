package ca.torvotix.naitmobileprod.ui;

import android.os.Bundle;
import android.view.View;

import ca.torvotix.common.OrientationUtil;
import ca.torvotix.common.helpers.TabListHelper;
import ca.torvotix.moduledetails.ui.ModuleDetailsFragment;
import ca.torvotix.naitmobileprod.R;
import ca.torvotix.naitmobileprod.model.Module;
import ca.torvotix.ui.Activity;

/**
 * Phone screen for one module's details (visibility, default module, visible items). The module
 * comes in the "MODULE_DETAILS_KEY" extra, which ModuleDetailsFragment reads from this intent.
 */
public class ModuleManagementDetailScreen extends Activity implements View.OnClickListener {

	public static final String EXTRA_MODULE_ID = "EXTRA_MODULE_ID";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		OrientationUtil.setScreenOrientation(this);
		setContentView(R.layout.screen_module_management_detail);

		Module module = TabListHelper.getTabById(getIntent().getStringExtra(EXTRA_MODULE_ID));
		String title = module != null ? module.getTitle() : getString(R.string.module_management);
		setupHeader(title, getString(R.string.module_management), this);

		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.replace(R.id.fragment_container, new ModuleDetailsFragment())
					.commit();
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.action_header_navigation_id:
			case R.id.header_button_left_id:
				finish();
				break;
		}
	}

	@Override
	public void onBackPressed() {
		// The presenter is a lifecycle observer here, not a back condition: a hardware back runs
		// the same commit as the header button.
		View back = findViewById(R.id.action_header_navigation_id);
		if (back != null) {
			back.performClick();
		} else {
			super.onBackPressed();
		}
	}
}
