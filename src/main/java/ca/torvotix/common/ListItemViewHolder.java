/*
 * Base RecyclerView holder that binds one ListRow subtype and can collapse its item view.
 */
package ca.torvotix.common;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import ca.torvotix.common.list.ListRow;

public abstract class ListItemViewHolder<T extends ListRow> extends RecyclerView.ViewHolder {

  public ListItemViewHolder(View itemView) {
    super(itemView);
  }

  public abstract void bind(T row);


  /**
   * Controls the visibility of an item with RecyclerView.LayoutParams
   */
  public void setItemVisible(boolean isVisible) {
    // The cast assumes the item is laid out by a RecyclerView. Showing resets the size to
    // WRAP_CONTENT by MATCH_PARENT, replacing any size from the item layout. Hiding sets GONE and
    // a 0 by 0 size, so the row takes no space. setLayoutParams applies the change.
    RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) itemView.getLayoutParams();
    if (isVisible) {
      params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
      params.width = ViewGroup.LayoutParams.MATCH_PARENT;
      itemView.setVisibility(View.VISIBLE);
    } else {
      itemView.setVisibility(View.GONE);
      params.height = 0;
      params.width = 0;
    }
    itemView.setLayoutParams(params);
  }

  public abstract void releaseResources();

}
