package ca.torvotix.email.model;

import org.json.JSONObject;

/**
 * A message body as the email service reads and writes it: {"content","contentType"}, where
 * contentType is "html" or "text".
 */
public class HtmlBody {
	private final JSONObject json;

	public HtmlBody(JSONObject json) {
		this.json = json == null ? new JSONObject() : json;
	}

	/** The body as HTML; a text body is escaped and its line breaks kept. */
	public String getHtml() {
		String content = json.optString("content", "");
		if ("text".equalsIgnoreCase(json.optString("contentType", "html"))) {
			content = android.text.TextUtils.htmlEncode(content).replace("\n", "<br>");
		}
		return content;
	}

	public JSONObject toJson() {
		return json;
	}
}
