/*
 * Reads the integer resource orientation_type and maps 0 to 0 and any other value to 1.
 */
package ca.torvotix.common.helpers;

import android.content.Context;

import ca.torvotix.naitmobileprod.R;

public class OrientationHelper {
    private Context context;

    public OrientationHelper(Context context) {
        this.context = context;
    }

    public int getOrientationType() {
        boolean masterLayout = context.getResources().getInteger(R.integer.orientation_type) == 0;

        return masterLayout ? 0 : 1;
    }
}
