/*
 * Shows a count as centred text on a rounded pill filled with the badge background colour, and
 * switches its own visibility on and off.
 */
package ca.torvotix.widgets;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import ca.torvotix.Style;

/**
 * The unread count shown on a module icon: a round badge in the campus badge colours.
 */
public class BadgeView extends TextView {

	public BadgeView(Context context) {
		this(context, null);
	}

	public BadgeView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// A 10 dp corner radius rounds the ends, and 4 dp of side padding keeps longer counts off
		// the edges. With no vertical padding, the height follows the text.
		GradientDrawable background = new GradientDrawable();
		background.setCornerRadius(BackgroundLayout.dp(context, 10));
		background.setColor(Style.getBadgeBackgroundColor(context));
		setBackground(background);
		setTextColor(Style.getBadgeTextColor(context));
		setGravity(Gravity.CENTER);
		int padding = (int) BackgroundLayout.dp(context, 4);
		setPadding(padding, 0, padding, 0);
	}

	public void show() {
		setVisibility(View.VISIBLE);
	}

	public void hide() {
		setVisibility(View.GONE);
	}
}
