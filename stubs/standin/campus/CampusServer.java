// Stands in for the campus's servers (config, login, badges, alerts, push registration, ...): a small HTTP
// server on this machine (the JDK's com.sun.net.httpserver) that the app's config URL points at. It serves
// the data files it ships under standin/campus/data/ on the class path (a GET of /a/b answers with
// data/a/b, data/a/b.json or data/a/b.xml, with "${base}" replaced by this server's base URL and each
// "${date:N}" or "${day:N}" by the day N days from today, as CoursesService dates them), carries out
// the requests that change or check state itself, answers 404 to anything else, and records every
// request it receives for tests to read.
//
// Endpoints:
//   GET  /config.xml[?layout=SidebarLayout|FeedLayout][&androidVersion=2.0]  the campus config
//   GET  /login        HTTP Basic auth; 200 for the campus account, 401 otherwise
//   GET  /logout       ends the session (200)
//   GET  /badges/...   (status, count/{code}) need the campus account (401 otherwise)
//   GET  /courses      the account's course sections (data/courses.json); needs the campus account
//   GET  /events/campus   the events calendar the config's EventsModule item points at
//   GET  /institutions.xml  the institution list (a config without a LoginModule)
//   GET  /feeds/config.xml  a campus config with public feed sources (the notifications' Public tab), whose
//        RSS and Atom feeds are data/feeds/news.xml and research.xml
//   GET  /alerts?token=..&action=..&trackingId=..&count=..   the alerts feed
//   POST /push/register  {"trackingId": .., "platform": ..}: registers the device
// and what the services in SERVICES (the classes beside this one) answer themselves.
package standin.campus;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CampusServer {

	/** The campus account the login service accepts. */
	public static final String USERNAME = "student";
	public static final String PASSWORD = "campus123";

	private static final String DATA = "/standin/campus/data";
	private static final String[] PRIVATE_PATHS = {"/badges", "/courses"};
	private static final Pattern TRACKING_ID = Pattern.compile("\"trackingId\"\\s*:\\s*\"([^\"]*)\"");
	private static final Pattern PLATFORM = Pattern.compile("\"platform\"\\s*:\\s*\"([^\"]*)\"");

	/** A part of the backend that keeps its own state and answers the requests it knows. */
	interface Service {
		/** Answers the request and returns true, or returns false to leave it to the next. */
		boolean answer(CampusServer campus, Request request, HttpExchange exchange) throws IOException;
	}

	/** The services, asked in this order before the data files; each server has its own instances. */
	private final Service[] services = {
		new ContentService(),
		new NotificationsService(),
		new RegistrationService(),
		new EmailService(),
		new CoursesService(),
	};

	/** One request as the server received it. */
	public static final class Request {
		public final String method;
		public final String path;
		/** The raw query string, or null. */
		public final String query;
		/** Header names are matched without regard to case. */
		public final Map<String, List<String>> headers;
		public final String body;

		Request(String method, String path, String query, Map<String, List<String>> headers, String body) {
			this.method = method;
			this.path = path;
			this.query = query;
			this.headers = Collections.unmodifiableMap(headers);
			this.body = body;
		}

		/** The first value of the header, or null. */
		public String header(String name) {
			List<String> values = headers.get(name);
			return values == null || values.isEmpty() ? null : values.get(0);
		}

		/** The decoded query parameter, or null. */
		public String param(String name) {
			if (query == null) {
				return null;
			}
			for (String pair : query.split("&")) {
				int eq = pair.indexOf('=');
				String key = decode(eq < 0 ? pair : pair.substring(0, eq));
				if (key.equals(name)) {
					return eq < 0 ? "" : decode(pair.substring(eq + 1));
				}
			}
			return null;
		}

		/** The user name of the Basic authorization, or null. */
		public String user() {
			String[] pair = credentials(this);
			return pair == null ? null : pair[0];
		}

		@Override
		public String toString() {
			return method + " " + path + (query == null ? "" : "?" + query);
		}
	}

	private final HttpServer server;
	private final ExecutorService executor;
	private final List<Request> requests = Collections.synchronizedList(new ArrayList<Request>());
	/** Registered devices: tracking id to platform. */
	private final Map<String, String> pushRegistrations = Collections.synchronizedMap(new LinkedHashMap<String, String>());
	private volatile String layout;
	private volatile String androidVersion = "1.0";

	private CampusServer(HttpServer server) {
		this.server = server;
		this.executor = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "campus-server");
			t.setDaemon(true);
			return t;
		});
		server.setExecutor(executor);
		server.createContext("/", this::handle);
	}

	/** Starts a server on 127.0.0.1 at the port (0: any free port). */
	public static CampusServer start(int port) throws IOException {
		CampusServer campus = new CampusServer(HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0));
		campus.server.start();
		return campus;
	}

	public void stop() {
		server.stop(0);
		executor.shutdownNow();
	}

	/** For example http://127.0.0.1:8765 (no trailing slash). */
	public String baseUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	/** The requests received so far, oldest first. */
	public List<Request> requests() {
		synchronized (requests) {
			return new ArrayList<Request>(requests);
		}
	}

	/** The devices registered for push: tracking id to platform. */
	public Map<String, String> pushRegistrations() {
		synchronized (pushRegistrations) {
			return new LinkedHashMap<String, String>(pushRegistrations);
		}
	}

	/** The config's "designLayout" (SidebarLayout, FeedLayout); null leaves it out (springboard). */
	public void setLayout(String layout) {
		this.layout = layout;
	}

	/** The newest app version the config announces ("androidVersion"). */
	public void setAndroidVersion(String version) {
		this.androidVersion = version;
	}

	private void handle(HttpExchange exchange) throws IOException {
		try {
			Map<String, List<String>> headers = new TreeMap<String, List<String>>(String.CASE_INSENSITIVE_ORDER);
			headers.putAll(exchange.getRequestHeaders());
			Request request = new Request(exchange.getRequestMethod(), exchange.getRequestURI().getPath(),
					exchange.getRequestURI().getRawQuery(), headers, new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8));
			requests.add(request);
			answer(exchange, request);
		} finally {
			exchange.close();
		}
	}

	private void answer(HttpExchange exchange, Request request) throws IOException {
		String path = request.path;
		for (String prefix : PRIVATE_PATHS) {
			if (path.startsWith(prefix) && !isCampusAccount(request)) {
				send(exchange, 401, "application/json", "{\"error\":\"Not logged in\"}");
				return;
			}
		}
		if (path.equals("/login")) {
			if (isCampusAccount(request)) {
				send(exchange, 200, "application/json", "{\"status\":\"ok\",\"username\":\"" + USERNAME + "\"}");
			} else {
				send(exchange, 401, "application/json", "{\"error\":\"Invalid user name or password\"}");
			}
			return;
		}
		if (path.equals("/logout")) {
			send(exchange, 200, "application/json", "{\"status\":\"logged out\"}");
			return;
		}
		if (path.equals("/push/register") && "POST".equals(request.method)) {
			Matcher m = TRACKING_ID.matcher(request.body);
			if (!m.find() || m.group(1).isEmpty()) {
				send(exchange, 400, "application/json", "{\"error\":\"trackingId missing\"}");
				return;
			}
			Matcher platform = PLATFORM.matcher(request.body);
			pushRegistrations.put(m.group(1), platform.find() ? platform.group(1) : "");
			send(exchange, 200, "application/json", "{\"status\":\"registered\"}");
			return;
		}
		for (Service service : services) {
			if (service.answer(this, request, exchange)) {
				return;
			}
		}
		if ("GET".equals(request.method) && !path.contains("..")) {
			String file = dataFile(path);
			if (file != null) {
				String text = CoursesService.days(read(file)).replace("${base}", baseUrl());
				if (path.equals("/config.xml")) {
					text = config(text, request);
				}
				send(exchange, 200, file.endsWith(".xml") ? "text/xml" : "application/json", text);
				return;
			}
		}
		send(exchange, 404, "text/plain", "Not found: " + path);
	}

	/** The campus config with the layout and the announced app version put in. */
	private String config(String text, Request request) {
		String version = request.param("androidVersion") != null ? request.param("androidVersion") : androidVersion;
		text = text.replace("${androidVersion}", xml(version == null ? "" : version));
		String chosen = request.param("layout") != null ? request.param("layout") : layout;
		if (chosen != null && !chosen.isEmpty()) {
			text = text.replace("<HomeModule", "<HomeModule designLayout=\"" + xml(chosen) + "\"");
		}
		return text;
	}

	/** The class path resource serving the path, or null. */
	private static String dataFile(String path) {
		if (path.endsWith("/")) {
			return null;
		}
		boolean named = path.substring(path.lastIndexOf('/') + 1).contains(".");
		for (String suffix : named ? new String[] {""} : new String[] {".json", ".xml"}) {
			String name = DATA + path + suffix;
			if (CampusServer.class.getResource(name) != null) {
				return name;
			}
		}
		return null;
	}

	static boolean isCampusAccount(Request request) {
		String[] pair = credentials(request);
		return pair != null && USERNAME.equals(pair[0]) && PASSWORD.equals(pair[1]);
	}

	/** The user name and password of a Basic authorization, or null. */
	private static String[] credentials(Request request) {
		String auth = request.header("Authorization");
		if (auth == null || !auth.regionMatches(true, 0, "Basic ", 0, 6)) {
			return null;
		}
		try {
			String pair = new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8);
			int colon = pair.indexOf(':');
			return colon < 0 ? null : new String[] {pair.substring(0, colon), pair.substring(colon + 1)};
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	static void send(HttpExchange exchange, int status, String type, String text) throws IOException {
		byte[] data = text.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
		exchange.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
		if (data.length > 0) {
			OutputStream out = exchange.getResponseBody();
			out.write(data);
			out.close();
		}
	}

	static String read(String resource) throws IOException {
		InputStream in = CampusServer.class.getResourceAsStream(resource);
		if (in == null) {
			throw new IOException("No data file " + resource);
		}
		return new String(readAll(in), StandardCharsets.UTF_8);
	}

	private static byte[] readAll(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
			return out.toByteArray();
		} finally {
			in.close();
		}
	}

	private static String decode(String s) {
		try {
			return URLDecoder.decode(s, "UTF-8");
		} catch (Exception e) {
			return s;
		}
	}

	private static String xml(String s) {
		return s.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
