package ca.torvotix.common;

import android.view.ViewGroup;

import ca.torvotix.common.interfaces.ViewHolderFactory;

/**
 * Chains view holder factories: the first one that makes a holder for the view type wins.
 */
public class DefaultAdapterFactory implements ViewHolderFactory {
	private final ViewHolderFactory[] factories;

	public DefaultAdapterFactory(ViewHolderFactory... factories) {
		this.factories = factories;
	}

	@Override
	public ListItemViewHolder createViewHolder(ViewGroup parent, int viewType) {
		for (ViewHolderFactory factory : factories) {
			ListItemViewHolder holder = factory.createViewHolder(parent, viewType);
			if (holder != null) {
				return holder;
			}
		}
		return null;
	}
}
