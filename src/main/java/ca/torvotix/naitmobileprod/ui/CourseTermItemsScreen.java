package ca.torvotix.naitmobileprod.ui;

import android.app.AlertDialog;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import ca.torvotix.ActivityHelper;
import ca.torvotix.AppState;
import ca.torvotix.CommonUtil;
import ca.torvotix.common.cache.CourseCache;
import ca.torvotix.common.helpers.CourseTitleFormatter;
import ca.torvotix.naitmobileprod.R;
import ca.torvotix.ui.FragmentActivity;

import com.c.a.model.CourseList;
import com.platform.core.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the dashboard's course screens: one kind of course item (announcements, assignments,
 * grades, discussions) of every course of a term (extra "com.dub.app.course.sectionterm", else
 * the current term), taken from what the courses tasks cached in AppState. Each row shows the
 * item, its course and its date; a tap marks it read and opens it.
 */
public abstract class CourseTermItemsScreen extends FragmentActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

	/** One listed item with the course it belongs to. */
	protected static class Row {
		final Object item;
		final String title;
		final String course;
		final long date;
		final String readKey;

		protected Row(Object item, String title, String course, long date, String readKey) {
			this.item = item;
			this.title = title;
			this.course = course;
			this.date = date;
			this.readKey = readKey;
		}
	}

	private final List<Row> rows = new ArrayList<Row>();
	private BaseAdapter adapter;

	/** The rows of one course of the term. */
	protected abstract void addRows(CourseList.CourseItem section, String courseTitle, List<Row> rows);

	/** The category the items are marked read under (a tracking event name). */
	protected abstract String getReadCategory();

	/** The text shown when the term has no such items. */
	protected abstract int getEmptyMessage();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.screen_course_items);
		setupHeader(getIntent().getStringExtra("com.dub.app.banner_title"), getString(R.string.back), this);

		ListView list = (ListView) findViewById(R.id.lvList);
		TextView empty = (TextView) findViewById(R.id.tvEmpty);
		empty.setText(getEmptyMessage());
		list.setEmptyView(empty);
		list.setAdapter(adapter = new BaseAdapter() {
			@Override
			public int getCount() {
				return rows.size();
			}

			@Override
			public Row getItem(int position) {
				return rows.get(position);
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				if (convertView == null) {
					convertView = View.inflate(CourseTermItemsScreen.this, R.layout.widget_list_item_courses_details, null);
				}
				Row row = getItem(position);
				((TextView) convertView.findViewById(R.id.courses_list_item_text1_id)).setText(row.title);
				((TextView) convertView.findViewById(R.id.courses_list_item_text2_id)).setText(row.date > 0 ? CommonUtil.formatDate("M/d/yy", row.date) : "");
				((TextView) convertView.findViewById(R.id.courses_list_item_text3_id)).setText(row.course);
				boolean unread = !StringUtils.isEmpty(row.readKey) && AppState.getReadCache(CourseTermItemsScreen.this).get(row.readKey) == null;
				convertView.findViewById(R.id.list_read_image_id).setVisibility(unread ? View.VISIBLE : View.GONE);
				return convertView;
			}
		});
		list.setOnItemClickListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		rows.clear();
		String term = getIntent().getStringExtra("com.dub.app.course.sectionterm");
		if (StringUtils.isEmpty(term)) {
			term = ActivityHelper.getCurrentTerm();
		}
		List<CourseList.CourseItem> sections = term == null ? null : CourseCache.getSections(term);
		if (sections != null) {
			for (CourseList.CourseItem section : sections) {
				addRows(section, CourseTitleFormatter.getCourseTitle(section), rows);
			}
		}
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Row row = rows.get(position);
		if (!StringUtils.isEmpty(row.readKey)) {
			AppState.setNotificationAction(this, getReadCategory(), AppState.NotificationAction.READ, row.readKey);
			adapter.notifyDataSetChanged();
		}
		open(row);
	}

	/** Shows the item's title and text; a screen with its own detail screen overrides this. */
	protected void open(Row row) {
		new AlertDialog.Builder(this)
				.setTitle(row.title)
				.setMessage(Html.fromHtml(StringUtils.isEmpty(getText(row)) ? "" : getText(row)))
				.setPositiveButton(android.R.string.ok, null)
				.show();
	}

	/** The item's text for open. */
	protected abstract String getText(Row row);

	@Override
	public void onClick(View view) {
		finish();
	}
}
