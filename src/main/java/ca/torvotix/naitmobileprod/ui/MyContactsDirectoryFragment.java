/*
 * Shows the user's saved contacts from AppState.myContacts as a list, filtered by a search query
 * and scope, with a per-row remove action. startSearch runs a ContactSearchTask in the background.
 * The task merges fetched contacts into the shared map, keyed by id, and its showResults calls the
 * adapter's notifyDataSetChanged, which rebuilds a filtered, sorted array from that map. The
 * static selectedContact marks the one row that shows the remove action, and row clicks set
 * AppState.currentContact and hand off to the DirectoryCallbacks activity. Advisor entries cannot
 * be removed, and they are dropped from the map when no password is cached.
 */
package ca.torvotix.naitmobileprod.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask.Status;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import ca.torvotix.AppState;
import ca.torvotix.Comparators;
import ca.torvotix.DeviceUtil;
import ca.torvotix.common.helpers.TabListHelper;
import ca.torvotix.common.model.CourseListItem;
import ca.torvotix.naitmobileprod.R;
import ca.torvotix.tasks.BaseTask;
import ca.torvotix.tasks.ContactListTask;
import ca.torvotix.tasks.ImageLoadTask;
import ca.torvotix.ui.DirectoryCallbacks;
import ca.torvotix.ui.DirectorySearchHandler;
import ca.torvotix.widgets.DialogFactory;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.app.config.tracking.EventTracker;
import com.c.a.model.Campus.Contact;
import com.platform.core.data.cache.AppCache;
import com.platform.core.util.StringUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class MyContactsDirectoryFragment extends ListFragment implements DirectorySearchHandler {
	private DirectoryCallbacks activityCallbacks;
	/**
	 * Static, so it holds the most recent timed message dialog across fragment instances.
	 */
	private static Dialog progressDialog;
	private BaseAdapter adapter;
	private int position;
	/**
	 * Passed as pageNo to the first search started from onActivityCreated.
	 */
	public int page = 1;
	private String searchQuery;
	private String scopingField;
	/**
	 * Contact whose row shows the remove action, matched by id ignoring case in getView; cleared
	 * by a normal click, a removal and every new search.
	 */
	private static Contact selectedContact;
	/**
	 * Weak, so this reference does not keep a finished task alive; isSearching treats a collected
	 * task as not running.
	 */
	private WeakReference<ContactSearchTask> searchTask;

	private OnLongClickListener longClickListener = new OnLongClickListener() {
		@Override
		public boolean onLongClick(View v) {

			switch (v.getId()) {
			case R.id.list_item_id:
				// On tablets a long press only consumes the event, so the remove action can be
				// reached from phones only.
				if (DeviceUtil.isTablet(getActivity()))
					break;

				// The click target is a child of the row, and the row view carries the Contact tag
				// that getView sets.
				selectedContact = (Contact) ((View) v.getParent()).getTag();
				if (adapter != null) {
					// Redrawing shows the action on this row and hides it on the previously
					// selected one.
					adapter.notifyDataSetChanged();
				}

				break;
			default:
				break;
			}

			// Returning true consumes the event, so no click follows the long press.
			return true;
		}
	};

	private OnClickListener clickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			Contact contact = null;
			int counter;
			switch (v.getId()) {
			case R.id.list_item_id:

				// Clearing the selection hides any open remove action on the next redraw.
				selectedContact = null;
				AppState.currentContact = (Contact) ((View) v.getParent()).getTag();
				// COUNTER holds the row position stored by getView.
				counter = (Integer) ((View) v.getParent()).getTag(R.id.COUNTER);
				if (!DeviceUtil.isTablet(getActivity())) {
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					// Tablets keep the row checked in the list instead of redrawing it.
					getListView().setItemChecked(counter, true);
				}

				String category = AppState.currentContact.getString("category");
				String title = category;

				// With a scope set, the title stays the category, but a category equal to the
				// primary advisor label apart from case is replaced by the label resource's own
				// casing. Without a scope, the generic contact_detail string is used.
				if (scopingField != null) {
					if (getString(R.string.directory_primary_advisor_label)
							.equalsIgnoreCase(category)) {
						title = getString(R.string.directory_primary_advisor_label);
					}
				} else {
					title = getString(R.string.contact_detail);
				}
				activityCallbacks.showContactDetail(title, 1);

				break;
			case R.id.list_action_item_id:

				contact = (Contact) ((View) v.getParent()).getTag();

				String url = contact.getId();
				if (contact != null && !StringUtils.isEmpty(url)) {
					// The activity is asked to remove the contact only when its id is a key in the
					// shared map.
					if (AppState.myContacts.containsKey(url)) {
						activityCallbacks.removeContact(contact, 1);
					}
				}

				selectedContact = null;

				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}

				String fullname = contact
						.getString("FullName");
				// Name fallback: FullName, then getName plus the last name unless the last name is
				// already contained, then first plus last name. For example, a name "Ann Lee" with
				// last name "Lee" gives "Ann Lee " with a trailing space.
				if (StringUtils.isEmpty(fullname)) {
					fullname = contact.getName();

					if (StringUtils.isEmpty(fullname)) {
						String firstName = contact.getFirstName();
						String lastName = contact.getLastName();
						firstName = (firstName != null) ? firstName : "";
						lastName = (lastName != null) ? lastName : "";
						fullname = firstName + " " + lastName;
					} else {
						String lastName = contact.getLastName();
						lastName = ((lastName == null) || (fullname
								.indexOf(lastName) > -1)) ? "" : lastName;
						fullname = fullname + " " + lastName;
					}
				}

				// The message reads as the name, a space, then the removed text.
				showTimedDialog(new StringBuilder().append(fullname).append(" ")
						.append(getString(R.string.directory_mycontacts_removed_msg))
						.toString());

				break;
			}
		}

	};

	/**
	 * The timer thread dismisses the dialog shown by this call after 1500 ms. A second call
	 * within that time replaces the field, but each timer still closes its own dialog.
	 */
	private void showTimedDialog(String msg) {

		final Dialog dialog = DialogFactory.createMessageDialog(
				getActivity(), msg);
		progressDialog = dialog;
		progressDialog.show();

		final Timer timer = new Timer();
		timer.schedule(new TimerTask() {
			@Override
			public void run() {

				dialog.dismiss();
				// Cancelling after the single run ends the timer's thread.
				timer.cancel();

			}
		}, 1500); // stay for 1.5 s
	}

	/**
	 * True only while a referenced task exists and its status is not FINISHED.
	 */
	private boolean isSearching() {
		return ((searchTask != null) && (searchTask.get() != null) && !(searchTask
				.get().getStatus().equals(Status.FINISHED)));
	}

	/**
	 * Looks up the course section matching EventTracker.courseListEvent; with no such section the
	 * task receives a null URL.
	 */
	private String getAdvisorUrl() {
		CourseListItem currentCourse = TabListHelper
				.getSectionById(EventTracker.courseListEvent);

		return (currentCourse != null) ? currentCourse.url + "/advisor" : null;
	}

	private void removeAdvisorEntries() {
		final String PRIMARY_ADVISOR = getString(R.string.directory_primary_advisor_label);
		final String ALTERNATE_ADVISOR = getString(R.string.directory_advisor_label);

		// Removes through the iterator so the walk over the key set can continue after a deletion;
		// a null category simply fails both label matches.
		for (final Iterator iter = AppState.myContacts.keySet()
				.iterator(); iter.hasNext();) {
			String key = iter.next().toString();

			if ((PRIMARY_ADVISOR.equalsIgnoreCase(AppState.myContacts.get(key)
					.getString("category")))
					|| (ALTERNATE_ADVISOR.equalsIgnoreCase(AppState.myContacts
							.get(key)
							.getString("category")))) {
				iter.remove();
			}
		}
	}

	/**
	 * Settings are loaded lazily; only the exact string "true" counts, and missing settings mean
	 * not private.
	 */
	private boolean isPrivate() {
		if (AppState.directorySettings == null) {
			DirectoryScreen.loadDirectorySettings();
		}

		return (AppState.directorySettings != null) ? "true".equals(AppState.directorySettings
				.getValue("private")) : false;
	}

	@Override
	public void startSearch(String type, String query, String scope, int pageNo,
			boolean repaint) {
		// A call made while a search is still running is ignored, so its query is dropped.
		if (!isSearching()) {
			setListShown(false);
			setEmptyText(getString(R.string.no_search_results_directory));

			selectedContact = null;

			// Stored before the task starts, so showResults can tell whether the results are
			// stale.
			searchQuery = query;
			scopingField = scope;

			final ContactSearchTask task = new ContactSearchTask(this, type,
					query, scope, pageNo, repaint);

			searchTask = new WeakReference<ContactSearchTask>(task);
			task.executeOnExecutor(BaseTask.THREAD_POOL_EXECUTOR,
					(Void) null);
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {

		super.onActivityCreated(savedInstanceState);

		// The adapter must exist before startSearch, because showResults calls its
		// notifyDataSetChanged.
		adapter = new ContactListAdapter(getActivity().getLayoutInflater(),
				clickListener, longClickListener);

		setListAdapter(adapter);

		setEmptyText(getString(DirectoryScreen
				.getMyContacts(getActivity()).isEmpty() ? R.string.directory_mycontacts_empty_msg
				: R.string.no_search_results_directory));

		// Without a cached password, advisor entries are removed before the first search.
		if (StringUtils.isEmpty(AppCache.getInstance().getString(
				"com.dub.app.auth_password"))) {
			removeAdvisorEntries();
		}

		getListView().getEmptyView().setOnClickListener(null);

		// isPrivate() fills the repaint argument of the task.
		startSearch(AppState.searchType, searchQuery,
				AppState.scopingField, page, isPrivate());

	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		try {
			// The hosting activity must implement DirectoryCallbacks, otherwise attaching throws
			// ClassCastException.
			activityCallbacks = (DirectoryCallbacks) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement OnHeadlineSelectedListener");
		}

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The instance is retained across configuration changes on phones only.
		setRetainInstance(!DeviceUtil.isTablet(getActivity()));

		// Needs an arguments bundle; getArguments() returning null would throw here.
		position = getArguments().getInt("position");
		searchQuery = getArguments().getString("query");

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Keeps the query and scope it started with, so showResults can compare them with the
	 * fragment's current values.
	 */
	private class ContactSearchTask extends ContactListTask {
		private WeakReference<MyContactsDirectoryFragment> fragmentRef;
		private String query;
		private String scope;

		private ContactSearchTask(MyContactsDirectoryFragment f,
				String searchType, String searchQuery, String scopingField,
				int pageNo, boolean repaint) {
			// The context and advisor URL are read on the calling thread when the task is built.
			super(f.getContext(), MyContactsDirectoryFragment.this
					.getAdvisorUrl(), repaint);

			fragmentRef = new WeakReference(f);
			query = searchQuery;
			scope = scopingField;

			// The search text and scope are saved in AppCache, and a directory list event is
			// tracked for each new task.
			AppCache.getInstance().putString(
					"com.dub.app.directory_search_text", searchQuery);
			AppCache.getInstance().putString(
					"com.dub.app.directory_search_scoping_field", scopingField);

			EventTracker
					.getInstance().trackEventName(
							EventTracker.directoryListEvent);

		}

		@Override
		protected Contact[] fetchContacts(Object... params) {
			// Fetched contacts are added under their id, with a null id mapped to "" so all
			// id-less contacts share one key. Existing entries are never replaced, and the whole
			// map is returned. For example, a map holding A plus a fetch of A' and B leaves A and
			// B and returns both.
			Contact[] contactArray = super.fetchContacts(params);

			if (contactArray != null) {
				for (int i = 0; i < contactArray.length; i++) {
					Contact contact = contactArray[i];
					String url = (contact.getId() == null) ? ""
							: contact.getId();

					if (!AppState.myContacts
							.containsKey(url)) {
						AppState.myContacts.put(url,
								contact);
					}
				}
			}
			return AppState.myContacts.values().toArray(new Contact[0]);
		}
	
		@Override
		protected Contact[] doInBackground(Object... params) {
			return fetchContacts(params);
		}
		
		@Override
		protected void onPostExecute(Contact[] result) {
			// Runs on the UI thread after doInBackground.
			showResults((Contact[])result);
		}
		
		protected void showResults(Contact[] contactArray) {

			try {
				// Stops when the fragment is detached or its reference has been cleared.
				if ((!isAdded()) || (fragmentRef.get() == null))
					return;

				// The empty text and list visibility are updated even when the results turn out to
				// be stale.
				MyContactsDirectoryFragment.this
						.setEmptyText(AppState.myContacts
								.isEmpty() ? getString(R.string.directory_mycontacts_empty_msg)
								: getString(R.string.no_search_results_directory));

				MyContactsDirectoryFragment.this
						.setListShown(true);

				// Results are stale when the fragment's query differs (ignoring case) or
				// AppState.scopingField differs (exactly) from the task's values; the list is then
				// left untouched.
				if ((query == null ? searchQuery != null : !query.equalsIgnoreCase(searchQuery))
						|| (scope == null ? AppState.scopingField != null : !scope
								.equals(AppState.scopingField))) {
					return;
				}

				// A private directory without a cached password asks for login instead of showing
				// contacts.
				if (isPrivate()
						&& (StringUtils.isEmpty(AppCache
								.getInstance()
								.getString("com.dub.app.auth_password")))) {
					activityCallbacks.requestLogin();
				} else {
					if ((contactArray == null) || (contactArray.length == 0)) {
						getListView().getEmptyView()
								.setVisibility(View.VISIBLE);
					}

					adapter.notifyDataSetChanged();

					// getItem(0) returns null when the filtered list is empty, so the callback
					// then gets null.
					activityCallbacks
							.selectContact((Contact) adapter
									.getItem(0), 1);
				}
			} catch (Exception e) {
				// Any exception here is printed and swallowed.
				ThrowableExtension.printStackTrace(e);
			}
		}
	}


	/**
	 * Static, so a pending image load does not hold the fragment.
	 */
	public static class AvatarLoader extends ImageLoadTask {
		private ImageView imageView;
		private String url;

		public AvatarLoader(Context context, String url, ImageView imageView,
				boolean isPrivate, boolean displayImage) {
			super(context, url, imageView.getLayoutParams().width,
					imageView.getLayoutParams().height, isPrivate, displayImage );

			this.imageView = imageView;
			this.url = url;

			// Tagging the view with its URL lets showBitmap ignore a result after the row has been
			// recycled for another image.
			imageView.setTag(url);
		}

		@Override
		protected void showBitmap(Bitmap bitmap) {
			// A bitmap is shown only if the view's tag still equals this loader's URL.
			if ((bitmap != null) && (imageView.getTag().equals(url))) {
				imageView.setImageBitmap(bitmap);
			}
		}
	}
	private class ContactListAdapter extends BaseAdapter {
		/**
		 * allContacts snapshots the map; filteredContacts is what the list shows. Both are null
		 * until the first notifyDataSetChanged, so getCount returns 0 before then.
		 */
		private Contact[] allContacts, filteredContacts;

		LayoutInflater inflater;
		OnClickListener itemClickListener;
		OnLongClickListener itemLongClickListener;
		private boolean showImages = false;

		public ContactListAdapter(LayoutInflater inflater,
				OnClickListener listener, OnLongClickListener longListener) {

			this.inflater = inflater;
			this.itemClickListener = listener;
			this.itemLongClickListener = longListener;

			showImages = DirectoryScreen.showContactPhotos();

		}

		@Override
		public int getCount() {
			return (filteredContacts == null) ? 0 : filteredContacts.length;
		}

		@Override
		public Object getItem(int position) {
			return (filteredContacts == null) ? null : ((filteredContacts.length == 0) ? null : filteredContacts[position]);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			View itemView = null;
			TextView text1, text2;
			ImageView icon;
			View actionIcon;

			// Listeners are attached only to newly inflated rows; recycled rows keep theirs.
			if (convertView == null) {
				itemView = inflater.inflate(R.layout.widget_directory_list_item,
						null);
				itemView.findViewById(R.id.list_item_id)
						.setOnClickListener(itemClickListener);
				itemView.findViewById(R.id.list_item_id)
						.setOnLongClickListener(itemLongClickListener);
				itemView.findViewById(R.id.list_action_item_id)
						.setOnClickListener(itemClickListener);
			} else {
				itemView = convertView;
			}

			itemView.findViewById(R.id.list_image_id)
					.setVisibility(View.GONE);
			Contact contact = filteredContacts[position];

			text1 = (TextView) itemView
					.findViewById(R.id.list_item_text1_id);
			// Display name fallback: displayName, FullName, then getName plus last name, then
			// first plus last name.
			String textValue = contact
					.getString("displayName");
			if (StringUtils.isEmpty(textValue)) {
				textValue = contact
						.getString("FullName");
				if (StringUtils.isEmpty(textValue)) {
					String firstName = contact.getName();

					if (StringUtils.isEmpty(firstName)) {
						firstName = contact.getFirstName();
						String lastName = contact.getLastName();
						firstName = (firstName != null) ? firstName : "";
						lastName = (lastName != null) ? lastName : "";
						textValue = firstName + " " + lastName;
					} else {
						String lastName = contact.getLastName();

						lastName = ((lastName == null) || (firstName
								.indexOf(lastName) > -1)) ? "" : lastName;
						textValue = firstName + " " + lastName;
					}
				}
			}

			text1.setText(textValue);

			text2 = (TextView) itemView
					.findViewById(R.id.list_item_text2_id);
			text2.setVisibility(View.GONE);

			String category = contact
					.getString("category");

			// Advisor rows show their category as the second line; other rows show the title of
			// the first organization, if it is non-empty.
			if (!StringUtils.isEmpty(category)
					&& (category.equalsIgnoreCase(getString(R.string.directory_primary_advisor_label))
							|| category
									.equalsIgnoreCase(getString(R.string.directory_advisor_label)))) {
				text2.setText(category);
				text2.setVisibility(View.VISIBLE);
			} else {
				Object[] organizationArray = contact.getArray("organizations");

				if ((organizationArray != null) && (organizationArray.length > 0)) {

					Hashtable organization = (Hashtable) organizationArray[0];
					if (organization != null) {
						String title = (String) organization.get("title");
						if (!StringUtils.isEmpty(title)) {
							text2.setText(title);
							text2.setVisibility(View.VISIBLE);
						}

					}
				}
			}
			Object[] photoArray = contact
					.getArray("photos");

			// Only the first photo's "value" is used.
			Hashtable photo = (photoArray != null && photoArray.length > 0) ? 
					(Hashtable)photoArray[0]:null;

			String img = (photo != null)? (String)photo.get("value"): null;

			if (showImages) {
				icon = (ImageView) itemView
						.findViewById(R.id.list_image_id);
				// The default avatar is set first, so a recycled row does not keep an old photo
				// while a load runs.
				icon.setImageResource(R.drawable.avatar);
				icon.setVisibility(View.VISIBLE);

				// Only values starting with "http" are loaded.
				if (!StringUtils.isEmpty(img) && img.startsWith("http")) {
					final AvatarLoader avatarLoader = new AvatarLoader(
							getActivity(), img, icon, isPrivate(), false);

					avatarLoader
							.executeOn(
									BaseTask.THREAD_POOL_EXECUTOR,
									(Void) null);
				}
			}


			actionIcon = itemView
					.findViewById(R.id.list_action_item_id);

			// Hidden by default; shown only on the selected contact's row, and never for advisor
			// categories.
			actionIcon.setVisibility(View.GONE);
			if ((selectedContact != null)
					&& !StringUtils.isEmpty(selectedContact
							.getId()) && !StringUtils.isEmpty(contact
							.getId()) && selectedContact.getId().equalsIgnoreCase(contact.getId())) {
				if (getString(R.string.directory_primary_advisor_label)
						.equalsIgnoreCase(category)
						|| getString(R.string.directory_advisor_label)
								.equalsIgnoreCase(category)) {
					// Can't Remove advisor from list
				} else {
					actionIcon
							.setBackgroundColor(Color.parseColor("#B92B31"));
					// text1 is reused for the action's label view.
					text1 = (TextView) itemView
							.findViewById(R.id.list_action_text_id);

					text1.setText(getString(R.string.directory_remove_mycontacts));

					actionIcon.setVisibility(View.VISIBLE);
				}
			}

			// The click listeners read these tags from the clicked child's parent.
			itemView.setTag(contact);
			itemView.setTag(R.id.COUNTER, Integer.valueOf(position));

			return itemView;
		}

		@Override
		public void notifyDataSetChanged() {

			// The arrays are rebuilt from the shared map on every call, so changes to the map show
			// up on the next notify.
			allContacts = AppState.myContacts.values()
					.toArray(new Contact[0]);

			// An empty map yields empty arrays and resets the empty text.
			if ((allContacts == null) || (allContacts.length <= 0)) {
				List<Contact> contacts = new ArrayList<Contact>();

				allContacts = contacts.toArray(new Contact[0]);
				filteredContacts = contacts.toArray(new Contact[0]);

				setEmptyText(AppState.myContacts
						.isEmpty() ? getString(R.string.directory_mycontacts_empty_msg)
						: getString(R.string.no_search_results_directory));
			}

			else if (!StringUtils.isEmpty(searchQuery)
					|| !StringUtils.isEmpty(scopingField)) {
				List<Contact> contacts = new ArrayList<Contact>();

				for (Contact contact : allContacts) {
					String fullName = contact.getName();
					String category = contact
							.getString("category");

					// A contact passes the scope test when AppState.scopingField is empty, when
					// its category is an advisor label, or when its category equals the scope
					// ignoring case.
					if (StringUtils.isEmpty(AppState.scopingField)
							|| (getString(R.string.directory_primary_advisor_label)
									.equalsIgnoreCase(category)
									|| getString(R.string.directory_advisor_label)
											.equalsIgnoreCase(category)
									|| ((!StringUtils
											.isEmpty(AppState.scopingField)) && AppState.scopingField
											.equalsIgnoreCase(category)))) {

						if (StringUtils.isEmpty(fullName)) {
							String firstName = contact.getFirstName();
							String lastName = contact.getLastName();

							firstName = (firstName != null) ? firstName : ""; 
							lastName = (lastName != null) ? lastName : "";

							fullName = firstName + " " + lastName;
						}

						// A row matches when its lowercased name contains the lowercased
						// searchQuery. For example, "Ann Lee" becomes "ann lee", which matches both
						// "lee" and "Lee".
						if (StringUtils.isEmpty(searchQuery)
								|| ((!StringUtils.isEmpty(searchQuery))
										&& (!StringUtils.isEmpty(fullName)) && (fullName
											.toLowerCase().indexOf(searchQuery.toLowerCase()) >= 0))) {

							contacts.add(contact);
						}
					} 
				}

				filteredContacts = contacts.toArray(new Contact[0]);
				Arrays.sort(filteredContacts, new Comparators.ContactComparator());
			} else {
				// Copies the snapshot so that sorting reorders only filteredContacts.
				filteredContacts = new Contact[allContacts.length];

				System.arraycopy(allContacts, 0, filteredContacts, 0,
						allContacts.length);

				Arrays.sort(filteredContacts, new Comparators.ContactComparator());
			}
			// Observers are notified only after both arrays have been replaced.
			super.notifyDataSetChanged();
		}
	}
}
