// Stand-in for the vendor SDK's module-key constants (outside code, not served by any registry): only the
// members the app calls. Module keys are the tracker names (FilterLoader passes
// EventTracker.eventsListEvent where TabVisibilityStore expects ModuleKey.eventsListEvent), so each
// constant is the EventTracker one.
package com.platform.core.constants;

import com.app.config.tracking.EventTracker;

public class ModuleKey {

	public static final String eventsListEvent = EventTracker.eventsListEvent;
	public static final String newsListEvent = EventTracker.newsListEvent;
	public static final String sportsListEvent = EventTracker.sportsListEvent;
	public static final String videoListEvent = EventTracker.videoListEvent;
	public static final String rssFeedListEvent = EventTracker.rssFeedListEvent;
	public static final String notificationsEvent = EventTracker.notificationsEvent;
	// The About (info) entry: kept out of the tab list, as ModuleManager keeps it out of the merged
	// module list and ModuleListProvider hides it.
	public static final String excludedEvent = EventTracker.infoEvent;
}
