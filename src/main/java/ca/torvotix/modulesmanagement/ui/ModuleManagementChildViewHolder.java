/*
 * Binds one configurable module row in the module-management list and reports taps on it through
 * the default EventBus. Per item, bind either shows a navigation arrow and posts a
 * ModuleSelectedEvent on click, or shows a rearrange handle with no click handling.
 * releaseResources undoes the per-item state before the holder is reused.
 */
package ca.torvotix.modulesmanagement.ui;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import ca.torvotix.common.ListItemViewHolder;
import ca.torvotix.common.helpers.ThemeTintUtils;
import ca.torvotix.common.helpers.ViewCrossfader;
import ca.torvotix.modulesmanagement.items.ModuleItem;
import ca.torvotix.naitmobileprod.R;

import org.greenrobot.eventbus.EventBus;

public class ModuleManagementChildViewHolder extends ListItemViewHolder<ModuleItem> {

  /**
   * Posted on a row tap; module is the item that was bound to the tapped row.
   */
  public static class ModuleSelectedEvent {
    public ModuleItem module;
  }

  private ImageView handleRearrange;

  private ImageView rightArrow;

  private TextView textLabel;

  private TextView childLabel;

  public ModuleManagementChildViewHolder(View itemView) {
    super(itemView);
    childLabel = (TextView) itemView.findViewById(R.id.module_management_child_label);
    textLabel = (TextView) itemView.findViewById(R.id.module_management_text_label);
    rightArrow = (ImageView) itemView.findViewById(R.id.module_management_right_arrow);
    handleRearrange = (ImageView) itemView.findViewById(R.id.module_management_handle_rearrange);
  }

  private void setItemClick(final ModuleItem moduleItem)
  {
    this.itemView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        EventBus.getDefault().post(new ModuleSelectedEvent() {{
          this.module = moduleItem;
        }});
      }
    });
  }

  private void clearClick() {
    this.itemView.setOnClickListener(null);
  }

  @Override
  public void bind(ModuleItem data) {
    childLabel.setText(data.module.getTitle());

    boolean shouldShow = data.pinned || data.movable;
    textLabel.setVisibility(shouldShow ? View.VISIBLE : View.GONE);
    // When an item is both pinned and movable, the movable text wins because it is set second.
    if (data.pinned) {
      textLabel.setText(R.string.module_management_default_text);
    }

    if (data.movable) {
      textLabel.setText(R.string.module_management_footer_item_text);
    }

    // Checked rows cross-fade the arrow out and the drag handle in, and stop reacting to taps;
    // unchecked rows do the reverse and become tappable.
    if (data.checked) {
      ViewCrossfader.crossfade(rightArrow, handleRearrange, 300);
      clearClick();
    } else {
      setItemClick(data);
      ViewCrossfader.crossfade(handleRearrange, rightArrow, 300);
    }
    ThemeTintUtils.tintImageWithTheme(rightArrow);

    // Hidden rows are never tappable and show no arrow; a checked row already had its click
    // cleared above.
    if (data.hidden) {
      if (!data.checked) clearClick();
      rightArrow.setVisibility(View.GONE);
    }
  }

  @Override
  public void releaseResources() {
    // Restores the arrow that a hidden item may have hidden, so a recycled holder starts from the
    // visible state that bind expects.
    childLabel.setText("");
    this.itemView.setOnClickListener(null);
    rightArrow.setVisibility(View.VISIBLE);
  }
}
