package ca.torvotix.common.text;

import android.text.TextWatcher;

/**
 * A TextWatcher whose callers only care about onTextChanged; the other two callbacks hand on to the
 * defaults in TextWatcherUtils.
 */
public interface TextWatcher2 extends TextWatcher {
}
