/*
 * A RelativeLayout whose background BackgroundLayout.createBackground builds from the context
 * alone, except in the two-argument constructor, which also passes two integers read from the View
 * styleable.
 */
package ca.torvotix.customviews;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import ca.torvotix.naitmobileprod.ResourceIds;
import ca.torvotix.widgets.BackgroundLayout;

public class StyledRelativeLayout extends RelativeLayout {
    public StyledRelativeLayout(Context context) {
        super(context);
        setBackground(BackgroundLayout.createBackground(context));
    }

    public StyledRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Indexes 5 and 2 of the styleable fall back to 0 and 6 when unset, and the array is
        // recycled once both are read.
        TypedArray ta = context.obtainStyledAttributes(attrs, ResourceIds.StyleableIds.View);
        setBackground(BackgroundLayout.createBackground(context,
            ta.getInt(5, 0),
            ta.getInt(2, 6)));
        ta.recycle();
    }

    public StyledRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setBackground(BackgroundLayout.createBackground(context));
    }
}
