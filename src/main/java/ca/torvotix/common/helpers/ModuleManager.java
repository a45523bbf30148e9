/*
 * Turns the loaded app configuration into the ordered list of home-screen modules, keeps the
 * user's customized copy of that list in AppCache, and works out the category order shown with it.
 * buildModules reads records from getModuleRecords and keeps those that have a matching module
 * config. It then runs one pass per module kind, and each pass attaches icons, trackers, URLs and
 * badges or drops entries it cannot use. buildDefaultModules wraps the result as CourseListItems,
 * and assignActivity picks the screen class for each item. getCustomModules keeps the saved list
 * and, whenever AppState.configVersion moves on, folds fresh defaults into it. Static fields
 * memoize the categories and the Module view of the saved list, so the clear methods must run
 * after the underlying data changes.
 */
package ca.torvotix.common.helpers;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import ca.torvotix.AppState;
import ca.torvotix.AppState2;
import ca.torvotix.AppUtils;
import ca.torvotix.CommonUtil;
import ca.torvotix.DeviceUtil;
import ca.torvotix.chat.ChatManager;
import ca.torvotix.chat.ui.DubChannelActivity;
import ca.torvotix.common.events.ModulesChangedEvent;
import ca.torvotix.common.model.CourseListItem;
import ca.torvotix.comparators.PositionComparator;
import ca.torvotix.email.catalog.ProviderCatalog;
import ca.torvotix.naitmobileprod.R;
import ca.torvotix.naitmobileprod.model.Module;
import ca.torvotix.naitmobileprod.ui.AdmissionsScreen;
import ca.torvotix.naitmobileprod.ui.BursalScreen;
import ca.torvotix.naitmobileprod.ui.CoursesScreen;
import ca.torvotix.naitmobileprod.ui.CustomScreen;
import ca.torvotix.naitmobileprod.ui.D2LWebScreen;
import ca.torvotix.naitmobileprod.ui.DashboardScreen;
import ca.torvotix.naitmobileprod.ui.DiningHallScreen;
import ca.torvotix.naitmobileprod.ui.DirectoryScreen;
import ca.torvotix.naitmobileprod.ui.EnrollmentScreen;
import ca.torvotix.naitmobileprod.ui.EventsActivity;
import ca.torvotix.naitmobileprod.ui.ImagesScreen;
import ca.torvotix.naitmobileprod.ui.ImportantNosScreen;
import ca.torvotix.naitmobileprod.ui.InfoScreen;
import ca.torvotix.naitmobileprod.ui.MapsScreen;
import ca.torvotix.naitmobileprod.ui.NewsScreen;
import ca.torvotix.naitmobileprod.ui.NotificationsScreen;
import ca.torvotix.naitmobileprod.ui.RssFeedScreen;
import ca.torvotix.naitmobileprod.ui.SportsNewsScreen;
import ca.torvotix.naitmobileprod.ui.VideosNewsScreen;
import ca.torvotix.naitmobileprod.ui.WebCustomTabsActivity;
import ca.torvotix.naitmobileprod.ui.WebScreen;
import ca.torvotix.naitmobileprod.ui.WebScreenNew;
import ca.torvotix.naitmobileprod.ui.tablet.TabletActionNotificationScreen;
import ca.torvotix.naitmobileprod.ui.tablet.TabletDiningHallScreen;
import ca.torvotix.naitmobileprod.ui.tablet.TabletEventsActivity;
import ca.torvotix.naitmobileprod.ui.tablet.TabletImportantNosScreen;
import ca.torvotix.naitmobileprod.ui.tablet.TabletMapsScreen;
import ca.torvotix.tasks.BaseTask;
import ca.torvotix.tasks.ConfigLoadTask;

import com.app.config.tracking.EventTracker;
import com.c.a.util.AppContext;
import com.platform.core.data.cache.AppCache;
import com.c.a.model.ConfigNode;
import com.c.a.model.JsonDocument;
import com.app.core.modules.AdmissionsModule;
import com.app.notifications.AuthKeys;
import com.app.core.modules.ChatModule;
import com.app.core.modules.DatatelDirectoryModule;
import com.app.core.modules.EmergencyNumbersModule;
import com.app.core.modules.EventsModule;
import com.app.core.modules.InfoModule;
import com.app.core.modules.MapsModule;
import com.app.core.modules.NativeModule;
import com.app.notifications.NotificationsModule;
import com.app.core.modules.RssFeedModule;
import com.app.core.modules.SportsNewsModule;
import com.app.core.modules.VideosNewsModule;
import com.platform.core.util.StringUtils;
import com.google.gson.JsonObject;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.ListIterator;

public class ModuleManager {
   /**
    * Finds the first entry in AppState2.nativeModules whose key matches item.moduleKey, ignoring
    * case, and loads the class named by its package and class name. Returns null when the item has
    * no module key, when no entry matches, or when loading fails. The loaded class is cast
    * unchecked to an Activity type.
    */
   private static Class<? extends Activity> getNativeClass( final CourseListItem item ) {
      Class<? extends Activity> clazz = null;

      if ( !StringUtils.isEmpty(item.moduleKey) ) {
         for ( final NativeModule nativeModule : AppState2.nativeModules ) {
            if ( item.moduleKey.equalsIgnoreCase(nativeModule.getKey()) ) {
               // The fully qualified name is built as package + "." + class; for example, a
               // package "a.b" and class "Home" give "a.b.Home".
               final String className = nativeModule.getPackageName() + "." + nativeModule.getClassName();

               try {
                  // Class.forName throws when the name cannot be resolved; the catch logs the key,
                  // the class name and the error, and leaves clazz null.
                  clazz = ( Class<? extends Activity> ) Class.forName(className);
               }
               catch ( final Exception ex ) {
                  Log.e("ModuleHost", "ModuleUtils.getNativeClass error, ModuleKey:" + item.moduleKey +
                        ", className:" + className + ", exception:" + AppUtils.describeError(ex));
               }

               // The search stops at the first key match even when loading failed, so a later
               // entry with the same key is never tried.
               break;
            }
         }
      }

      return clazz;
   }

   /**
    * Maps a web module id to the name used as its analytics tracker. Ids 101 to 111 have fixed
    * names, some taken from EventTracker constants.
    */
   private static String webModuleTitle( final int moduleId ) {
      switch ( moduleId ) {
         case 101:
            return "Facebook";
         case 102:
            return "Twitter";
         case 103:
            return "Library";
         case 104:
            return "Bus Schedule";
         case 105:
            return EventTracker.billPayEvent;
         case 106:
            return EventTracker.financialAidEvent;
         case 107:
            return EventTracker.holdsEvent;
         case 108:
            return EventTracker.bannerEnrollmentEvent;
         case 109:
            return "Admittedly";
         case 110:
            return "D2L";
         case 111:
            return "Campus Job";
         default:
            // Any other id gets a generic label, so id 42 yields "Web Module 42".
            return "Web Module " + moduleId;
      }
   }

   /**
    * Config record wrapper that reports its category as "Dashboard" no matter what the underlying
    * data holds. wrapDashboardModule installs it for the dashboard record, which places that
    * record in the Dashboard category for both buildModules and loadCategories.
    */
   public static class DashboardRecord extends ConfigNode {
      DashboardRecord( final ConfigNode original ) {
         // Reuses the original record's data object, so every path other than "category" reads
         // exactly what the original would.
         super(original.data);
      }

      @Override
      public String getString( final String path ) {
         // The path match ignores case, so "Category" is overridden too.
         if ( "category".equalsIgnoreCase(path) ) {
            return "Dashboard";
         }

         return super.getString(path);
      }
   }

   /**
    * Background task that reloads the configuration and then announces the change on the default
    * EventBus so that listeners can rebuild their module lists.
    */
   private static class RefreshTask extends BaseTask<Void, Void, Void> {
      @Override
      protected Void doInBackground( final Void... voids ) {
         ConfigLoadTask.fetchConfig();

         // The event is posted from the worker thread after fetchConfig returns, so subscribers
         // that touch views must switch threads themselves.
         EventBus.getDefault().post(new ModulesChangedEvent());

         return null;
      }
   }

   /**
    * Memoized category order built by getCategories; it is null until first use and reset by
    * clearCache.
    */
   private static List<String> categories;
   /**
    * Config version that the saved custom list was last merged against. It starts at 0, so the
    * first getCustomModules call in a process merges unless AppState.configVersion is also 0.
    */
   private static long cachedVersion;
   /**
    * Memoized Module view of the saved custom list; getCachedModules fills it, and
    * clearCachedModules resets it.
    */
   private static List<Module> cachedModules;

   /**
    * Starts a RefreshTask on the shared thread pool and returns at once; completion is signalled
    * only through ModulesChangedEvent.
    */
   public static void refreshModules() {
      new RefreshTask().executeOnExecutor(BaseTask.THREAD_POOL_EXECUTOR, new Void[]{ null });
   }

   /**
    * Returns the first item whose key or moduleKey equals the given key, or null. The key must not
    * be null because equals is called on it. Each item's key is tested before its moduleKey, so an
    * item matched by key wins over a later item matched by moduleKey.
    */
   public static CourseListItem findModule( final List<CourseListItem> moduleList, final String key ) {
      CourseListItem retval = null;

      for ( final CourseListItem item : moduleList ) {
         if ( key.equals(item.key) ) {
            retval = item;
            break;
         }

         if ( key.equals(item.moduleKey) ) {
            retval = item;
            break;
         }
      }

      return retval;
   }

   /**
    * Builds the full default module list from the current configuration and returns an empty list
    * when no config root is loaded. The notifications entry, when added, sits at position 0;
    * config records follow at positions 1, 2, 3 and so on in record order. The apply passes then
    * decorate each kind or remove unusable entries.
    */
   public static List<Module> buildModules() {
      final List<Module> retval = new ArrayList<>();
      final Context context = AppContext.appContext;

      // Localized fallback category for records that have no category of their own.
      final String otherCategory = context.getString(R.string.cat_other);

      // Without a loaded config root nothing is added, not even the notifications entry.
      if ( ( AppState2.configModule == null ? null : AppState2.configModule.getRoot() ) != null ) {
         // The notifications entry is added first so that it takes position 0 ahead of every
         // config record.
         addNotificationsModule(context, retval);

         final ConfigNode[] moduleRecords = getModuleRecords();

         for ( int index = 0; index < moduleRecords.length; ++index ) {
            final ConfigNode record = moduleRecords[ index ];

            String moduleKey = record.getString("moduleKey");
            String type = record.getString("type");

            // Built-in modules are identified by type, the rest by their key
            if ( "DatatelDirectoryRootVC".equals(type) ) {
               // The type is checked first for the six built-in root controllers, and only then
               // the record's moduleKey. A record whose type matches one of those six is therefore
               // never tested against the key-based cases below.
               moduleKey = DatatelDirectoryModule.moduleName;
               type = DatatelDirectoryModule.rootViewControllerName;
            }
            else if ( "InfoRootVC".equals(type) ) {
               moduleKey = InfoModule.moduleName;
               type = InfoModule.rootViewControllerName;
            }
            else if ( "MapsRootVC".equals(type) ) {
               moduleKey = MapsModule.moduleName;
               type = MapsModule.rootViewControllerName;
            }
            else if ( "CoursesRootVC".equals(type) ) {
               moduleKey = AuthKeys.moduleName;
               type = AuthKeys.rootViewControllerName;
            }
            else if ( "EventsRootVC".equals(type) ) {
               moduleKey = EventsModule.moduleName;
               type = EventsModule.rootViewControllerName;
            }
            else if ( "AdmissionsRootVC".equals(type) ) {
               moduleKey = AdmissionsModule.moduleName;
               type = AdmissionsModule.rootViewControllerName;
            }
            else if ( "SportsNewsModule".equals(moduleKey) ) {
               moduleKey = SportsNewsModule.moduleName;
               type = SportsNewsModule.rootViewControllerName;
            }
            else if ( "VideosNewsModule".equals(moduleKey) ) {
               moduleKey = VideosNewsModule.moduleName;
               type = VideosNewsModule.rootViewControllerName;
            }
            else if ( "EmergencyNumbersModule".equals(moduleKey) ) {
               moduleKey = EmergencyNumbersModule.moduleName;
               type = EmergencyNumbersModule.rootViewControllerName;
            }
            else if ( "ChatModule".equals(moduleKey) ) {
               // The chat manager is initialized here, before the enabled check, because isEnabled
               // is read right after init.
               ChatManager.getInstance().init(context.getApplicationContext());
               if ( !ChatManager.isEnabled() ) {
                  // A disabled chat module is skipped entirely, so it never reaches the list or
                  // applyChatModule.
                  continue;
               }
               moduleKey = ChatModule.moduleName;
               type = ChatModule.rootViewControllerName;
            }

            // The module config is looked up by the possibly rewritten moduleKey, so built-in
            // modules are found under their module constants and not under the raw record key.
            final ConfigNode moduleConfig = AppState2.findModuleConfig(moduleKey);

            // A record without a module config is dropped silently; only records that have one
            // become modules.
            if ( moduleConfig != null ) {
               String url = moduleConfig.getString("url");

               String webMethod = null;

               // When a WebSpec child exists, its url, imageurl and mobileready replace the
               // top-level values even if WebSpec lacks that field, and its method becomes the web
               // method.
               final ConfigNode webSpec = moduleConfig.getChild("WebSpec");

               if ( webSpec != null ) {
                  url = webSpec.getString("url");

                  webMethod = webSpec.getString("method");
               }

               String imageUrl = moduleConfig.getString("imageurl");

               if ( webSpec != null ) {
                  imageUrl = webSpec.getString("imageurl");
               }

               String moduleReady = moduleConfig.getString("mobileready");

               if ( webSpec != null ) {
                  moduleReady = webSpec.getString("mobileready");
               }

               // The native-browser flag comes only from WebSpec; modules without one keep the
               // string "false".
               String useNativeBrowser = "false";

               if ( webSpec != null ) {
                  useNativeBrowser = webSpec.getString("openInNativeBrowser");
               }

               String category = record.getString("category");

               // Empty or null categories fall back to the localized "other" category, so every
               // built module carries a category.
               if ( TextUtils.isEmpty(category) ) {
                  category = otherCategory;
               }

               final Module mod = new Module(( JsonDocument ) null);

               // Positions are 1-based record indexes, so the third record gets position 3; the
               // notifications entry uses 0.
               mod.setPosition(index + 1);
               mod.setProperty("title", record.getString("title"));
               mod.setProperty("key", moduleKey);
               mod.setProperty("isVisible", "true");
               mod.setProperty("isMobReadyStateEnabled", moduleReady);
               mod.setProperty("isImageDownloaded", "false");
               mod.setProperty("category", category);
               mod.setProperty("url", url);
               mod.setProperty("private", record.getString("private"));
               // The "moduleName" property receives the module key and the "moduleKey" property
               // receives the record type. Later passes and lookups read these two properties in
               // that swapped sense.
               mod.setProperty("moduleName", moduleKey);
               mod.setProperty("moduleKey", type);
               mod.setProperty("showBadge", "false");
               mod.setProperty("BadgeKey", moduleKey);
               mod.setProperty("imageUrl", imageUrl);
               mod.setProperty("useNativeBrowser", useNativeBrowser);
               mod.setProperty("isHomeScreen", record.getString("homeScreen"));
               mod.setProperty("useChromeTab", "false");
               mod.setProperty("webMethod", webMethod);

               retval.add(mod);
            }
         }

         // The passes run in this fixed order. Several of them call saveHomeByPlist, and each call
         // overwrites the stored key, so when several modules are flagged as home screen, the one
         // handled by the latest pass wins.
         applyWebModules(context, retval);
         applyRssModules(context, retval);
         applyAppModules(context, retval);
         applyOrientationModules(context, retval);
         applyBursarModule(context, retval);
         applyDirectoryModule(context, retval);
         applySportsModule(context, retval);
         applyVideosModule(context, retval);
         applyImagesModule(context, retval);
         applyCoursesModule(context, retval);
         applyNewsModule(context, retval);
         applyImportantNumbersModule(context, retval);
         applyMapsModule(context, retval);
         applyEventsModule(context, retval);
         applyAdmissionsModule(context, retval);
         applyDiningModule(context, retval);
         applyEnrollmentModule(context, retval);
         applyDashboardModule(context, retval);
         applyInfoModule(context, retval);
         applyNativeModules(context, retval);
         applyChatModule(context, retval);
      }

      return retval;
   }

   /**
    * Adds a synthetic notifications module at position 0 when notification providers are
    * configured or a user is signed in. It carries a fixed icon, a badge and the notifications
    * tracker, and its "private" flag is copied from the user info, or "false" when there is no
    * user.
    */
   private static void addNotificationsModule( final Context context, final List<Module> modules ) {
      final ProviderCatalog catalog = new ProviderCatalog();

      // A ProviderCatalog is created on each call, and the user info is read again for the private
      // flag below.
      if ( catalog.hasProviders() || AppState2.session.getUserInfo() != null ) {
         final ConfigNode userInfo = AppState2.session.getUserInfo();

         final String notificationsTitle = context.getString(R.string.notifications);

         final Module notificationChecklist = new Module(( JsonDocument ) null);

         notificationChecklist.setPosition(0);
         notificationChecklist.setProperty("title", notificationsTitle);
         notificationChecklist.setProperty("isVisible", "true");
         notificationChecklist.setProperty("isMobReadyStateEnabled", "false");
         notificationChecklist.setProperty("isImageDownloaded", "false");
         notificationChecklist.setProperty("category", "Notification");
         notificationChecklist.setProperty("private", userInfo == null ? "false" : userInfo.getString("private"));
         notificationChecklist.setProperty("moduleName", NotificationsModule.moduleName);
         notificationChecklist.setProperty("moduleKey", NotificationsModule.rootViewControllerName);
         notificationChecklist.setProperty("drawableId", String.format("%d", R.drawable.icon_notifications));
         notificationChecklist.setProperty("showBadge", "true");
         notificationChecklist.setProperty("useNativeBrowser", "false");
         notificationChecklist.setProperty("isHomeScreen", "false");
         notificationChecklist.setProperty("useChromeTab", "false");
         notificationChecklist.setProperty("tracker", EventTracker.notificationsEvent);
         // The "key" property is written last, from getKey, after the other properties have been
         // set.
         notificationChecklist.setProperty("key", notificationChecklist.getKey());

         modules.add(notificationChecklist);
      }
   }

   /**
    * Keeps an AppRootVC module only when its config exists, its module key yields a nonzero
    * number, and the config has a googlePlay child. The module then gets the store URL, a numbered
    * icon and tracker. Every other AppRootVC module is removed through the iterator.
    */
   private static void applyAppModules( final Context context, final List<Module> modules ) {
      final ListIterator<Module> iterator = modules.listIterator();

      while ( iterator.hasNext() ) {
         final Module module = iterator.next();

         if ( !"AppRootVC".equals(module.getRootViewController()) ) {
            continue;
         }

         final ConfigNode moduleConfig = AppState2.findModuleConfig(module.getModuleName());

         if ( moduleConfig != null ) {
            // All non-digits are stripped before parsing, so a key such as "x12" yields 12, and a
            // key with no digits parses to the fallback 0.
            final int moduleId = AppUtils.parseIntOr(module.getModuleKey().replaceAll("[^0-9]", ""), 0);

            if ( moduleId != 0 ) {
               final ConfigNode googlePlay = moduleConfig.getChild("googlePlay");

               if ( googlePlay != null ) {
                  String appUrl = googlePlay.getString("appUrl");

                  // A missing appUrl becomes an empty string, so the url property is never null
                  // for kept app modules.
                  if ( appUrl == null ) {
                     appUrl = "";
                  }

                  module.setProperty("url", appUrl);
                  // getIdentifier returns 0 when no drawable named "icon_app" plus the id exists,
                  // so a missing icon shows up as drawableId "0".
                  module.setProperty("drawableId", String.format("%d",
                        context.getResources().getIdentifier("icon_app" + moduleId, "drawable", context.getPackageName())));
                  module.setProperty("tracker", "App Module " + moduleId);
                  module.setProperty("key", module.getKey());

                  if ( module.isHomeScreen() ) {
                     saveHomeByPlist(module.getKey());
                  }

                  // The continue skips the removal below; reaching the end of the loop body means
                  // one of the three conditions failed.
                  continue;
               }
            }
         }

         // Removing through the iterator is the only safe way to delete while walking the list.
         iterator.remove();
      }
   }

   /**
    * Inserts newModule at its own position and shifts the items at or after that position down by
    * one. The list is sorted by position first. A position equal to or above the list size appends
    * the module after the last item; for example, positions 1, 2, 3 with a new position 3 give the
    * new module position 4. The list may not be empty on that path, since the last element is
    * read.
    */
   private static void insertModule( final List<CourseListItem> moduleList, final CourseListItem newModule ) {
      final int position = newModule.position;

      // The list is sorted in place, so callers see a reordered list even when nothing is
      // inserted.
      ListSorter.sortWith(moduleList, new PositionComparator());

      if ( position >= moduleList.size() ) {
         newModule.position = moduleList.get(moduleList.size() - 1).position + 1;

         moduleList.add(newModule);

         return;
      }

      final ListIterator<CourseListItem> iterator = moduleList.listIterator();

      while ( iterator.hasNext() ) {
         CourseListItem item = iterator.next();

         // The first item whose position is at or past the target gives up its position to the new
         // module.
         if ( item.position >= position ) {
            newModule.position = item.position;

            // ListIterator.add places the new module after the item just returned, not before it.
            // The list order is temporarily off until the caller sorts again, but the positions
            // are correct: with positions 1, 2, 3 and a new 2, the old items become 1, 3, 4 and
            // the new one is 2.
            iterator.add(newModule);

            // Shift every following module down by one
            while ( true ) {
               // The first increment bumps the matched item, and each later step bumps the item
               // that follows. The new module is never bumped, because next moves past it.
               ++item.position;

               if ( iterator.hasNext() ) {
                  item = iterator.next();
               }
               else {
                  break;
               }
            }

            break;
         }
      }
   }

   /**
    * Removes from the saved list every item whose key no longer matches any default item, by key
    * or moduleKey.
    */
   private static void removeMissing( final List<CourseListItem> defaultModules,
                                      final List<CourseListItem> savedModule ) {
      final ListIterator<CourseListItem> li = savedModule.listIterator();

      while ( li.hasNext() ) {
         final CourseListItem item = li.next();

         if ( findModule(defaultModules, item.key) == null ) {
            li.remove();
         }
      }
   }

   /**
    * Decorates the first CoursesRootVC module with its icon, badge and tracker, and records it as
    * the configured home if flagged. Later modules of the same kind are left untouched because of
    * the break.
    */
   private static void applyCoursesModule( final Context context, final List<Module> modules ) {
      for ( final Module module : modules ) {
         if ( !"CoursesRootVC".equals(module.getRootViewController()) ) {
            continue;
         }

         module.setProperty("drawableId", String.format("%d",
               R.drawable.icon_courses));
         module.setProperty("showBadge", "true");
         module.setProperty("tracker", EventTracker.courseListEvent);
         module.setProperty("key", module.getKey());

         if ( module.isHomeScreen() ) {
            saveHomeByPlist(module.getKey());
         }

         // Only one module of each single-instance kind is expected, so the scan stops at the
         // first match.
         break;
      }
   }

   /**
    * Same single-instance pattern as applyCoursesModule, for the videos module, with no badge.
    */
   private static void applyVideosModule( final Context context, final List<Module> modules ) {
      for ( final Module module : modules ) {
         if ( !VideosNewsModule.rootViewControllerName.equals(module.getRootViewController()) ) {
            continue;
         }

         module.setProperty("drawableId", String.format("%d",
               R.drawable.icon_videos));
         module.setProperty("tracker", EventTracker.videoListEvent);
         module.setProperty("key", module.getKey());

         if ( module.isHomeScreen() ) {
            saveHomeByPlist(module.getKey());
         }

         break;
      }
   }

   /**
    * Same single-instance pattern, matching the images gallery root controller.
    */
   private static void applyImagesModule( final Context context, final List<Module> modules ) {
      for ( final Module module : modules ) {
         if ( !"ImagesGalleryRootVC".equals(module.getRootViewController()) ) {
            continue;
         }

         module.setProperty("drawableId", String.format("%d",
               R.drawable.icon_images));
         module.setProperty("tracker", EventTracker.imageListEvent);
         module.setProperty("key", module.getKey());

         if ( module.isHomeScreen() ) {
            saveHomeByPlist(module.getKey());
         }

         break;
      }
   }

   /**
    * Same single-instance pattern, matching the sports news root controller.
    */
   private static void applySportsModule( final Context context, final List<Module> modules ) {
      for ( final Module module : modules ) {
         if ( !SportsNewsModule.rootViewControllerName.equals(module.getRootViewController()) ) {
            continue;
         }

         module.setProperty("drawableId", String.format("%d",
               R.drawable.icon_sports));
         module.setProperty("tracker", EventTracker.sportsListEvent);
         module.setProperty("key", module.getKey());

         if ( module.isHomeScreen() ) {
            saveHomeByPlist(module.getKey());
         }

         break;
      }
   }

   /**
    * Handles every OrientationRootVC module, not just the first. Those whose module key has no
    * nonzero number are removed; the rest get their module key appended as a query parameter, plus
    * a numbered icon and tracker.
    */
   private static void applyOrientationModules( final Context context, final List<Module> modules ) {
      final ListIterator<Module> iterator = modules.listIterator();

      while ( iterator.hasNext() ) {
         final Module module = iterator.next();

         if ( !"OrientationRootVC".equals(module.getRootViewController()) ) {
            continue;
         }

         final int moduleId = AppUtils.parseIntOr(module.getModuleKey().replaceAll("[^0-9]", ""), 0);

         if ( moduleId == 0 ) {
            iterator.remove();

            continue;
         }

         String url = module.getUrl();

         if ( url == null ) {
            url = "";
         }

         // The separator depends on whether the URL already has a query: a URL without "?" gains
         // "?moduleKey=K", and one with "?a=1" gains "&moduleKey=K". A null URL becomes just
         // "?moduleKey=K".
         url = url + ( url.contains("?") ? "&" : "?" ) + "moduleKey=" + module.getModuleKey();

         module.setProperty("url", url);
         module.setProperty("drawableId", String.format("%d",
               context.getResources().getIdentifier("icon_orientation" + moduleId, "drawable", context.getPackageName())));
         module.setProperty("tracker", "Orientation " + moduleId);
         module.setProperty("key", module.getKey());

         if ( module.isHomeScreen() ) {
            saveHomeByPlist(module.getKey());
         }
      }
   }

   /**
    * Handles every RSSFeedRootVC module. A module whose key yields no number is removed; otherwise
    * the id picks the icon, tracker and feed URL.
    */
   private static void applyRssModules( final Context context, final List<Module> modules ) {
      final ListIterator<Module> iterator = modules.listIterator();

      while ( iterator.hasNext() ) {
         final Module module = iterator.next();

         if ( !"RSSFeedRootVC".equals(module.getRootViewController()) ) {
            continue;
         }

         final int moduleId = AppUtils.parseIntOr(module.getModuleKey().replaceAll("[^0-9]", ""), 0);

         if ( moduleId == 0 ) {
            iterator.remove();

            continue;
         }

         module.setProperty("drawableId", String.format("%d",
               context.getResources().getIdentifier("icon_rss_feed" + moduleId, "drawable", context.getPackageName())));
         module.setProperty("tracker", EventTracker.rssFeedListEvent + moduleId);
         // The configured URL is replaced by the RSS prefix plus the id, so any url from the
         // record or WebSpec is discarded here.
         module.setProperty("url", RssFeedModule.prefix + moduleId);
         module.setProperty("key", module.getKey());

         if ( module.isHomeScreen() ) {
            saveHomeByPlist(module.getKey());
         }
      }
   }

   /**
    * Handles every NativeRootVC module. Modules without a numeric id are removed, and the rest get
    * a numbered icon and the native prefix plus id as both tracker and URL. The actual activity
    * class is resolved later by getNativeClass.
    */
   private static void applyNativeModules( final Context context, final List<Module> modules ) {
      final ListIterator<Module> iterator = modules.listIterator();

      while ( iterator.hasNext() ) {
         final Module module = iterator.next();

         if ( !"NativeRootVC".equals(module.getRootViewController()) ) {
            continue;
         }

         final int moduleId = AppUtils.parseIntOr(module.getModuleKey().replaceAll("[^0-9]", ""), 0);

         if ( moduleId == 0 ) {
            iterator.remove();

            continue;
         }

         module.setProperty("drawableId", String.format("%d",
               context.getResources().getIdentifier("icon_native" + moduleId, "drawable", context.getPackageName())));
         module.setProperty("tracker", NativeModule.prefix + moduleId);
         module.setProperty("url", NativeModule.prefix + moduleId);
         module.setProperty("key", module.getKey());

         if ( module.isHomeScreen() ) {
            saveHomeByPlist(module.getKey());
         }
      }
   }

   /**
    * Handles every WebRootVC module. Modules without a numeric id are removed. The id then decides
    * whether the module key is appended to the URL, whether a custom tab is used, whether a badge
    * shows, and which tracker name applies.
    */
   private static void applyWebModules( final Context context, final List<Module> modules ) {
      // Custom-tab support is checked once for the whole pass, not once per module.
      final boolean isCustomTabs = AppUtils.isCustomTabsSupported(context);

      final ListIterator<Module> iterator = modules.listIterator();

      while ( iterator.hasNext() ) {
         final Module module = iterator.next();

         if ( !"WebRootVC".equals(module.getRootViewController()) ) {
            continue;
         }

         final int moduleId = AppUtils.parseIntOr(module.getModuleKey().replaceAll("[^0-9]", ""), 0);

         if ( moduleId == 0 ) {
            iterator.remove();

            continue;
         }

         String url = module.getUrl();

         if ( url == null ) {
            url = "";
         }

         // Ids above 100 except 103 and 110 get the module key as a query parameter. This is the
         // same id rule that assignActivity uses for requiresLogin, so those pages receive the key
         // and require sign-in. Ids of 100 or less keep their URL unchanged.
         if ( moduleId > 100 && ( moduleId != 110 && moduleId != 103 ) ) {
            module.setProperty("url", url + ( url.contains("?") ? "&" : "?" ) + "moduleKey=" + module.getModuleKey());
         }

         // Only ids below 100 that are not the home screen use a custom tab, and only on devices
         // that support it. Id 100 never does.
         if ( moduleId < 100 && !module.isHomeScreen() && isCustomTabs ) {
            module.setProperty("useChromeTab", "true");
         }

         // Only ids 106 and 107 show a badge.
         if ( moduleId == 106 || moduleId == 107 ) {
            module.setProperty("showBadge", "true");
         }

         // The tracker name comes from webModuleTitle, so id 105 reports the bill-pay event name
         // and id 42 reports "Web Module 42".
         module.setProperty("tracker", webModuleTitle(moduleId));
         module.setProperty("drawableId", String.format("%d",
               context.getResources().getIdentifier("icon_web" + moduleId, "drawable", context.getPackageName())));
         module.setProperty("key", module.getKey());

         if ( module.isHomeScreen() ) {
            saveHomeByPlist(module.getKey());
         }
      }
   }

   /**
    * Builds the URL of the first BursarRootVC module from its config: bursarUrl plus optional pay,
    * email and subject parameters, each URL-encoded. Modules without a config are removed and the
    * scan continues; the first one that has a config is decorated, and the scan stops there.
    */
   private static void applyBursarModule( final Context context, final List<Module> modules ) {
      final ListIterator<Module> iterator = modules.listIterator();

      while ( iterator.hasNext() ) {
         final Module module = iterator.next();

         if ( !"BursarRootVC".equals(module.getRootViewController()) ) {
            continue;
         }

         final ConfigNode moduleConfig = AppState2.findModuleConfig(module.getModuleName());

         // Removal here continues the loop, so a later bursar module with a config can still be
         // the one decorated.
         if ( moduleConfig == null ) {
            iterator.remove();

            continue;
         }

         String url = moduleConfig.getString("bursarUrl");

         if ( url == null ) {
            url = "";
         }

         final String paymentUrl = moduleConfig.getString("paymentUrl");

         if ( !TextUtils.isEmpty(paymentUrl) ) {
            // Each optional parameter picks its separator from the URL as built so far. For
            // example, a bursarUrl without a query, a payment URL P and an email E give
            // "…?pay=P&email=E" with P and E encoded.
            url = url + ( url.contains("?") ? "&" : "?" ) + "pay=" + StringUtils.urlEncode(paymentUrl);
         }

         final ConfigNode contactFinalSupport = moduleConfig.getChild("contactFinalSupport");

         // Email and subject are read only from the contactFinalSupport child; each one is skipped
         // when missing or empty.
         if ( contactFinalSupport != null ) {
            final String version = contactFinalSupport.getString("email");

            if ( !TextUtils.isEmpty(version) ) {
               url = url + ( url.contains("?") ? "&" : "?" ) + "email=" + StringUtils.urlEncode(version);
            }

            final String subject = contactFinalSupport.getString("subject");

            if ( !TextUtils.isEmpty(subject) ) {
               url = url + ( url.contains("?") ? "&" : "?" ) + "subject=" + StringUtils.urlEncode(subject);
            }
         }

         module.setProperty("drawableId", String.format("%d",
               R.drawable.icon_bursar));
         // The displayPaymentOption config string is passed through as "optionBoolean" without
         // parsing.
         module.setProperty("optionBoolean", moduleConfig.getString("displayPaymentOption"));
         module.setProperty("url", url);
         module.setProperty("tracker", EventTracker.bursarEvent);
         module.setProperty("key", module.getKey());

         if ( module.isHomeScreen() ) {
            saveHomeByPlist(module.getKey());
         }

         break;
      }
   }

   /**
    * Single-instance pattern for the events module, matched by the EventsModule root controller
    * name.
    */
   private static void applyEventsModule( final Context context, final List<Module> modules ) {
      for ( final Module module : modules ) {
         if ( !EventsModule.rootViewControllerName.equals(module.getRootViewController()) ) {
            continue;
         }

         module.setProperty("drawableId", String.format("%d",
               R.drawable.icon_events));
         module.setProperty("tracker", EventTracker.eventsListEvent);
         module.setProperty("key", module.getKey());

         if ( module.isHomeScreen() ) {
            saveHomeByPlist(module.getKey());
         }

         break;
      }
   }

   /**
    * Single-instance pattern for the admissions module.
    */
   private static void applyAdmissionsModule( final Context context, final List<Module> modules ) {
      for ( final Module module : modules ) {
         if ( !AdmissionsModule.rootViewControllerName.equals(module.getRootViewController()) ) {
            continue;
         }

         module.setProperty("drawableId", String.format("%d",
               R.drawable.icon_admissions));
         module.setProperty("tracker", EventTracker.admissionsEvent);
         module.setProperty("key", module.getKey());

         if ( module.isHomeScreen() ) {
            saveHomeByPlist(module.getKey());
         }

         break;
      }
   }

   /**
    * Single-instance pattern for the dining hall module.
    */
   private static void applyDiningModule( final Context context, final List<Module> modules ) {
      for ( final Module module : modules ) {
         if ( !"DiningHallRootVC".equals(module.getRootViewController()) ) {
            continue;
         }

         module.setProperty("drawableId", String.format("%d",
               R.drawable.icon_dining));
         module.setProperty("tracker", EventTracker.diningListEvent);
         module.setProperty("key", module.getKey());

         if ( module.isHomeScreen() ) {
            saveHomeByPlist(module.getKey());
         }

         break;
      }
   }

   /**
    * Single-instance pattern for the enrollment module, with a literal tracker name.
    */
   private static void applyEnrollmentModule( final Context context, final List<Module> modules ) {
      for ( final Module module : modules ) {
         if ( !"EnrollmentRootVC".equals(module.getRootViewController()) ) {
            continue;
         }

         module.setProperty("drawableId", String.format("%d",
               R.drawable.icon_enrollment));
         module.setProperty("tracker", "Course Registration");
         module.setProperty("key", module.getKey());

         if ( module.isHomeScreen() ) {
            saveHomeByPlist(module.getKey());
         }

         break;
      }
   }

   /**
    * Single-instance pattern for the dashboard module, which also shows a badge.
    */
   private static void applyDashboardModule( final Context context, final List<Module> modules ) {
      for ( final Module module : modules ) {
         if ( !"DashboardRootVC".equals(module.getRootViewController()) ) {
            continue;
         }

         module.setProperty("drawableId", String.format("%d",
               R.drawable.icon_dashboard));
         module.setProperty("showBadge", "true");
         module.setProperty("tracker", "Dashboard");

         // The category is filled in only when empty; a dashboard record wrapped as
         // DashboardRecord already reports "Dashboard", so this applies to other dashboard
         // modules.
         if ( TextUtils.isEmpty(module.getCategory()) ) {
            module.setProperty("category", "Notification");
         }

         module.setProperty("key", module.getKey());

         if ( module.isHomeScreen() ) {
            saveHomeByPlist(module.getKey());
         }

         break;
      }
   }

   /**
    * Single-instance pattern for the info module. Its category is forced to "Help" and its title
    * to the localized about string, whatever the config says.
    */
   private static void applyInfoModule( final Context context, final List<Module> modules ) {
      for ( final Module module : modules ) {
         if ( !"InfoRootVC".equals(module.getRootViewController()) ) {
            continue;
         }

         module.setProperty("drawableId", String.format("%d",
               R.drawable.info));
         module.setProperty("tracker", EventTracker.infoEvent);
         module.setProperty("category", "Help");
         module.setProperty("title", context.getString(R.string.about));
         module.setProperty("key", module.getKey());

         if ( module.isHomeScreen() ) {
            saveHomeByPlist(module.getKey());
         }

         break;
      }
   }

   /**
    * Single-instance pattern for the news module.
    */
   private static void applyNewsModule( final Context context, final List<Module> modules ) {
      for ( final Module module : modules ) {
         if ( !"NewsRootVC".equals(module.getRootViewController()) ) {
            continue;
         }

         module.setProperty("drawableId", String.format("%d",
               R.drawable.icon_news));
         module.setProperty("tracker", EventTracker.newsListEvent);
         module.setProperty("key", module.getKey());

         if ( module.isHomeScreen() ) {
            saveHomeByPlist(module.getKey());
         }

         break;
      }
   }

   /**
    * Single-instance pattern for the directory module.
    */
   private static void applyDirectoryModule( final Context context, final List<Module> modules ) {
      for ( final Module module : modules ) {
         if ( !"DirectoryRootVC".equals(module.getRootViewController()) ) {
            continue;
         }

         module.setProperty("drawableId", String.format("%d",
               R.drawable.icon_directory));
         module.setProperty("tracker", EventTracker.directoryListEvent);
         module.setProperty("key", module.getKey());

         if ( module.isHomeScreen() ) {
            saveHomeByPlist(module.getKey());
         }

         break;
      }
   }

   /**
    * Single-instance pattern for the important numbers module.
    */
   private static void applyImportantNumbersModule( final Context context, final List<Module> modules ) {
      for ( final Module module : modules ) {
         if ( !"ImportantNumbersRootVC".equals(module.getRootViewController()) ) {
            continue;
         }

         module.setProperty("drawableId", String.format("%d",
               R.drawable.icon_importantnumbers));
         module.setProperty("tracker", EventTracker.importantNumbersListEvent);
         module.setProperty("key", module.getKey());

         if ( module.isHomeScreen() ) {
            saveHomeByPlist(module.getKey());
         }

         break;
      }
   }

   /**
    * Single-instance pattern for the maps module, matched by the MapsModule root controller name.
    */
   private static void applyMapsModule( final Context context, final List<Module> modules ) {
      for ( final Module module : modules ) {
         if ( !MapsModule.rootViewControllerName.equals(module.getRootViewController()) ) {
            continue;
         }

         module.setProperty("drawableId", String.format("%d",
               R.drawable.icon_maps));
         module.setProperty("tracker", EventTracker.mapsEvent);
         module.setProperty("key", module.getKey());

         if ( module.isHomeScreen() ) {
            saveHomeByPlist(module.getKey());
         }

         break;
      }
   }

   /**
    * Single-instance pattern for the chat module. It is the last pass in buildModules, so its
    * home-screen flag overrides any earlier one.
    */
   private static void applyChatModule( final Context context, final List<Module> modules ) {
      for ( final Module module : modules ) {
         if ( !ChatModule.rootViewControllerName.equals(module.getRootViewController()) ) {
            continue;
         }

         module.setProperty("drawableId", String.format("%d",
               R.drawable.icon_chat));
         module.setProperty("showBadge", "true");
         module.setProperty("tracker", "ChatModule");
         module.setProperty("key", module.getKey());

         if ( module.isHomeScreen() ) {
            saveHomeByPlist(module.getKey());
         }

         break;
      }
   }

   /**
    * Sets the activity class on each item, checking custom-tab support once for the whole list.
    * saveCustomModules calls it before every save, so stored items always carry freshly resolved
    * classes.
    */
   private static void applyDefaults( final List<CourseListItem> moduleList ) {
      final Context context = AppContext.appContext;
      final boolean isCustomTabs = AppUtils.isCustomTabsSupported(context);

      for ( final CourseListItem item : moduleList ) {
         assignActivity(context, item, isCustomTabs);
      }
   }

   /**
    * Stores the config-chosen home module key. getDefaultHomeModule falls back to this value only
    * when the user has not picked a home module.
    */
   private static void saveHomeByPlist( final String homeScreenKey ) {
      final String key = CommonUtil.resolveKey("com.dub.app.vanilla.default_home_module_by_plist");

      AppCache.getInstance().put(key, homeScreenKey);
   }

   /**
    * Picks the screen class for an item from its root controller name, using tablet variants where
    * they exist. It also sets requiresLogin for bursar, orientation and some web items. A null
    * item is ignored.
    */
   private static void assignActivity( final Context context, final CourseListItem item, final boolean isCustomTabs ) {
      if ( item == null ) {
         return;
      }

      Class<? extends Activity> activityClass = null;

      // Each branch compares a constant against the field, so a null rootViewController matches
      // nothing and ends in the final else.
      if ( NotificationsModule.rootViewControllerName.equals(item.rootViewController) ) {
         activityClass = DeviceUtil.isTablet(context) ? TabletActionNotificationScreen.class : NotificationsScreen.class;
      }
      else if ( "InfoRootVC".equals(item.rootViewController) ) {
         activityClass = InfoScreen.class;
      }
      else if ( "DashboardRootVC".equals(item.rootViewController) ) {
         activityClass = DeviceUtil.isTablet(context) ? ca.torvotix.naitmobileprod.ui.tablet.TabletDashboardScreen.class : DashboardScreen.class;
      }
      else if ( "EnrollmentRootVC".equals(item.rootViewController) ) {
         activityClass = DeviceUtil.isTablet(context) ? ca.torvotix.naitmobileprod.ui.tablet.TabletEnrollmentScreen.class : EnrollmentScreen.class;
      }
      else if ( "DiningHallRootVC".equals(item.rootViewController) ) {
         activityClass = DeviceUtil.isTablet(context) ? TabletDiningHallScreen.class : DiningHallScreen.class;
      }
      else if ( AdmissionsModule.rootViewControllerName.equals(item.rootViewController) ) {
         activityClass = AdmissionsScreen.class;
      }
      else if ( EventsModule.rootViewControllerName.equals(item.rootViewController) ) {
         if ( DeviceUtil.isTablet(context) ) {
            activityClass = TabletEventsActivity.class;
         }
         else {
            activityClass = EventsActivity.class;
         }
      }
      else if ( MapsModule.rootViewControllerName.equals(item.rootViewController) ) {
         // The custom maps screen is used only when the string resource equals "CM_MAPS_ENABLE",
         // ignoring case; any other value selects the regular maps screen.
         final String configKey = context.getString(R.string.USE_CUSTOM_MAPS_MODULE);

         if ( !StringUtils.isEmpty(configKey) && configKey.equalsIgnoreCase("CM_MAPS_ENABLE") ) {
            activityClass = CustomScreen.class;
         }
         else {
            activityClass = DeviceUtil.isTablet(context) ? TabletMapsScreen.class : MapsScreen.class;
         }
      }
      else if ( "ImportantNumbersRootVC".equals(item.rootViewController) ) {
         activityClass = DeviceUtil.isTablet(context) ? TabletImportantNosScreen.class : ImportantNosScreen.class;
      }
      else if ( "NewsRootVC".equals(item.rootViewController) ) {
         activityClass = NewsScreen.class;
      }
      else if ( "CoursesRootVC".equals(item.rootViewController) ) {
         activityClass = DeviceUtil.isTablet(context) ? ca.torvotix.naitmobileprod.ui.tablet.TabletCoursesScreen.class : CoursesScreen.class;
      }
      else if ( "ImagesGalleryRootVC".equals(item.rootViewController) ) {
         activityClass = ImagesScreen.class;
      }
      else if ( VideosNewsModule.rootViewControllerName.equals(item.rootViewController) ) {
         activityClass = VideosNewsScreen.class;
      }
      else if ( SportsNewsModule.rootViewControllerName.equals(item.rootViewController) ) {
         activityClass = SportsNewsScreen.class;
      }
      else if ( "DirectoryRootVC".equals(item.rootViewController) ) {
         activityClass = DirectoryScreen.class;
      }
      else if ( "BursarRootVC".equals(item.rootViewController) ) {
         activityClass = BursalScreen.class;
         // requiresLogin is only ever set to true in this method, except in the web branch, which
         // assigns it either way.
         item.requiresLogin = true;
      }
      else if ( "AppRootVC".equals(item.rootViewController) ) {
         // App modules get an explicit null class; they carry a store URL and no screen of their
         // own.
         activityClass = null;
      }
      else if ( "OrientationRootVC".equals(item.rootViewController) ) {
         activityClass = WebScreenNew.class;
         item.requiresLogin = true;
      }
      else if ( "RSSFeedRootVC".equals(item.rootViewController) ) {
         activityClass = RssFeedScreen.class;
      }
      else if ( "WebRootVC".equals(item.rootViewController) ) {
         // The module id is parsed from item.moduleKey in the same digits-only way as the apply
         // passes, so a key without digits counts as id 0.
         final int moduleId = AppUtils.parseIntOr(item.moduleKey.replaceAll("[^0-9]", ""), 0);

         // Ids below 100 use a custom tab only when the item does not ask for the native browser
         // and the device supports custom tabs. Id 110 gets its own screen, and everything else
         // uses the plain web screen.
         if ( moduleId < 100 && !item.useNativeBrowser && isCustomTabs ) {
            activityClass = WebCustomTabsActivity.class;
         }
         else if ( moduleId == 110 ) {
            activityClass = D2LWebScreen.class;
         }
         else {
            activityClass = WebScreen.class;
         }

         // Same id rule as the query parameter in applyWebModules: 105 requires login, while 100,
         // 103 and 110 do not.
         item.requiresLogin = moduleId > 100 && moduleId != 110 && moduleId != 103;
      }
      else if ( "NativeRootVC".equals(item.rootViewController) ) {
         // Native modules resolve their class by reflection and may end up with null when lookup
         // or loading fails.
         activityClass = getNativeClass(item);
      }
      else if ( "ChatRootVC".equals(item.rootViewController) ) {
         activityClass = DeviceUtil.isTablet(context) ? ca.torvotix.naitmobileprod.ui.tablet.TabletDubChannelScreen.class : DubChannelActivity.class;
      }
      else {
         // Unknown root controllers return early, so any activityClass the item already had is
         // kept rather than cleared.
         return;
      }

      item.activityClass = activityClass;
   }

   /**
    * Returns the memoized Module list, or builds it by wrapping each item from getCustomModules.
    * The same list instance is returned on each call until clearCachedModules runs, so callers
    * that modify it change the cache too.
    */
   public static List<Module> getCachedModules() {
      if ( cachedModules != null ) {
         return cachedModules;
      }

      final List<CourseListItem> customModules = getCustomModules();
      final List<Module> modules = new ArrayList<>();

      for ( final CourseListItem item : customModules ) {
         modules.add(new Module(item));
      }

      // The field is assigned after getCustomModules returns, so the clearCachedModules call made
      // inside a merge does not wipe this new value.
      cachedModules = modules;

      return cachedModules;
   }

   /**
    * Returns the config's moduleList records plus AppState's extra module elements, or null when
    * no config root is loaded. Extras with a position above 0 are inserted at that index, or
    * appended when the index is past the end; extras with 0 or a negative position are skipped.
    */
   public static ConfigNode[] getModuleRecords() {
      ConfigNode[] configModule = null;

      final ConfigNode config = AppState2.configModule == null ? null : AppState2.configModule.getRoot();

      if ( config != null ) {
         final List<ConfigNode> elements = new ArrayList<>();

         final ConfigNode[] moduleNodes = config.getChildren("moduleList");

         // The dashboard record is wrapped in place before copying, so the returned array holds
         // the wrapper and not the original.
         wrapDashboardModule(moduleNodes);

         elements.addAll(Arrays.asList(moduleNodes));

         final ListIterator<JsonObject> iterator = AppState.extraModuleElements.listIterator();

         while ( iterator.hasNext() ) {
            final JsonObject jsonObject = iterator.next();

            // Extra modules without a position go to the end
            final int xlatedPosition = jsonObject.get("position") == null ? 99 : jsonObject.get("position").getAsInt();

            // Position is used as a list index into the growing list. With five records, an extra
            // at position 2 lands third, and one with no position defaults to 99 and is appended.
            if ( xlatedPosition > 0 ) {
               final ConfigNode node = AppState2.configFromJson(jsonObject);

               if ( xlatedPosition >= elements.size() ) {
                  elements.add(node);
               }
               else {
                  elements.add(xlatedPosition, node);
               }
            }
         }

         configModule = elements.toArray(new ConfigNode[0]);
      }

      return configModule;
   }

   /**
    * Resets only the category memo; the module memo has its own clear method.
    */
   public static void clearCache() {
      categories = null;
   }

   /**
    * Forces the next getCachedModules call to rebuild from the saved list.
    */
   public static void clearCachedModules() {
      cachedModules = null;
   }

   /**
    * Returns the memoized category order, building it on first use. The loaded categories are
    * reordered so that "Notification" comes first, "Dashboard" second, and "Help" then "Other"
    * come last. For example, Academics, Dashboard, Other, Campus become Notification, Dashboard,
    * Academics, Campus, Help, Other. Notification, Help and Other are added even when no record
    * uses them.
    */
   public static List<String> getCategories() {
      if ( categories != null ) {
         return categories;
      }

      categories = loadCategories();

      // categories is assigned before the move helpers run, so their own getCategories calls
      // return this same list instead of recursing.
      moveCategory(0, "Notification");

      ensureDashboardCategory();

      moveCategoryToEnd("Help");
      moveCategoryToEnd("Other");

      return categories;
   }

   /**
    * When Dashboard exists it is taken out and reinserted at index 1. If fewer than two categories
    * remain after the removal, moveCategory appends it instead.
    */
   private static void ensureDashboardCategory() {
      if ( categories.contains("Dashboard") ) {
         categories.remove("Dashboard");
         moveCategory(1, "Dashboard");
      }
   }

   /**
    * Collects each distinct non-empty category from the module records, in first-seen order; the
    * result is empty when no config is loaded.
    */
   public static List<String> loadCategories() {
      final List<String> retval = new ArrayList<>();

      final ConfigNode config = AppState2.configModule == null ? null : AppState2.configModule.getRoot();

      if ( config != null ) {
         final ConfigNode[] moduleRecords = getModuleRecords();

         for ( int x = 0; x < moduleRecords.length; ++x ) {
            final ConfigNode record = moduleRecords[ x ];

            final String category = record.getString("category");

            if ( !StringUtils.isEmpty(category) && !retval.contains(category) ) {
               retval.add(category);
            }
         }
      }

      return retval;
   }

   /**
    * Moves a category to the given index of the memoized list, adding it if absent. An index
    * outside 0 to size-1 appends it instead. A null category is ignored.
    */
   public static void moveCategory( final int position, final String category ) {
      if ( category == null ) {
         return;
      }

      final List<String> categories = getCategories();

      // The bounds are checked against the size before the removal, so moving an existing category
      // to the last index still appends it correctly.
      if ( position >= 0 && position < categories.size() ) {
         categories.remove(category);

         categories.add(position, category);
      }
      else {
         moveCategoryToEnd(category);
      }
   }

   /**
    * Removes the category if present and appends it, so the list always ends with it and holds it
    * once.
    */
   public static void moveCategoryToEnd( final String category ) {
      if ( category == null ) {
         return;
      }

      final List<String> categories = getCategories();

      categories.remove(category);
      categories.add(category);
   }

   // Stores the bytes Base64-encoded; null removes the entry
   private static void storeBytes( final String key, final byte[] bytes ) {
      if ( bytes == null ) {
         AppCache.getInstance().remove(key);

         return;
      }

      AppCache.getInstance().put(key, Base64.encodeToString(bytes, Base64.DEFAULT));
   }

   /**
    * Decodes the Base64 string stored under the key, or returns null when nothing is stored.
    */
   private static byte[] loadBytes( final String key ) {
      final String encoded = AppCache.getInstance().get(key);

      if ( encoded == null ) {
         return null;
      }

      return Base64.decode(encoded, Base64.DEFAULT);
   }

   /**
    * Deletes the saved custom module list, so the next getCustomModules call rebuilds the
    * defaults.
    */
   private static void clearCustomModules() {
      final String key = CommonUtil.resolveKey("com.dublabs.modules.custom");

      storeBytes(key, null);
   }

   public static void clearDefaultHome() {
      final String key = CommonUtil.resolveKey("com.dub.app.vanilla.default_home_module_by_user");

      storeBytes(key, null);
   }

   private static void clearReordered() {
      final String key = CommonUtil.resolveKey("com.dublabs.modules.custom.reordered");

      storeBytes(key, null);
   }

   /**
    * Reads the flag set by markReordered; a missing entry counts as false. When true, merges keep
    * the user's saved positions.
    */
   private static boolean isReordered() {
      final String key = CommonUtil.resolveKey("com.dublabs.modules.custom.reordered");
      final byte[] bytes = loadBytes(key);

      final Boolean retval = ( Boolean ) AppUtils.deserialize(bytes);

      return retval != null && retval;
   }

   /**
    * Set by updateModules when a module's position changes.
    */
   private static void markReordered() {
      final String key = CommonUtil.resolveKey("com.dublabs.modules.custom.reordered");

      storeBytes(key, AppUtils.serialize(Boolean.TRUE));
   }

   private static void clearDefaultChanged() {
      final String key = CommonUtil.resolveKey("com.dublabs.modules.custom.default.changed");

      storeBytes(key, null);
   }

   /**
    * Reads the flag set by setDefaultHomeModule; a missing entry counts as false. When true,
    * merges keep each saved item's useNativeBrowser choice.
    */
   private static boolean isDefaultChanged() {
      final String key = CommonUtil.resolveKey("com.dublabs.modules.custom.default.changed");
      final byte[] bytes = loadBytes(key);

      final Boolean retval = ( Boolean ) AppUtils.deserialize(bytes);

      return retval != null && retval;
   }

   private static void markDefaultChanged() {
      final String key = CommonUtil.resolveKey("com.dublabs.modules.custom.default.changed");

      storeBytes(key, AppUtils.serialize(Boolean.TRUE));
   }

   /**
    * Clears both merge flags, the module memo, the saved list and the user's home choice. The
    * config-chosen home key and the category memo are left as they are.
    */
   public static void resetAll() {
      clearReordered();
      clearDefaultChanged();
      clearCachedModules();
      clearCustomModules();
      clearDefaultHome();
   }

   /**
    * Builds the default list as CourseListItems from buildModules and resolves their activity
    * classes.
    */
   private static List<CourseListItem> buildDefaultModules() {
      final List<CourseListItem> retval = new ArrayList<>();

      for ( final Module module : buildModules() ) {
         retval.add(new CourseListItem(module));
      }

      applyDefaults(retval);

      return retval;
   }

   /**
    * Refreshes a saved list in place against newly built defaults. Saved items whose key has
    * vanished are removed. Each remaining item is replaced by a copy of its default, keeping the
    * saved position only when the reordered flag is set and the saved browser choice only when the
    * default-changed flag is set; the badge is always kept. New defaults are then inserted, and
    * the result is sorted and saved.
    */
   private static void mergeWithDefaults( final List<CourseListItem> savedItems ) {
      final List<CourseListItem> freshDefaults = buildDefaultModules();

      removeMissing(freshDefaults, savedItems);

      final boolean reordered = isReordered();
      final boolean defaultChanged = isDefaultChanged();

      final ListIterator<CourseListItem> iterator = savedItems.listIterator();

      while ( iterator.hasNext() ) {
         final CourseListItem item = iterator.next();

         final CourseListItem freshItem = findModule(freshDefaults, item.key);

         if ( freshItem == null ) {
            iterator.remove();

            continue;
         }

         // A copy is made so that changes to the replacement do not touch the default list used
         // for the insertion step below.
         final CourseListItem replacement = new CourseListItem(freshItem);

         if ( reordered ) {
            replacement.position = item.position;
         }

         if ( defaultChanged ) {
            replacement.useNativeBrowser = item.useNativeBrowser;
         }

         replacement.badge = item.badge;

         iterator.set(replacement);
      }

      for ( final CourseListItem item : freshDefaults ) {
         // A default whose key equals the info tracker name is never inserted as new, so it
         // appears only if it was already saved.
         if ( EventTracker.infoEvent.equals(item.key) ) {
            continue;
         }

         if ( findModule(savedItems, item.key) == null ) {
            // insertModule shifts later positions, so each new default takes its configured
            // position and pushes saved items down.
            insertModule(savedItems, item);
         }
      }

      // The final sort restores list order after insertModule has placed items out of order.
      ListSorter.sortWith(savedItems, new PositionComparator());

      // Saving here means the merged list is persisted before getCustomModules returns it.
      saveCustomModules(savedItems);
   }

   /**
    * Returns the saved custom module list, or builds the defaults when none is stored. It is
    * synchronized so that concurrent callers do not build, merge or save at the same time.
    */
   public static synchronized List<CourseListItem> getCustomModules() {
      final String key = CommonUtil.resolveKey("com.dublabs.modules.custom");

      final byte[] bytes = loadBytes(key);

      List<CourseListItem> retval = ( List<CourseListItem> ) AppUtils.deserialize(bytes);

      if ( retval == null ) {
         retval = buildDefaultModules();

         // An empty default list is not stored, so the next call tries to build again, for example
         // after the config has loaded.
         if ( !retval.isEmpty() ) {
            storeBytes(key, AppUtils.serialize(retval));
         }
      }
      else {
         // A new configuration was loaded since the saved list was last merged
         if ( cachedVersion != AppState.configVersion ) {
            // The version is recorded before merging, so later calls skip the merge until
            // AppState.configVersion changes again.
            cachedVersion = AppState.configVersion;

            clearCache();
            // The merge works on retval itself, so the returned list already holds the refreshed
            // items; both memos are reset because categories and modules may have changed.
            mergeWithDefaults(retval);
            clearCachedModules();
         }
      }

      return retval;
   }

   /**
    * Wraps Modules as CourseListItems and saves them through saveCustomModules, which resolves
    * activity classes first. The module memo is not cleared here.
    */
   public static void convertAndSave( final List<Module> modules ) {
      final List<CourseListItem> courseList = new ArrayList<>();

      for ( final Module module : modules ) {
         courseList.add(new CourseListItem(module));
      }

      saveCustomModules(courseList);
   }

   /**
    * Replaces the cached modules that match each given module by key and saves the whole list. A
    * position change on any replaced module sets the reordered flag, so later merges keep user
    * positions. An empty or null argument does nothing.
    */
   public static void updateModules( final Module... modules ) {
      if ( modules == null || modules.length == 0 ) {
         return;
      }

      // Clearing first makes getCachedModules rebuild from the stored list, so the update starts
      // from the saved state and not from an older memo.
      clearCachedModules();

      final List<Module> moduleList = getCachedModules();

      for ( final Module module : modules ) {
         final Module foundModule = findCachedModule(moduleList, module.getKey());

         if ( foundModule != null ) {
            moduleList.remove(foundModule);

            // Only replaced modules are compared; a module with no match is appended without
            // touching the flag.
            if ( module.getPosition() != foundModule.getPosition() ) {
               markReordered();
            }
         }

         // The new or replacing module is appended at the end of the list; list order is not
         // re-sorted here, and positions alone carry the ordering.
         moduleList.add(module);
      }

      saveModules(moduleList);
   }

   /**
    * Null input is ignored; otherwise the list is converted and stored.
    */
   public static void saveModules( final List<Module> modules ) {
      if ( modules == null ) {
         return;
      }

      convertAndSave(modules);
   }

   /**
    * Resolves activity classes for the items, then serializes the whole list into AppCache under
    * the custom modules key, replacing any earlier copy.
    */
   public static void saveCustomModules( final List<CourseListItem> modules ) {
      applyDefaults(modules);

      final String key = CommonUtil.resolveKey("com.dublabs.modules.custom");

      storeBytes(key, AppUtils.serialize(modules));
   }

   /**
    * Rebuilds AppState.localIconModules keyed by module key, so a later module with the same key
    * replaces an earlier one. The same map object is then stored under two cache keys.
    */
   public static void saveLocalIcons( final List<Module> modules ) {
      AppState.localIconModules.clear();

      for ( final Module module : modules ) {
         AppState.localIconModules.put(module.getKey(), module);
      }

      AppCache.getInstance().putObject("com.dub.app.vanilla.default_local_icon_modules", AppState.localIconModules);
      AppCache.getInstance().putObject("com.dub.app.vanilla.local_icon_modules", AppState.localIconModules);
   }

   /**
    * Looks up a module in the memoized list, building the memo first if needed.
    */
   public static Module findModuleByKey( final String key ) {
      return findCachedModule(getCachedModules(), key);
   }

   /**
    * Same matching as findModule but over Modules: key first, then module key, first match wins.
    * The key must not be null.
    */
   public static Module findCachedModule( final List<Module> moduleList, final String key ) {
      Module retval = null;

      for ( final Module checkModule : moduleList ) {
         if ( key.equals(checkModule.getKey()) ) {
            retval = checkModule;
            break;
         }

         if ( key.equals(checkModule.getModuleKey()) ) {
            retval = checkModule;
            break;
         }
      }

      return retval;
   }

   /**
    * True only when there is a session and user info, and the user info is not marked private.
    */
   public static boolean hasPublicProfile() {
      return AppState2.session != null  && AppState2.session.getUserInfo() != null &&
            isPublic(AppState2.session.getUserInfo());
   }

   /**
    * Regroups the given items into AppState.itemsByCategory, keeping list order within each
    * category. The map is cleared first, so categories absent from the input disappear.
    */
   public static void rebuildIndex( final List<CourseListItem> fullModules ) {
      AppState.itemsByCategory.clear();

      for ( final CourseListItem item : fullModules ) {
         if ( !AppState.itemsByCategory.containsKey(item.category) ) {
            AppState.itemsByCategory.put(item.category, new ArrayList<CourseListItem>());
         }

         AppState.itemsByCategory.get(item.category).add(item);
      }
   }

   /**
    * Replaces the first record whose moduleKey is "DashboardModule", ignoring case, with a
    * DashboardRecord in the same array slot. Arrays without such a record are left unchanged.
    */
   private static void wrapDashboardModule( final ConfigNode[] records ) {
      int index = 0;

      // The loop body is empty; the condition alone advances index until a match or the end of the
      // array.
      for ( index = 0; index < records.length && !"DashboardModule".equalsIgnoreCase(records[ index ].getString("moduleKey")); ++index ) {
      }

      if ( index != records.length ) {
         records[ index ] = new DashboardRecord(records[ index ]);
      }
   }

   /**
    * Stores the user's chosen home module and sets the default-changed flag, which also makes
    * later merges keep saved native-browser choices.
    */
   public static void setDefaultHomeModule( final String moduleKey ) {
      final String key = CommonUtil.resolveKey("com.dub.app.vanilla.default_home_module_by_user");

      AppCache.getInstance().put(key, moduleKey);

      markDefaultChanged();
   }

   /**
    * The user's choice wins; the config-chosen key is used only when the user has stored none.
    */
   public static String getDefaultHomeModule() {
      final String key = CommonUtil.resolveKey("com.dub.app.vanilla.default_home_module_by_user");

      String retval = AppCache.getInstance().get(key);

      if ( retval == null ) {
         retval = getPlistDefaultHome();
      }

      return retval;
   }

   /**
    * Returns the key last written by saveHomeByPlist, or null if no configured module was flagged
    * as home screen.
    */
   public static String getPlistDefaultHome() {
      final String key = CommonUtil.resolveKey("com.dub.app.vanilla.default_home_module_by_plist");

      final String retval = AppCache.getInstance().get(key);

      return retval;
   }

   /**
    * Boolean.parseBoolean treats only "true", ignoring case, as true, so a missing, null or any
    * other "private" value makes the record public.
    */
   public static boolean isPublic( final ConfigNode module ) {
      final boolean retval = !Boolean.parseBoolean(module.getString("private"));

      return retval;
   }
}
