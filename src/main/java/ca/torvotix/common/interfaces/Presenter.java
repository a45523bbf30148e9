/*
 * Marker type combining lifecycle observation with Bundle state saving and restoring, adding no
 * methods.
 */
package ca.torvotix.common.interfaces;

import android.arch.lifecycle.LifecycleObserver;

public interface Presenter extends LifecycleObserver, ca.torvotix.common.interfaces.StateHandler {
}
