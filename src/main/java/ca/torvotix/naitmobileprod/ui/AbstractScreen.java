/*
 * Base class for the app's screens. It builds and tints the shared header bar, which holds the
 * title, back, overflow, refresh, search, share and event icons. It counts running background work
 * to show or hide the header progress view, and it offers helpers for toasts, sharing, alert
 * dialogs, opening modules and resetting the session. For Twitter sign-in, isTwitterLoggedIn is
 * checked before getTwitterAuthUrl asks for a request token, and TwitterLoginTask makes that call
 * off the main thread. Nested tasks download images, downsample them through decodeSampledBitmap
 * and post them into views, while LogoutTask shows a progress dialog during logout.
 */
package ca.torvotix.naitmobileprod.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.LightingColorFilter;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.view.accessibility.AccessibilityEvent;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import ca.torvotix.AppState;
import ca.torvotix.AppState2;
import ca.torvotix.DeviceUtil;
import ca.torvotix.NetworkClient;
import ca.torvotix.Style;
import ca.torvotix.common.cache.CourseCache;
import ca.torvotix.common.model.CourseListItem;
import ca.torvotix.common.helpers.TabListHelper;
import ca.torvotix.naitmobileprod.R;
import ca.torvotix.tasks.AccountTasks;
import ca.torvotix.tasks.BaseTask;
import ca.torvotix.tasks.CoursesLoadTask;
import ca.torvotix.tasks.ImageLoadTask;
import ca.torvotix.ui.Activity;
import ca.torvotix.widgets.DialogFactory;
import ca.torvotix.widgets.ScreenWidget;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.c.config.Constants;
import com.app.notifications.AuthKeys;
import com.platform.core.model.BinaryContent;
import com.c.a.model.CourseList;
import com.c.a.model.Credentials;
import com.c.a.model.HttpRequest;
import com.c.a.model.HttpResponse;
import com.platform.core.util.StringUtils;
import com.c.a.util.AppContext;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.RequestToken;

public abstract class AbstractScreen extends Activity {

    public static int defaultDelay = 21 + (8);
    /**
     * Static, so every screen shares one reference; showMessageDialog overwrites it with the
     * latest alert.
     */
    protected static Dialog dialog;
    /**
     * parseFlag compares against this text, ignoring case, so "TRUE" and "True" both count as
     * true.
     */
    protected static String trueValue = "true";
    /**
     * Captured once, when the class is first loaded, not when each screen is created.
     */
    static long startTime = StringUtils.currentTime();
    private final static String TAG = AbstractScreen.class.getCanonicalName();
    /**
     * Static and shared by all screens; getTwitterAuthUrl replaces it with a new instance each
     * time it runs while not logged in.
     */
    protected static Twitter twitter;
    /**
     * onPause dismisses this dialog if it is set, so a dialog stored here does not outlive the
     * visible screen.
     */
    protected Dialog pendingDialog;
    protected String source = "";
    protected ScreenWidget widget;
    /**
     * Number of outstanding setProgressVisible(true) calls not yet matched by a false call;
     * isLoading reports true while it is non-zero.
     */
    private int progressCount;
    /**
     * Looked up lazily on the first setProgressVisible call and then reused.
     */
    private View progressView;

    /**
     * Drops cached courses and session data and sets reloadRequired first, so any later reader
     * rebuilds its state. Only when both username and password are stored and the config has a
     * non-empty url does it start a fresh course load in the background.
     */
    public static void resetSession(final Context context) {
        CourseCache.clear();

        AppState.sessionData.clear();
        AppState.reloadRequired = true;
        if (AppState2.hasValues(AuthKeys.USERNAME_KEY, AuthKeys.PASSWORD_KEY)) {
            String url = AppState2.session.getConfig().get("url");
            if (!StringUtils.isEmpty(url)) {
                // Runs on the shared thread pool rather than the serial default, so it does not
                // wait behind other queued tasks.
                new CoursesLoadTask(context, url, true, true) {
                    protected void onCoursesLoaded(Map<String, TreeSet<CourseList.CourseItem>> map) {
                        // the loaded courses need no further handling here
                    }

                    @Override
                    protected void onPostExecute(Object result) {
                        // The task's untyped result is cast to the course map before it is handed
                        // to the hook.
                        Map<String, TreeSet<CourseList.CourseItem>> map = (Map<String, TreeSet<CourseList.CourseItem>>) result;
                        onCoursesLoaded(map);
                    }
                }.executeOnExecutor(BaseTask.THREAD_POOL_EXECUTOR, (Void) null);
            }
        }
    }

    /**
     * Decodes in two passes: the first reads only the image bounds, and the second decodes with a
     * sample size chosen from them. For example, a 800x1000 image with a 200x200 request gives
     * widthRatio round(4.0)=4 and heightRatio round(5.0)=5, and the smaller value, 4, is kept, so
     * neither side drops below the request. Out-of-memory and any other failure, including a null
     * array, return null.
     */
    public static Bitmap decodeSampledBitmap(byte[] data, int reqWidth,
                                             int reqHeight) {
        try {
            final BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(data, 0, data.length, options);
            final int outHeight = options.outHeight;
            final int outWidth = options.outWidth;
            int inSampleSize = 1;
            // An image no larger than the request keeps a sample size of 1 and is decoded at full
            // size.
            if (outHeight > reqHeight || outWidth > reqWidth) {
                final int heightRatio = Math.round(((float) outHeight)
                        / ((float) reqHeight));
                final int widthRatio = Math
                        .round(((float) outWidth) / ((float) reqWidth));
                inSampleSize = heightRatio < widthRatio ? heightRatio
                        : widthRatio;
            }
            options.inSampleSize = inSampleSize;
            options.inJustDecodeBounds = false;
            return BitmapFactory.decodeByteArray(data, 0, data.length, options);
        } catch (OutOfMemoryError e) {
            ThrowableExtension.printStackTrace(e);
            return null;
        } catch (Exception e1) {
            ThrowableExtension.printStackTrace(e1);
            return null;
        }
    }

    /**
     * Looks the section up by id. If the main screen exists, it shows the module there on the main
     * thread. Otherwise it starts the item's own screen class with its url and title, using
     * CLEAR_TOP so an existing instance of that screen is reused rather than stacked. An unknown
     * id only shows a toast.
     */
    protected static void openModule(Context context, final String mid) {
        final CourseListItem item = TabListHelper.getSectionById(mid);
        if (item != null) {
            if (AppState.mainScreen != null) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        AppState.mainScreen.showModule(item);
                    }
                });
            } else {
                Intent intent = new Intent();
                intent.setClass(context, item.screenClass);
                intent.putExtra("com.dub.app.web_url", item.url);
                intent.putExtra("com.dub.app.banner_title", item.title);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                context.startActivity(intent);
            }
        } else {
            // Uses the application context, so the toast still works when the given context is not
            // an activity.
            Toast.makeText(AppContext.appContext, "Module \"" + mid + "\" not found.",
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The url must be non-null; a null value throws from contains.
     */
    public static boolean isTwitterUrl(String url) {
        return url.contains("twitter://") || url.contains("twitter.com");
    }

    /**
     * An empty param yields byDef, and any other text yields true only if it equals "true"
     * ignoring case. For example, parseFlag("yes", true) returns false.
     */
    public static boolean parseFlag(String param, boolean byDef) {
        if (StringUtils.isEmpty(param)) {
            return byDef;
        }
        return trueValue.equalsIgnoreCase(param);
    }

    @Override
    protected void setTintedIcon(int id, Drawable drawable) {
        int color = Style.getActionbarOverflowColor(this);
        // A LightingColorFilter with multiply color and add 0 scales each channel by the overflow
        // color, so a white icon takes that color exactly.
        LightingColorFilter colorFilter = new LightingColorFilter(color, 0);
        ImageView imageView = (ImageView) findViewById(id);
        drawable.setColorFilter(colorFilter);
        imageView.setImageDrawable(drawable);
    }

    protected void setRefreshListener(View.OnClickListener refreshListener) {
        ImageView refresh = (ImageView) findViewById(R.id.header_refresh_view_id);
        refresh.setVisibility(View.VISIBLE);
        refresh.setOnClickListener(refreshListener);
    }

    /**
     * Does nothing for an empty message. The alert cannot be cancelled with back, so it closes
     * only through its button and defaultListener. The isFinishing check avoids showing a window
     * on an activity that is going away, and any failure is printed rather than thrown.
     */
    protected void showMessageDialog(String msg, final DialogInterface.OnClickListener defaultListener) {
        try {
            if (!StringUtils.isEmpty(msg)) {
                dialog = DialogFactory.createAlert(this, msg + " " + getString(R.string.directory_mycontacts_added_msg),
                        getString(R.string.orientation_mycontacts_view),
                        getString(R.string.close), defaultListener, "");
                dialog.setCancelable(false);
                if (!isFinishing()) {
                    dialog.show();
                    DialogFactory.applyTheme(dialog);
                }
            }
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
    }

    protected void shareText(String text, String subject) {

        Intent share = new Intent();
        share.setAction(Intent.ACTION_SEND);
        share.putExtra(Intent.EXTRA_TEXT, text);
        share.putExtra(Intent.EXTRA_SUBJECT, subject);
        share.setType("text/plain");
        startActivity(share);
    }

    /**
     * Wraps configureHeader so a layout without the header views logs a debug line instead of
     * crashing the screen.
     */
    @Override
    protected void setupHeader(final String title, final String section,
                               final View.OnClickListener refreshListener) {
        try {
            configureHeader(title, section, refreshListener);
        } catch (Exception e) {
            Log.d(TAG, "Failed to setup standard header " + e.getMessage());
        }
    }

    @Override
    protected void setOverflowVisible(boolean visible) {

        if (visible) {
            findViewById(R.id.header_overflow_view_id).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.header_overflow_view_id).setVisibility(View.GONE);

        }
    }

    /** True while the overflow view is shown (list screens show it while a task runs). */
    protected boolean isOverflowVisible() {
        View overflow = findViewById(R.id.header_overflow_view_id);
        return overflow != null && overflow.getVisibility() == View.VISIBLE;
    }

    @Override
    protected void setHeaderButtonsVisible(final boolean overflowVisible, final boolean refreshVisible, final boolean searchVisible) {

        // When not logged in and DeviceUtil reports disabled, it returns without changes, so all
        // three buttons keep their current visibility.
        if (!AppState.loggedIn && !DeviceUtil.isEnabled(this)) {
            return;
        }

        if (overflowVisible) {
            findViewById(R.id.header_overflow_view_id).setVisibility(View.VISIBLE);
        }

        if (!overflowVisible) {
            findViewById(R.id.header_overflow_view_id).setVisibility(View.GONE);
        }

        if (refreshVisible) {
            findViewById(R.id.header_refresh_view_id).setVisibility(View.VISIBLE);
        }

        if (!refreshVisible) {
            findViewById(R.id.header_refresh_view_id).setVisibility(View.GONE);
        }

        if (searchVisible) {
            findViewById(R.id.header_search_view_id).setVisibility(View.VISIBLE);
        }

        if (!searchVisible) {
            findViewById(R.id.header_search_view_id).setVisibility(View.GONE);
        }
    }

    protected void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void configureHeader(final String title, final String section,
                                   final View.OnClickListener listener) {
        try {
            TextView text = (TextView) findViewById(R.id.header_title_id);
            text.setText(title);
            text.setTextColor(Style.getTextBannerColor(this));
            text.setContentDescription(title + " ? " + getString(R.string.global_module_heading_talkback_content_desc));

            RelativeLayout navLayout = (RelativeLayout) findViewById(R.id.action_header_navigation_id);
            navLayout.setVisibility(View.VISIBLE);
            navLayout.setOnClickListener(listener);

            LightingColorFilter colorFilter = new LightingColorFilter(Style.getActionbarOverflowColor(this), 0);

            ImageView imageView = (ImageView) findViewById(R.id.header_icon_view_id);
            Drawable backButton = getResources().getDrawable(R.drawable.ic_action_back);
            backButton.setColorFilter(colorFilter);
            imageView.setImageDrawable(backButton);

            Intent intent = getIntent();

            // Callers can pass the key_no_back_button extra as true to hide the back arrow while
            // still keeping the navigation area clickable.
            if (intent != null && intent.getBooleanExtra("key_no_back_button", false)) {
                imageView.setVisibility(View.GONE);
            }

            ((LinearLayout) findViewById(R.id.header_overflow_id)).setVisibility(View.VISIBLE);


            ImageView imageView1 = (ImageView) findViewById(R.id.header_overflow_view_id);
            Drawable overFlowButton = getResources().getDrawable(R.drawable.icon_action_overflow);
            overFlowButton.setColorFilter(colorFilter);
            imageView1.setImageDrawable(overFlowButton);

            ImageView imageView2 = (ImageView) findViewById(R.id.header_refresh_view_id);
            Drawable refreshButton = getResources().getDrawable(R.drawable.icon_action_refresh);
            refreshButton.setColorFilter(colorFilter);
            imageView2.setImageDrawable(refreshButton);

            ImageView imageView3 = (ImageView) findViewById(R.id.header_search_view_id);
            Drawable searchButton = getResources().getDrawable(R.drawable.icon_action_search);
            searchButton.setColorFilter(colorFilter);
            imageView3.setImageDrawable(searchButton);

            imageView1.setOnClickListener(listener);
            imageView2.setOnClickListener(listener);
            imageView3.setOnClickListener(listener);

            ImageView imageView4 = (ImageView) findViewById(R.id.header_share_view_id);
            Drawable shareButton = getResources().getDrawable(R.drawable.ic_action_share);
            shareButton.setColorFilter(colorFilter);
            imageView4.setImageDrawable(shareButton);
            imageView4.setOnClickListener(listener);

            // The calendar, check-in and share icons appear only when the title is exactly
            // "Detail" and the section is exactly "Events"; every other pair hides them.
            boolean isEvent = "Detail".equals(title) && "Events".equals(section);

            ImageView imageView5 = (ImageView) findViewById(R.id.header_browser_view_id);
            findViewById(R.id.ivAddToCalendar).setVisibility(isEvent ? View.VISIBLE : View.GONE);
            findViewById(R.id.ivCheckIn).setVisibility(isEvent ? View.VISIBLE : View.GONE);
            findViewById(R.id.ivShare).setVisibility(isEvent ? View.VISIBLE : View.GONE);

            if (talkbackEnabled){
            	imageView.setContentDescription(getString(R.string.talkback_global_back_button_string));
            	imageView1.setContentDescription(getString(R.string.talkback_global_menu_button_string)); 
            	imageView2.setContentDescription(getString(R.string.talkback_global_refresh_string));
            	imageView3.setContentDescription(getString(R.string.talkback_global_search_string));
            	imageView4.setContentDescription( getString(R.string.talkback_share_button_string));
            	// The browser icon is not required in every header layout, so a null here is
            	// skipped instead of throwing.
            	if(imageView5 != null){
            		imageView5.setContentDescription( getString(R.string.talkback_global_browser_button_string));
            	}
            }
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
    }
 
    protected void setShareVisible(boolean visible) {
        if (visible) {
            findViewById(R.id.header_share_view_id).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.header_share_view_id).setVisibility(View.GONE);
        }
    }

    /**
     * Zeroes the counter without changing the progress view, so a visible spinner stays until the
     * next call reaches 0 again.
     */
    protected void resetProgress() {

        progressCount = 0;
    }

    @Override
    public void setProgressVisible(boolean progress) {
        // Each true call adds one and each false call subtracts one. The view is shown when the
        // count reaches 1 and hidden when it reaches 0. For example, with two overlapping loads
        // the count goes 1, 2, 1, 0, and the spinner hides only when the last one ends. Unmatched
        // false calls make the count negative, which leaves the view untouched.
        progressCount += progress ? 1 : (-1);
        if (progressView == null) {
            progressView = findViewById(R.id.header_progress_id);
        }
        if (progressCount == 1) {
            progressView.setVisibility(View.VISIBLE);
        } else if (progressCount == 0) {
            progressView.setVisibility(View.GONE);
        }
    }

    /**
     * Returns null when already logged in or when the token request fails. Otherwise it builds a
     * fresh Twitter client from the consumer key and secret resources and asks for a request token
     * with the app's callback URL. That is a network call, so TwitterLoginTask makes it from
     * doInBackground.
     */
    public String getTwitterAuthUrl() {
        if (!isTwitterLoggedIn()) {
            String key = getString(R.string.TWITTER_CONSUMER_KEY);
            String secret = getString(R.string.TWITTER_CONSUMER_SECRET);

            twitter = (new TwitterFactory()).getInstance();
            twitter.setOAuthConsumer(key, secret);

            try {
                RequestToken req = twitter
                        .getOAuthRequestToken("oauth://com.dub.app.Twitter_oAuth");
                if (req != null) {
                    return req.getAuthenticationURL();
                }
            } catch (TwitterException e) {
                ThrowableExtension.printStackTrace(e);
            }
        }
        return null;
    }

    @Override
    public boolean isLoading() {
        return progressCount != 0;
    }

    public boolean isTwitterLoggedIn() {
        // A stored setting wins over everything else, so once isTwitterLogedIn has been saved, the
        // resource check below no longer runs.
        String loggedIn = AppState.getSetting("isTwitterLogedIn");
        if (loggedIn != null) {
            return "true".equals(loggedIn);
        }
        // Check if Twitter OAuth is set
        if (!StringUtils.isEmpty(getString(R.string.TWITTER_ACCESS_TOKEN_SECRET))) {
            AppState.putSetting("oauth_consumer_key", getString(R.string.TWITTER_CONSUMER_KEY));
            AppState.putSetting("oauth_consumer_secret", getString(R.string.TWITTER_CONSUMER_SECRET));
            AppState.putSetting("oauth_token", getString(R.string.TWITTER_ACCESS_TOKEN));
            AppState.putSetting("oauth_token_secret", getString(R.string.TWITTER_ACCESS_TOKEN_SECRET));
            AppState.putSetting("twitter_username", "sample_user");
            AppState.putSetting("isTwitterLogedIn", "true");
            return true;
        }
        return false;
    }

    @Override
    public void runPendingLogout() {
        // The flag is cleared right after the task starts, so one pending logout runs at most once
        // even if this method is called again.
        if (AppState.pendingLogout) {
            new LogoutTask(this).execute();
            AppState.pendingLogout = false;
        }
    }

    @Override
    public void onHeaderReady() {
    }

    @Override
    public void hideKeyboard() {
        InputMethodManager manager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        manager.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(final Bundle state) {
        super.onCreate(state);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // A long press of the menu key is consumed here; every other key goes to the default
        // handling.
        if (keyCode == KeyEvent.KEYCODE_MENU && event.isLongPress()) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        // Dismissed before the activity pauses, so a dialog stored here does not stay attached to
        // a window that is leaving the screen.
        if (pendingDialog != null) {
            pendingDialog.dismiss();
        }
        super.onPause();
        hideKeyboard();
    }

    @Override
    protected void onResume() {

        super.onResume();

        // With TalkBack on, waits focusDelay seconds after resuming and then sends a focus event
        // to the focusViewId view, so the screen reader starts from that view.
        if (talkbackEnabled) {
            Runnable clickTask = new Runnable() {

                public void run() {

                    ImageView focusView = (ImageView) findViewById(focusViewId);
                    // Runs on the main looper, so the view may be used here; a screen without it is left as it is.
                    if (focusView == null)
                        return;

                    focusView.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
                    focusView.setFocusable(true);
                }
            };

            new Handler(Looper.getMainLooper()).postDelayed(clickTask, TimeUnit.SECONDS.toMillis(focusDelay));
        }


    }

    /**
     * Static, so it keeps only the context it was given and no outer screen. onPreExecute creates
     * the progress dialog that onLogoutResult later dismisses, so the task has to be started with
     * execute for that dialog to exist.
     */
    public static class LogoutTask extends AccountTasks.Logout {
        Context context;
        Dialog progressDialog;

        public LogoutTask(Context context) {
            super(context);
            this.context = context;
        }

        protected void onLogoutResult(HttpResponse response) {
            progressDialog.dismiss();
            // Cookies are cleared only after the logout response arrives, whatever that response
            // contains.
            SettingsScreen.clearCookies();
        }

        @Override
        protected void onPostExecute(Object response) {
            onLogoutResult((HttpResponse) response);
        }

        @Override
        protected void onPreExecute() {
            progressDialog = DialogFactory.createProgress(context,
                    context.getString(R.string.please_wait),
                    context.getString(R.string.logging_out));
            progressDialog.show();
        }
    }

    /**
     * Downloads an image and decodes it downsampled to the view's size. The view is held through a
     * WeakReference, so a pending download does not keep a closed screen's view alive.
     */
    public class BitmapLoadTask extends BaseTask {
        private final WeakReference<ImageView> imageViewRef;
        private String url;
        private int cachedWidth = 0;
        private int cachedHeight = 0;
        private int requestedWidth = 0;
        private int requestedHeight = 0;
        private boolean withAuth;

        public BitmapLoadTask(Context context, String url, ImageView imageView,
                              boolean withAuth, int width, int height) {
            imageViewRef = new WeakReference<ImageView>(imageView);
            // The layout-param sizes are read at construction. They can be negative for
            // match-parent or wrap-content, which is why decodeBitmap checks them before use.
            cachedWidth = imageView.getLayoutParams().width;
            cachedHeight = imageView.getLayoutParams().height;
            requestedWidth = width;
            requestedHeight = height;
            this.withAuth = withAuth;
            this.url = url;
        }

        protected Bitmap decodeBitmap(Object... params) {
            // Credentials are attached only when withAuth is set. The response wait is three times
            // the shared request timeout.
            HttpRequest request = new HttpRequest(url);
            if (withAuth) {
                request.setAuth(Credentials.getInstance());
            }
            request.setTimeout(2007);
            request.setKeepAlive(true);
            HttpResponse response = NetworkClient.execute(request,
                    3L * Constants.requestTimeout);

            Bitmap bitmap = null;
            if (response != null) {
                BinaryContent conn = BinaryContent.from(response.getBody());
                if (conn != null) {
                    // Each side uses the first positive value among the layout size, the requested
                    // size and 100. For example, a match-parent width of -1 with a requested width
                    // of 0 decodes for a width of 100. This also keeps decodeSampledBitmap from
                    // dividing by zero.
                    int width = cachedWidth >= 1 ? cachedWidth
                            : requestedWidth >= 1 ? requestedWidth : 100;

                    int height = cachedHeight >= 1 ? cachedHeight
                            : requestedHeight >= 1 ? requestedHeight : 100;

                    bitmap = decodeSampledBitmap(conn.getBytes(), width,
                            height);
                }
            }
            return bitmap;
        }

        protected void setBitmap(Bitmap result) {
            // A failed decode, or a view that has been garbage collected, leaves the view
            // unchanged and hidden as it was.
            if (imageViewRef != null && result != null) {
                final ImageView imageView = imageViewRef.get();
                if (imageView != null) {
                    imageView.setImageBitmap(result);
                    imageView.setVisibility(View.VISIBLE);
                }
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return decodeBitmap(params);
        }

        @Override
        protected void onPostExecute(Object result) {
            setBitmap((Bitmap) result);
        }
    }

    /**
     * Tags the view with its url at construction. A later task on the same view replaces the tag,
     * so showBitmap drops any result whose url no longer matches and a slow earlier download
     * cannot overwrite a newer image.
     */
    public static class ImageViewLoadTask extends ImageLoadTask {

        private ImageView imageView2;
        private String url3;
        private ImageView.ScaleType scaleType;

        public ImageViewLoadTask(Context context, String url, ImageView imageView, boolean withAuth, boolean useCache) {
            super(context, url, imageView.getLayoutParams().width,
                    imageView.getLayoutParams().height, withAuth, useCache);
            imageView2 = imageView;
            imageView2.setTag(url3 = url);
            // The scale type is saved here and restored before display, so a scale type changed in
            // the meantime is reset to the one at load time.
            scaleType = imageView.getScaleType();
        }

        @Override
        protected void showBitmap(Bitmap bitmap) {
            if (bitmap != null && imageView2.getTag().equals(url3)) {
                imageView2.setScaleType(scaleType);
                if (imageView2.getScaleType() == ImageView.ScaleType.MATRIX) {
                    // In MATRIX mode the bitmap is scaled to fill the view width minus padding.
                    // For example, a 300-wide view with 10 padding on each side and a 140-pixel
                    // bitmap gives 280/140 = 2.0. A negative layout width falls back to the
                    // measured width.
                    int viewWidth = imageView2.getLayoutParams().width >= 0 ? imageView2.getLayoutParams().width : imageView2.getWidth();
                    float scaleWidth = (float) (viewWidth - imageView2.getPaddingLeft() - imageView2.getPaddingRight())
                            / (float) bitmap.getWidth();
                    // A view that has not been measured yet gives a width of 0 or less here, so no
                    // matrix is applied and the image keeps its previous matrix.
                    if (scaleWidth > 0) {
                        Matrix matrix = new Matrix();
                        matrix.postScale(scaleWidth, scaleWidth);
                        imageView2.setImageMatrix(matrix);
                    }
                }
                imageView2.setImageBitmap(bitmap);
                imageView2.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Fetches the Twitter authentication URL off the main thread. The task result is that URL, or
     * null when already logged in or when the request fails.
     */
    public static class TwitterLoginTask extends BaseTask {

        protected AbstractScreen activity;

        public TwitterLoginTask(final AbstractScreen activity) {
            this.activity = activity;
        }

        protected String loadAuthUrl(Object... params) {
            return activity.getTwitterAuthUrl();
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return loadAuthUrl(params);
        }
    }

}
