package ca.torvotix.naitmobileprod.ui.contracts;

/**
 * Declares a single no-argument refresh operation for implementers.
 */
public interface Refreshable {

  void refresh();

}
