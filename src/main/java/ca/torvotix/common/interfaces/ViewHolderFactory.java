/*
 * Builds a ListItemViewHolder from a parent ViewGroup and an int argument.
 */
package ca.torvotix.common.interfaces;

import android.view.ViewGroup;

import ca.torvotix.common.ListItemViewHolder;

public interface ViewHolderFactory {
    ListItemViewHolder createViewHolder(ViewGroup viewGroup, int i);
}
