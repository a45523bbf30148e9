package ca.torvotix.ui;

/**
 * The host of the course fragments (lists, threads, replies). The fragments report under several
 * names; each name hands on to the one the host screens implement, and a host reacts only to the
 * calls it cares about. The int arguments are the course tab (2 announcements, 3 assignments,
 * 4 discussions) or a position.
 */
public interface CourseScreenListener {

	default void onItemSelected(Object item, int position) {
	}

	default void showDetail(Object item, int tab) {
		onItemSelected(item, tab);
	}

	default void showCourse(Object item, int position) {
		onItemSelected(item, position);
	}

	default void showDetailPane(Object item, int tab) {
		showDetail(item, tab);
	}

	default void refreshDetail(Object item, int tab) {
		showDetail(item, tab);
	}

	default void openPostScreen(Object item, int action) {
	}

	default void onLoadingChanged(boolean loading) {
	}

	default void setRefreshing(boolean refreshing) {
		onLoadingChanged(refreshing);
	}

	default void showProgress(boolean show, int tab) {
		setRefreshing(show);
	}

	default void setTabEnabled(boolean enabled, int tab) {
	}

	default void setReplyEnabled(boolean enabled, int tab) {
		setTabEnabled(enabled, tab);
	}

	default void setFilter(int filterIndex) {
	}

	default void onFilterChanged(int filterIndex) {
		setFilter(filterIndex);
	}

	default void onContentUpdated() {
	}

	default void onDataLoaded() {
		onContentUpdated();
	}

	default void onDataRefreshed() {
		onContentUpdated();
	}

	default void onThreadUpdated() {
		onContentUpdated();
	}

	default void onPositionSelected(int position) {
	}

	default void onErrorCode(int code) {
	}

	default void showOffline() {
	}

	default void onAction(int actionId) {
	}

	default void onPageAction(int actionId) {
	}

	default void showScreen(int screenId) {
		onPageAction(screenId);
	}

	default void onReloadRequested() {
	}

	default void onRefresh() {
		onReloadRequested();
	}

	default void onBack() {
	}

	default void onVisibilityChanged(boolean visible) {
	}

	default void requestLogin() {
	}

	default void promptLogin() {
		requestLogin();
	}
}
