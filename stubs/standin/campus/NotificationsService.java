// Stands in for the campus push server's notification endpoints: the alerts feed each device reads, the
// read/unread/delete marks the app sends for it, the per-device push preferences and unregistering.
// Alerts come from data/alerts.json; a "Date" written as "${daysAgo:N}" is sent as N days before now
// ("/Date(ms)/"), so the feed's date groups stay the same whatever the day.
//
// Endpoints:
//   GET  /alerts?trackingId=..&action=a,b,..    the alerts on the asked channels that this device has
//                                               not deleted, each with "Read" ("true"/"false")
//   POST /alerts/status {trackingId, action: READ|UNREAD|DELETE, ids: "id,id"}   marks them for the device
//   POST /registrations/manage?trackingId=..&token=..  {enablePushActions, disablePushActions} (ids, comma)
//                                               the channels the device gets pushes of
//   GET  /registrations/manage?trackingId=..    {disablePushActions}: the channels turned off
//   POST /push/unregister {deviceToken, platform, trackingId}   the device gets no more pushes
package standin.campus;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NotificationsService implements CampusServer.Service {

	private static final Pattern ALERT = Pattern.compile("\\{[^{}]*\\}");
	private static final Pattern DAYS_AGO = Pattern.compile("\\$\\{daysAgo:(\\d+)\\}");

	/** Per device: alert unique id to READ, UNREAD or DELETE. */
	private final Map<String, Map<String, String>> marks = new HashMap<>();
	/** Per device: the channels it turned push off for. */
	private final Map<String, TreeSet<String>> pushOff = new HashMap<>();
	/** Devices that unregistered: tracking id to the token they gave. */
	private final Map<String, String> unregistered = new LinkedHashMap<>();

	@Override
	public synchronized boolean answer(CampusServer campus, CampusServer.Request request, HttpExchange exchange) throws IOException {
		String device = request.param("trackingId");
		if (request.path.equals("/alerts") && "GET".equals(request.method)) {
			CampusServer.send(exchange, 200, "application/json", alerts(campus, device, request.param("action")));
			return true;
		}
		if (request.path.equals("/registrations/manage") && "GET".equals(request.method)) {
			TreeSet<String> off = pushOff.get(device);
			CampusServer.send(exchange, 200, "application/json",
					"{\"disablePushActions\": \"" + (off == null ? "" : String.join(",", off)) + "\"}");
			return true;
		}
		if (!"POST".equals(request.method)) {
			return false;
		}
		if (request.path.equals("/alerts/status")) {
			device = field(request.body, "trackingId");
			String action = field(request.body, "action");
			String ids = field(request.body, "ids");
			if (device == null || ids == null || !Arrays.asList("READ", "UNREAD", "DELETE").contains(action)) {
				CampusServer.send(exchange, 400, "application/json", "{\"error\":\"trackingId, action and ids needed\"}");
				return true;
			}
			Map<String, String> mine = marks.computeIfAbsent(device, k -> new HashMap<>());
			for (String id : ids.split(",")) {
				if (!id.isEmpty() && !"DELETE".equals(mine.get(id))) {
					mine.put(id, action);
				}
			}
			CampusServer.send(exchange, 200, "application/json", "{\"status\":\"ok\"}");
			return true;
		}
		if (request.path.equals("/registrations/manage")) {
			if (device == null || device.isEmpty()) {
				CampusServer.send(exchange, 400, "application/json", "{\"error\":\"trackingId missing\"}");
				return true;
			}
			TreeSet<String> off = pushOff.computeIfAbsent(device, k -> new TreeSet<>());
			off.addAll(list(field(request.body, "disablePushActions")));
			off.removeAll(list(field(request.body, "enablePushActions")));
			CampusServer.send(exchange, 200, "application/json", "{\"status\":\"ok\",\"message\":\"Notification settings saved\"}");
			return true;
		}
		if (request.path.equals("/push/unregister")) {
			device = field(request.body, "trackingId");
			if (device == null || device.isEmpty()) {
				CampusServer.send(exchange, 400, "application/json", "{\"error\":\"trackingId missing\"}");
				return true;
			}
			unregistered.put(device, String.valueOf(field(request.body, "deviceToken")));
			CampusServer.send(exchange, 200, "application/json", "{\"status\":\"unregistered\"}");
			return true;
		}
		return false;
	}

	private String alerts(CampusServer campus, String device, String channels) throws IOException {
		String text = CampusServer.read("/standin/campus/data/alerts.json").replace("${base}", campus.baseUrl());
		List<String> asked = channels == null ? null : list(channels);
		Map<String, String> mine = device == null || marks.get(device) == null ? Collections.<String, String>emptyMap() : marks.get(device);
		StringBuilder out = new StringBuilder("{\"alerts\": [");
		Matcher days = DAYS_AGO.matcher(text);
		StringBuffer dated = new StringBuffer();
		while (days.find()) {
			long ms = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(Long.parseLong(days.group(1)));
			days.appendReplacement(dated, "/Date(" + ms + ")/");
		}
		days.appendTail(dated);
		Matcher m = ALERT.matcher(dated.substring(dated.indexOf("[")));
		boolean first = true;
		while (m.find()) {
			String alert = m.group();
			String id = field(alert, "UniqueId");
			if ("DELETE".equals(mine.get(id)) || (asked != null && !asked.contains(field(alert, "Channel")))) {
				continue;
			}
			alert = alert.substring(0, alert.lastIndexOf("}")) + ", \"Read\": \"" + "READ".equals(mine.get(id)) + "\"}";
			out.append(first ? "\n\t" : ",\n\t").append(alert);
			first = false;
		}
		return out.append("\n]}").toString();
	}

	/** The string value of a top-level field of a flat JSON object, or null. */
	private static String field(String json, String name) {
		Matcher m = Pattern.compile("\"" + Pattern.quote(name) + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
		return m.find() ? m.group(1) : null;
	}

	private static List<String> list(String ids) {
		List<String> out = new ArrayList<>();
		if (ids != null) {
			for (String id : ids.split(",")) {
				if (!id.trim().isEmpty()) {
					out.add(id.trim());
				}
			}
		}
		return out;
	}
}
