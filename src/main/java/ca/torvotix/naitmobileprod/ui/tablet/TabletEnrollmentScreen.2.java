package ca.torvotix.naitmobileprod.ui.tablet;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import ca.torvotix.AppState;
import ca.torvotix.config.ConfigManager;
import ca.torvotix.naitmobileprod.R;
import ca.torvotix.naitmobileprod.ui.AbstractScreen;
import ca.torvotix.naitmobileprod.ui.EnrollmentScreen;
import ca.torvotix.naitmobileprod.ui.SwapScreen;
import ca.torvotix.tasks.BaseTask;
import ca.torvotix.tasks.EnrollmentTasks;
import ca.torvotix.widgets.ActionMenu;
import ca.torvotix.widgets.DialogFactory;
import com.app.config.tracking.EventTracker;
import com.c.a.model.ConfigNode;
import com.c.a.model.JsonDocument;
import com.campus.app.model.auth.AuthRecord;
import com.campus.app.model.classes.ClassRecord;
import com.c.a.model.Enrollment;
import com.campus.app.model.search.ClassSearchCriteria;
import com.platform.core.data.cache.AppCache;
import com.campus.app.util.HashtableList;
import com.platform.core.util.StringUtils;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * This is the tablet screen for enrolled, planner, search and shopping cart classes. It routes
 * enroll, swap, drop and cart actions through confirmation dialogs and background tasks.
 */
public class TabletEnrollmentScreen extends AbstractScreen implements
		DialogInterface.OnDismissListener, View.OnClickListener, View.OnLongClickListener,
		AdapterView.OnItemClickListener {

	private ListView classesList;
	private TextView infoText;

	private List<ClassRecord> allCourses;
	private ClassRecord selectedClass;
	/**
	 * This is set once, when the class is first loaded, not per screen.
	 */
	private static long startTime2 = StringUtils.now();
	/**
	 * The dialog is static, so every new confirmation replaces the one held by any instance.
	 */
	private static Dialog confirmDialog;
	private static boolean shoppingCartEnabled;
	private static boolean alertShown;
	/**
	 * This map is shared by all instances, keyed by record number. Its keys form the
	 * comma-separated list sent by the multi-class requests.
	 */
	public static Map<String, ClassRecord> selectedClasses;
	private ClassRecord currentClass;
	private String viewMode;
	private boolean swapEnabled;
	private boolean isCoReqOnly;
	private boolean collegeSchedulerEnabled;
	private String academicCareer;
	private String termCode;
	private boolean busy2;
	private boolean hasPlanner;
	private static boolean clearOnLoad;
	private int pageSize;

	private DialogInterface.OnClickListener swapConfirmListener;

	private DialogInterface.OnClickListener enrollConfirmListener;

	private DialogInterface.OnClickListener coReqDropListener;

	private DialogInterface.OnClickListener dropConfirmListener;

	private void showDropConfirmation() {
		try {
			if (!StringUtils.isEmpty(selectedClass.getString((Object) "relatedClassNo"))) {

				ClassRecord relatedClass = findRelatedClass(selectedClass);
				// When the related class cannot be found, no dialog is shown at all.
				if (relatedClass == null)
					return;

				// The short name is the first three words of the display name plus the section, or
				// the fourth word when the section is null. For "A B C D E" with section "X" it
				// gives "A B C X". Names of three words or fewer are used whole.
				String[] mainClassArray = selectedClass.getDisplayName().split(" ");
				String mainClassSec = selectedClass.getSection();
				String mainClassStr = (mainClassArray.length > 3 ? mainClassArray[0] + " " + mainClassArray[1] + " "
						+ mainClassArray[2] + " " + (mainClassSec == null ? mainClassArray[3] : mainClassSec)
						: selectedClass.getDisplayName());
				String[] relatedClassArray = relatedClass.getDisplayName().split(" ");
				String relatedClassSec = relatedClass.getSection();
				String relatedClassStr = (relatedClassArray.length > 3 ? relatedClassArray[0] + " "
						+ relatedClassArray[1] + " " + relatedClassArray[2] + " "
						+ (relatedClassSec == null ? relatedClassArray[3] : relatedClassSec) : relatedClass.getDisplayName());

				confirmDialog = DialogFactory.createConfirmDialog(this, getString(R.string.coreq_drop_warning_msg) + "    "
						+ mainClassStr + "\n" + "    " + relatedClassStr, getString(R.string.yes),
						getString(R.string.no), coReqDropListener);
			} else {
				String dropMsg = getString(R.string.drop_warning_msg);
				String mainClassStr = selectedClass.getDisplayName();

				confirmDialog = DialogFactory.createConfirmDialog(this, dropMsg + " " + mainClassStr + "?", getString(R.string.yes),
						getString(R.string.no), dropConfirmListener);
			}
			confirmDialog.show();
		} catch (Exception ex) {
			ThrowableExtension.printStackTrace(ex);
		}
	}

	private void startCoReqCheck() {
		alertShown = EnrollmentTasks.shouldShowAlert(currentClass);
		String relClassCount = currentClass.getString((Object) "relatedCount");
		boolean twoCoReqFlag = false;
		// A relatedCount above 1 blocks the action. An empty or non-numeric count is treated as no
		// restriction.
		if (!StringUtils.isEmpty(relClassCount)) {
			try {
				if (Integer.parseInt(relClassCount) > 1) {
					twoCoReqFlag = true;
				}
			} catch (NumberFormatException e) {
			}
		}

		if (twoCoReqFlag) {
			showMessageDialog(getString(R.string.two_coreq_restriction_msg));

		} else if (alertShown && EnrollmentTasks.needsConfirmation(currentClass)) {

			confirmDialog = DialogFactory.createConfirmDialog(this, currentClass.getDisplayName() + " "
					+ getString(R.string.waiting_confirmation_msg) + "?", getString(R.string.yes),
					getString(R.string.no), enrollConfirmListener);
			confirmDialog.show();

		} else {
			// alertShown is reset here so the direct enroll path runs with no pending confirmation
			// alert.
			alertShown = false;
			enrollWithCoReq();
		}
	}

	private void enrollWithCoReq() {
		try {
			if (currentClass != null) {
				boolean request = false;
				boolean related = false;
				boolean course = false;
				boolean classesAutoEnroll = false;
				String hasRelatedEnroll = currentClass.getString((Object) "hasRelatedEnrollClasses");
				String autoEnrollEnabled = currentClass.getString((Object) "autoEnrollEnabled");

				// The flags are taken from the class itself only when relatedClassNo is set and
				// either autoEnrollEnabled is non-empty or hasRelatedEnroll is empty. In every
				// other case they come from classAutoEnrollList.
				if (!StringUtils.isEmpty(currentClass.getString((Object) "relatedClassNo"))
						&& (!StringUtils.isEmpty(autoEnrollEnabled)
								|| StringUtils.isEmpty(hasRelatedEnroll))) {
					// related class: use its auto enroll and related enroll flags
					if (autoEnrollEnabled.contains("Y"))
						course = true;
					else if (hasRelatedEnroll.contains("Y"))
						related = true;
				} else {
					// collect the record types of the class auto enroll list
					String listAttrName = "classAutoEnrollList";
					// Record types match case-insensitively, and a later entry never clears a flag
					// set by an earlier one. Null entries and entries with an empty type are
					// skipped.
					Object[] list = currentClass.getArray(listAttrName);
					if (list != null) {
						for (int i = 0; i < list.length; i++) {
							Hashtable hashtable = (Hashtable) list[i];
							String recordType = null;
							if (hashtable != null) {
								recordType = (String) hashtable.get("recordType");
								if (StringUtils.isEmpty(recordType))
									continue;
								if (recordType.equalsIgnoreCase("AUTO"))
									course = true;
								else if (recordType.equalsIgnoreCase("COURSE"))
									request = true;
								else if (recordType.equalsIgnoreCase("CLASS"))
									classesAutoEnroll = true;
								else if (recordType.equalsIgnoreCase("RELATED"))
									related = true;
							}
						}
					}
				}

				// With no flag set the class is enrolled directly. Any flag routes the user
				// through the co-requisite screen instead.
				if (!request && !classesAutoEnroll && !related && !course) {
					// If course doesn't have corequisites then
					// just enroll into the class
					AppState.pendingClass = new ClassRecord(currentClass.getData());
					new EnrollmentSwapTask(this, confirmDialog, academicCareer,
							currentClass, alertShown).executeOnExecutor(
							BaseTask.THREAD_POOL_EXECUTOR, (Void) null);
				} else {

					// The pending class is copied in both branches, so the co-requisite screen and
					// the enroll task see the same snapshot.
					AppState.pendingClass = new ClassRecord(currentClass.getData());
					// for the second time around free up
					TabletCoReqClassesScreen.clearState();
					Intent tabletCoReqClassesScreen = new Intent(this,
							TabletCoReqClassesScreen.class);
					// Mode "A" marks the enroll flow for the co-requisite screen, and "SW" marks
					// the swap flow.
					tabletCoReqClassesScreen.putExtra("com.dub.app.class.enroll",
							"A");
					if (!related && !course) {
						// no related or auto enrollment: show all corequisites
						tabletCoReqClassesScreen.putExtra(
								"com.dub.app.banner_title",
								getString(R.string.enrollment_add_course));
						tabletCoReqClassesScreen.putExtra(
								"com.dub.app.banner_secondtitle",
								getString(R.string.enroll_top_msg_all_corequisites));
						tabletCoReqClassesScreen.putExtra(
								"com.dub.app.banner_thirdtitle",
								getString(R.string.coreq_search_result_statement));
					} else {
						// related or auto enrollment: show the course
						// components
						tabletCoReqClassesScreen.putExtra(
								"com.dub.app.banner_title",
								getString(R.string.enrollment_add_course));
						tabletCoReqClassesScreen
								.putExtra(
										"com.dub.app.banner_secondtitle",
										getString(R.string.enroll_top_msg_course_mcomponents));
						tabletCoReqClassesScreen.putExtra(
								"com.dub.app.banner_thirdtitle",
								getString(R.string.enroll_low_msg_course_mcomponents));
					}

					if (!StringUtils.isEmpty(termCode))
						tabletCoReqClassesScreen.putExtra("com.dub.app.class.termNo",
								termCode);
					tabletCoReqClassesScreen.putExtra("track", "CoRequisite");
					startActivityForResult(tabletCoReqClassesScreen, 2013);
					EventTracker.getInstance()
							.trackEventName("CoRequisite");
				}
			}
		} catch (Exception ex) {
			ThrowableExtension.printStackTrace(ex);
		}
	}

	private void checkSwapRestrictions() {

		alertShown = EnrollmentTasks.shouldShowAlert(currentClass);
		String relClassCount = currentClass.getString((Object) "relatedCount");
		boolean twoCoReqFlag = false;
		if (!StringUtils.isEmpty(relClassCount)) {
			try {
				if (Integer.parseInt(relClassCount) > 1) {
					twoCoReqFlag = true;
				}
			} catch (NumberFormatException e) {
			}
		}

		if (twoCoReqFlag) {
			showMessageDialog(getString(R.string.two_coreq_restriction_msg));

		} else if (alertShown && EnrollmentTasks.needsConfirmation(currentClass)) {

			confirmDialog = DialogFactory.createConfirmDialog(this, currentClass.getDisplayName() + " "
					+ getString(R.string.waiting_confirmation_msg) + "?", getString(R.string.yes),
					getString(R.string.no), swapConfirmListener);
			confirmDialog.show();

		} else {
			startSwapFlow();

		}

	}

	private void startSwapFlow() {
		try {
			if (currentClass != null) {
				boolean request = false;
				boolean related = false;
				boolean course = false;
				boolean classesAutoEnroll = false;
				// The swap copy is stored globally before the flags are read, and the flags are
				// then read from that copy.
				AppState.currentSwapClass = new ClassRecord(currentClass.getData());
				String hasRelatedEnroll = AppState.currentSwapClass.getString((Object) "hasRelatedEnrollClasses");
				String autoEnrollEnabled = AppState.currentSwapClass.getString((Object) "autoEnrollEnabled");

				if (!StringUtils.isEmpty(AppState.currentSwapClass.getString((Object) "relatedClassNo"))
						&& (!StringUtils.isEmpty(autoEnrollEnabled)
								|| StringUtils.isEmpty(hasRelatedEnroll))) {
					// related class: use its auto enroll and related enroll flags
					if (autoEnrollEnabled.contains("Y"))
						course = true;
					else if (hasRelatedEnroll.contains("Y"))
						related = true;
				} else {
					// collect the record types of the class auto enroll list
					String listAttrName = "classAutoEnrollList";
					Object[] list = AppState.currentSwapClass.getArray(listAttrName);
					if (list != null) {
						for (int i = 0; i < list.length; i++) {
							Hashtable hashtable = (Hashtable) list[i];
							String recordType = null;
							if (hashtable != null) {
								recordType = (String) hashtable.get("recordType");
								if (StringUtils.isEmpty(recordType))
									continue;
								if (recordType.equalsIgnoreCase("AUTO"))
									course = true;
								else if (recordType.equalsIgnoreCase("COURSE"))
									request = true;
								else if (recordType.equalsIgnoreCase("CLASS"))
									classesAutoEnroll = true;
								else if (recordType.equalsIgnoreCase("RELATED"))
									related = true;
							}
						}
					}
				}

				// Without co-requisites the swap goes straight to the summary screen under request
				// code 2113.
				if (!request && !classesAutoEnroll && !related && !course) {
					// If course doesn't have corequisites then launch the
					// swap summary page

					Intent swapScreen = new Intent(this, SwapScreen.class);
					swapScreen.putExtra("track", "Swap Summary");
					startActivityForResult(swapScreen, 2113);

				} else {

					// For the second time around free up the search command
					// state.
					TabletCoReqClassesScreen.clearState();

					Intent tabletCoReqClassesScreen = new Intent(this,
							TabletCoReqClassesScreen.class);
					tabletCoReqClassesScreen.putExtra("com.dub.app.class.enroll",
							"SW");
					if (!related && !course) {
						// no related or auto enrollment: show all corequisites
						tabletCoReqClassesScreen.putExtra(
								"com.dub.app.banner_title",
								getString(R.string.enrollment_add_course));
						tabletCoReqClassesScreen.putExtra(
								"com.dub.app.banner_secondtitle",
								getString(R.string.enroll_top_msg_all_corequisites));
						tabletCoReqClassesScreen.putExtra(
								"com.dub.app.banner_thirdtitle",
								getString(R.string.coreq_search_result_statement));
					} else {
						// related or auto enrollment: show the course
						// components
						tabletCoReqClassesScreen.putExtra(
								"com.dub.app.banner_title",
								getString(R.string.enrollment_add_course));
						tabletCoReqClassesScreen
								.putExtra(
										"com.dub.app.banner_secondtitle",
										getString(R.string.enroll_top_msg_course_mcomponents));
						tabletCoReqClassesScreen.putExtra(
								"com.dub.app.banner_thirdtitle",
								getString(R.string.enroll_low_msg_course_mcomponents));
					}

					if (!StringUtils.isEmpty(termCode))
						tabletCoReqClassesScreen.putExtra(
								"com.dub.app.class.termNo", termCode);
					tabletCoReqClassesScreen.putExtra("track", "CoRequisite");

					// This uses the same request code 2013 as the enroll path. Only the "SW" mode
					// extra differs.
					startActivityForResult(tabletCoReqClassesScreen, 2013);
					EventTracker.getInstance()
							.trackEventName("CoRequisite");

				}
			}
		} catch (Exception ex) {
			ThrowableExtension.printStackTrace(ex);
		}
	}

	private void enrollSelectedClasses() {
		try {

			// Build record numbers comma separated string
			String crseListStr = null;
			// With an empty map crseListStr stays null, the endsWith call throws, the catch logs
			// it, and no task starts.
			Iterator<Map.Entry<String, ClassRecord>> iter = selectedClasses
					.entrySet().iterator();
			ClassRecord currClassRecord = null;
			boolean showDrop = false;
			while (iter.hasNext()) {
				Map.Entry<String, ClassRecord> mEntry = (Map.Entry<String, ClassRecord>) iter
						.next();
				crseListStr = (crseListStr == null) ? mEntry.getKey()
						: crseListStr + "," + mEntry.getKey();
				// The record passed on is whichever entry iterates last. showDrop is true if any
				// selected class needs the alert.
				currClassRecord = (ClassRecord) mEntry.getValue();
				if (EnrollmentTasks.shouldShowAlert(currClassRecord))
					showDrop = true;
			}
			// Keys are joined without a trailing comma, so this trim only acts when the last key
			// itself ends with a comma.
			crseListStr = crseListStr.endsWith(",") ? crseListStr.substring(0,
					(crseListStr.length() - 1)) : crseListStr;

			// Enroll all selected classes
			new EnrollmentAddTask(this, confirmDialog, academicCareer,
					currClassRecord, crseListStr, showDrop).execute();

		} catch (Exception ex) {
			ThrowableExtension.printStackTrace(ex);
		}
	}

	private void sendSelectedClassesRequest() {
		try {

			// Build record numbers commas separated string
			String crseListStr = null;
			Iterator<Map.Entry<String, ClassRecord>> iter = selectedClasses
					.entrySet().iterator();
			ClassRecord currClassRecord = null;
			while (iter.hasNext()) {
				Map.Entry<String, ClassRecord> mEntry = (Map.Entry<String, ClassRecord>) iter
						.next();
				crseListStr = (crseListStr == null) ? mEntry.getKey()
						: crseListStr + "," + mEntry.getKey();
				currClassRecord = (ClassRecord) mEntry.getValue();
			}
			crseListStr = crseListStr.endsWith(",") ? crseListStr.substring(0,
					(crseListStr.length() - 1)) : crseListStr;

			// multiple drop request
			Enrollment enrollment = new Enrollment(currClassRecord.getData());
			new EnrollmentDropTask(this, confirmDialog, academicCareer,
					enrollment, crseListStr, null).execute();

		} catch (Exception ex) {
			ThrowableExtension.printStackTrace(ex);
		}
	}

	private void sendShoppingCartRemoveRequest() {
		try {

			// Build record numbers comma separated string
			String crseListStr = null;
			Iterator<Map.Entry<String, ClassRecord>> iter = selectedClasses
					.entrySet().iterator();
			ClassRecord currClassRecord = null;
			while (iter.hasNext()) {
				Map.Entry<String, ClassRecord> mEntry = (Map.Entry<String, ClassRecord>) iter
						.next();
				crseListStr = (crseListStr == null) ? mEntry.getKey()
						: crseListStr + "," + mEntry.getKey();
				currClassRecord = (ClassRecord) mEntry.getValue();
			}
			crseListStr = crseListStr.endsWith(",") ? crseListStr.substring(0,
					(crseListStr.length() - 1)) : crseListStr;

			// fall back to the current career when the class has none
			String career = (String) currClassRecord.get("acadCareer");
			if (StringUtils.isEmpty(career))
				career = AppState.careerInfo.getCareer();

			// multiple remove request
			new MultiShoppingCartRemoveTask(this, confirmDialog,
					academicCareer, currClassRecord, crseListStr, career)
					.execute();

		} catch (Exception ex) {
			ThrowableExtension.printStackTrace(ex);
		}
	}

	/**
	 * Returns the list offset where the last page starts, -1 when there are no records, and 0 when
	 * everything fits on one page. With pageSize 10: 25 records gives pages 2, mod 5 and returns
	 * 20; 30 records gives pages 3, mod 0 and returns 20, since the third full page starts at 20.
	 */
	private int computeScrollStep(int totalRecords) {
		int ret = 0;

		if (totalRecords > pageSize) {
			int pages = totalRecords / pageSize;
			int mod = totalRecords % pageSize;
			if (pages != 0) {
				if (mod == 0) {
					ret = pageSize * (pages - 1);
				} else {
					ret = pageSize * pages;
				}
			} else {
				ret = pageSize;
			}
		} else {
			if (totalRecords == 0) {
				ret = -1;
			} else {
				ret = 0;
			}
		}

		return ret;
	}

	private String buildResponseMessage(Hashtable response,
			String componentHeader, String def) {
		String serverMessage = componentHeader + "\n";
		try {

			HashtableList responseList = (HashtableList) response
					.get("responseMessage");

			// The result is the header followed by each non-empty message on its own line. For
			// example, header "H" with messages "a", "", "b" gives "H\na\nb\n". Any exception,
			// such as a null response or a value of another type, returns def instead.
			if (responseList != null) {
				for (int i = 0; i < responseList.size(); i++) {
					String error = (String) responseList.get(i);
					if (!StringUtils.isEmpty(error))
						serverMessage += error + "\n";
				}
			}
		} catch (Exception ex) {
			serverMessage = def;
			ThrowableExtension.printStackTrace(ex);
		}

		return serverMessage;
	}

	// ------------------------------- ACTION MENU
	// -------------------------------
	private void showActionMenu(View view) {
		this.widget = ActionMenu.create(this);
		List menuItems = new ArrayList();
		if (viewMode.equalsIgnoreCase("E")) {

			// Without a planner, drop is offered only to parents when an isParent flag exists.
			// When there is no user info or the flag is empty, drop is always offered.
			if (!hasPlanner) {
				String parentFlag = null;
				if (AppState.userInfo != null
						&& !StringUtils.isEmpty(parentFlag = AppState.userInfo
								.getString((Object) "isParent"))) {
					if (!StringUtils.isEmpty(parentFlag)) {
						if (parentFlag.equals("Y")) {
							menuItems.add(getString(R.string.drop_class_enrollment));
						}
					}
				} else
					menuItems.add(getString(R.string.drop_class_enrollment));
			} else {
				// Swap is offered only when no class or exactly one class is selected, since it
				// works on a single class.
				if (!selectedClasses.isEmpty()) {
					menuItems.add(getString(R.string.drop_class_enrollment));
					if (selectedClasses.size() == 1) {
						menuItems.add(getString(R.string.swap_class_enrollment));
					}
				} else {
					menuItems.add(getString(R.string.drop_class_enrollment));
					menuItems.add(getString(R.string.swap_class_enrollment));
				}
			}
		} else {

			if (viewMode.equalsIgnoreCase("P")) {
				menuItems.add(getString(R.string.enroll));
				if (shoppingCartEnabled)
					menuItems.add("Add To Shopping Cart");
				this.widget.setWidth(310);
			} else if (viewMode.equalsIgnoreCase("SC")) {
				menuItems.add(getString(R.string.enroll));
				menuItems.add("Remove From Shopping Cart");
				this.widget.setWidth(330);
			} else if (viewMode.equalsIgnoreCase("S")) {
				menuItems.add(getString(R.string.enroll));
				if (shoppingCartEnabled)
					menuItems.add("Add To Shopping Cart");
				this.widget.setWidth(310);
			}
		}

		// An unmatched viewMode leaves the list empty, and then the menu is not shown.
		if (menuItems.size() > 0) {
			String[] menuItemsArray = (String[]) menuItems.toArray(new String[0]);
			this.widget.setItems(menuItemsArray);
			this.widget.show(view);
		}

	}


	// ------------------------------- START BACKGROUND TASKS
	// -------------------------------
	private void openPlannerSearch(ClassSearchCriteria searchCriteria) {
		Hashtable searchParameters = new Hashtable();

		String instName = "institution";
		searchParameters.put(instName, EnrollmentScreen.getInstitution());
		if (AppState.careerInfo != null && AppState.careerInfo.getCareer() != null) {
			searchParameters.put("acadCareer", AppState.careerInfo.getCareer());
		}

		String cName = null;
		String cValue = null;

		cName = "termNo";
		// The term from the criteria wins, with the screen's termCode as the fallback.
		cValue = searchCriteria.getString((Object) "termNo");
		if (!StringUtils.isEmpty(cValue))
			searchParameters.put(cName, cValue);
		else if (!StringUtils.isEmpty(termCode)) {
			searchParameters.put(cName, termCode);
		}

		cName = "courseId";
		cValue = searchCriteria.getCourseId();
		if (!StringUtils.isEmpty(cValue))
			searchParameters.put(cName, cValue);

		cName = "catalogNo";
		cValue = searchCriteria.getCatalogNo();
		if (!StringUtils.isEmpty(cValue))
			searchParameters.put(cName, cValue);

		cName = "subject";
		cValue = searchCriteria.getSubject();
		if (!StringUtils.isEmpty(cValue))
			searchParameters.put(cName, cValue);

		cName = "classType";
		cValue = "Y";
		// classType is always sent as "Y", whatever the criteria hold.
		searchParameters.put(cName, cValue);

		// This replaces the shared search request that other screens read through AppState.
		AppState.searchRequest = new JsonDocument(new Hashtable());
		try {
			AppState.searchRequest.put("searchparameters",
					searchParameters);
		} catch (Throwable t) {
			ThrowableExtension.printStackTrace(t);
		}

		Log.e("AppDebug", " Planner Search Criteria == "
				+ AppState.searchRequest.toString());

		ConfigNode node = ConfigManager.getConfig();
		// This fallback runs after searchParameters is built, so it changes only the task argument
		// and later calls, not the termNo already put in the request.
		if (StringUtils.isEmpty(termCode)) {
			termCode = AppState.careerInfo.getTermNo();
		}

		// academicCareer now holds the config "url" value, and later tasks in this screen are
		// built with this field.
		academicCareer = node.getString("url");
		new PlannerSearchTask(this, academicCareer, termCode, true).executeOnExecutor(
				BaseTask.THREAD_POOL_EXECUTOR, (Void) null);
	}

	public class AuthCheckTask extends EnrollmentTasks.AuthBaseTask {
		public AuthCheckTask(Context context, String url, String termNo) {
			super(context, url, termNo);
		}

		protected void handleAuthResult(AuthRecord[] results) {
			// A logout is triggered only when authentication is required and no password is
			// cached.
			if ((TabletEnrollmentScreen.authRequired) && (StringUtils.isEmpty(AppCache.getInstance().get("com.dub.app.auth_password")))) {
				TabletEnrollmentScreen.this.runPendingLogout();
			}
		}

		@Override
		protected void onPostExecute(Object result) {
			// The result is expected to be an AuthRecord array. Any other type fails the cast.
			handleAuthResult((AuthRecord[]) result);
		}
	}

}
