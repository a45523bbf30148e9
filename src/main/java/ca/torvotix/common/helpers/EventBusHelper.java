/*
 * Wraps registration on the default EventBus so that a repeated register, or an unregister of a
 * subscriber that is not registered, is skipped.
 */
package ca.torvotix.common.helpers;

import org.greenrobot.eventbus.EventBus;

public class EventBusHelper {
	public static void registerSafely(Object subscriber) {
		if (!EventBus.getDefault().isRegistered(subscriber)) {
			EventBus.getDefault().register(subscriber);
		}
	}

	public static void unregisterSafely(Object subscriber) {
		if (EventBus.getDefault().isRegistered(subscriber)) {
			EventBus.getDefault().unregister(subscriber);
		}
	}
}
