/*
 * Shows one term's course sections in a list with pull to refresh. loadSections copies the term's
 * sections from CourseCache into the list the adapter reads, both when the view is created and
 * each time onPageShown is called. A tap stores the section in AppState.selectedCourse and starts
 * CoursesDetailScreen; a pull hands the reload to the host CoursesScreen. onActivityCreated opens
 * the bookstore once, from a page that was asked to, using the static account fields of
 * CoursesScreen.
 */
package ca.torvotix.naitmobileprod.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import ca.torvotix.ActivityHelper;
import ca.torvotix.AppState;
import ca.torvotix.common.ClassDataHelper;
import ca.torvotix.common.cache.CourseCache;
import ca.torvotix.common.helpers.CourseTitleFormatter;
import ca.torvotix.naitmobileprod.R;

import com.c.a.model.CourseList;
import com.c.a.model.EnrollmentList;
import com.platform.core.util.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * One term's page of CoursesScreen: the term's course sections (CourseCache), each with its title,
 * the lines of the res/raw/courses_list layout and its unread count. A tap opens the course in
 * CoursesDetailScreen; a pull reloads the courses. When the screen has picked a bookstore account
 * for the term, onPageSelected opens the bookstore with the term's courses.
 */
public class CoursesFragment extends Fragment implements AdapterView.OnItemClickListener, SwipeRefreshLayout.OnRefreshListener {

	/**
	 * Filled only by loadSections; the adapter reads positions from it, so it changes together
	 * with notifyDataSetChanged.
	 */
	private final List<CourseList.CourseItem> sections = new ArrayList<CourseList.CourseItem>();
	private BaseAdapter adapter;
	private SwipeRefreshLayout swipeRefresh;

	/**
	 * The arguments carry the term key for CourseCache, the title used as the detail screen's
	 * header button label, and whether this page may open the bookstore.
	 */
	public static CoursesFragment newInstance(String termKey, String title, boolean openBookstore) {
		CoursesFragment fragment = new CoursesFragment();
		Bundle args = new Bundle();
		args.putString("termKey", termKey);
		args.putString("title", title);
		args.putBoolean("openBookstore", openBookstore);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_course_child_list, container, false);
		ListView list = (ListView) view.findViewById(R.id.lvList);
		TextView empty = (TextView) view.findViewById(R.id.tvEmpty);
		empty.setText(R.string.msg_no_courses);
		list.setEmptyView(empty);
		// The adapter is assigned before loadSections runs below, because loadSections calls
		// notifyDataSetChanged on it.
		list.setAdapter(adapter = new BaseAdapter() {
			@Override
			public int getCount() {
				return sections.size();
			}

			@Override
			public CourseList.CourseItem getItem(int position) {
				return sections.get(position);
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// Rows are reused, and bindRow sets every field again so no old values remain.
				if (convertView == null) {
					convertView = View.inflate(getActivity(), R.layout.widget_list_item_courses_details, null);
				}
				bindRow(convertView, getItem(position));
				return convertView;
			}
		});
		list.setOnItemClickListener(this);
		swipeRefresh = (SwipeRefreshLayout) view.findViewById(R.id.swipeRefresh);
		swipeRefresh.setOnRefreshListener(this);
		loadSections();
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Runs only on a fresh creation, not after a state restore, and only when this page may
		// open the bookstore, a bookstore is pending, and both account ids are set.
		if (savedInstanceState == null && getArguments().getBoolean("openBookstore", false) && AppState.bookstorePending
				&& !StringUtils.isEmpty(CoursesScreen.bookstoreMemberId) && !StringUtils.isEmpty(CoursesScreen.bookstoreActiveTermId)) {
			// the pending bookstore is used up, so the screen's term selection opens it no second time
			AppState.bookstorePending = false;
			onPageSelected();
		}
	}

	private void loadSections() {
		sections.clear();
		// A term with no cached sections (null) leaves the list empty, so the empty message shows.
		List<CourseList.CourseItem> list = CourseCache.getSections(getArguments().getString("termKey"));
		if (list != null) {
			sections.addAll(list);
		}
		adapter.notifyDataSetChanged();
	}

	private void bindRow(View row, CourseList.CourseItem section) {
		((TextView) row.findViewById(R.id.courses_list_item_text1_id)).setText(CourseTitleFormatter.getCourseTitle(section, getActivity()));
		StringBuilder lines = new StringBuilder();
		Map<Integer, ArrayList<ClassDataHelper.Entry>> layout = ClassDataHelper.loadGroupMap(getActivity(), "courses_list");
		if (layout != null) {
			// The section's root is wrapped as an enrollment record for buildLabel.
			EnrollmentList.Enrollment record = new EnrollmentList.Enrollment(section.getRoot());
			for (ArrayList<ClassDataHelper.Entry> cells : layout.values()) {
				for (ClassDataHelper.Entry cell : cells) {
					// Each cell of each group gives at most one line: cells of kind 1 give nothing
					// and empty labels are skipped, so lines are joined by newlines with no blank
					// ones.
					String text = cell.kind == 1 ? "" : ClassDataHelper.buildLabel(getActivity(), record, cell, true);
					if (text.length() > 0) {
						lines.append(lines.length() > 0 ? "\n" : "").append(text);
					}
				}
			}
		}
		((TextView) row.findViewById(R.id.courses_list_item_text3_id)).setText(lines);
		// The badge shows the count from ActivityHelper.countAnnouncements and is hidden when that
		// count is 0.
		int unread = ActivityHelper.countAnnouncements(section.getSectionId(), getActivity());
		TextView badge = (TextView) row.findViewById(R.id.list_read_image_id);
		badge.setText(String.valueOf(unread));
		badge.setVisibility(unread > 0 ? View.VISIBLE : View.GONE);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		CourseList.CourseItem section = sections.get(position);
		// This must be set before the start, because CoursesDetailScreen reads it in onCreate and
		// finishes when it is null.
		AppState.selectedCourse = section;
		Intent intent = new Intent(getActivity(), CoursesDetailScreen.class);
		intent.putExtra("com.dub.app.banner_title", CourseTitleFormatter.getCourseTitle(section, getActivity()));
		intent.putExtra("com.dub.app.banner_button_label", getArguments().getString("title"));
		startActivity(intent);
	}

	@Override
	public void onRefresh() {
		// The spinner stops at once; the reload itself is left to CoursesScreen, and nothing
		// happens under any other host.
		swipeRefresh.setRefreshing(false);
		if (getActivity() instanceof CoursesScreen) {
			((CoursesScreen) getActivity()).reloadCourses();
		}
	}

	/** The page came into view: the courses and their counts are shown afresh. */
	public void onPageShown() {
		loadSections();
	}

	/**
	 * Opens the bookstore page for the account CoursesScreen picked, with the term's course names
	 * (query parameters memberId, termId, bookstoreId when set, and courses).
	 */
	public void onPageSelected() {
		// Without a bookstore url nothing opens.
		if (StringUtils.isEmpty(CoursesScreen.bookstoreUrl)) {
			return;
		}
		StringBuilder courses = new StringBuilder();
		for (CourseList.CourseItem section : sections) {
			if (!StringUtils.isEmpty(section.getName())) {
				// Example: sections named A and B plus one unnamed give courses=A,B.
				courses.append(courses.length() > 0 ? "," : "").append(section.getName());
			}
		}
		Uri.Builder uri = Uri.parse(CoursesScreen.bookstoreUrl).buildUpon()
				.appendQueryParameter("memberId", CoursesScreen.bookstoreMemberId)
				.appendQueryParameter("termId", CoursesScreen.bookstoreActiveTermId);
		// memberId and termId are always added; bookstoreId is added only when one is selected.
		if (!StringUtils.isEmpty(CoursesScreen.selectedBookstoreId)) {
			uri.appendQueryParameter("bookstoreId", CoursesScreen.selectedBookstoreId);
		}
		uri.appendQueryParameter("courses", courses.toString());
		startActivity(new Intent(Intent.ACTION_VIEW, uri.build()));
	}
}
