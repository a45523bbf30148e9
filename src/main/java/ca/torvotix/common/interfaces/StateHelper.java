/*
 * Abstract holder of static calls that save or restore a StateHandler's state through a Bundle.
 */
package ca.torvotix.common.interfaces;

import android.os.Bundle;

public abstract class StateHelper {
    public static void saveStates(StateHandler fragment, Bundle outState) {
    }

    public static void restoreStates(StateHandler fragment, Bundle savedInstanceState) {
    }
}
