/*
 * Maps the adapter's view type to a module-row holder, inflating the shared child layout against
 * the parent without attaching it; the RecyclerView attaches the returned holder's view itself.
 */
package ca.torvotix.modulesmanagement.ui;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import ca.torvotix.common.ListItemViewHolder;
import ca.torvotix.common.interfaces.ViewHolderFactory;
import ca.torvotix.naitmobileprod.R;

public class ModuleViewHolderFactory implements ViewHolderFactory {
  private LayoutInflater inflater;

  public ModuleViewHolderFactory(LayoutInflater inflater) {
    this.inflater = inflater;
  }

  @Override
  public ListItemViewHolder createViewHolder(ViewGroup parent, int viewType) {
    // All module rows share one layout; unknown view types yield null
    switch (viewType) {
      // Type 3 gives a notifications row, 2 a configurable module row and 14 a dashboard row.
      case 3:
        return new NotificationsViewHolder(
            inflater.inflate(R.layout.module_management_recycler_child_layout, parent, false));
      case 2:
        return new ModuleManagementChildViewHolder(
            inflater.inflate(R.layout.module_management_recycler_child_layout, parent, false));

      case 14:
        return new DashboardViewHolder(
            inflater.inflate(R.layout.module_management_recycler_child_layout, parent, false));

      default: return null;
    }
  }
}
