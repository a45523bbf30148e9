package ca.torvotix.common.decorations;

import android.view.View;

/**
 * Decides whether a divider is drawn below the row at an adapter position.
 */
public interface ItemDividerFilter {
	boolean isDividerShown(View child, int adapterPosition);
}
