/*
 * Shows the admissions team as a list with one row per member and loads that list in the
 * background. onCreate sets up the header, the adapter and the list, reads the feed URL from the
 * module config, shows progress and starts a TeamLoadTask. The task's onPostExecute hides progress
 * and refills the adapter. The title chosen here is also passed to the detail screen as its
 * back-button label.
 */
package ca.torvotix.naitmobileprod.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import ca.torvotix.AppState;
import ca.torvotix.AppState2;
import ca.torvotix.naitmobileprod.R;
import ca.torvotix.tasks.BaseFeedTask;

import com.c.a.model.ConfigNode;
import com.c.a.model.FeedResult;
import com.core.app.modules.AdmissionsKeys;

import java.util.Arrays;

/**
 * The admissions module: the admissions team from the feed at the module config's "url" (entries
 * with name, subtitle, phone_number, email, image). A tap opens AdmissionsTeamDetailScreen on
 * the member, passed in AppState.selectedContact.
 */
public class AdmissionsScreen extends AbstractScreen implements View.OnClickListener, AdapterView.OnItemClickListener {

	private ArrayAdapter<FeedResult.Item> adapter;
	private String title;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.screen_admissions);
		title = getIntent().getStringExtra("com.dub.app.banner_title");
		// The title is kept in a field because onItemClick passes it on to the detail screen.
		title = title == null ? getString(R.string.admissions) : title;
		setupHeader(title, getString(R.string.home), this);
		// All three header buttons (overflow, refresh and search) are hidden.
		setHeaderButtonsVisible(false, false, false);

		adapter = new ArrayAdapter<FeedResult.Item>(this, R.layout.widget_list_item_text_only) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				TextView view = (TextView) super.getView(position, convertView, parent);
				FeedResult.Item item = getItem(position);
				String subtitle = item.getSubtitle();
				// Each row shows the name, with the subtitle on a second line when there is one. A
				// name Ann with subtitle Advisor gives Ann, a line break, then Advisor; a null
				// subtitle gives just Ann.
				view.setText(item.getValue((Object) "name") + (subtitle == null ? "" : "\n" + subtitle));
				return view;
			}
		};
		ListView list = (ListView) findViewById(android.R.id.list);
		list.setEmptyView(findViewById(android.R.id.empty));
		list.setAdapter(adapter);
		list.setOnItemClickListener(this);

		ConfigNode config = AppState2.findModuleConfig(AdmissionsKeys.moduleKey);
		// With no admissions config the URL is null, and the task is still started with it.
		String url = config == null ? null : config.get("url");
		setProgressVisible(true);
		new TeamLoadTask(url, getIntent().getBooleanExtra("key_need_refresh", false)).execute();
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
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// This is set before startActivity so that the detail screen finds this member when it
		// opens.
		AppState.selectedContact = adapter.getItem(position);
		Intent intent = new Intent(this, AdmissionsTeamDetailScreen.class);
		intent.putExtra("com.dub.app.banner_button_label", title);
		startActivity(intent);
	}

	private class TeamLoadTask extends BaseFeedTask {

		TeamLoadTask(String url, boolean refresh) {
			super(AdmissionsScreen.this, url, refresh, false, null, 0);
		}

		/** Team members are not dated news: none is dropped for its age. */
		@Override
		protected boolean isWithinWindow(long from, long to) {
			return true;
		}

		@Override
		protected Object doInBackground(Object[] params) {
			return loadEntries(params);
		}

		@Override
		protected void onPostExecute(Object result) {
			setProgressVisible(false);
			// The adapter is cleared even when the load fails, so a null result leaves the list
			// empty and its empty view shows.
			adapter.clear();
			if (result != null) {
				adapter.addAll(Arrays.asList((FeedResult.Item[]) result));
			}
		}
	}
}
