package ca.torvotix.naitmobileprod.ui;

import ca.torvotix.AppState2;

import com.c.a.model.ConfigNode;
import com.platform.core.util.StringUtils;

/**
 * The campus map as a web page, for builds whose USE_CUSTOM_MAPS_MODULE is "CM_MAPS_ENABLE": the
 * maps module's "url".
 */
public class CustomScreen extends WebScreen {

	@Override
	protected String getUrl() {
		String url = super.getUrl();
		ConfigNode maps = AppState2.buildingsConfigHolder.get();
		if (StringUtils.isBlank(url) && maps != null) {
			url = maps.getValue("url");
		}
		return url;
	}
}
