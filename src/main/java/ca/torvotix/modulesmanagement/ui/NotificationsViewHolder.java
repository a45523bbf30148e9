/*
 * Binds the fixed notifications row: the label always reads the notifications string in the
 * default label color, the arrow is shown as a lock icon, and the secondary text appears only for
 * visible items. Subclasses reuse childLabel to change the label after bind.
 */
package ca.torvotix.modulesmanagement.ui;

import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import ca.torvotix.common.ListItemViewHolder;
import ca.torvotix.modulesmanagement.items.BaseModuleItem;
import ca.torvotix.naitmobileprod.R;

public class NotificationsViewHolder extends ListItemViewHolder<BaseModuleItem> {
  protected final TextView childLabel;
  private final TextView textLabel;
  private final View arrow;

  public NotificationsViewHolder(View view) {
    super(view);
    childLabel = (TextView) view.findViewById(R.id.module_management_child_label);
    textLabel = (TextView) view.findViewById(R.id.module_management_text_label);
    // The lock icon is set once at construction, since bind never changes the arrow.
    arrow = view.findViewById(R.id.module_management_right_arrow);
    ((ImageView) arrow).setImageResource(R.drawable.ic_cell_lock);
  }

  @Override
  public void bind(BaseModuleItem data) {
    if (data.visible) {
      textLabel.setVisibility(View.VISIBLE);
      textLabel.setText(R.string.module_management_footer_item_text);
    } else {
      textLabel.setVisibility(View.GONE);
    }
    childLabel.setText(R.string.notifications);
    childLabel.setTextColor(ContextCompat.getColor(itemView.getContext(), R.color.module_management_default_label_color));
  }

  /**
   * Nothing to reset, because bind sets every view it touches on each call.
   */
  @Override
  public void releaseResources() { }
}
