/*
 * Static helpers that gather app and device details. Channel and alias come from PrefsManager,
 * with a fixed fallback when they are empty. The signature hash uses HashUtil over the first
 * signing certificate. The error-log lookup scans the log file the VPN service names and keeps the
 * last matching line. formatPrice produces a dot decimal independent of the device language.
 */
package app.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import app.model.PrefsManager;

import com.jaldavan.rocketvpnfree.logic.CharonVpnService;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.Locale;

public class AppUtils {

	/**
	 * Used while no channel or alias has been stored.
	 */
	public static final String DEFAULT_CHANNEL = "google";
	public static final String DEFAULT_ALIAS = "default";

	/**
	 * The stored channel when it is non-empty, else DEFAULT_CHANNEL.
	 */
	public static String getChannel(Context ctx) {
		String channel = PrefsManager.getInstance(ctx).getChannel();
		// Falls back to DEFAULT_CHANNEL whenever StringUtils.isNotEmpty rejects the stored value.
		return StringUtils.isNotEmpty(channel) ? channel : DEFAULT_CHANNEL;
	}

	/**
	 * The stored alias when it is non-empty, else DEFAULT_ALIAS.
	 */
	public static String getAlias(Context ctx) {
		String alias = PrefsManager.getInstance(ctx).getAlias();
		return StringUtils.isNotEmpty(alias) ? alias : DEFAULT_ALIAS;
	}

	/**
	 * Hash of the first signing certificate of this package. Returns "" when the package has no
	 * signatures or they cannot be read.
	 */
	@SuppressWarnings("deprecation")
	public static String getSign(Context ctx) {
		try {
			PackageInfo info = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(),
				PackageManager.GET_SIGNATURES);
			Signature[] signatures = info.signatures;
			if (signatures != null && signatures.length > 0 && signatures[0] != null) {
				// toCharsString gives the certificate bytes as hex text, and HashUtil turns that
				// into a 32-character lowercase digest.
				return HashUtil.hash(signatures[0].toCharsString());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}

	/**
	 * Country code of the device's default locale, for example "US". May be "".
	 */
	public static String getLocalGeo(Context ctx) {
		return Locale.getDefault().getCountry();
	}

	public static String getPackageName(Context ctx) {
		return ctx.getPackageName();
	}

	/**
	 * The last line of the VPN service's log file that mentions "error" or "failed", in any case.
	 * Returns null when there is no such line, no file, or the file cannot be read.
	 */
	public static String getErrorLog(Context ctx) {
		// A null path from the service means there is nothing to read.
		String path = CharonVpnService.getLogFile(ctx);
		if (path == null) {
			return null;
		}
		File file = new File(path);
		// A missing path or a directory both give null before any reader is opened.
		if (!file.isFile()) {
			return null;
		}
		String last = null;
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new FileReader(file));
			String line;
			// Every match overwrites the previous one, so the last matching line in the file wins.
			while ((line = reader.readLine()) != null) {
				// Lowercasing with Locale.US keeps "ERROR" and "FAILED" matching under locales
				// with special case rules.
				String lower = line.toLowerCase(Locale.US);
				if (lower.contains("error") || lower.contains("failed")) {
					last = line;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			// A read error throws away any line matched so far instead of returning it.
			return null;
		} finally {
			// The reader is closed on both the normal and the exception path. A failure while
			// closing is only printed.
			if (reader != null) {
				try {
					reader.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return last;
	}

	/**
	 * Two decimals with a dot, for example 4.5 gives "4.50", whatever the device locale.
	 */
	public static String formatPrice(double price) {
		// Rounds half up, so 4.995 gives "5.00". Locale.US keeps the dot even where the device
		// locale would use a comma.
		return String.format(Locale.US, "%.2f", price);
	}
}
