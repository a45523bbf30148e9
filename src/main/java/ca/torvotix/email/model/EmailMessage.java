/*
 * Parses one inbox item from JSON into fixed fields, plus the read and seen flags that can change
 * afterwards and a list-only selection flag. toJson writes the message back to the same JSON
 * shape. equals and hashCode depend on the id alone, so sets and list lookups treat copies of one
 * message as the same message.
 */
package ca.torvotix.email.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One message of the inbox list, as the email service sends it in "items" (see EmailAuthHelper):
 * {"id","subject","preview","body","timestamp","from":{..},"to":[..],"cc":[..],"isRead","isSeen",
 * "isHidden","isStarred","hasAttachments"}. Messages are equal when their ids are.
 */
public class EmailMessage implements Serializable {
	private static final long serialVersionUID = 1L;

	private final String id;
	private final String subject;
	private final String preview;
	private final String body;
	private final long timestamp;
	private final EmailSource from;
	/**
	 * Holds the sender first when there is one, then the to addresses, then the cc addresses, each
	 * in JSON order. toJson relies on the sender sitting at index 0 whenever from is not null.
	 */
	private final List<EmailSource> sources = new ArrayList<>();
	private final boolean hidden;
	private final boolean starred;
	private final boolean attachments;
	/**
	 * read and seen are the only stored fields that change after parsing, through setRead and
	 * setSeen. toJson writes their current values.
	 */
	private boolean read;
	private boolean seen;
	// A list selection only, never stored with the message.
	private transient boolean selected;

	/**
	 * Missing text fields become empty strings and missing flags become false, while a missing or
	 * null id stays null. A missing timestamp becomes 0.
	 */
	public EmailMessage(JSONObject json) {
		id = json.isNull("id") ? null : json.optString("id");
		subject = json.optString("subject", "");
		preview = json.optString("preview", "");
		body = json.optString("body", "");
		timestamp = json.optLong("timestamp", 0);
		JSONObject f = json.optJSONObject("from");
		from = f == null ? null : new EmailSource(f);
		if (from != null) sources.add(from);
		addSources(json.optJSONArray("to"));
		addSources(json.optJSONArray("cc"));
		read = json.optBoolean("isRead", false);
		seen = json.optBoolean("isSeen", false);
		hidden = json.optBoolean("isHidden", false);
		starred = json.optBoolean("isStarred", false);
		attachments = json.optBoolean("hasAttachments", false);
	}

	/**
	 * A null array, meaning the key was absent, adds nothing. Entries that are not JSON objects
	 * are skipped.
	 */
	private void addSources(JSONArray arr) {
		if (arr == null) return;
		for (int i = 0; i < arr.length(); i++) {
			JSONObject o = arr.optJSONObject(i);
			if (o != null) sources.add(new EmailSource(o));
		}
	}

	public String getId() {
		return id;
	}

	public EmailSource getSender() {
		return from;
	}

	public EmailSource getFrom() {
		return from;
	}

	public String getSubject() {
		return subject;
	}

	public String getBody() {
		return body;
	}

	public String getPreview() {
		return preview;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public long getDate() {
		return timestamp;
	}

	/** Every address of the message: the sender first, then the recipients. */
	public List<EmailSource> getSources() {
		return sources;
	}

	public boolean isRead() {
		return read;
	}

	public void setRead(boolean read) {
		this.read = read;
	}

	public void setSeen(boolean seen) {
		this.seen = seen;
	}

	public boolean isHidden() {
		return hidden;
	}

	public boolean isStarred() {
		return starred;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	public boolean hasAttachment() {
		return attachments;
	}

	public boolean hasAttachments() {
		return attachments;
	}

	/**
	 * Starts after index 0 when from is set, so every recipient, cc included, goes under "to". For
	 * example, a sender with two to addresses and one cc address gives a "to" array of three
	 * entries. selected is not written.
	 */
	public JSONObject toJson() {
		JSONObject json = new JSONObject();
		try {
			json.put("id", id);
			json.put("subject", subject);
			json.put("preview", preview);
			json.put("body", body);
			json.put("timestamp", timestamp);
			if (from != null) json.put("from", from.toJson());
			JSONArray to = new JSONArray();
			for (int i = from == null ? 0 : 1; i < sources.size(); i++) to.put(sources.get(i).toJson());
			json.put("to", to);
			json.put("isRead", read);
			json.put("isSeen", seen);
			json.put("isHidden", hidden);
			json.put("isStarred", starred);
			json.put("hasAttachments", attachments);
		} catch (JSONException ignore) {
		}
		return json;
	}

	/**
	 * Compares ids only, so messages with the same id are equal even when their flags differ. Two
	 * messages with null ids are also equal.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (!(o instanceof EmailMessage)) return false;
		String other = ((EmailMessage) o).id;
		return id == null ? other == null : id.equals(other);
	}

	/**
	 * Matches equals: a null id hashes to 0.
	 */
	@Override
	public int hashCode() {
		return id == null ? 0 : id.hashCode();
	}
}
