/*
 * Lets the user browse their directory contacts and search the wider directory, with the module's
 * config read into AppState.directorySettings. The contact list is a fragment in
 * directory_container_id; search hits replace it in a separate ListView, and showMyContacts swaps
 * them back. A search moves through search, then showResults, then openProfile, then showProfile,
 * then addContact, each step run when the one before it finishes. Both tasks receive the "private"
 * flag from the config. Selection and removal callbacks from the list share
 * AppState.currentContact and AppState.myContacts with the dialogs shown here.
 */
package ca.torvotix.naitmobileprod.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import ca.torvotix.AppState;
import ca.torvotix.AppState2;
import ca.torvotix.CommonUtil;
import ca.torvotix.naitmobileprod.R;
import ca.torvotix.tasks.BaseTask;
import ca.torvotix.tasks.ProfileTask;
import ca.torvotix.tasks.SearchResultsTask;
import ca.torvotix.ui.DirectoryCallbacks;
import ca.torvotix.ui.DirectorySearchHandler;
import ca.torvotix.widgets.DialogFactory;

import com.app.config.tracking.EventTracker;
import com.c.a.model.Campus.Contact;
import com.c.a.model.ItemParser;
import com.platform.core.util.StringUtils;

import java.util.Map;

/**
 * The directory module: the user's contacts and advisors (MyContactsDirectoryFragment), read from
 * the directory module's config node ("url", "private", "showPhotos"). A tapped contact is shown in a
 * message dialog; removing one drops it from AppState.myContacts. The search box searches the
 * directory ("{url}/search?q=", SearchResultsTask); a found person's profile (ProfileTask on the
 * contact's id) can be added to the user's contacts.
 */
public class DirectoryScreen extends AbstractScreen implements DirectoryCallbacks, View.OnClickListener {

	/**
	 * The list of search hits. It takes turns with the contacts container: only one of the two is
	 * visible at a time.
	 */
	private ListView results;

	/** Reads the directory module's config node into AppState.directorySettings. */
	public static void loadDirectorySettings() {
		// The config is read again on each call. onCreate calls this, so every opening of the
		// screen picks up the current config.
		AppState.directorySettings = AppState2.directoryModule.getConfig();
	}

	/** Contact photos show unless the directory config sets "showPhotos" to "false". */
	public static boolean showContactPhotos() {
		// Loads the settings lazily when nothing has read them yet.
		if (AppState.directorySettings == null) {
			loadDirectorySettings();
		}
		// Missing settings also count as showing photos. Only the exact value "false" hides them.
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
		// All three header buttons are hidden on this screen.
		setHeaderButtonsVisible(false, false, false);
		loadDirectorySettings();
		// ContactListTask files advisors under these categories, which the list shows and compares.
		AppState.primaryCategory = getString(R.string.directory_primary_advisor_label);
		AppState.defaultCategory = getString(R.string.directory_advisor_label);
		// MyContactsDirectoryFragment compares its search with these, so neither may be null.
		AppState.scopingField = "";
		// The fragment is added only on a fresh start. After recreation the fragment manager
		// restores the old one, so adding again would stack a second list.
		if (savedInstanceState == null) {
			Fragment fragment = new MyContactsDirectoryFragment();
			Bundle args = new Bundle();
			args.putInt("position", 0);
			args.putString("query", "");
			fragment.setArguments(args);
			getSupportFragmentManager().beginTransaction().add(R.id.directory_container_id, fragment).commit();
		}
		results = (ListView) findViewById(R.id.directory_results_id);
		findViewById(R.id.directory_search_button_id).setOnClickListener(this);
	}

	private static boolean isPrivate() {
		// The directory counts as private only when the config value is exactly "true". A missing
		// config or value counts as not private.
		return AppState.directorySettings != null && "true".equals(AppState.directorySettings.getValue("private"));
	}

	private void search(String query) {
		String url = AppState.directorySettings == null ? null : AppState.directorySettings.getValue("url");
		// With no URL, or a query that is empty or only spaces, the search button does nothing and
		// shows no message.
		if (StringUtils.isEmpty(url) || StringUtils.isBlank(query)) {
			return;
		}
		// The query is trimmed and URL-encoded, so " Ann Lee " becomes "{url}/search?q=Ann%20Lee".
		new SearchResultsTask(this, url + "/search?q=" + Uri.encode(query.trim()), isPrivate()) {
			@Override
			protected void onPostExecute(Contact[] contacts) {
				// Results that arrive after the screen has started finishing are dropped.
				if (!isFinishing()) {
					showResults(contacts);
				}
			}
		}.executeOnExecutor(BaseTask.THREAD_POOL_EXECUTOR);
	}

	/** The people found, in place of the user's contacts. */
	private void showResults(final Contact[] contacts) {
		// Only a null result gets the no-results dialog. An empty array shows an empty list
		// instead.
		if (contacts == null) {
			DialogFactory.createMessageDialog(this, getString(R.string.no_search_results_directory)).show();
			return;
		}
		String[] names = new String[contacts.length];
		for (int i = 0; i < contacts.length; i++) {
			// Names keep the array order, so a tapped list position indexes straight back into
			// contacts.
			names[i] = contacts[i].getString("displayName");
		}
		results.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
		results.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				openProfile(contacts[position]);
			}
		});
		results.setVisibility(View.VISIBLE);
		// The contacts container is hidden while the hits are shown.
		findViewById(R.id.directory_container_id).setVisibility(View.GONE);
	}

	/** Loads the profile a found contact's id points at. */
	private void openProfile(final Contact contact) {
		new ProfileTask(this, contact.getId(), isPrivate()) {
			@Override
			protected void onPostExecute(Object profile) {
				if (!isFinishing()) {
					showProfile(contact, (ItemParser.Item) profile);
				}
			}
		}.executeOnExecutor(BaseTask.THREAD_POOL_EXECUTOR);
	}

	private void showProfile(final Contact contact, ItemParser.Item profile) {
		if (profile == null) {
			DialogFactory.createMessageDialog(this, getString(R.string.no_search_results_directory)).show();
			return;
		}
		StringBuilder text = new StringBuilder();
		// Fields appear in this fixed order, and empty ones are skipped. A newline goes only
		// between values that are present.
		for (String key : new String[] {"displayName", "category", "office", "phone", "email"}) {
			String value = profile.getString(key);
			if (!StringUtils.isEmpty(value)) {
				text.append(text.length() == 0 ? "" : "\n").append(value);
			}
		}
		DialogFactory.createAlert(this, text.toString(), getString(R.string.directory_add_mycontacts), getString(R.string.close),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Only the positive button adds the contact. Close does nothing.
						if (which == DialogInterface.BUTTON_POSITIVE) {
							addContact(contact);
						}
					}
				}, getString(R.string.contact_detail)).show();
	}

	private void addContact(Contact contact) {
		// Contacts are keyed by id, so adding a person who is already there replaces their entry.
		AppState.myContacts.put(contact.getId(), contact);
		showMessageDialog(contact.getString("displayName"), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// Only the positive button returns to the contacts list, which the fragment then
				// reloads.
				if (which == DialogInterface.BUTTON_POSITIVE) {
					showMyContacts();
				}
			}
		});
	}

	/** Back from the search to the user's contacts, which the list loads again. */
	private void showMyContacts() {
		// This reverses showResults before the reload is started.
		results.setVisibility(View.GONE);
		findViewById(R.id.directory_container_id).setVisibility(View.VISIBLE);
		((DirectorySearchHandler) getSupportFragmentManager().findFragmentById(R.id.directory_container_id))
				.startSearch(AppState.searchType, "", AppState.scopingField, 1, isPrivate());
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.header_button_left_id:
			case R.id.action_header_navigation_id:
				finish();
				break;
			case R.id.directory_search_button_id:
				// The text is read at the moment of the tap. Blank text is ignored inside search.
				search(((EditText) findViewById(R.id.directory_search_text_id)).getText().toString());
				break;
		}
	}

	@Override
	public void onContactSelected(Contact contact, int position) {
		// The contact is remembered so that onStringSelected can show it in a dialog.
		AppState.currentContact = contact;
	}

	@Override
	public void onContactDeselected(Contact contact, int position) {
		// Deselecting removes the contact by id. A contact that is not in the map leaves it
		// unchanged.
		AppState.myContacts.remove(contact.getId());
	}

	/** Shows AppState.currentContact under the given title. */
	@Override
	public void onStringSelected(String item, int position) {
		Contact contact = AppState.currentContact;
		if (contact == null) {
			return;
		}
		// The given item is the first line; after it come the contact's non-empty fields in key
		// order.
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
		// Called when the list needs the user signed in; it starts the app's authentication flow.
		CommonUtil.launchAuthFlow(this);
	}
}
