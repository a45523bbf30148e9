package ca.torvotix.email;

import ca.torvotix.common.interfaces.ItemView;

/**
 * What an email screen asks of the screen or fragment hosting it: the tab item that shows the
 * email badge, and a report that the current step ended (a prompt answered, a sign-in flow closed,
 * an account or message changed) so the host can show what comes next. The hosts name these two
 * members differently, so each name hands on to the next one a host may override: captureViews and
 * getItemView to getHostState, then getHost; setChanged to onAccountChanged, then (with
 * setPromptVisible) onFlowClosed, then onSelectionModeChanged.
 */
public interface EmailHost {
	/**
	 * The tablet screen's name for getHostState (it returns itself). In a fragment host this is the
	 * Fragment's own getHost, the activity.
	 */
	default Object getHost() {
		return null;
	}

	default void onSelectionModeChanged(boolean changed) {
	}

	default ItemView getHostState() {
		Object host = getHost();
		return host instanceof ItemView ? (ItemView) host : null;
	}

	default void onFlowClosed(boolean changed) {
		onSelectionModeChanged(changed);
	}

	default ItemView getItemView() {
		return getHostState();
	}

	default ItemView captureViews() {
		return getHostState();
	}

	default void setPromptVisible(boolean visible) {
		onFlowClosed(false);
	}

	default void setChanged(boolean changed) {
		onAccountChanged(changed);
	}

	default void onAccountChanged(boolean changed) {
		onFlowClosed(changed);
	}
}
