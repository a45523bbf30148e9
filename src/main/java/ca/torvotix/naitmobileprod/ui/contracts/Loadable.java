package ca.torvotix.naitmobileprod.ui.contracts;

/**
 * Declares a single no-argument onReady callback for implementers.
 */
public interface Loadable {

  void onReady();

}
