/*
 * Pair of callbacks that presenters call on the view when reorder mode changes.
 */
package ca.torvotix.modulesmanagement;

public interface ReorderModeListener {
  void onReorderEnd();

  void onReorderStart();
}
