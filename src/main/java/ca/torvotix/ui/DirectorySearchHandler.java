package ca.torvotix.ui;

/**
 * A directory list that runs the searches its host screen starts.
 */
public interface DirectorySearchHandler {

	void startSearch(String type, String query, String scope, int pageNo, boolean repaint);
}
