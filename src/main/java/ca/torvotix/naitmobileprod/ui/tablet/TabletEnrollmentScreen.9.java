package ca.torvotix.naitmobileprod.ui.tablet;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import ca.torvotix.AppState;
import ca.torvotix.CommonUtil;
import ca.torvotix.naitmobileprod.R;
import ca.torvotix.naitmobileprod.ui.AbstractScreen;
import ca.torvotix.tasks.BaseTask;
import ca.torvotix.tasks.EnrollmentTasks;
import ca.torvotix.tasks.SectionsLoadTask;
import ca.torvotix.widgets.DialogFactory;

import com.platform.core.data.cache.AppCache;
import com.c.a.model.ApiResponse;
import com.c.a.model.ResultData;
import com.campus.sdk.model.attribute.ClassAttribute;
import com.campus.sdk.model.course.CourseClass;
import com.campus.sdk.model.enrolled.EnrolledClass;
import com.campus.sdk.model.group.EnrollmentGroup;
import com.campus.sdk.model.planner.PlannedClass;
import com.platform.core.util.StringUtils;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

/**
 * Most state here is static, so it is shared by every instance of this screen and outlives any one
 * of them.
 */
public class TabletEnrollmentScreen extends AbstractScreen implements DialogInterface.OnDismissListener, View.OnClickListener, View.OnLongClickListener, AdapterView.OnItemClickListener
{
	private static boolean authRequired;
	private static Dialog confirmDialog;
	public static Dialog loadingDialog;
	private static boolean alertShown;
	private static boolean coursesLoaded;
	private static boolean clearOnLoad;
	private List<CourseClass> allCourses;
	/**
	 * This map is public and static, and the drop task clears it on a successful drop.
	 */
	public static Map<String, CourseClass> selectedClasses;
	private int pageIndex;
	private DialogInterface.OnClickListener emptyClickListener;
	protected static Object lock = new Object();
	private static long startTime = StringUtils.now();
	private String termCode;
	private String academicCareer;
	private TextView headerText;
	private CourseClass selectedClass;
	private String viewMode;
	private LinearLayout classListContainer;
	private LinearLayout emptyContainer;
	private ClassesAdapter classesAdapter;
	private ListView enrollmentList;
	private BaseAdapter enrolledAdapter;
	private BaseAdapter planAdapter;
	private BaseAdapter shoppingCartAdapter;
	private BaseAdapter searchAdapter;
	private TextView statusText;
	private boolean hasPlanner;
	private boolean loadingMore;

	public class AuthCheckTask extends EnrollmentTasks.AuthBaseTask
	{
		public AuthCheckTask(final Context context, final String s, final String s2) {
			super(context, s, s2);
		}

		/**
		 * The auth groups are not used. Only the auth-required and empty-password check decides
		 * whether to log out.
		 */
		protected void handleAuthResult(final EnrollmentGroup[] enrollmentGroups) {
			if (TabletEnrollmentScreen.authRequired && StringUtils.isEmpty(AppCache.getInstance().get("com.dub.app.auth_password"))) {
				TabletEnrollmentScreen.this.runPendingLogout();
			}
		}

		@Override
		protected void onPostExecute(final Object o) {
			this.handleAuthResult((EnrollmentGroup[])o);
		}
	}

	private static class AddToCartTask extends EnrollmentTasks.AddCartTask
	{
		private TabletEnrollmentScreen screen;
		CourseClass attribute;
		private Dialog progressDialog;

		/**
		 * The course id, session code and class number all come from attribute, so attribute must
		 * not be null.
		 */
		public AddToCartTask(final TabletEnrollmentScreen thescreen, final Dialog progressDialog, final String s, final CourseClass attribute, final String s2) {
			super((Context)thescreen, s, attribute.getCourseId(), attribute.getSessionCode(), attribute.getClassNumber(), s2);
			this.screen = thescreen;
			this.attribute = attribute;
			this.progressDialog = progressDialog;
		}

		/**
		 * The progress dialog is closed before the auth check, so it is not left on screen when
		 * the logout runs.
		 */
		protected void onAddToCartResponse(final ApiResponse apResponse) {
			if (this.progressDialog.isShowing()) {
				this.progressDialog.dismiss();
			}
			this.progressDialog = null;
			// While auth is required and the cached password entry is empty, the result is dropped
			// and the pending logout runs instead.
			if (TabletEnrollmentScreen.authRequired && StringUtils.isEmpty(AppCache.getInstance().get("com.dub.app.auth_password"))) {
				this.screen.runPendingLogout();
				return;
			}
			if (apResponse == null) {
				Toast.makeText((Context)this.screen, (CharSequence)this.screen.getResources().getString(R.string.msg_network), 0).show();
				return;
			}
			final Hashtable hashtable = (Hashtable)apResponse.get("status");
			if (hashtable != null) {
				final String s = (String)hashtable.get("responseCode");
				final String s2 = (String)hashtable.get("responseMessage");
				// A response code of "0" means success. Any other code shows the server message,
				// and a response with no status table shows nothing.
				if (s.equalsIgnoreCase("0")) {
					this.screen.startWaitlistCheck();
					this.screen.showActionResult("addsc", false);
					return;
				}
				// Messages naming RELATE_CLASS_NBR or CLASS_NBR2 get the fixed
				// two_coreq_restriction_msg text instead of the raw server message.
				if (!s2.contains("RELATE_CLASS_NBR") && !s2.contains("CLASS_NBR2")) {
					this.screen.showMessageDialog(this.screen.getString(R.string.add_error_msg) + " " + this.attribute.getDisplayName() + " : " + s2);
					return;
				}
				this.screen.showMessageDialog(this.screen.getString(R.string.two_coreq_restriction_msg));
			}
		}

		@Override
		protected void onPostExecute(final Object o) {
			this.onAddToCartResponse((ApiResponse)o);
		}

		@Override
		protected void onPreExecute() {
			// The progress text is the resource string, then the class name, then a fixed English
			// suffix.
			final String s = this.screen.getString(R.string.enrollment_adding_shoppingcart_msg) + " " + this.attribute.getDisplayName() + " to Shopping Cart";
			this.progressDialog = DialogFactory.createProgressDialog((Context)this.screen, this.screen.getString(R.string.please_wait), s);
			this.progressDialog.show();
		}
	}

	private static class DropEnrollmentTask extends EnrollmentTasks.DropTask
	{
		private TabletEnrollmentScreen screen;
		private EnrolledClass enrollment;
		private Dialog progressDialog;

		public DropEnrollmentTask(final TabletEnrollmentScreen thescreen, final Dialog progressDialog, final String s, final EnrolledClass enrollment, final CourseClass attribute) {
			// attribute may be null, and then no second class number is passed to the drop.
			super((Context)thescreen, s, enrollment.getCourseId(), enrollment.getSessionCode(), enrollment.getClassNumber(), (attribute == null) ? null : attribute.getClassNumber());
			this.screen = thescreen;
			this.enrollment = enrollment;
			this.progressDialog = progressDialog;
		}

		protected void onDropEnrollmentResult(final ApiResponse apResponse) {
			if (this.progressDialog.isShowing()) {
				this.progressDialog.dismiss();
			}
			this.progressDialog = null;
			if (TabletEnrollmentScreen.authRequired && StringUtils.isEmpty(AppCache.getInstance().get("com.dub.app.auth_password"))) {
				this.screen.runPendingLogout();
				return;
			}
			if (apResponse == null) {
				Toast.makeText((Context)this.screen, (CharSequence)this.screen.getResources().getString(R.string.msg_network), 0).show();
				return;
			}
			final Hashtable hashtable = (Hashtable)apResponse.get("status");
			if (hashtable != null) {
				final String s = (String)hashtable.get("responseCode");
				final String s2 = (String)hashtable.get("responseMessage");
				if (s.equalsIgnoreCase("0")) {
					// After a successful drop, the single selection and the shared selectedClasses
					// map are both cleared, so neither still points at the dropped class.
					this.screen.selectedClass = null;
					TabletEnrollmentScreen.selectedClasses.clear();
					this.screen.showActionResult("drop", false);
					return;
				}
				this.screen.showMessageDialog(this.screen.getString(R.string.drop_error_msg) + " " + this.enrollment.getDisplayName() + " : " + s2);
			}
		}

		@Override
		protected void onPostExecute(final Object o) {
			this.onDropEnrollmentResult((ApiResponse)o);
		}

		@Override
		protected void onPreExecute() {
			this.progressDialog = DialogFactory.createProgressDialog((Context)this.screen, this.screen.getString(R.string.please_wait), this.screen.getString(R.string.enrollment_dropping_msg) + " " + this.enrollment.getDisplayName());
			this.progressDialog.show();
		}
	}
	private static class ShoppingCartLoadTask extends EnrollmentTasks.ShoppingCartTask
	{
		private String termCode;
		private String sectionNumber;
		private TabletEnrollmentScreen screen;
		private CourseClass attribute;
		private Dialog progressDialog;

		public ShoppingCartLoadTask(final TabletEnrollmentScreen thescreen, final Dialog progressDialog, final String map, final CourseClass attribute, final String s) {
			super((Context)thescreen, map, attribute.getCourseId(), attribute.getSessionCode(), attribute.getClassNumber(), s);
			this.termCode = map;
			this.sectionNumber = s;
			this.screen = thescreen;
			this.attribute = attribute;
			this.progressDialog = progressDialog;
		}

		/**
		 * No progress dialog is handled here. A null response or a nonzero code ends the task
		 * without any message to the user.
		 */
		protected void onShoppingCartLoaded(final ApiResponse apResponse) {
			if (TabletEnrollmentScreen.authRequired && StringUtils.isEmpty(AppCache.getInstance().get("com.dub.app.auth_password"))) {
				this.screen.runPendingLogout();
				return;
			}
			if (apResponse != null) {
				final Hashtable hashtable = (Hashtable)apResponse.get("status");
				if (hashtable != null) {
					final String s = (String)hashtable.get("responseCode");
					final String s2 = (String)hashtable.get("responseMessage");
					if (s.equalsIgnoreCase("0")) {
						this.screen.startWaitlistCheck();
					}
				}
			}
		}

		@Override
		protected void onPostExecute(final Object o) {
			this.onShoppingCartLoaded((ApiResponse)o);
		}
	}

	private static class EnrollCourseTask extends EnrollmentTasks.EnrollTask
	{
		private TabletEnrollmentScreen screen;
		CourseClass attribute;
		private Dialog progressDialog;

		public EnrollCourseTask(final TabletEnrollmentScreen thescreen, final Dialog progressDialog, final String s, final CourseClass attribute, final boolean b) {
			super((Context)thescreen, s, attribute.getCourseId(), attribute.getSessionCode(), attribute.getClassNumber(), b, null);
			this.screen = thescreen;
			this.attribute = attribute;
			this.progressDialog = progressDialog;
		}

		protected void onEnrollCourseResponse(final ApiResponse apResponse) {
			if (this.progressDialog.isShowing()) {
				this.progressDialog.dismiss();
			}
			this.progressDialog = null;
			if (TabletEnrollmentScreen.authRequired && StringUtils.isEmpty(AppCache.getInstance().get("com.dub.app.auth_password"))) {
				this.screen.runPendingLogout();
				return;
			}
			if (apResponse == null) {
				Toast.makeText((Context)this.screen, (CharSequence)this.screen.getResources().getString(R.string.msg_network), 0).show();
				return;
			}
			final Hashtable hashtable = (Hashtable)apResponse.get("status");
			if (hashtable != null) {
				final String s = (String)hashtable.get("responseCode");
				final String s2 = (String)hashtable.get("responseMessage");
				// Code 201 means the class was added to the waitlist
				final boolean b = s.equalsIgnoreCase("201");
				// Codes "0" and "201" are both handled as success. b tells showActionResult
				// whether the class went to the waitlist.
				if (s.equalsIgnoreCase("0") || b) {
					this.screen.startEnrollCheck();
					this.screen.showActionResult("add", b);
					return;
				}
				this.screen.showMessageDialog(this.screen.getString(R.string.add_error_msg) + " " + this.attribute.getDisplayName() + " : " + s2);
			}
		}

		@Override
		protected void onPostExecute(final Object o) {
			this.onEnrollCourseResponse((ApiResponse)o);
		}

		@Override
		protected void onPreExecute() {
			final String s = this.screen.getString(R.string.enrollment_adding_msg) + " " + this.attribute.getDisplayName();
			String s2;
			// Once alertShown is set, the progress text switches to the waitlist wording.
			if (TabletEnrollmentScreen.alertShown) {
				s2 = this.screen.getString(R.string.waiting_adding_msg) + " " + this.attribute.getDisplayName() + " waitlist";
			}
			else {
				s2 = s;
			}
			this.progressDialog = DialogFactory.createProgressDialog((Context)this.screen, this.screen.getString(R.string.please_wait), s2);
			this.progressDialog.show();
		}
	}
	private static class ClassSearchTask extends EnrollmentTasks.ClassSearchBaseTask
	{
		private static Dialog alertDialog;
		private TabletEnrollmentScreen screen;
		private boolean includeAll;

		public ClassSearchTask(final TabletEnrollmentScreen thescreen, final String s, final String s2, final boolean b) {
			// This task always requests page 1. Paging goes through ClassSearchPageTask.
			super((Context)thescreen, s, b, 1);
			this.screen = thescreen;
			this.includeAll = b;
		}

		protected void onSearchLoaded(final List<CourseClass> list) {
			if (!this.screen.isFinishing()) {
				this.screen.setProgressVisible(false);
				if (TabletEnrollmentScreen.authRequired && StringUtils.isEmpty(AppCache.getInstance().get("com.dub.app.auth_password"))) {
					this.screen.runPendingLogout();
					return;
				}
				// A null or empty result leaves the adapter empty, because onPreExecute already
				// cleared it.
				if (list != null && list.size() > 0) {
					this.screen.classesAdapter.addCourses((CourseClass[])list.toArray(new CourseClass[0]));
				}
			}
		}

		@Override
		protected void onPostExecute(final Object o) {
			this.onSearchLoaded((List<CourseClass>)o);
		}

		@Override
		protected void onPreExecute() {
			this.screen.setProgressVisible(true);
			this.screen.classesAdapter.clear();
		}

		@Override
		protected void onProgressUpdate(final Object... array) {
			// A null progress value signals a load failure. The dialog field is static, so while
			// one failure alert is showing, no other instance of this task opens a second one.
			if (array == null && !this.screen.isFinishing() && (ClassSearchTask.alertDialog == null || !ClassSearchTask.alertDialog.isShowing())) {
				ClassSearchTask.alertDialog = DialogFactory.createAlertDialog((Context)this.screen, this.screen.getString(R.string.unable_class_msg), this.screen.getString(R.string.close), (DialogInterface.OnClickListener)null, (DialogInterface.OnClickListener)null);
				ClassSearchTask.alertDialog.setOnDismissListener((DialogInterface.OnDismissListener)this.screen);
				ClassSearchTask.alertDialog.show();
			}
		}
	}

	private static class ClassSearchPageTask extends EnrollmentTasks.ClassSearchBaseTask
	{
		private static Dialog alertDialog;
		private int pageNumber;
		private TabletEnrollmentScreen screen;
		private boolean includeAll;

		public ClassSearchPageTask(final TabletEnrollmentScreen thescreen, final String s, final String s2, final boolean b, final int pageNumber) {
			super((Context)thescreen, s, b, pageNumber);

			this.pageNumber = 1;
			this.screen = thescreen;
			this.includeAll = b;
			this.pageNumber = pageNumber;
		}

		protected void onPageLoaded(final List<CourseClass> list) {
			if (!this.screen.isFinishing()) {
				// Later pages show only the footer spinner. Page 1 uses the modal progress dialog
				// held in the static alertDialog. It is dismissed here, before the results are
				// checked, so it closes on the logout, empty and success paths alike.
				if (this.pageNumber > 1) {
					this.screen.setFooterVisible(false);
				}
				else {
					if (ClassSearchPageTask.alertDialog != null && ClassSearchPageTask.alertDialog.isShowing()) {
						ClassSearchPageTask.alertDialog.dismiss();
					}
					ClassSearchPageTask.alertDialog = null;
				}
				if (TabletEnrollmentScreen.authRequired && StringUtils.isEmpty(AppCache.getInstance().get("com.dub.app.auth_password"))) {
					this.screen.runPendingLogout();
				}
				else if (list != null && list.size() > 0) {
					int index = 0;
					final int maxResults = CommonUtil.getMaxResults();
					if (this.pageNumber == 1) {
						// pageIndex takes the total count reported with the first page only.
						this.screen.pageIndex = this.totalCount;
					}
					// Later pages are appended until the configured maximum is reached
					if (this.pageNumber > 1) {
						for (final CourseClass course : list) {
							// The size is checked before each add, so later pages never push
							// allCourses past maxResults. With maxResults 100, 90 courses held and
							// a 25-item page, only 10 are added. The first page replaces the list
							// below without this cap.
							if (this.screen.allCourses.size() >= maxResults) {
								break;
							}
							this.screen.allCourses.add(course);
						}
					}
					else {
						// The first page replaces the list with a copy, so later appends do not
						// touch the list the task returned.
						this.screen.allCourses = new ArrayList<CourseClass>(list);
					}
					this.screen.searchAdapter.notifyDataSetChanged();
					if (this.pageNumber > 1) {
						// computeScrollStep returns -1 when there is no position to scroll to, and
						// then the first course is selected. Otherwise the list scrolls to n and
						// that same course becomes the selection, so n must be a valid index into
						// allCourses.
						final int n = index = this.screen.computeScrollStep(this.screen.allCourses.size());
						if (-1 != n && this.screen.enrollmentList != null) {
							this.screen.enrollmentList.setSelection(n);
						}
						else {
							index = 0;
						}
					}
					this.screen.selectedClass = this.screen.allCourses.get(index);
					this.screen.loadClassDetail(this.screen.allCourses.get(index));
					// The too-many-results warning is shown for the first page only, so paging
					// further does not repeat it. It reuses the static alertDialog slot that the
					// progress dialog has just released.
					if (this.totalCount >= 50 && this.pageNumber == 1) {
						ClassSearchPageTask.alertDialog = DialogFactory.createAlertDialog((Context)this.screen, this.screen.getString(R.string.msg_too_many_search_result), this.screen.getString(R.string.close), (DialogInterface.OnClickListener)null, (DialogInterface.OnClickListener)null);
						ClassSearchPageTask.alertDialog.show();
					}
				}
				else {
					// An empty or null result shows the no-results dialog, using the screen's
					// emptyClickListener.
					TabletEnrollmentScreen.confirmDialog = DialogFactory.createAlertDialog((Context)this.screen, this.screen.getString(R.string.msg_enrollment_course_no_results), this.screen.getString(R.string.close), (DialogInterface.OnClickListener)null, this.screen.emptyClickListener);
					TabletEnrollmentScreen.confirmDialog.show();
				}
				// This is reset on every path once the screen is not finishing, including the
				// logout path, which does not return early.
				this.screen.loadingMore = false;
			}
		}

		@Override
		protected void onPostExecute(final Object o) {
			this.onPageLoaded((List<CourseClass>)o);
		}

		@Override
		protected void onPreExecute() {
			// Later pages keep the existing list and only show the footer. Page 1 empties
			// allCourses and refreshes the adapter, so old results are gone while the modal dialog
			// is up.
			if (this.pageNumber > 1) {
				this.screen.setFooterVisible(true);
				return;
			}
			ClassSearchPageTask.alertDialog = DialogFactory.createProgressDialog((Context)this.screen, this.screen.getString(R.string.please_wait), this.screen.getString(R.string.msg_enrollment_course_search));
			ClassSearchPageTask.alertDialog.show();
			// The user cannot dismiss the search progress dialog. It is closed only in
			// onPageLoaded.
			ClassSearchPageTask.alertDialog.setCancelable(false);
			this.screen.allCourses.clear();
			this.screen.searchAdapter.notifyDataSetChanged();
		}

		@Override
		protected void onProgressUpdate(final Object... array) {
			if (array == null && !this.screen.isFinishing() && (ClassSearchPageTask.alertDialog == null || !ClassSearchPageTask.alertDialog.isShowing())) {
				ClassSearchPageTask.alertDialog = DialogFactory.createAlertDialog((Context)this.screen, this.screen.getString(R.string.unable_class_msg), this.screen.getString(R.string.close), (DialogInterface.OnClickListener)null, (DialogInterface.OnClickListener)null);
				ClassSearchPageTask.alertDialog.setOnDismissListener((DialogInterface.OnDismissListener)this.screen);
				ClassSearchPageTask.alertDialog.show();
			}
		}
	}
	private static class CartRefreshTask extends EnrollmentTasks.ClassListTask
	{
		private static Dialog alertDialog;
		private String mode;
		private TabletEnrollmentScreen screen;
		private boolean includeAll;

		public CartRefreshTask(final TabletEnrollmentScreen thescreen, final String s, final String s2, final boolean b) {
			super(thescreen, s, s2, b);
			this.mode = "";
			this.screen = thescreen;
			this.includeAll = b;
			// The mode is captured once here, so a later change to viewMode does not affect which
			// branches this task's callbacks take.
			this.mode = this.screen.viewMode;
		}

		protected void onCartLoaded(final List<CourseClass> list) {
			if (!this.screen.isFinishing()) {
				if (this.mode.equalsIgnoreCase("SC")) {
					this.screen.setProgressVisible(false);
				}
				if (TabletEnrollmentScreen.authRequired && StringUtils.isEmpty(AppCache.getInstance().get("com.dub.app.auth_password"))) {
					this.screen.runPendingLogout();
					return;
				}
				if (list != null && list.size() > 0) {
					// The cart is replaced only when the result is non-empty. onPreExecute has
					// already cleared it, so a null or empty result leaves the cart empty.
					AppState.shoppingCartClasses = new ArrayList<CourseClass>(list);
				}
				this.screen.shoppingCartAdapter.notifyDataSetChanged();
				// In mode E, the class load continues. In mode SC, enrollments are reloaded and
				// the cart is shown.
				if (this.mode.equalsIgnoreCase("E")) {
					this.screen.startClassesLoad();
					return;
				}
				if (this.mode.equalsIgnoreCase("SC")) {
					new EnrollmentReloadTask(this.screen, this.screen.academicCareer, this.screen.termCode, true).executeOnExecutor(BaseTask.THREAD_POOL_EXECUTOR, (Void)null);
					this.screen.showShoppingCart();
				}
			}
		}

		@Override
		protected void onPostExecute(final Object o) {
			this.onCartLoaded((List<CourseClass>)o);
		}

		@Override
		protected void onPreExecute() {
			// The shared cart list is cleared before every fetch, whatever the mode.
			AppState.shoppingCartClasses.clear();
			if (this.mode.equalsIgnoreCase("SC")) {
				this.screen.emptyContainer.setVisibility(View.GONE);
				this.screen.classListContainer.setVisibility(View.GONE);
				this.screen.setProgressVisible(true);
			}
		}

		@Override
		protected void onProgressUpdate(final Object... array) {
			if (array == null && !this.screen.isFinishing() && (CartRefreshTask.alertDialog == null || !CartRefreshTask.alertDialog.isShowing())) {
				CartRefreshTask.alertDialog = DialogFactory.createAlertDialog((Context)this.screen, this.screen.getString(R.string.unable_class_msg), this.screen.getString(R.string.close), (DialogInterface.OnClickListener)null, (DialogInterface.OnClickListener)null);
				CartRefreshTask.alertDialog.setOnDismissListener((DialogInterface.OnDismissListener)this.screen);
				CartRefreshTask.alertDialog.show();
			}
		}
	}

	private static class ClassSectionsTask extends EnrollmentTasks.SectionsBaseTask
	{
		private static Dialog alertDialog;
		private String mode;
		private TabletEnrollmentScreen screen;
		private boolean includeAll;

		public ClassSectionsTask(final TabletEnrollmentScreen thescreen, final String s, final String s2, final String s3, final String s4, final boolean b) {
			super(thescreen, s, s2, s3, s4, b);
			this.mode = "";
			this.screen = thescreen;
			this.includeAll = b;
			this.mode = this.screen.viewMode;
		}
		protected void onClassesLoaded(final PlannedClass[] array) {
			if (!this.screen.isFinishing()) {
				if (this.mode.equalsIgnoreCase("P")) {
					this.screen.setProgressVisible(false);
				}
				if (TabletEnrollmentScreen.authRequired && StringUtils.isEmpty(AppCache.getInstance().get("com.dub.app.auth_password"))) {
					this.screen.runPendingLogout();
					return;
				}
				if (array != null && array.length > 0) {
					// Planned classes are appended to the shared list. onPreExecute clears it
					// first, so a rerun does not duplicate entries.
					for (int i = 0; i < array.length; ++i) {
						final PlannedClass section = array[i];
						AppState.plannedClasses.add(section);
					}
				}
				this.screen.planAdapter.notifyDataSetChanged();
				// In mode E, the waitlist load continues. In mode P, enrollments are reloaded and
				// the planner view is shown.
				if (this.mode.equalsIgnoreCase("E")) {
					this.screen.startWaitlistLoad();
					return;
				}
				if (this.mode.equalsIgnoreCase("P")) {
					new EnrollmentReloadTask(this.screen, this.screen.academicCareer, this.screen.termCode, true).executeOnExecutor(BaseTask.THREAD_POOL_EXECUTOR, (Void)null);
					this.screen.showPlannerView();
				}
			}
		}

		@Override
		protected void onPostExecute(final Object o) {
			this.onClassesLoaded((PlannedClass[])o);
		}

		@Override
		protected void onPreExecute() {
			AppState.plannedClasses.clear();
			if (this.mode.equalsIgnoreCase("P")) {
				this.screen.setProgressVisible(true);
			}
		}

		@Override
		protected void onProgressUpdate(final Object... array) {
			if (array == null && !this.screen.isFinishing() && (ClassSectionsTask.alertDialog == null || !ClassSectionsTask.alertDialog.isShowing())) {
				ClassSectionsTask.alertDialog = DialogFactory.createAlertDialog((Context)this.screen, this.screen.getString(R.string.unable_enrollment_course_msg), this.screen.getString(R.string.close), (DialogInterface.OnClickListener)null, (DialogInterface.OnClickListener)null);
				ClassSectionsTask.alertDialog.setOnDismissListener((DialogInterface.OnDismissListener)this.screen);
				ClassSectionsTask.alertDialog.show();
			}
		}
	}

	private static class EnrollmentReloadTask extends EnrollmentTasks
	{
		private Dialog unableDialog;
		private TabletEnrollmentScreen screen;
		private boolean refresh;

		public EnrollmentReloadTask(final TabletEnrollmentScreen thescreen, final String s, final String s2, final boolean b) {
			super((Context)thescreen, s, s2, b);
			this.screen = thescreen;
			this.refresh = b;
		}

		protected void onEnrollmentsLoaded(final List<EnrolledClass> list) {
			if (!this.screen.isFinishing()) {
				// The adapter is refreshed before the auth check, so the list reflects the cleared
				// enrollments even when a logout follows.
				this.screen.enrolledAdapter.notifyDataSetChanged();
				if (TabletEnrollmentScreen.authRequired && StringUtils.isEmpty(AppCache.getInstance().get("com.dub.app.auth_password"))) {
					this.screen.runPendingLogout();
					return;
				}
				// viewMode is read when the callback runs, not when the task was built, so it
				// follows the screen's current mode. The mode chains stop after three tasks. In
				// mode P, ClassSectionsTask starts this task, which starts CartRefreshTask, and
				// that stops because P matches none of its branches. In mode SC, CartRefreshTask
				// starts this task, which starts ClassSectionsTask only when hasPlanner is set.
				if (this.screen.viewMode.equalsIgnoreCase("P")) {
					new CartRefreshTask(this.screen, this.screen.academicCareer, this.screen.termCode, true).executeOnExecutor(BaseTask.THREAD_POOL_EXECUTOR, (Void)null);
					return;
				}
				if (this.screen.viewMode.equalsIgnoreCase("SC") && this.screen.hasPlanner) {
					new ClassSectionsTask(this.screen, this.screen.academicCareer, TabletEnrollmentScreen.getEnrollmentInstitution(), AppState.currentStudent.getId(), this.screen.termCode, true).executeOnExecutor(BaseTask.THREAD_POOL_EXECUTOR, (Void)null);
				}
			}
		}

		@Override
		protected void onPostExecute(final Object o) {
			this.onEnrollmentsLoaded((List<EnrolledClass>)o);
		}

		@Override
		protected void onPreExecute() {
			// The shared enrolled list is emptied before loading, so the adapter shows no stale
			// enrollments meanwhile.
			AppState.enrolledClasses.clear();
		}

		@Override
		protected void onProgressUpdate(final Object... array) {
			// Unlike the other tasks, this dialog is held per instance, so a check here only
			// prevents repeats within the same reload.
			if (array == null && !this.screen.isFinishing() && (this.unableDialog == null || !this.unableDialog.isShowing())) {
				this.unableDialog = DialogFactory.createAlertDialog((Context)this.screen, this.screen.getString(R.string.unable_enrollment_course_msg), this.screen.getString(R.string.close), (DialogInterface.OnClickListener)null, (DialogInterface.OnClickListener)null);
				this.unableDialog.setOnDismissListener((DialogInterface.OnDismissListener)this.screen);
				this.unableDialog.show();
			}
		}
	}

	public class EnrollmentLoadTask2 extends SectionsLoadTask.BaseAsyncTask
	{
		private TabletEnrollmentScreen screen;
		private String termCode;
		private boolean includeAll;
		private boolean autoSelect;

		public EnrollmentLoadTask2(final TabletEnrollmentScreen theScreen, final String theTermCode, final boolean theAutoSelect, final boolean includeAll) {
			super(theScreen, theTermCode);
			this.screen = theScreen;
			this.termCode = theTermCode;
			this.includeAll = includeAll;
			this.autoSelect = theAutoSelect;
		}

		/**
		 * After the auth check, this hands off to EnrollmentSectionsLoadTask with the same term
		 * and flags, whatever rd holds.
		 */
		protected void loadCourses(final ResultData rd) {
			if (TabletEnrollmentScreen.authRequired && StringUtils.isEmpty(AppCache.getInstance().get("com.dub.app.auth_password"))) {
				TabletEnrollmentScreen.this.runPendingLogout();
				return;
			}
			final EnrollmentSectionsLoadTask enrollmentSectionsLoadTask = new EnrollmentSectionsLoadTask(this.screen, this.termCode, this.autoSelect, this.includeAll);
			enrollmentSectionsLoadTask.executeOnExecutor(BaseTask.THREAD_POOL_EXECUTOR, (Void)null);
		}

		@Override
		protected void onPostExecute(final Object o) {
			this.loadCourses((ResultData)o);
		}

		@Override
		protected void onProgressUpdate(final Object... array) {
		}
	}

	public static class ClassAttributesTask extends EnrollmentTasks.ClassMapTask
	{
		private TabletEnrollmentScreen screen;
		private String termId;

		public ClassAttributesTask(final TabletEnrollmentScreen thescreen, final String s, final String s2, final String s3, final boolean b) {
			super((Context)thescreen, s, s2, s3, b);
			this.screen = thescreen;
			this.termId = s3;
		}

		/**
		 * Attribute names come from AppState.classAttributes for the screen's term, not from the
		 * map handed in.
		 */
		protected void fillClassMap(final Map<String, TreeSet<ClassAttribute>> map) {
			if (!AppState.classAttributes.isEmpty()) {
				// When the screen has no term code, the current term's code is used.
				final String s = (this.screen.termCode != null) ? this.screen.termCode : AppState.currentTerm.getCode();
				final TreeSet<ClassAttribute> set = AppState.classAttributes.get(s);
				if (set != null) {
					for (final ClassAttribute attribute : set) {
						TabletEnrollmentScreen.attributeNames.put(attribute.getCode(), attribute.getDescription());
					}
				}
			}
		}

		@Override
		protected void onPostExecute(final Object o) {
			this.fillClassMap((Map<String, TreeSet<ClassAttribute>>)o);
		}
	}
}
