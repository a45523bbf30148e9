/*
 * Shows the activity's table reorder button during reorder mode and removes it from the layout
 * afterwards, finding the view lazily on first use.
 */
package ca.torvotix.modulesmanagement.ui;

import android.view.View;

import ca.torvotix.modulesmanagement.ReorderModeListener;
import ca.torvotix.naitmobileprod.R;
import ca.torvotix.ui.Activity;

public class TableReorderButton implements ReorderModeListener {
  private View reorderButton;
  private Activity activity;
  private View.OnClickListener clickListener;

  public TableReorderButton(Activity activity, View.OnClickListener clickListener) {
    this.activity = activity;
    this.clickListener = clickListener;
  }

  private void ensureReorderButton() {
    if (reorderButton == null)
      reorderButton = activity.findViewById(R.id.table_reorder_button);
  }

  @Override
  public void onReorderStart() {
    ensureReorderButton();
    // The listener is reattached on each start; the button is found by id in the activity, so the
    // activity's layout must contain it.
    reorderButton.setOnClickListener(clickListener);
    reorderButton.setVisibility(View.VISIBLE);
  }

  @Override
  public void onReorderEnd() {
    ensureReorderButton();
    reorderButton.setVisibility(View.GONE);
  }
}
