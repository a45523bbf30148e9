/*
 * Adds no behaviour; both constructors only chain to the matching BuildingsTask constructors.
 */
package ca.torvotix.tasks;

import android.content.Context;

/**
 * This class will fetch buildings
 * 
 *
 */
public class DefaultBuildingsTask extends BuildingsTask {
	
	public DefaultBuildingsTask() { }
	
	public DefaultBuildingsTask(Context context) {
		super(context);
	}
}
