/*
 * Dials a phone number taken from a link or from text, asking for the CALL_PHONE permission first
 * when it is missing. dialPhone saves the extracted number in a field, then either dials at once
 * or requests the permission with code 201. The answer arrives as a PermissionResultEvent in
 * onPermissionsGranted, which dials the saved number, so the instance must be registered with the
 * event bus.
 */
package ca.torvotix.common.helpers;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.widget.Toast;

import ca.torvotix.AppState;
import ca.torvotix.common.events.PermissionResultEvent;
import ca.torvotix.naitmobileprod.R;
import ca.torvotix.services.IntentLauncher;
import com.platform.core.util.StringUtils;

import org.greenrobot.eventbus.Subscribe;

public class PhoneCallHelper {

	public static String telPrefix = "tel:";
	private FragmentActivity activity;
	/**
	 * Kept between dialPhone and the permission callback. A second dialPhone before the result
	 * arrives replaces the number that will be dialled.
	 */
	private String phoneNumber = "";

	public PhoneCallHelper(FragmentActivity activity) {
		this.activity = activity;
	}



	public void dialPhone(String text) {
		phoneNumber = extractPhoneNumber(text);
		if (!TextUtils.isEmpty(phoneNumber)) {
			// The permission is checked against the current activity when AppState has one, and
			// against the constructor's activity otherwise.
			if (ActivityCompat.checkSelfPermission(getActivityContext(),
				Manifest.permission.CALL_PHONE)
				== PackageManager.PERMISSION_GRANTED) {
				final Context appContext = getActivityContext().getApplicationContext();
				IntentLauncher.dialPhone(appContext, phoneNumber);
			} else {
				// This must match the code that onPermissionsGranted checks.
				final int requestCode = 201;
				ActivityCompat.requestPermissions(getActivityContext(),
					new String[]{Manifest.permission.CALL_PHONE},
					requestCode
				);
			}
		}
	}

	protected String extractPhoneNumber(String text) {
		if (!StringUtils.isEmpty(text) && text.contains("tel")) {
			final String separator = text.contains("//") ? "://" : ":";
			String[] parts = text.split(separator);
			return parts.length > 1 ? parts[1] : "";
		} else {
			final String onlyDigits = digitsOnly(text);
			if (onlyDigits.length() > 0) {
				return onlyDigits;
			}
		}
		return "";
	}

	private String digitsOnly(String text) {
		return text.replaceAll("\\D+", "");
	}

	private Activity getActivityContext() {
		return AppState.currentActivity == null ? this.activity : AppState.currentActivity;
	}



	public boolean isTelLink(String link) {
		// isTelLink needs both the prefix and at least one digit, while looksLikePhone needs only
		// one of them, so "call 5" looks like a phone.
		return link.startsWith(telPrefix) && digitsOnly(link).length() > 0;
	}
	public boolean looksLikePhone(String link) {
		return link.startsWith(telPrefix) || digitsOnly(link).length() > 0;
	}

	@Subscribe
	public void onPermissionsGranted(PermissionResultEvent event) {
		if (event.requestCode == 201) {
			// An empty result array, as happens when the request is cancelled, does nothing.
			if (event.grantResults.length > 0) {
				int result = event.grantResults[0];
				if (result == PackageManager.PERMISSION_GRANTED) {
					final Context appContext = getActivityContext().getApplicationContext();
					IntentLauncher.dialPhone(appContext, phoneNumber);
				} else {
					// The denial toast uses the constructor's activity, not the current one.
					Toast.makeText(activity, activity.getString(R.string.no_permission),
						Toast.LENGTH_SHORT).show();
				}
			}
		}
	}
}
