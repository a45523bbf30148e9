/*
 * Plain module-list row with view type 3. Its check always passes, and visible starts as true.
 */
package ca.torvotix.modulesmanagement.items;

import ca.torvotix.common.list.ListRow;
import ca.torvotix.common.interfaces.Checker;

public class BaseModuleItem
    extends ListRow
    implements Checker {
  public boolean visible = true;

  @Override
  public boolean check() {
    return true;
  }

  @Override
  public int getViewType() {
    return 3;
  }
}
