/*
 * Shows or hides parts of the activity's header: the "add account" title, the email filter header
 * and the search view. The choice depends on whether an API key and a push setting are cached.
 * updateVisibility first looks up and colors the header views once via styleViews, then picks a
 * layout. If either setting is missing it shows the title only (when visible). Otherwise it shows
 * the filter header and search (when visible). Every view access is skipped while the activity is
 * null or finishing.
 */
package ca.torvotix.email.view;

import android.app.Activity;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.TextView;

import ca.torvotix.Style;
import ca.torvotix.email.cache.ApiKeyCache;
import ca.torvotix.email.cache.PushCache;
import ca.torvotix.naitmobileprod.R;

public class EmailHeaderController {

    private FragmentActivity activity;
    private TextView titleText;
    /**
     * Like titleText, this is null until styleViews has run once.
     */
    private View filterHeader;

    //==============================================================================================
    // CONSTRUCTORS
    //==============================================================================================
    public EmailHeaderController(FragmentActivity activity) {
        this.activity = activity;
    }

    //==============================================================================================
    // PUBLIC METHODS
    //==============================================================================================
    /**
     * refresh the top header
     */
    public void refresh(boolean visible) {
        updateVisibility(visible);
    }

    /**
     *  make top header visible or not
     */
    public void updateVisibility(boolean visible) {
        // The header views belong to the activity, so a finishing activity is left untouched.
        if (activity == null || activity.isFinishing()) {
            return;
        }

        // This must run before titleText and filterHeader are used below, since they are only
        // assigned there.
        styleViews(activity);

        if (!visible) {
            // When hidden, the search view is shown. In the setup states it then stays shown,
            // because it is only hidden when visible is true. For example, visible=false without a
            // key leaves search shown, the filter header gone and the title gone.
            setSearchVisible(true);
        }

        boolean hasKey = ApiKeyCache.hasApiKey();
        // For example, visible=true with a key but no push setting hides search and the filter
        // header and shows the "add account" title.
        if (!hasKey || !PushCache.hasPushSetting()) {
            // fragment email prompt / email push / provider , any fragment except email 'list'
            if (visible) {
                // hide search
                setSearchVisible(false);
            }
            // hide filter header, show add account title
            filterHeader.setVisibility(View.GONE);
            titleText.setText(activity.getString(R.string.add_account));
            titleText.setVisibility(visible ? View.VISIBLE : View.GONE);
        } else {
            // email list fragment should be shown
            titleText.setVisibility(View.GONE);

            // With both settings present and visible=true, the title is gone while the filter
            // header and search are shown.
            filterHeader.setVisibility(visible ? View.VISIBLE : View.GONE);
            if (visible) {
                setSearchVisible(true);
            }
        }
    }

    //==============================================================================================
    // PRIVATE METHODS
    //==============================================================================================
    /**
     * to style views once
     */
    private void styleViews(Activity act) {
        // A non-null titleText marks the views as already styled, so later refreshes skip the
        // lookups and recoloring.
        if (titleText != null) {
            return;
        }

        titleText = act.findViewById(R.id.feed_tab_title);
        titleText.setTextColor(Style.getActionbarOverflowColor(act));

        filterHeader = act.findViewById(R.id.email_filter_header_container);
        // The filter title and the right-hand text are looked up inside the filter header
        // container, not the whole activity.
        TextView titleView = filterHeader.findViewById(R.id.email_filter_title);
        titleView.setTextColor(Style.getActionbarOverflowColor(act));
        applyDropdownIcon(act, titleView);

        TextView rightText = filterHeader.findViewById(R.id.email_filter_text);
        rightText.setTextColor(Style.getActionbarOverflowColor(act));
    }

    /**
     * apply dropdown icon to compound view of title
     */
    private void applyDropdownIcon(Activity act, TextView titleView) {
        // getDrawable can return null, in which case the title is left without a dropdown icon.
        Drawable icon = ContextCompat.getDrawable(act, R.drawable.dropdown);
        if (icon != null) {
            // SRC_ATOP recolors the icon's opaque pixels with the overflow color and keeps its
            // transparency.
            icon.setColorFilter(Style.getActionbarOverflowColor(act), PorterDuff.Mode.SRC_ATOP);
            // The icon is placed at the end (right) of the title text, sized to its intrinsic
            // bounds.
            titleView.setCompoundDrawablesWithIntrinsicBounds(null, null, icon, null);
        }
    }

    /**
     * show or hide the header search view
     */
    private void setSearchVisible(boolean visible) {
        if (activity == null || activity.isFinishing()) {
            return;
        }

        // The search view is looked up on each call instead of cached, and a layout without it is
        // tolerated.
        View searchView = this.activity.findViewById(R.id.header_search_view_id);
        if (searchView != null) {
            searchView.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }
}
