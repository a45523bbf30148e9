package ca.torvotix.naitmobileprod.ui;

import ca.torvotix.AppState2;
import ca.torvotix.naitmobileprod.R;

import com.c.a.model.ConfigNode;

/**
 * The news module: the feeds listed under the news config's "Items", one tab each.
 */
public class NewsScreen extends RssFeedScreen {

	@Override
	protected ConfigNode getFeedConfig() {
		return AppState2.newsConfig.getConfig();
	}

	@Override
	protected String getDefaultTitle() {
		return getString(R.string.news);
	}
}
