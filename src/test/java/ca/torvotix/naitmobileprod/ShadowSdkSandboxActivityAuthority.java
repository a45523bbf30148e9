package ca.torvotix.naitmobileprod;

import android.content.Context;
import android.content.Intent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The framework asks, for each activity it launches itself (as LocalActivityManager does for the screens
 * the sidebar and feed hosts embed), whether it belongs to an SDK sandbox; Robolectric's package manager
 * can't answer. No activity of this app does.
 */
@Implements(className = "android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority", isInAndroidSdk = false)
public class ShadowSdkSandboxActivityAuthority {

	@Implementation
	protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
		return false;
	}
}
