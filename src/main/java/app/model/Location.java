/*
 * Represents a selectable location with five optional string fields, and converts lists of them to
 * and from JSON array text. Equality depends only on the location field. That lets List.contains
 * and indexOf find a stored entry using a probe object that carries just that field. Parsing
 * catches errors and returns whatever it managed to read.
 */
package app.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Location extends BaseModel {

	private String location;
	private String name;
	private String country;
	private String info;
	private String locale;

	/**
	 * Blank instance, used by PrefsManager.selectLocation as a lookup probe after setLocation.
	 */
	public Location() {

	}

	public Location(JSONObject json) {
		try {
			if (json.has("location")) {
				this.location = json.getString("location");
			}
			if (json.has("country")) {
				this.country = json.getString("country");
			}
			if (json.has("name")) {
				this.name = json.getString("name");
			}
			if (json.has("info")) {
				this.info = json.getString("info");
			}
			if (json.has("locale")) {
				this.locale = json.getString("locale");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns an empty list when the text is not a JSON array. If one element fails to parse, the
	 * elements before it are kept and the rest are dropped.
	 */
	public static List<Location> parseLocations(String text) {
		List<Location> result = new ArrayList<>();
		try {
			JSONArray jsonList = new JSONArray(text);
			for (int i = 0; i < jsonList.length(); i++) {
				JSONObject json = jsonList.getJSONObject(i);
				result.add(new Location(json));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Null fields are left out of the object, since org.json drops a key put with null.
	 */
	private JSONObject toJsonObject() {
		try {
			JSONObject json = new JSONObject();
			json.put("location", location);
			json.put("country", country);
			json.put("name", name);
			json.put("info", info);
			json.put("locale", locale);
			return json;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Calls toJsonObject twice per entry, once to test and once to add. An entry whose conversion
	 * fails is skipped, so the output can be shorter than the input.
	 */
	public static String toJsonArray(List<Location> list) {
		JSONArray jsonArray = new JSONArray();
		for (Location location : list) {
			if (location.toJsonObject() != null) {
				jsonArray.put(location.toJsonObject());
			}
		}
		return jsonArray.toString();
	}

	public String getName() {
		return this.name;
	}

	public String getLocation() {
		return this.location;
	}

	public String getCountry() {
		return country;
	}

	public String getInfo() {
		return info;
	}

	public String getLocale() {
		return locale;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setCountry(String country) {
		this.country = country;
	}

	public void setInfo(String info) {
		this.info = info;
	}

	public void setLocale(String locale) {
		this.locale = locale;
	}

	/**
	 * Equal only when this location field is non-null and matches the other's. An instance with a
	 * null location therefore equals nothing, not even itself, and the other fields are ignored.
	 */
	@Override
	public boolean equals(Object obj) {
		if (obj instanceof Location) {
			if (location != null && location.equals(((Location) obj).getLocation())) {
				return true;
			}
		}
		return false;
	}
}
