/*
 * Opens the app module described by a CourseListItem. A blank package name is rejected with a
 * toast. A web item while logged out becomes a web intent stored in
 * BaseSideBarActivity.pendingIntent, followed by a back navigation. Otherwise the package's launch
 * intent is tried, then its Leanback launch intent, then a market: URI. If nothing resolves that
 * URI, the web intent is passed to IntentCallback instead of being started here.
 */
package ca.torvotix.common;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.widget.Toast;

import ca.torvotix.CommonUtil;
import ca.torvotix.common.model.CourseListItem;
import ca.torvotix.common.helpers.LeanbackUtil;
import ca.torvotix.naitmobileprod.R;
import ca.torvotix.naitmobileprod.ui.BaseSideBarActivity;
import ca.torvotix.naitmobileprod.ui.WebScreenNew;

import com.platform.core.util.StringUtils;

public class ModuleLauncher {

  private Activity activity;
  private IntentCallback callback;

  public ModuleLauncher(Activity activity, IntentCallback callback) {
    this.activity = activity;
    this.callback = callback;
  }

  private boolean needsWebView(CourseListItem courseListItem) {
    return (courseListItem.isWeb && !CommonUtil.isLoggedIn());
  }

  private Intent buildWebIntent(CourseListItem courseListItem) {
    Intent intent = new Intent(activity, WebScreenNew.class);
    intent.putExtra("com.dub.app.icon_id", courseListItem.iconId);
    intent.putExtra("com.dub.app.banner_title", courseListItem.title);
    intent.putExtra("routeViaSideBar", true);
    // The web screen shows the package's Play Store page over https rather than the module's own
    // content.
    intent.putExtra("com.dub.app.web_url", buildPlayStoreUrl(courseListItem));
    intent.putExtra("com.dub.app.web_skip_share_view", true);
    intent.putExtra("track", courseListItem.track);
    return intent;
  }

  private String buildPlayStoreUrl(CourseListItem courseListItem) {
    return "https://play.google.com/store/apps/details?id=" + courseListItem.packageName;
  }

  public void launchModule(CourseListItem courseListItem) {
    // Invalid activity URI
    if (StringUtils.isBlank(courseListItem.packageName)) {
      Toast.makeText(activity, "Invalid Activity URI - " + courseListItem.packageName,
          Toast.LENGTH_SHORT).show();
      return;
    }
    // Not logged in
    if (needsWebView(courseListItem)) {
      // The intent is stored in a static field rather than started here, and goBack then leaves
      // the current screen.
      BaseSideBarActivity.pendingIntent = buildWebIntent(courseListItem);
      // Need to back out to load pending intent
      CommonUtil.goBack(activity, activity.getString(R.string.back));
      return;
    }
    // Installed modules check
    Intent intent = activity.getPackageManager().getLaunchIntentForPackage(courseListItem.packageName);
    // The Leanback launch intent is tried only when there is no standard one and LeanbackUtil
    // reports a Leanback device.
    if (intent == null && LeanbackUtil.isLeanback()) {
      intent = activity.getPackageManager().getLeanbackLaunchIntentForPackage(courseListItem.packageName);
    }
    if (intent == null) {
      // If the module is not installed, link to the Play Store
      final String url = "market://details?id=" + courseListItem.packageName;
      intent = new Intent(Intent.ACTION_VIEW);
      intent.setData(Uri.parse(url));
      // Let's double check we can resolve this
      PackageManager pm = activity.getPackageManager();
      // Otherwise fall back to the web page
      if (pm.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) == null) {
        intent = buildWebIntent(courseListItem);
        callback.onIntent(intent);
        return;
      }
    }
    // The start goes through the application context, which has no task of its own, so
    // FLAG_ACTIVITY_NEW_TASK is required. setFlags replaces any flags the launch intent already
    // had.
    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    activity.getApplicationContext().startActivity(intent, null);
  }

  public interface IntentCallback {
    void onIntent(Intent intent);
  }
}
