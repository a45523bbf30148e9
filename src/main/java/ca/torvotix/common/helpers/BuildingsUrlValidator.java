/*
 * Decides whether the buildings configuration holds a usable web address. hasValidBuildingsUrl
 * reads the "buildingsUrl" value from the shared buildings config and passes it to isValidUrl,
 * which requires the whole string to match an http or https pattern.
 */
package ca.torvotix.common.helpers;

import ca.torvotix.AppState2;
import com.platform.core.util.StringUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BuildingsUrlValidator {

	public static boolean hasValidBuildingsUrl() {
		if (AppState2.BuildingsConfigHolder.getConfig() != null) {
			String buildingsUrl = AppState2.BuildingsConfigHolder.getConfig().getValue("buildingsUrl");
			boolean isUrlValid = !StringUtils.isEmpty(buildingsUrl) && isValidUrl(buildingsUrl);
			if (isUrlValid) {
				return true;
			}
		}
		return false;
	}

	public static boolean isValidUrl(String urlString) {
		if (StringUtils.isEmpty(urlString)) {
			return false;
		}
		String URL_PATTERN =
			"\\b(https?|http)://[-a-zA-Z0-9+&@#/%?=~_|!:,.;]*[-a-zA-Z0-9+&@#/%=~_|]";
		Pattern pattern = Pattern.compile(URL_PATTERN, Pattern.CASE_INSENSITIVE);
		Matcher matcher = pattern.matcher(urlString);
		return matcher.matches();
	}
}
