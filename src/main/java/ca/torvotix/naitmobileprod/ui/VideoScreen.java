/*
 * Shows a fullscreen view handed over through AppState.pendingFullscreenView, together with its
 * WebChromeClient callback, and finishes at once if none is pending. Both pending fields are
 * cleared after use, so each view is shown once. Media controls are attached to a VideoView child.
 * On destroy it stops playback and tells the callback the view is hidden, and leaving the
 * foreground finishes the activity.
 */
package ca.torvotix.naitmobileprod.ui;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.widget.FrameLayout;
import android.widget.MediaController;
import android.widget.VideoView;

import ca.torvotix.AppState;
import ca.torvotix.naitmobileprod.R;

public class VideoScreen extends AbstractScreen {

	private VideoView videoView; 
	private WebChromeClient.CustomViewCallback customViewCallback;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (AppState.pendingFullscreenView != null) {
			
			AppState.pendingFullscreenView.setVisibility(View.VISIBLE);
			setContentView(AppState.pendingFullscreenView);
			this.customViewCallback = AppState.pendingCustomViewCallback;
			
			if (AppState.pendingFullscreenView instanceof FrameLayout) {

				FrameLayout videoPanel = (FrameLayout) AppState.pendingFullscreenView;
				
				// Scans only direct children and stops at the first VideoView found.
				for (int i = 0;i < videoPanel.getChildCount(); i++) {
					View view = videoPanel.getChildAt(i);
					
					if (view instanceof VideoView) {
						videoView = (VideoView) view;
						videoView.setId(R.id.PHONE);
						MediaController mediaController = new MediaController(this);  
						mediaController.setAnchorView(videoView);  
						videoView.setMediaController(mediaController);
						break;
					}
				}
			}

			// Cleared so that a later launch with nothing new pending finishes immediately.
			AppState.pendingFullscreenView = null;
			AppState.pendingCustomViewCallback = null;
		}
		else {
			this.finish();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// Errors from stopping playback or from the callback are ignored; the callback is cleared
		// so it is invoked only once.
		if (this.customViewCallback != null) {

			try {
				
				if (this.videoView != null) {
					this.videoView.stopPlayback();
				}
				this.customViewCallback.onCustomViewHidden();
			}
			catch (Exception e) {
				;
			}
			this.customViewCallback = null;
		}
		
	}

	@Override
    protected void onStop() {
        super.onStop();  

        // Finishes when stopped, so the screen never stays in the back stack.
        if (!this.isFinishing())
        	this.finish();

    }
}
