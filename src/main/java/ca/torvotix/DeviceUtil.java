package ca.torvotix;

import android.content.Context;
import android.content.Intent;

/**
 * Phone or tablet, and on tablets the screens shown over the split view as modals: the shared
 * instance counts the modals open, so the host knows when its panes are covered.
 */
public class DeviceUtil {

	/** Intent extra that marks a screen opened as a modal over the tablet panes. */
	public static final String EXTRA_MODAL = "com.dub.app.modal";

	private static final DeviceUtil INSTANCE = new DeviceUtil();

	private int openModals;

	public static DeviceUtil getInstance() {
		return INSTANCE;
	}

	/** The shared instance, whose start and stop mark a screen opened over the split view. */
	public static DeviceUtil getSplitHelper() {
		return INSTANCE;
	}

	/** A tablet: the smallest screen width is at least 600dp. */
	public static boolean isTablet(Context context) {
		return context != null && context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
	}

	public static boolean isAvailable(Context context) {
		return isTablet(context);
	}

	public static boolean isEnabled(Context context) {
		return isTablet(context);
	}

	/** Tablets start in their own layout, whatever the config's design layout. */
	public static boolean shouldUseDeviceStart(Context context) {
		return isTablet(context);
	}

	/** Whether the screen was opened as a modal. */
	public static boolean isModal(Intent intent) {
		return intent != null && intent.getBooleanExtra(EXTRA_MODAL, false);
	}

	public static boolean isTabletModal(Intent intent) {
		return isModal(intent);
	}

	public static boolean isTabletLaunch(Intent intent) {
		return isModal(intent);
	}

	public static boolean isRequested(Intent intent) {
		return isModal(intent);
	}

	/** Whether the screen runs inside a host's content area (opened through the side bar). */
	public static boolean isEmbedded(Intent intent) {
		return intent != null && intent.getBooleanExtra("routeViaSideBar", false);
	}

	public synchronized void onModalOpened() {
		openModals++;
	}

	public synchronized void onModalClosed() {
		if (openModals > 0) {
			openModals--;
		}
	}

	public void pushModal() {
		onModalOpened();
	}

	public void popModal() {
		onModalClosed();
	}

	public void startSession() {
		onModalOpened();
	}

	public void endSession() {
		onModalClosed();
	}

	public void start() {
		onModalOpened();
	}

	public void stop() {
		onModalClosed();
	}

	public void dismissModal() {
		onModalClosed();
	}

	/** Forgets the open modals (when the app's state is reset). */
	public synchronized void clearState() {
		openModals = 0;
	}
}
