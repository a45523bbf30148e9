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
import ca.torvotix.naitmobileprod.R;
import ca.torvotix.naitmobileprod.ui.AbstractScreen;
import ca.torvotix.tasks.BaseTask;
import ca.torvotix.tasks.EnrollmentTasks;
import ca.torvotix.tasks.EnrollmentTasks.AttributeLoadBase;
import ca.torvotix.tasks.EnrollmentTasks.AuthBaseTask;
import ca.torvotix.tasks.EnrollmentTasks.DropTask;
import ca.torvotix.tasks.EnrollmentTasks.EnrollTask;
import ca.torvotix.tasks.EnrollmentTasks.ShoppingCartTask;
import ca.torvotix.tasks.UrlFetchTask;
import ca.torvotix.tasks.UrlFetchTask.BaseAsyncTask;
import ca.torvotix.widgets.DialogFactory;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.platform.core.data.cache.AppCache;
import com.mobile.core.model.Attributes;
import com.mobile.core.model.AuthInfo.Item;
import com.c.a.model.BannerResponse.Banner;
import com.mobile.core.model.ClassCatalog;
import com.c.a.model.EnrollmentList.Enrollment;
import com.c.a.model.ResultData;
import com.core.config.model.ServiceResponse;
import com.platform.core.util.StringUtils;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

public class TabletEnrollmentScreen extends AbstractScreen implements
		DialogInterface.OnDismissListener, View.OnClickListener, View.OnLongClickListener,
		AdapterView.OnItemClickListener {

	// Variables and constants used inside the class
	public static Map<String, ClassCatalog.ClassInfo> selectedClasses;
	public static Dialog loadingDialog;
	private TextView termLabel;

	private static boolean authRequired;

	private String lastQuery;
	private static boolean coursesLoaded;
	private static boolean clearOnLoad;
	private static long startTime2 = StringUtils.now();

	private static Dialog confirmDialog;

	// Variables and controls for the layout
	private LinearLayout emptyContainer;
	private LinearLayout classListContainer;
	private ListView enrollmentList;
	private TextView emptyMessageView;
	private BaseAdapter enrolledAdapter;
	private String termCode;
	private static Map<String,String> attributeMap;
	private String viewMode;
	private String catalogNumber;

	private TextView coursesEmptyView;
	private BaseAdapter shoppingCartAdapter;


	// Get Session/Authentication information

	public class AuthCheckTask extends AuthBaseTask {

		public AuthCheckTask(Context context, String username, String expectedTermCode) {
			super(context, username, expectedTermCode);
		}

		protected void handleAuthResult(Item[] result) {
			if (authRequired 
					&& StringUtils.isEmpty(AppCache.getInstance().get("com.dub.app.auth_password"))) { 
				runPendingLogout();
			}
		}

		@Override
		protected void onPostExecute(Object result) {
			handleAuthResult((Item[])result);
		}
	}



	// Loads the user's enrolled classes

	private class EnrollmentLoadTask extends EnrollmentTasks {

		private Dialog unableDialog;
		private TabletEnrollmentScreen screen;
		private boolean refresh;

		public EnrollmentLoadTask(TabletEnrollmentScreen screen, 
				String termIdParam, String sectionParam, boolean refresh) {
			super(screen, termIdParam, sectionParam, refresh);
			this.screen = screen;
			this.refresh = refresh;
		}

		@Override
		protected void onPreExecute() {
			// The cart is emptied before enrolled classes are reloaded.
			AppState.shoppingCart.clear();

			// Hide the nothing to display field
			screen.coursesEmptyView.setVisibility(View.GONE);

			// clearOnLoad chooses inline progress instead of the modal dialog. It is reset when
			// the load finishes, so later loads use the dialog again.
			if (clearOnLoad) {
				screen.setProgressVisible(true);
			} else if (loadingDialog == null || !loadingDialog.isShowing()) { // Don't show if already showing
				loadingDialog = DialogFactory.create(TabletEnrollmentScreen.this, screen.getString(R.string.please_wait),
						screen.getString(R.string.enrollment_loading_msg));
				loadingDialog.show();
			}
		}

		protected void onTermsLoaded(List<Enrollment> result) {
			// Once the activity is finishing no views or dialogs are touched.
			if (screen.isFinishing()) { return; }
			// Dismiss the dialog 
			if (clearOnLoad) {
				screen.setProgressVisible(false);
			} else if (loadingDialog != null && loadingDialog.isShowing()) {
				loadingDialog.dismiss();
			}
			// loadingDialog is static and shared by the load tasks. Nulling it lets the next task
			// create a fresh one.
			loadingDialog = null;
			clearOnLoad = false;

			updateColumnLayout();
			screen.enrolledAdapter.notifyDataSetChanged();

			// The auth check comes after the dialog is dismissed and the list refreshed, so a
			// forced logout never leaves the spinner up. When it fires, no class detail or planner
			// load starts.
			if (authRequired 
					&& StringUtils.isEmpty(AppCache.getInstance().get("com.dub.app.auth_password"))) {

				runPendingLogout();
				return;
			}

			if (result != null && result.size() > 0) {
				// Load the class details of the first enrollment unless the mode is S
				if (!viewMode.equalsIgnoreCase("S")) {
					AppState.selectedEnrollment = result.get(0);
					ClassDetailTask task = new ClassDetailTask(screen, false);
					task.execute();
				}
			} else {
				// If there are no courses, then show nothing to display and display planner courses
				if (screen.emptyMessageView != null) {
					String termLabelStr = getString(R.string.msg_no_enrollment_term);
					if (AppState.currentTerm != null) {
						termLabelStr = AppState.currentTerm.getLabel();
					}
					screen.emptyMessageView.setText(getString(R.string.msg_no_enrollment_classes) + " " + termLabelStr);
				}
				screen.emptyContainer.setVisibility(View.VISIBLE);

				// With no query and no catalog number the screen is treated as opened from the
				// main menu and shows planner courses. Otherwise it tries to select the requested
				// enrollment.
				boolean fromMainMenu = StringUtils.isEmpty(lastQuery) && StringUtils.isEmpty(catalogNumber);
				if (fromMainMenu) {
					screen.startPlannerLoad();
				} else {
					selectEnrollment(lastQuery, catalogNumber);
				}
			}
		}

		@Override
		protected void onProgressUpdate(Object... result) {
			// A null progress value signals a failed fetch. The isShowing guard keeps repeated
			// failures from stacking dialogs.
			if ((result == null) && !screen.isFinishing()
					&& (unableDialog == null || !unableDialog.isShowing())) {
				unableDialog = DialogFactory.create(screen, screen.getString(R.string.unable_enrollment_course_msg),
						screen.getString(R.string.close), null, null);
				unableDialog.setOnDismissListener(screen);
				unableDialog.show();
			}
		}

		@Override
		protected void onPostExecute(Object result) {
			onTermsLoaded((List<Enrollment>)result);
		}
	}



	// Runs first, then starts loading the term list

	public class EnrollmentLoadTask2 extends BaseAsyncTask {

		private TabletEnrollmentScreen screen;
		private String termCode;
		private boolean includeAll;
		private boolean autoSelect;

		public EnrollmentLoadTask2(TabletEnrollmentScreen screen, String termCode, boolean autoSelect, boolean includeAll) {
			super(screen, termCode);
			this.screen = screen;
			this.termCode = termCode;
			this.includeAll = includeAll;
			this.autoSelect = autoSelect;
		}

		@Override
		protected void onProgressUpdate(Object... result) {}

		protected void loadCourses(ResultData result) {
			if (authRequired 
					&& StringUtils.isEmpty(AppCache.getInstance().get("com.dub.app.auth_password"))) {
				runPendingLogout();
				return;
			}

			// includeAll is passed into the refresh parameter and termCode into remoteUrl. Keep
			// this order in step with EnrollmentSectionsLoadTask's constructor. The task runs on
			// BaseTask's pool executor rather than through plain execute().
			new EnrollmentSectionsLoadTask(screen, termCode, autoSelect, includeAll)
			.executeOnExecutor(BaseTask.THREAD_POOL_EXECUTOR, (Void) null);
		}

		@Override
		protected void onPostExecute(Object result) {
			loadCourses((ResultData)result);
		}
	}



	// Load all the available term list

	public class EnrollmentSectionsLoadTask extends UrlFetchTask {

		private Dialog unableDialog;
		private TabletEnrollmentScreen screen;
		private boolean refresh;

		public EnrollmentSectionsLoadTask(TabletEnrollmentScreen screen, 
				String remoteUrl, boolean autoSelect, boolean refresh) {
			super(screen, remoteUrl, autoSelect);
			this.screen = screen;
			this.refresh = refresh;
		}

		@Override
		protected void onPreExecute() {

			// Hide the nothing to display field
			screen.coursesEmptyView.setVisibility(View.GONE);

			// The term map is rebuilt from the response, so stale terms from an earlier load are
			// dropped.
			AppState.termMap.clear();
			if (clearOnLoad) {
				screen.setProgressVisible(true);
			} else if (loadingDialog == null || !loadingDialog.isShowing()) {
				loadingDialog = DialogFactory.create(TabletEnrollmentScreen.this, screen.getString(R.string.please_wait),
						screen.getString(R.string.enrollment_loading_msg));
				if (!loadingDialog.isShowing()) { // only show if not already showing
					loadingDialog.show();
				}
			}
		}

		protected void onSectionsLoaded(Banner[] result) {
			if (screen.isFinishing()) { return; }

			if (clearOnLoad) {
				screen.setProgressVisible(false);
			} 
			if (authRequired 
					&& StringUtils.isEmpty(AppCache.getInstance().get("com.dub.app.auth_password"))) {
				screen.runPendingLogout();
				return;
			}

			if( (result != null) && (result.length > 0) ){ // Has terms
				// display term list
				boolean firstTimeLoad = attributeMap.isEmpty();
				for (Banner banner : result) {
					String termCode = banner.getTermCode();
					String termLabel = banner.getTermDescription();
					AppState.termMap.put(termCode, banner);
					AppState.termList.add(banner);
					if (firstTimeLoad && !StringUtils.isEmpty(termLabel)) {
						attributeMap.put(termLabel, termLabel);
					}
				}

				// No assigned enrollment term and no selected active term: pick the current one, else the first
				if (StringUtils.isEmpty(termCode) && AppState.activeTerm == null) {
					int termIndex = 0;
					// get the current terms
					for (int i=0; i<result.length; i++) {
						Banner banner = result[i];
						long startTime = banner.getStartTime();
						long endTime = banner.getEndTime();
						long now = System.currentTimeMillis();
						if (startTime < now && endTime >= now) {
							termIndex = i;
							break;
						}
					}
					AppState.activeTerm = result[termIndex];
					// currentTerm is what the empty-enrollment message later shows as the term
					// label, so both must point at the chosen term.
					AppState.currentTerm = AppState.activeTerm;
					termCode = AppState.activeTerm.getTermCode();
				}

				screen.selectTermByName(termCode);

			} else {							// No terms 

				// Dismiss the dialog 
				if (loadingDialog != null && loadingDialog.isShowing()) {
					loadingDialog.dismiss();
				}
				loadingDialog = null;
				clearOnLoad = false;

				// Clear the term label
				termLabel.setText("");

				if (screen.emptyMessageView != null) {
					screen.emptyMessageView.setText("                   " + 
							getString(R.string.enrollment_no_term_msg));
				}

				screen.emptyContainer.setVisibility(View.VISIBLE);

				// disable menu items
				findViewById(R.id.enrollment_classes_buttom_id).setEnabled(false);
				findViewById(R.id.enrollment_planner_buttom_id).setEnabled(false);
				findViewById(R.id.enrollment_shoppingcart_buttom_id).setEnabled(false);
				findViewById(R.id.header_overflow_view_id).setEnabled(false);
			}
		}

		@Override
		protected void onProgressUpdate(Object... result) {
			if ((result == null) && !screen.isFinishing()
					&& (unableDialog == null || !unableDialog.isShowing())) {
				unableDialog = DialogFactory.create(screen, screen.getString(R.string.unable_enrollment_msg),
						screen.getString(R.string.close), null, null);
				unableDialog.setOnDismissListener(screen);
				unableDialog.show();
			}
		}

		@Override
		protected void onPostExecute(Object result) {
			onSectionsLoaded((Banner[])result);
		}
	}


	public static class ClassAttributesTask extends AttributeLoadBase {

		private TabletEnrollmentScreen screen;
		private String termId;

		public ClassAttributesTask(TabletEnrollmentScreen screen, String section, 
				String method, String termId, boolean refresh) {
			super(screen, section, method, termId, refresh);
			this.screen = screen;
			this.termId = termId;
		}

		protected void fillClassMap(Map<String, TreeSet<Attributes.Attribute>> result) {
			// Only attributes already cached for the term are copied. The result argument itself
			// is not read.
			if (!AppState.attributeSets.isEmpty()) { 
				// This falls back to the active term when the screen has none, so activeTerm must
				// be set by then. Attributes for later keys overwrite earlier ones in the shared
				// static map.
				String termCode = (screen.termCode != null) ? screen.termCode : AppState.activeTerm.getTermCode();
				TreeSet<Attributes.Attribute> attrs = AppState.attributeSets.get(termCode);
				if (attrs != null) {
					for (Attributes.Attribute attr : attrs) {
						attributeMap.put(attr.getKey(), attr.getValue());
					}
				}
			}
		}

		@Override
		protected void onPostExecute(Object result) {
			fillClassMap((Map<String, TreeSet<Attributes.Attribute>>)result);
		}
	}


	private static class EnrollmentAddTask extends EnrollTask {

		private TabletEnrollmentScreen screen;
		private Dialog progressDialog;
		ClassCatalog.ClassInfo enrollment;

		public EnrollmentAddTask(TabletEnrollmentScreen screen, Dialog dialog, 
				String termIdParam, ClassCatalog.ClassInfo item, String section, boolean waitlist) {
			super(screen, termIdParam, item.getCourseId(), item.getOfferNumber(), section, waitlist, null);
			this.screen = screen;
			enrollment = item;
			this.progressDialog = dialog;
		}

		@Override
		protected void onPreExecute() {
			String message = screen.getString(R.string.multi_enrollment_adding_msg);
			// The dialog passed to the constructor is replaced here. The callbacks dismiss only
			// this one, so it is never null when the response arrives.
			progressDialog = DialogFactory.create(screen, 
					screen.getString(R.string.please_wait), message);
			progressDialog.show();
		}

		protected void onAddResponse(ServiceResponse result) {
			if (progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			progressDialog = null;

			// A null response means the network call failed. A toast is shown and the selection is
			// kept so the user can retry.
			if (result == null) {
				Toast.makeText(
						screen, screen.getResources().getString(R.string.msg_network), Toast.LENGTH_SHORT
						).show();
				return;
			}

			Hashtable status = (Hashtable)result.get("status");
			if (status == null) {
				// With no status the selection, pending classes and cartChanged are all left
				// untouched.
				return;
			}

			AppState.cartChanged = true;
			String code = (String)status.get("responseCode");
			// Code "201" takes the same success path as "0". The status must carry a responseCode
			// string, because it is dereferenced without a check.
			boolean shouldNotify = code.equalsIgnoreCase("201");
			String errorMessage;
			if (code.equalsIgnoreCase("0") || shouldNotify) {
				errorMessage = screen.getString(R.string.multi_add_success_msg) + "\n" + joinClassDescriptions();
				// Both branches end the multi-selection and hide the class list, so any answered
				// request starts the next one from an empty selection.
				selectedClasses.clear();
				AppState.pendingClasses.clear();
				screen.classListContainer.setVisibility(View.GONE);
				screen.shoppingCartAdapter.notifyDataSetChanged();
			} else {
				errorMessage = screen.buildResponseMessage(status, 
						screen.getString(R.string.multi_add_error_msg), screen.getString(R.string.add_error_msg));
				selectedClasses.clear();
				AppState.pendingClasses.clear();
				screen.shoppingCartAdapter.notifyDataSetChanged();
				screen.classListContainer.setVisibility(View.GONE);
			}

			screen.showMessageDialog(errorMessage);
		}

		@Override
		protected void onPostExecute(Object result) {
			onAddResponse((ServiceResponse)result);
		}
	}


	private static class ShoppingCartDropTask extends ShoppingCartTask {

		private TabletEnrollmentScreen screen;
		private Dialog progressDialog;
		private ClassCatalog.ClassInfo enrollment;
		private String termId;
		private String classNumber;

		public ShoppingCartDropTask(TabletEnrollmentScreen screen, Dialog dialog, 
				String termIdParam, ClassCatalog.ClassInfo item, String classNumber) {
			super(screen, termIdParam, item.getCourseId(), item.getOfferNumber(), item.getClassNumber(), classNumber);
			this.termId = termIdParam;
			this.classNumber = classNumber;
			this.screen = screen;
			this.enrollment = item;
			this.progressDialog = dialog;
		}

		@Override
		protected void onPreExecute() {
			progressDialog = DialogFactory.create(screen, 
					screen.getString(R.string.please_wait),
					screen.getString(R.string.enrollment_remove_shoppingcart_msg) + " "
							+ enrollment.getDisplayName() + " from Shopping Cart"
					);
			progressDialog.show();
		}

		@Override
		protected ServiceResponse sendRequest(Object... params) {
			ServiceResponse response = super.sendRequest(params);
			try {
				// This runs from doInBackground, so the 2-second pause delays the result callback
				// and holds the progress dialog up, not the UI thread. An interrupt is only
				// logged, and the response is still returned.
				Thread.sleep(2000);
			} catch (InterruptedException ex) {
				ThrowableExtension.printStackTrace(ex);
			}
			return response;
		}

		@Override
		protected Object doInBackground(Object... params) {
			// Going through the overridden sendRequest keeps the 2-second pause in effect.
			return sendRequest(params);
		}

		protected void onShoppingCartDropResponse(ServiceResponse result) {
			// remove dialog after request
			if (progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			progressDialog = null;
			if (authRequired
					&& StringUtils.isEmpty(AppCache.getInstance().get("com.dub.app.auth_password"))) {
				screen.runPendingLogout();
				return;
			}

			if (result == null) {
				Toast.makeText(
						screen, screen.getResources().getString(R.string.msg_network), Toast.LENGTH_SHORT
						).show();
				return;
			} 

			Hashtable status = (Hashtable)result.get("status");
			if (status != null) {
				String code = (String)status.get("responseCode");
				String message = (String)status.get("responseMessage");
				if (code.equalsIgnoreCase("0")) {
					// The waitlist check starts before the "dropsc" result is shown.
					screen.startWaitlistCheck();
					screen.showActionResult("dropsc", false);
				} else {
					screen.showMessageDialog(screen.getString(R.string.drop_error_msg) +
							" " + this.enrollment.getDisplayName() + " : " + message);
				}
			} 
			// The selection is cleared on success, on error and when status is missing. It is not
			// cleared on a null response or a logout, because those return earlier.
			selectedClasses.clear();
		}

		@Override
		protected void onPostExecute(Object result) {
			onShoppingCartDropResponse((ServiceResponse)result);
		}
	}


	private static class EnrollmentDropTask extends DropTask {

		private TabletEnrollmentScreen screen;
		private Dialog progressDialog;
		private Enrollment enrollment;

		public EnrollmentDropTask(TabletEnrollmentScreen screen, Dialog dialog, 
				String termIdParam, Enrollment item, String section, ClassCatalog.ClassInfo classInfo) {
			// A missing classInfo sends a null class number.
			super(screen, termIdParam, item.getCourseId(), item.getOfferNumber(), section, (classInfo == null ? null : classInfo.getClassNumber()));
			this.screen = screen;
			this.enrollment = item;
			this.progressDialog = dialog;
		}

		@Override
		protected void onPreExecute() {
			progressDialog = DialogFactory.create(screen, 
					screen.getString(R.string.please_wait),
					screen.getString(R.string.multi_enrollment_drop_msg)
					);
			progressDialog.show();
		}

		protected void onDropEnrollmentResponse(ServiceResponse result) {
			// remove dialog after request
			if (progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			progressDialog = null;

			if (result == null) {
				Toast.makeText(
						screen, screen.getResources().getString(R.string.msg_network), Toast.LENGTH_SHORT
						).show();
				return;
			} 

			Hashtable status = (Hashtable)result.get("status");
			String statusMessage;
			if (status != null) {
				AppState.cartChanged = true;
				String code = (String)status.get("responseCode");
				if (code.equalsIgnoreCase("0")) {
					statusMessage = screen.getString(R.string.multi_drop_success_msg) + "\n" + joinClassDescriptions();
					selectedClasses.clear();
					AppState.shoppingCart.clear();
					screen.classListContainer.setVisibility(View.GONE);
					// enrolledAdapter may not exist yet when this drop completes, hence the check.
					if (screen.enrolledAdapter != null) {
						screen.enrolledAdapter.notifyDataSetChanged();
					}
				} else {
					statusMessage = screen.buildResponseMessage(status, 
							screen.getString(R.string.multi_drop_error_msg), screen.getString(R.string.drop_error_msg));
					selectedClasses.clear();
					AppState.shoppingCart.clear();
					screen.classListContainer.setVisibility(View.GONE);
					if (screen.enrolledAdapter != null) {
						screen.enrolledAdapter.notifyDataSetChanged();
					}
				}
				screen.showMessageDialog(statusMessage);
			} 
		}

		@Override
		protected void onPostExecute(Object result) {
			onDropEnrollmentResponse((ServiceResponse)result);
		}
	}


	// Removes several classes from the shopping cart
	private static class MultiShoppingCartRemoveTask extends ShoppingCartTask {

		private TabletEnrollmentScreen screen;
		private Dialog progressDialog;
		private String termId;
		private ClassCatalog.ClassInfo enrollment;
		private String sectionNumber;

		public MultiShoppingCartRemoveTask(TabletEnrollmentScreen screen, 
				Dialog dialog, String termId, ClassCatalog.ClassInfo item, String classNumber, String sectionNumber) {
			super(screen, termId, item.getCourseId(), item.getOfferNumber(), classNumber, sectionNumber);
			this.termId = termId;
			this.sectionNumber = sectionNumber;
			this.screen = screen;
			this.enrollment = item;
			this.progressDialog = dialog;
		}

		@Override
		protected void onPreExecute() {
			progressDialog = DialogFactory.create(screen, 
					screen.getString(R.string.please_wait),
					screen.getString(R.string.multi_remove_shoppingcart_msg)
					);
			progressDialog.show();
		}

		@Override
		protected ServiceResponse sendRequest(Object... parameters) {
			ServiceResponse dropCartRequest = super.sendRequest(parameters);
			// The same 2-second pause as the single cart drop, applied after the request has
			// completed.
			try{Thread.sleep(2000);} catch(InterruptedException e) {ThrowableExtension.printStackTrace(e); }
			return dropCartRequest;
		}

		@Override
		protected Object doInBackground(Object... parameters) {
			return this.sendRequest(parameters);
		}

		protected void onDropResponse(ServiceResponse result) {
			// remove dialog after request
			if (progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			progressDialog = null;

			if (result == null) {
				Toast.makeText(
						screen, screen.getResources().getString(R.string.msg_network), Toast.LENGTH_SHORT
						).show();
				return;
			} 

			String errorMessage;
			Hashtable status = (Hashtable)result.get("status");
			if (status != null) {
				String code = (String)status.get("responseCode");
				if (code.equalsIgnoreCase("0")) {
					errorMessage = screen.getString(R.string.multi_drop_shoppingcart_success_msg) + "\n" + joinClassDescriptions();
					selectedClasses.clear();
					AppState.pendingClasses.clear();
					screen.classListContainer.setVisibility(View.GONE);
					screen.shoppingCartAdapter.notifyDataSetChanged();
				} else {
					errorMessage = screen.buildResponseMessage(status, screen.getString(R.string.multi_remove_error_msg), screen.getString(R.string.drop_error_msg));
					selectedClasses.clear();
					AppState.pendingClasses.clear();
					screen.classListContainer.setVisibility(View.GONE);
					screen.shoppingCartAdapter.notifyDataSetChanged();
				}
				screen.showMessageDialog(errorMessage);
			} 
		}

		@Override
		protected void onPostExecute(Object result) {
			onDropResponse((ServiceResponse)result);
		}
	}

}
