/*
 * Lets a divider filter be written with shouldDecorate; the default isDividerShown passes view and
 * position straight through.
 */
package ca.torvotix.common.decorations;

import android.view.View;

/**
 * An ItemDividerFilter written as shouldDecorate.
 */
public interface ItemFilter extends ItemDividerFilter {
	boolean shouldDecorate(View view, int position);

	@Override
	default boolean isDividerShown(View child, int adapterPosition) {
		return shouldDecorate(child, adapterPosition);
	}
}
