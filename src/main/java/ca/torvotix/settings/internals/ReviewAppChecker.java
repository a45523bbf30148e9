/*
 * Decides whether the rate-app row is shown. A store configuration with an Android store URL must
 * exist, the bundled ENABLE_REVIEW_APP string must not be NONE, and SsoHelper must allow the
 * prompt.
 */
package ca.torvotix.settings.internals;

import android.content.Context;

import ca.torvotix.AppState2;
import ca.torvotix.common.SsoHelper;
import ca.torvotix.naitmobileprod.R;

import com.platform.core.util.StringUtils;

public class ReviewAppChecker {

    private Context context;

    public ReviewAppChecker(Context context) {
        this.context = context;
    }

    public boolean canReviewApp() {
        // The store configuration is checked for null before its URL is read.
        return AppState2.StoreConfig.get() != null &&
                AppState2.StoreConfig.get().getValue("androidStoreUrl") != null && isReviewUrlConfigured() &&
                SsoHelper.canShowReviewPrompt();
    }

    /**
     * Is app review enabled in the resources
     *
     * @return - false only if the review setting is "NONE"
     */
    public boolean isReviewUrlConfigured() {
        String reviewUrl = context.getString(R.string.ENABLE_REVIEW_APP);
        // An empty string counts as configured, and "none" in lower case also turns review off.
        return StringUtils.isEmpty(reviewUrl) || !reviewUrl.equalsIgnoreCase("NONE");
    }
}
