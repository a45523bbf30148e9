// Stands in for the courses (learning system) backend behind the courses module's "url": one course
// section's lists, from the templates in data/courses/ (each "${day:N}" becomes the time, in ms, of noon N
// days from today, so the lists have items past, today and to come), and the discussion posts the app
// sends, kept in this server's memory. Every path needs the campus account (the server answers 401
// before asking this service).
//
// Endpoints ({section}: a SectionId of data/courses.json; termcode is the section's SectionTerm):
//   GET  /courses   the account's course sections, data/courses.json with each "${date:N}" made the date
//        (yyyy-MM-dd, the form the alerts feed also reads) N days from today, so a term is in session whatever the day
//   GET  /courses/v1   the same for a campus on version 1 discussions ("discussionsVersion": "1"); its
//        sections' lists are under /courses/v1/{section}/.. as below
//   GET  /courses/{section}/announcements?termcode=..   {"entries": [...]}  (FeedResult)
//   GET  /courses/{section}/assignments?termcode=..     {"Items": [...]}    (ItemResult)
//   GET  /courses/{section}/grades?termcode=..          {"Grades": [...]}   (GradeList)
//   GET  /courses/{section}/roster?termcode=..          {"Users": [...]}    (UserDirectory)
//   GET  /courses/{section}/discussions?termcode=..     {"entries": [...]}  (v1 discussions, FeedResult)
//   GET  /courses/{section}/discussions2?termcode=..[&threadId=..]   {"Discussions": [thread...]} (ApiResponse);
//        with threadId only that thread
//   POST /courses/{section}/discussions2?termcode=..    {"title", "body", "threadId", "messageId"}: a reply
//        in the thread threadId to its post messageId (added to that post's "posts"; to the thread's when
//        no post has that id), or without threadId a new thread; answers
//        {"Discussions": [the stored post], "Meta": {"responseCode": "200", "responseMessage": "OK"}}; 400 for an empty body text, 404 for an unknown thread
package standin.campus;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class CoursesService implements CampusServer.Service {

	private static final Pattern PATH = Pattern.compile(
			"/courses(?:/v1)?/([^/]+)/(announcements|assignments|grades|roster|discussions|discussions2)");
	private static final Pattern DAY = Pattern.compile("\\$\\{day:(-?\\d+)\\}");
	private static final Pattern DATE = Pattern.compile("\\$\\{date:(-?\\d+)\\}");

	/** Each section's discussions (v2) as they stand, made from the template on first use. */
	private final Map<String, JSONObject> discussions = new HashMap<String, JSONObject>();
	private int nextId = 1;

	@Override
	public boolean answer(CampusServer campus, CampusServer.Request request, HttpExchange exchange) throws IOException {
		if ((request.path.equals("/courses") || request.path.equals("/courses/v1")) && "GET".equals(request.method)) {
			String list = days(CampusServer.read("/standin/campus/data/courses.json"));
			if (request.path.equals("/courses/v1")) {
				list = list.replace("\"discussionsVersion\": \"2\"", "\"discussionsVersion\": \"1\"");
			}
			CampusServer.send(exchange, 200, "application/json", list);
			return true;
		}
		Matcher m = PATH.matcher(request.path);
		if (!m.matches()) {
			return false;
		}
		String section = m.group(1);
		String kind = m.group(2);
		try {
			if (kind.equals("discussions2")) {
				synchronized (this) {
					JSONObject threads = threads(section);
					if ("POST".equals(request.method)) {
						post(exchange, threads, request.body);
					} else {
						String threadId = request.param("threadId");
						JSONObject answer = threads;
						if (threadId != null) {
							JSONObject thread = find(threads, threadId);
							if (thread == null) {
								CampusServer.send(exchange, 404, "application/json", "{\"error\":\"No such thread\"}");
								return true;
							}
							answer = new JSONObject().put("Discussions", new JSONArray().put(thread));
						}
						CampusServer.send(exchange, 200, "application/json", answer.toString());
					}
				}
				return true;
			}
			if (!"GET".equals(request.method)) {
				return false;
			}
			CampusServer.send(exchange, 200, "application/json", template(kind));
		} catch (JSONException e) {
			CampusServer.send(exchange, 400, "application/json", "{\"error\":\"Unreadable request\"}");
		}
		return true;
	}

	private void post(HttpExchange exchange, JSONObject threads, String body) throws IOException, JSONException {
		JSONObject sent = new JSONObject(body.isEmpty() ? "{}" : body);
		String text = sent.optString("body", "").trim();
		if (text.isEmpty()) {
			CampusServer.send(exchange, 400, "application/json", "{\"error\":\"The post has no text\"}");
			return;
		}
		String id = "p" + (nextId++);
		JSONObject post = new JSONObject()
				.put("id", id)
				.put("messageId", id)
				.put("uniqueId", id)
				.put("title", sent.optString("title", ""))
				.put("body", text)
				.put("author", CampusServer.USERNAME)
				.put("created", System.currentTimeMillis())
				.put("posts", new JSONArray());
		String threadId = sent.optString("threadId", "");
		if (threadId.isEmpty()) {
			threads.getJSONArray("Discussions").put(post);
		} else {
			JSONObject thread = find(threads, threadId);
			if (thread == null) {
				CampusServer.send(exchange, 404, "application/json", "{\"error\":\"No such thread\"}");
				return;
			}
			post.put("threadId", threadId);
			// a reply goes under the post it answers (messageId), else under the thread
			JSONObject parent = findPost(thread, sent.optString("messageId", ""));
			if (parent == null) {
				parent = thread;
			}
			if (!parent.has("posts")) {
				parent.put("posts", new JSONArray());
			}
			parent.getJSONArray("posts").put(post);
		}
		CampusServer.send(exchange, 200, "application/json", new JSONObject().put("Discussions", new JSONArray().put(post))
				.put("Meta", new JSONObject().put("responseCode", "200").put("responseMessage", "OK")).toString());
	}

	private JSONObject threads(String section) throws IOException, JSONException {
		JSONObject threads = discussions.get(section);
		if (threads == null) {
			threads = new JSONObject(template("discussions2"));
			discussions.put(section, threads);
		}
		return threads;
	}

	private static JSONObject find(JSONObject threads, String id) throws JSONException {
		JSONArray list = threads.getJSONArray("Discussions");
		for (int i = 0; i < list.length(); i++) {
			if (id.equals(list.getJSONObject(i).optString("id"))) {
				return list.getJSONObject(i);
			}
		}
		return null;
	}

	private static JSONObject findPost(JSONObject parent, String messageId) throws JSONException {
		if (messageId.equals(parent.optString("messageId"))) {
			return parent;
		}
		JSONArray posts = parent.optJSONArray("posts");
		for (int i = 0; posts != null && i < posts.length(); i++) {
			JSONObject found = findPost(posts.getJSONObject(i), messageId);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** The kind's template with its days put in. */
	private static String template(String kind) throws IOException {
		return days(CampusServer.read("/standin/campus/data/courses/" + kind + ".json"));
	}

	/** The text with each "${day:N}" (ms) and "${date:N}" (yyyy-MM-dd) put in. */
	static String days(String text) {
		Matcher d = DATE.matcher(text);
		StringBuffer dated = new StringBuffer();
		while (d.find()) {
			Calendar day = Calendar.getInstance();
			day.add(Calendar.DAY_OF_MONTH, Integer.parseInt(d.group(1)));
			d.appendReplacement(dated, new java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.US).format(day.getTime()));
		}
		d.appendTail(dated);
		text = dated.toString();
		Matcher m = DAY.matcher(text);
		StringBuffer out = new StringBuffer();
		while (m.find()) {
			Calendar day = Calendar.getInstance();
			day.set(Calendar.HOUR_OF_DAY, 12);
			day.set(Calendar.MINUTE, 0);
			day.set(Calendar.SECOND, 0);
			day.set(Calendar.MILLISECOND, 0);
			day.add(Calendar.DAY_OF_MONTH, Integer.parseInt(m.group(1)));
			m.appendReplacement(out, String.valueOf(day.getTimeInMillis()));
		}
		m.appendTail(out);
		return out.toString();
	}
}
