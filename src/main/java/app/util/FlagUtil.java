/*
 * Resolves country codes to flag drawables by resource name, through a static context set once by
 * init. Both lookups fall back instead of failing when the context or the resource is missing.
 */
package app.util;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.jaldavan.rocketvpnfree.R;

import java.util.Locale;

/**
 * Maps a country code to its flag drawable, "flag_" plus the lowercase code, for example "US"
 * gives R.drawable.flag_us. Codes without a drawable get R.drawable.flag_default.
 */
public class FlagUtil {

	/**
	 * Stays null until init runs. Both lookups test for that.
	 */
	private static Context appContext;

	/**
	 * Must run before the lookups; ExApplication calls it in onCreate.
	 */
	public static void init(Context context) {
		// The application context is kept when available, so the static field does not hold on to
		// a shorter-lived context.
		appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
	}

	/**
	 * Null, empty and unknown codes, and any lookup before init, give R.drawable.flag_default.
	 */
	public static int getFlagResource(String country) {
		if (appContext == null || StringUtils.isEmpty(country)) {
			return R.drawable.flag_default;
		}
		// Locale.US lowercasing makes "IT" give flag_it even under locales with special case
		// rules.
		String name = "flag_" + country.toLowerCase(Locale.US);
		// getIdentifier returns 0 when no drawable has that name.
		int id = appContext.getResources().getIdentifier(name, "drawable", appContext.getPackageName());
		return id != 0 ? id : R.drawable.flag_default;
	}

	/**
	 * The drawable of getFlagResource(country). Before init there is no context to load it, so
	 * this returns null then.
	 */
	public static Drawable getFlagDrawable(String country) {
		if (appContext == null) {
			return null;
		}
		// Context.getDrawable(int) needs API level 21 or higher.
		return appContext.getDrawable(getFlagResource(country));
	}
}
