/*
 * Builds an empty response; the JSON argument is never touched, so any object, even null, is
 * accepted.
 */
package app.model;

import org.json.JSONObject;

/**
 * Answer of /api/speedTestData.json. The app reads none of its keys, so the answer only marks the
 * call as done.
 */
public class SpeedTestDataResponse extends BaseModel {

	public SpeedTestDataResponse(JSONObject json) {
		super();
	}
}
