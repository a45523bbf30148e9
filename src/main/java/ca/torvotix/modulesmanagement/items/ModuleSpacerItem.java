/*
 * Spacer row in the module list: it keeps the base item behaviour but uses view type 14.
 */
package ca.torvotix.modulesmanagement.items;

public class ModuleSpacerItem
    extends BaseModuleItem {
  @Override
  public int getViewType() {
    return 14;
  }
}
