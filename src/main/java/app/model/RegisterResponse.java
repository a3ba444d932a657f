/*
 * Turns the JSON body of a registration answer into an object holding the user account, ad
 * switches, several links, free minutes and a notice. The constructor checks each key in a fixed
 * order and stores it when present. Getters return what was stored. A nested user object is parsed
 * by UserAccount, which handles its own errors.
 */
package app.model;

import org.json.JSONObject;

public class RegisterResponse extends BaseModel {

	private UserAccount user;
	private boolean topAd;
	private boolean nativeAd;
	private boolean fullAd;
	private String shareUrl;
	private String supportUrl;
	private String adConfig;
	private String rateUrl;
	private boolean connectAd;
	private boolean disconnectAd;
	private boolean exitAd;
	private int freeMinutes;
	private String noticeTitle;
	private String noticeText;
	private String noticeUrl;
	private int noticeVersion;
	private String homeUrl;

	/**
	 * Absent keys leave their field unset (null, 0 or false). Exceptions are printed and
	 * swallowed, keeping the fields read before them.
	 */
	public RegisterResponse(JSONObject json) {
		// One failing key, such as a non-boolean "topAd", leaves every key after it unset,
		// including the notice and homeUrl.
		try {
			if (json.has("user")) {
				// Throws here, aborting the remaining keys, when "user" is not an object. Faults
				// inside it stay within UserAccount.
				this.user = new UserAccount(json.getJSONObject("user"));
			}
			if (json.has("topAd")) {
				// getBoolean takes a boolean or "true"/"false" text. Any other value throws.
				this.topAd = json.getBoolean("topAd");
			}
			if (json.has("nativeAd")) {
				this.nativeAd = json.getBoolean("nativeAd");
			}
			if (json.has("fullAd")) {
				this.fullAd = json.getBoolean("fullAd");
			}
			if (json.has("shareUrl")) {
				this.shareUrl = json.getString("shareUrl");
			}
			if (json.has("supportUrl")) {
				this.supportUrl = json.getString("supportUrl");
			}
			if (json.has("adConfig")) {
				this.adConfig = json.getString("adConfig");
			}
			if (json.has("rateUrl")) {
				this.rateUrl = json.getString("rateUrl");
			}
			if (json.has("connectAd")) {
				this.connectAd = json.getBoolean("connectAd");
			}
			if (json.has("disconnectAd")) {
				this.disconnectAd = json.getBoolean("disconnectAd");
			}
			if (json.has("exitAd")) {
				this.exitAd = json.getBoolean("exitAd");
			}
			if (json.has("freeMinutes")) {
				// A fractional number is truncated, so 30.9 becomes 30.
				this.freeMinutes = json.getInt("freeMinutes");
			}
			if (json.has("noticeTitle")) {
				this.noticeTitle = json.getString("noticeTitle");
			}
			if (json.has("noticeText")) {
				this.noticeText = json.getString("noticeText");
			}
			if (json.has("noticeUrl")) {
				this.noticeUrl = json.getString("noticeUrl");
			}
			if (json.has("noticeVersion")) {
				// Stays 0 when absent, the same value as a notice version of zero.
				this.noticeVersion = json.getInt("noticeVersion");
			}
			if (json.has("homeUrl")) {
				this.homeUrl = json.getString("homeUrl");
			}
		} catch (Exception e) {
			// The object still reaches the caller with whatever was read up to the failure.
			e.printStackTrace();
		}
	}

	public UserAccount getUser() {
		// Null when "user" was absent or an earlier key failed.
		return user;
	}

	public boolean getTopAd() {
		return topAd;
	}

	public boolean getNativeAd() {
		return nativeAd;
	}

	public boolean getFullAd() {
		return fullAd;
	}

	public String getShareUrl() {
		return shareUrl;
	}

	public String getSupportUrl() {
		return supportUrl;
	}

	public String getAdConfig() {
		return adConfig;
	}

	public String getRateUrl() {
		return rateUrl;
	}

	public boolean getConnectAd() {
		return connectAd;
	}

	public boolean getDisconnectAd() {
		return disconnectAd;
	}

	public boolean getExitAd() {
		return exitAd;
	}

	public int getFreeMinutes() {
		return freeMinutes;
	}

	public String getNoticeTitle() {
		return noticeTitle;
	}

	public String getNoticeText() {
		return noticeText;
	}

	public String getNoticeUrl() {
		return noticeUrl;
	}

	public int getNoticeVersion() {
		return noticeVersion;
	}

	public String getHomeUrl() {
		return homeUrl;
	}
}
