/*
 * Contract for writing an object's state into a Bundle and reading it back.
 */
package ca.torvotix.common.interfaces;

import android.os.Bundle;

public interface StateHandler {
    void restoreState(Bundle bundle);

    void saveState(Bundle bundle);
}
