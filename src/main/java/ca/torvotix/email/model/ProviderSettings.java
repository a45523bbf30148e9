package ca.torvotix.email.model;

import android.net.Uri;

import ca.torvotix.email.EmailAuthHelper;

/**
 * OAuth settings of a provider. Only MICROSOFT is supported: its authorize page is served through
 * the email service (EmailAuthHelper documents the paths), which sends the browser back to the
 * redirect URI with a "code" parameter.
 */
public class ProviderSettings {
	private final EmailProvider.ProviderType type;

	public ProviderSettings(EmailProvider.ProviderType type) {
		this.type = type;
	}

	public EmailProvider.ProviderType getProviderType() {
		return type;
	}

	public boolean isSupported() {
		return type == EmailProvider.ProviderType.MICROSOFT;
	}

	public Uri getAuthEndpoint() {
		return Uri.parse(EmailAuthHelper.getServiceUrl() + "/oauth/authorize");
	}

	public Uri getRedirectUri() {
		return Uri.parse(EmailAuthHelper.getServiceUrl() + "/oauth/callback");
	}

	public String getScope() {
		return "offline_access Mail.ReadWrite Mail.Send User.Read";
	}
}
