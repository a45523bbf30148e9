package ca.torvotix.email.model;

import java.io.Serializable;

/**
 * A mail provider the user can link an account from (see ProviderCatalog).
 */
public class EmailProvider implements Serializable {
	private static final long serialVersionUID = 1L;

	public enum ProviderType {
		MICROSOFT, EXCHANGE, GOOGLE
	}

	private final ProviderType type;
	private final String name;

	public EmailProvider(ProviderType type, String name) {
		this.type = type;
		this.name = name;
	}

	public ProviderType getType() {
		return type;
	}

	public String getName() {
		return name;
	}
}
