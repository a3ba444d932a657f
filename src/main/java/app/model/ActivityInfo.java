/*
 * Holds five optional string fields read from a JSON object and writes them back out as JSON text.
 * The constructor copies only the keys that are present and leaves the rest null; a parse error is
 * printed, and fields read before it are kept.
 */
package app.model;

import org.json.JSONObject;

public class ActivityInfo extends BaseModel {

	private String key;
	private String desc;
	private String targetUrl;
	private String action;
	private String targetText;

	public ActivityInfo(JSONObject json) {
		try {
			if (json.has("key")) {
				this.key = json.getString("key");
			}
			if (json.has("desc")) {
				this.desc = json.getString("desc");
			}
			if (json.has("action")) {
				this.action = json.getString("action");
			}
			if (json.has("targetText")) {
				this.targetText = json.getString("targetText");
			}
			if (json.has("targetUrl")) {
				this.targetUrl = json.getString("targetUrl");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Null fields are left out of the output, because org.json drops a key that is put with null,
	 * so an absent key round-trips as absent. Returns null only if building the JSON throws.
	 */
	public String toJsonString() {
		try {
			JSONObject json = new JSONObject();
			json.put("key", key);
			json.put("desc", desc);
			json.put("action", action);
			json.put("targetText", targetText);
			json.put("targetUrl", targetUrl);
			return json.toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
}
