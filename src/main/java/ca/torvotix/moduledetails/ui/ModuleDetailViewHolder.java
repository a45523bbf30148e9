/*
 * Binds one ModuleDetailsRow to a row with a label, a switch and an optional "current" line, and
 * reports switch toggles over the default EventBus. bind copies the row's selected, enabled and
 * visible flags onto the switch and attaches this holder as the listener only after setChecked. On
 * a first bind, or after releaseResources has removed the listener, filling the switch therefore
 * posts no event. A toggle writes the new state into the bound row object and posts that same
 * object inside a ModuleSwitchChangedEvent.
 */
package ca.torvotix.moduledetails.ui;

import android.support.v7.widget.SwitchCompat;
import android.text.TextUtils;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import ca.torvotix.common.ListItemViewHolder;
import ca.torvotix.common.helpers.ThemeTintUtils;
import ca.torvotix.moduledetails.rows.ModuleDetailsRow;
import ca.torvotix.naitmobileprod.R;

import org.greenrobot.eventbus.EventBus;

public class ModuleDetailViewHolder
    extends ListItemViewHolder<ModuleDetailsRow>
    implements CompoundButton.OnCheckedChangeListener {
  private TextView currentText;
  private SwitchCompat enabledSwitch;
  /**
   * Row from the latest bind; onCheckedChanged changes its selected flag directly.
   */
  private ModuleDetailsRow module;
  private TextView optionText;

  public ModuleDetailViewHolder(View itemView) {
    super(itemView);
    optionText = (TextView) itemView.findViewById(R.id.detail_option_text);
    enabledSwitch = (SwitchCompat) itemView.findViewById(R.id.detail_switch);
    currentText = (TextView) itemView.findViewById(R.id.detail_current_text);
    ThemeTintUtils.tintSwitchWithTheme(enabledSwitch);
  }

  @Override
  public void bind(ModuleDetailsRow moduleDetailsRow) {
    module = moduleDetailsRow;
    enabledSwitch.setChecked(module.selected);
    enabledSwitch.setEnabled(module.enabled);
    // The row's visible flag decides whether the switch takes taps, while its enabled flag sets
    // the enabled state.
    enabledSwitch.setClickable(module.visible);
    // A title resource id of 0 or less is skipped; when detailText is also set, it replaces the
    // title because it is applied second.
    if (module.titleResId > 0) optionText.setText(module.titleResId);
    if (!TextUtils.isEmpty(module.detailText)) optionText.setText(module.detailText);
    if (!TextUtils.isEmpty(module.subtitle)) {
      currentText.setVisibility(View.VISIBLE);
      // The subtitle fills the argument of the prefix string resource; the line is hidden when the
      // subtitle is null or empty.
      currentText.setText(itemView.getContext().getString(R.string.module_details_current_title_prefix, module.subtitle));
    } else currentText.setVisibility(View.GONE);
    enabledSwitch.setOnCheckedChangeListener(this);
  }

  @Override
  public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
    // The row is changed in place, so whoever handles the event sees the new state on the object
    // it receives.
    module.selected = isChecked;
    EventBus.getDefault().post(new ModuleSwitchChangedEvent(module));
  }

  @Override
  public void releaseResources() {
    currentText.setText("");
    enabledSwitch.setOnCheckedChangeListener(null);
  }

  /**
   * Posted on every toggle; the package-private constructor keeps creation inside this package.
   */
  public static class ModuleSwitchChangedEvent {
    public final ModuleDetailsRow module;

    ModuleSwitchChangedEvent(ModuleDetailsRow module) {
      this.module = module;
    }
  }
}
