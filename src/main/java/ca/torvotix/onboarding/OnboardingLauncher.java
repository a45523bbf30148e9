/*
 * Sends the user to the starting screen once onboarding is over. It picks a device start task, a
 * sidebar or feed start task, or a direct HomeScreen launch, based on a device check and the
 * resolved design layout.
 */
package ca.torvotix.onboarding;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.text.TextUtils;

import ca.torvotix.AppState2;
import ca.torvotix.AppUtils;
import ca.torvotix.DeviceUtil;
import ca.torvotix.naitmobileprod.ui.HomeScreen;
import ca.torvotix.naitmobileprod.ui.SplashScreen;

public class OnboardingLauncher {
    private Activity activity;

    public OnboardingLauncher(Activity activity){
        this.activity = activity;
    }

    /**
     * Precedence, highest first: the custom layout from AppUtils, then a non-empty stored layout
     * from the push_service preferences, then the config designLayout. Example: config FeedLayout,
     * stored SidebarLayout and no custom value give SidebarLayout.
     */
    private String resolveDesignLayout(Activity activity) {
        String defaultLayout = "";
        if (AppState2.appConfig.getNode() != null) {
            defaultLayout = AppState2.appConfig.getNode().getValue("designLayout");
        }
        String designLayout = activity.getSharedPreferences("com.dub.app.vanilla.push_service", Context.MODE_PRIVATE).getString("com.dub.app.vanilla.app.design.layout", "");
        if (!TextUtils.isEmpty(designLayout) && !designLayout.equals(defaultLayout)) {
            defaultLayout = designLayout;
        }
        String customDefaultLayout = AppUtils.getCustomDesignLayout(activity.getBaseContext());
        return TextUtils.isEmpty(customDefaultLayout) ? defaultLayout : customDefaultLayout;
    }

    public void routeToStart() {
        // Layout names match case-insensitively. Any other value, including empty, starts
        // HomeScreen and finishes the caller. The start tasks run on the AsyncTask thread pool.
        if (DeviceUtil.shouldUseDeviceStart(activity)) {
            new SplashScreen.DeviceStartTask(activity).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[]{null});
        } else {
            String designLayout = resolveDesignLayout(activity);
            if ("SidebarLayout".equalsIgnoreCase(designLayout)) {
                new SplashScreen.SidebarStartTask(activity).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[]{null});
            } else if ("FeedLayout".equalsIgnoreCase(designLayout)) {
                new SplashScreen.FeedStartTask(activity, (SplashScreen.StartTask) null).executeOnExecutor(SplashScreen.StartTask.THREAD_POOL_EXECUTOR, new Void[0]);
            } else {
                activity.startActivity(new Intent(activity, HomeScreen.class));
                activity.finish();
            }
        }
    }
}
