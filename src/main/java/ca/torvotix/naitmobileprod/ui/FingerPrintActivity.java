package ca.torvotix.naitmobileprod.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.hardware.fingerprint.FingerprintManagerCompat;
import android.support.v4.os.CancellationSignal;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import ca.torvotix.naitmobileprod.Main;
import ca.torvotix.naitmobileprod.R;

/**
 * Turns fingerprint login on or off. Turning it on asks for a fingerprint first; the choice is kept
 * in the default preferences ("key_fingerprint_enabled"), where Settings' reset clears it. Opened
 * from Settings, or as the touch-id step of the first-run flow ("ONBOARDING" extra), which goes on
 * with the next step when the user is done. A device without a sensor (or without the permission)
 * reports no hardware, and the switch stays off.
 */
public class FingerPrintActivity extends AbstractScreen implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

	private static final String KEY_ENABLED = "key_fingerprint_enabled";
	private static final String KEY_FAILURE = "key_fingerprint_failure";

	private SharedPreferences prefs;
	private CompoundButton enableSwitch;
	private TextView messageView;
	private CancellationSignal cancellationSignal;

	public static void start(Activity activity) {
		activity.startActivity(new Intent(activity, FingerPrintActivity.class));
	}

	public static boolean isHardwareAvailable(Context context) {
		try {
			return FingerprintManagerCompat.from(context).isHardwareDetected();
		} catch (SecurityException e) {
			return false;
		}
	}

	/** A sensor with at least one enrolled fingerprint. */
	public static boolean isFingerprintAvailable(Context context) {
		try {
			FingerprintManagerCompat manager = FingerprintManagerCompat.from(context);
			return manager.isHardwareDetected() && manager.hasEnrolledFingerprints();
		} catch (SecurityException e) {
			return false;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_finger_print);
		setupHeader(getString(R.string.finger_print_authentication_settings_header), null, this);

		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		messageView = (TextView) findViewById(R.id.finger_print_message);
		enableSwitch = (CompoundButton) findViewById(R.id.finger_print_switch);
		enableSwitch.setChecked(prefs.getBoolean(KEY_ENABLED, false));
		enableSwitch.setEnabled(isHardwareAvailable(this));
		enableSwitch.setOnCheckedChangeListener(this);
		findViewById(R.id.finger_print_done).setOnClickListener(this);

		if (!isHardwareAvailable(this)) {
			messageView.setText(R.string.finger_print_no_sensor);
		} else if (!isFingerprintAvailable(this)) {
			messageView.setText(R.string.finger_print_not_enrolled);
		} else {
			messageView.setText(R.string.finger_print_message);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// A pending request is dropped, and the switch shows the stored state again.
		if (cancellationSignal != null) {
			cancellationSignal.cancel();
			cancellationSignal = null;
			setSwitch(prefs.getBoolean(KEY_ENABLED, false));
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton button, boolean isChecked) {
		if (!isChecked) {
			if (cancellationSignal != null) {
				cancellationSignal.cancel();
				cancellationSignal = null;
			}
			// The credentials kept for fingerprint login go with the setting.
			prefs.edit().putBoolean(KEY_ENABLED, false)
					.remove("com.dub.app.auth_name_finger")
					.remove("com.dub.app.auth_password_finger")
					.apply();
			messageView.setText(R.string.finger_print_message);
		} else if (!isFingerprintAvailable(this)) {
			setSwitch(false);
			messageView.setText(R.string.finger_print_not_enrolled);
		} else {
			messageView.setText(R.string.finger_print_touch_sensor);
			final CancellationSignal signal = new CancellationSignal();
			cancellationSignal = signal;
			// Results of an earlier, dropped request are not passed on.
			FingerprintManagerCompat.from(this).authenticate(null, 0, signal, new FingerprintManagerCompat.AuthenticationCallback() {
				@Override
				public void onAuthenticationSucceeded(FingerprintManagerCompat.AuthenticationResult result) {
					if (signal == cancellationSignal) authenticationCallback.onAuthenticationSucceeded(result);
				}

				@Override
				public void onAuthenticationFailed() {
					if (signal == cancellationSignal) authenticationCallback.onAuthenticationFailed();
				}

				@Override
				public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {
					if (signal == cancellationSignal) authenticationCallback.onAuthenticationHelp(helpMsgId, helpString);
				}

				@Override
				public void onAuthenticationError(int errMsgId, CharSequence errString) {
					if (signal == cancellationSignal) authenticationCallback.onAuthenticationError(errMsgId, errString);
				}
			}, null);
		}
	}

	private final FingerprintManagerCompat.AuthenticationCallback authenticationCallback = new FingerprintManagerCompat.AuthenticationCallback() {
		@Override
		public void onAuthenticationSucceeded(FingerprintManagerCompat.AuthenticationResult result) {
			cancellationSignal = null;
			prefs.edit().putBoolean(KEY_ENABLED, true).remove(KEY_FAILURE).apply();
			messageView.setText(R.string.finger_print_enabled);
		}

		@Override
		public void onAuthenticationFailed() {
			// The sensor stays active: the user may try again.
			prefs.edit().putInt(KEY_FAILURE, prefs.getInt(KEY_FAILURE, 0) + 1).apply();
			messageView.setText(R.string.finger_print_not_recognized);
		}

		@Override
		public void onAuthenticationError(int errMsgId, CharSequence errString) {
			cancellationSignal = null;
			setSwitch(false);
			messageView.setText(errString);
		}
	};

	/** Sets the switch without treating it as the user's choice. */
	private void setSwitch(boolean checked) {
		enableSwitch.setOnCheckedChangeListener(null);
		enableSwitch.setChecked(checked);
		enableSwitch.setOnCheckedChangeListener(this);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.finger_print_done:
			case R.id.action_header_navigation_id:
			case R.id.header_button_left_id:
				done();
				break;
		}
	}

	@Override
	public void onBackPressed() {
		done();
	}

	private void done() {
		// In the first-run flow the next step opens (and this screen is finished there).
		if (getIntent().getBooleanExtra("ONBOARDING", false)) {
			Main.getOnboardingManager().startOnboarding(this);
		} else {
			finish();
		}
	}
}
