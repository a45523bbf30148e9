/*
 * Row view contract exposing a label and taking string-keyed flags, string-keyed images and
 * selection state.
 */
package ca.torvotix.common.interfaces;

import android.graphics.drawable.Drawable;

public interface ItemView {
    CharSequence getLabel();

    void setFlag(String str, boolean z);

    void setImage(String str, Drawable drawable);

    void setSelected(boolean z);
}
