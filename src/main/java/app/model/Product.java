/*
 * Holds one purchasable product read from JSON and converts lists of products to and from a JSON
 * array string. parseList feeds each array element into the swallowing constructor, and
 * serializeList builds each element with toJsonObject. A round trip keeps the four fields, but a
 * field that was null on the way out is missing on the way back and so stays null.
 */
package app.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Product extends BaseModel {

	private String productId;
	private String name;
	/**
	 * In dollars, for example 4.99.
	 */
	private double price;
	private String description;

	/**
	 * Absent keys leave their field unset. Exceptions are printed and swallowed.
	 */
	public Product(JSONObject json) {
		try {
			if (json.has("productId")) {
				this.productId = json.getString("productId");
			}
			if (json.has("name")) {
				this.name = json.getString("name");
			}
			if (json.has("price")) {
				// getDouble also accepts a numeric string. A value of any other type throws, which
				// skips "description".
				this.price = json.getDouble("price");
			}
			if (json.has("description")) {
				this.description = json.getString("description");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Price is always written, as 0.0 when it was never set, because a double cannot be null.
	 */
	private JSONObject toJsonObject() throws JSONException {
		JSONObject json = new JSONObject();
		json.put("productId", productId);
		json.put("name", name);
		json.put("price", price);
		json.put("description", description);
		return json;
	}

	/**
	 * A JSON array of the products in list order; null fields are left out. A product that
	 * cannot be converted is skipped.
	 */
	public static String serializeList(List<Product> list) {
		JSONArray jsonArray = new JSONArray();
		// A null list, or a null element in it, throws NullPointerException. Only JSONException is
		// caught per element.
		for (Product product : list) {
			try {
				jsonArray.put(product.toJsonObject());
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return jsonArray.toString();
	}

	/**
	 * Inverse of serializeList. Throws when the text is not a JSON array of objects.
	 */
	public static List<Product> parseList(String text) throws JSONException {
		List<Product> result = new ArrayList<>();
		// Malformed text throws JSONException to the caller instead of returning an empty list.
		JSONArray jsonArray = new JSONArray(text);
		for (int i = 0; i < jsonArray.length(); i++) {
			// A non-object element throws here and loses the whole result. Bad fields inside an
			// object are swallowed by the constructor instead.
			result.add(new Product(jsonArray.getJSONObject(i)));
		}
		return result;
	}

	public String getProductId() {
		return productId;
	}

	public String getName() {
		return name;
	}

	public double getPrice() {
		return price;
	}

	public String getDescription() {
		return description;
	}
}
