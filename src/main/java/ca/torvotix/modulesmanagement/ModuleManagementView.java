/*
 * Base view for module management: it receives item lists and controls the title, the edit
 * controls and the content.
 */
package ca.torvotix.modulesmanagement;

import ca.torvotix.common.interfaces.ItemsListener;

public interface ModuleManagementView
    extends ItemsListener {
  void hideEditControls();

  void setTitle(int titleId);

  void showContent();
}
