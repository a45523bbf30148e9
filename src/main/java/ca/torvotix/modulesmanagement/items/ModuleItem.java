/*
 * Row for one Module that holds an edit-mode checked flag along with movable and pinned flags.
 * receive stores the flag that the layout provider pushes, and check reports it back. swapWith
 * exchanges the movable flags and the two modules' positions, then passes both modules to
 * ModuleManager.updateModules. pinned is final and stays with its item.
 */
package ca.torvotix.modulesmanagement.items;

import ca.torvotix.common.list.ListRow;
import ca.torvotix.common.helpers.ModuleManager;
import ca.torvotix.common.interfaces.Checker;
import ca.torvotix.common.interfaces.Receiver;
import ca.torvotix.naitmobileprod.model.Module;

public class ModuleItem
    extends ListRow
    implements Checker, Receiver<Boolean> {
  public boolean checked;

  public boolean hidden;

  public final Module module;

  public boolean movable;

  public final boolean pinned;

  public ModuleItem(Module module, boolean pinned) {
    this(module, pinned, false);
  }

  public ModuleItem(Module module, boolean pinned, boolean movable) {
    this.module = module;
    this.pinned = pinned;
    this.movable = movable;
  }

  /**
   * Putting the boolean first selects this overload, which always creates an unpinned item.
   */
  public ModuleItem(boolean movable, Module module) {
    this(module, false, movable);
  }

  private void swapPositions(Module from, Module to) {
    // The first position is kept before being overwritten; for example, positions 2 and 5 become 5
    // and 2.
    int position = from.getPosition();
    from.setPosition(to.getPosition());
    to.setPosition(position);
    ModuleManager.updateModules(from, to);
  }

  private void swapMovable(ModuleItem to) {
    boolean movable = this.movable;
    this.movable = to.movable;
    to.movable = movable;
  }

  public void swapWith(ModuleItem to) {
    swapMovable(to);
    swapPositions(module, to.module);
  }

  @Override
  public void receive(Boolean value) {
    checked = value;
  }

  @Override
  public boolean check() {
    return checked;
  }

  @Override
  public int getViewType() {
    return 2;
  }
}
