package ca.torvotix.naitmobileprod.ui;

/**
 * The building list of the map's overflow menu: every building of the selected campus, which the
 * search box can narrow.
 */
public class BuildingScreenNew extends BuildingsScreen {
}
