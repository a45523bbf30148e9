package ca.torvotix.email.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A whole message as the email service sends it for reading or replying (see EmailAuthHelper):
 * {"id",...,"body":{"content","contentType"},"attachments":[..]}.
 */
public class EmailContent {
	private final HtmlBody body;
	private final List<Attachment> attachments = new ArrayList<>();

	public EmailContent(JSONObject json) {
		body = new HtmlBody(json.optJSONObject("body"));
		JSONArray arr = json.optJSONArray("attachments");
		if (arr != null) {
			for (int i = 0; i < arr.length(); i++) {
				JSONObject o = arr.optJSONObject(i);
				if (o != null) attachments.add(new Attachment(o));
			}
		}
	}

	public HtmlBody getHtmlBody() {
		return body;
	}

	public HtmlBody getBody() {
		return body;
	}

	/** Never null; empty when the message has none. */
	public List<Attachment> getAttachments() {
		return attachments;
	}
}
