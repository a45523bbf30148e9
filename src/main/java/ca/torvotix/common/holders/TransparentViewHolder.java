/*
 * Sizes a blank row to the pixel height of its SpaceItem's dimension resource; nothing is drawn or
 * released.
 */
package ca.torvotix.common.holders;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import ca.torvotix.common.ListItemViewHolder;
import ca.torvotix.common.list.SpaceItem;

/**
 * An empty row that only takes the height its SpaceItem names.
 */
public class TransparentViewHolder extends ListItemViewHolder<SpaceItem> {

	public TransparentViewHolder(View itemView) {
		super(itemView);
	}

	@Override
	public void bind(SpaceItem row) {
		ViewGroup.LayoutParams params = itemView.getLayoutParams();
		// A view not yet attached may have no layout params; a full-width one is made so the
		// height can still be set.
		if (params == null) {
			params = new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0);
		}
		params.height = itemView.getResources().getDimensionPixelSize(row.heightResId);
		// Setting the params again makes the new height take effect.
		itemView.setLayoutParams(params);
	}

	@Override
	public void releaseResources() {
	}
}
