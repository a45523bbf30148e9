// Stands in for the email service (the outside server that links the student's mail account and talks to the mail
// provider; the app's client is ca.torvotix.email.EmailAuthHelper, whose top comment gives the request paths) and for
// the provider's sign-in page. It keeps one mailbox, seeded from data/email/mailbox.json ("account": the mail account
// and its password, "messages": each with "minutesAgo", "html" for the full body and "attachments" with Base64 "data"),
// and carries out what the app asks on it. Every path is under /email; all but apikeys and oauth need a known API key
// in the header X-Api-Key (401 otherwise); errors answer {"errors":[{"code","message"}]}.
//
//   POST /email/apikeys                      a new API key: {"ApiKey": ..}
//   GET  /email/oauth/authorize?response_type=code&client_id&redirect_uri&scope   the sign-in page (a form)
//   POST /email/oauth/authorize              form address, password, redirect_uri: 302 to redirect_uri?code=..
//                                            for the mailbox's account, the page again with an error otherwise
//   GET  /email/oauth/callback               the page the redirect lands on
//   POST /email/accounts                     {"code","provider","redirectUri"}: links the account to the key (201,
//                                            INITIALIZING: its mailbox is imported by the time it is next fetched);
//                                            400 for a code not issued or used, a provider other than MICROSOFT
//   GET  /email/accounts/{token}             the account
//   POST /email/accounts/{token}/revoke      the provider withdraws access: the account needs authorization
//   POST /email/logout                       unlinks the account and drops the key
//   GET  /email/messages?account&since       the messages since (ms), newest first: {"items":[..]}
//   GET  /email/messages/{id}                the message with "body":{"content","contentType":"html"} and attachments
//   GET  /email/messages/{id}/attachments    {"items":[attachment]} (without data)
//   GET  /email/messages/{id}/attachments/{aid}   the attachment with its data
//   POST /email/messages/read                {"items":[{"id","isRead"}]}: sets the read states
//   POST /email/messages/{id}/delete         deletes the message
//   POST /email/messages/{id}/reply          {"subject","body":{"content","contentType"}}: 202 (accepted for sending);
//                                            400 without content
package standin.campus;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLDecoder;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class EmailService implements CampusServer.Service {

	private static final String BASE = "/email";

	private JSONObject mailAccount;
	/** Messages by id, in the order of the data file (newest first). */
	private final Map<String, JSONObject> messages = new LinkedHashMap<>();
	private final Set<String> apiKeys = new HashSet<>();
	private final Set<String> codes = new HashSet<>();
	/** API key to the token of the account linked with it. */
	private final Map<String, String> linked = new LinkedHashMap<>();
	/** Accounts whose mailbox the service has imported: a new account is INITIALIZING until it is next fetched. */
	private final Set<String> imported = new HashSet<>();
	private boolean needsAuthorization;
	private int next;

	@Override
	public synchronized boolean answer(CampusServer campus, CampusServer.Request request, HttpExchange exchange) throws IOException {
		if (!request.path.equals(BASE) && !request.path.startsWith(BASE + "/")) {
			return false;
		}
		try {
			load();
			String path = request.path.substring(BASE.length());
			String[] parts = path.split("/");
			boolean post = "POST".equals(request.method);
			if (path.equals("/apikeys") && post) {
				String key = "key-" + (++next);
				apiKeys.add(key);
				json(exchange, 200, new JSONObject().put("ApiKey", key));
			} else if (path.equals("/oauth/authorize")) {
				signIn(campus, request, exchange, post);
			} else if (path.equals("/oauth/callback")) {
				CampusServer.send(exchange, 200, "text/html", "<html><body><p>Signed in.</p></body></html>");
			} else if (!apiKeys.contains(request.header("X-Api-Key"))) {
				error(exchange, 401, "Invalid API key");
			} else if (path.equals("/accounts") && post) {
				link(request, exchange);
			} else if (path.equals("/logout") && post) {
				linked.remove(request.header("X-Api-Key"));
				apiKeys.remove(request.header("X-Api-Key"));
				json(exchange, 200, new JSONObject());
			} else if (!linked.containsKey(request.header("X-Api-Key"))) {
				error(exchange, 403, "No account linked");
			} else if (parts.length >= 3 && parts[1].equals("accounts")) {
				if (!parts[2].equals(linked.get(request.header("X-Api-Key")))) {
					error(exchange, 404, "No such account");
				} else if (parts.length == 4 && parts[3].equals("revoke") && post) {
					needsAuthorization = true;
					json(exchange, 200, account(parts[2]));
				} else {
					imported.add(parts[2]);
					json(exchange, 200, account(parts[2]));
				}
			} else if (path.equals("/messages") && !post) {
				list(request, exchange);
			} else if (path.equals("/messages/read") && post) {
				JSONArray items = new JSONObject(request.body).getJSONArray("items");
				for (int i = 0; i < items.length(); i++) {
					JSONObject m = messages.get(items.getJSONObject(i).optString("id"));
					if (m != null) {
						m.put("isRead", items.getJSONObject(i).getBoolean("isRead"));
					}
				}
				json(exchange, 200, new JSONObject());
			} else if (parts.length >= 3 && parts[1].equals("messages") && messages.containsKey(parts[2])) {
				message(request, exchange, parts, post);
			} else {
				error(exchange, 404, "Not found: " + request.path);
			}
		} catch (JSONException e) {
			error(exchange, 400, "Bad request: " + e.getMessage());
		}
		return true;
	}

	private void signIn(CampusServer campus, CampusServer.Request request, HttpExchange exchange, boolean post) throws IOException, JSONException {
		Map<String, String> form = post ? form(request.body) : new LinkedHashMap<String, String>();
		String redirect = post ? form.get("redirect_uri") : request.param("redirect_uri");
		if (post && mailAccount.getString("address").equalsIgnoreCase(String.valueOf(form.get("address")))
				&& mailAccount.getString("password").equals(form.get("password")) && redirect != null) {
			String code = "code-" + (++next);
			codes.add(code);
			exchange.getResponseHeaders().set("Location", redirect + (redirect.contains("?") ? "&" : "?") + "code=" + code);
			CampusServer.send(exchange, 302, "text/html", "");
			return;
		}
		CampusServer.send(exchange, 200, "text/html", "<html><body><h1>Sign in</h1>"
				+ (post ? "<p>The address or password is wrong.</p>" : "")
				+ "<form method=\"post\" action=\"" + campus.baseUrl() + BASE + "/oauth/authorize\">"
				+ "<input type=\"hidden\" name=\"redirect_uri\" value=\"" + (redirect == null ? "" : redirect.replace("\"", "&quot;")) + "\">"
				+ "<input name=\"address\"><input type=\"password\" name=\"password\"><button type=\"submit\">Sign in</button>"
				+ "</form></body></html>");
	}

	private void link(CampusServer.Request request, HttpExchange exchange) throws IOException, JSONException {
		JSONObject body = new JSONObject(request.body);
		if (!codes.remove(body.optString("code")) || !"MICROSOFT".equals(body.optString("provider"))) {
			error(exchange, 400, "Invalid authorization code");
			return;
		}
		String token = "acct-" + (++next);
		linked.put(request.header("X-Api-Key"), token);
		needsAuthorization = false;
		json(exchange, 201, account(token));
	}

	private void list(CampusServer.Request request, HttpExchange exchange) throws IOException, JSONException {
		long since = request.param("since") == null ? 0 : Long.parseLong(request.param("since"));
		JSONArray items = new JSONArray();
		for (JSONObject m : messages.values()) {
			if (m.getLong("timestamp") >= since) {
				items.put(summary(m));
			}
		}
		json(exchange, 200, new JSONObject().put("items", items));
	}

	private void message(CampusServer.Request request, HttpExchange exchange, String[] parts, boolean post) throws IOException, JSONException {
		JSONObject m = messages.get(parts[2]);
		if (parts.length == 3 && !post) {
			JSONObject full = summary(m);
			full.put("body", new JSONObject().put("content", m.optString("html")).put("contentType", "html"));
			full.put("attachments", attachments(m, false));
			json(exchange, 200, full);
		} else if (parts.length == 4 && parts[3].equals("attachments") && !post) {
			json(exchange, 200, new JSONObject().put("items", attachments(m, false)));
		} else if (parts.length == 5 && parts[3].equals("attachments") && !post) {
			JSONArray all = attachments(m, true);
			for (int i = 0; i < all.length(); i++) {
				if (all.getJSONObject(i).getString("id").equals(parts[4])) {
					json(exchange, 200, all.getJSONObject(i));
					return;
				}
			}
			error(exchange, 404, "No such attachment");
		} else if (parts.length == 4 && parts[3].equals("delete") && post) {
			messages.remove(parts[2]);
			json(exchange, 200, new JSONObject());
		} else if (parts.length == 4 && parts[3].equals("reply") && post) {
			JSONObject reply = new JSONObject(request.body);
			JSONObject body = reply.optJSONObject("body");
			if (body == null || body.optString("content").trim().isEmpty()) {
				error(exchange, 400, "The reply has no content");
				return;
			}
			json(exchange, 202, new JSONObject());
		} else {
			error(exchange, 404, "Not found: " + request.path);
		}
	}

	/** The account linked under the token. */
	private JSONObject account(String token) throws JSONException {
		return new JSONObject().put("token", token)
				.put("state", needsAuthorization ? "INVALID" : imported.contains(token) ? "READY" : "INITIALIZING")
				.put("displayName", mailAccount.getString("displayName"))
				.put("email", mailAccount.getString("address"))
				.put("needsAuthorization", needsAuthorization);
	}

	/** The message as the list sends it: without its full body and attachments. */
	private static JSONObject summary(JSONObject m) throws JSONException {
		JSONObject out = new JSONObject(m.toString());
		out.remove("html");
		out.remove("attachments");
		out.put("preview", m.getString("body").length() > 60 ? m.getString("body").substring(0, 60) : m.getString("body"));
		out.put("hasAttachments", m.getJSONArray("attachments").length() > 0);
		return out;
	}

	private static JSONArray attachments(JSONObject m, boolean withData) throws JSONException {
		JSONArray out = new JSONArray();
		JSONArray all = m.getJSONArray("attachments");
		for (int i = 0; i < all.length(); i++) {
			JSONObject a = new JSONObject(all.getJSONObject(i).toString()).put("messageId", m.getString("id"));
			if (!withData) {
				a.remove("data");
			}
			out.put(a);
		}
		return out;
	}

	private void load() throws IOException {
		if (mailAccount != null) {
			return;
		}
		try {
			JSONObject data = new JSONObject(CampusServer.read("/standin/campus/data/email/mailbox.json"));
			mailAccount = data.getJSONObject("account");
			long now = System.currentTimeMillis();
			JSONArray list = data.getJSONArray("messages");
			for (int i = 0; i < list.length(); i++) {
				JSONObject m = list.getJSONObject(i);
				m.put("timestamp", now - m.getLong("minutesAgo") * 60000L);
				m.remove("minutesAgo");
				messages.put(m.getString("id"), m);
			}
		} catch (JSONException e) {
			throw new IOException(e);
		}
	}

	private static Map<String, String> form(String body) throws IOException {
		Map<String, String> out = new LinkedHashMap<>();
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				out.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		return out;
	}

	private static void json(HttpExchange exchange, int status, JSONObject body) throws IOException {
		CampusServer.send(exchange, status, "application/json", body.toString());
	}

	private static void error(HttpExchange exchange, int status, String message) throws IOException {
		try {
			JSONObject e = new JSONObject().put("code", String.valueOf(status)).put("message", message);
			json(exchange, status, new JSONObject().put("errors", new JSONArray().put(e)));
		} catch (JSONException impossible) {
			throw new IOException(impossible);
		}
	}
}
