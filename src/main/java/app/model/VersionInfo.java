/*
 * Describes one app release read from JSON and writes it back out with the same five keys, so
 * toJsonString output can be parsed by the constructor again. Getters expose the stored values.
 */
package app.model;

import org.json.JSONObject;

public class VersionInfo extends BaseModel {

	private int versionCode;
	private String versionName;
	private String description;
	private String downloadUrl;
	/**
	 * A forced version's dialog cannot be cancelled.
	 */
	private boolean forced;

	/**
	 * Absent keys leave their field unset. Exceptions are printed and swallowed.
	 */
	public VersionInfo(JSONObject json) {
		try {
			if (json.has("versionCode")) {
				// Stays 0 when absent, so any real version code compares higher.
				this.versionCode = json.getInt("versionCode");
			}
			if (json.has("versionName")) {
				this.versionName = json.getString("versionName");
			}
			if (json.has("description")) {
				this.description = json.getString("description");
			}
			if (json.has("downloadUrl")) {
				this.downloadUrl = json.getString("downloadUrl");
			}
			if (json.has("forced")) {
				// Defaults to false when absent or when an earlier key failed.
				this.forced = json.getBoolean("forced");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Null fields are left out. Returns null only if building the object throws.
	 */
	public String toJsonString() {
		try {
			JSONObject json = new JSONObject();
			// versionCode and forced are always written. The three strings are written only when
			// non-null.
			json.put("versionCode", versionCode);
			json.put("versionName", versionName);
			json.put("description", description);
			json.put("downloadUrl", downloadUrl);
			json.put("forced", forced);
			return json.toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Reached only when an exception escapes the try block above.
		return null;
	}

	public int getVersionCode() {
		return versionCode;
	}

	public String getVersionName() {
		return versionName;
	}

	public String getDescription() {
		return description;
	}

	public String getDownloadUrl() {
		return downloadUrl;
	}

	public boolean isForced() {
		return forced;
	}
}
