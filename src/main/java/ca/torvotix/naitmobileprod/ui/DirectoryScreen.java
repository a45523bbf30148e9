package ca.torvotix.naitmobileprod.ui;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

import ca.torvotix.AppState;
import ca.torvotix.AppState2;
import ca.torvotix.CommonUtil;
import ca.torvotix.naitmobileprod.R;
import ca.torvotix.ui.DirectoryCallbacks;
import ca.torvotix.widgets.DialogFactory;

import com.app.config.tracking.EventTracker;
import com.c.a.model.Campus.Contact;
import com.platform.core.util.StringUtils;

import java.util.Map;

/**
 * The directory module: the user's contacts and advisors (MyContactsDirectoryFragment), read from
 * the directory module's config node ("private", "showPhotos"). A tapped contact is shown in a
 * message dialog; removing one drops it from AppState.myContacts.
 */
public class DirectoryScreen extends AbstractScreen implements DirectoryCallbacks, View.OnClickListener {

	/** Reads the directory module's config node into AppState.directorySettings. */
	public static void loadDirectorySettings() {
		AppState.directorySettings = AppState2.directoryModule.getConfig();
	}

	/** Contact photos show unless the directory config sets "showPhotos" to "false". */
	public static boolean showContactPhotos() {
		if (AppState.directorySettings == null) {
			loadDirectorySettings();
		}
		return AppState.directorySettings == null || !"false".equals(AppState.directorySettings.getValue("showPhotos"));
	}

	/** The user's contacts and advisors, keyed by contact id. */
	public static Map<String, Contact> getMyContacts(Context context) {
		return AppState.myContacts;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		source = EventTracker.directoryListEvent;
		setContentView(R.layout.screen_directory);
		String banner = getIntent().getStringExtra("com.dub.app.banner_title");
		setupHeader(banner == null ? getString(R.string.directory) : banner, getString(R.string.home), this);
		setHeaderButtonsVisible(false, false, false);
		loadDirectorySettings();
		// ContactListTask files advisors under these categories, which the list shows and compares.
		AppState.primaryCategory = getString(R.string.directory_primary_advisor_label);
		AppState.defaultCategory = getString(R.string.directory_advisor_label);
		// MyContactsDirectoryFragment compares its search with these, so neither may be null.
		AppState.scopingField = "";
		if (savedInstanceState == null) {
			Fragment fragment = new MyContactsDirectoryFragment();
			Bundle args = new Bundle();
			args.putInt("position", 0);
			args.putString("query", "");
			fragment.setArguments(args);
			getSupportFragmentManager().beginTransaction().add(R.id.directory_container_id, fragment).commit();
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

	@Override
	public void onContactSelected(Contact contact, int position) {
		AppState.currentContact = contact;
	}

	@Override
	public void onContactDeselected(Contact contact, int position) {
		AppState.myContacts.remove(contact.getId());
	}

	/** Shows AppState.currentContact under the given title. */
	@Override
	public void onStringSelected(String item, int position) {
		Contact contact = AppState.currentContact;
		if (contact == null) {
			return;
		}
		StringBuilder text = new StringBuilder(item == null ? "" : item);
		String[] keys = {"displayName", "FullName", "preferredName", "description", "phone", "email"};
		for (String key : keys) {
			String value = contact.getString(key);
			if (!StringUtils.isEmpty(value)) {
				text.append('\n').append(value);
			}
		}
		DialogFactory.createMessageDialog(this, text.toString()).show();
	}

	@Override
	public void requestLogin() {
		CommonUtil.launchAuthFlow(this);
	}
}
