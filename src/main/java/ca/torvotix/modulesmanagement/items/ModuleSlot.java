/*
 * Immutable row-and-column pair naming a layout choice; the phone presenter turns it into a layout
 * name.
 */
package ca.torvotix.modulesmanagement.items;

public class ModuleSlot {
  public final int column;

  public final int row;

  public ModuleSlot(int row, int column) {
    this.row = row;
    this.column = column;
  }
}
