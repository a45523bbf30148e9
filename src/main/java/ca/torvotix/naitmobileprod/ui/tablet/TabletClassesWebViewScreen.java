package ca.torvotix.naitmobileprod.ui.tablet;

import ca.torvotix.naitmobileprod.ui.WebScreen;

/**
 * The College Scheduler page the tablet registration screens open for a tapped class: the page at
 * "com.dub.app.web_url" under the class title ("com.dub.app.banner_title"). The tapped class is
 * left in AppState by the opener. Loading and navigation are WebScreen's.
 */
public class TabletClassesWebViewScreen extends WebScreen {
}
