package app.model;

import android.content.pm.ApplicationInfo;

/**
 * Pairs an installed package's ApplicationInfo with its display label.
 */
public class InstalledApp {

	public ApplicationInfo info;

	public String label;
}
