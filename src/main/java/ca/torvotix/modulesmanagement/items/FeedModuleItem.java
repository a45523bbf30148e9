/*
 * Section that wraps module rows as one feed entry. Its check always returns false, whatever the
 * rows hold.
 */
package ca.torvotix.modulesmanagement.items;

import ca.torvotix.common.list.ListRow;
import ca.torvotix.common.model.ListSection;
import ca.torvotix.common.interfaces.Checker;

import java.util.List;

public class FeedModuleItem
    extends ListSection
    implements Checker {
  public FeedModuleItem(List<? extends ListRow> items) {
    super(items);
  }

  @Override
  public boolean check() {
    return false;
  }
}
