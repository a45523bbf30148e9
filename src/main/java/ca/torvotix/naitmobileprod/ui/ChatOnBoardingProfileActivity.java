package ca.torvotix.naitmobileprod.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import ca.torvotix.naitmobileprod.Main;
import ca.torvotix.naitmobileprod.R;

import ca.torvotix.common.helpers.EncryptedPrefs;

/**
 * The chat profile step of the first-run flow: shows the name (the login name) others see in chat;
 * "Done" completes the chat step and the flow goes on.
 */
public class ChatOnBoardingProfileActivity extends android.app.Activity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		int padding = (int) (24 * getResources().getDisplayMetrics().density);
		layout.setPadding(padding, padding, padding, padding);
		TextView message = new TextView(this);
		message.setText(R.string.chat_onboarding_profile_msg);
		layout.addView(message);
		TextView name = new TextView(this);
		name.setText(EncryptedPrefs.getSecureString("com.dub.app.auth_name"));
		layout.addView(name);
		Button doneButton = new Button(this);
		doneButton.setText(R.string.done);
		doneButton.setOnClickListener(this);
		layout.addView(doneButton);
		setContentView(layout);
	}

	@Override
	public void onClick(View view) {
		Main.getOnboardingManager().startOnboarding(this);
	}
}
