/*
 * Creates the module-detail row holder for view type 6 by inflating module_details_row_layout
 * against the parent. Every other view type returns null.
 */
package ca.torvotix.moduledetails.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ca.torvotix.common.ListItemViewHolder;
import ca.torvotix.common.interfaces.ViewHolderFactory;
import ca.torvotix.naitmobileprod.R;

public class ModuleDetailsAdapterFactory
    implements ViewHolderFactory {
  private LayoutInflater inflater;

  public ModuleDetailsAdapterFactory(LayoutInflater inflater) {
    this.inflater = inflater;
  }

  @Override
  public ListItemViewHolder createViewHolder(ViewGroup parent, int viewType) {
    switch (viewType) {
      case 6:
        // Passing false leaves attaching the row to the RecyclerView.
        View itemView = inflater.inflate(R.layout.module_details_row_layout, parent, false);
        return new ModuleDetailViewHolder(itemView);
    }
    return null;
  }
}
