/*
 * Decides whether fingerprint login is offered and whether the device supports it. Availability
 * comes from two session values and the OS level, and device support comes from two static checks
 * on FingerPrintActivity.
 */
package ca.torvotix.settings.internals;

import android.app.Activity;
import android.os.Build;

import ca.torvotix.AppState2;
import ca.torvotix.naitmobileprod.ui.FingerPrintActivity;

import com.platform.core.util.StringUtils;

public class FingerprintLoginChecker {

    private Activity activity;

    public FingerprintLoginChecker(Activity activity) {
        this.activity = activity;
    }

    private boolean isBiometricLoginAvailable() {
        String ssoUrl = AppState2.SessionManager.get().getValue("ssoUrl");

        String biometricLoginValue = AppState2.SessionManager.get().getValue("enableBiometricLogin");
        // Counts as enabled only when the session value equals "true" in any letter case and the
        // device runs Android M (API 23) or later.
        boolean biometricLoginEnabled = !StringUtils.isEmpty(biometricLoginValue) && biometricLoginValue.equalsIgnoreCase("true") && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
        // A non-empty SSO URL turns the option off even when biometric login is enabled.
        boolean available = StringUtils.isEmpty(ssoUrl) && biometricLoginEnabled;
        return available;
    }

    public boolean canUseFingerPrint() {
        return isBiometricLoginAvailable();
    }

    /**
     * Checks for FingerPrint Hardware support
     *
     * @return true if hardware and API device is supporting finger print login
     */
    public boolean hasFingerPrintSupport() {
        boolean result = FingerPrintActivity.isFingerprintAvailable(activity);
        boolean isHardWareAvailable = FingerPrintActivity.isHardwareAvailable(activity);
        // Passing either check is enough to return true.
        return result || isHardWareAvailable;
    }

}
