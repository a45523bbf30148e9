/*
 * Builds the list of modules shown on the home grid and side bar from the loaded configuration,
 * and publishes it to shared static caches. buildModuleList walks the module holders in
 * ModuleRegistry in a fixed order. For each holder whose node is present in the module records, it
 * derives a title, category, visibility flag, icon, target screen class and URL, and adds a
 * CourseListItem; findModuleIndex supplies each item's record index. The collected items go into
 * ItemCache and then, under AppState.lock, into AppState.modules, either built fresh or merged
 * over a module table saved earlier in AppCache. When no account config is loaded yet, it loads
 * the stored config first and retries. collectModules, reached through doInBackground, builds only
 * when ItemCache is empty and returns the cache's sorted items.
 */
package ca.torvotix.tasks;

import android.content.Context;
import android.util.Log;

import ca.torvotix.AppState;
import ca.torvotix.AppUtils;
import ca.torvotix.DeviceUtil;
import ca.torvotix.ModuleRegistry;
import ca.torvotix.chat.ChatManager;
import ca.torvotix.chat.ui.DubChannelActivity;
import ca.torvotix.common.helpers.ItemCache;
import ca.torvotix.common.helpers.ModuleManager;
import ca.torvotix.common.model.CourseListItem;
import ca.torvotix.naitmobileprod.R;
import ca.torvotix.naitmobileprod.data.AppModule;
import ca.torvotix.naitmobileprod.model.Module;
import ca.torvotix.naitmobileprod.model.OrientationKeys;
import ca.torvotix.naitmobileprod.data.OrientationModule;
import ca.torvotix.naitmobileprod.ui.AdmissionsScreen;
import ca.torvotix.naitmobileprod.ui.BursalScreen;
import ca.torvotix.naitmobileprod.ui.CoursesScreen;
import ca.torvotix.naitmobileprod.ui.CustomScreen;
import ca.torvotix.naitmobileprod.ui.D2LWebScreen;
import ca.torvotix.naitmobileprod.ui.DiningHallScreen;
import ca.torvotix.naitmobileprod.ui.DirectoryScreen;
import ca.torvotix.naitmobileprod.ui.EnrollmentScreen;
import ca.torvotix.naitmobileprod.ui.EventsActivity;
import ca.torvotix.naitmobileprod.ui.ImagesScreen;
import ca.torvotix.naitmobileprod.ui.ImportantNosScreen;
import ca.torvotix.naitmobileprod.ui.MapsScreen;
import ca.torvotix.naitmobileprod.ui.NewsScreen;
import ca.torvotix.naitmobileprod.ui.RssFeedScreen;
import ca.torvotix.naitmobileprod.ui.SideBarActivity;
import ca.torvotix.naitmobileprod.ui.SportsNewsScreen;
import ca.torvotix.naitmobileprod.ui.VideosNewsScreen;
import ca.torvotix.naitmobileprod.ui.WebCustomTabsActivity;
import ca.torvotix.naitmobileprod.ui.WebScreen;
import ca.torvotix.naitmobileprod.ui.tablet.TabletEventsActivity;

import com.platform.core.data.cache.AppCache;
import com.c.a.model.ConfigNode;
import com.c.a.model.JsonDocument;
import com.core.app.modules.AdmissionsKeys;
import com.app.notifications.AuthKeys;
import com.core.app.modules.BursarKeys;
import com.core.app.modules.ChatKeys;
import com.app.notifications.ConfigKeys;
import com.core.app.modules.DashboardKeys;
import com.core.app.modules.DiningKeys;
import com.core.app.modules.DirectoryKeys;
import com.campus.core.keys.EventsKeys;
import com.core.app.modules.FeedbackKeys;
import com.core.app.modules.ImagesKeys;
import com.core.app.modules.ImportantNumbersKeys;
import com.core.app.modules.MapsKeys;
import com.app.core.modules.NativeModule;
import com.campus.core.keys.NewsKeys;
import com.core.app.modules.RssModule;
import com.campus.core.keys.SportsKeys;
import com.campus.core.keys.VideosKeys;
import com.core.app.modules.WalletKeys;
import com.platform.core.modules.WebModule;
import com.app.config.tracking.EventTracker;
import com.platform.core.util.StringUtils;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * Background task whose result is the sorted module list. The static buildModuleList is public and
 * can be called without an instance. Both paths fill the same static caches (ItemCache, AppState,
 * AppCache) rather than keeping results on the task object.
 */
public class HomeTask extends BaseTask {

    /**
     * Web module id that selects D2LWebScreen in the web-module loop. It is also one of the ids
     * excluded from the moduleKey query parameter added to other web URLs. It is static and not
     * final, so changing it affects every later build.
     */
    private static int d2lModuleId = 110;
    /**
     * Kept only so that collectModules can hand it to buildModuleList when the background work
     * runs.
     */
    private Context context;

    /**
     * Only stores the context; no configuration is read and no list is built until collectModules
     * runs.
     */
    public HomeTask(Context context) {
        this.context = context;
    }

    /**
     * Returns the position of a module inside the records array, searching first by module key and
     * then, if that fails, by type. The result becomes the index argument of every CourseListItem
     * built below. The method reads each record's "moduleKey" and "type" attributes and never
     * changes the array.
     */
    private static int findModuleIndex(ConfigNode[] module, String moduleKey, String type) {
        // 99 is the result when nothing matches, and also when the records array or the key is
        // null. Callers store this value unchanged as the item's index; they do not check it.
        int index = 99;

        if (module != null && moduleKey != null) {
            // First pass is an exact, case-sensitive key match and stops at the first hit. If
            // several records share a key, the lowest index wins.
            for (int i = 0; i < module.length; ++i) {
                String foundModuleKey = module[i].get("moduleKey");
                if (moduleKey.equals(foundModuleKey)) {
                    index = i;
                    break;
                }
            }
            // The type pass runs only when the key pass found nothing and the caller supplied a
            // type. A null type leaves the result at 99.
            if (index == 99 && type != null) {
                for (int i = 0; i < module.length; ++i) {
                    String foundModuleKey = module[i].get("moduleKey");
                    // A record is skipped only when the caller's key is non-empty and the record
                    // carries its own moduleKey. With key "", as the directory lookup passes,
                    // every record is tested by type; with a real key, only records without a
                    // moduleKey are. Example: key "" and type "DirectoryRootVC" against records
                    // [{moduleKey:"A"}, {type:"DirectoryRootVC"}] fails the key pass, then returns
                    // 1 from the type pass.
                    if (!StringUtils.isEmpty(moduleKey) && foundModuleKey != null) continue;
                    String foundType = module[i].get("type");
                    if (type.equals(foundType)) {
                        index = i;
                        break;
                    }
                }
            }
        }
        return index;
    }

    /**
     * Rebuilds the module list from scratch on each call. It resets the shared nodes, then runs
     * one block per built-in module and one loop per dynamic module list, and finally publishes
     * the items. It calls getConfig on every named holder without checking the holder for null, so
     * ModuleRegistry must already have them set. Without an account holder it loads the stored
     * config and calls itself once more.
     */
    public static void buildModuleList(Context context) {
        // Items are appended in the fixed order of the blocks below. The merge branch at the end
        // walks them in this order; the fresh-build branch uses ItemCache's sorted order instead.
        List<CourseListItem> listItems = new ArrayList<CourseListItem>();
        // Both nodes are cleared first. After this call each is set only if its block finds a node
        // in this run, so a node from an earlier build cannot linger.
        AppState.coursesNode = null;
        AppState.directoryNode = null;

        // The group titles are resolved before any block runs because every block uses
        // otherGroupTitle as its default category. helpGroupTitle is published for
        // SideBarActivity, while the About entry below reads the same cat_help string directly.
        SideBarActivity.otherGroupTitle = context.getString(R.string.cat_other);
        SideBarActivity.helpGroupTitle = context.getString(R.string.cat_help);

        if (ModuleRegistry.accountHolder != null) {
            // Stays null when the account holder has no config. The node lookups then receive null
            // records, and findModuleIndex returns 99 for every item.
            ConfigNode[] moduleConfig = null;
            if (ModuleRegistry.accountHolder.getConfig() != null) {
                moduleConfig = ModuleManager.getModuleRecords();
            }

            // Read once here, so every web module in the loop below sees the same custom-tabs
            // setting.
            boolean isCustomTab = AppUtils.isCustomTabsEnabled(context);

            // Registration entry, driven by the config manager's config. Each block below follows
            // the same shape. It is skipped unless its holder has config and its node exists in
            // the records. It takes the title from the node or falls back to the keys' default
            // title. It takes the category from the node when non-empty, otherwise the Other
            // group.
            if (ModuleRegistry.configManager.getConfig() != null) {
                ConfigNode channelNode = ModuleRegistry.findNode(moduleConfig, ConfigKeys.moduleKey, ConfigKeys.type);
                if (channelNode != null) {
                    String title = channelNode.get("title");
                    if (title == null) title = ConfigKeys.defaultTitle;
                    String isPrivate = channelNode.get("private");
                    String category = SideBarActivity.otherGroupTitle;
                    if (!StringUtils.isEmpty(channelNode.get("category"))) {
                        category = channelNode.get("category");
                    }
                    boolean isVisible = false;
                    // The node's private value becomes isVisible. Any present value other than
                    // "false", in any letter case, gives true, so "true", "TRUE" or "yes" all give
                    // true. "False" or a missing attribute gives false.
                    if (isPrivate != null) {
                        if (!isPrivate.equalsIgnoreCase("false")) isVisible = true;
                    }
                    Class classToFind = EnrollmentScreen.class;
                    // The index is what findModuleIndex returns for the same key and type used in
                    // the node lookup, or 99 when it finds no match.
                    int indexModuleNode = findModuleIndex(moduleConfig, ConfigKeys.moduleKey, ConfigKeys.type);
                    // This entry passes a literal event name where most blocks pass an
                    // EventTracker constant. It also receives no URL.
                    CourseListItem listItem = new CourseListItem(classToFind, title, R.drawable.icon_enrollment, indexModuleNode, isVisible, "Course Registration", null, category, ConfigKeys.moduleKey, ConfigKeys.type);
                    listItems.add(listItem);
                }
            }
            if (ModuleRegistry.diningHolder.getConfig() != null) {
                ConfigNode channelNode = ModuleRegistry.findNode(moduleConfig, DiningKeys.moduleKey, DiningKeys.type);
                if (channelNode != null) {
                    String title = channelNode.get("title");
                    if (title == null) title = DiningKeys.defaultTitle;
                    String isPrivate = channelNode.get("private");
                    String category = SideBarActivity.otherGroupTitle;
                    if (!StringUtils.isEmpty(channelNode.get("category"))) {
                        category = channelNode.get("category");
                    }
                    boolean isVisible = false;
                    if (isPrivate != null) {
                        if (!isPrivate.equalsIgnoreCase("false")) isVisible = true;
                    }
                    int indexModuleNode = findModuleIndex(moduleConfig, DiningKeys.moduleKey, DiningKeys.type);
                    // Dining entry follows the common pattern and opens DiningHallScreen with the
                    // dining icon and event.
                    CourseListItem listItem = new CourseListItem(DiningHallScreen.class, title, R.drawable.icon_dining, indexModuleNode, isVisible, EventTracker.diningListEvent, null, category, DiningKeys.moduleKey, DiningKeys.type);
                    listItems.add(listItem);
                }
            }
            if (ModuleRegistry.admissionsHolder.getConfig() != null) {
                ConfigNode channelNode = ModuleRegistry.findNode(moduleConfig, AdmissionsKeys.moduleKey, AdmissionsKeys.type);
                if (channelNode != null) {
                    String title = channelNode.get("title");
                    if (title == null) title = AdmissionsKeys.defaultTitle;
                    String isPrivate = channelNode.get("private");
                    String category = SideBarActivity.otherGroupTitle;
                    if (!StringUtils.isEmpty(channelNode.get("category"))) {
                        category = channelNode.get("category");
                    }
                    boolean isVisible = false;
                    if (isPrivate != null) {
                        if (!isPrivate.equalsIgnoreCase("false")) isVisible = true;
                    }
                    int indexModuleNode = findModuleIndex(moduleConfig, AdmissionsKeys.moduleKey, AdmissionsKeys.type);
                    // Admissions entry follows the common pattern and opens AdmissionsScreen.
                    CourseListItem listItem = new CourseListItem(AdmissionsScreen.class, title, R.drawable.icon_admissions, indexModuleNode, isVisible, EventTracker.admissionsEvent, null, category, AdmissionsKeys.moduleKey, AdmissionsKeys.type);
                    listItems.add(listItem);
                }
            }
            if (ModuleRegistry.eventsHolder.getConfig() != null) {
                ConfigNode channelNode = ModuleRegistry.findNode(moduleConfig, EventsKeys.moduleKey, EventsKeys.type);
                if (channelNode != null) {
                    String title = channelNode.get("title");
                    if (title == null) title = EventsKeys.defaultTitle;
                    String isPrivate = channelNode.get("private");
                    String category = SideBarActivity.otherGroupTitle;
                    if (!StringUtils.isEmpty(channelNode.get("category"))) {
                        category = channelNode.get("category");
                    }
                    boolean isVisible = false;
                    if (isPrivate != null) {
                        if (!isPrivate.equalsIgnoreCase("false")) isVisible = true;
                    }
                    int indexModuleNode = findModuleIndex(moduleConfig, EventsKeys.moduleKey, EventsKeys.type);
                    Class classToFind = EventsActivity.class;
                    // On tablets the events entry opens TabletEventsActivity, otherwise
                    // EventsActivity. The class is fixed when the item is built, so a change of
                    // device form only shows after a rebuild.
                    if (DeviceUtil.isTablet(context)) {
                        classToFind = TabletEventsActivity.class;
                    }
                    CourseListItem listItem = new CourseListItem(classToFind, title, R.drawable.icon_events, indexModuleNode, isVisible, EventTracker.eventsListEvent, null, category, EventsKeys.moduleKey, EventsKeys.type);
                    listItems.add(listItem);
                }
            }
            if (ModuleRegistry.ProfileHolder.getConfig() != null) {
                // Gated by ProfileHolder's config, while the node, default title and index come
                // from the maps keys. Both must be present for the maps entry to appear.
                ConfigNode channelNode = ModuleRegistry.findNode(moduleConfig, MapsKeys.moduleKey, MapsKeys.type);
                if (channelNode != null) {
                    String title = channelNode.get("title");
                    if (title == null) title = MapsKeys.defaultTitle;
                    String isPrivate = channelNode.get("private");
                    String category = SideBarActivity.otherGroupTitle;
                    if (!StringUtils.isEmpty(channelNode.get("category"))) {
                        category = channelNode.get("category");
                    }
                    boolean isVisible = false;
                    if (isPrivate != null) {
                        if (!isPrivate.equalsIgnoreCase("false")) isVisible = true;
                    }
                    int indexModuleNode = findModuleIndex(moduleConfig, MapsKeys.moduleKey, MapsKeys.type);
                    CourseListItem listItem;
                    String customMapFlag = context.getString(R.string.USE_CUSTOM_MAPS_MODULE);
                    // The USE_CUSTOM_MAPS_MODULE string resource picks the screen. Exactly
                    // "CM_MAPS_ENABLE", in any letter case, selects CustomScreen; an empty value
                    // or any other text keeps MapsScreen.
                    boolean customizeMaps = StringUtils.isEmpty(customMapFlag) ? false : customMapFlag.equalsIgnoreCase("CM_MAPS_ENABLE");
                    Class classToFind = (customizeMaps ? CustomScreen.class : MapsScreen.class);

                    listItem = new CourseListItem(classToFind, title, R.drawable.icon_maps, indexModuleNode, isVisible, EventTracker.mapsListEvent, null, category, MapsKeys.moduleKey, MapsKeys.type);

                    listItems.add(listItem);
                }
            }
            if (ModuleRegistry.importantNumbersHolder.getConfig() != null) {
                // Looked up with an empty key and the DirectoryRootVC type, so findModuleIndex
                // falls through to its type pass. The item is still labelled with the
                // important-numbers key and type, not these lookup values, and opens
                // ImportantNosScreen.
                ConfigNode channelNode = ModuleRegistry.findNode(moduleConfig, "", "DirectoryRootVC");
                if (channelNode != null) {
                    String title = channelNode.get("title");
                    if (title == null) title = "Directory";
                    String isPrivate = channelNode.get("private");
                    String category = SideBarActivity.otherGroupTitle;
                    if (!StringUtils.isEmpty(channelNode.get("category"))) {
                        category = channelNode.get("category");
                    }
                    boolean isVisible = false;
                    if (isPrivate != null) {
                        if (!isPrivate.equalsIgnoreCase("false")) isVisible = true;
                    }
                    int indexModuleNode = findModuleIndex(moduleConfig, "", "DirectoryRootVC");
                    // Unlike most blocks, the fallback title is the literal "Directory" and not a
                    // keys constant.
                    CourseListItem listItem = new CourseListItem(ImportantNosScreen.class, title, R.drawable.icon_importantnumbers, indexModuleNode, isVisible, EventTracker.importantNumbersListEvent, null, category, ImportantNumbersKeys.moduleKey, ImportantNumbersKeys.type);
                    listItems.add(listItem);
                }
            }
            if (ModuleRegistry.newsHolder.getConfig() != null) {
                ConfigNode channelNode = ModuleRegistry.findNode(moduleConfig, NewsKeys.moduleKey, NewsKeys.type);
                if (channelNode != null) {
                    String title = channelNode.get("title");
                    if (title == null) title = NewsKeys.defaultTitle;
                    String isPrivate = channelNode.get("private");
                    String category = SideBarActivity.otherGroupTitle;
                    if (!StringUtils.isEmpty(channelNode.get("category"))) {
                        category = channelNode.get("category");
                    }
                    boolean isVisible = false;
                    if (isPrivate != null) {
                        if (!isPrivate.equalsIgnoreCase("false")) isVisible = true;
                    }
                    int indexModuleNode = findModuleIndex(moduleConfig, NewsKeys.moduleKey, NewsKeys.type);
                    CourseListItem listItem = new CourseListItem(NewsScreen.class, title, R.drawable.icon_news, indexModuleNode, isVisible, EventTracker.newsListEvent, null, category, NewsKeys.moduleKey, NewsKeys.type);
                    listItems.add(listItem);
                }
            }
            if (ModuleRegistry.coursesHolder.getConfig() != null) {
                // Courses entry is gated by the courses holder but found through the AuthKeys key
                // and type.
                ConfigNode channelNode = ModuleRegistry.findNode(moduleConfig, AuthKeys.moduleKey, AuthKeys.type);
                if (channelNode != null) {
                    // The node is published to AppState as soon as it is found, before the item is
                    // built. Because it was cleared at the start, it stays null whenever this
                    // block finds no node.
                    AppState.coursesNode = channelNode;

                    String title = channelNode.get("title");
                    if (title == null) title = AuthKeys.defaultTitle;
                    String isPrivate = channelNode.get("private");
                    String category = SideBarActivity.otherGroupTitle;
                    if (!StringUtils.isEmpty(channelNode.get("category"))) {
                        category = channelNode.get("category");
                    }
                    boolean isVisible = false;
                    if (isPrivate != null) {
                        if (!isPrivate.equalsIgnoreCase("false")) isVisible = true;
                    }
                    int indexModuleNode = findModuleIndex(moduleConfig, AuthKeys.moduleKey, AuthKeys.type);
                    CourseListItem listItem = new CourseListItem(CoursesScreen.class, title, R.drawable.icon_courses, indexModuleNode, isVisible, EventTracker.courseListEvent, null, category, AuthKeys.moduleKey, AuthKeys.type);
                    // Courses, chat and the two badge web modules are the items that get
                    // showBadge. The flag is copied into the module table at the end.
                    listItem.showBadge = true;
                    listItems.add(listItem);
                }
            }
            if (ModuleRegistry.datatelHolder.getConfig() != null) {
                // Found by the directory key with the DatatelDirectoryRootVC type, while the item
                // is labelled with DirectoryKeys.type. As with courses, the node is published to
                // AppState before the item is built.
                ConfigNode channelNode = ModuleRegistry.findNode(moduleConfig, DirectoryKeys.moduleKey, "DatatelDirectoryRootVC");
                if (channelNode != null) {
                    AppState.directoryNode = channelNode;

                    String title = channelNode.get("title");
                    if (title == null) title = DirectoryKeys.defaultTitle;
                    String isPrivate = channelNode.get("private");
                    String category = SideBarActivity.otherGroupTitle;
                    if (!StringUtils.isEmpty(channelNode.get("category"))) {
                        category = channelNode.get("category");
                    }
                    boolean isVisible = false;
                    if (isPrivate != null) {
                        if (!isPrivate.equalsIgnoreCase("false")) isVisible = true;
                    }
                    int indexModuleNode = findModuleIndex(moduleConfig, DirectoryKeys.moduleKey, "DatatelDirectoryRootVC");
                    CourseListItem listItem = new CourseListItem(DirectoryScreen.class, title, R.drawable.icon_directory, indexModuleNode, isVisible, EventTracker.directoryListEvent, null, category, DirectoryKeys.moduleKey, DirectoryKeys.type);
                    listItems.add(listItem);
                }
            }
            if (ModuleRegistry.sportsHolder.getConfig() != null) {
                // Sports, videos and images entries below follow the common pattern with their own
                // screen, icon and list event.
                ConfigNode channelNode = ModuleRegistry.findNode(moduleConfig, SportsKeys.moduleKey, SportsKeys.type);
                if (channelNode != null) {
                    String title = channelNode.get("title");
                    if (title == null) title = SportsKeys.defaultTitle;
                    String isPrivate = channelNode.get("private");
                    String category = SideBarActivity.otherGroupTitle;
                    if (!StringUtils.isEmpty(channelNode.get("category"))) {
                        category = channelNode.get("category");
                    }
                    boolean isVisible = false;
                    if (isPrivate != null) {
                        if (!isPrivate.equalsIgnoreCase("false")) isVisible = true;
                    }
                    int indexModuleNode = findModuleIndex(moduleConfig, SportsKeys.moduleKey, SportsKeys.type);
                    CourseListItem listItem = new CourseListItem(SportsNewsScreen.class, title, R.drawable.icon_sports, indexModuleNode, isVisible, EventTracker.sportsListEvent, null, category, SportsKeys.moduleKey, SportsKeys.type);
                    listItems.add(listItem);
                }
            }
            if (ModuleRegistry.videosHolder.getConfig() != null) {
                ConfigNode channelNode = ModuleRegistry.findNode(moduleConfig, VideosKeys.moduleKey, VideosKeys.type);
                if (channelNode != null) {
                    String title = channelNode.get("title");
                    if (title == null) title = VideosKeys.defaultTitle;
                    String isPrivate = channelNode.get("private");
                    String category = SideBarActivity.otherGroupTitle;
                    if (!StringUtils.isEmpty(channelNode.get("category"))) {
                        category = channelNode.get("category");
                    }
                    boolean isVisible = false;
                    if (isPrivate != null) {
                        if (!isPrivate.equalsIgnoreCase("false")) isVisible = true;
                    }
                    int indexModuleNode = findModuleIndex(moduleConfig, VideosKeys.moduleKey, VideosKeys.type);
                    CourseListItem listItem = new CourseListItem(VideosNewsScreen.class, title, R.drawable.icon_videos, indexModuleNode, isVisible, EventTracker.videoListEvent, null, category, VideosKeys.moduleKey, VideosKeys.type);
                    listItems.add(listItem);
                }
            }
            if (ModuleRegistry.imagesHolder.getConfig() != null) {
                ConfigNode channelNode = ModuleRegistry.findNode(moduleConfig, ImagesKeys.moduleKey, ImagesKeys.type);
                if (channelNode != null) {
                    String title = channelNode.get("title");
                    if (title == null) title = ImagesKeys.defaultTitle;
                    String isPrivate = channelNode.get("private");
                    String category = SideBarActivity.otherGroupTitle;
                    if (!StringUtils.isEmpty(channelNode.get("category"))) {
                        category = channelNode.get("category");
                    }
                    boolean isVisible = false;
                    if (isPrivate != null) {
                        if (!isPrivate.equalsIgnoreCase("false")) isVisible = true;
                    }
                    int indexModuleNode = findModuleIndex(moduleConfig, ImagesKeys.moduleKey, ImagesKeys.type);
                    CourseListItem listItem = new CourseListItem(ImagesScreen.class, title, R.drawable.icon_images, indexModuleNode, isVisible, EventTracker.imageListEvent, null, category, ImagesKeys.moduleKey, ImagesKeys.type);
                    listItems.add(listItem);
                }
            }

            if (ModuleRegistry.feedbackHolder.getConfig() != null) {
                ConfigNode channelNode = ModuleRegistry.findNode(moduleConfig, FeedbackKeys.moduleKey, FeedbackKeys.type);
                if (channelNode != null) {
                    String title = channelNode.get("title");
                    if (title == null) title = FeedbackKeys.defaultTitle;
                    String isPrivate = channelNode.get("private");
                    String category = SideBarActivity.otherGroupTitle;
                    if (!StringUtils.isEmpty(channelNode.get("category"))) {
                        category = channelNode.get("category");
                    }
                    boolean isVisible = false;
                    if (isPrivate != null) {
                        if (!isPrivate.equalsIgnoreCase("false")) isVisible = true;
                    }
                    int indexModuleNode = findModuleIndex(moduleConfig, FeedbackKeys.moduleKey, FeedbackKeys.type);
                    // Feedback gets no screen class. Instead it carries an email address and
                    // subject read from the feedback holder's own config rather than from the
                    // records node.
                    CourseListItem listItem = new CourseListItem(null, title, R.drawable.icon_feedback, indexModuleNode, isVisible, EventTracker.feedbackEvent, null, category, FeedbackKeys.moduleKey, FeedbackKeys.type);

                    // The config is read again from the holder. A missing emailId or subject is
                    // stored on the item as null.
                    ConfigNode feedbackNode = ModuleRegistry.feedbackHolder.getConfig();
                    if (feedbackNode != null) {
                        String emailId = feedbackNode.get("emailId");
                        String subject = feedbackNode.get("subject");
                        listItem.emailId = emailId;
                        listItem.emailSubject = subject;
                    }

                    listItems.add(listItem);
                }
            }

            if (ModuleRegistry.walletHolder.getConfig() != null) {
                ConfigNode channelNode = ModuleRegistry.findNode(moduleConfig, WalletKeys.moduleKey, WalletKeys.type);
                if (channelNode != null) {
                    String title = channelNode.get("title");
                    if (title == null) title = WalletKeys.defaultTitle;
                }
            }

            if (ModuleRegistry.bursarHolder.getConfig() != null) {
                ConfigNode channelNode = ModuleRegistry.findNode(moduleConfig, BursarKeys.moduleKey, BursarKeys.type);
                if (channelNode != null) {
                    // The bursar title comes from the records node, while the URLs, image and
                    // flags come from the bursar holder's config. The item is added only inside
                    // the holder-config branch.
                    String title = channelNode.get("title");
                    if (title == null) title = BursarKeys.defaultTitle;

                    ConfigNode bursarNode = ModuleRegistry.bursarHolder.getConfig();
                    if (bursarNode != null) {
                        String url = bursarNode.get("bursarUrl");
                        String paymentUrl = bursarNode.get("paymentUrl");
                        String imageUrl = bursarNode.get("imageurl");
                        String isMobileReadyStr = bursarNode.get("mobileready");
                        // Mobile-ready defaults to true here: a missing value or "true" in any
                        // letter case gives true, and any other text gives false. The web, RSS,
                        // app and orientation-list modules further down default to false instead.
                        boolean isMobileReady = (isMobileReadyStr == null || isMobileReadyStr.equalsIgnoreCase("true")) ? true : false;
                        String openInNativeBrowserStr = bursarNode.get("openInNativeBrowser");
                        // Opening in the native browser is opt-in: only a present value other than
                        // "false" turns it on, so a missing attribute gives false.
                        boolean bNativeBrowser = (openInNativeBrowserStr != null && !openInNativeBrowserStr.equalsIgnoreCase("false")) ? true : false;
                        String email = null;
                        String subject = null;
                        // The support email and subject come from the optional contactFinalSupport
                        // child; without that child both stay null and are not added to the URL.
                        ConfigNode contactFinalSupport = bursarNode.getChild("contactFinalSupport");
                        if (contactFinalSupport != null) {
                            email = contactFinalSupport.get("email");
                            subject = contactFinalSupport.get("subject");
                        }

                        // Query parameters are added only when a base URL exists. Each value
                        // passes through StringUtils.urlEncode before it is joined.
                        if (!StringUtils.isEmpty(url)) {
                            if (!StringUtils.isEmpty(paymentUrl)) {
                                // Each parameter picks its separator from the URL built so far.
                                // The first one added uses "?" unless the base URL already
                                // contains a query, and every later one uses "&".
                                url += (url.contains("?") ? "&" : "?") + "pay=" + StringUtils.urlEncode(paymentUrl);
                            }
                            if (!StringUtils.isEmpty(email)) {
                                url += (url.contains("?") ? "&" : "?") + "email=" + StringUtils.urlEncode(email);
                            }
                            if (!StringUtils.isEmpty(subject)) {
                                url += (url.contains("?") ? "&" : "?") + "subject=" + StringUtils.urlEncode(subject);
                            }
                        }

                        // The moduleKey parameter is appended whenever the URL is non-empty, even
                        // when no other parameter was added. Example: base "portal", payment "p",
                        // no email and subject "s" give "portal?pay=" plus encoded p, "&subject="
                        // plus encoded s, then "&moduleKey=" plus BursarKeys.moduleKey.
                        if (!StringUtils.isEmpty(url)) {
                            String sep = url.contains("?") ? "&" : "?";
                            url += sep + "moduleKey=" + BursarKeys.moduleKey;
                        }

                        String isPrivate = channelNode.get("private");
                        String category = SideBarActivity.otherGroupTitle;
                        if (!StringUtils.isEmpty(channelNode.get("category"))) {
                            category = channelNode.get("category");
                        }
                        boolean isVisible = false;
                        if (isPrivate != null) {
                            if (!isPrivate.equalsIgnoreCase("false")) isVisible = true;
                        }

                        String displayPaymentOptionStr = bursarNode.get("displayPaymentOption");
                        // The payment option shows only for a present value other than "false"; a
                        // missing attribute hides it.
                        boolean displayPaymentOption = displayPaymentOptionStr != null && !displayPaymentOptionStr.equalsIgnoreCase("false");

                        int indexModuleNode = findModuleIndex(moduleConfig, BursarKeys.moduleKey, BursarKeys.type);
                        // The bursar item carries the built URL (null when bursarUrl was empty)
                        // and a literal event name, and is marked external.
                        CourseListItem listItem = new CourseListItem(BursalScreen.class, title, R.drawable.icon_bursar, indexModuleNode, isVisible, "Bursar", url, category, BursarKeys.moduleKey, BursarKeys.type);
                        listItem.mobileReady = isMobileReady;
                        listItem.displayPaymentOption = displayPaymentOption;
                        listItem.imageUrl = imageUrl;
                        listItem.openInNativeBrowser = bNativeBrowser;
                        listItem.external = true;
                        listItems.add(listItem);
                    }
                }
            }

            if (ModuleRegistry.orientationHolder.getConfig() != null) {
                ConfigNode channelNode = ModuleRegistry.findNode(moduleConfig, OrientationKeys.moduleKey, OrientationKeys.type);
                if (channelNode != null) {
                    // Single orientation entry, driven by the orientation holder. The local named
                    // bursarNode actually holds the orientation holder's config.
                    String url = null;
                    String title = channelNode.get("title");
                    if (title == null) title = OrientationKeys.defaultTitle;

                    String imageUrl = null;
                    ConfigNode bursarNode = ModuleRegistry.orientationHolder.getConfig();
                    if (bursarNode != null) {
                        url = bursarNode.get("url");
                        // The moduleKey parameter is added with "?" or "&" depending on whether
                        // the URL already has a query. Example: "page" becomes "page?moduleKey="
                        // plus OrientationKeys.moduleKey.
                        if (!StringUtils.isEmpty(url)) {
                            String sep = url.contains("?") ? "&" : "?";
                            url += sep + "moduleKey=" + OrientationKeys.moduleKey;
                        }

                        imageUrl = bursarNode.get("imageurl");

                        String isMobileReadyStr = bursarNode.get("mobileready");
                        // Same defaults as the bursar entry: mobile-ready unless the value is
                        // present and not "true", and native browser only when present and not
                        // "false".
                        boolean isMobileReady = (isMobileReadyStr == null || isMobileReadyStr.equalsIgnoreCase("true")) ? true : false;

                        String openInNativeBrowserStr = bursarNode.get("openInNativeBrowser");
                        boolean bNativeBrowser = (openInNativeBrowserStr != null && !openInNativeBrowserStr.equalsIgnoreCase("false")) ? true : false;

                        String isPrivate = channelNode.get("private");
                        boolean isVisible = false;
                        if (isPrivate != null) {
                            if (!isPrivate.equalsIgnoreCase("false")) isVisible = true;
                        }

                        int indexModuleNode = findModuleIndex(moduleConfig, OrientationKeys.moduleKey, OrientationKeys.type);
                        String category = SideBarActivity.otherGroupTitle;
                        if (!StringUtils.isEmpty(channelNode.get("category"))) {
                            category = channelNode.get("category");
                        }
                        // The orientation page opens in WebScreen with the built URL and is marked
                        // external.
                        CourseListItem listItem = new CourseListItem(WebScreen.class, title, R.drawable.icon_orientation, indexModuleNode, isVisible, "Orientation", url, category, OrientationKeys.moduleKey, OrientationKeys.type);
                        listItem.mobileReady = isMobileReady;
                        listItem.imageUrl = imageUrl;
                        listItem.openInNativeBrowser = bNativeBrowser;
                        listItem.external = true;
                        listItems.add(listItem);
                    }
                }
            }

            // One entry per configured web module. A web module without a node in the records is
            // skipped, so only modules the records list appear.
            if (!ModuleRegistry.webModules.isEmpty()) {
                for (WebModule webModule : ModuleRegistry.webModules) {
                    ConfigNode channelNode = ModuleRegistry.findNode(moduleConfig, webModule.moduleKey(), WebModule.type);
                    if (channelNode == null) {
                        continue;
                    }
                    String title = channelNode.get("title");
                    String httpMethod = null;
                    String imageUrl = null;
                    String url = null;
                    boolean isMobileReady = false;
                    boolean bNativeBrowser = false;
                    // URL, image, mobile-ready flag, native-browser flag and HTTP method all come
                    // from the module's WebSpec child. Without that child they stay null or false,
                    // while title and visibility still come from the node.
                    ConfigNode webSpec = webModule.config().getChild("WebSpec");
                    if (webSpec != null) {
                        url = webSpec.get("url");
                        // The moduleKey parameter is added only for ids above 100 that are neither
                        // d2lModuleId nor HomeModuleTask.defaultModuleId, and only when the URL is
                        // non-empty. Example: id 105 gets it, id 110 (d2lModuleId) does not, and
                        // id 50 does not.
                        if (webModule.id() > 100 && !StringUtils.isEmpty(url) && webModule.id() != d2lModuleId && webModule.id() != HomeModuleTask.defaultModuleId) {
                            String sep = url.contains("?") ? "&" : "?";
                            url += sep + "moduleKey=" + webModule.moduleKey();
                        }
                        imageUrl = webSpec.get("imageurl");
                        String isMobileReadyStr = webSpec.get("mobileready");
                        // Here mobile-ready is opt-in: a missing value gives false, and any
                        // present value other than "false" gives true.
                        isMobileReady = (isMobileReadyStr != null && !isMobileReadyStr.equalsIgnoreCase("false")) ? true : false;
                        String openInNativeBrowserStr = webSpec.get("openInNativeBrowser");
                        bNativeBrowser = (openInNativeBrowserStr != null && !openInNativeBrowserStr.equalsIgnoreCase("false")) ? true : false;
                        httpMethod = webSpec.get("method");
                    }
                    if (title == null) title = WebModule.defaultTitle;
                    String isPrivate = channelNode.get("private");
                    boolean isVisible = false;
                    if (isPrivate != null) {
                        if (!isPrivate.equalsIgnoreCase("false")) isVisible = true;
                    }
                    int indexModuleNode = findModuleIndex(moduleConfig, webModule.moduleKey(), WebModule.type);
                    String category = SideBarActivity.otherGroupTitle;
                    if (!StringUtils.isEmpty(channelNode.get("category"))) {
                        category = channelNode.get("category");
                    }

                    int drawableId;
                    // The icon is resolved by resource name, so id 3 looks up the drawable
                    // "icon_web3". Resources.getIdentifier returns 0 when no such drawable exists,
                    // and that 0 is stored as is. Ids of 0 or below use icon_web1.
                    if (webModule.id() > 0) {
                        String resourceName = "icon_web" + webModule.id();
                        drawableId = context.getResources().getIdentifier(resourceName, "drawable", context.getPackageName());
                    } else {
                        drawableId = R.drawable.icon_web1;
                    }

                    CourseListItem listItem;
                    boolean useChromeTabs = false;
                    // The d2lModuleId module opens D2LWebScreen with a literal event name and is
                    // never external, unless its node's key is one of the two badge keys below.
                    if (webModule.id() == d2lModuleId) {
                        listItem = new CourseListItem(D2LWebScreen.class, title, drawableId, indexModuleNode, isVisible, "D2L", url, category, webModule.moduleKey(), WebModule.type);
                        listItem.external = false;
                    } else {
                        Class className;

                        // The event name for non-D2L web items comes from
                        // HomeModuleTask.getModuleName for this module.
                        String moduleName = HomeModuleTask.getModuleName(webModule);
                        // Ids below 100 open WebCustomTabsActivity when custom tabs are enabled
                        // and are flagged useChromeTab. Every other case opens WebScreen. external
                        // is true only for ids above 100, so id 100 opens WebScreen and is not
                        // external.
                        if (webModule.id() < 100 && isCustomTab) {
                            className = WebCustomTabsActivity.class;
                            useChromeTabs = true;
                        } else {
                            className = WebScreen.class;
                        }
                        listItem = new CourseListItem(className, title, drawableId, indexModuleNode, isVisible, moduleName, url, category, webModule.moduleKey(), WebModule.type);
                        listItem.external = (webModule.id() > 100);
                    }

                    // Both the mobile-ready flag and the image URL are only ever raised or filled
                    // here, never cleared, so any value the constructor set survives when the spec
                    // has none.
                    if (isMobileReady) {
                        listItem.mobileReady = true;
                    }

                    if (!StringUtils.isEmpty(imageUrl)) {
                        listItem.imageUrl = imageUrl;
                    }

                    // The badge decision reads the moduleKey stored on the records node, not
                    // webModule.moduleKey(). These two keys also force external to true,
                    // overriding the id-based value above.
                    String moduleKey = channelNode.get("moduleKey");
                    if ("WebModule107".equals(moduleKey) || "WebModule106".equals(moduleKey)) {
                        listItem.showBadge = true;
                        listItem.badgeKey = moduleKey;
                        listItem.external = true;
                    }

                    // These three values are copied unconditionally, so a module without a WebSpec
                    // gets a null method and both flags false.
                    listItem.openInNativeBrowser = bNativeBrowser;
                    listItem.httpMethod = httpMethod;
                    listItem.useChromeTab = useChromeTabs;

                    listItems.add(listItem);
                }
            }

            // One entry per configured RSS feed; feeds without a node in the records are skipped.
            if (!ModuleRegistry.rssModules.isEmpty()) {
                for (RssModule rssModule : ModuleRegistry.rssModules) {
                    ConfigNode channelNode = ModuleRegistry.findNode(moduleConfig, rssModule.moduleKey(), RssModule.type);
                    if (channelNode == null) {
                        continue;
                    }
                    String title = channelNode.get("title");

                    String imageUrl = null;
                    boolean isMobileReady = false;
                    ConfigNode rssSpec = rssModule.config();
                    if (rssSpec != null) {
                        imageUrl = rssSpec.get("imageurl");
                        String isMobileReadyStr = rssSpec != null ? rssSpec.get("mobileready") : null;
                        // Mobile-ready is opt-in as for web modules: a missing value gives false,
                        // any present value other than "false" gives true.
                        isMobileReady = (isMobileReadyStr != null && !isMobileReadyStr.equalsIgnoreCase("false")) ? true : false;
                    }
                    if (title == null) title = RssModule.defaultTitle;
                    String isPrivate = channelNode.get("private");
                    String category = SideBarActivity.otherGroupTitle;
                    if (!StringUtils.isEmpty(channelNode.get("category"))) {
                        category = channelNode.get("category");
                    }
                    boolean isVisible = false;
                    if (isPrivate != null) {
                        if (!isPrivate.equalsIgnoreCase("false")) isVisible = true;
                    }
                    int indexModuleNode = findModuleIndex(moduleConfig, rssModule.moduleKey(), RssModule.type);

                    int drawableId;
                    if (rssModule.id() > 0) {
                        // The icon name is "icon_rss_feed" followed by the id, for example
                        // "icon_rss_feed2". A missing drawable yields 0 from getIdentifier, and
                        // ids of 0 or below use icon_rss_feed1.
                        String resourceName = "icon_rss_feed" + rssModule.id();
                        drawableId = context.getResources().getIdentifier(resourceName, "drawable", context.getPackageName());
                    } else {
                        drawableId = R.drawable.icon_rss_feed1;
                    }
                    // The event name is the RSS list event with the id appended, so id 2 gives
                    // that event text followed by "2". The module key fills the argument that
                    // other blocks use for a URL.
                    CourseListItem listItem = new CourseListItem(RssFeedScreen.class, title, drawableId, indexModuleNode, isVisible, EventTracker.rssFeedListEvent + rssModule.id(), rssModule.moduleKey(), category, rssModule.moduleKey(), RssModule.type);
                    // The image URL is applied only to mobile-ready feeds; for other feeds it is
                    // dropped even when present.
                    if (isMobileReady) {
                        listItem.mobileReady = true;
                        if (!StringUtils.isEmpty(imageUrl)) {
                            listItem.imageUrl = imageUrl;
                        }
                    }

                    listItems.add(listItem);
                }
            }

            // One entry per additional orientation module; any module without a node in the
            // records is skipped.
            if (!ModuleRegistry.orientationModules.isEmpty()) {
                for (OrientationModule orientationModule : ModuleRegistry.orientationModules) {
                    ConfigNode channelNode = ModuleRegistry.findNode(moduleConfig, orientationModule.moduleKey(), OrientationKeys.type);
                    if (channelNode == null) {
                        continue;
                    }
                    String title = channelNode.get("title");

                    if (title == null) title = OrientationKeys.defaultTitle;
                    String isPrivate = channelNode.get("private");
                    boolean isVisible = false;
                    if (isPrivate != null) {
                        if (!isPrivate.equalsIgnoreCase("false")) isVisible = true;
                    }
                    int indexModuleNode = findModuleIndex(moduleConfig, orientationModule.moduleKey(), OrientationKeys.type);

                    ConfigNode orientationNode = orientationModule.config();
                    // The URL comes straight from the module's own config. When non-empty it gets
                    // the module's key as a moduleKey parameter, with "?" or "&" chosen as in the
                    // other URL builders.
                    String url = orientationNode.get("url");
                    if (!StringUtils.isEmpty(url)) {
                        String sep = url.contains("?") ? "&" : "?";
                        url += sep + "moduleKey=" + orientationModule.moduleKey();
                    }
                    String imageUrl = orientationNode != null ? orientationNode.get("imageurl") : null;
                    String isMobileReadyStr = orientationNode != null ? orientationNode.get("mobileready") : null;
                    // Mobile-ready is opt-in here, unlike the single orientation entry above where
                    // a missing value counts as true.
                    boolean isMobileReady = (isMobileReadyStr != null && !isMobileReadyStr.equalsIgnoreCase("false")) ? true : false;

                    int drawableId;
                    if (orientationModule.id() > 0) {
                        // Icon name is "icon_orientation" followed by the id; ids of 0 or below
                        // use icon_orientation1.
                        String resourceName = "icon_orientation" + orientationModule.id();
                        drawableId = context.getResources().getIdentifier(resourceName, "drawable", context.getPackageName());
                    } else {
                        drawableId = R.drawable.icon_orientation1;
                    }

                    String category = SideBarActivity.otherGroupTitle;
                    if (!StringUtils.isEmpty(channelNode.get("category"))) {
                        category = channelNode.get("category");
                    }

                    // Each orientation module opens WebScreen with event name "Orientation " plus
                    // the id, for example "Orientation 2", and is always marked external. The
                    // image is applied only when mobile-ready.
                    CourseListItem listItem = new CourseListItem(WebScreen.class, title, drawableId, indexModuleNode, isVisible, "Orientation " + orientationModule.id(), url, category, orientationModule.moduleKey(), OrientationKeys.type);
                    if (isMobileReady) {
                        listItem.mobileReady = true;
                        if (!StringUtils.isEmpty(imageUrl)) {
                            listItem.imageUrl = imageUrl;
                        }
                    }

                    listItem.external = true;
                    listItems.add(listItem);
                }
            }
            // One entry per configured app module; modules without a node in the records are
            // skipped.
            if (!ModuleRegistry.appModules.isEmpty()) {
                for (AppModule appModule : ModuleRegistry.appModules) {
                    ConfigNode channelNode = ModuleRegistry.findNode(moduleConfig, appModule.moduleKey(), AppModule.type);
                    if (channelNode == null) {
                        continue;
                    }
                    String title = channelNode.get("title");

                    String imageUrl = null;
                    boolean isMobileReady = false;
                    ConfigNode appSpec = appModule.config();
                    if (appSpec != null) {
                        imageUrl = appSpec.get("imageurl");
                        String isMobileReadyStr = appSpec != null ? appSpec.get("mobileready") : null;
                        isMobileReady = (isMobileReadyStr != null && !isMobileReadyStr.equalsIgnoreCase("false")) ? true : false;
                    }
                    if (title == null) title = AppModule.defaultTitle;
                    String isPrivate = channelNode.get("private");
                    String category = SideBarActivity.otherGroupTitle;
                    if (!StringUtils.isEmpty(channelNode.get("category"))) {
                        category = channelNode.get("category");
                    }

                    boolean isVisible = false;
                    if (isPrivate != null) {
                        if (!isPrivate.equalsIgnoreCase("false")) isVisible = true;
                    }
                    int indexModuleNode = findModuleIndex(moduleConfig, appModule.moduleKey(), AppModule.type);

                    int drawableId;
                    if (appModule.id() > 0) {
                        // Icon name is "icon_app" followed by the id; ids of 0 or below use
                        // icon_app1.
                        String resourceName = "icon_app" + appModule.id();
                        drawableId = context.getResources().getIdentifier(resourceName, "drawable", context.getPackageName());
                    } else {
                        drawableId = R.drawable.icon_app1;
                    }
                    String appUrl = null;
                    // The store link comes from the spec's googlePlay child and its appUrl value.
                    // Without a spec, without that child, or with an empty appUrl, no item is
                    // added for the module.
                    if (appSpec != null) {
                        ConfigNode googlePlay = appSpec.getChild("googlePlay");
                        if (googlePlay != null) {
                            appUrl = googlePlay.get("appUrl");
                        }
                    }
                    if (!StringUtils.isEmpty(appUrl)) {
                        // App items have no screen class. They carry the store link as their URL
                        // and "App Module " plus the id as their event name; the image is applied
                        // only when mobile-ready.
                        CourseListItem listItem = new CourseListItem(null, title, drawableId, indexModuleNode, isVisible, "App Module " + appModule.id(), appUrl, category, appModule.moduleKey(), AppModule.type);
                        if (isMobileReady) {
                            listItem.mobileReady = true;
                            if (!StringUtils.isEmpty(imageUrl)) {
                                listItem.imageUrl = imageUrl;
                            }
                        }

                        listItems.add(listItem);
                    }
                }
            }

            // One entry per configured native module. The loop variable is named appModule but
            // holds a NativeModule.
            if (!ModuleRegistry.nativeModules.isEmpty()) {
                for (NativeModule appModule : ModuleRegistry.nativeModules) {
                    ConfigNode channelNode = ModuleRegistry.findNode(moduleConfig, appModule.getModuleKey(), NativeModule.type);
                    if (channelNode == null) {
                        continue;
                    }
                    String title = channelNode.get("title");

                    if (title == null) title = NativeModule.defaultTitle;
                    String isPrivate = channelNode.get("private");
                    String category = SideBarActivity.otherGroupTitle;
                    if (!StringUtils.isEmpty(channelNode.get("category"))) {
                        category = channelNode.get("category");
                    }
                    boolean isVisible = false;
                    if (isPrivate != null) {
                        if (!isPrivate.equalsIgnoreCase("false")) isVisible = true;
                    }
                    int indexModuleNode = findModuleIndex(moduleConfig, appModule.getModuleKey(), NativeModule.type);
                    int drawableId;
                    if (appModule.getIconIndex() > 0) {
                        // Icon name is "icon_native" followed by the icon index; an index of 0 or
                        // below uses icon_native1.
                        String resourceName = "icon_native" + appModule.getIconIndex();
                        drawableId = context.getResources().getIdentifier(resourceName, "drawable", context.getPackageName());
                    } else {
                        drawableId = R.drawable.icon_native1;
                    }

                    // The screen class is resolved by name from the module's package and class
                    // name. For example, package "p" and class "C" give "p.C".
                    String className = appModule.getPackageName() + "." + appModule.getClassName();
                    Class classRef = null;
                    try {
                        classRef = Class.forName(className);
                    } catch (Exception ex) {
                        Log.e("CampusKit", "HomeTask.doModuleGrid error, className:" + className + ", exception:" + AppUtils.exceptionMessage(ex));
                    }
                    if (classRef != null) {
                        CourseListItem listItem = new CourseListItem(classRef, title, drawableId, indexModuleNode, isVisible, appModule.getModuleKey(), null, category, appModule.getModuleKey(), NativeModule.type);
                        listItems.add(listItem);
                    }
                }
            }

            // Chat entry; it is added only when ChatManager reports itself available.
            if (ModuleRegistry.chatHolder.getConfig() != null) {
                ConfigNode channelNode = ModuleRegistry.findNode(moduleConfig, ChatKeys.moduleKey, ChatKeys.type);
                if (channelNode != null) {
                    String title = channelNode.get("title");
                    if (title == null) title = ChatKeys.defaultTitle;
                    String isPrivate = channelNode.get("private");

                    ChatManager chatManager = ChatManager.getInstance();
                    // The chat manager is initialised with the application context, which lives as
                    // long as the process. This happens before isAvailable is checked and before
                    // the item exists, so it runs even when no chat entry is added.
                    chatManager.initialize(context.getApplicationContext());

                    String category = SideBarActivity.otherGroupTitle;
                    if (!StringUtils.isEmpty(channelNode.get("category"))) {
                        category = channelNode.get("category");
                    }
                    boolean isVisible = false;
                    if (isPrivate != null) {
                        if (!isPrivate.equalsIgnoreCase("false")) isVisible = true;
                    }
                    int indexModuleNode = findModuleIndex(moduleConfig, ChatKeys.moduleKey, ChatKeys.type);
                    // Chat opens DubChannelActivity with a literal event name and a badge.
                    if (ChatManager.isAvailable()) {
                        CourseListItem listItem = new CourseListItem(DubChannelActivity.class, title, R.drawable.icon_chat, indexModuleNode, isVisible, "ChatModule", null, category, ChatKeys.moduleKey, ChatKeys.type);
                        listItem.showBadge = true;
                        listItems.add(listItem);
                    }
                }
            }

            // Publishing is skipped when no item was built, so AppState.modules and ItemCache keep
            // whatever an earlier build left there.
            if (listItems.size() > 0) {
                // ItemCache and AppState.modules are updated together under AppState.lock. Code
                // that takes the same lock sees either the previous map or the complete new one,
                // never a half-filled map.
                synchronized (AppState.lock) {
                    ItemCache.addItems(listItems);
                    Module module = null;
                    // The map is cleared before it is refilled, so any module missing from this
                    // build disappears, including one that exists only in the saved table.
                    AppState.modules.clear();
                    // A saved module table under this cache key decides the branch. If none
                    // exists, fresh defaults are built from the items. If one exists, the current
                    // config is merged over the saved entries, so saved per-module settings are
                    // kept.
                    Hashtable cachedModules = AppUtils.parseHashtable(AppCache.getInstance().get("com.dub.app.config_name"));
                    if (cachedModules == null) {
                        // The fresh build walks ItemCache's sorted items, not this call's list. It
                        // marks every entry visible with no image downloaded yet and records the
                        // mobile-ready flag as the text "true" or "false".
                        for (CourseListItem listItem : ItemCache.getSortedItems()) {
                            Hashtable moduleTable = new Hashtable();
                            moduleTable.put("title", listItem.title);
                            moduleTable.put("key", listItem.key);
                            moduleTable.put("position", listItem.position);
                            moduleTable.put("category", listItem.category);
                            moduleTable.put("isVisible", "true");
                            // Optional values (image, URL, module key, module name, badge key) are
                            // added only when non-empty, so readers must handle their absence.
                            if (!StringUtils.isEmpty(listItem.imageUrl)) {
                                moduleTable.put("imageUrl", listItem.imageUrl);
                            }
                            moduleTable.put("isMobReadyStateEnabled", String.valueOf(listItem.mobileReady));
                            moduleTable.put("isImageDownloaded", "false");
                            if (!StringUtils.isEmpty(listItem.url)) {
                                moduleTable.put("url", listItem.url);
                            }
                            moduleTable.put("private", listItem.isPrivate);
                            moduleTable.put("drawableId", listItem.drawableId);
                            if (!StringUtils.isEmpty(listItem.moduleKey)) {
                                moduleTable.put("moduleKey", listItem.moduleKey);
                            }
                            if (!StringUtils.isEmpty(listItem.moduleName)) {
                                moduleTable.put("moduleName", listItem.moduleName);
                            }
                            moduleTable.put("showBadge", listItem.showBadge);
                            if (!StringUtils.isEmpty(listItem.badgeKey)) {
                                moduleTable.put("BadgeKey",listItem.badgeKey);
                            }
                            moduleTable.put("useChromeTab", listItem.useChromeTab);
                            module = new Module(new JsonDocument((Hashtable) moduleTable));
                            AppState.modules.put(listItem.key, module);
                        }
                        // About, Notifications and Dashboard are extra entries with no list item.
                        // Each appears only when its holder has config, and all three use position
                        // -1.
                        if (ModuleRegistry.aboutHolder.getConfig() != null) {
                            String title = context.getString(R.string.about);
                            // The About entry uses the info event constant as its key, module name
                            // and module key, and is placed in the help category.
                            String key = EventTracker.infoEvent;
                            Hashtable moduleTable = new Hashtable();
                            moduleTable.put("title", title);
                            moduleTable.put("key", key);
                            moduleTable.put("position", -1);
                            moduleTable.put("category", context.getString(R.string.cat_help));
                            moduleTable.put("isVisible", "true");
                            moduleTable.put("isMobReadyStateEnabled", false);
                            moduleTable.put("isImageDownloaded", "false");
                            moduleTable.put("drawableId", R.drawable.info);
                            moduleTable.put("moduleName", key);
                            moduleTable.put("moduleKey", key);
                            module = new Module(new JsonDocument(moduleTable));
                            AppState.modules.put(key, module);
                        }
                        if (ModuleRegistry.notificationsHolder.getConfig() != null) {
                            String title = context.getString(R.string.notifications);
                            // The Notifications entry uses the notifications event constant as
                            // key, module name and module key, in its own notification category.
                            String key = EventTracker.notificationsEvent;
                            Hashtable moduleTable = new Hashtable();
                            moduleTable.put("title", title);
                            moduleTable.put("key", key);
                            moduleTable.put("position", -1);
                            moduleTable.put("category", context.getString(R.string.cat_notification));
                            moduleTable.put("isVisible", "true");
                            moduleTable.put("isMobReadyStateEnabled", false);
                            moduleTable.put("isImageDownloaded", "false");
                            moduleTable.put("drawableId", R.drawable.icon_notifications);
                            moduleTable.put("moduleName", key);
                            moduleTable.put("moduleKey", key);
                            module = new Module(new JsonDocument(moduleTable));
                            AppState.modules.put(key, module);
                        }
                        // The Dashboard entry additionally needs its node in the records. Its key
                        // and category are both the literal "Dashboard", and its private field
                        // holds the visibility flag derived from the node.
                        if (ModuleRegistry.dashboardHolder.getConfig() != null) {
                            ConfigNode channelNode = ModuleRegistry.findNode(moduleConfig, DashboardKeys.moduleKey, DashboardKeys.type);
                            if (channelNode != null) {
                                String title = channelNode.get("title");
                                if (title == null) title = DashboardKeys.defaultTitle;
                                String isPrivate = channelNode.get("private");
                                boolean isVisible = false;
                                if (isPrivate != null) {
                                    if (!isPrivate.equalsIgnoreCase("false")) isVisible = true;
                                }
                                String key = "Dashboard";
                                Hashtable moduleTable = new Hashtable();
                                moduleTable.put("title", title);
                                moduleTable.put("key", key);
                                moduleTable.put("private", isVisible);
                                moduleTable.put("position", -1);
                                moduleTable.put("category", "Dashboard");
                                moduleTable.put("isVisible", "true");
                                moduleTable.put("isMobReadyStateEnabled", "false");
                                moduleTable.put("isImageDownloaded", "false");
                                moduleTable.put("moduleName", key);
                                moduleTable.put("moduleKey", key);
                                moduleTable.put("drawableId", R.drawable.icon_dashboard);
                                module = new Module(new JsonDocument(moduleTable));
                                AppState.modules.put(key, module);
                            }
                        }
                        // The freshly built map is stored under a cache key that differs from the
                        // one read above.
                        AppCache.getInstance().put("com.dub.app.vanilla.default_local_icon_modules", AppState.modules);
                    } else {
                        // The merge walks this call's list in block order and looks up each saved
                        // entry by the item's key.
                        for (CourseListItem listItem : listItems) {
                            Module module2;
                            Hashtable moduleTable = (Hashtable) cachedModules.get(listItem.key);
                            if (moduleTable != null) {
                                // A saved entry keeps its own key, visibility and image-downloaded
                                // state. Title, category, URL, flags, icon and module names are
                                // overwritten from the current config.
                                module2 = new Module(new JsonDocument(moduleTable));
                                module2.set("title", listItem.title);
                                module2.set("isMobReadyStateEnabled", String.valueOf(listItem.mobileReady));
                                module2.set("category", listItem.category);
                                // The saved position wins when present. Example: a saved entry at
                                // position 4 stays at 4 whatever position the item carries, while
                                // a saved entry without a position takes the item's position.
                                if (module2.get((Object) "position") == null) {
                                    module2.set("position", listItem.position);
                                }
                                module2.set("url", listItem.url);
                                module2.set("private", listItem.isPrivate);
                                module2.set("drawableId", listItem.drawableId);
                                module2.set("moduleName", listItem.moduleName);
                                module2.set("moduleKey", listItem.moduleKey);
                                module2.set("showBadge", listItem.showBadge);
                                module2.set("BadgeKey", listItem.badgeKey);
                                // The saved image URL is replaced only by a non-empty one, so an
                                // empty config value keeps the saved image.
                                if (!StringUtils.isEmpty(listItem.imageUrl)) {
                                    module2.set("imageUrl", listItem.imageUrl);
                                }

                                module2.set("useChromeTab", listItem.useChromeTab);
                            } else {
                                // An item with no saved entry is built from scratch with the same
                                // defaults as the fresh branch: visible, no image downloaded yet.
                                module2 = new Module((JsonDocument) null);
                                module2.set("title", listItem.title);
                                module2.set("key", listItem.key);
                                module2.set("position", listItem.position);
                                module2.set("isVisible", "true");
                                module2.set("isMobReadyStateEnabled", String.valueOf(listItem.mobileReady));
                                module2.set("isImageDownloaded", "false");
                                if (!StringUtils.isEmpty(listItem.imageUrl)) {
                                    module2.set("imageUrl", listItem.imageUrl);
                                }
                                module2.set("category", listItem.category);
                                module2.set("url", listItem.url);
                                module2.set("private", listItem.isPrivate);
                                module2.set("drawableId", listItem.drawableId);
                                module2.set("moduleName", listItem.moduleName);
                                module2.set("moduleKey", listItem.moduleKey);
                                module2.set("showBadge", listItem.showBadge);
                                module2.set("BadgeKey", listItem.badgeKey);
                                module2.set("useChromeTab", listItem.useChromeTab);
                            }
                            // Entries are keyed by the module's own key. For merged entries that
                            // key comes from the saved table, and for new ones from the item.
                            AppState.modules.put(module2.key(), module2);
                        }
                        // The saved Dashboard entry is restored whenever it exists, even if the
                        // dashboard holder now has no config. Its position is reset to -1.
                        Hashtable dashboardTable = (Hashtable) cachedModules.get("Dashboard");
                        if (dashboardTable != null) {
                            Module module3 = new Module(new JsonDocument(dashboardTable));
                            module3.set("position", -1);
                            AppState.modules.put(module3.key(), module3);
                        }
                        dashboardTable = (Hashtable) cachedModules.get(EventTracker.infoEvent);
                        // Saved About and Notifications entries come back only while their holders
                        // still have config, again with position -1. The variable named
                        // dashboardTable is reused for both.
                        if (dashboardTable != null && ModuleRegistry.aboutHolder.getConfig() != null) {
                            Module aboutModule = new Module(new JsonDocument(dashboardTable));
                            aboutModule.set("position", -1);
                            AppState.modules.put(aboutModule.key(), aboutModule);
                        }
                        dashboardTable = (Hashtable) cachedModules.get(EventTracker.notificationsEvent);
                        if (dashboardTable != null && ModuleRegistry.notificationsHolder.getConfig() != null) {
                            Module aboutModule = new Module(new JsonDocument(dashboardTable));
                            aboutModule.set("position", -1);
                            AppState.modules.put(aboutModule.key(), aboutModule);
                        }
                    }
                }
            }
        } else {
            // No account config loaded yet: load the stored config and retry once it is available
            ConfigLoadTask.initModules(ConfigLoadTask.parseConfig(AppState.getSetting("com.dub.app.config")));
            // If loading the stored config still leaves no account holder, the method gives up
            // without building anything. Otherwise it recurses once; that second call takes the
            // main branch because the holder was just checked.
            if (ModuleRegistry.accountHolder == null) {
                return;
            }
            buildModuleList(context);
        }
    }

    /**
     * Builds only when ItemCache is empty, so repeated calls reuse the cached items until
     * something empties the cache. It returns the cache's sorted view, not the local list, and
     * ignores params.
     */
    protected List<CourseListItem> collectModules(Object... params) {
        if (ItemCache.isEmpty()) {
            buildModuleList(context);
        }
        return ItemCache.getSortedItems();
    }

    /**
     * Background entry point; it passes params through to collectModules, which does not use them.
     */
    @Override
    protected Object doInBackground(Object[] params) {
        return collectModules(params);
    }
}
