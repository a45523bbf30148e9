// Stands in for the campus content services that keep state, check a sign-in or answer bytes: the image
// gallery's pictures, and Twitter (its OAuth 1.0a sign-in and the REST API twitter4j calls; twitter4j is
// pointed here by stubs/twitter4j.properties or the system properties of the same names).
//
// Endpoints:
//   GET  /images/{name}.png   a picture of the gallery (data/images/), as it is
//   POST /twitter/oauth/request_token   a new request token ("oauth_token=..&oauth_token_secret=..")
//   GET  /twitter/oauth/authenticate?oauth_token=..   the sign-in page; its "Sign in" link is the app's
//                                                     callback with the token and a verifier
//   POST /twitter/oauth/access_token    (oauth_verifier) the access token of a signed-in request token
//   GET  /twitter/1.1/users/show.json?user_id=..   the campus account's profile
//   GET  /twitter/1.1/statuses/user_timeline.json?screen_name=..   the account's tweets
//        (data/twitter/{screen_name}.json); needs an access token this service issued (401 otherwise)
//   GET  /directory/search?q=..   the people of the directory (data/directory/people.json) whose name holds
//                                 every word of q: {"totalResults": n, "contacts": [..]}; needs the campus account
//   GET  /directory/people/{name}   one person's profile: {"items": [..]}; needs the campus account
//   GET  /sso/login    the web (SSO) sign-in page: a form that posts username and password here
//   POST /sso/login    (username, password) the campus account is sent on (302) to /sso/done?token=..&username=..
//                      with a new token, the address the app takes as the end of its web login; 401 otherwise
package standin.campus;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class ContentService implements CampusServer.Service {

	/** The app's callback that the sign-in page leads to. */
	static final String TWITTER_CALLBACK = "oauth://com.dub.app.Twitter_oAuth";
	static final String TWITTER_ACCOUNT = "NorthgatePoly";
	private static final long TWITTER_USER_ID = 42L;
	private static final Pattern OAUTH_TOKEN = Pattern.compile("oauth_token=\"([^\"]*)\"");
	private static final Pattern VERIFIER = Pattern.compile("oauth_verifier=\"?([^\"&,]*)");

	private final AtomicInteger counter = new AtomicInteger();
	/** Request token to its verifier, once the page has been shown. */
	private final Map<String, String> requestTokens = new ConcurrentHashMap<String, String>();
	private final Set<String> accessTokens = ConcurrentHashMap.newKeySet();

	@Override
	public boolean answer(CampusServer campus, CampusServer.Request request, HttpExchange exchange) throws IOException {
		String path = request.path;
		if (path.matches("/images/[\\w-]+\\.png") && "GET".equals(request.method)) {
			InputStream in = CampusServer.class.getResourceAsStream("/standin/campus/data" + path);
			if (in == null) {
				return false;
			}
			byte[] data;
			try {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buffer = new byte[8192];
				for (int n; (n = in.read(buffer)) != -1; ) {
					out.write(buffer, 0, n);
				}
				data = out.toByteArray();
			} finally {
				in.close();
			}
			exchange.getResponseHeaders().set("Content-Type", "image/png");
			exchange.sendResponseHeaders(200, data.length);
			OutputStream body = exchange.getResponseBody();
			body.write(data);
			body.close();
			return true;
		}
		if (path.startsWith("/twitter/")) {
			twitter(campus, request, exchange, path.substring("/twitter".length()));
			return true;
		}
		if (path.equals("/sso/login")) {
			sso(campus, request, exchange);
			return true;
		}
		if ((path.equals("/directory/search") || path.startsWith("/directory/people/")) && "GET".equals(request.method)) {
			directory(campus, request, exchange, path);
			return true;
		}
		return false;
	}

	private void sso(CampusServer campus, CampusServer.Request request, HttpExchange exchange) throws IOException {
		if (!"POST".equals(request.method)) {
			CampusServer.send(exchange, 200, "text/html", "<html><body><form method=\"post\" action=\"" + campus.baseUrl()
					+ "/sso/login\"><input name=\"username\"/><input name=\"password\" type=\"password\"/>"
					+ "<button type=\"submit\">Sign in</button></form></body></html>");
			return;
		}
		CampusServer.Request form = new CampusServer.Request("POST", request.path, request.body, request.headers, "");
		if (!CampusServer.USERNAME.equals(form.param("username")) || !CampusServer.PASSWORD.equals(form.param("password"))) {
			CampusServer.send(exchange, 401, "text/html", "<html><body>Wrong user name or password.</body></html>");
			return;
		}
		exchange.getResponseHeaders().set("Location", campus.baseUrl() + "/sso/done?token=sso-" + counter.incrementAndGet()
				+ "&username=" + CampusServer.USERNAME);
		CampusServer.send(exchange, 302, "text/html", "");
	}

	private void directory(CampusServer campus, CampusServer.Request request, HttpExchange exchange, String path) throws IOException {
		if (!CampusServer.isCampusAccount(request)) {
			CampusServer.send(exchange, 401, "text/plain", "Login required");
			return;
		}
		try {
			JSONArray people = new JSONObject(CampusServer.read("/standin/campus/data/directory/people.json")
					.replace("${base}", campus.baseUrl())).getJSONArray("contacts");
			JSONArray found = new JSONArray();
			String[] words = String.valueOf(request.param("q")).trim().toLowerCase().split("\\s+");
			for (int i = 0; i < people.length(); i++) {
				JSONObject person = people.getJSONObject(i);
				String name = person.getString("displayName").toLowerCase();
				boolean all = path.equals("/directory/search") && words[0].length() > 0;
				for (String word : words) {
					all &= name.contains(word);
				}
				if (all || person.getString("id").endsWith(path)) {
					found.put(person);
				}
			}
			if (path.equals("/directory/search")) {
				CampusServer.send(exchange, 200, "application/json",
						new JSONObject().put("totalResults", found.length()).put("contacts", found).toString());
			} else if (found.length() == 1) {
				CampusServer.send(exchange, 200, "application/json", new JSONObject().put("items", found).toString());
			} else {
				CampusServer.send(exchange, 404, "application/json", "{\"items\": []}");
			}
		} catch (JSONException e) {
			CampusServer.send(exchange, 500, "text/plain", e.toString());
		}
	}

	private void twitter(CampusServer campus, CampusServer.Request request, HttpExchange exchange, String path) throws IOException {
		if (path.equals("/oauth/request_token") && "POST".equals(request.method)) {
			String token = "request-" + counter.incrementAndGet();
			requestTokens.put(token, "verifier-" + counter.incrementAndGet());
			CampusServer.send(exchange, 200, "text/plain",
					"oauth_token=" + token + "&oauth_token_secret=secret-" + token + "&oauth_callback_confirmed=true");
		} else if (path.equals("/oauth/authenticate")) {
			String token = request.param("oauth_token");
			String verifier = token == null ? null : requestTokens.get(token);
			if (verifier == null) {
				CampusServer.send(exchange, 401, "text/html", "<html><body>This sign-in link has expired.</body></html>");
				return;
			}
			CampusServer.send(exchange, 200, "text/html", "<html><body><p>Sign in to Twitter as @" + TWITTER_ACCOUNT
					+ "</p><a href=\"" + TWITTER_CALLBACK + "?oauth_token=" + token + "&oauth_verifier=" + verifier
					+ "\">Sign in</a></body></html>");
		} else if (path.equals("/oauth/access_token") && "POST".equals(request.method)) {
			Matcher m = VERIFIER.matcher(request.body + "," + request.header("Authorization"));
			String verifier = m.find() ? m.group(1) : null;
			if (verifier == null || !requestTokens.containsValue(verifier)) {
				CampusServer.send(exchange, 401, "text/plain", "Invalid verifier");
				return;
			}
			requestTokens.values().remove(verifier);
			String token = TWITTER_USER_ID + "-access-" + counter.incrementAndGet();
			accessTokens.add(token);
			CampusServer.send(exchange, 200, "text/plain", "oauth_token=" + token + "&oauth_token_secret=secret-" + token
					+ "&user_id=" + TWITTER_USER_ID + "&screen_name=" + TWITTER_ACCOUNT);
		} else if (!signedIn(request)) {
			CampusServer.send(exchange, 401, "application/json", "{\"errors\":[{\"code\":89,\"message\":\"Invalid or expired token.\"}]}");
		} else if (path.equals("/1.1/users/show.json")) {
			CampusServer.send(exchange, 200, "application/json", "{\"id\":" + TWITTER_USER_ID + ",\"id_str\":\"" + TWITTER_USER_ID
					+ "\",\"screen_name\":\"" + TWITTER_ACCOUNT + "\",\"name\":\"Northgate Polytechnic\"}");
		} else if (path.equals("/1.1/statuses/user_timeline.json") && request.param("screen_name") != null
				&& request.param("screen_name").matches("\\w+")
				&& CampusServer.class.getResource("/standin/campus/data/twitter/" + request.param("screen_name") + ".json") != null) {
			CampusServer.send(exchange, 200, "application/json",
					CampusServer.read("/standin/campus/data/twitter/" + request.param("screen_name") + ".json").replace("${base}", campus.baseUrl()));
		} else {
			CampusServer.send(exchange, 404, "application/json", "{\"errors\":[{\"code\":34,\"message\":\"Sorry, that page does not exist.\"}]}");
		}
	}

	private boolean signedIn(CampusServer.Request request) {
		Matcher m = OAUTH_TOKEN.matcher(String.valueOf(request.header("Authorization")));
		return m.find() && accessTokens.contains(m.group(1));
	}
}
