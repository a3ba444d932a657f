/*
 * Turns the JSON body of the configuration answer into a read-only object. The constructor reads
 * each top-level key in a fixed order and hands nested objects to Location, UserAccount,
 * ActivityInfo, Product and VersionInfo, whose own constructors swallow their errors. Only a
 * failure in this class's own reads, such as a wrong type or a non-object list element, stops the
 * sequence. The getters then expose the fields as they were left, with the two lists returned live
 * rather than copied.
 */
package app.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Answer of /api/location.json: the locations, the account, the products, the version and the
 * server's ad and timing settings.
 */
public class ConfigResponse extends BaseModel {

	/**
	 * Both lists start empty, so their getters return an empty list, not null, when a key is
	 * missing.
	 */
	private List<Location> locations = new ArrayList<>();
	private List<Product> products = new ArrayList<>();
	private UserAccount user;
	private ActivityInfo activity;
	private VersionInfo version;
	/**
	 * The three ad flags stay false unless the answer sets them, so a missing key means "off".
	 */
	private boolean fullAd;
	private boolean nativeAd;
	private boolean topAd;
	/**
	 * Both timing values stay 0 when their keys are absent or when parsing stopped before reaching
	 * them.
	 */
	private int splashTime;
	private int checkingTime;
	private boolean sendSpeedStat;
	private String preferGateway;
	private String adTitle;
	private String adLink;
	private String fullAd1;
	private String fullAd2;
	private String fullAdOn1;
	private String fullAdOn2;
	private String nativeAd1;
	private String nativeAd2;
	private String nativeAdOn1;
	private String nativeAdOn2;
	/**
	 * Read with getLong, so a value too large for an int still fits here.
	 */
	private long fullGapTime;
	private String noticeText;

	/**
	 * Absent keys leave their field unset (null, 0 or false). Exceptions are printed and
	 * swallowed, keeping whatever was read before them.
	 */
	public ConfigResponse(JSONObject json) {
		try {
			// Keys are read strictly in this order, and one failure skips every key after it. For
			// example, a bad "products" array leaves version, the ad flags, the times and
			// noticeText all unset.
			if (json.has("locations")) {
				// getJSONArray throws when "locations" holds something other than an array, which
				// ends parsing here with both lists still empty.
				JSONArray jsonArray = json.getJSONArray("locations");
				for (int i = 0; i < jsonArray.length(); i++) {
					// A non-object element throws in getJSONObject, keeping the locations added so
					// far and skipping every later key.
					this.locations.add(new Location(jsonArray.getJSONObject(i)));
				}
			}
			if (json.has("user")) {
				// getJSONObject throws if "user" is not an object, which aborts this constructor.
				// Errors inside the user object itself are caught by UserAccount and do not reach
				// here.
				this.user = new UserAccount(json.getJSONObject("user"));
			}
			if (json.has("activity")) {
				this.activity = new ActivityInfo(json.getJSONObject("activity"));
			}
			if (json.has("products")) {
				JSONArray jsonArray = json.getJSONArray("products");
				for (int i = 0; i < jsonArray.length(); i++) {
					this.products.add(new Product(jsonArray.getJSONObject(i)));
				}
			}
			if (json.has("version")) {
				this.version = new VersionInfo(json.getJSONObject("version"));
			}
			if (json.has("fullAd")) {
				// org.json's getBoolean accepts a boolean or the strings "true"/"false" in any
				// case. Any other value throws and stops the remaining keys.
				this.fullAd = json.getBoolean("fullAd");
			}
			if (json.has("nativeAd")) {
				this.nativeAd = json.getBoolean("nativeAd");
			}
			if (json.has("topAd")) {
				this.topAd = json.getBoolean("topAd");
			}
			if (json.has("splashTime")) {
				// getInt accepts any number and drops the fraction, so 2.7 is stored as 2.
				this.splashTime = json.getInt("splashTime");
			}
			if (json.has("checkingTime")) {
				this.checkingTime = json.getInt("checkingTime");
			}
			if (json.has("sendSpeedStat")) {
				this.sendSpeedStat = json.getBoolean("sendSpeedStat");
			}
			if (json.has("preferGateway")) {
				this.preferGateway = json.getString("preferGateway");
			}
			if (json.has("adTitle")) {
				this.adTitle = json.getString("adTitle");
			}
			if (json.has("adLink")) {
				this.adLink = json.getString("adLink");
			}
			if (json.has("fullAd1")) {
				this.fullAd1 = json.getString("fullAd1");
			}
			if (json.has("fullAd2")) {
				this.fullAd2 = json.getString("fullAd2");
			}
			if (json.has("fullAdOn1")) {
				this.fullAdOn1 = json.getString("fullAdOn1");
			}
			if (json.has("fullAdOn2")) {
				this.fullAdOn2 = json.getString("fullAdOn2");
			}
			if (json.has("nativeAd1")) {
				this.nativeAd1 = json.getString("nativeAd1");
			}
			if (json.has("nativeAd2")) {
				this.nativeAd2 = json.getString("nativeAd2");
			}
			if (json.has("nativeAdOn1")) {
				this.nativeAdOn1 = json.getString("nativeAdOn1");
			}
			if (json.has("nativeAdOn2")) {
				this.nativeAdOn2 = json.getString("nativeAdOn2");
			}
			if (json.has("fullGapTime")) {
				this.fullGapTime = json.getLong("fullGapTime");
			}
			if (json.has("noticeText")) {
				this.noticeText = json.getString("noticeText");
			}
		} catch (Exception e) {
			// The partly filled object is still returned to the caller, with no signal that
			// parsing stopped early.
			e.printStackTrace();
		}
	}

	public List<Location> getLocationList() {
		// Returns the internal list itself, so a caller that adds or removes entries changes this
		// response.
		return locations;
	}

	public UserAccount getUserAccount() {
		// Null when "user" was absent or parsing stopped before it.
		return user;
	}

	public ActivityInfo getActivity() {
		return activity;
	}

	public List<Product> getProductList() {
		// Same live list as the field: never null, but possibly empty.
		return products;
	}

	public VersionInfo getVersionInfo() {
		// Null when "version" was absent or an earlier key failed.
		return version;
	}

	public boolean getFullAd() {
		return fullAd;
	}

	public boolean getNativeAd() {
		return nativeAd;
	}

	public boolean getTopAd() {
		return topAd;
	}

	public int getSplashTime() {
		return splashTime;
	}

	public int getCheckingTime() {
		return checkingTime;
	}

	public boolean getSendSpeedStat() {
		return sendSpeedStat;
	}

	public String getPreferGateway() {
		return preferGateway;
	}

	public String getAdTitle() {
		return adTitle;
	}

	public String getAdLink() {
		return adLink;
	}

	public String getFullAd1() {
		return fullAd1;
	}

	public String getFullAd2() {
		return fullAd2;
	}

	public String getFullAdOn1() {
		return fullAdOn1;
	}

	public String getFullAdOn2() {
		return fullAdOn2;
	}

	public String getNativeAd1() {
		return nativeAd1;
	}

	public String getNativeAd2() {
		return nativeAd2;
	}

	public String getNativeAdOn1() {
		return nativeAdOn1;
	}

	public String getNativeAdOn2() {
		return nativeAdOn2;
	}

	public long getFullGapTime() {
		return fullGapTime;
	}

	public String getNoticeText() {
		return noticeText;
	}
}
