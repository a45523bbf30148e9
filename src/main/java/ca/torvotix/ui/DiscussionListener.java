package ca.torvotix.ui;

/**
 * A view of a course's discussions that its host asks to load or refresh.
 */
public interface DiscussionListener {

	void loadDiscussions(String url, String sectionId, boolean useCache, boolean forceRefresh);

	void refreshDiscussions();
}
