// Stand-in for the vendor SDK's application-context holder (outside code, not served by any registry).
package com.c.a.util;

import android.content.Context;

public class AppContext {

	/** The application context, set by the Application at start. */
	public static Context appContext;
}
