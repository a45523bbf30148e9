/*
 * View contract for module management. On top of the base view and the reorder callbacks, it adds
 * layout selection, header click wiring, grid and sidebar content switching, a reorder hint and
 * list refresh.
 */
package ca.torvotix.modulesmanagement;

import android.view.View;

import ca.torvotix.modulesmanagement.items.ModuleSlot;

import java.util.List;

public interface ModuleManagementScreen2
    extends ModuleManagementView, ReorderModeListener {
  void selectLayout(ModuleSlot layout);

  void setHeaderClickListener(View.OnClickListener listener);

  void showGridContent();

  void showLayoutOptions(List<ModuleSlot> options);

  void showReorderHint();

  void showSidebarContent();

  void refreshList();
}
