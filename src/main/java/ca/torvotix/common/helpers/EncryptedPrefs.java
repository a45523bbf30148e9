/*
 * Stores and reads strings in private SharedPreferences in encrypted Base64 form. putSecureString
 * Base64-encodes the value, encrypts it with AppUtils.encrypt, Base64-encodes the result, and
 * writes it to both AppCache and the preferences. getSecureString undoes these steps in reverse
 * order, and any failure while reading gives null.
 */
package ca.torvotix.common.helpers;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import ca.torvotix.AppUtils;
import com.c.a.util.AppContext;
import com.platform.core.data.cache.AppCache;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

public class EncryptedPrefs {
	private static SharedPreferences getPrefs() {
		return AppContext.appContext.getSharedPreferences("com.dub.app.vanilla.push_service",
			Context.MODE_PRIVATE);
	}

	public static String getSecureString(String key) {
		String value = null;
		try {
			value = getPrefs().getString(key, null);
			if (value != null) {
				String keyString = "ENCRYPTION_KEY_PLACEHOLDER";
				// The steps run in reverse of the write: outer Base64, then decryption, then inner
				// Base64, which gives back the original bytes.
				byte[] key64 = Base64.decode(value, Base64.DEFAULT);
				byte[] dec64 = AppUtils.decrypt(key64, keyString);
				if (dec64 != null) {
					byte[] dKey = Base64.decode(dec64, Base64.DEFAULT);
					// Uses the platform default charset, as value.getBytes() does on the write
					// side.
					value = new String(dKey);
				} else {
					value = null;
				}
			}
		} catch (Exception ex) {
			ThrowableExtension.printStackTrace(ex);
			value = null;
		}
		return value;
	}

	public static void putSecureString(String key, String value) {
		if (key == null) {
			return;
		}
		String seralizedValue = null;
		SharedPreferences.Editor editor = null;
		AppCache cache = AppCache.getInstance();
		try {
			if (value != null) {
				String keyString = "ENCRYPTION_KEY_PLACEHOLDER";
				byte[] key64 = Base64.encode(value.getBytes(), Base64.DEFAULT);
				byte[] enc64 = AppUtils.encrypt(key64, keyString);
				// If encryption fails, neither the cache nor the preferences are changed.
				if (enc64 == null) {
					return;
				}
				seralizedValue = Base64.encodeToString(enc64, Base64.DEFAULT);
				cache.put(key, seralizedValue);
				editor = getPrefs().edit().putString(key, seralizedValue);
			} else {
				// A null value removes the key from the preferences and puts null in the cache,
				// instead of storing an empty entry.
				cache.put(key, (String) null);
				editor = getPrefs().edit().remove(key);
			}
			// apply commits to memory at once and writes to disk in the background.
			editor.apply();
		} catch (Exception ex) {
			ThrowableExtension.printStackTrace(ex);
		}
	}
}
