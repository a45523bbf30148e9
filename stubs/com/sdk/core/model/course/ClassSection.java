// Stand-in for the vendor SDK's class record (outside code, not served by any registry): one class
// (section) of a course as the registration server sends it, with its meetings, seats, waitlist,
// status and attributes; a JsonDocument over the record's table, with only the members the app
// calls. The app's other names for this record (ClassInfo, ClassInfo.Entry, ClassCatalog.ClassInfo,
// ClassList.ClassItem, ClassRecord, ClassRecord.Item, CourseSection, CourseClass, ClassEntry,
// EnrollmentClass, EnrolledClass) extend it and add nothing but their constructor; an accessor the
// app calls under several names has one body.
// JSON shape: class lists come as {"classes":[record, ...]} (rows read with
// ServiceResponse.getRows("classes")), one class detail as a record; every scalar is a string:
//   {"institution":"INST1","termNo":"2231","classNo":"10234","courseId":"000123","offerNumber":"1",
//    "sessionCode":"1","subject":"ACCT","catalogNo":"101","section":"LEC 001",
//    "description":"ACCT 101 - Intro to Accounting","acadCareer":"UGRD","campus":"MAIN",
//    "enrollmentStatus":"Open","enrollTotal":"28","enrollCapacity":"30","waitTotal":"0","waitCapacity":"5",
//    "isParent":"Y","relatedClassNo":"10235","relatedCount":"1","hasRelatedEnrollClasses":"Y",
//    "autoEnrollEnabled":"N","hasAutoEnroll":"N",
//    "classAutoEnrollList":[{"recordType":"AUTO|COURSE|CLASS|RELATED","classNo":"10235","courseId":"000123",
//                            "subject":"ACCT","catalogNo":"101"}],
//    "classStartDate":"1693526400000","classEndDate":"1702339200000",   (epoch milliseconds)
//    "meetings":[ see Schedule ], "instructors":[{"instructorName":"J. Smith"}]}
package com.sdk.core.model.course;

import com.c.a.model.BannerResponse;

import com.c.a.model.JsonDocument;
import com.campus.app.util.HashtableList;
import com.mobile.core.model.Schedule;

import java.util.Hashtable;

// Course discussion records (ApiResponse.Entry) extend it, since the app keeps both kinds in AppState.selectedSection.
public class ClassSection extends BannerResponse.Banner {

	public ClassSection(Hashtable data) {
		super(data);
	}

	/** The fields as read from the server (the same table, not a copy). */
	public Hashtable getData() {
		return root;
	}

	public Hashtable getRawData() {
		return root;
	}

	public Hashtable getAttributes() {
		return root;
	}

	public Hashtable getClassKey() {
		return root;
	}

	public Hashtable getSearchKey() {
		return root;
	}

	/** The record as JSON text, as handed to another screen in an intent extra. */
	public String getSourceData() {
		return toString();
	}

	public String getPayload() {
		return getSourceData();
	}

	public String getDetailsObject() {
		return getSourceData();
	}

	/** The raw value of a field: a String, Number, Boolean, Hashtable or HashtableList, or null. */
	public Object getAttribute(Object key) {
		return (key == null) ? null : root.get(key);
	}

	public Object getValue(Object key) {
		return getAttribute(key);
	}

	public Object getField(Object key) {
		return getAttribute(key);
	}

	/** A scalar field as text; null when missing or not a scalar. */
	public String getText(Object key) {
		Object value = getAttribute(key);
		if (value == null || value instanceof Hashtable || value instanceof HashtableList) {
			return null;
		}
		return String.valueOf(value);
	}

	@Override
	public String getString(Object key) {
		return getText(key);
	}

	public String getAttributeString(Object key) {
		return getText(key);
	}

	public String getAttributeText(Object key) {
		return getText(key);
	}

	@Override
	public String get(Object key) {
		return getText(key);
	}

	/** A numeric field (such as a date in epoch milliseconds); 0 when missing or not a number. */
	public long getLong(Object key) {
		String text = getText(key);
		if (text == null) {
			return 0L;
		}
		try {
			return Long.parseLong(text.trim());
		} catch (NumberFormatException e) {
			return 0L;
		}
	}

	public int getInt(Object key) {
		return (int) getLong(key);
	}

	/** A list field as an array (a single value counts as a list of one); null when missing. */
	public Object[] getArray(Object key) {
		Object value = getAttribute(key);
		if (value instanceof HashtableList) {
			return ((HashtableList) value).toArray();
		}
		return (value == null) ? null : new Object[] { value };
	}

	public Object[] getAttributeArray(Object key) {
		return getArray(key);
	}

	public String getClassNo() {
		return getText("classNo");
	}

	public String getClassNumber() {
		return getClassNo();
	}

	public String getId() {
		return getClassNo();
	}

	public String getKey() {
		return getClassNo();
	}

	public String getInstitution() {
		return getText("institution");
	}

	public String getTermNo() {
		return getText("termNo");
	}

	public String getCourseId() {
		return getText("courseId");
	}

	public String getOfferNumber() {
		return getText("offerNumber");
	}

	public String getSessionCode() {
		return getText("sessionCode");
	}

	public String getSubject() {
		return getText("subject");
	}

	public String getCatalogNbr() {
		return getText("catalogNo");
	}

	/** The section label (e.g. "LEC 001"), shown in place of the title's fourth word. */
	public String getSection() {
		return getText("section");
	}

	public String getClassTitle() {
		return getSection();
	}

	public String getDetails() {
		return getSection();
	}

	public String getDescription() {
		return getText("description");
	}

	public String getDisplayName() {
		return getDescription();
	}

	public String getTitle() {
		return getDescription();
	}

	public String getEnrollTotal() {
		return getText("enrollTotal");
	}

	public String getEnrollCapacity() {
		return getText("enrollCapacity");
	}

	public String getWaitTotal() {
		return getText("waitTotal");
	}

	public String getWaitCapacity() {
		return getText("waitCapacity");
	}

	/** The class meetings; null when the record carries none. */
	public Schedule getSchedule() {
		Object[] meetings = getArray("meetings");
		return (meetings == null) ? null : new Schedule(meetings);
	}
}
