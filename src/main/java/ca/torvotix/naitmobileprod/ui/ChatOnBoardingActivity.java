/*
 * Builds the chat intro screen in code: a skip button, a message and a start button. onClick tells
 * the two buttons apart by comparing with skipButton. Start passes the ONBOARDING flag to the
 * profile step. The back key does nothing when key_no_back_button is set.
 */
package ca.torvotix.naitmobileprod.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import ca.torvotix.naitmobileprod.Main;
import ca.torvotix.naitmobileprod.R;

/**
 * The chat step of the first-run flow: introduces chat. "Start chatting" goes on to the chat
 * profile step; the header button (its label from "com.dub.app.banner_button_label") skips chat.
 */
public class ChatOnBoardingActivity extends android.app.Activity implements View.OnClickListener {

	private Button skipButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		// Converts 24 dp to pixels. At density 2.0 this is 48 px on every side.
		int padding = (int) (24 * getResources().getDisplayMetrics().density);
		layout.setPadding(padding, padding, padding, padding);
		skipButton = new Button(this);
		String label = getIntent().getStringExtra("com.dub.app.banner_button_label");
		skipButton.setText(label == null ? getString(R.string.skip) : label);
		skipButton.setOnClickListener(this);
		layout.addView(skipButton);
		TextView message = new TextView(this);
		message.setText(R.string.chat_onboarding_msg);
		layout.addView(message);
		Button startButton = new Button(this);
		startButton.setText(R.string.chat_onboarding_start);
		startButton.setOnClickListener(this);
		layout.addView(startButton);
		setContentView(layout);
	}

	@Override
	public void onClick(View view) {
		// Only the two buttons have this listener, so any other view here is the start button.
		if (view == skipButton) {
			Main.getOnboardingManager().markChatSkipped();
			Main.getOnboardingManager().startOnboarding(this);
		} else {
			Intent intent = new Intent(this, ChatOnBoardingProfileActivity.class);
			// Passes the flag on unchanged and defaults to false when it is absent.
			intent.putExtra("ONBOARDING", getIntent().getBooleanExtra("ONBOARDING", false));
			startActivity(intent);
			// Finishing keeps this intro out of the back stack behind the profile step.
			finish();
		}
	}

	@Override
	public void onBackPressed() {
		// With the extra set, back is ignored and the user must pick one of the buttons.
		if (!getIntent().getBooleanExtra("key_no_back_button", false)) {
			super.onBackPressed();
		}
	}
}
