package ca.torvotix.tasks;

import android.content.Context;

import ca.torvotix.AppState;
import ca.torvotix.CommonUtil;
import ca.torvotix.Comparators;
import ca.torvotix.NetworkClient;

import com.c.a.model.ApiResponse;
import com.c.a.model.BannerResponse;
import com.c.a.model.Credentials;
import com.c.a.model.EnrollmentList;
import com.c.a.model.HttpRequest;
import com.c.a.model.HttpResponse;
import com.c.a.model.JsonDocument;
import com.c.a.util.AppUtils;
import com.c.config.Constants;
import com.campus.app.model.CareerResponse;
import com.campus.app.model.SubjectResponse;
import com.campus.app.model.auth.AuthRecord;
import com.campus.core.model.CourseModel;
import com.core.config.model.ClassInfo;
import com.core.config.model.ServiceResponse;
import com.framework.app.model.ClassList;
import com.framework.sdk.model.course.CourseSection;
import com.mobile.core.model.TermDescriptions;
import com.mobile.core.model.enrollment.EnrollmentClass;
import com.mobile.core.model.planner.PlannerCourse;
import com.platform.core.util.StringUtils;
import com.sdk.core.model.course.ClassSection;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

/**
 * The registration service calls. Every path is relative to the enrollment config's "url"; every
 * call sends the user's credentials (HTTP Basic). Lists come back as one JSON object holding the
 * rows under one key (record shapes: ClassSection, PlanItem, BannerResponse, the *Response models);
 * actions answer {"status":{"responseCode":"0","responseMessage":"..."}} (see ServiceResponse).
 *
 *   GET  /enrollments?institution=&termNo=               {"classes":[class record...]}  enrolled classes
 *   GET  /cart?institution=&termNo=                      {"classes":[class record...]}  shopping cart
 *   GET  /courses?institution=                           {"classes":[class record...]}  course sections
 *   GET  /class?institution=&termNo=&classNo=&acadCareer=   one class record (detail)
 *   GET  /classes?institution=&termNo=&classNo=a,b&acadCareer=  {"classes":[...]}  the given classes
 *   POST /classes/search  {"searchparameters":{field:value...},"page":"1","pageSize":"30"}
 *                                                        {"classes":[...],"totalResults":"45"}
 *   GET  /planner?institution=&acadCareer=&termNo=       {"planner":[planner record...]}
 *   GET  /attributes?institution=&termNo=                {"attributes":[{"code","description"}...]}
 *   GET  /terms                                          {"banners":[term...]}
 *   GET  /auth?institution=                              {"institution":"..."}  the sign-in check
 *   GET  /subjects?institution=                          {"subjects":[{"code","name"}...]}
 *   GET  /careers?institution=&termNo=                   {"careers":[{"code","name"}...]}
 *   GET  /instructionModes?institution=                  {"instructionModes":[{"code","name"}...]}
 *   POST /cart/add     {"institution","termNo","classNo","acadCareer"}                     status
 *   POST /cart/remove  {"institution","termNo","classNo" (one or "a,b"),"acadCareer"}      status
 *   POST /enroll       {"institution","termNo","classNo" (one or "a,b"),"waitlist":"Y|N",
 *                       "relatedClassNo"}                                                 status
 *   POST /drop         {"institution","termNo","classNo" (one or "a,b"),"relatedClassNo"} status
 *   POST /swap         {"institution","subject","catalogNo","dropClassNo","waitlist":"Y|N",
 *                       "addClassNo","relatedClassNo"}                                    status
 * A failed call (offline, no answer, HTTP error) publishes a null progress update and gives null.
 *
 * The task itself loads the enrolled classes of a term into AppState.enrollments,
 * AppState.enrollmentList and AppState.enrolledClasses (as ClassList.ClassItem) and gives them as a
 * List of EnrollmentList.Enrollment.
 */
public class EnrollmentTasks extends BaseTask {

	private static final int PAGE_SIZE = 30;

	private Context context;
	private String url;
	private boolean refresh;
	private String termNo;

	public EnrollmentTasks(Context context, String url, String termNo, boolean refresh) {
		this(context, url, refresh);
		this.termNo = termNo;
	}

	EnrollmentTasks(Context context, String url, boolean refresh) {
		this.context = context;
		this.url = url;
		this.refresh = refresh;
	}

	@Override
	protected Object doInBackground(Object[] params) {
		Hashtable[] rows = getRows("/enrollments", "classes", "institution", AppState.institution, "termNo", termNo);
		if (rows == null) {
			return null;
		}
		List<EnrollmentList.Enrollment> list = new ArrayList<EnrollmentList.Enrollment>();
		List<ClassList.ClassItem> classes = new ArrayList<ClassList.ClassItem>();
		for (Hashtable row : rows) {
			list.add(new EnrollmentList.Enrollment(row));
			classes.add(new ClassList.ClassItem(row));
		}
		AppState.enrollments.clear();
		AppState.enrollments.addAll(list);
		AppState.enrollmentList.clear();
		AppState.enrollmentList.addAll(list);
		AppState.enrolledClasses.clear();
		AppState.enrolledClasses.addAll(classes);
		return list;
	}

	/** A class whose enrollment goes (or went) to the wait list: its status says so, or it is full. */
	public static boolean isWaitlisted(ClassSection section) {
		if (section == null) {
			return false;
		}
		String status = section.getText("enrollmentStatus");
		if (status != null && status.toLowerCase().contains("wait")) {
			return true;
		}
		int capacity = section.getInt("enrollCapacity");
		return capacity > 0 && section.getInt("enrollTotal") >= capacity && section.getInt("waitCapacity") > 0;
	}

	public static boolean isWaitListed(ClassSection section) {
		return isWaitlisted(section);
	}

	/** The wait list still has room. */
	public static boolean canWaitlist(ClassSection section) {
		return section != null && section.getInt("waitTotal") < section.getInt("waitCapacity");
	}

	public static boolean canJoinWaitlist(ClassSection section) {
		return canWaitlist(section);
	}

	/** GET url + path with the given name/value pairs (null values left out); null on failure. */
	HttpResponse load(String path, String... query) {
		StringBuilder address = new StringBuilder(url == null ? "" : url.trim()).append(path);
		char sep = '?';
		for (int i = 0; i + 1 < query.length; i += 2) {
			if (query[i + 1] == null) {
				continue;
			}
			address.append(sep).append(query[i]).append('=').append(encode(query[i + 1]));
			sep = '&';
		}
		return send(new HttpRequest(address.toString()));
	}

	/** POST url + path with a JSON body; null on failure. */
	HttpResponse post(String path, JsonDocument body) {
		HttpRequest request = new HttpRequest((url == null ? "" : url.trim()) + path);
		request.setPayload(body);
		return send(request);
	}

	private HttpResponse send(HttpRequest request) {
		if (StringUtils.isBlank(url) || !CommonUtil.isNetworkAvailable()) {
			publishProgress((Object[]) null);
			return null;
		}
		request.setAuth(Credentials.getInstance());
		if (refresh) {
			request.setMode(HttpRequest.MODE_RELOAD);
		}
		request.setTimeout(2009);
		HttpResponse response = NetworkClient.execute(request, Constants.retryDelayMillis * 3L);
		if (response != null && !response.isError()) {
			return response;
		}
		if (response == null) {
			AppUtils.logError("Timed out waiting for the registration service.");
		} else {
			if (response.getStatusCode() == 401) {
				CommonUtil.handleUnauthorized(context);
			}
			AppUtils.logError("Registration service error: " + response.getErrorMessage());
		}
		publishProgress((Object[]) null);
		return null;
	}

	/** The rows under key of a GET answer; null on failure. */
	Hashtable[] getRows(String path, String key, String... query) {
		HttpResponse response = load(path, query);
		ServiceResponse parsed = (response == null) ? null : ServiceResponse.parse(response.getBody());
		return (parsed == null) ? null : parsed.getRows(key);
	}

	private static String encode(String value) {
		try {
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return value;
		}
	}

	private static JsonDocument body(String... pairs) {
		JsonDocument doc = new JsonDocument(new Hashtable());
		for (int i = 0; i + 1 < pairs.length; i += 2) {
			doc.put(pairs[i], pairs[i + 1]);
		}
		return doc;
	}

	/** The sign-in check of the registration service (see UrlFetchTask.BaseAsyncTask), as an AuthRecord array. */
	public static class AuthBaseTask extends EnrollmentTasks {
		private final String institution;

		public AuthBaseTask(Context context, String url, String institution) {
			super(context, url, true);
			this.institution = institution;
		}

		@Override
		protected Object doInBackground(Object[] params) {
			HttpResponse response = load("/auth", "institution", institution);
			ServiceResponse parsed = (response == null) ? null : ServiceResponse.parse(response.getBody());
			return (parsed == null) ? null : new AuthRecord[] { new AuthRecord(parsed.getRoot()) };
		}
	}

	/** The shopping cart of a term as ClassInfo.Entry records. */
	public static class ClassListTask extends EnrollmentTasks {
		private final String termNo;

		public ClassListTask(Context context, String url, String termNo, boolean refresh) {
			super(context, url, refresh);
			this.termNo = termNo;
		}

		@Override
		protected Object doInBackground(Object[] params) {
			Hashtable[] rows = getRows("/cart", "classes", "institution", AppState.institution, "termNo", termNo);
			if (rows == null) {
				return null;
			}
			List<ClassInfo.Entry> list = new ArrayList<ClassInfo.Entry>();
			for (Hashtable row : rows) {
				list.add(new ClassInfo.Entry(row));
			}
			return list;
		}
	}

	/** The shopping cart of a term as EnrollmentClass records. */
	public static class SectionTask extends EnrollmentTasks {
		private final String termNo;

		public SectionTask(Context context, String url, String termNo, boolean refresh) {
			super(context, url, refresh);
			this.termNo = termNo;
		}

		@Override
		protected Object doInBackground(Object[] params) {
			Hashtable[] rows = getRows("/cart", "classes", "institution", AppState.institution, "termNo", termNo);
			if (rows == null) {
				return null;
			}
			List<EnrollmentClass> list = new ArrayList<EnrollmentClass>();
			for (Hashtable row : rows) {
				list.add(new EnrollmentClass(row));
			}
			return list;
		}
	}

	/** The student's course sections at the institution, as a CourseSection array. */
	public static class CourseTask extends EnrollmentTasks {
		private final String institution;

		public CourseTask(Context context, String url, String institution) {
			super(context, url, false);
			this.institution = institution;
		}

		@Override
		protected Object doInBackground(Object[] params) {
			Hashtable[] rows = getRows("/courses", "classes", "institution", institution);
			if (rows == null) {
				return null;
			}
			CourseSection[] sections = new CourseSection[rows.length];
			for (int i = 0; i < rows.length; i++) {
				sections[i] = new CourseSection(rows[i]);
			}
			return sections;
		}
	}

	/** The current detail of one class, as a ClassInfo.Entry (null on failure). */
	public static class ClassActionTask extends EnrollmentTasks {
		private final String[] query;

		public ClassActionTask(Context context, String url, String institution, String termNo, String classNo,
				String acadCareer, boolean refresh) {
			super(context, url, refresh);
			this.query = new String[] { "institution", institution, "termNo", termNo, "classNo", classNo,
					"acadCareer", acadCareer };
		}

		@Override
		protected Object doInBackground(Object[] params) {
			HttpResponse response = load("/class", query);
			ServiceResponse parsed = (response == null) ? null : ServiceResponse.parse(response.getBody());
			return (parsed == null) ? null : new ClassInfo.Entry(parsed.getRoot());
		}
	}

	/** The given classes (class numbers joined by commas or "|") as a List of ClassInfo.Entry (each a ClassList.ClassItem too). */
	public static class LoadClassesTask extends EnrollmentTasks {
		private final String[] query;

		public LoadClassesTask(Context context, String url, String institution, String termNo, String classNumbers,
				String acadCareer) {
			super(context, url, true);
			this.query = new String[] { "institution", institution, "termNo", termNo, "classNo", classNumbers,
					"acadCareer", acadCareer };
		}

		@Override
		protected Object doInBackground(Object[] params) {
			Hashtable[] rows = getRows("/classes", "classes", query);
			if (rows == null) {
				return null;
			}
			List<ClassInfo.Entry> list = new ArrayList<ClassInfo.Entry>();
			for (Hashtable row : rows) {
				list.add(new ClassList.ClassItem(row));
			}
			return list;
		}
	}

	/**
	 * One page of a class search with AppState.searchParameters, as a List of ClassInfo.Entry;
	 * totalResults holds the server's count of all matches. Paged (append) asks for pages of 30;
	 * otherwise the first page holds up to CommonUtil.getMaxResults() classes.
	 */
	public static class ClassSearchBaseTask extends EnrollmentTasks {
		/** The server's count of all matches. */
		protected int totalResults;
		/** How many classes the last page held. */
		protected int resultCount;
		protected final String url;
		private final boolean append;
		private final int page;

		public ClassSearchBaseTask(Context context, String url, boolean append, int page) {
			super(context, url, true);
			this.url = url;
			this.append = append;
			this.page = page;
		}

		protected List<? extends ClassSection> searchInBackground(Object... params) {
			JsonDocument request = new JsonDocument(new Hashtable());
			Object criteria = (AppState.searchParameters == null) ? null : AppState.searchParameters.get("searchparameters");
			if (criteria != null) {
				request.put("searchparameters", criteria);
			}
			request.put("page", String.valueOf(append ? page : 1));
			request.put("pageSize", String.valueOf(append ? PAGE_SIZE : CommonUtil.getMaxResults()));
			HttpResponse response = post("/classes/search", request);
			ServiceResponse parsed = (response == null) ? null : ServiceResponse.parse(response.getBody());
			if (parsed == null) {
				return null;
			}
			List<ClassInfo.Entry> list = new ArrayList<ClassInfo.Entry>();
			for (Hashtable row : parsed.getRows("classes")) {
				list.add(new ClassInfo.Entry(row));
			}
			resultCount = list.size();
			try {
				totalResults = Integer.parseInt(String.valueOf(parsed.getValue("totalResults")).trim());
			} catch (NumberFormatException e) {
				totalResults = list.size();
			}
			return list;
		}

		@Override
		protected Object doInBackground(Object[] params) {
			return searchInBackground(params);
		}
	}

	/** The planner of a term as PlannerCourse records. */
	public static class PlannerTask extends EnrollmentTasks {
		private final String[] query;

		public PlannerTask(Context context, String url, String institution, String acadCareer, String termNo,
				boolean refresh) {
			super(context, url, refresh);
			this.query = new String[] { "institution", institution, "acadCareer", acadCareer, "termNo", termNo };
		}

		@Override
		protected Object doInBackground(Object[] params) {
			Hashtable[] rows = getRows("/planner", "planner", query);
			if (rows == null) {
				return null;
			}
			PlannerCourse[] courses = new PlannerCourse[rows.length];
			for (int i = 0; i < rows.length; i++) {
				courses[i] = new PlannerCourse(rows[i]);
			}
			return courses;
		}
	}

	/** The planner of a term as CourseModel.CourseSection records. */
	public static class PlannedClassesTask extends EnrollmentTasks {
		private final String[] query;

		public PlannedClassesTask(Context context, String url, String institution, String acadCareer, String termNo,
				boolean refresh) {
			super(context, url, refresh);
			this.query = new String[] { "institution", institution, "acadCareer", acadCareer, "termNo", termNo };
		}

		@Override
		protected Object doInBackground(Object[] params) {
			Hashtable[] rows = getRows("/planner", "planner", query);
			if (rows == null) {
				return null;
			}
			CourseModel.CourseSection[] courses = new CourseModel.CourseSection[rows.length];
			for (int i = 0; i < rows.length; i++) {
				courses[i] = new CourseModel.CourseSection(rows[i]);
			}
			return courses;
		}
	}

	/**
	 * The class attribute labels of a term, stored in AppState.descriptionsByTerm under the term;
	 * gives that map.
	 */
	public static class DescriptionTask extends EnrollmentTasks {
		private final String institution;
		private final String termNo;

		public DescriptionTask(Context context, String url, String institution, String termNo, boolean refresh) {
			super(context, url, refresh);
			this.institution = institution;
			this.termNo = termNo;
		}

		@Override
		protected Object doInBackground(Object[] params) {
			Hashtable[] rows = getRows("/attributes", "attributes", "institution", institution, "termNo", termNo);
			if (rows != null && termNo != null) {
				TreeSet<TermDescriptions.Description> set = new TreeSet<TermDescriptions.Description>(
						new Comparator<TermDescriptions.Description>() {
							@Override
							public int compare(TermDescriptions.Description a, TermDescriptions.Description b) {
								return String.valueOf(a.getKey()).compareTo(String.valueOf(b.getKey()));
							}
						});
				for (Hashtable row : rows) {
					set.add(new TermDescriptions.Description(row));
				}
				AppState.descriptionsByTerm.put(termNo, set);
			}
			return AppState.descriptionsByTerm;
		}
	}

	/** The swap of one enrolled class for another, answered as an ApiResponse. */
	public static class RequestTask extends EnrollmentTasks {
		private final JsonDocument payload;

		public RequestTask(Context context, String url, String subject, String catalogNo, String dropClassNo,
				boolean waitlist, String addClassNo, String relatedClassNo) {
			super(context, url, true);
			this.payload = body("institution", AppState.institution, "subject", subject, "catalogNo", catalogNo,
					"dropClassNo", dropClassNo, "waitlist", waitlist ? "Y" : "N", "addClassNo", addClassNo,
					"relatedClassNo", relatedClassNo);
		}

		@Override
		protected Object doInBackground(Object[] params) {
			HttpResponse response = post("/swap", payload);
			return (response == null) ? null : ApiResponse.parse(response.getBody());
		}
	}

	/** An action POST answered with a status (see ServiceResponse); null on failure. */
	abstract static class ActionTask extends EnrollmentTasks {
		private final String path;
		private final JsonDocument payload;

		ActionTask(Context context, String url, String path, JsonDocument payload) {
			super(context, url, true);
			this.path = path;
			this.payload = payload;
		}

		protected ServiceResponse runRequest(Object... params) {
			HttpResponse response = post(path, payload);
			return (response == null) ? null : ServiceResponse.parse(response.getBody());
		}

		protected ServiceResponse executeRequest(Object... params) {
			return runRequest(params);
		}

		protected ServiceResponse sendRequest(Object... params) {
			return runRequest(params);
		}

		@Override
		protected Object doInBackground(Object[] params) {
			return executeRequest(params);
		}
	}

	/** Adds a class to the shopping cart. */
	public static class AddCartTask extends ActionTask {
		public AddCartTask(Context context, String url, String institution, String termNo, String classNo,
				String acadCareer) {
			super(context, url, "/cart/add", body("institution", institution, "termNo", termNo, "classNo", classNo,
					"acadCareer", acadCareer));
		}
	}

	/** Removes one class, or several joined by commas, from the shopping cart. */
	public static class ShoppingCartTask extends ActionTask {
		public ShoppingCartTask(Context context, String url, String institution, String termNo, String classNo,
				String acadCareer) {
			super(context, url, "/cart/remove", body("institution", institution, "termNo", termNo, "classNo", classNo,
					"acadCareer", acadCareer));
		}
	}

	/** Enrolls in one class, or several joined by commas, optionally on the wait list. */
	public static class EnrollTask extends ActionTask {
		public EnrollTask(Context context, String url, String institution, String termNo, String classNo,
				boolean waitlist, String relatedClassNo) {
			super(context, url, "/enroll", body("institution", institution, "termNo", termNo, "classNo", classNo,
					"waitlist", waitlist ? "Y" : "N", "relatedClassNo", relatedClassNo));
		}
	}

	/** Drops one class, or several joined by commas, with its related class when given. */
	public static class DropTask extends ActionTask {
		public DropTask(Context context, String url, String institution, String termNo, String classNo,
				String relatedClassNo) {
			super(context, url, "/drop", body("institution", institution, "termNo", termNo, "classNo", classNo,
					"relatedClassNo", relatedClassNo));
		}
	}

	/** The terms offered for search, sorted into AppState.termOptions. */
	public static class FetchTermsTask extends EnrollmentTasks {
		public FetchTermsTask(Context context, String url) {
			super(context, url, false);
		}

		protected List<BannerResponse.Banner> loadInBackground(Object... params) {
			HttpResponse response = load("/terms");
			if (response == null) {
				return null;
			}
			List<BannerResponse.Banner> terms = new ArrayList<BannerResponse.Banner>();
			for (BannerResponse.Banner term : BannerResponse.parse(response.getBody()).getBanners()) {
				terms.add(term);
			}
			// a new list: the search screen reads (and sorts) the one it holds on the main thread meanwhile
			AppState.termOptions = new ArrayList<BannerResponse.Banner>(terms);
			return terms;
		}

		@Override
		protected Object doInBackground(Object[] params) {
			return loadInBackground(params);
		}
	}

	/** The subjects of the institution into AppState.subjects, fetched once unless bypassCache. */
	public static class FetchSubjectsTask extends EnrollmentTasks {
		private final String institution;
		private final boolean bypassCache;

		public FetchSubjectsTask(Context context, String url, String institution, boolean bypassCache) {
			super(context, url, bypassCache);
			this.institution = institution;
			this.bypassCache = bypassCache;
		}

		protected List<SubjectResponse.Subject> loadInBackground(Object... params) {
			if (!bypassCache && !AppState.subjects.isEmpty()) {
				return AppState.subjects;
			}
			Hashtable[] rows = getRows("/subjects", "subjects", "institution", institution);
			if (rows == null) {
				return null;
			}
			List<SubjectResponse.Subject> subjects = new ArrayList<SubjectResponse.Subject>();
			for (Hashtable row : rows) {
				subjects.add(new SubjectResponse.Subject(row));
			}
			AppState.subjects.clear();
			AppState.subjects.addAll(subjects);
			return subjects;
		}

		@Override
		protected Object doInBackground(Object[] params) {
			return loadInBackground(params);
		}
	}

	/**
	 * The academic careers of a term into AppState.careersByTerm, fetched once per term unless
	 * bypassCache; gives that map.
	 */
	public static class FetchCareersTask extends EnrollmentTasks {
		private final String institution;
		private final String termNo;
		private final boolean bypassCache;

		public FetchCareersTask(Context context, String url, String institution, String termNo, boolean bypassCache) {
			super(context, url, bypassCache);
			this.institution = institution;
			this.termNo = termNo;
			this.bypassCache = bypassCache;
		}

		protected Map<String, TreeSet<CareerResponse.Career>> loadInBackground(Object... params) {
			if (bypassCache || !AppState.careersByTerm.containsKey(termNo)) {
				Hashtable[] rows = getRows("/careers", "careers", "institution", institution, "termNo", termNo);
				if (rows == null) {
					return null;
				}
				TreeSet<CareerResponse.Career> careers = new TreeSet<CareerResponse.Career>(new Comparators.CareerComparator());
				for (Hashtable row : rows) {
					careers.add(new CareerResponse.Career(row));
				}
				AppState.careersByTerm.put(termNo, careers);
			}
			return AppState.careersByTerm;
		}

		@Override
		protected Object doInBackground(Object[] params) {
			return loadInBackground(params);
		}
	}

	/**
	 * The instruction modes (name to code) into AppState.instructionModes, fetched once unless
	 * bypassCache.
	 */
	public static class FetchInstructionModesTask extends EnrollmentTasks {
		private final String institution;
		private final boolean bypassCache;

		public FetchInstructionModesTask(Context context, String url, String institution, boolean bypassCache) {
			super(context, url, bypassCache);
			this.institution = institution;
			this.bypassCache = bypassCache;
		}

		protected Map<String, String> loadInBackground(Object... params) {
			if (bypassCache || AppState.instructionModes.isEmpty()) {
				Hashtable[] rows = getRows("/instructionModes", "instructionModes", "institution", institution);
				if (rows == null) {
					return null;
				}
				AppState.instructionModes.clear();
				for (Hashtable row : rows) {
					Object name = row.get("name");
					Object code = row.get("code");
					if (name != null && code != null) {
						AppState.instructionModes.put(String.valueOf(name), String.valueOf(code));
					}
				}
			}
			Map<String, String> modes = new HashMap<String, String>();
			for (Map.Entry<String, Object> entry : AppState.instructionModes.entrySet()) {
				modes.put(entry.getKey(), String.valueOf(entry.getValue()));
			}
			return modes;
		}

		@Override
		protected Object doInBackground(Object[] params) {
			return loadInBackground(params);
		}
	}
}
