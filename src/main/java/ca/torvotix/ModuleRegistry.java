package ca.torvotix;

import ca.torvotix.naitmobileprod.model.OrientationKeys;

import com.core.app.modules.AdmissionsKeys;
import com.core.app.modules.DiningKeys;
import com.core.app.modules.DirectoryKeys;
import com.core.app.modules.ImagesKeys;
import com.core.app.modules.ImportantNumbersKeys;
import com.core.app.modules.WalletKeys;

/**
 * The campus config as the home module list reads it: the holders of {@link AppState2}, plus a view
 * for each module that has no holder of its own (read from the config by its module key).
 */
public class ModuleRegistry extends AppState2 {

	public static final Node ProfileHolder = profileHolder;
	public static final Node aboutHolder = infoHolder;
	public static final Node accountHolder = new Node(() -> login == null ? null : login.getConfig());
	public static final Node bursarHolder = new Node(() -> bursar == null ? null : bursar.getConfig());
	public static final Node chatHolder = new Node(() -> chat == null ? null : chat.getConfig());
	public static final Node coursesHolder = new Node(() -> courses == null ? null : courses.getConfig());
	public static final Node feedbackHolder = new Node(() -> feedback == null ? null : feedback.getConfig());
	public static final Node dashboardHolder = dashboardConfig;
	public static final Node eventsHolder = eventsConfig;
	public static final Node newsHolder = newsConfig;
	public static final Node notificationsHolder = notificationConfig;
	public static final Node sportsHolder = sportsConfig;
	public static final Node videosHolder = videosConfig;

	public static final Node admissionsHolder = new Node(() -> rootChild(AdmissionsKeys.moduleKey));
	public static final Node datatelHolder = new Node(() -> rootChild(DirectoryKeys.moduleKey));
	public static final Node diningHolder = new Node(() -> rootChild(DiningKeys.moduleKey));
	public static final Node imagesHolder = new Node(() -> rootChild(ImagesKeys.moduleKey));
	public static final Node importantNumbersHolder = new Node(() -> rootChild(ImportantNumbersKeys.moduleKey));
	public static final Node orientationHolder = new Node(() -> rootChild(OrientationKeys.moduleKey));
	public static final Node walletHolder = new Node(() -> rootChild(WalletKeys.moduleKey));

	/** The web modules whose page is loaded anew each time it opens. */
	public static final String[] refreshModuleIds = ModuleIds.needsRefresh;
}
