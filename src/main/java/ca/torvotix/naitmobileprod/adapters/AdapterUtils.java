package ca.torvotix.naitmobileprod.adapters;

import android.support.v4.app.Fragment;

/**
 * Checks shared by the course list fragments.
 */
public class AdapterUtils {

	private AdapterUtils() {
	}

	/** True while the fragment is added to a live activity. */
	public static boolean isAttached(Fragment fragment) {
		return fragment != null && fragment.isAdded() && fragment.getActivity() != null && !fragment.getActivity().isFinishing();
	}
}
