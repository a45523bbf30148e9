package ca.torvotix.naitmobileprod.ui;

import ca.torvotix.AppState2;
import ca.torvotix.naitmobileprod.R;

import com.c.a.model.ConfigNode;

/**
 * The videos module: the video feeds listed under the videos config's "Items", one tab each. A
 * row opens the video's link in WebScreenNew.
 */
public class VideosNewsScreen extends RssFeedScreen {

	@Override
	protected ConfigNode getFeedConfig() {
		return AppState2.videosConfig.getConfig();
	}

	@Override
	protected String getDefaultTitle() {
		return getString(R.string.videos);
	}
}
