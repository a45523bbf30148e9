package ca.torvotix.email.model;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * An attachment of a message (see EmailAuthHelper): {"id","messageId","name","contentType",
 * "isInline","data"}. data (Base64) is present only when the attachment itself was fetched.
 */
public class Attachment implements Serializable {
	private static final long serialVersionUID = 1L;

	private final String id;
	private final String messageId;
	private final String name;
	private final String contentType;
	private final boolean inline;
	private final String data;

	public Attachment(JSONObject json) {
		id = json.isNull("id") ? null : json.optString("id");
		messageId = json.isNull("messageId") ? null : json.optString("messageId");
		name = json.isNull("name") ? null : json.optString("name");
		contentType = json.optString("contentType", "");
		inline = json.optBoolean("isInline", false);
		data = json.isNull("data") ? null : json.optString("data");
	}

	public String getId() {
		return id;
	}

	public String getMessageId() {
		return messageId;
	}

	public String getName() {
		return name;
	}

	public String getContentType() {
		return contentType;
	}

	public boolean isInline() {
		return inline;
	}

	/** The content as Base64, or null when only the description was fetched. */
	public String getData() {
		return data;
	}
}
