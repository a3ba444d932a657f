/*
 * Fixed package list turned into a fresh mutable set on request.
 */
package app.util;

import java.util.HashSet;
import java.util.Set;

/**
 * Packages allowed through the tunnel by default when smart route is first set up.
 */
public class DefaultApps {

	/**
	 * Order has no effect, and a repeated entry would collapse into one in the set.
	 */
	private static final String[] PACKAGES = {
		"com.google.android.youtube",
		"com.android.chrome",
		"com.facebook.katana",
		"com.instagram.android",
		"com.whatsapp",
		"com.twitter.android",
		"org.telegram.messenger",
		"com.google.android.gm"
	};

	/**
	 * Returns a new set on each call, so callers may change it freely.
	 */
	public static Set<String> getDefaultApps() {
		Set<String> apps = new HashSet<>();
		for (String pkg : PACKAGES) {
			apps.add(pkg);
		}
		return apps;
	}
}
