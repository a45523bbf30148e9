/*
 * Row holder for the dashboard module: it binds exactly like the notifications row, then replaces
 * the label text with the dashboard string.
 */
package ca.torvotix.modulesmanagement.ui;

import android.view.View;

import ca.torvotix.modulesmanagement.items.BaseModuleItem;
import ca.torvotix.naitmobileprod.R;

public class DashboardViewHolder extends NotificationsViewHolder {

  public DashboardViewHolder(View view) {
    super(view);
  }

  @Override
  public void bind(BaseModuleItem data) {
    super.bind(data);
    this.childLabel.setText(R.string.dashboard);
  }
}
