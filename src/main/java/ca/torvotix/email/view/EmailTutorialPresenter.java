package ca.torvotix.email.view;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import ca.torvotix.CommonUtil;
import ca.torvotix.naitmobileprod.R;

import com.platform.core.data.cache.AppCache;

/**
 * The one-time tips over the email list (swipe a message to reply or mute its sender, the button
 * for selecting and filtering). It shows while the list is visible until the user taps it or
 * presses back; a detail screen pauses it.
 */
public class EmailTutorialPresenter {

	public interface TutorialListener {
		void onTutorialStart();

		void onTutorialEnd();
	}

	private static final String SEEN_KEY = "com.dublabs.email.tutorial";

	private final Fragment fragment;
	private final TutorialListener listener;
	private View overlay;
	private boolean paused;
	// Started and not yet ended; stays set while paused or hidden.
	private boolean active;

	public EmailTutorialPresenter(Fragment fragment, TutorialListener listener) {
		this.fragment = fragment;
		this.listener = listener;
	}

	public void show() {
		if (paused || overlay != null || isSeen()) {
			return;
		}
		FragmentActivity activity = fragment.getActivity();
		if (activity == null || activity.isFinishing()) {
			return;
		}
		View content = activity.findViewById(android.R.id.content);
		if (!(content instanceof ViewGroup)) {
			return;
		}
		TextView text = new TextView(activity);
		text.setText(R.string.email_tutorial_text);
		text.setGravity(Gravity.CENTER);
		int pad = (int) (24 * activity.getResources().getDisplayMetrics().density);
		text.setPadding(pad, pad, pad, pad);
		text.setTextColor(ContextCompat.getColor(activity, android.R.color.white));
		text.setBackgroundColor(0xCC000000);
		text.setClickable(true);
		text.setOnClickListener(v -> onBackPressed());
		overlay = text;
		((ViewGroup) content).addView(overlay, new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		if (!active) {
			active = true;
			listener.onTutorialStart();
		}
	}

	public void hide() {
		removeOverlay();
	}

	public void pause() {
		paused = true;
		removeOverlay();
	}

	public void resume() {
		paused = false;
		show();
	}

	/** Ends the tutorial for good. */
	public void onBackPressed() {
		AppCache.getInstance().put(CommonUtil.prefKey(SEEN_KEY), "true");
		removeOverlay();
		if (active) {
			active = false;
			listener.onTutorialEnd();
		}
	}

	private boolean isSeen() {
		return "true".equals(AppCache.getInstance().get(CommonUtil.prefKey(SEEN_KEY)));
	}

	private void removeOverlay() {
		if (overlay != null && overlay.getParent() instanceof ViewGroup) {
			((ViewGroup) overlay.getParent()).removeView(overlay);
		}
		overlay = null;
	}
}
