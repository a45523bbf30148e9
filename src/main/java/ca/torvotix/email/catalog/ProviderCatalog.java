/*
 * Builds the list of providers offered for linking an account, one instance at a time, naming each
 * provider from the app's string resources. Callers read the list through getProviders.
 */
package ca.torvotix.email.catalog;

import android.content.Context;

import ca.torvotix.email.model.EmailProvider;
import ca.torvotix.naitmobileprod.Main;
import ca.torvotix.naitmobileprod.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The mail providers offered when adding an account, one for each provider type.
 */
public class ProviderCatalog {
	private final List<EmailProvider> providers = new ArrayList<>();

	/**
	 * Adds one entry per provider type, in the order Microsoft, Exchange, Google. Needs Main's
	 * application context to be available when the catalog is constructed.
	 */
	public ProviderCatalog() {
		Context context = Main.getAppContext();
		providers.add(new EmailProvider(EmailProvider.ProviderType.MICROSOFT, context.getString(R.string.email_provider_microsoft)));
		providers.add(new EmailProvider(EmailProvider.ProviderType.EXCHANGE, context.getString(R.string.email_provider_exchange)));
		providers.add(new EmailProvider(EmailProvider.ProviderType.GOOGLE, context.getString(R.string.email_provider_google)));
	}

	public boolean hasProviders() {
		return !providers.isEmpty();
	}

	public List<EmailProvider> getProviders() {
		return providers;
	}
}
