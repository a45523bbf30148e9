/*
 * Checkable tab whose checked state is stored in an inner CheckBox rather than in the layout
 * itself. setChecked recolours the title and the checkbox background, then calls invalidate. The
 * overridden invalidate also refreshes a badge image from the FilterState model's selected flag,
 * so the model must be set before the tab is checked or invalidated.
 */
package ca.torvotix.feedview.ui.customviews;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.widget.CheckBox;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import ca.torvotix.common.helpers.ThemeTintUtils;
import ca.torvotix.feedview.model.FilterState;
import ca.torvotix.naitmobileprod.R;

public class FeedViewTab extends LinearLayout implements Checkable {

    private CheckBox tabCheckBox;
    private TextView text;
    private ImageView badgeImage;
    /**
     * Holds the tab's title and the selected flag that drives the badge.
     */
    private FilterState model;
    private int inactiveColor;

    public FeedViewTab(Context context) {
        super(context);
    }

    public FeedViewTab(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private void initColors() {
        inactiveColor = ContextCompat.getColor(getContext(), R.color.module_management_layout_inactive_color);
    }

    private void updateBadge() {
        // A selected model shows the green circle; otherwise the badge image is cleared.
        if(model.selected)
            badgeImage.setImageResource(R.drawable.green_circle);
        else
            badgeImage.setImageDrawable(null);
    }

    public FilterState getModel() {
        return model;
    }

    @Override // View
    public void invalidate() {
        super.invalidate();
        updateBadge();
    }

    @Override // Checkable
    public boolean isChecked() {
        // Delegates to the CheckBox, so toggle and setChecked stay consistent with what the box
        // shows.
        return tabCheckBox.isChecked();
    }

    @Override // View
    protected void onFinishInflate() {
        super.onFinishInflate();
        badgeImage = findViewById(R.id.badge);
        text = findViewById(R.id.text);
        tabCheckBox = findViewById(R.id.bottom_tab);
        initColors();
    }

    @Override // Checkable
    public void setChecked(boolean checked) {
        tabCheckBox.setChecked(checked);
        // A checked tab uses the theme colour for both its text and its background; an unchecked
        // tab uses the inactive grey text on a transparent background.
        if(checked) {
            text.setTextColor(ThemeTintUtils.getThemeColor(getContext()));
            tabCheckBox.setBackgroundColor(ThemeTintUtils.getThemeColor(getContext()));
        } else {
            text.setTextColor(inactiveColor);
            tabCheckBox.setBackgroundColor(ContextCompat.getColor(getContext(), android.R.color.transparent));
        }
        invalidate();
    }

    public void setModel(FilterState model) {
        this.model = model;
        text.setText(model.title);
        updateBadge();
    }

    @Override // Checkable
    public void toggle() {
        // Inverts the state read from the CheckBox and routes it through setChecked, so colours
        // and badge follow.
        setChecked(!isChecked());
    }
}
