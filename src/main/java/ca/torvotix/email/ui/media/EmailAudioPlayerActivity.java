/*
 * Plays an audio file with one MediaPlayer that belongs to the activity, under a view with the
 * activity title and a single toggle button. createContentView creates the player, starts it and
 * wires the button, and onDestroy releases it. The button label follows the player state: "pause"
 * while playing, "play" when paused, finished or broken.
 */
package ca.torvotix.email.ui.media;

import android.media.MediaPlayer;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import ca.torvotix.naitmobileprod.R;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import java.io.File;

/** Plays an audio attachment, with one button to pause and play again. */
public class EmailAudioPlayerActivity extends AttachmentViewerActivity {
	private MediaPlayer player;

	@Override
	View createContentView(File file) {
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		TextView name = new TextView(this);
		name.setText(getTitle());
		layout.addView(name);
		final Button button = new Button(this);
		layout.addView(button);
		// A new player is made on each call. onDestroy is the only place that frees it.
		player = new MediaPlayer();
		try {
			player.setDataSource(file.getPath());
			// prepare() blocks until the file can play. Any failure in these three calls lands in
			// the catch.
			player.prepare();
			player.start();
			button.setText(R.string.pause);
		} catch (Exception e) {
			ThrowableExtension.printStackTrace(e);
			// Disabling the button keeps its toggle from calling start() on a player that never
			// got ready.
			button.setEnabled(false);
			button.setText(R.string.play);
		}
		// After playback ends, isPlaying() is false, so the next tap goes to start() and plays
		// again.
		player.setOnCompletionListener(mp -> button.setText(R.string.play));
		button.setOnClickListener(v -> {
			if (player.isPlaying()) {
				player.pause();
				button.setText(R.string.play);
			} else {
				player.start();
				button.setText(R.string.pause);
			}
		});
		return layout;
	}

	@Override
	protected void onDestroy() {
		// This null check also covers a destroy that comes before createContentView ever ran.
		if (player != null) {
			player.release();
			player = null;
		}
		super.onDestroy();
	}
}
