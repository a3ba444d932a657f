/*
 * Account data exchanged with the server and stored locally as JSON. The constructor and
 * toJsonString use the same twelve keys, so a string written by toJsonString can be read back by
 * the constructor. There are two credential pairs: the device account (username and password) and
 * an optional sign-in identity. isLoggedIn looks only at the sign-in name, and normalize clears
 * the sign-in side while leaving the device pair, the channel and the VIP fields untouched.
 */
package app.model;

import org.json.JSONObject;

public class UserAccount extends BaseModel {

	/**
	 * This device account pair is never cleared by normalize.
	 */
	private String username;
	private String password;
	/**
	 * The sign-in pair decides isLoggedIn, and normalize resets it to null.
	 */
	private String signInUsername;
	private String signInPassword;
	/**
	 * Reset to 0 by normalize together with the sign-in fields.
	 */
	private int loginType;
	private String channel;
	private int userType;
	/**
	 * 0 free, 1 VIP, 2 trial.
	 */
	private int vipType;
	/**
	 * Milliseconds of VIP time left when the server answered, not a point in time.
	 */
	private long vipExpireTime;
	private String displayName;
	private String expireText;
	/**
	 * False unless the server sends true.
	 */
	private boolean restoreNeeded;

	/**
	 * Absent keys leave their field unset (null, 0 or false). Exceptions are printed and
	 * swallowed, keeping the fields read before them.
	 */
	public UserAccount(JSONObject json) {
		// A failure at one key, such as a non-numeric "vipType", leaves vipExpireTime,
		// displayName, expireText and restoreNeeded at their defaults.
		try {
			if (json.has("username")) {
				this.username = json.getString("username");
			}
			if (json.has("password")) {
				this.password = json.getString("password");
			}
			if (json.has("signInUsername")) {
				this.signInUsername = json.getString("signInUsername");
			}
			if (json.has("signInPassword")) {
				this.signInPassword = json.getString("signInPassword");
			}
			if (json.has("loginType")) {
				this.loginType = json.getInt("loginType");
			}
			if (json.has("channel")) {
				this.channel = json.getString("channel");
			}
			if (json.has("userType")) {
				this.userType = json.getInt("userType");
			}
			if (json.has("vipType")) {
				this.vipType = json.getInt("vipType");
			}
			if (json.has("vipExpireTime")) {
				this.vipExpireTime = json.getLong("vipExpireTime");
			}
			if (json.has("displayName")) {
				this.displayName = json.getString("displayName");
			}
			if (json.has("expireText")) {
				this.expireText = json.getString("expireText");
			}
			if (json.has("restoreNeeded")) {
				this.restoreNeeded = json.getBoolean("restoreNeeded");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Null fields are left out, since put with null removes the key. Returns null only if
	 * building the object throws.
	 */
	public String toJsonString() {
		try {
			JSONObject json = new JSONObject();
			json.put("username", username);
			json.put("password", password);
			json.put("signInUsername", signInUsername);
			json.put("signInPassword", signInPassword);
			// Primitive fields are always written, 0 or false when unset, so reading the string
			// back gives the same values.
			json.put("loginType", loginType);
			json.put("channel", channel);
			json.put("userType", userType);
			json.put("vipType", vipType);
			json.put("vipExpireTime", vipExpireTime);
			json.put("displayName", displayName);
			json.put("expireText", expireText);
			json.put("restoreNeeded", restoreNeeded);
			// Restoring needs the constructor, which accepts exactly these keys.
			return json.toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Drops the sign-in identity, keeping the device account and its VIP state.
	 */
	public void normalize() {
		// After these four resets isLoggedIn returns false. The username, password and VIP values
		// stay.
		this.signInUsername = null;
		this.signInPassword = null;
		this.displayName = null;
		this.loginType = 0;
	}

	/**
	 * Signed in means a non-empty sign-in username.
	 */
	public boolean isLoggedIn() {
		// An empty sign-in name counts as signed out, just like null.
		return signInUsername != null && signInUsername.length() > 0;
	}

	public boolean isRestoreNeeded() {
		return restoreNeeded;
	}

	public String getUsername() {
		return username;
	}

	public String getPassword() {
		return password;
	}

	public String getSignInUsername() {
		return signInUsername;
	}

	public String getSignInPassword() {
		return signInPassword;
	}

	public int getLoginType() {
		return loginType;
	}

	public String getChannel() {
		return channel;
	}

	public int getUserType() {
		return userType;
	}

	public int getVipType() {
		return vipType;
	}

	public long getVipExpireTime() {
		return vipExpireTime;
	}

	public String getDisplayName() {
		return displayName;
	}

	public String getExpireText() {
		return expireText;
	}
}
