/*
 * Downloads the app's XML configuration, parses it into a ConfigNode tree and, when the tree has a
 * login module node, stores it and rebuilds every module holder in AppState2. Building happens in
 * initModules, which HomeModuleTask also calls with the stored XML, so the same tree always yields
 * the same modules. After the modules exist, fields of the info module are copied into AppState
 * and Defaults, the tracking endpoint is updated and the theme is applied. Failures publish an
 * "error" progress value and clear the stored config URL.
 */
package ca.torvotix.tasks;

import android.content.Context;

import ca.torvotix.AppState;
import ca.torvotix.AppState2;
import ca.torvotix.AppUtils;
import ca.torvotix.CommonUtil;
import ca.torvotix.NetworkClient;
import ca.torvotix.Style;
import ca.torvotix.common.RefreshHelper;
import ca.torvotix.naitmobileprod.data.AppModule;
import ca.torvotix.naitmobileprod.data.LocalModule;
import ca.torvotix.naitmobileprod.data.OrientationModule;

import com.c.config.Constants;
import com.app.config.tracking.EventTracker;
import com.platform.core.util.StringUtils;
import com.c.a.model.ConfigNode;
import com.c.a.model.Defaults;
import com.c.a.model.HttpRequest;
import com.c.a.model.HttpResponse;
import com.c.a.model.ParseResult;
import com.c.a.model.TextResult;
import com.app.notifications.AuthKeys;
import com.platform.core.modules.BuildingsModule;
import com.platform.core.modules.BursarModule;
import com.platform.core.modules.CategoryModule;
import com.app.core.modules.ChatModule;
import com.app.notifications.ConfigKeys;
import com.platform.core.modules.CoursesModule;
import com.platform.core.modules.DashboardModule;
import com.platform.core.modules.EmailModule;
import com.app.core.modules.EventsModule;
import com.platform.core.modules.FeedbackModule;
import com.platform.core.modules.FinanceModule;
import com.platform.core.modules.HomeModule;
import com.app.core.modules.InfoModule;
import com.platform.core.modules.LoginModule;
import com.platform.core.modules.MenuModule;
import com.platform.core.modules.MiscModule;
import com.app.core.modules.NativeModule;
import com.platform.core.modules.NewsModule;
import com.app.notifications.NotificationsModule;
import com.core.app.modules.RssModule;
import com.platform.core.modules.SessionModule;
import com.platform.core.modules.SportsModule;
import com.platform.core.modules.VideosModule;
import com.platform.core.modules.WebModule;
import com.app.parsers.DomParser;
import com.c.a.util.AppContext;
import com.platform.core.data.cache.AppCache;

import java.io.ByteArrayInputStream;

public class ConfigLoadTask extends BaseTask {

    private Context context;
    private String configUrl;

    public ConfigLoadTask(Context context, String configUrl) {
        this.context = context;
        this.configUrl = configUrl;
    }

    /**
     * Returns null for null or empty XML; the bytes come from the platform default charset, and
     * the stream is closed in the finally block even when the parser throws.
     */
    public static ConfigNode parseConfig(String xml) {
        ByteArrayInputStream stream = null;
        if (!StringUtils.isEmpty(xml)) {
            try {
                stream = new ByteArrayInputStream(xml.getBytes());
                return new DomParser().parseDom(stream);
            } finally {
                AppUtils.closeQuietly(stream);
            }
        }
        return null;
    }

    /**
     * Reads the saved config URL from AppCache and runs loadConfig directly on the calling thread
     * rather than through execute.
     */
    public static void fetchConfig() {
        new ConfigLoadTask(AppContext.appContext, AppCache.getInstance().get("com.dub.app.config_url")).loadConfig();
    }

    /**
     * Each fixed module is rebuilt from the same result, replacing whatever AppState2 held before.
     */
    public static void initModules(ParseResult result) {
        AppState2.dashboard = new DashboardModule(result);
        AppState2.categories = new CategoryModule(result);
        AppState2.menu = new MenuModule(result);
        AppState2.SessionManager = new SessionModule(result);
        AppState2.ProfileHolder = new AuthKeys(result);
        AppState2.home = new HomeModule(result);
        AppState2.events = new EventsModule(result);
        AppState2.info = new InfoModule(result);
        AppState2.notifications = new NotificationsModule(result);
        AppState2.chat = new ChatModule(result);
        AppState2.BuildingsConfigHolder = new BuildingsModule(result);
        AppState2.news = new NewsModule(result);
        AppState2.videos = new VideosModule(result);
        AppState2.sports = new SportsModule(result);
        AppState2.courses = new CoursesModule(result);
        AppState2.login = new LoginModule(result);
        AppState2.misc = new MiscModule(result);
        AppState2.ConfigManager = new ConfigKeys(result);
        AppState2.finance = new FinanceModule(result);
        AppState2.feedback = new FeedbackModule(result);
        AppState2.bursar = new BursarModule(result);
        AppState2.email = new EmailModule(result);
        AppState2.localModule = new LocalModule(result);

        // A null root still leaves every fixed module built and webModules emptied, but the
        // numbered RSS, app and orientation lists and nativeModule are left as they were.
        ConfigNode rootNode = (ConfigNode) result;

        AppState2.webModules.clear();
        if (rootNode != null) {
            String[] keys = rootNode.getKeys();
            for (int i = 0; i < keys.length; i++) {
                String key = keys[i];
                // Keys are matched by prefix: "WebModule12" gives the suffix "12" and builds
                // WebModule(result, 12); a non-numeric suffix makes Integer.parseInt throw, which
                // loadConfig's try block catches.
                if (!StringUtils.isEmpty(key) && key.startsWith("WebModule") &&
                        (rootNode.getNode(key) != null)) {
                    String rest = key.substring("WebModule".length());
                    if (!StringUtils.isEmpty(rest)) {
                        AppState2.webModules.add(new WebModule(result, Integer.parseInt(rest)));
                    }
                }
            }

            AppState2.rssModules.clear();
            // Only RSSFeedModule1 to RSSFeedModule15 are looked up; a missing number is skipped
            // without ending the scan, so 1, 2 and 4 still yield three modules.
            for (int i = 1; i < 16; i++) {
                if (rootNode.getNode("RSSFeedModule" + i) != null) {
                    AppState2.rssModules.add(new RssModule(result, i));
                }
            }

            AppState2.appModules.clear();
            // App modules are looked up by number from 1 to 10, with gaps allowed.
            for (int i = 1; i < 11; i++) {
                if (rootNode.getNode("AppModule" + i) != null) {
                    AppState2.appModules.add(new AppModule(result, i));
                }
            }

            AppState2.orientationModules.clear();
            // Orientation modules are looked up by number from 1 to 50, with gaps allowed.
            for (int i = 1; i < 51; i++) {
                if (rootNode.getNode("OrientationModule" + i) != null) {
                    AppState2.orientationModules.add(new OrientationModule(result, i));
                }
            }

            // When a FeedbackModule node exists, the static key is set first and the feedback
            // holder built above is replaced with a new one.
            if (rootNode.getNode("FeedbackModule") != null) {
                FeedbackModule.key = "FeedbackModule";
                AppState2.feedback = new FeedbackModule(result);
            }

            AppState2.nativeModule = new NativeModule(result);
        }
    }

    /**
     * Sends the request, turns the body into XML text, parses it, then either installs the config
     * or records that it was rejected.
     */
    protected ConfigNode loadConfig(Object... params) {
        if (StringUtils.isEmpty(configUrl)) {
            return null;
        }
        String result;
        HttpRequest request = new HttpRequest(configUrl.trim());
        request.setMode(2);
        request.setTimeout(2006);
        HttpResponse response = NetworkClient.execute(request, Constants.retryDelayMillis * 3L);
        boolean success = response != null && !response.hasError();
        if (success && response.getBody() != null) {
            result = TextResult.parse(response.getBody()).getText();
        } else {
            // With no body the XML stays null, parseConfig returns null and the code below clears
            // the stored config URL.
            publishProgressSafely(new Object[]{"error"});
            result = null;
        }
        ConfigNode convertedConfig = parseConfig(result);
        try {
            // The login module node is what marks a tree as a usable app configuration.
            if (convertedConfig != null && convertedConfig.getNode(LoginModule.key) != null) {
                // State is reset before the new XML and URL are stored, and modules are built only
                // after the refresh, so the order must stay.
                CommonUtil.resetState();
                AppState.setValue("com.dub.app.config", result);
                AppState.setValue("com.dub.app.config_url", configUrl);
                RefreshHelper.refresh(context);
                initModules(convertedConfig);
                // AppState2.info is read here because initModules has just replaced it.
                if (AppState2.info.getConfig() != null) {
                    String org = AppState2.info.getConfig().getString("organization");
                    AppState.setValue("com.dub.app.info_organization", org);
                    // The organization is saved even when empty, while the three fields below are
                    // saved only when non-empty, so earlier values for those remain.
                    Defaults.getInstance().setOrganization(org);

                    String serviceTag = AppState2.info.getConfig().getString("serviceTag");
                    String reportTracker = AppState2.info.getConfig().getString("reportTracker");

                    if (!StringUtils.isEmpty(serviceTag)) {
                        AppState.setValue("com.dub.app.info_servicetag", serviceTag);
                        Defaults.getInstance().setServiceTag(serviceTag);
                    }
                    if (!StringUtils.isEmpty(reportTracker)) {
                        AppState.setValue("com.dub.app.info_stage", reportTracker);
                        Defaults.getInstance().setStage(reportTracker);
                    }
                    String mobileAppId = AppState2.info.getConfig().getString("mobileAppId");
                    if (!StringUtils.isEmpty(mobileAppId)) {
                        AppState.setValue("com.dub.app.info_mobileappid", mobileAppId);
                        Defaults.getInstance().setMobileAppId(mobileAppId);
                    }
                    // The tracking endpoint is updated after Defaults has the new service tag,
                    // stage and app id.
                    EventTracker.updateEndpoint();
                }
                Style.applyTheme(context);
                return convertedConfig;
            }
            // A tree without a login node is kept under the institution key and returned, but no
            // modules are built from it.
            if (convertedConfig != null) {
                AppState.setValue("com.dub.app.institution_config", result);
            }
            AppState.setValue("com.dub.app.config_url", null);
        } catch (Exception e) {
            AppState.setValue("com.dub.app.config_url", null);
            publishProgressSafely(new Object[]{"error"});
            return null;
        }
        return convertedConfig;
    }

    @Override
    protected Object doInBackground(Object[] os) {
        return loadConfig(os);
    }

}
