/*
 * Checkable tile that shows one ModuleSlot as a drawable-backed check box above a caption. Its
 * content layout is inflated into itself in onFinishInflate, which also loads the colors, so
 * setModel and setChecked work only after that point. Checking changes the caption color,
 * background, box state and box tint together.
 */
package ca.torvotix.modulesmanagement.ui.customviews;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Checkable;
import android.widget.LinearLayout;
import android.widget.TextView;

import ca.torvotix.Style;
import ca.torvotix.common.helpers.ThemeTintUtils;
import ca.torvotix.modulesmanagement.items.ModuleSlot;
import ca.torvotix.naitmobileprod.R;

public class ModuleManagementButton extends LinearLayout implements Checkable {
  private TextView footerText;

  private int inactiveColor;

  private int activeColor;

  private int checkedColor;

  private int backgroundColor;

  private CheckBox checkBox;

  private boolean checked = false;

  /**
   * Default slot shown until setModel replaces it; row is used as a drawable resource and column
   * as a string resource.
   */
  private ModuleSlot model = new ModuleSlot(R.drawable.module_management_feed_button_selector, R.string.feed);

  public ModuleManagementButton(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  private void loadColors() {
    this.inactiveColor = ContextCompat.getColor(getContext(), R.color.module_management_layout_inactive_color);
    this.activeColor = ContextCompat.getColor(getContext(), R.color.white);
    this.backgroundColor = ContextCompat.getColor(getContext(), R.color.module_management_layout_background);
  }

  private void inflateView() {
    LayoutInflater inflater = LayoutInflater.from(getContext());
    View root = inflater.inflate(R.layout.module_management_button_view, this, true);

    checkBox = (CheckBox) root.findViewById(R.id.module_management_image);
    footerText = (TextView) root.findViewById(R.id.module_management_footer_text);

    bindModel();
  }

  private void bindModel() {
    checkBox.setBackground(ContextCompat.getDrawable(getContext(), model.row));
    footerText.setText(this.model.column);

  }

  public ModuleSlot getModel() {
    return model;
  }

  @Override
  public boolean isChecked() {
    return this.checked;
  }

  @Override
  protected void onFinishInflate() {
    super.onFinishInflate();

    loadColors();
    inflateView();
    // The checked color follows the custom theme when one exists, otherwise the header color
    // resource.
    checkedColor = Style.hasCustomTheme() ? Style.getThemeColor(getContext()) : ContextCompat.getColor(getContext(), R.color.module_management_fragment_header_color);
  }

  // Touches are handled by the button as a whole, never by its children
  @Override
  public boolean onInterceptTouchEvent(MotionEvent ev) {
    return true;
  }

  @Override
  public void setChecked(boolean checked) {
    this.checked = checked;

    // Checked: the caption and box tint use the checked color on the active background. Unchecked:
    // both use the inactive color on the layout background.
    footerText.setTextColor(this.checked ? checkedColor : inactiveColor);
    this.setBackgroundColor(this.checked ? activeColor : backgroundColor);
    checkBox.setChecked(checked);

    ThemeTintUtils.tintButton(this.checkBox, this.checked ? checkedColor : inactiveColor);
    invalidate();
  }

  public void setModel(ModuleSlot model) {
    this.model = model;
    // Rebinds immediately, so the model must be set after inflation has created the check box and
    // caption.
    bindModel();
  }

  @Override
  public void toggle() {
    // Flips the flag and then routes through setChecked, so all the visuals follow the new state.
    this.checked = !this.checked;
    setChecked(this.checked);
  }
}
