// Stands in for the campus's course registration service (the enrollment config's "url",
// ${base}/registration): the class catalogue of each term (data/registration/classes.json) and, for each
// student, the enrolled and wait-listed classes and the shopping cart of each term, started from
// data/registration/student.json and changed by the requests below. Every request needs the campus account
// (HTTP Basic; 401 otherwise). Formats: see ca.torvotix.tasks.EnrollmentTasks and the record stand-ins
// (com.sdk.core.model.course.ClassSection, com.core.config.model.ServiceResponse).
//
// Endpoints (under /registration):
//   GET  /auth                          {"institution":"NGP01"}
//   GET  /terms                         {"banners":[term...]}            (data/registration/terms.json)
//   GET  /attributes, /subjects, /careers, /instructionModes   the data files of those names
//   GET  /planner?termNo=               {"planner":[...]} the planned courses of the term (data/registration/planner.json)
//   GET  /enrollments?termNo=           {"classes":[...]} the enrolled and wait-listed classes of the term
//   GET  /cart?termNo=                  {"classes":[...]} the shopping cart of the term
//   GET  /courses                       {"classes":[...]} the enrolled classes of every term
//   GET  /class?termNo=&classNo=        one class record
//   GET  /classes?termNo=&classNo=a,b   {"classes":[...]}
//   POST /classes/search {"searchparameters":{termNo, subject, catalogNo, acadCareer, instructionMode,
//        monday..sunday:"Y", startTime, endTime}, "page", "pageSize"}   {"classes":[...],"totalResults":"n"}
//   POST /search {"searchparameters":{institution, termNo, subject, catalogNo, [campus, fill]}}   the same search
//        (the co-requisite chooser's); campus, when given, is matched too
//   POST /cart/add, /cart/remove, /enroll, /drop, /swap  (bodies as in EnrollmentTasks) answer
//        {"status":{"responseCode":"0"|"201"|"1","responseMessage":"..."}}: "201" when the enrollment went
//        to the wait list, "1" with the reason when refused (nothing changes then),
//        e.g. when a class's co-requisites (its classAutoEnrollList) are neither sent along nor held. Enrolling leaves the cart
//        as it is (the app removes enrolled classes from it).
// A class record shows the student's state in "enrollmentStatus": Enrolled, Waitlisted, or the seats (Open,
// Closed); seats and wait-list counts follow the enrollments.
package standin.campus;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class RegistrationService implements CampusServer.Service {

	private static final String PREFIX = "/registration";
	private static final String DATA = "/standin/campus/data/registration/";
	private static final String[] DAYS = {"monday", "tuesday", "wednesday", "thursday", "friday", "saturday", "sunday"};

	/** The catalogue, by class number (records are changed in place as seats fill). */
	private final Map<String, JsonObject> catalogue = new LinkedHashMap<String, JsonObject>();
	/** Each student's state, by user name. */
	private final Map<String, Student> students = new HashMap<String, Student>();

	private static final class Student {
		final Map<String, Set<String>> enrolled = new HashMap<String, Set<String>>();
		final Map<String, Set<String>> waitlisted = new HashMap<String, Set<String>>();
		final Map<String, Set<String>> cart = new HashMap<String, Set<String>>();
	}

	@Override
	public synchronized boolean answer(CampusServer campus, CampusServer.Request request, HttpExchange exchange) throws IOException {
		if (!request.path.startsWith(PREFIX + "/")) {
			return false;
		}
		if (!CampusServer.isCampusAccount(request)) {
			CampusServer.send(exchange, 401, "application/json", "{\"error\":\"Not logged in\"}");
			return true;
		}
		load();
		Student student = student(request.user());
		String path = request.path.substring(PREFIX.length());
		JsonObject body = "POST".equals(request.method) ? parse(request.body) : new JsonObject();
		String answer;
		switch (path) {
		case "/auth":
			answer = "{\"institution\":\"NGP01\"}";
			break;
		case "/terms":
		case "/attributes":
		case "/subjects":
		case "/careers":
		case "/instructionModes":
			answer = CampusServer.read(DATA + path.substring(1) + ".json");
			break;
		case "/planner":
			answer = planner(request.param("termNo"));
			break;
		case "/enrollments":
			answer = list(student, classes(student, term(request), student.enrolled, student.waitlisted));
			break;
		case "/cart":
			answer = list(student, classes(student, term(request), student.cart));
			break;
		case "/courses": {
			List<JsonObject> all = new ArrayList<JsonObject>();
			for (String term : student.enrolled.keySet()) {
				all.addAll(classes(student, term, student.enrolled));
			}
			answer = list(student, all);
			break;
		}
		case "/class": {
			JsonObject record = catalogue.get(request.param("classNo"));
			answer = record == null ? null : view(student, record).toString();
			break;
		}
		case "/classes": {
			List<JsonObject> found = new ArrayList<JsonObject>();
			for (String classNo : split(request.param("classNo"))) {
				if (catalogue.containsKey(classNo)) {
					found.add(catalogue.get(classNo));
				}
			}
			answer = list(student, found);
			break;
		}
		case "/classes/search":
		case "/search":
			answer = search(student, body);
			break;
		case "/cart/add":
			answer = cartAdd(student, body);
			break;
		case "/cart/remove":
			answer = cartRemove(student, body);
			break;
		case "/enroll":
			answer = enroll(student, text(body, "termNo"), split(text(body, "classNo")), "Y".equals(text(body, "waitlist")),
					text(body, "relatedClassNo"));
			break;
		case "/drop":
			answer = drop(student, text(body, "termNo"), split(text(body, "classNo")), text(body, "relatedClassNo"));
			break;
		case "/swap":
			answer = swap(student, body);
			break;
		default:
			answer = null;
		}
		if (answer == null) {
			CampusServer.send(exchange, 404, "application/json", "{\"error\":\"Not found: " + request.path + "\"}");
		} else {
			CampusServer.send(exchange, 200, "application/json", answer);
		}
		return true;
	}

	private void load() throws IOException {
		if (catalogue.isEmpty()) {
			for (JsonElement e : parse(CampusServer.read(DATA + "classes.json")).getAsJsonArray("classes")) {
				catalogue.put(e.getAsJsonObject().get("classNo").getAsString(), e.getAsJsonObject());
			}
		}
	}

	private Student student(String user) throws IOException {
		Student student = students.get(user);
		if (student == null) {
			student = new Student();
			JsonObject start = parse(CampusServer.read(DATA + "student.json")).getAsJsonObject(CampusServer.USERNAME);
			fill(student.enrolled, start.getAsJsonObject("enrolled"));
			fill(student.waitlisted, start.getAsJsonObject("waitlisted"));
			fill(student.cart, start.getAsJsonObject("cart"));
			students.put(user, student);
		}
		return student;
	}

	private static void fill(Map<String, Set<String>> byTerm, JsonObject data) {
		for (Map.Entry<String, JsonElement> term : data.entrySet()) {
			for (JsonElement classNo : term.getValue().getAsJsonArray()) {
				set(byTerm, term.getKey()).add(classNo.getAsString());
			}
		}
	}

	private static Set<String> set(Map<String, Set<String>> byTerm, String term) {
		Set<String> set = byTerm.get(term);
		if (set == null) {
			set = new LinkedHashSet<String>();
			byTerm.put(term, set);
		}
		return set;
	}

	/** The request's term: the termNo parameter. */
	private static String term(CampusServer.Request request) {
		return request.param("termNo");
	}

	@SafeVarargs
	private final List<JsonObject> classes(Student student, String term, Map<String, Set<String>>... lists) {
		List<JsonObject> out = new ArrayList<JsonObject>();
		for (Map<String, Set<String>> byTerm : lists) {
			for (String classNo : set(byTerm, term)) {
				if (catalogue.containsKey(classNo)) {
					out.add(catalogue.get(classNo));
				}
			}
		}
		return out;
	}

	private String list(Student student, List<JsonObject> records) {
		JsonArray rows = new JsonArray();
		for (JsonObject record : records) {
			rows.add(view(student, record));
		}
		JsonObject out = new JsonObject();
		out.add("classes", rows);
		return out.toString();
	}

	/** The record as this student sees it: with the student's status. */
	private JsonObject view(Student student, JsonObject record) {
		JsonObject copy = record.deepCopy();
		String term = text(record, "termNo");
		String classNo = text(record, "classNo");
		String status;
		if (set(student.enrolled, term).contains(classNo)) {
			status = "Enrolled";
		} else if (set(student.waitlisted, term).contains(classNo)) {
			status = "Waitlisted";
		} else {
			status = isFull(record) ? "Closed" : "Open";
		}
		copy.addProperty("enrollmentStatus", status);
		return copy;
	}

	/** The planned courses of the term (of every term without one). */
	private static String planner(String term) throws IOException {
		JsonArray rows = new JsonArray();
		for (JsonElement row : parse(CampusServer.read(DATA + "planner.json")).getAsJsonArray("planner")) {
			if (term == null || term.isEmpty() || term.equals(text(row.getAsJsonObject(), "termNo"))) {
				rows.add(row);
			}
		}
		JsonObject out = new JsonObject();
		out.add("planner", rows);
		return out.toString();
	}

	private String search(Student student, JsonObject body) {
		JsonObject criteria = body.has("searchparameters") ? body.getAsJsonObject("searchparameters") : new JsonObject();
		List<JsonObject> matches = new ArrayList<JsonObject>();
		for (JsonObject record : catalogue.values()) {
			if (matches(record, criteria)) {
				matches.add(record);
			}
		}
		int page = Math.max(1, number(text(body, "page"), 1));
		int size = Math.max(1, number(text(body, "pageSize"), 30));
		int from = Math.min(matches.size(), (page - 1) * size);
		JsonObject out = parse(list(student, matches.subList(from, Math.min(matches.size(), from + size))));
		out.addProperty("totalResults", String.valueOf(matches.size()));
		return out.toString();
	}

	private static boolean matches(JsonObject record, JsonObject criteria) {
		for (String key : new String[] {"termNo", "subject", "catalogNo", "acadCareer", "instructionMode", "classNo", "campus"}) {
			String wanted = text(criteria, key);
			if (wanted != null && !wanted.isEmpty() && !wanted.equalsIgnoreCase(text(record, key))) {
				return false;
			}
		}
		boolean anyDay = false;
		for (String day : DAYS) {
			anyDay |= "Y".equals(text(criteria, day));
		}
		for (JsonElement m : record.getAsJsonArray("meetings")) {
			JsonObject meeting = m.getAsJsonObject();
			boolean dayOk = !anyDay;
			for (String day : DAYS) {
				dayOk |= "Y".equals(text(criteria, day)) && "Y".equals(text(meeting, day));
			}
			if (!dayOk) {
				return false;
			}
			String start = text(criteria, "startTime");
			String end = text(criteria, "endTime");
			if (start != null && minutes(text(meeting, "startTime")) < minutes(start)
					|| end != null && minutes(text(meeting, "endTime")) > minutes(end)) {
				return false;
			}
		}
		return true;
	}

	/** Minutes after midnight of "9:00 AM" or "14:30"; 0 when unreadable. */
	static int minutes(String time) {
		if (time == null) {
			return 0;
		}
		String t = time.trim().toUpperCase();
		boolean pm = t.endsWith("PM");
		boolean am = t.endsWith("AM");
		t = t.replace("AM", "").replace("PM", "").trim();
		String[] parts = t.split(":");
		try {
			int h = Integer.parseInt(parts[0].trim());
			int m = parts.length > 1 ? Integer.parseInt(parts[1].trim()) : 0;
			if (pm && h < 12) {
				h += 12;
			}
			if (am && h == 12) {
				h = 0;
			}
			return h * 60 + m;
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	private String cartAdd(Student student, JsonObject body) {
		String term = text(body, "termNo");
		String classNo = text(body, "classNo");
		JsonObject record = find(term, classNo);
		if (record == null) {
			return status("1", "Class " + classNo + " is not offered in this term.");
		}
		if (set(student.cart, term).contains(classNo)) {
			return status("1", "Class " + classNo + " is already in your shopping cart.");
		}
		if (set(student.enrolled, term).contains(classNo) || set(student.waitlisted, term).contains(classNo)) {
			return status("1", "You are already enrolled in class " + classNo + ".");
		}
		set(student.cart, term).add(classNo);
		return status("0", "Added " + text(record, "description") + " to your shopping cart.");
	}

	private String cartRemove(Student student, JsonObject body) {
		String term = text(body, "termNo");
		List<String> classNos = split(text(body, "classNo"));
		for (String classNo : classNos) {
			if (!set(student.cart, term).contains(classNo)) {
				return status("1", "Class " + classNo + " is not in your shopping cart.");
			}
		}
		set(student.cart, term).removeAll(classNos);
		return status("0", "Removed from your shopping cart.");
	}

	private String enroll(Student student, String term, List<String> classNos, boolean waitlist, String relatedClassNo) {
		List<String> all = new ArrayList<String>(classNos);
		if (relatedClassNo != null && !relatedClassNo.isEmpty() && !all.contains(relatedClassNo)) {
			all.add(relatedClassNo);
		}
		if (all.isEmpty()) {
			return status("1", "No class was chosen.");
		}
		boolean toWaitlist = false;
		for (String classNo : all) {
			JsonObject record = find(term, classNo);
			if (record == null) {
				return status("1", "Class " + classNo + " is not offered in this term.");
			}
			if (set(student.enrolled, term).contains(classNo) || set(student.waitlisted, term).contains(classNo)) {
				return status("1", "You are already enrolled in class " + classNo + ".");
			}
			String related = text(record, "relatedClassNo");
			if (related != null && !related.isEmpty() && !all.contains(related) && !set(student.enrolled, term).contains(related)) {
				return status("1", "Class " + classNo + " needs its related class " + related + " (RELATE_CLASS_NBR).");
			}
			String needed = coRequisiteMissing(student, term, record, all);
			if (needed != null) {
				return status("1", "Class " + classNo + " needs its co-requisite " + needed + ".");
			}
			if (isFull(record)) {
				if (!waitlist) {
					return status("1", "Class " + classNo + " is full.");
				}
				if (number(text(record, "waitTotal"), 0) >= number(text(record, "waitCapacity"), 0)) {
					return status("1", "The wait list of class " + classNo + " is full.");
				}
				toWaitlist = true;
			}
		}
		for (String classNo : all) {
			JsonObject record = find(term, classNo);
			if (isFull(record)) {
				bump(record, "waitTotal", 1);
				set(student.waitlisted, term).add(classNo);
			} else {
				bump(record, "enrollTotal", 1);
				set(student.enrolled, term).add(classNo);
			}
		}
		return toWaitlist ? status("201", "Added to the wait list.") : status("0", "Enrolled.");
	}

	/**
	 * A co-requisite of the record (its classAutoEnrollList: a class, or with classNo "0" any class of the
	 * course) that neither the request nor the student's classes of the term hold; null when none is missing.
	 */
	private String coRequisiteMissing(Student student, String term, JsonObject record, List<String> all) {
		if (!record.has("classAutoEnrollList")) {
			return null;
		}
		List<String> held = new ArrayList<String>(all);
		held.addAll(set(student.enrolled, term));
		held.addAll(set(student.waitlisted, term));
		for (JsonElement e : record.getAsJsonArray("classAutoEnrollList")) {
			JsonObject need = e.getAsJsonObject();
			boolean anyOfCourse = "0".equals(text(need, "classNo"));
			boolean met = false;
			for (String classNo : held) {
				met |= anyOfCourse ? String.valueOf(text(need, "courseId")).equals(text(catalogue.get(classNo), "courseId"))
						: classNo.equals(text(need, "classNo"));
			}
			if (!met) {
				return anyOfCourse ? text(need, "subject") + " " + text(need, "catalogNo") : text(need, "classNo");
			}
		}
		return null;
	}

	private String drop(Student student, String term, List<String> classNos, String relatedClassNo) {
		List<String> all = new ArrayList<String>(classNos);
		if (relatedClassNo != null && !relatedClassNo.isEmpty() && !all.contains(relatedClassNo)) {
			all.add(relatedClassNo);
		}
		if (all.isEmpty()) {
			return status("1", "No class was chosen.");
		}
		for (String classNo : all) {
			if (!set(student.enrolled, term).contains(classNo) && !set(student.waitlisted, term).contains(classNo)) {
				return status("1", "You are not enrolled in class " + classNo + ".");
			}
		}
		for (String classNo : all) {
			JsonObject record = find(term, classNo);
			if (set(student.enrolled, term).remove(classNo)) {
				bump(record, "enrollTotal", -1);
			} else if (set(student.waitlisted, term).remove(classNo)) {
				bump(record, "waitTotal", -1);
			}
		}
		return status("0", "Dropped.");
	}

	/** Drops one class and enrolls in another of the same term, or does neither. */
	private String swap(Student student, JsonObject body) {
		String dropClassNo = text(body, "dropClassNo");
		JsonObject dropped = catalogue.get(dropClassNo);
		String term = dropped == null ? null : text(dropped, "termNo");
		if (term == null || !set(student.enrolled, term).contains(dropClassNo) && !set(student.waitlisted, term).contains(dropClassNo)) {
			return status("1", "You are not enrolled in class " + dropClassNo + ".");
		}
		String addClassNo = text(body, "addClassNo");
		String related = text(body, "relatedClassNo");
		List<String> add = new ArrayList<String>();
		add.add(addClassNo);
		String refused = enrollCheck(student, term, add, related, "Y".equals(text(body, "waitlist")));
		if (refused != null) {
			return refused;
		}
		drop(student, term, split(dropClassNo), null);
		return enroll(student, term, add, "Y".equals(text(body, "waitlist")), related);
	}

	/** The refusal an enrollment would give, without enrolling; null when it would go through. */
	private String enrollCheck(Student student, String term, List<String> classNos, String related, boolean waitlist) {
		Student trial = new Student();
		for (Map.Entry<String, Set<String>> e : student.enrolled.entrySet()) {
			trial.enrolled.put(e.getKey(), new LinkedHashSet<String>(e.getValue()));
		}
		for (Map.Entry<String, Set<String>> e : student.waitlisted.entrySet()) {
			trial.waitlisted.put(e.getKey(), new LinkedHashSet<String>(e.getValue()));
		}
		Map<String, JsonObject> saved = new HashMap<String, JsonObject>();
		for (Map.Entry<String, JsonObject> e : catalogue.entrySet()) {
			saved.put(e.getKey(), e.getValue().deepCopy());
		}
		String answer = enroll(trial, term, classNos, waitlist, related);
		for (Map.Entry<String, JsonObject> e : saved.entrySet()) {
			catalogue.put(e.getKey(), e.getValue());
		}
		return answer.contains("\"responseCode\":\"0\"") || answer.contains("\"responseCode\":\"201\"") ? null : answer;
	}

	private JsonObject find(String term, String classNo) {
		JsonObject record = classNo == null ? null : catalogue.get(classNo);
		return record != null && (term == null || term.equals(text(record, "termNo"))) ? record : null;
	}

	private static boolean isFull(JsonObject record) {
		return number(text(record, "enrollTotal"), 0) >= number(text(record, "enrollCapacity"), 0);
	}

	private static void bump(JsonObject record, String key, int by) {
		record.addProperty(key, String.valueOf(Math.max(0, number(text(record, key), 0) + by)));
	}

	private static String status(String code, String message) {
		JsonObject status = new JsonObject();
		status.addProperty("responseCode", code);
		status.addProperty("responseMessage", message);
		JsonObject out = new JsonObject();
		out.add("status", status);
		return out.toString();
	}

	private static List<String> split(String classNos) {
		List<String> out = new ArrayList<String>();
		if (classNos != null) {
			for (String s : classNos.split("[,|]")) {
				if (!s.trim().isEmpty()) {
					out.add(s.trim());
				}
			}
		}
		return out;
	}

	private static String text(JsonObject object, String key) {
		JsonElement value = object == null ? null : object.get(key);
		return value == null || !value.isJsonPrimitive() ? null : value.getAsString();
	}

	private static int number(String text, int otherwise) {
		try {
			return text == null ? otherwise : Integer.parseInt(text.trim());
		} catch (NumberFormatException e) {
			return otherwise;
		}
	}

	private static JsonObject parse(String text) {
		try {
			JsonElement parsed = new JsonParser().parse(text);
			return parsed.isJsonObject() ? parsed.getAsJsonObject() : new JsonObject();
		} catch (RuntimeException e) {
			return new JsonObject();
		}
	}
}
