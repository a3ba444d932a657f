/*
 * Model built from a JSON object; parse errors are printed rather than thrown.
 */
package app.model;

import org.json.JSONObject;

public class ContentInfo extends BaseModel {

	public ContentInfo(JSONObject json) {
		try {
			if (json.has("content")) {
				String content = json.getString("content");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
