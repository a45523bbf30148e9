// Stand-in for the vendor SDK's logger (outside code, not served by any registry): only the member the
// app calls; it hands on to com.c.a.util.AppUtils, the SDK's one logging body.
package com.platform.core.util;

import com.c.a.util.AppUtils;

public class Logger {

	public static void logError(String message) {
		AppUtils.logError(message);
	}
}
