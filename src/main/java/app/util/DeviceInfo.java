/*
 * Static readers of device and app facts: the stored device id, Build fields, the subscriber id,
 * the serial, the package version, and a derived secret. Each platform lookup is wrapped so that a
 * failure yields "" or 0 instead of an exception. getSecret ties a username and a device id
 * together through HashUtil and the class salt.
 */
package app.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.telephony.TelephonyManager;

import app.model.PrefsManager;

/**
 * Device and app facts sent with registration and reports.
 */
public class DeviceInfo {

	/**
	 * Mixed into the registration secret. The API server checks the secret with getSecret too.
	 */
	private static final String SECRET_SALT = "t5Hq8Nw3Zp";

	/**
	 * The stored random device id, created on first use.
	 */
	public static String getDeviceId(Context ctx) {
		return PrefsManager.getInstance(ctx).getDeviceId();
	}

	public static String getManufacturer() {
		// Build values are fixed for the running device, so every call returns the same text.
		return Build.MANUFACTURER;
	}

	public static String getModel() {
		return Build.MODEL;
	}

	public static String getDisplay() {
		return Build.DISPLAY;
	}

	/**
	 * The subscriber id needs a phone permission the app does not hold, so this is "" whenever it
	 * is refused, unavailable or null.
	 */
	@SuppressWarnings({"deprecation", "MissingPermission", "HardwareIds"})
	public static String getImsi(Context ctx) {
		try {
			TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
			// A device without a telephony service gets a null manager and falls through to "".
			if (tm != null) {
				String imsi = tm.getSubscriberId();
				return imsi != null ? imsi : "";
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}

	/**
	 * Build.SERIAL, or "" if it cannot be read.
	 */
	@SuppressWarnings({"deprecation", "HardwareIds"})
	public static String getSerial() {
		try {
			return Build.SERIAL != null ? Build.SERIAL : "";
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}

	/**
	 * versionCode of this package, 0 if the package info cannot be read.
	 */
	@SuppressWarnings("deprecation")
	public static int getAppVersionCode(Context ctx) {
		try {
			PackageInfo info = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
			// Falls to 0 only when the package manager lookup throws.
			return info.versionCode;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return 0;
	}

	/**
	 * versionName of this package, "" if it is missing or cannot be read.
	 */
	public static String getAppVersion(Context ctx) {
		try {
			PackageInfo info = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
			if (info.versionName != null) {
				return info.versionName;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}

	/**
	 * The SDK level of the running system.
	 */
	public static int getAndroidVersion(Context ctx) {
		return Build.VERSION.SDK_INT;
	}

	/**
	 * HashUtil.hash of "username:deviceId:salt". The same pair always gives the same secret.
	 */
	public static String getSecret(String username, String deviceId) {
		// The colon separators go between the three parts. The result is a 32-character lowercase
		// hex string from HashUtil.
		return HashUtil.hash(username + ":" + deviceId + ":" + SECRET_SALT);
	}
}
