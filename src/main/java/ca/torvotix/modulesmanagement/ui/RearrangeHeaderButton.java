/*
 * Shows a rearrange button in the activity header while reorder mode is on and hides it when
 * reorder mode ends. The button is looked up in the header container, inflated into it on first
 * use if it is absent, and wired to the given click listener once.
 */
package ca.torvotix.modulesmanagement.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import ca.torvotix.modulesmanagement.ReorderModeListener;
import ca.torvotix.naitmobileprod.R;
import ca.torvotix.ui.Activity;

public class RearrangeHeaderButton implements ReorderModeListener {
  private LinearLayout headerContainer;
  private ImageView rearrangeButton;
  private Activity activity;
  private View.OnClickListener clickListener;

  public RearrangeHeaderButton(Activity activity, View.OnClickListener clickListener) {
    this.activity = activity;
    this.clickListener = clickListener;
  }

  private void showRearrangeButton(View.OnClickListener clickListener) {
    this.headerContainer = (LinearLayout) activity.findViewById(R.id.header_right_container_id);

    // A button already found is kept; otherwise the header is searched, and the layout is inflated
    // and attached into the container only if the header has none.
    if (rearrangeButton == null) rearrangeButton = (ImageView) headerContainer.findViewById(R.id.rerrange_button);

    if (rearrangeButton == null) {
      LayoutInflater inflater = activity.getLayoutInflater();

      inflater.inflate(R.layout.rerrange_button_layout, headerContainer, true);
    }

    rearrangeButton = (ImageView) headerContainer.findViewById(R.id.rerrange_button);
    rearrangeButton.setOnClickListener(clickListener);
    rearrangeButton.setVisibility(View.VISIBLE);
  }

  @Override
  public void onReorderStart() {
    if (headerContainer == null || rearrangeButton == null) {
      showRearrangeButton(clickListener);
    } else {
      rearrangeButton.setVisibility(View.VISIBLE);
    }
  }

  @Override
  public void onReorderEnd() {
    // INVISIBLE keeps the button's space in the header; ending before any start does nothing.
    if (rearrangeButton != null) {
      rearrangeButton.setVisibility(View.INVISIBLE);
    }
  }
}
