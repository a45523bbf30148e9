/*
 * Uses the Context to ask the system accessibility service whether it is on, and changes how views
 * are exposed to screen readers. sendFocusEventDelayed does nothing unless isAccessibilityEnabled
 * returns true, and then posts a focus event on the view one second later. The hide and show
 * methods set an accessibility-importance mode on each child of a group.
 */
package ca.torvotix.common;

import android.content.Context;
import android.support.v4.view.ViewCompat;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;

import java.util.concurrent.TimeUnit;

public class AccessibilityHelper {

  private Context context;

  public AccessibilityHelper(Context context) {
    this.context = context;
  }

  public void sendFocusEventDelayed(final View focusedView) {
    if (focusedView == null) return;

    // only related to accessibility
    if (!isAccessibilityEnabled()) return;

    // send focus event after 1 second
    focusedView.postDelayed(
        new Runnable() {
          @Override
          public void run() {
            focusedView.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
          }
        },
        TimeUnit.SECONDS.toMillis(1));
  }

  public void hideChildrenFromAccessibility(ViewGroup root) {
    // Only direct children are changed; deeper descendants keep their own setting unless a child's
    // mode covers them.
    for (int i = 0; i < root.getChildCount(); i++) {
      ViewCompat.setImportantForAccessibility(root.getChildAt(i), 4);
    }
  }

  /**
   * Whether the accessibility service is enabled
   */
  public boolean isAccessibilityEnabled() {
    AccessibilityManager accessibilityManager = (AccessibilityManager) context
        .getSystemService(Context.ACCESSIBILITY_SERVICE);
    // A missing manager counts as disabled, so callers skip accessibility work instead of failing.
    return (accessibilityManager != null && accessibilityManager.isEnabled());
  }

  public void showChildrenForAccessibility(ViewGroup root) {
    for (int i = 0; i < root.getChildCount(); i++) {
      ViewCompat.setImportantForAccessibility(root.getChildAt(i), 1);
    }
  }
}
