/*
 * Animates one view out, fading and shrinking it to nothing, while the other fades and grows to
 * full size over the same duration. The incoming view is moved to the front so it draws on top.
 */
package ca.torvotix.common.helpers;

import android.view.View;

public class ViewCrossfader {
    public static void crossfade(final View fromView, final View toView, int durationMillis) {
        fromView.animate().alpha(0f).scaleX(0f).scaleY(0f).setDuration(durationMillis).start();
        toView.animate().alpha(1f).scaleX(1f).scaleY(1f).setDuration(durationMillis).start();
        toView.bringToFront();
    }
}
