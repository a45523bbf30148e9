package ca.torvotix.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

/**
 * The content container of the sidebar host, laid over the sidebar panel. collapse() slides the
 * content aside by the sidebar width to reveal the sidebar (the sidebar is then open); expand()
 * slides it back over it.
 */
public class MyLinearLayout extends LinearLayout {

	private static final long SLIDE_MILLIS = 250;

	private MySideBarLayout sideBar;
	private int sideBarWidth;
	private boolean open;

	public MyLinearLayout(Context context) {
		super(context);
	}

	public MyLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** The sidebar panel is given the width and starts hidden under the content. */
	public void setup(MySideBarLayout sideBar, int sideBarWidth) {
		this.sideBar = sideBar;
		this.sideBarWidth = sideBarWidth;
		ViewGroup.LayoutParams params = sideBar.getLayoutParams();
		if (params != null) {
			params.width = sideBarWidth;
			sideBar.setLayoutParams(params);
		}
		reset();
	}

	public void collapse() {
		open = true;
		if (sideBar != null) {
			sideBar.setVisibility(View.VISIBLE);
		}
		animate().translationX(sideBarWidth).setDuration(SLIDE_MILLIS).start();
	}

	public void expand() {
		open = false;
		animate().translationX(0).setDuration(SLIDE_MILLIS).withEndAction(new Runnable() {
			@Override
			public void run() {
				if (!open && sideBar != null) {
					sideBar.setVisibility(View.INVISIBLE);
				}
			}
		}).start();
	}

	/** True while the sidebar is revealed. */
	public boolean isOpen() {
		return open;
	}

	/** Back to the content covering the sidebar, at once. */
	public void reset() {
		animate().cancel();
		open = false;
		setTranslationX(0);
		if (sideBar != null) {
			sideBar.setVisibility(View.INVISIBLE);
		}
	}
}
