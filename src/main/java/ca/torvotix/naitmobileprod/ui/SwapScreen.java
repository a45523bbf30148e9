/*
 * Shows a confirmation screen for swapping one enrolled class for another. The class being
 * dropped, plus any related class found for it, is listed in red, and the class being added, plus
 * an optional co-requisite, is listed in green. onCreate reads these classes from the shared
 * AppState fields and intent extras, builds one row per class with createListItemView, and wires
 * the yes and no buttons. Yes opens a confirm dialog held in the static dialog2, and its positive
 * button runs SwapRequestTask. That task sends the swap and then calls returnToEnrollment on
 * success or showMessage on error. Navigation goes through AppState.tabs when a tab host is set,
 * and otherwise through this activity; a tablet launch closes with a result instead.
 */
package ca.torvotix.naitmobileprod.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import ca.torvotix.AppState;
import ca.torvotix.AppState2;
import ca.torvotix.DeviceUtil;
import ca.torvotix.common.cache.CourseCache;
import ca.torvotix.naitmobileprod.R;
import ca.torvotix.naitmobileprod.ui.tablet.TabletEnrollmentScreen;
import ca.torvotix.tasks.BaseFeedTask;
import ca.torvotix.tasks.EnrollmentTasks;
import ca.torvotix.widgets.DialogFactory;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.c.a.model.ApiResponse;
import com.campus.app.model.classes.ClassRecord;
import com.c.a.model.ConfigNode;
import com.mobile.core.model.InstructorInfo;
import com.mobile.core.model.InstructorList;
import com.c.a.model.JsonDocument;
import com.mobile.core.model.Schedule;
import com.platform.core.util.StringUtils;

import java.util.Hashtable;

/**
 * Acts as the click listener for both buttons, the header navigation and the tablet modal frame,
 * and as a dismiss listener that closes the whole screen.
 */
public class SwapScreen extends AbstractScreen implements DialogInterface.OnDismissListener,
View.OnClickListener, AdapterView.OnItemClickListener {

	/**
	 * Holds whichever dialog the screen is showing now, either the confirm dialog or a message
	 * dialog. The listeners compare the clicked dialog against it, so clicks from a dialog that
	 * has since been replaced are ignored. Because it is static, it is shared by every instance of
	 * this screen.
	 */
	private static Dialog dialog2;
	private String bannerTitle;
	/**
	 * Optional co-requisite to add together with the new class. It is parsed from the intent's
	 * JSON extra, then replaced by AppState.coreqClassToAdd when that is set, and may stay null.
	 */
	private ClassRecord.Item pendingClass;
	/**
	 * Request address read from the config's "url" value in onCreate; it stays null when no config
	 * is loaded.
	 */
	private String url;

	/**
	 * Acts only when the clicked dialog is the current dialog2. It always dismisses the dialog and
	 * starts the swap request only for the positive button.
	 */
	private DialogInterface.OnClickListener swapConfirmListener = new DialogInterface.OnClickListener() {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			if (dialog.equals(dialog2)) {
				dialog2.dismiss();
				if (which == DialogInterface.BUTTON_POSITIVE) {
					// Sends false for the waitlisted flag. AppState.classToRemove and
					// AppState.classToAdd must both be set, because the task constructor reads
					// fields from both.
					SwapRequestTask requestTask = new SwapRequestTask(SwapScreen.this, dialog2, url, AppState.classToRemove, false, AppState.classToAdd, pendingClass);
					requestTask.execute();
				}
				// Cleared after dismissing, so a second click on the same dialog no longer matches
				// and cannot start another request.
				dialog2 = null;
			}
		}
	};

	/**
	 * Used as the only button handler of message dialogs; it just closes the current dialog.
	 */
	private DialogInterface.OnClickListener dismissListener = new DialogInterface.OnClickListener() {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			if (dialog.equals(dialog2)) {
				dialog2.dismiss();
				dialog2 = null;
			}
		}
	};

	/**
	 * Adds a three-letter day token for each field that contains "Y", from Monday to Sunday. From
	 * the second token on, a comma separator goes in front, since any earlier token makes the
	 * length greater than 1. For example, monday "Y", wednesday "Y" and all other days "N" give
	 * "MON, WED". No marked day gives an empty string. Every day field is read, so each is
	 * expected to be present.
	 */
	public static String formatDays(Schedule.Meeting meeting) {

		String days = "";
		String m = meeting.get("monday");
		String tu = meeting.get("tuesday");
		String w = meeting.get("wednesday");
		String th = meeting.get("thursday");
		String f = meeting.get("friday");
		String sa = meeting.get("saturday");
		String su = meeting.get("sunday");

		if (m.contains("Y")) days += "MON"; 
		if (tu.contains("Y")) { if (days.length() > 1) {days += ", ";} days += "TUE"; }
		if (w.contains("Y")) { if (days.length() > 1) {days += ", ";} days += "WED"; }
		if (th.contains("Y")) { if (days.length() > 1) {days += ", ";} days += "THU"; }
		if (f.contains("Y")) { if (days.length() > 1) {days += ", ";} days += "FRI"; }
		if (sa.contains("Y")) { if (days.length() > 1) {days += ", ";} days += "SAT"; }
		if (su.contains("Y")) { if (days.length() > 1) {days += ", ";} days += "SUN"; }


		return days;
	}


	private String valueOrDefault(String value, String defVal){
		return StringUtils.isEmpty(value)?defVal:value;
	}

	/**
	 * Falls back to the not-applicable resource string when the value is null or empty.
	 */
	private String valueOrNotApplicable(String value){
		return this.valueOrDefault(value, this.getString(R.string.na_string));
	}


	/**
	 * Replaces dialog2 with a one-button message dialog; its OK button closes it through
	 * dismissListener.
	 */
	private void showMessage(String message) {
		dialog2 = DialogFactory.createMessageDialog(this, message,
				getString(R.string.ok), null, dismissListener);
		dialog2.show();
	}

	/**
	 * Empties the course cache and the cached class list, and raises the reload flags so the
	 * classes and enrollment screens fetch fresh data the next time they are shown.
	 */
	private void clearSwapState() {

		CourseCache.clear();

		AppState.cachedClasses.clear();
		AppState.classesNeedRefresh = true;
		ClassesScreen.forceReload = true;
		EnrollmentScreen.forceRefresh = true;

	}

	/**
	 * Builds one row for a class from its first meeting only, its dates and its instructors. A
	 * field whose partner in the same line is present is made INVISIBLE so the layout keeps its
	 * slot. When both fields of a line are missing, the line is set to GONE. The add or remove
	 * icon and the text colour come from isAdditionItem.
	 */
	public View createListItemView(ClassRecord.Item classItem, boolean isAdditionItem) {
		LayoutInflater inflater = getLayoutInflater();
		View itemLayout = inflater.inflate(R.layout.widget_list_item_coreq, null);
		View v = itemLayout.findViewById(R.id.classes_list_item_id);
		String text1 = classItem.getTitle();
		String days = null;
		String time = null;
		String room = null;
		String building = null;
		String startDate = null;
		String endDate = null;
		String intructors = "";

		Schedule schedule = classItem.getSchedule();
		if (schedule != null) {
			Schedule.Meeting[] meetings = schedule.getMeetings();
			if (meetings.length > 0) {
				days = formatDays(meetings[0]);
				String pattern = valueOrNotApplicable(meetings[0].get("Pattern"));
				if (!StringUtils.isEmpty(days)) {
					// Each day token that matches a source label from resources is replaced by the
					// matching display label, one resource pair per weekday.
					if (days.indexOf(this.getString(R.string.peoplesoft_mon_string)) > -1) {
						days = days.replace(this.getString(R.string.peoplesoft_mon_string), this
								.getString(R.string.mon_string));
					}
					if (days.indexOf(this.getString(R.string.peoplesoft_tue_string)) > -1) {
						days = days.replace(this.getString(R.string.peoplesoft_tue_string), this
								.getString(R.string.tue_string));
					}
					if (days.indexOf(this.getString(R.string.peoplesoft_wed_string)) > -1) {
						days = days.replace(this.getString(R.string.peoplesoft_wed_string), this
								.getString(R.string.wed_string));
					}
					if (days.indexOf(this.getString(R.string.peoplesoft_thu_string)) > -1) {
						days = days.replace(this.getString(R.string.peoplesoft_thu_string), this
								.getString(R.string.thu_string));
					}
					if (days.indexOf(this.getString(R.string.peoplesoft_fri_string)) > -1) {
						days = days.replace(this.getString(R.string.peoplesoft_fri_string), this
								.getString(R.string.fri_string));
					}
					if (days.indexOf(this.getString(R.string.peoplesoft_sat_string)) > -1) {
						days = days.replace(this.getString(R.string.peoplesoft_sat_string), this
								.getString(R.string.sat_string));
					}
					if (days.indexOf(this.getString(R.string.peoplesoft_sun_string)) > -1) {
						days = days.replace(this.getString(R.string.peoplesoft_sun_string), this
								.getString(R.string.sun_string));
					}
				}
				if (!StringUtils.isEmpty(pattern)) {
					pattern = pattern.replace(this
							.getString(R.string.peoplesoft_weekly_string), this
							.getString(R.string.weekly_string));
				}

				// An empty day list becomes null, so the text view shows nothing and the
				// visibility checks below treat it as missing.
				days = StringUtils.isEmpty(days) ? null : days;

				String timeTemp = meetings[0].get("startTime");
				// With only one of the two times, that time alone is shown. Otherwise both times are joined
				// with a dash and spaces are removed, so "9:00 AM" and "10:50 AM" become
				// "9:00AM-10:50AM".
				timeTemp = timeTemp == null ? meetings[0].get("endTime") : meetings[0].get("endTime") == null ? timeTemp : timeTemp + "-"
						+ meetings[0].get("endTime");

				time = timeTemp == null ? null : timeTemp.replace(" ", "");

				building = meetings[0].get("buildingName");
				room = meetings[0].get("room");
				// A non-empty room gets the room label and ": " put in front; an empty one becomes
				// null.
				if (!StringUtils.isEmpty(room)) {
					room = this.getString(R.string.room_string) + ": " + meetings[0].get("room");
				} else {
					room = null;
				}
			}

			// A date is shown only when the raw value is non-empty. Its numeric value is formatted
			// as MM/dd/yy, and a value of 0 falls back to the current time.
			String classStartDate = classItem.get("classStartDate");
			if (!StringUtils.isEmpty(classStartDate)) {
				long startDateInMs = classItem.getLong("classStartDate");
				startDateInMs = startDateInMs == 0 ? StringUtils.currentTime() : startDateInMs;
				String sDate = BaseFeedTask.formatDate("MM/dd/yy", startDateInMs);
				startDate = this.getString(R.string.enroll_startdate) + " " + sDate;
			}

			String classEndDate = classItem.get("classEndDate");
			if (!StringUtils.isEmpty(classEndDate)) {
				long endDateInMs = classItem.getLong("classEndDate");
				endDateInMs = endDateInMs == 0 ? StringUtils.currentTime() : endDateInMs;
				String eDate = BaseFeedTask.formatDate("MM/dd/yy", endDateInMs);
				endDate = this.getString(R.string.enroll_enddate) + " " + eDate;
			}
		}

		// Instructor names are joined with "; ", and the trailing separator is cut off. For
		// example, names "A" and "B" build "A; B; ", and dropping the last two characters leaves
		// "A; B". Empty names are skipped.
		InstructorInfo instructorInfo = InstructorInfo.forClass(classItem);

		if (instructorInfo != null) {
			InstructorList.Instructor[] instructors = instructorInfo.getInstructors();
			if (instructors.length > 0) {
				for (InstructorList.Instructor instructor : instructors) {
					String instructorName = (String) instructor.getValue("instructorName");
					intructors += StringUtils.isEmpty(instructorName) ? "" : instructorName + "; ";
				}
			}
			intructors = StringUtils.isEmpty(intructors) ? intructors : intructors.substring(0,
					intructors.length() - 2);
		}

		TextView textView = (TextView) v.findViewById(R.id.courses_list_item_text1_id);
		SpannableStringBuilder ssb = new SpannableStringBuilder();
		// A single space is put first so the add or remove icon can be drawn over it as an image
		// span in front of the title.
		ssb.append(" ");
		ssb.setSpan(new ImageSpan(this, (isAdditionItem ? R.drawable.swap_add
				: R.drawable.swap_remove)), ssb.length() - 1, ssb.length(),
				0);
		ssb.append(" " + text1);

		// Green for a class being added, red for one being removed.
		textView.setTextColor(Color.parseColor(isAdditionItem?"#05da00":"#de1212"));

		textView.setText(ssb);

		((TextView) v.findViewById(R.id.courses_list_item_text2a_id)).setText(days);
		((TextView) v.findViewById(R.id.courses_list_item_text2b_id)).setText(time);

		((TextView) v.findViewById(R.id.courses_list_item_text3a_id)).setText(building);


		((TextView) v.findViewById(R.id.courses_list_item_text2a_id)).setVisibility(View.VISIBLE);
		((TextView) v.findViewById(R.id.courses_list_item_text2b_id)).setVisibility(View.VISIBLE);
		((TextView) v.findViewById(R.id.courses_list_item_text3a_id)).setVisibility(View.VISIBLE);
		((TextView) v.findViewById(R.id.courses_list_item_text3b_id)).setVisibility(View.VISIBLE);
		((TextView) v.findViewById(R.id.courses_list_item_text4a_id)).setVisibility(View.VISIBLE);
		((TextView) v.findViewById(R.id.courses_list_item_text4b_id)).setVisibility(View.VISIBLE);
		((TextView) v.findViewById(R.id.courses_list_item_text5a_id)).setVisibility(View.VISIBLE);

		if (!StringUtils.isEmpty(room)) {
			((TextView) v.findViewById(R.id.courses_list_item_text3b_id)).setText(room);
		} else {
			((TextView) v.findViewById(R.id.courses_list_item_text3b_id)).setVisibility(View.INVISIBLE);
		}

		if (!StringUtils.isEmpty(startDate)) {
			((TextView) v.findViewById(R.id.courses_list_item_text4a_id)).setText(startDate);
		} else {
			((TextView) v.findViewById(R.id.courses_list_item_text4a_id)).setVisibility(View.INVISIBLE);
		}

		if (!StringUtils.isEmpty(endDate)) {
			((TextView) v.findViewById(R.id.courses_list_item_text4b_id)).setText(endDate);
		} else {
			((TextView) v.findViewById(R.id.courses_list_item_text4b_id)).setVisibility(View.INVISIBLE);
		}

		// These GONE settings run after the INVISIBLE ones above, so a line with both fields
		// missing collapses fully instead of leaving blank space.
		if (StringUtils.isEmpty(days) && StringUtils.isEmpty(time)) {
			((TextView) v.findViewById(R.id.courses_list_item_text2a_id)).setVisibility(View.GONE);
			((TextView) v.findViewById(R.id.courses_list_item_text2b_id)).setVisibility(View.GONE);
		}

		if (StringUtils.isEmpty(building) && StringUtils.isEmpty(room)) {
			((TextView) v.findViewById(R.id.courses_list_item_text3a_id)).setVisibility(View.GONE);
			((TextView) v.findViewById(R.id.courses_list_item_text3b_id)).setVisibility(View.GONE);
		}

		if (StringUtils.isEmpty(startDate) && StringUtils.isEmpty(endDate)) {
			((TextView) v.findViewById(R.id.courses_list_item_text4a_id)).setVisibility(View.GONE);
			((TextView) v.findViewById(R.id.courses_list_item_text4b_id)).setVisibility(View.GONE);
		}

		if (!StringUtils.isEmpty(intructors)) {
			((TextView) v.findViewById(R.id.courses_list_item_text5a_id)).setText(this
					.getString(R.string.enroll_instructors)
					+ " " + intructors);
		} else {
			((TextView) v.findViewById(R.id.courses_list_item_text5a_id)).setVisibility(View.GONE);
		}

		// The selection radio and the waitlist icon are hidden by default, since this row only
		// displays a class.
		RadioButton radio = (RadioButton) itemLayout.findViewById(R.id.radio_selected_id);
		radio.setVisibility(View.GONE);

		ImageView waitingListIcon = (ImageView) itemLayout.findViewById(R.id.waiting_image_id);
		waitingListIcon.setVisibility(View.GONE);

		// The waitlist icon is shown only when the "waitilistCode" value is exactly 1.
		if(classItem.getInt("waitilistCode") == 1){
			waitingListIcon.setVisibility(View.VISIBLE);
		}


		return itemLayout;
	}


	/**
	 * Clears any pending selections before leaving. With a tab host, the host starts the intent as
	 * a reused or new child. Without one, SINGLE_TOP and CLEAR_TOP bring an existing instance
	 * forward and drop the screens above it, and the reuse flag has no effect.
	 */
	public void navigateTo(final Intent intent, boolean reuse) {

		AppState.pendingSelection = null;
		AppState.pendingSelections.clear();

		if (AppState.tabs != null) {
			if (reuse) {
				AppState.tabs.startReusedActivity(intent);
			} else {
				AppState.tabs.startChildActivity(intent);
			}
			return;
		}

		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// Calls the superclass directly, so the tab-routing override of startActivity below is
		// bypassed.
		super.startActivity(intent);
		// This is the overridden finish, so it closes the tab host when one is set.
		finish();
	}

	/**
	 * With a tab host, the host is finished instead of this activity, which closes the whole
	 * tabbed flow.
	 */
	@Override
	public void finish() {

		if (AppState.tabs != null) {
			AppState.tabs.finish();
		} else {
			super.finish();
		}
	}

	@Override
	public void hideKeyboard() {
		InputMethodManager inputManager = (InputMethodManager) this
		.getSystemService(Context.INPUT_METHOD_SERVICE);

		inputManager.hideSoftInputFromWindow(this.getWindow()
				.getDecorView().getWindowToken(), 0);

	}

	/**
	 * Clears the remove, add and co-requisite selections, so a later swap starts empty.
	 */
	public void returnToEnrollment(){

		// Clear state information from various flows and return to enrollment.
		AppState.classToRemove = null;
		AppState.classToAdd = null;
		AppState.coreqClassToAdd = null;


		// A tablet launch returns result code 1000 with a refresh extra to its caller, and closes
		// with super.finish so the tab host is left alone. The caches are not cleared on this
		// path.
		if (DeviceUtil.isTablet(this) && DeviceUtil.isTabletLaunch(getIntent())) {

			Intent i = new Intent(this, TabletEnrollmentScreen.class);

			i.putExtra("track", "Course Registration");
			i.putExtra("com.dub.app.refresh", true);

			setResult(1000, i);

			super.finish();				



		} else {

			Intent i = new Intent(this, EnrollmentScreen.class);

			// Clears caches and shared enrollment lists before navigating, so the enrollment
			// screen rebuilds from fresh data.
			clearSwapState();
			AppState.enrollmentItems.clear();
			AppState.courseList.clear();


			i.putExtra("track", "Course Registration");
			i.putExtra("reuse", true);
			i.putExtra("com.dub.app.refresh", true);
			navigateTo(i, true);
		}
	}


	/**
	 * On a tablet launch, only the co-requisite is cleared and this activity alone closes.
	 * Otherwise the tab host, or this activity when no host is set, is finished.
	 */
	@Override
	public void onBackPressed(){
		if (DeviceUtil.isTablet(this) && DeviceUtil.isTabletLaunch(getIntent())) { 

			AppState.coreqClassToAdd = null;

			super.finish();		


		}else {
			if (AppState.tabs != null) {
				AppState.tabs.finish();
				return;
			}

			super.finish();				
		}
	}

	/**
	 * Yes asks for confirmation before any request is sent, and No abandons the swap through
	 * returnToEnrollment.
	 */
	@Override
	public void onClick(final View view) {
		switch (view.getId()) {
		case R.id.swap_yes_button_id:
			dialog2 = DialogFactory.createConfirmDialog(this, getString(R.string.swap_confirm_dialog_text)+"?",
					getString(R.string.swap_accept_text),
					getString(R.string.swap_cancel_text),
					swapConfirmListener,
					getString(R.string.swapping_class_title));
			dialog2.show();
			break;
		case R.id.swap_no_button_id:
			returnToEnrollment();
			break;
		case R.id.header_button_left_id:
		case R.id.action_header_navigation_id:
			// On a tablet launch, the co-requisite is cleared and super.finish runs after the
			// branch. On a phone, the class list's forced reload is turned off and the overridden
			// finish runs, then the method returns early.
			if (DeviceUtil.isTablet(this) && DeviceUtil.isTabletLaunch(getIntent())) { 

				AppState.coreqClassToAdd = null;

			}else {
				ClassesScreen.forceReload = false;
				finish();				
				return;
			}
			super.finish();
			break;
		// A tap on the dimmed frame around the tablet modal closes the screen. The modal content
		// also uses this listener, but its id falls through to default, so taps inside the content
		// are consumed without closing.
		case R.id.tablet_modal_frame:
			super.finish();
			break;
		default:
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

	}

	/**
	 * Any dialog that reports its dismissal here closes the screen through the overridden finish.
	 */
	@Override
	public void onDismiss(DialogInterface dialog) {
		finish();
	}

	/**
	 * Routes every activity start through the tab host when one is set, so new screens stay inside
	 * the tabbed flow.
	 */
	@Override
	public void startActivity(final Intent intent) {
		if (AppState.tabs != null) {
			AppState.tabs.startChildActivity(intent);
		} else {
			super.startActivity(intent);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.screen_swap);

		String navLabel = null;		
		navLabel = getIntent().getStringExtra("com.dub.app.banner_button_label");
		
		navLabel = (navLabel == null) ? getString(R.string.enrollment_back_label_button) : navLabel;
		
		bannerTitle = getIntent().getStringExtra("com.dub.app.banner_title");		
		bannerTitle = (bannerTitle == null) ? getString(R.string.swap_summary_title) : bannerTitle;
		
		// A session is started only for tablet launches; onDestroy ends it under the same
		// condition.
		if (DeviceUtil.isTablet(this) && DeviceUtil.isTabletLaunch(getIntent())) {
			DeviceUtil.getInstance().startSession();					
		}		
		
		setupHeader(bannerTitle, getString(R.string.back), this);
		// All header buttons are hidden; leaving the screen relies on the yes and no buttons, the
		// back key or the modal frame.
		setHeaderButtonsVisible(false, false, false);

		
		
		LinearLayout currentHolderOfClasses = (LinearLayout) this.findViewById(R.id.swap_current_container_id);
		currentHolderOfClasses = (LinearLayout) currentHolderOfClasses.findViewById(R.id.current_container_id);

		Button swapYesButton = ((Button) this.findViewById(R.id.swap_yes_button_id));	
		swapYesButton.setOnClickListener(this);

		Button swapNoButton = ((Button) this.findViewById(R.id.swap_no_button_id));	
		swapNoButton.setOnClickListener(this);


		// When the JSON extra cannot be parsed, the stack trace is printed and pendingClass stays
		// null.
		String classJson = this.getIntent().getStringExtra("com.dub.app.class.object");
		if (classJson != null) {
			try {
				ClassRecord.Item jsonItem = new ClassRecord.Item(new JsonDocument(classJson).getRoot());
				pendingClass = jsonItem;
			} catch (final Exception e) {
				ThrowableExtension.printStackTrace(e);
			}
		}

		ClassRecord.Item relatedClass = null;
		// A co-requisite stored in AppState takes precedence over the one parsed from the intent.
		if(AppState.coreqClassToAdd != null){
			pendingClass = AppState.coreqClassToAdd;
		}

		ConfigNode n = AppState2.ConfigManager.getConfig();
		if (n != null) {
			url = n.getValue("url");
		}


		/*
		 * Top list
		 */

		if (currentHolderOfClasses != null) {
			currentHolderOfClasses.removeAllViews();
			// AppState.classToRemove must be set before this screen opens, because it is rendered
			// and read here without a null check.
			View viewToBeRemoved = this.createListItemView(AppState.classToRemove, false);

			if (viewToBeRemoved != null) {
				currentHolderOfClasses.addView(viewToBeRemoved, currentHolderOfClasses.getChildCount());
			}

			// A related class is first looked up through SwapClassesScreen, with
			// AppState.relatedClassToRemove as the fallback, and it is listed under the dropped
			// class.
			if (!StringUtils.isEmpty(AppState.classToRemove.get("relatedClassNo"))) {
				relatedClass = SwapClassesScreen.findRelatedClass(AppState.classToRemove);
				if (relatedClass == null && AppState.relatedClassToRemove != null) {
					relatedClass = AppState.relatedClassToRemove;
				}
				if (relatedClass != null) {
					View relatedClassView = this.createListItemView(relatedClass, false);
					if (relatedClassView != null) {
						currentHolderOfClasses.addView(relatedClassView, currentHolderOfClasses.getChildCount());
					}
				}
			}


			/*
			 * Bottom list
			 */

			LinearLayout newHolderOfClasses = (LinearLayout) this.findViewById(R.id.swap_new_container_id);
			newHolderOfClasses = (LinearLayout) newHolderOfClasses.findViewById(R.id.new_container_id);

			// The new class is always listed first, and the co-requisite, when present, comes
			// below it.
			View viewToBeAdded = this.createListItemView(AppState.classToAdd, true);
			if (viewToBeAdded != null) {
				newHolderOfClasses.addView(viewToBeAdded, newHolderOfClasses.getChildCount());
			}

			if(pendingClass != null) {
				View relatedClassView = this.createListItemView(pendingClass, true);
				if (relatedClassView != null) {
					newHolderOfClasses.addView(relatedClassView, newHolderOfClasses.getChildCount());
				}
			}
		}  

		((TextView) this.findViewById(R.id.swap_remove_header_text_id)).setText(R.string.swap_confirm_remove_text);
		((TextView) this.findViewById(R.id.swap_add_header_text_id)).setText(R.string.swap_confirm_add_text);

		
		//Add for Tablet-styling, popup modal and fadeout.
		View potentialModalFrame = findViewById(R.id.tablet_modal_frame);
		View potentialModalContent = findViewById(R.id.tablet_modal_content);

		//On Phone these items ids should be null.
		if(potentialModalFrame != null && potentialModalContent != null){
			// These views exist only in the tablet layout; on a phone both lookups return null and
			// no listeners are attached.
			potentialModalFrame.setOnClickListener(this);
			potentialModalContent.setOnClickListener(this);			
		}				
	}


	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		if (DeviceUtil.isTablet(this) && DeviceUtil.isTabletLaunch(getIntent())) {
			DeviceUtil.getInstance().endSession();					
		}
	}
	
	/**
	 * A long press of the menu key is consumed, so the default menu handling does not run.
	 */
	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent keyEvent) {
		if (keyCode == KeyEvent.KEYCODE_MENU && keyEvent.isLongPress()) {
			return true;
		}
		return super.onKeyDown(keyCode, keyEvent);
	}


	/**
	 * Sends the swap request in the background. onPreExecute shows a progress dialog, the
	 * superclass performs the call, and onPostExecute passes the response to handleResponse on the
	 * owner screen.
	 */
	private static class SwapRequestTask extends EnrollmentTasks.RequestTask {

		private SwapScreen owner;
		ClassRecord.Item classItem;
		private Dialog dialog;

		public SwapRequestTask(SwapScreen owner, Dialog dialog, String url, ClassRecord.Item classItemToRemove, boolean isWaitListed, ClassRecord.Item classItemToAdd, ClassRecord.Item classItemCoreq) {
			// Sends the subject, catalog number and class number of the dropped class, the class
			// number of the added class, and the co-requisite's class number, or null when there
			// is none.
			super(owner, url, classItemToRemove.getSubject(), classItemToRemove.getCatalogNbr(), classItemToRemove.getClassNumber(), isWaitListed, classItemToAdd.getClassNumber(), classItemCoreq == null ? null : classItemCoreq.getClassNumber());
			this.owner = owner;
			this.classItem = classItemToRemove;
			this.dialog = dialog;
		}

		/**
		 * Dismisses the progress dialog first. A null response shows a network toast. A status
		 * responseCode of "0" or "201" counts as success and returns to enrollment. Any other code
		 * shows an error with the dropped class's title and the server message. When no status map
		 * is present, nothing further happens.
		 */
		protected void handleResponse(final ApiResponse response) {
			if (dialog.isShowing()) {
				dialog.dismiss();
			}
			dialog = null;
			if (response == null) {
				Resources resources = owner.getResources();
				Toast.makeText(owner, resources.getString(R.string.msg_network),
						Toast.LENGTH_SHORT).show();
			} else {
				Hashtable<String, String> status = (Hashtable<String, String>) response.getValue("status");
				if (status != null) {
					String responseCode = status.get("responseCode");
					String responseMessage = status.get("responseMessage");
					if (!responseCode.equalsIgnoreCase("0") && !responseCode.equalsIgnoreCase("201")) {
						owner.showMessage(owner.getString(R.string.add_error_msg) + " " + classItem.getTitle() + " : " + responseMessage);									
					} else {
						owner.returnToEnrollment();
					}
				}
			}
		}

		@Override
		protected void onPostExecute(final Object result) {
			handleResponse((ApiResponse) result);
		}

		@Override
		protected void onPreExecute() {
			String progressMessage = owner.getString(R.string.enrollment_swapping_msg);
			dialog = DialogFactory.createProgressDialog(owner, owner.getString(R.string.please_wait),
					progressMessage);
			dialog.show();
		}

	}




}
