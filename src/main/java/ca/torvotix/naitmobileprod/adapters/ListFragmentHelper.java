package ca.torvotix.naitmobileprod.adapters;

import android.support.v4.app.Fragment;

/**
 * Whether a course list fragment may update its host.
 */
public class ListFragmentHelper {

	private ListFragmentHelper() {
	}

	/** True while the fragment is attached and showing. */
	public static boolean isActive(Fragment fragment) {
		return AdapterUtils.isAttached(fragment) && fragment.isVisible();
	}
}
