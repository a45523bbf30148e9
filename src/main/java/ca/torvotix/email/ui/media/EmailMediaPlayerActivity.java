/*
 * Plays a video file in a VideoView and anchors a MediaController to it for the standard controls.
 */
package ca.torvotix.email.ui.media;

import android.net.Uri;
import android.view.View;
import android.widget.MediaController;
import android.widget.VideoView;

import java.io.File;

/** Plays a video attachment with the standard media controls. */
public class EmailMediaPlayerActivity extends AttachmentViewerActivity {
	@Override
	View createContentView(File file) {
		VideoView video = new VideoView(this);
		MediaController controls = new MediaController(this);
		controls.setAnchorView(video);
		video.setMediaController(controls);
		video.setVideoURI(Uri.fromFile(file));
		// setVideoURI prepares the video in the background, so playback waits for this callback.
		video.setOnPreparedListener(player -> video.start());
		return video;
	}
}
