package ca.torvotix.naitmobileprod.ui.tablet;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import ca.torvotix.AppState;
import ca.torvotix.CommonUtil;
import ca.torvotix.config.ConfigManager;
import ca.torvotix.naitmobileprod.R;
import ca.torvotix.naitmobileprod.ui.AbstractScreen;
import ca.torvotix.naitmobileprod.ui.SettingsScreen;
import ca.torvotix.naitmobileprod.ui.SwapScreen;
import ca.torvotix.tasks.BaseTask;
import ca.torvotix.tasks.EnrollmentTasks;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.platform.core.data.cache.AppCache;
import com.c.a.model.BannerResponse;
import com.mobile.sdk.model.attribute.Attribute;
import com.core.config.model.ClassInfo;
import com.c.a.model.Enrollment;
import com.mobile.sdk.model.planner.PlannerItem;
import com.mobile.sdk.model.response.ResponseItem;
import com.platform.core.util.StringUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.Map;
import java.util.TreeSet;

/**
 * Tablet enrollment screen that lays out the search, shopping cart, planner and scheduler columns
 * side by side. Most of its state is static, so it is shared by every instance of the screen and
 * survives recreation.
 */
public class TabletEnrollmentScreen extends AbstractScreen implements
		DialogInterface.OnDismissListener, View.OnClickListener,
		View.OnLongClickListener, AdapterView.OnItemClickListener {

	private static boolean needsRefresh;

	private static Map<String, String> attributeMap;

	public static boolean enrollmentVisible = true;
	public static Map<String, ClassInfo> selectedClasses;
	public static Dialog loadingDialog;

	private static boolean shoppingCartEnabled;

	private static Dialog confirmDialog;
	private static boolean alertShown;
	private static boolean coursesLoaded;
	private static boolean clearOnLoad;
	/**
	 * Guards changes to loadingCount. The progress indicator depends on that counter staying
	 * balanced.
	 */
	protected static Object lock = new Object();

	private String termCode, academicCareer;
	private ListView classesList;
	private TextView headerTitle;
	private ClassInfo selectedClass, currentClass;
	private PlannerItem selectedPlan;
	private String viewMode;
	private LinearLayout classListContainer, emptyContainer, detailsContainer;

	private ClassListAdapter classesAdapter;
	private int selectedPosition;
	private TextView emptyMessageView;
	private int loadingCount;
	private ImageView prevButton;
	private ImageView filterIcon;
	private View headerProgress;

	private int pageIndex;
	private int currentPage;
	private boolean loadingMore;
	private String lastQuery;

	private BaseAdapter enrolledAdapter;
	private BaseAdapter planAdapter;
	private BaseAdapter shoppingCartAdapter;
	private boolean isCoReqOnly;
	private boolean hasPlanner;
	private boolean swapMode;
	private boolean collegeSchedulerEnabled;

	private void updateColumnLayout() {
		LinearLayout.LayoutParams zeroParams = new LinearLayout.LayoutParams(0,
				LinearLayout.LayoutParams.MATCH_PARENT, 0);

		// The column count starts at 4 with the cart or 3 without, and drops by one for each
		// missing planner or scheduler. For example, cart on, no planner and scheduler on gives 3
		// columns and a weight of 0.33 each.
		int visibleCount = shoppingCartEnabled ? 4 : 3;
		if (!hasPlanner) {
			visibleCount -= 1;
		}
		if (!collegeSchedulerEnabled) {
			visibleCount -= 1;
		}

		float weight;
		switch (visibleCount) {
		case 4:
			weight = 0.25f;
			break;
		case 3:
			weight = 0.33f;
			break;
		case 2:
			weight = 0.5f;
			break;
		case 1:
		default:
			weight = 1.0f;
			break;
		}

		LinearLayout.LayoutParams weightParams = new LinearLayout.LayoutParams(
				0, LinearLayout.LayoutParams.MATCH_PARENT, weight);
		// While enrollment is hidden, every enabled column gets zero weight too, so they all
		// collapse together.
		LinearLayout.LayoutParams activeParams = enrollmentVisible ? weightParams
				: new LinearLayout.LayoutParams(0,
						LinearLayout.LayoutParams.MATCH_PARENT, 0);
		findViewById(R.id.enrollment_search_container_id).setLayoutParams(
				activeParams);

		if (!shoppingCartEnabled) {
			findViewById(R.id.enrollment_shoppingcart_container_id)
					.setLayoutParams(zeroParams);
		} else {
			findViewById(R.id.enrollment_shoppingcart_container_id)
					.setLayoutParams(activeParams);
		}
		if (!hasPlanner) {
			findViewById(R.id.enrollment_planner_container_id).setLayoutParams(
					zeroParams);
		} else {
			findViewById(R.id.enrollment_planner_container_id)
					.setLayoutParams(activeParams);
		}
		if (!collegeSchedulerEnabled) {
			findViewById(R.id.enrollment_cscheduler_container_id)
					.setLayoutParams(zeroParams);
		} else {
			findViewById(R.id.enrollment_cscheduler_container_id)
					.setLayoutParams(activeParams);
		}

		// Three header states: enrollment hidden, enrollment shown with at least one enrolled
		// class, and enrollment shown with none.
		if (!enrollmentVisible) {
			setHeaderButtonsVisible(false, true, false);
			findViewById(R.id.enrollment_planner_buttom_id).setVisibility(
					View.GONE);
			findViewById(R.id.enrollment_shoppingcart_buttom_id)
					.setVisibility(View.GONE);
		} else if (AppState.enrolledClasses.size() > 0) {
			setHeaderButtonsVisible(true, true, true);
		} else {
			setHeaderButtonsVisible(false, true, true);
		}
	}

	public class AuthCheckTask extends
			EnrollmentTasks.ResponseTask {
		public AuthCheckTask(Context context, String campusId, String userId) {
			super(context, campusId, userId);
		}

		protected void handleAuthResult(
				ResponseItem[] result) {
			// A required login with no stored password triggers the pending logout.
			if (authRequired) {
				if (StringUtils.isEmpty(
						AppCache.getInstance()
								.get("com.dub.app.auth_password"))) {
					runPendingLogout();
				}
			}
		}

		@Override
		protected void onPostExecute(Object result) {
			handleAuthResult((ResponseItem[]) result);
		}
	}

	public static class ClassAttributesTask extends
			EnrollmentTasks.AttributesTask {
		private TabletEnrollmentScreen screen;
		private String termId;

		public ClassAttributesTask(TabletEnrollmentScreen activity,
				String campusId, String userId, String termCode, boolean quiet) {
			super(activity, campusId, userId, termCode, quiet);
			screen = activity;
			termId = termCode;
		}

		@Override
		protected void onPostExecute(Object result) {
			fillClassMap((Map) result);
		}

		protected void fillClassMap(
				Map<String, TreeSet<Attribute>> map) {
			// Copies the attributes for this screen's term, or the current term's when termCode is
			// null, into the shared attributeMap. A repeated key overwrites the earlier value.
			if (!AppState.termAttributes.isEmpty()) {
				String key = screen.termCode != null ? screen.termCode
						: AppState.currentTerm.getId();
				TreeSet<Attribute> attrs = AppState.termAttributes
						.get(key);
				if (attrs != null) {
					for (Attribute attribute : attrs) {
						attributeMap.put(attribute.getKey(), attribute.getValue());
					}
				}
			}
		}
	}

	protected boolean isAutoEnrollClass(ClassInfo cls) {
		Object[] autoEnroll = cls.getArray("classAutoEnrollList");
		String hasAutoEnroll = cls.getString((Object) "hasAutoEnroll");
		String hasRelatedEnroll = cls.getString((Object) "hasRelatedEnrollClasses");

		// && binds tighter than ||. The result is true if the auto-enroll list exists, or if
		// either flag contains "Y" anywhere.
		return autoEnroll != null
				|| !StringUtils.isEmpty(hasAutoEnroll)
				&& hasAutoEnroll.contains("Y")
				|| !StringUtils.isEmpty(hasRelatedEnroll)
				&& hasRelatedEnroll.contains("Y");
	}

	private void refreshTermData() {
		enrollmentVisible = true;
		findViewById(R.id.enrollment_planner_buttom_id)
				.setVisibility(View.VISIBLE);
		findViewById(R.id.enrollment_shoppingcart_buttom_id).setVisibility(
				View.VISIBLE);
		// With no term code and no current term id there is nothing to load. Any loading dialog is
		// closed and the empty message is shown, and no task is started.
		if (StringUtils.isEmpty(termCode)
				&& (AppState.currentTerm == null || StringUtils
						.isEmpty(AppState.currentTerm.getId()))) {
			if (loadingDialog != null && loadingDialog.isShowing()) {
				loadingDialog.dismiss();
			}
			loadingDialog = null;
			clearOnLoad = false;
			if (emptyMessageView != null) {
				String message = getString(R.string.msg_no_enrollment_term);
				if (AppState.selectedTerm != null) {
					message = AppState.selectedTerm.getName();
				}
				emptyMessageView
						.setText(getString(R.string.msg_no_enrollment_classes)
								+ " " + message);
			}
			emptyContainer.setVisibility(View.VISIBLE);
			return;
		}
		// A non-null termCode takes precedence over the current term, and the resolved id is
		// stored back into termCode.
		final String term = termCode != null ? termCode : AppState.currentTerm
				.getId();
		if (StringUtils.isEmpty(termCode)) {
			termCode = term;
		}
		if (AppState.selectedTerm == null) {
			AppState.selectedTerm = AppState.currentTerm;
		}
		// attributeMap is static, so attributes are fetched only while it is still empty, once
		// across all instances.
		if (attributeMap.isEmpty()) {
			new ClassAttributesTask(this, academicCareer, getEnrollmentInstitution(), termCode, false).executeOnExecutor(
					BaseTask.THREAD_POOL_EXECUTOR, (Void) null);
		}

		@SuppressWarnings("unchecked")
		Hashtable<String, String> appointment = (Hashtable<String, String>) AppState.selectedTerm
				.getAttribute("Appointment");
		if (appointment != null) {
			long start = CommonUtil.parseDate((String)appointment.get("startEnable"));
			long end = CommonUtil.parseDate((String)appointment.get("end"));

			// An end of 0 is treated as unset and replaced by start plus a fixed offset, so the
			// window still has an end.
			if (end == 0L) {
				end = start + 1778065408L;
			}

			// Classes load whenever now is after start, whether inside the window or past its end.
			// Only a start still in the future blocks loading; that case shows the opening date
			// and time instead.
			if (System.currentTimeMillis() > start
					&& System.currentTimeMillis() <= end) {
				new EnrollmentLoadTask(this, academicCareer, term, isCoReqOnly)
						.executeOnExecutor(BaseTask.THREAD_POOL_EXECUTOR,
								(Void) null);
			} else {
				String date = "";
				String time = "";

				if (System.currentTimeMillis() > start) {
					new EnrollmentLoadTask(this, academicCareer, term, isCoReqOnly)
							.executeOnExecutor(BaseTask.THREAD_POOL_EXECUTOR,
									(Void) null);
				}
				else {
					SimpleDateFormat sdf = new SimpleDateFormat();
					sdf.applyPattern("MM/dd/yyyy");
					date = sdf.format(new Date(start));
					date = sdf.format(new Date(start));
					new DateFormat();
					boolean is24Hour = android.text.format.DateFormat
							.is24HourFormat(this);
					sdf.applyPattern("hh:mm a");

					if (is24Hour) {
						sdf.applyPattern("HH:mm a");
					}

					time = sdf.format(new Date(start));

					if (emptyMessageView != null) {
						emptyMessageView
								.setText(getString(R.string.msg_enrollment_date)
										.replace("{0}", date).replace("{1}",
												time));
					}

					classesList.setVisibility(View.GONE);
					emptyContainer.setVisibility(View.VISIBLE);

					enrollmentVisible = true;
					updateColumnLayout();
					if (loadingDialog != null && loadingDialog.isShowing()) {
						loadingDialog.dismiss();
					}
					loadingDialog = null;
					return;
				}
			}
		} else {
			new EnrollmentLoadTask(this, academicCareer, term, isCoReqOnly)
					.executeOnExecutor(BaseTask.THREAD_POOL_EXECUTOR,
							(Void) null);
		}
	}

	private void showPlannerView() {
		currentPage = 1;
		pageIndex = 0;
		loadingMore = false;

		classesList.setVisibility(View.GONE);
		setHeaderButtonsVisible(false, false, true);
		classListContainer.setVisibility(View.GONE);
		detailsContainer.setVisibility(View.VISIBLE);
		prevButton.setVisibility(View.VISIBLE);
		filterIcon.setVisibility(View.VISIBLE);
		emptyContainer.setVisibility(View.GONE);
		selectedPosition = -1;
		selectedClass = null;
		currentClass = null;
		selectedPlan = null;

		// This reads the previous mode, so it has to run before viewMode becomes "P".
		if (viewMode.equalsIgnoreCase("S") && AppState.currentTerm != null) {
			termCode = AppState.selectedTerm.getId();
			String termName = AppState.selectedTerm.getName();
			headerTitle
					.setText(termName != null ? getString(R.string.enrollment_planner_title)
							+ " : " + termName
							: getString(R.string.enrollment_planner_title));
			headerTitle.setTag(termCode);
		}

		findViewById(R.id.enrollment_classes_buttom_id).setSelected(false);
		findViewById(R.id.enrollment_planner_buttom_id).setSelected(true);
		findViewById(R.id.enrollment_shoppingcart_buttom_id)
				.setSelected(false);
		((ListView) findViewById(R.id.enrollment_search_classes_list_id))
				.setVisibility(View.GONE);
		((ListView) findViewById(R.id.enrollment_shoppingcart_classes_list_id))
				.setVisibility(View.GONE);
		classesAdapter.notifyDataSetChanged();

		viewMode = "P";

		ListView plannerList = (ListView) findViewById(R.id.enrollment_planner_classes_list_id);

		// The first plan is selected automatically. With no plans, the details are hidden and the
		// empty message is shown.
		if (planAdapter.getCount() > 0) {
			plannerList.setVisibility(View.VISIBLE);
			selectedPlan = (PlannerItem) planAdapter.getItem(0);
			selectPlannerItem(selectedPlan);
		} else {
			plannerList.setVisibility(View.GONE);
			planAdapter.notifyDataSetChanged();
			detailsContainer.setVisibility(View.GONE);
			if (emptyMessageView != null) {
				emptyMessageView.setText("             "
						+ getString(R.string.enrollment_no_planner_msg));
			}
			emptyContainer.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void resetProgress() {
		synchronized (lock) {
			// Forces the counter to zero so the next load's true call is seen as the first one,
			// even if earlier loads never reported their end.
			loadingCount = 0;
		}
	}

	@Override
	public void setProgressVisible(boolean visible) {
		synchronized (lock) {
			// Each call with true must be matched by a call with false. With two overlapping loads
			// the count goes 1, 2, 1, 0. The indicator appears at the first 1, stays up through 2
			// and back to 1, and hides only at 0.
			loadingCount += (visible ? 1 : -1);
		}
		if (headerProgress == null) {
			headerProgress = findViewById(R.id.header_progress_id);
		}

		if (loadingCount == 1) {
			headerProgress.setVisibility(View.VISIBLE);
		} else {
			if (loadingCount == 0) {
				headerProgress.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public boolean isLoading() {
		return loadingCount != 0;
	}

	@Override
	public void runPendingLogout() {
		// The stored password is cleared first. Any exception here is printed and swallowed, so
		// logout never throws to the caller.
		try {
			AppState.setPreference(this,
					"com.dub.app.auth_password", null);

			if (AppState.tracker != null) {
				AppState.tracker
						.trackScreen(getIntent().getStringExtra("track"));
			}
		} catch (Exception e) {
			ThrowableExtension.printStackTrace(e);
		}
	}

	@Override
	public void finish() {
		// interceptFinish returning true keeps the screen open.
		if (!interceptFinish()) {
			super.finish();
		}
	}

	public void refreshEnrollment() {
		enrollmentVisible = true;
		currentPage = 1;
		pageIndex = 0;
		loadingMore = false;
		AppState.enrolledClasses.clear();

		if (enrolledAdapter != null) {
			enrolledAdapter.notifyDataSetChanged();
		}

		classListContainer.setVisibility(View.GONE);
		emptyContainer.setVisibility(View.GONE);

		// selectedTerm is cleared and then set to the first term whose id matches termCode,
		// ignoring case. Without a termCode, the current term is used and its id becomes termCode.
		if (!StringUtils.isEmpty(termCode)) {
			AppState.selectedTerm = null;
			for (int i = 0; i < AppState.terms.size(); i++) {
				BannerResponse.Banner term = AppState.terms
						.get(i);

				if (term.getId().equalsIgnoreCase(termCode)) {
					AppState.selectedTerm = term;
					break;
				}
			}
		} else {
			if (AppState.selectedTerm == null) {
				AppState.selectedTerm = AppState.currentTerm;
			}
			termCode = AppState.selectedTerm.getId();
		}

		findViewById(R.id.header_overflow_view_id).setVisibility(View.VISIBLE);

		@SuppressWarnings("unchecked")
		Hashtable<String, String> appointment = (Hashtable<String, String>) AppState.selectedTerm
				.getAttribute("Appointment");

		// Uses the same appointment window rules as refreshTermData.
		if (appointment != null) {

			long start = CommonUtil.parseDate((String)appointment.get("startEnable"));
			long end = CommonUtil.parseDate((String)appointment.get("end"));
			if (end == 0L) {
				end = start + 1778065408L;
			}
			if (System.currentTimeMillis() > start
					&& System.currentTimeMillis() <= end) {
				new EnrollmentLoadTask(this, academicCareer, termCode, true)
						.executeOnExecutor(BaseTask.THREAD_POOL_EXECUTOR,
								(Void) null);
			} else {
				String date = "";
				String time = "";
				if (System.currentTimeMillis() > start) {
					new EnrollmentLoadTask(this, academicCareer, termCode, true)
							.executeOnExecutor(BaseTask.THREAD_POOL_EXECUTOR,
									(Void) null);
				}

				else {
					SimpleDateFormat sdf = new SimpleDateFormat();
					sdf.applyPattern("MM/dd/yyyy");
					date = sdf.format(new Date(start));
					date = sdf.format(new Date(start));
					new DateFormat();
					boolean is24Hour = android.text.format.DateFormat
							.is24HourFormat(this);
					sdf.applyPattern("hh:mm a");
					if (is24Hour) {
						sdf.applyPattern("HH:mm a");
					}

					time = sdf.format(new Date(start));

					if (emptyMessageView != null) {
						emptyMessageView
								.setText(getString(R.string.msg_enrollment_date)
										.replace("{0}", date).replace("{1}",
												time));
					}
					emptyContainer.setVisibility(View.VISIBLE);

					enrollmentVisible = true;
					updateColumnLayout();
					if (loadingDialog != null && loadingDialog.isShowing()) {
						loadingDialog.dismiss();
					}
					loadingDialog = null;
					return;
				}
			}
		} else {
			new EnrollmentLoadTask(this, academicCareer, termCode, true)
					.executeOnExecutor(BaseTask.THREAD_POOL_EXECUTOR,
							(Void) null);
		}
	}

	void updateShoppingCartBadge() {
		// The pending flag is cleared before the task starts, so one request triggers at most one
		// refresh. When the cart is disabled, the flag is consumed and no refresh runs.
		if (AppState.cartRefreshPending) {
			AppState.cartRefreshPending = false;
			if (shoppingCartEnabled) {
				new CartRefreshTask(this, academicCareer, termCode, true)
						.executeOnExecutor(BaseTask.THREAD_POOL_EXECUTOR,
								(Void) null);
			}
		} else {
			int count = AppState.cartItems.size();
			// The badge is hidden at zero rather than showing "0".
			if (count == 0) {
				findViewById(R.id.shoppingcartCount).setVisibility(View.GONE);
			} else {
				findViewById(R.id.shoppingcartCount).setVisibility(View.VISIBLE);
				((TextView) findViewById(R.id.shoppingcartCount))
						.setText("" + count);
			}
		}
	}

	public boolean isNetworkAvailable() {
		ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager
				.getActiveNetworkInfo();
		// Any active network counts, whatever its connection state.
		boolean isOnline = activeNetworkInfo != null;
		return isOnline;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case 2013:
			// For this request, result 1100 opens the swap screen and other results other than
			// 1000 do nothing. Only 1000 goes on to the reload.
			if (resultCode != 1000) {
				if (resultCode == 1100) {
					Intent swapIntent = new Intent(this,
							SwapScreen.class);
					swapIntent.putExtra("track", "Swap Summary");
					startActivityForResult(swapIntent, 2113);
				}
				break;
			}
			resetProgress();
			selectedClasses.clear();
			// termCode must be set before refreshEnrollment, which uses it to look up
			// selectedTerm.
			termCode = AppState.selectedTerm.getId();
			AppState.currentTerm = AppState.selectedTerm;
			refreshTermSelection(termCode);
			showEnrollmentTab(false);
			refreshEnrollment();
			needsRefresh = true;
			break;
		case 2113:
			swapMode = false;
			resetProgress();
			selectedClasses.clear();
			showEnrollmentTab(false);
			if (resultCode == 1000) {
				refreshEnrollment();
			}
			needsRefresh = true;
			break;
		case 4647:
			SettingsScreen.clearCookies();
			AppState.settingsChanged = true;
			updateShoppingCartBadge();
			// continues with the class search result handling below
		case 2003:
			// Any result other than 1000 leaves swap mode and skips the reload; data is read only
			// on 1000.
			if (resultCode != 1000) {
				swapMode = false;
				break;
			}
			ConfigManager.refresh();
			termCode = data.getStringExtra("com.dub.app.class.termNo");
			// An empty or missing term extra falls back to the selected term.
			if (StringUtils.isEmpty(termCode)) {
				termCode = AppState.selectedTerm.getId();
			}
			showSearchResults();
			AppState.currentTerm = AppState.selectedTerm;
			refreshTermSelection(termCode);
			new TermLoadTask(this, academicCareer, termCode, true, 1).execute();
			needsRefresh = true;
			break;

		default:
			break;
		}
	}

	@Override
	public void onBackPressed() {
		// An open confirm dialog is closed and the screen stays. Otherwise super.finish() is
		// called directly, bypassing the interceptFinish check in finish(). Either way the dialog
		// reference is cleared.
		if (confirmDialog != null && confirmDialog.isShowing()) {
			confirmDialog.dismiss();
			showEnrollmentTab(false);
			selectTermByName(AppState.selectedTerm.getId());
		} else {
			super.finish();
		}
		confirmDialog = null;
	}

	/**
	 * Checkbox rules for multi-select: an auto-enroll class may only be selected on its own, and
	 * nothing may join a selected auto-enroll class. Checking a class that is already selected
	 * removes it.
	 */
	public void onCheckboxClicked(View view) {
		boolean checked = ((CheckBox) view).isChecked();
		Object tag = view.getTag();

		if (checked && tag != null) {
			String statement = getString(R.string.multi_enroll_warning_statement);
			// In "E" mode the warning wording is about dropping instead of enrolling.
			if (viewMode.equalsIgnoreCase("E")) {
				statement = getString(R.string.multi_drop_warning_statement);
			}
			if (!swapMode) {
				ClassInfo clsInfo;
				if (tag instanceof Enrollment) {
					clsInfo = new ClassInfo(
							((Enrollment) tag).getData());
				} else {
					clsInfo = (ClassInfo) tag;
				}
				if (clsInfo.getKey() != null) {
					// When the selection becomes empty, currentEnrollment falls back to
					// currentClass, which must be non-null at that point.
					if (selectedClasses.containsKey(clsInfo.getKey())) {
						selectedClasses.remove(clsInfo.getKey());
						// Nothing selected any more: fall back to the current class
						if (selectedClasses.isEmpty()) {
							AppState.currentEnrollment = new Enrollment(
									currentClass.getData());
						}
					} else if (isAutoEnrollClass(clsInfo)) {
						if (!selectedClasses.isEmpty()) {
							showTimedMessage(statement);
						} else {
							selectedClasses.put(clsInfo.getKey(), clsInfo);
						}
					} else {
						// Only a lone selection can be an auto-enroll class, because one is added
						// only to an empty map and blocks later additions. Two or more selections
						// therefore never include one.
						if (selectedClasses.size() == 1) {
							Map.Entry<String, ClassInfo> previous = selectedClasses
									.entrySet().iterator().next();
							ClassInfo previousCls = previous
									.getValue();

							if (isAutoEnrollClass(previousCls)) {
								String statementCoRq = getString(R.string.multi_coreq_enroll_warning_statement);
								if (viewMode.equalsIgnoreCase("E")) {
									statementCoRq = getString(R.string.multi_coreq_drop_warning_statement);
								}
								showTimedMessage(statementCoRq);
							} else {
								selectedClasses.put(clsInfo.getKey(), clsInfo);
							}
						} else {
							selectedClasses.put(clsInfo.getKey(), clsInfo);
						}
					}
				}

				if (viewMode.equalsIgnoreCase("E")) {
					if (enrolledAdapter == null) {
						return;
					}
					enrolledAdapter.notifyDataSetChanged();
				} else {
					if (shoppingCartAdapter == null) {
						return;
					}
					shoppingCartAdapter.notifyDataSetChanged();
				}
			} else {
				// In swap mode, checking a class in the "SC" or "S" views loads its details
				// instead of changing the selection.
				if (viewMode.equalsIgnoreCase("SC")
						|| viewMode.equalsIgnoreCase("S")) {
					selectedClass = (ClassInfo) tag;
					Enrollment enrollment = new Enrollment(
							selectedClass.getData());
					new ClassDetailTask(this, enrollment, false, true).execute();
				}
			}
		} else if (tag != null) {
			ClassInfo clsInfo;
			if (tag instanceof Enrollment) {
				clsInfo = new ClassInfo(
						((Enrollment) tag).getData());
			} else {
				clsInfo = (ClassInfo) tag;
			}

			if (clsInfo.getKey() != null) {
				if (selectedClasses.containsKey(clsInfo.getKey())) {
					selectedClasses.remove(clsInfo.getKey());
				}
				// Nothing selected any more: fall back to the current class
				if (selectedClasses.isEmpty()) {
					AppState.currentEnrollment = new Enrollment(
							currentClass.getData());
				}
			}
		}
	}
}
