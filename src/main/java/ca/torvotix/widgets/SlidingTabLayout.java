/*
 * Shows one bold upper-case tab per page of a ViewPager's adapter inside a horizontal scroll view
 * and draws a coloured bar under the current page. setViewPager rebuilds the tabs and registers a
 * page listener that moves the bar through TabStrip.moveTo and scrolls the strip as the user
 * swipes. Text colour and even distribution are read only while tabs are built, so they must be
 * set before setViewPager.
 */
package ca.torvotix.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A scrolling strip of tab titles for a ViewPager: the pager's page titles as tabs, a tap selects
 * the page, and a bar under the current tab follows the swipe.
 */
public class SlidingTabLayout extends HorizontalScrollView {

	/** Picks the colour of the bar under the tab at a position. */
	public interface TabColorizer {
		/**
		 * Called at each draw with the left-hand tab of a swipe, so the colour changes only when
		 * that position changes.
		 */
		int getIndicatorColor(int position);
	}

	private final TabStrip strip;
	private ViewPager pager;
	/**
	 * Kept so the next setViewPager can unhook it from the old pager.
	 */
	private ViewPager.OnPageChangeListener pageListener;
	private TabColorizer colorizer;
	private int textColor = 0xFFFFFFFF;
	private boolean distributeEvenly;

	public SlidingTabLayout(Context context) {
		this(context, null);
	}

	public SlidingTabLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		setHorizontalScrollBarEnabled(false);
		setFillViewport(true);
		strip = new TabStrip(context);
		addView(strip, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
	}

	/**
	 * Existing tabs keep their colour until setViewPager rebuilds them; without a colorizer, the
	 * bar uses the new value at its next draw.
	 */
	public void setTextColor(int color) {
		textColor = color;
	}

	public void setDistributeEvenly(boolean distributeEvenly) {
		this.distributeEvenly = distributeEvenly;
	}

	public void setCustomTabColorizer(TabColorizer colorizer) {
		this.colorizer = colorizer;
		strip.invalidate();
	}

	public void setViewPager(ViewPager viewPager) {
		if (pager != null && pageListener != null) {
			pager.removeOnPageChangeListener(pageListener);
			pageListener = null;
		}
		pager = viewPager;
		strip.removeAllViews();
		if (viewPager == null) {
			return;
		}
		pageListener = new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				strip.moveTo(position, positionOffset);
				View tab = strip.getChildAt(position);
				if (tab != null) {
					// A tab at left 200 and width 100 with offset 0.5 scrolls the strip to x 250,
					// so the strip follows the swipe.
					smoothScrollTo(tab.getLeft() + (int) (positionOffset * tab.getWidth()), 0);
				}
			}

			@Override
			public void onPageSelected(int position) {
				strip.moveTo(position, 0f);
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		};
		viewPager.addOnPageChangeListener(pageListener);
		PagerAdapter adapter = viewPager.getAdapter();
		// No adapter means no tabs, so getPageTitle below is only reached with a non-null adapter.
		int count = adapter == null ? 0 : adapter.getCount();
		int padding = (int) BackgroundLayout.dp(getContext(), 12);
		for (int i = 0; i < count; i++) {
			final int position = i;
			TextView tab = new TextView(getContext());
			CharSequence title = adapter.getPageTitle(i);
			tab.setText(title == null ? "" : title.toString().toUpperCase());
			tab.setTextColor(textColor);
			tab.setTypeface(Typeface.DEFAULT_BOLD);
			tab.setGravity(Gravity.CENTER);
			tab.setPadding(padding, padding, padding, padding);
			tab.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					pager.setCurrentItem(position);
				}
			});
			// Width 0 with weight 1 shares the strip equally between tabs; otherwise each tab is
			// as wide as its text.
			LinearLayout.LayoutParams params = distributeEvenly
					? new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1f)
					: new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
			strip.addView(tab, params);
		}
		strip.moveTo(viewPager.getCurrentItem(), 0f);
	}

	/** The row of tabs; it draws the bar under the selected one. */
	private class TabStrip extends LinearLayout {

		private final Paint paint = new Paint();
		private int position;
		private float offset;

		TabStrip(Context context) {
			super(context);
			// Without this, a LinearLayout with no background skips onDraw and no bar would
			// appear.
			setWillNotDraw(false);
		}

		void moveTo(int position, float offset) {
			this.position = position;
			this.offset = offset;
			invalidate();
		}

		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			View tab = getChildAt(position);
			if (tab == null) {
				return;
			}
			float left = tab.getLeft();
			float right = tab.getRight();
			View next = getChildAt(position + 1);
			if (next != null && offset > 0f) {
				// Both edges move toward the next tab by the offset: a tab from 0 to 100, a next
				// tab from 100 to 250 and offset 0.4 give a bar from 40 to 160.
				left += offset * (next.getLeft() - left);
				right += offset * (next.getRight() - right);
			}
			paint.setColor(colorizer != null ? colorizer.getIndicatorColor(position) : textColor);
			float thickness = BackgroundLayout.dp(getContext(), 3);
			canvas.drawRect(left, getHeight() - thickness, right, getHeight(), paint);
		}
	}
}
