package ca.torvotix;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.webkit.WebChromeClient;
import android.widget.FrameLayout;

import ca.torvotix.common.model.CourseListItem;
import ca.torvotix.naitmobileprod.Main;
import ca.torvotix.naitmobileprod.model.Module;
import ca.torvotix.naitmobileprod.ui.CoursesScreen;
import ca.torvotix.naitmobileprod.ui.contracts.Loadable;

import com.app.core.model.UserDirectory;
import com.c.a.model.Section.CampusRole;
import com.appkit.core.model.AssignmentItem;
import com.c.a.model.ApiResponse;
import com.c.a.model.BannerResponse;
import com.c.a.model.CalendarEntryList;
import com.c.a.model.Campus;
import com.c.a.model.ConfigNode;
import com.c.a.model.CourseList;
import com.c.a.model.EnrollmentList.Enrollment;
import com.c.a.model.EnrollmentList;
import com.c.a.model.FeedResult;
import com.c.a.model.JsonDocument;
import com.mobile.core.model.Roster;
import com.c.a.model.Section;
import com.campus.app.model.CampusResponse;
import com.campus.app.model.CareerResponse;
import com.campus.app.model.SubjectResponse;
import com.campus.app.model.classes.ClassRecord;
import com.campus.core.model.CourseModel;
import com.campus.sdk.model.AttributeGroup;
import com.campus.sdk.model.course.CourseClass;
import com.client.config.model.ImageResponse;
import com.core.app.model.CatalogIndex;
import com.framework.app.model.ClassList.ClassItem;
import com.core.app.model.planner.PlanItem;
import com.core.config.model.ClassInfo;
import com.core.lib.model.ClassAttributes;
import com.framework.app.model.ClassList;
import com.google.gson.JsonObject;
import com.mobile.core.model.AssignmentList;
import com.mobile.core.model.Attributes;
import com.mobile.core.model.TermDescriptions;
import com.mobile.core.model.enrollment.EnrollmentClass;
import com.mobile.core.model.planner.PlannerCourse;
import com.mobile.framework.model.ItemResult;
import com.mobile.sdk.model.attribute.Attribute;
import com.platform.core.data.cache.AppCache;
import com.platform.core.model.DiscussionItem;
import com.platform.core.model.GradeList;
import com.platform.core.model.ItemList;
import com.sdk.core.model.course.ClassSection;
import com.vendor.core.model.catalog.CatalogItem;
import com.vendor.core.model.course.ClassEntry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

/**
 * The app's global in-memory state: the selections, caches and flags the screens hand to each other,
 * plus the stored settings and the per-notification read/unread/deleted record.
 */
public class AppState {

	/** What the user did with a notification. */
	public enum NotificationAction { READ, UNREAD, DELETE }

	/** A screen that hosts child screens (an ActivityGroup-style container). */
	public interface ChildHost {
		void startChildActivity(Intent intent);
		void startReusedActivity(Intent intent);
		void finish();
	}

	/** Routes the screens started from an embedded module. */
	public interface Navigator {
		void navigate(String track);
		void launch(Intent intent);
		void open(Intent intent);
		void routeIntent(Intent intent);
		void finish();
	}

	public interface HostScreen {
		void launchFromHost(Intent intent);
		void openScreen(Intent intent);
		void finish();
	}

	public interface MainScreen {
		void showModule(CourseListItem item);
	}

	public interface PageTracker {
		void trackPage(String track);
	}

	public interface PushTrackHandler {
		void handlePushTrack(String track);
	}

	public interface IntentHandler {
		void handle(Intent intent);
	}

	public interface IntentInterceptor {
		void route(Intent intent);
	}

	public interface IntentRouter {
		void dispatch(Intent intent);
	}

	public interface SideBarRouter {
		void routeIntent(Intent intent);
		void setTrack(String track);
	}

	public interface SideBarHost {
		void openInSideBar(Intent intent);
	}

	public interface ActiveSession {
		boolean isActive();
	}

	/** The academic career and term chosen for an enrollment search. */
	public interface CareerInfo {
		String getCareer();
		String getTermNo();
	}

	public interface Student {
		String getId();
	}

	public interface UserSession {
		Object getUser();
	}

	public static final Object lock = new Object();
	public static ClassSection activeClass;
	public static BannerResponse.Banner activeTerm;
	public static ChildHost activityGroup;
	public static HashMap<String, ArrayList<ApiResponse.Entry>> afterNextMonthEvents = new HashMap<>();
	public static HashMap<String, ArrayList<FeedResult.Item>> agendaAll = new HashMap<>();
	public static HashMap<String, FeedResult.Item[]> agendaCache = new HashMap<>();
	public static ArrayList<Object> agendaIds = new ArrayList<>();
	public static HashMap<String, ArrayList<FeedResult.Item>> agendaLater = new HashMap<>();
	public static HashMap<String, ArrayList<FeedResult.Item>> agendaNextMonth = new HashMap<>();
	public static HashMap<String, ArrayList<FeedResult.Item>> agendaNextWeek = new HashMap<>();
	public static HashMap<String, ArrayList<FeedResult.Item>> agendaPast = new HashMap<>();
	public static HashMap<String, ArrayList<FeedResult.Item>> agendaThisMonth = new HashMap<>();
	public static HashMap<String, ArrayList<FeedResult.Item>> agendaThisWeek = new HashMap<>();
	public static HashMap<String, ArrayList<FeedResult.Item>> agendaToday = new HashMap<>();
	public static HashMap<String, ArrayList<FeedResult.Item>> agendaTomorrow = new HashMap<>();
	public static HashMap<String, ArrayList<FeedResult.Item>> agendaWeekAfterNext = new HashMap<>();
	/** The buildings that hold dining places, by name; diningBuildings is this same set. */
	public static TreeSet<Section.CampusRole> allBuildings = new TreeSet<>(new ca.torvotix.comparators.BuildingComparator());
	public static HashMap<String, ArrayList<ApiResponse.Entry>> allEvents = new HashMap<>();
	/** The dining places of the menu service (DiningHallMenuTask); diningHalls and diningMenus are this same list. */
	public static ArrayList<Section.CampusRole> allItems = new ArrayList<>();
	public static HashMap<String, ArrayList<Campus.Contact>> allUsers = new HashMap<>();
	public static ArrayList<Object> announcementItems = new ArrayList<>();
	public static HashMap<String, FeedResult.Item[]> announcementsByCourse = new HashMap<>();
	public static ArrayList<Object> announcementsCache = new ArrayList<>();
	public static HashMap<String, ArrayList<FeedResult.Item>> announcementsFilter0 = agendaAll;
	public static HashMap<String, ArrayList<FeedResult.Item>> announcementsFilter1 = agendaPast;
	public static HashMap<String, ArrayList<FeedResult.Item>> announcementsFilter2 = agendaToday;
	public static HashMap<String, ArrayList<FeedResult.Item>> announcementsFilter3 = agendaTomorrow;
	public static HashMap<String, ArrayList<FeedResult.Item>> announcementsFilter4 = agendaThisWeek;
	public static HashMap<String, ArrayList<FeedResult.Item>> announcementsFilter5 = agendaNextWeek;
	public static HashMap<String, ArrayList<FeedResult.Item>> announcementsFilter6 = agendaWeekAfterNext;
	public static HashMap<String, ArrayList<FeedResult.Item>> announcementsFilter7 = agendaThisMonth;
	public static HashMap<String, ArrayList<FeedResult.Item>> announcementsFilter8 = agendaNextMonth;
	public static HashMap<String, ArrayList<FeedResult.Item>> announcementsFilter9 = agendaLater;
	public static ConfigNode appConfig;
	public static String appShareMessage;
	public static ArrayList<Object> assignmentItems = new ArrayList<>();
	public static HashMap<String, AssignmentList> assignmentsByCourse = new HashMap<>();
	public static ArrayList<Object> assignmentsCache = new ArrayList<>();
	public static HashMap<String, ArrayList<AssignmentItem.Entry>> assignmentsFilter0 = new HashMap<>();
	public static HashMap<String, ArrayList<AssignmentItem.Entry>> assignmentsFilter1 = new HashMap<>();
	public static HashMap<String, ArrayList<AssignmentItem.Entry>> assignmentsFilter2 = new HashMap<>();
	public static HashMap<String, ArrayList<AssignmentItem.Entry>> assignmentsFilter3 = new HashMap<>();
	public static HashMap<String, ArrayList<AssignmentItem.Entry>> assignmentsFilter4 = new HashMap<>();
	public static HashMap<String, ArrayList<AssignmentItem.Entry>> assignmentsFilter5 = new HashMap<>();
	public static HashMap<String, ArrayList<AssignmentItem.Entry>> assignmentsFilter6 = new HashMap<>();
	public static HashMap<String, ArrayList<AssignmentItem.Entry>> assignmentsFilter7 = new HashMap<>();
	public static HashMap<String, ArrayList<AssignmentItem.Entry>> assignmentsFilter8 = new HashMap<>();
	public static HashMap<String, ArrayList<AssignmentItem.Entry>> assignmentsFilter9 = new HashMap<>();
	public static HashMap<String, TreeSet<Attributes.Attribute>> attributeSets = new HashMap<>();
	public static HashMap<String, TreeSet<AttributeGroup.ClassAttribute>> attributesByTerm = new HashMap<>();
	public static HashMap<String, String> badgeActions = new HashMap<>();
	public static HashMap<String, String> badgeKeys = new HashMap<>();
	public static ArrayList<Loadable> badgeListeners = new ArrayList<>();
	public static HashMap<String, String> badgeSpecifiers = new HashMap<>();
	public static boolean bookAlertShown;
	public static boolean bookstoreAlertShown;
	/** The configured bookstore accounts in config order (BookstoreMember.index). */
	public static TreeSet<CoursesScreen.BookstoreMember> bookstoreEntries = new TreeSet<>((a, b) -> Integer.compare(a.index, b.index));
	/** The bookstore accounts the buy-books reminder reads, in config order. */
	public static TreeSet<CoursesScreen.BookstoreMember> bookstoreMembers = new TreeSet<>((a, b) -> Integer.compare(a.index, b.index));
	public static boolean bookstorePending;
	public static String bookstorePendingId;
	public static Object bookstoreSession;
	public static HashMap<String, TreeSet<CampusRole>> buildingsByBldgId = new HashMap<>();
	public static HashMap<String, TreeSet<Section.CampusRole>> buildingsByLocation = new HashMap<>();
	public static HashMap<String, TreeSet> buildingsByTerm = new HashMap<>();
	public static ArrayList<Object> cachedBuildings = new ArrayList<>();
	public static ArrayList<Object> cachedCampuses = new ArrayList<>();
	public static ArrayList<Object> cachedClasses = new ArrayList<>();
	public static ArrayList<Object> cachedDetails = new ArrayList<>();
	public static ArrayList<Object> cachedEvents = new ArrayList<>();
	public static ArrayList<Object> cachedFilters = new ArrayList<>();
	public static ConfigNode cachedInstitutionConfig;
	public static Object cachedInstitutionNames;
	public static ArrayList<Object> cachedLists = new ArrayList<>();
	public static ArrayList<Object> cachedLocations = new ArrayList<>();
	public static Object cachedModule;
	public static ArrayList<Object> cachedSearchResults = new ArrayList<>();
	public static ArrayList<Object> cachedSources = new ArrayList<>();
	public static HashMap<String, ArrayList<FeedResult.Item>> calendarAll = new HashMap<>();
	public static HashMap<String, FeedResult.Item[]> calendarCache = new HashMap<>();
	public static Object calendarHelper;
	public static HashMap<String, ArrayList<FeedResult.Item>> calendarLater = new HashMap<>();
	public static HashMap<String, ArrayList<FeedResult.Item>> calendarNextMonth = new HashMap<>();
	public static HashMap<String, ArrayList<FeedResult.Item>> calendarNextWeek = new HashMap<>();
	public static HashMap<String, ArrayList<FeedResult.Item>> calendarPast = new HashMap<>();
	public static HashMap<String, ArrayList<FeedResult.Item>> calendarThisMonth = new HashMap<>();
	public static HashMap<String, ArrayList<FeedResult.Item>> calendarThisWeek = new HashMap<>();
	public static HashMap<String, ArrayList<FeedResult.Item>> calendarToday = new HashMap<>();
	public static HashMap<String, ArrayList<FeedResult.Item>> calendarTomorrow = new HashMap<>();
	public static ArrayList<Object> calendarUniqueIds = new ArrayList<>();
	public static HashMap<String, ArrayList<FeedResult.Item>> calendarWeekAfterNext = new HashMap<>();
	public static ArrayList<Object> calendars = new ArrayList<>();
	public static ArrayList<Object> campusBuildingCache = new ArrayList<>();
	public static ArrayList<Object> campusCache = new ArrayList<>();
	public static ArrayList<Object> campusCategoryCache = new ArrayList<>();
	public static String campusImageMessage;
	public static ArrayList<Section.CampusRole> campusList = new ArrayList<>();
	public static ArrayList<Loadable> campusListeners = badgeListeners;
	/** Screens waiting for the campus data (told onReady after a module opens); loadables, listeners, pendingScreens, campusListeners and the sidebar host's badgeListeners are this same list. */
	public static ArrayList<Loadable> campusLoadListeners = badgeListeners;
	public static boolean campusMenuDisabled;
	public static ArrayList<String> campusNames = new ArrayList<>();
	public static ArrayList<Section.CampusRole> campusRoles = new ArrayList<>();
	public static ArrayList<Object> campusSearchCache = new ArrayList<>();
	/** The campuses BuildingsTask reads (its campusRoles); locations is this same list too. */
	public static ArrayList<Section.CampusRole> campuses = campusRoles;
	public static HashMap<String, TreeSet<CampusResponse.Campus>> campusesByCollege = new HashMap<>();
	public static HashMap<String, CampusResponse.Campus> campusesByName = new HashMap<>();
	public static CareerInfo careerInfo;
	public static HashMap<String, TreeSet<CareerResponse.Career>> careersByTerm = new HashMap<>();
	public static boolean cartChanged;
	public static ArrayList<Object> cartItems = new ArrayList<>();
	public static boolean cartRefreshPending;
	public static HashMap<String, TreeSet<CatalogIndex.Entry>> catalogEntries = new HashMap<>();
	public static HashMap<String, TreeSet<CatalogItem>> catalogsByTerm = new HashMap<>();
	public static HashMap<String, TreeSet<ClassAttributes.Attribute>> classAttributes = new HashMap<>();
	public static HashMap<String, Object> classCache = new HashMap<>();
	public static HashMap<String, Object> classDetailsCache = new HashMap<>();
	public static ArrayList<ClassInfo.Entry> classList = new ArrayList<>();
	public static ArrayList<EnrollmentClass> classSelection = new ArrayList<>();
	public static ClassRecord.Item classToAdd;
	public static ClassRecord.Item classToRemove;
	public static boolean classesNeedRefresh;
	public static ClassList.ClassItem coReqClass;
	public static boolean collegeSchedulerOpened;
	public static boolean configChanged;
	public static long configVersion;
	public static ClassRecord.Item coreqClassToAdd;
	public static HashMap<String, ApiResponse> courseCache = new HashMap<>();
	public static ArrayList<Object> courseList = new ArrayList<>();
	public static ArrayList<Object> courseUniqueIds = new ArrayList<>();
	public static ConfigNode coursesNode;
	public static Activity currentActivity;
	public static BannerResponse.Banner currentBanner;
	public static String currentBookstoreTerm;
	public static ClassInfo.Entry currentClass;
	public static Campus.Contact currentContact;
	public static CourseList.CourseItem currentCourse;
	public static ApiResponse.Entry currentDiscussion;
	public static Enrollment currentEnrollment;
	public static int currentIndex;
	public static String currentLayout;
	public static ApiResponse.Entry currentPost;
	public static BannerResponse.Banner currentPromotion;
	public static long currentStamp;
	public static Student currentStudent;
	public static ClassSection currentSwapClass;
	public static BannerResponse.Banner currentTerm;
	public static String currentTermId;
	public static long currentTermStartDate;
	public static ApiResponse.Entry currentThread;
	public static ArrayList<Object> dashboardModules = new ArrayList<>();
	public static String defaultCategory;
	public static BannerResponse.Banner defaultTerm;
	public static Object deletedMapNotifications;
	public static HashMap<String, TreeSet<TermDescriptions.Description>> descriptionsByTerm = new HashMap<>();
	public static TreeSet<Section.CampusRole> diningBuildings = allBuildings;
	public static ArrayList<Section.CampusRole> diningHalls = allItems;
	public static ArrayList<Object> diningLocations = new ArrayList<>();
	public static ArrayList<Section.CampusRole> diningMenus = allItems;
	public static Object directoryCache;
	public static ConfigNode directoryNode;
	public static ConfigNode directorySettings;
	public static ArrayList<Object> discussionItems = new ArrayList<>();
	public static HashMap<String, DiscussionItem> discussionItemsCache = new HashMap<>();
	public static String discussionsBaseUrl;
	public static HashMap<String, FeedResult.Item[]> discussionsByCourse = new HashMap<>();
	public static HashMap<String, ApiResponse> discussionsCache = new HashMap<>();
	public static HashMap<String, ArrayList<ApiResponse.Entry>> discussionsForFilter0 = allEvents;
	public static HashMap<String, ArrayList<ApiResponse.Entry>> discussionsForFilter1 = new HashMap<>();
	public static HashMap<String, ArrayList<ApiResponse.Entry>> discussionsForFilter2 = new HashMap<>();
	public static HashMap<String, ArrayList<ApiResponse.Entry>> discussionsForFilter3 = new HashMap<>();
	public static HashMap<String, ArrayList<ApiResponse.Entry>> discussionsForFilter4 = new HashMap<>();
	public static HashMap<String, ArrayList<ApiResponse.Entry>> discussionsForFilter5 = new HashMap<>();
	public static HashMap<String, ArrayList<ApiResponse.Entry>> discussionsForFilter6 = new HashMap<>();
	public static HashMap<String, ArrayList<ApiResponse.Entry>> discussionsForFilter7 = new HashMap<>();
	public static HashMap<String, ArrayList<ApiResponse.Entry>> discussionsForFilter8 = new HashMap<>();
	public static HashMap<String, ArrayList<ApiResponse.Entry>> discussionsForFilter9 = afterNextMonthEvents;
	public static boolean discussionsV2;
	@SuppressWarnings("unchecked")
	public static HashMap<String, ArrayList<ItemResult.Item>> dueAll = (HashMap) assignmentsFilter0;
	@SuppressWarnings("unchecked")
	public static HashMap<String, ItemResult> dueDateCache = (HashMap) discussionItemsCache;
	public static ArrayList<Object> dueDateIds = new ArrayList<>();
	@SuppressWarnings("unchecked")
	public static HashMap<String, ArrayList<ItemResult.Item>> dueLater = (HashMap) assignmentsFilter9;
	@SuppressWarnings("unchecked")
	public static HashMap<String, ArrayList<ItemResult.Item>> dueNextMonth = (HashMap) assignmentsFilter8;
	@SuppressWarnings("unchecked")
	public static HashMap<String, ArrayList<ItemResult.Item>> dueNextWeek = (HashMap) assignmentsFilter5;
	@SuppressWarnings("unchecked")
	public static HashMap<String, ArrayList<ItemResult.Item>> duePast = (HashMap) assignmentsFilter1;
	@SuppressWarnings("unchecked")
	public static HashMap<String, ArrayList<ItemResult.Item>> dueThisMonth = (HashMap) assignmentsFilter7;
	@SuppressWarnings("unchecked")
	public static HashMap<String, ArrayList<ItemResult.Item>> dueThisWeek = (HashMap) assignmentsFilter4;
	@SuppressWarnings("unchecked")
	public static HashMap<String, ArrayList<ItemResult.Item>> dueToday = (HashMap) assignmentsFilter2;
	@SuppressWarnings("unchecked")
	public static HashMap<String, ArrayList<ItemResult.Item>> dueTomorrow = (HashMap) assignmentsFilter3;
	@SuppressWarnings("unchecked")
	public static HashMap<String, ArrayList<ItemResult.Item>> dueWeekAfterNext = (HashMap) assignmentsFilter6;
	public static Hashtable emptyHashtable = new Hashtable();
	public static EnrollmentList.Enrollment enrollRequest;
	public static ArrayList<ClassList.ClassItem> enrolledClasses = new ArrayList<>();
	public static Enrollment enrollment;
	public static ArrayList<Object> enrollmentCart = new ArrayList<>();
	public static boolean enrollmentChanged;
	public static Enrollment enrollmentDetail;
	public static String enrollmentInstitution;
	public static ArrayList<Object> enrollmentItems = new ArrayList<>();
	public static ArrayList<EnrollmentList.Enrollment> enrollmentList = new ArrayList<>();
	public static BannerResponse.Banner enrollmentTerm;
	/** The enrolled classes of the chosen term, as the registration tasks load them (the tablet's My Classes shows them). */
	public static ArrayList<EnrollmentList.Enrollment> enrollments = new ArrayList<>();
	public static HashMap<String, Boolean> expandedGroups = new HashMap<>();
	public static boolean externalLoginInProgress;
	public static List<JsonObject> extraModuleElements = new ArrayList<>();
	public static HashMap<String, ArrayList<Campus.Contact>> facultyUsers = new HashMap<>();
	public static HashMap<String, Map<String, ArrayList<FeedResult.Item>>> feedCache = new HashMap<>();
	public static HashMap<String, FeedResult.Item[]> feedItemsByTitle = new HashMap<>();
	public static Hashtable filteredBookAlerts = new Hashtable();
	public static Object filteredMapNotifications;
	public static boolean forceRefresh;
	public static ArrayList<Object> gradeItems = new ArrayList<>();
	public static HashMap<String, GradeList> gradesCache = new HashMap<>();
	/** The dining places of each building id (buildingsByBldgId). */
	public static HashMap<String, TreeSet<Section.CampusRole>> hallsByBuilding = buildingsByBldgId;
	public static boolean hasPendingTerm;
	public static boolean hideMenu;
	public static boolean hideRefresh;
	public static Object homeModuleCache;
	public static Object homeModuleNameCache;
	public static ChildHost hostContainer;
	public static HostScreen hostScreen;
	public static HashMap<String, Bitmap> iconCache = new HashMap<>();
	public static HashMap<String, Bitmap> imageCache = new HashMap<>();
	public static List<ImageResponse.ImageEntry> imageItems = new ArrayList<>();
	public static String institution;
	public static HashMap<String, Object> instructionModes = new HashMap<>();
	public static IntentHandler intentHandler;
	public static IntentInterceptor intentInterceptor;
	public static IntentRouter intentRouter;
	public static HashMap<String, ArrayList<CalendarEntryList.CalendarEntry>> itemListCache = new HashMap<>();
	public static HashMap<String, ArrayList<CourseListItem>> itemsByCategory = new HashMap<>();
	/** The buildings of each campus location (BuildingsTask's buildingsByLocation). */
	public static HashMap<String, TreeSet<Section.CampusRole>> itemsByLocation = buildingsByLocation;
	public static ClassSection lastActionClass;
	public static ClassSection lastClass;
	public static long lastLoginTime;
	public static Object lastScreen;
	public static String layoutOverride;
	public static HashMap<String, ItemList> listCache = new HashMap<>();
	public static ArrayList<Loadable> listeners = campusLoadListeners;
	public static ArrayList<Loadable> loadables = campusLoadListeners;
	public static Hashtable<String, Module> localIconModules = new Hashtable<>();
	public static ArrayList<Object> locationItems = new ArrayList<>();
	public static ArrayList<Section.CampusRole> locations = campusRoles;
	public static boolean loggedIn;
	public static boolean loggedOut;
	public static SideBarHost mainActivity;
	public static MainScreen mainScreen;
	public static boolean menuDirty;
	public static ArrayList<Object> moduleCache = new ArrayList<>();
	public static ConfigNode moduleConfig;
	public static ArrayList<Object> moduleRecords = new ArrayList<>();
	public static HashMap<String, Module> modules = new HashMap<>();
	public static HashMap<String, Module> modulesByTrack = new HashMap<>();
	public static boolean modulesDirty;
	public static HashMap<String, Campus.Contact> myContacts = new HashMap<>();
	public static Navigator navigator;
	public static boolean needsRestart;
	public static ArrayList<ClassInfo.Entry> newClassList = new ArrayList<>();
	public static boolean newDiscussionsApi;
	public static HashMap<String, ArrayList<ApiResponse.Entry>> nextMonthEvents = discussionsForFilter8;
	public static HashMap<String, ArrayList<ApiResponse.Entry>> nextWeekEvents = discussionsForFilter5;
	public static HashMap<String, ArrayList<Campus.Contact>> nonFacultyUsers = new HashMap<>();
	public static boolean notificationOpened;
	public static boolean notificationSelected;
	public static boolean online;
	public static boolean openedFromBookAlert;
	public static ChildHost parentScreen;
	public static HashMap<String, ArrayList<ApiResponse.Entry>> pastEvents = discussionsForFilter1;
	public static BannerResponse.Banner pendingBanner;
	public static ClassSection pendingClass;
	public static ArrayList<ClassInfo.Entry> pendingClassList = new ArrayList<>();
	public static ArrayList<Object> pendingClasses = new ArrayList<>();
	public static Object pendingCourse;
	public static WebChromeClient.CustomViewCallback pendingCustomViewCallback;
	public static Object pendingData;
	public static Object pendingEnrollment;
	public static Object pendingEventId;
	public static FrameLayout pendingFullscreenView;
	public static Object pendingLaunch;
	public static boolean pendingLogout;
	public static Map.Entry<String, String> pendingModuleLink;
	public static JsonDocument pendingPost;
	public static Object pendingPostParams;
	public static Object pendingRelatedClass;
	public static JsonDocument pendingRequest;
	public static ArrayList<Loadable> pendingScreens = campusLoadListeners;
	public static HashMap<String, Object> pendingSearch = new HashMap<>();
	public static Object pendingSection;
	public static Object pendingSectionA;
	public static Object pendingSectionB;
	public static Object pendingSelection;
	public static ArrayList<Object> pendingSelections = new ArrayList<>();
	public static String pendingTermId;
	public static Object pendingTermLabel;
	public static ArrayList<CourseModel.CourseSection> plannedClasses = new ArrayList<>();
	public static ArrayList<PlanItem> plannedCourses = new ArrayList<>();
	public static ArrayList<PlannerCourse> planner = new ArrayList<>();
	public static BannerResponse.Banner plannerTerm;
	public static boolean postSubmitted;
	public static String primaryCategory;
	public static PushTrackHandler pushHandler;
	public static Object pushedMapNotifications;
	public static boolean readOnly;
	public static boolean refreshDisabled;
	public static boolean refreshMenuHidden;
	public static boolean refreshNeeded;
	public static boolean refreshOnResume;
	public static boolean refreshPending;
	public static boolean refreshedOnResume;
	public static ClassRecord.Item relatedClassToRemove;
	public static boolean reloadRequested;
	public static boolean reloadRequired;
	public static HashMap<String, ApiResponse> responseCache = new HashMap<>();
	public static Object resumeData;
	public static boolean resumePending;
	public static boolean returnedFromLogin;
	public static boolean returningFromScheduler;
	@SuppressWarnings("unchecked")
	public static Map<String, ArrayList<Roster.Contact>> rostersAll = (Map) allUsers;
	@SuppressWarnings("unchecked")
	public static Map<String, ArrayList<Roster.Contact>> rostersStaff = (Map) facultyUsers;
	@SuppressWarnings("unchecked")
	public static Map<String, ArrayList<Roster.Contact>> rostersStudents = (Map) nonFacultyUsers;
	public static BannerResponse.Banner savedTerm;
	public static String scopingField;
	public static JsonDocument searchParameters;
	public static JsonDocument searchRequest;
	public static String searchType;
	public static HashMap<String, Object> sectionData = new HashMap<>();
	public static HashMap<String, CourseList> sectionGradesCache = new HashMap<>();
	public static ArrayList<Object> sectionSelections = new ArrayList<>();
	public static HashMap<String, Object> sectionStates = new HashMap<>();
	public static FeedResult.Item selectedAnnouncement;
	public static AssignmentItem.Entry selectedAssignment;
	public static String selectedBaseUrl;
	public static Section.CampusRole selectedBuilding;
	public static Section.CampusRole selectedCampus;
	public static ClassList.ClassItem selectedClass;
	/** The contact a detail screen shows: a directory contact, an admissions entry or a map location. */
	public static JsonDocument selectedContact;
	public static CourseList.CourseItem selectedCourse;
	public static ApiResponse.Entry selectedDiscussion;
	public static EnrollmentList.Enrollment selectedEnrollment;
	public static Object selectedEnrollmentDetail;
	public static CalendarEntryList.CalendarEntry selectedEvent;
	public static FeedResult.Item selectedFeedItem;
	public static Section.CampusRole selectedHall;
	public static ArrayList<String> selectedIds = new ArrayList<>();
	public static Section.CampusRole selectedImportantNo;
	public static int selectedIndex;
	public static CampusRole selectedItem;
	public static Object selectedListItem;
	public static Section.CampusRole selectedLocation;
	public static Integer selectedNotificationIndex;
	public static int selectedPosition;
	public static ApiResponse.Entry selectedPost;
	public static Section.CampusRole selectedRole;
	public static ClassSection selectedSection;
	public static BannerResponse.Banner selectedTerm;
	public static ApiResponse.Entry selectedThread;
	/** Active while logged in (CommonUtil.initialize sets the same view). */
	public static ActiveSession session = CommonUtil::isLoggedIn;
	public static ArrayList<Object> sessionCache = new ArrayList<>();
	public static ArrayList<Object> sessionData = new ArrayList<>();
	public static UserSession sessionManager;
	public static boolean settingsChanged;
	public static ArrayList<EnrollmentClass> shoppingCart = new ArrayList<>();
	public static ArrayList<CourseClass> shoppingCartClasses = new ArrayList<>();
	public static ArrayList<Object> shoppingCartSelections = new ArrayList<>();
	public static SideBarRouter sideBarRouter;
	public static boolean ssoEnabled;
	public static boolean ssoInProgress;
	public static boolean ssoLoginPending;
	public static boolean ssoPending;
	public static boolean startupPending;
	public static ArrayList<String> subjectOptions = new ArrayList<>();
	public static ArrayList<SubjectResponse.Subject> subjects = new ArrayList<>();
	public static ClassList.ClassItem swapClass;
	public static ArrayList<EnrollmentClass> swapClasses = new ArrayList<>();
	public static ChildHost tabs;
	public static HashMap<String, TreeSet<Attribute>> termAttributes = new HashMap<>();
	public static ArrayList<BannerResponse.Banner> termBanners = new ArrayList<>();
	/** The buildings where each term's courses meet; the tablet courses screen fills them as buildingsByTerm, the same map. */
	public static HashMap<String, TreeSet<Section.CampusRole>> termBuildings = (HashMap) buildingsByTerm;
	public static ArrayList<BannerResponse.Banner> termList = new ArrayList<>();
	public static HashMap<String, BannerResponse.Banner> termMap = new HashMap<>();
	public static ArrayList<BannerResponse.Banner> termOptions = new ArrayList<>();
	public static ArrayList<BannerResponse.Banner> terms = new ArrayList<>();
	/** The registration terms under the name the planner reads them by: the same list. */
	public static ArrayList<BannerResponse.Banner> enrollmentTerms = terms;
	public static HashMap<String, ArrayList<ApiResponse.Entry>> thisMonthEvents = discussionsForFilter7;
	public static HashMap<String, ArrayList<ApiResponse.Entry>> thisWeekEvents = discussionsForFilter4;
	public static boolean threadedDiscussions;
	public static boolean threadedDiscussionsEnabled;
	public static HashMap<String, ArrayList<ApiResponse.Entry>> todayEvents = discussionsForFilter2;
	public static HashMap<String, ArrayList<ApiResponse.Entry>> tomorrowEvents = discussionsForFilter3;
	public static PageTracker tracker;
	public static ArrayList<Object> uniqueIds = new ArrayList<>();
	public static boolean useActionHeader;
	public static boolean useDiscussionsV2;
	public static boolean useKeepAlive;
	@SuppressWarnings("unchecked")
	public static HashMap<String, UserDirectory> userDirectoryCache = (HashMap) listCache;
	public static ConfigNode userInfo;
	public static HashMap<String, FeedResult.Item[]> videoFeedItems = new HashMap<>();
	public static EnrollmentList.Enrollment viewedEnrollment;
	public static Object viewedMapNotifications;
	public static boolean webLoginPending;
	public static HashMap<String, ArrayList<ApiResponse.Entry>> weekAfterNextEvents = discussionsForFilter6;

	private static final String NOTIFICATION_PREFS = "com.dub.app.notification_actions";
	private static final String PENDING_PREFS = "com.dub.app.pending_actions";

	// ---- stored settings (one body, several names) ----

	public static String getValue(String key) {
		return AppCache.getInstance().get(key);
	}

	public static String getSetting(String key) {
		return getValue(key);
	}

	public static String getConfig(String key) {
		return getValue(key);
	}

	public static String getPref(String key) {
		return getValue(key);
	}

	public static String getPreference(String key) {
		return getValue(key);
	}

	public static String readResource(String key) {
		return getValue(key);
	}

	public static void setValue(String key, String value) {
		if (value == null) {
			AppCache.getInstance().remove(key);
		} else {
			AppCache.getInstance().put(key, value);
		}
	}

	public static void putValue(String key, String value) {
		setValue(key, value);
	}

	public static void putSetting(String key, String value) {
		setValue(key, value);
	}

	public static void putSetting(Context context, String key, String value) {
		setValue(key, value);
	}

	public static void setProperty(String key, String value) {
		setValue(key, value);
	}

	public static void setPreference(String key, String value) {
		setValue(key, value);
	}

	public static void setPref(String key, String value) {
		setValue(key, value);
	}

	public static void setPref(Context context, String key, String value) {
		setValue(key, value);
	}

	public static void savePreference(Context context, String key, String value) {
		setValue(key, value);
	}

	public static void saveSetting(Context context, String key, String value) {
		setValue(key, value);
	}

	public static void setStringPref(Context context, String key, String value) {
		setValue(key, value);
	}

	public static void removeValue(Context context, String key) {
		AppCache.getInstance().remove(key);
	}

	// ---- notification read/unread/deleted record ----

	/**
	 * Records what the user did with the given notifications of one category: READ and UNREAD
	 * are kept per id (the read cache), DELETE removes the id's record and marks it deleted.
	 */
	public static void recordNotification(Context context, String category, NotificationAction action, String... ids) {
		if (ids == null) {
			return;
		}
		SharedPreferences.Editor editor = prefs(context, NOTIFICATION_PREFS).edit();
		for (String id : ids) {
			if (id == null) {
				continue;
			}
			editor.putString(id, action.name());
			editor.putLong(id + ".time", System.currentTimeMillis());
		}
		editor.apply();
		if (com.app.config.tracking.EventTracker.notificationsEvent.equals(category)) {
			sendNotificationStatus(action, ids);
		}
	}

	/**
	 * Tells the push server what the user did with alerts (the notifications module's "pushregisterurl"
	 * with "push/register" turned to "alerts/status"): a POST of {trackingId, action, ids (comma)}.
	 */
	private static void sendNotificationStatus(NotificationAction action, String... ids) {
		String url = com.app.notifications.NotificationsModule.getPushRegisterUrl();
		if (url == null || !url.contains("push/register")) {
			return;
		}
		StringBuilder joined = new StringBuilder();
		for (String id : ids) {
			if (id != null && id.length() > 0) {
				joined.append(joined.length() == 0 ? "" : ",").append(id);
			}
		}
		Hashtable<String, String> params = new Hashtable<>();
		params.put("trackingId", CommonUtil.getTrackingId());
		params.put("action", action.name());
		params.put("ids", joined.toString());
		final com.c.a.model.HttpRequest request = new com.c.a.model.HttpRequest(url.substring(0, url.indexOf("push/register")) + "alerts/status");
		request.setPayload(new JsonDocument(params));
		AppExecutors.getExecutor().execute(() -> NetworkClient.send(request, 30000));
	}

	public static void recordEvent(Context context, String category, NotificationAction action, String... ids) {
		recordNotification(context, category, action, ids);
	}

	public static void updateNotifications(Context context, String category, NotificationAction action, String... ids) {
		recordNotification(context, category, action, ids);
	}

	public static void updateNotificationStatus(Context context, String category, NotificationAction action, String... ids) {
		recordNotification(context, category, action, ids);
	}

	public static void setNotificationAction(Context context, String category, NotificationAction action, String... ids) {
		recordNotification(context, category, action, ids);
	}

	public static void logNotificationAction(Context context, String category, NotificationAction action, String... ids) {
		recordNotification(context, category, action, ids);
	}

	public static void markRead(Context context, String category, NotificationAction action, String... ids) {
		recordNotification(context, category, action, ids);
	}

	public static void performNotificationAction(Context context, String category, NotificationAction action, String... ids) {
		recordNotification(context, category, action, ids);
	}

	public static void sendNotification(Context context, String category, NotificationAction action, String... ids) {
		recordNotification(context, category, action, ids);
	}

	/** The notifications the user has read: each id mapped to itself; unread and deleted ids are left out. */
	public static Map<String, String> getReadCache(Context context) {
		Map<String, String> read = new HashMap<>();
		for (Map.Entry<String, ?> e : prefs(context, NOTIFICATION_PREFS).getAll().entrySet()) {
			if (NotificationAction.READ.name().equals(e.getValue())) {
				read.put(e.getKey(), e.getKey());
			}
		}
		return read;
	}

	public static Map<String, String> getReadMap(Context context) {
		return getReadCache(context);
	}

	public static Map<String, String> getReadNotifications(Context context) {
		return getReadCache(context);
	}

	/** The notifications the user deleted: each id mapped to itself (the alerts task leaves them out). */
	public static Map<String, String> getCache(Context context) {
		Map<String, String> deleted = new HashMap<>();
		for (Map.Entry<String, ?> e : prefs(context, NOTIFICATION_PREFS).getAll().entrySet()) {
			if (NotificationAction.DELETE.name().equals(e.getValue())) {
				deleted.put(e.getKey(), e.getKey());
			}
		}
		return deleted;
	}

	public static Map<String, String> getSelections(Context context) {
		return getReadCache(context);
	}

	public static Map<String, String> getActionLabels(Context context) {
		return getReadCache(context);
	}

	public static Map<String, String> getCourseTitles(Context context) {
		return getReadCache(context);
	}

	/** When the last action on the notification was recorded (epoch milliseconds as text), or null. */
	public static String getActionTime(String id) {
		SharedPreferences p = prefs(null, NOTIFICATION_PREFS);
		return id != null && p.contains(id + ".time") ? String.valueOf(p.getLong(id + ".time", 0L)) : null;
	}

	private static Map<String, String> pendingActions;

	/**
	 * The pushed notification keys still to act on, loaded once from storage; ActivityHelper.savePushKeys
	 * stores the map again after a change.
	 */
	public static synchronized Map<String, String> getPendingActions(Context context) {
		if (pendingActions == null) {
			pendingActions = new HashMap<>();
			for (Map.Entry<String, ?> e : prefs(context, PENDING_PREFS).getAll().entrySet()) {
				pendingActions.put(e.getKey(), String.valueOf(e.getValue()));
			}
		}
		return pendingActions;
	}

	public static Map<String, String> getPushKeys(Context context) {
		return getPendingActions(context);
	}

	// ---- cache helpers ----

	/** Drops everything cached for one course section. */
	public static void clearSection(String sectionId) {
		if (sectionId == null) {
			return;
		}
		for (int i = 0; i <= 9; i++) {
			announcementFilter(i).remove(sectionId);
			assignmentFilter(i).remove(sectionId);
		}
		gradesCache.remove(sectionId);
		discussionsCache.remove(sectionId);
		// the lists the buckets are made from, so the next load fetches and sorts them again
		agendaCache.remove(sectionId);
		dueDateCache.remove(sectionId);
	}

	private static Map<String, ?> announcementFilter(int i) {
		switch (i) {
			case 0: return announcementsFilter0;
			case 1: return announcementsFilter1;
			case 2: return announcementsFilter2;
			case 3: return announcementsFilter3;
			case 4: return announcementsFilter4;
			case 5: return announcementsFilter5;
			case 6: return announcementsFilter6;
			case 7: return announcementsFilter7;
			case 8: return announcementsFilter8;
			default: return announcementsFilter9;
		}
	}

	private static Map<String, ?> assignmentFilter(int i) {
		switch (i) {
			case 0: return assignmentsFilter0;
			case 1: return assignmentsFilter1;
			case 2: return assignmentsFilter2;
			case 3: return assignmentsFilter3;
			case 4: return assignmentsFilter4;
			case 5: return assignmentsFilter5;
			case 6: return assignmentsFilter6;
			case 7: return assignmentsFilter7;
			case 8: return assignmentsFilter8;
			default: return assignmentsFilter9;
		}
	}

	private static SharedPreferences prefs(Context context, String name) {
		Context c = context != null ? context : Main.getAppContext();
		return c.getSharedPreferences(name, Context.MODE_PRIVATE);
	}
}
