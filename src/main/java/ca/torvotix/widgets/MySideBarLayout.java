package ca.torvotix.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * The sidebar menu panel of the sidebar host. It lies under the content container
 * ({@link MyLinearLayout}), which slides aside to reveal it.
 */
public class MySideBarLayout extends LinearLayout {

	public MySideBarLayout(Context context) {
		super(context);
	}

	public MySideBarLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
