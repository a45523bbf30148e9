/*
 * Drives an activity's new-post button: on the ON_CREATE lifecycle event it finds the button by
 * id, tints its icon, registers itself as click listener and then either refreshes or hides it.
 * refresh shows the button only when the profile does not disable post replies, the url is
 * non-empty and the session is active; hide forces it gone. Every visibility change goes through
 * the visibility field and is applied by posting to the button, so refresh and hide reach the
 * screen only after onCreate has found the button. A click on that id opens the thread discussion
 * screen with the url.
 */
package ca.torvotix.courses;

import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.LifecycleObserver;
import android.arch.lifecycle.OnLifecycleEvent;
import android.content.Context;
import android.content.Intent;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.View;
import android.view.accessibility.AccessibilityManager;
import android.widget.ImageView;

import ca.torvotix.AppConfig;
import ca.torvotix.AppState;
import ca.torvotix.Style;
import ca.torvotix.naitmobileprod.R;
import ca.torvotix.naitmobileprod.ui.PostThreadDiscussionDetailScreen;
import ca.torvotix.ui.FragmentActivity;

import com.app.config.tracking.EventTracker;

public class CourseReplyDiscussionController implements LifecycleObserver,
        View.OnClickListener {

    private FragmentActivity activity;
    private boolean accessibilityEnabled;

    private boolean forceVisible;

    private int buttonId;

    private String url;
    private ImageView actionButton;

    /**
     * Starts as GONE, so the button stays hidden until refresh finds all its conditions met.
     */
    private int visibility = View.GONE;

    public CourseReplyDiscussionController(final FragmentActivity activity, String url, int buttonId, boolean forceVisible) {
        this.activity = activity;
        this.url = url;
        this.buttonId = buttonId;
        this.forceVisible = forceVisible;
    }

    /**
     * Applies the stored visibility through post, which queues it on the button's UI thread
     * instead of setting it inline; does nothing before onCreate has found the button.
     */
    private void updateVisibility() {
        if (actionButton != null) {
            actionButton.post(() -> {
                actionButton.setVisibility(visibility);
            });
        }
    }

    /**
     * Reached only from refresh after the button is known to be non-null; without accessibility
     * enabled the existing description is left unchanged.
     */
    private void updateContentDescription() {
        if (accessibilityEnabled) {
            actionButton.setContentDescription(activity.getString(R.string.talkback_new_thread_button_string));
        }
    }

    public void refresh() {
        // Boolean.parseBoolean yields false for a missing value or anything other than "true" in
        // any case, so the button stays allowed unless the profile explicitly says true.
        if (!Boolean.parseBoolean(AppConfig.ProfileHolder.getProfile().getValue("postReplyDiscussionsDisabled"))
                && actionButton != null) {
            updateContentDescription();

            // Otherwise the previous visibility is kept
            if (!TextUtils.isEmpty(url) && AppState.session.isActive()) {
                visibility = View.VISIBLE;
            }
        }

        // Runs even when the checks fail, re-applying whatever visibility was stored last.
        updateVisibility();
    }

    public void hide() {
        visibility = View.GONE;
        updateVisibility();
    }

    @Override
    public void onClick(View v) {
        // The listener is registered only on the button found by buttonId, so this check ignores
        // any other view passed in.
        if (v.getId() == buttonId) {
            Intent privateMessageThreadDetail = new Intent(activity, PostThreadDiscussionDetailScreen.class);
            privateMessageThreadDetail.putExtra("com.dub.app.web_post_data", url);
            // If the detail screen is already in the task, CLEAR_TOP with SINGLE_TOP removes the
            // activities above it and delivers this intent to that instance instead of creating
            // another.
            privateMessageThreadDetail.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            activity.startActivity(privateMessageThreadDetail);
            EventTracker.getInstance().trackEventName("New Post Thread Discussion");
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
    public void onCreate() {
        final AccessibilityManager am = (AccessibilityManager) activity.getSystemService(Context.ACCESSIBILITY_SERVICE);
        // Read once at creation; turning accessibility on or off later does not change whether
        // refresh sets the content description.
        accessibilityEnabled = am != null && am.isEnabled();

        actionButton = activity.findViewById(buttonId);

        if (actionButton != null) {
            final int actionbarOverflowColor = Style.getActionbarOverflowColor(activity);
            // LightingColorFilter(mul, 0) multiplies each colour channel by the overflow colour
            // and adds nothing, so a white icon becomes exactly that colour.
            final LightingColorFilter lightingColorFilter = new LightingColorFilter(actionbarOverflowColor, 0);

            final Drawable actionFind = ContextCompat.getDrawable(activity, R.drawable.ic_action_new);
            actionFind.setColorFilter(lightingColorFilter);
            actionButton.setImageDrawable(actionFind);

            actionButton.setOnClickListener(this);

            // forceVisible only chooses between evaluating the show conditions and hiding
            // outright; it never bypasses those conditions.
            if (forceVisible) {
                refresh();
            } else {
                hide();
            }
        }
    }
}
