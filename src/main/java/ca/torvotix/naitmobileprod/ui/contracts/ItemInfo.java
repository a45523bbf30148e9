package ca.torvotix.naitmobileprod.ui.contracts;

/**
 * Exposes an item's text label and its integer position.
 */
public interface ItemInfo {

  String getLabel();

  int getPosition();

}
