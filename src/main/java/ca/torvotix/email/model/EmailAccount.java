package ca.torvotix.email.model;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * The mail account linked on the email service (see EmailAuthHelper): {"token","state",
 * "displayName","email","needsAuthorization"}. state is READY, INITIALIZING (the service is
 * still importing the mailbox) or INVALID.
 */
public class EmailAccount implements Serializable {
	private static final long serialVersionUID = 1L;

	private final String token;
	private final String state;
	private final String displayName;
	private final String email;
	private final boolean needsAuthorization;

	public EmailAccount(JSONObject json) {
		token = json.isNull("token") ? null : json.optString("token");
		state = json.isNull("state") ? null : json.optString("state");
		displayName = json.isNull("displayName") ? null : json.optString("displayName");
		email = json.isNull("email") ? null : json.optString("email");
		needsAuthorization = json.optBoolean("needsAuthorization", false);
	}

	public String getToken() {
		return token;
	}

	public String getState() {
		return state;
	}

	/** True when the provider has revoked access and the user has to sign in again. */
	public boolean needsAuthorization() {
		return needsAuthorization;
	}

	public String getDisplayName() {
		return displayName == null || displayName.isEmpty() ? email : displayName;
	}

	public String getEmail() {
		return email;
	}
}
