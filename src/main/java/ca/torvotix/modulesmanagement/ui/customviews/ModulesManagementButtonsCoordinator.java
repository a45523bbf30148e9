/*
 * Lays out one ModuleManagementButton per slot in equal-width weighted columns, and taps keep at
 * most one of them checked. A tap, or setChecked with a slot, checks that button, reports its slot
 * to the listener and unchecks the rest.
 */
package ca.torvotix.modulesmanagement.ui.customviews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import ca.torvotix.common.interfaces.ValueListener;
import ca.torvotix.modulesmanagement.items.ModuleSlot;
import ca.torvotix.naitmobileprod.R;

import java.util.List;

public class ModulesManagementButtonsCoordinator extends LinearLayout implements View.OnClickListener {
  private ValueListener<ModuleSlot> listener;

  public ModulesManagementButtonsCoordinator(Context context, AttributeSet attrs) {
    super(context, attrs);
    setWeightSum(1f);
  }

  public void setListener(ValueListener<ModuleSlot> listener) {
    this.listener = listener;
  }

  public void setModules(List<ModuleSlot> slots) {
    removeAllViews();
    for(ModuleSlot slot: slots) {
      ModuleManagementButton layout = (ModuleManagementButton) LayoutInflater.from(getContext()).inflate(R.layout.module_management_button_layout, this, false);
      layout.setModel(slot);
      layout.setOnClickListener(this);
      LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) layout.getLayoutParams();
      // The weights add up to the weightSum of 1 set in the constructor, so with four slots each
      // button gets 0.25 of the width. An empty list adds no buttons.
      lp.weight = 1f/(float) slots.size();
      addView(layout, layout.getLayoutParams());
    }
  }

  @Override
  public void onClick(View v) {
    // Children are cast as buttons, since setModules is the only code here that adds them.
    if (!(v instanceof ModuleManagementButton)) return;
    ModuleManagementButton button = (ModuleManagementButton)v;
    button.setChecked(true);

    if (listener != null)
      listener.onValue(button.getModel());

    for (int i = 0; i < getChildCount(); ++i) {
      ModuleManagementButton otherLayout = (ModuleManagementButton) getChildAt(i);
      if (otherLayout != button) otherLayout.setChecked(false);
    }
  }

  public void setChecked(ModuleSlot slot) {
    for (int i = 0; i < getChildCount(); i++) {
      ModuleManagementButton button = (ModuleManagementButton) getChildAt(i);
      // Matches by reference, not equals, so the slot must be one of the objects passed to
      // setModules. Going through onClick also notifies the listener; if nothing matches, nothing
      // changes.
      if (button.getModel() == slot) {
        onClick(button);
        return;
      }
    }
  }
}
