/*
 * Shows, toggles or hides the soft keyboard through the InputMethodManager of one activity.
 * forActivity prefers the activity stored in AppState over the one passed in, and every call
 * returns a fresh helper.
 */
package ca.torvotix.common.helpers;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import ca.torvotix.AppState;

public class KeyboardHelper {
    private Activity activity;

    private KeyboardHelper(Activity activity) {
        this.activity = activity;
    }

    public static KeyboardHelper forActivity(Activity activity) {
        Activity currentActivity = AppState.currentActivity != null
                ? AppState.currentActivity
                : activity;

        return new KeyboardHelper(currentActivity);
    }

    public void toggleKeyboard() {
        InputMethodManager imm = (InputMethodManager) activity
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            // SHOW_FORCED keeps the keyboard open until it is explicitly hidden.
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
        }
    }

    public void showKeyboard(View view) {
        // With no target view there is nothing to attach the keyboard to, so it falls back to
        // toggling.
        if (view == null) {
            toggleKeyboard();
            return;
        }
        InputMethodManager imm = (InputMethodManager) activity
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.showSoftInput(view, InputMethodManager.SHOW_FORCED);
        }
    }

    public void hideKeyboard() {
        // Hiding needs the focused view's window token. When no view has focus, nothing happens.
        View view = this.activity.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) activity
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        }
    }
}
