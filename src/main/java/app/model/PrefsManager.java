/*
 * Keeps app settings in one SharedPreferences file and offers typed getters and setters, most of
 * them thin wrappers around a single key. Two pieces of state also live in memory. The allowed-app
 * set is loaded once in the constructor and written back only by saveAllowedApps. The gateway URL
 * cache is built on the first getGatewayList call and is not rebuilt after that. Gateway, app,
 * location and product lists and the user and version records are stored as delimited or JSON
 * strings and parsed on each read. selectLocation and applyLocation go through the static shared
 * instance, so getInstance must have run before them.
 */
package app.model;

import android.content.Context;
import android.content.SharedPreferences;

import com.jaldavan.rocketvpnfree.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.json.JSONObject;

import app.util.AppUtils;
import app.util.DefaultApps;
import app.util.GatewayDecoder;
import app.util.StringUtils;

public class PrefsManager {

	/**
	 * Backing store opened in the constructor; every getter and setter reads or writes it.
	 */
	private SharedPreferences prefs;
	/**
	 * Set on the first getInstance call. selectLocation and applyLocation use this field rather
	 * than this, so calling them on a separately constructed object still touches the shared one.
	 */
	private static PrefsManager instance;
	private Context context;

	/**
	 * In-memory copy of the allowed package set. Adding and removing change only memory until
	 * saveAllowedApps runs. The wrapper synchronizes single calls, but iterating the set needs an
	 * explicit lock on it.
	 */
	private Set<String> allowedApps = Collections.synchronizedSet(new HashSet<>());
	/**
	 * Filled by the first getGatewayList call and then returned as it is. Later changes to the
	 * stored or preferred gateways are not seen by this instance.
	 */
	private List<String> gatewayCache = new ArrayList<>();

	public PrefsManager(Context context) {
		this.context = context;
		// MODE_MULTI_PROCESS asks the platform to reload the file when another process changes it.
		// The allowed-app set is still read only once, just below.
		prefs = context.getSharedPreferences("ship_preference",
			Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
		// An unset key gives "", which parseApps turns into an empty set.
		String serialized = prefs.getString("KEY_ALLOW_APPS", "");
		allowedApps.addAll(parseApps(serialized));
	}

	private String serializeApps(Set<String> apps) {
		StringBuilder sb = new StringBuilder("");
		for (String app : apps) {
			if (sb.length() > 0) {
				sb.append("@@");
			}
			sb.append(app);
		}
		return sb.toString();
	}

	/**
	 * Splits on ";" and drops empty pieces, so "a;;b;" yields [a, b]. Null or "" yields an empty,
	 * mutable list. This is the inverse of joinList.
	 */
	private List<String> parseList(String list) {
		List<String> result = new ArrayList<>();
		if (list != null) {
			String[] entries = list.split(";");
			if (entries.length > 0) {
				for (String entry : entries) {
					if (entry.length() > 0) {
						result.add(entry);
					}
				}
			}
		}
		return result;
	}

	private Set<String> parseApps(String serializedString) {
		Set<String> set = new HashSet<>();
		if (serializedString != null) {
			String[] entries = serializedString.split("@@");
			for (String entry : entries) {
				if (entry.length() > 0) {
					set.add(entry);
				}
			}
		}
		return set;
	}

	/**
	 * Joins with ";" and no trailing separator, so [a, b] gives "a;b" and an empty list gives "".
	 * Entries must not contain ";".
	 */
	private String joinList(List<String> list) {
		StringBuilder sb = new StringBuilder();
		for (String entry : list) {
			if (sb.length() > 0) {
				sb.append(";");
			}
			sb.append(entry);
		}
		return sb.toString();
	}

	/**
	 * Creates the shared instance lazily with the first caller's context. Later calls return that
	 * instance and ignore their argument.
	 */
	public static synchronized PrefsManager getInstance(Context context) {
		if (instance == null) {
			instance = new PrefsManager(context);
		}
		return instance;
	}

	/**
	 * Returns a fresh mutable list parsed from the stored string, so callers can edit it before
	 * writing it back.
	 */
	private List<String> getApiGateways() {
		String gateways = prefs.getString("KEY_API_GATEWAY", "");
		return parseList(gateways);
	}

	/**
	 * Falls back to a string resource whenever the stored value is missing or empty. The other
	 * ad-unit getters follow the same pattern.
	 */
	public String getNativeAdOn2() {
		String result = prefs.getString("KEY_NATIVE_AD_ON_2", "");
		if (StringUtils.isEmpty(result)) {
			return context.getString(R.string.admob_native_2);
		}
		return result;
	}

	/**
	 * getGatewayList puts this address first, but only when it next builds its cache.
	 */
	public void setPreferGateway(String address) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("KEY_PREFER_GW_2", address);
		// apply updates the in-memory preferences at once and writes to disk in the background.
		editor.apply();
	}

	public String getPreferGateway() {
		return prefs.getString("KEY_PREFER_GW_2", "");
	}

	/**
	 * An empty list leaves the previously stored list in place rather than clearing it.
	 */
	public void saveProductList(List<Product> skuList) {
		if (skuList.size() > 0) {
			SharedPreferences.Editor editor = prefs.edit();
			String json = Product.serializeList(skuList);
			editor.putString("KEY_PRODUCT_LIST", json);
			editor.apply();
		}
	}

	/**
	 * Returns an empty list when nothing is stored or parsing throws.
	 */
	public List<Product> getProductList() {
		String text = prefs.getString("KEY_PRODUCT_LIST", null);
		if (text != null) {
			try {
				return Product.parseList(text);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return new ArrayList<>();
	}

	public void setRated(boolean rated) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("KEY_RATED", rated);
		// commit writes to disk synchronously before returning, unlike apply.
		editor.commit();
	}

	/**
	 * Creates a random UUID on the first call and persists it, so later calls return the same
	 * value for as long as the preferences file keeps it.
	 */
	public String getDeviceId() {
		String devId = prefs.getString("KEY_DEVICE_ID", null);
		if (devId == null) {
			devId = UUID.randomUUID().toString();
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString("KEY_DEVICE_ID", devId);
			editor.commit();
		}
		return devId;
	}

	public void setSendSpeedStat(boolean sendStat) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("KEY_SEND_SPEED_STAT", sendStat);
		editor.apply();
	}

	/**
	 * Defaults to 3500, and also maps a zero or negative stored value back to 3500; a stored -1
	 * returns 3500.
	 */
	public int getSplashTime() {
		int result = prefs.getInt("KEY_SPLASH_TIME", 3500);
		return result > 0 ? result : 3500;
	}

	public void setShared(boolean shared) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("KEY_SHARED", shared);
		editor.commit();
	}

	public String getUserIp() {
		return prefs.getString("KEY_USER_IP", "");
	}

	public void setSmartProxyEnable(boolean enabled) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("KEY_SMART_PROXY_ENABLE", enabled);
		editor.commit();
	}

	public String getUserPhoto() {
		return prefs.getString("KEY_USER_PHOTO", null);
	}

	public void setSplashTime(int time) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt("KEY_SPLASH_TIME", time);
		editor.apply();
	}

	/**
	 * Returns null when nothing is stored or the stored JSON fails to parse. Otherwise it returns
	 * a new UserAccount on every call, so changes to one are not seen by the next caller until
	 * saveUser.
	 */
	public synchronized UserAccount getUserVo() {
		String userJson = prefs.getString("KEY_USERVO", null);
		if (userJson != null) {
			try {
				JSONObject json = new JSONObject(userJson);
				return new UserAccount(json);
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		}
		return null;
	}

	/**
	 * Follows the same rule as getUserVo: null when missing or unparseable, otherwise a new
	 * object.
	 */
	public VersionInfo getVersion() {
		String versionJson = prefs.getString("KEY_VERSION", null);
		if (versionJson != null) {
			try {
				JSONObject json = new JSONObject(versionJson);
				return new VersionInfo(json);
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		}
		return null;
	}

	public void setTopAd(boolean topAd) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("KEY_TOP_AD", topAd);
		editor.apply();
	}

	/**
	 * Requires a stored user, because with none getUserVo returns null and the normalize call
	 * throws NullPointerException. The steps run in order: normalize, save back (which also
	 * updates the username and channel keys), then clear the photo path.
	 */
	public UserAccount refreshUser() {
		UserAccount userAccount = getUserVo();
		userAccount.normalize();
		saveUser(userAccount);
		setUserPhoto(null);
		return userAccount;
	}

	public void setUserIp(String ip) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("KEY_USER_IP", ip);
		editor.commit();
	}

	/**
	 * Picks the entry whose location field matches the saved current location, or else the first
	 * entry, and saves it through applyLocation. Saved "de" with list [us, de] returns de; saved
	 * "fr" returns us. With nothing saved, the probe's null field matches nothing, so the first
	 * entry wins. An empty list returns null and saves nothing.
	 */
	public Location selectLocation(List<Location> locationList) {
		String currentLocation = instance.getCurrentLocation();
		Location newLocation = new Location();
		newLocation.setLocation(currentLocation);

		Location result = null;
		if (locationList.contains(newLocation)) {
			int idx = locationList.indexOf(newLocation);
			result = locationList.get(idx);
		} else if (locationList.size() > 0) {
			result = locationList.get(0);
		}

		if (result != null) {
			applyLocation(result);
		}
		return result;
	}

	public void setUserPhoto(String path) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("KEY_USER_PHOTO", path);
		// A null path removes the key, because SharedPreferences treats putString with null as
		// remove. getUserPhoto then returns null, which is how refreshUser clears it.
		editor.commit();
	}

	/**
	 * Stays false until setAllowInit; nothing here sets it back to false.
	 */
	public boolean isAllowInit() {
		return prefs.getBoolean("KEY_ALLOW_INIT", false);
	}

	/**
	 * Ignores null. Stores the account JSON, then copies the username into its own key. The
	 * channel is copied only when non-empty, so an account without a channel keeps the channel
	 * saved earlier. These are three separate commits.
	 */
	public void saveUser(UserAccount user) {
		if (user != null) {
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString("KEY_USERVO", user.toJsonString());
			editor.commit();
			setUsername(user.getUsername());

			String channel = user.getChannel();
			if (channel != null && channel.length() > 0) {
				setChannel(channel);
			}
		}
	}

	public boolean isBatterySaveSkip() {
		return prefs.getBoolean("KEY_BATTERY_SAVE_SKIP", false);
	}

	public void setUsername(String username) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("KEY_USERNAME", username);
		editor.commit();
	}

	public boolean isHuaWeiAlertSkip() {
		return prefs.getBoolean("KEY_HUA_WEI_ALERT_SKIP", false);
	}

	/**
	 * Null removes the stored record, so getVersion then returns null.
	 */
	public void saveVersion(VersionInfo versionInfo) {
		SharedPreferences.Editor editor = prefs.edit();
		if (versionInfo != null) {
			editor.putString("KEY_VERSION", versionInfo.toJsonString());
		} else {
			editor.remove("KEY_VERSION");
		}
		editor.commit();
	}

	public boolean isFakeMode() {
		return prefs.getBoolean("KEY_FAKE_MODE", false);
	}

	/**
	 * Defaults to true when never set, as do isNativeAd and isTopAd; the other flags here default
	 * to false.
	 */
	public boolean isFullAd() {
		return prefs.getBoolean("KEY_FULL_AD", true);
	}

	public boolean isNativeAd() {
		return prefs.getBoolean("KEY_NATIVE_AD", true);
	}

	public boolean isRated() {
		return prefs.getBoolean("KEY_RATED", false);
	}

	public boolean isSendSpeedStat() {
		return prefs.getBoolean("KEY_SEND_SPEED_STAT", false);
	}

	public boolean isShared() {
		return prefs.getBoolean("KEY_SHARED", false);
	}

	public boolean isSmartProxyEnable() {
		return prefs.getBoolean("KEY_SMART_PROXY_ENABLE", false);
	}

	/**
	 * Requires both the stored enable flag and at least one app in the in-memory set, and
	 * additions not yet saved count.
	 */
	public boolean isSmartProxyActive() {
		return this.isSmartProxyEnable() && getAllowedApps().size() > 0;
	}

	public boolean isTopAd() {
		return prefs.getBoolean("KEY_TOP_AD", true);
	}

	/**
	 * Changes memory only; saveAllowedApps persists the change.
	 */
	public void removeAllowedApp(String pkg) {
		allowedApps.remove(pkg);
	}

	/**
	 * Moves the selected gateways to the end, keeps the others in their stored order, and adds
	 * selected entries that were not stored yet, each once. Stored [a, b, c] with selection [a, x]
	 * becomes [b, c, a, x]. Unlike prependGateways, the length is not capped.
	 */
	public void reorderGateways(List<String> selectedGateways) {
		List<String> currentGateways = getApiGateways();
		List<String> newGateways = new ArrayList<>();
		for (String gw : currentGateways) {
			if (!selectedGateways.contains(gw)) {
				newGateways.add(gw);
			}
		}
		for (String gw : selectedGateways) {
			if (!newGateways.contains(gw)) {
				newGateways.add(gw);
			}
		}

		String serialized = joinList(newGateways);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("KEY_API_GATEWAY", serialized);
		editor.commit();
	}

	public void addAllowedApp(String pkg) {
		allowedApps.add(pkg);
	}

	public void saveAllowedApps() {
		SharedPreferences.Editor editor = prefs.edit();
		String serialized;
		// Iterating a synchronized set without holding its lock can throw if another thread
		// changes it; the write itself happens outside the lock.
		synchronized (allowedApps) {
			serialized = serializeApps(allowedApps);
		}
		editor.putString("KEY_ALLOW_APPS", serialized);
		editor.commit();
	}

	/**
	 * Does nothing for the "apptest" channel. Each new entry is inserted at the front in turn, so
	 * the last new one ends up first, and only the first five are kept. Stored [a, b, c, d] plus
	 * [x, y] gives [y, x, a, b, c], and d is dropped. Entries are stored as given; getGatewayList
	 * runs each one through GatewayDecoder.decode when it reads them.
	 */
	public void prependGateways(List<String> gateways) {
		String channel = AppUtils.getChannel(context);
		if ("apptest".equals(channel)) {
			return;
		}

		List<String> currentGateways = getApiGateways();
		for (String gw : gateways) {
			if (!currentGateways.contains(gw)) {
				currentGateways.add(0, gw);
			}
		}
		String serialized = joinList(currentGateways.size() > 5 ? currentGateways.subList(0, 5) : currentGateways);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("KEY_API_GATEWAY", serialized);
		editor.commit();
	}

	/**
	 * Saves the location and name fields as the current selection; null is ignored.
	 */
	public void applyLocation(Location location) {
		if (location == null) {
			return;
		}
		instance.saveLocation(location.getLocation(), location.getName());
	}

	/**
	 * Adds to the current set rather than replacing it, then persists the whole set.
	 */
	public void addDefaultAllowedApps() {
		for (String app : DefaultApps.getDefaultApps()) {
			allowedApps.add(app);
		}
		saveAllowedApps();
	}

	/**
	 * Null clears the stored record. If toJsonString returns null, putString with null also
	 * removes the key.
	 */
	public void saveActivity(ActivityInfo info) {
		SharedPreferences.Editor editor = prefs.edit();
		if (info != null) {
			editor.putString("KEY_ACTIVITY", info.toJsonString());
		} else {
			editor.remove("KEY_ACTIVITY");
		}
		editor.commit();
	}

	/**
	 * Starts from 0, so the first call stores and returns 1.
	 */
	public int incrementRunCount() {
		int count = prefs.getInt("KEY_RUN_COUNT", 0) + 1;
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt("KEY_RUN_COUNT", count);
		editor.commit();
		return count;
	}

	public void setAdLink(String link) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("KEY_AD_LINK", link);
		editor.apply();
	}

	/**
	 * Checks the in-memory set, so unsaved additions count.
	 */
	public boolean isAllowedApp(String app) {
		return allowedApps.contains(app);
	}

	public void setAdTitle(String title) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("KEY_AD_TITLE", title);
		editor.apply();
	}

	public void setAlias(String alias) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("KEY_ALIAS", alias);
		editor.commit();
	}

	public String getAdLink() {
		return prefs.getString("KEY_AD_LINK", "");
	}

	/**
	 * Only ever writes true.
	 */
	public void setAllowInit() {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("KEY_ALLOW_INIT", true);
		editor.commit();
	}

	public String getAdTitle() {
		return prefs.getString("KEY_AD_TITLE", "");
	}

	public void setBatterySaveSkip(boolean skip) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("KEY_BATTERY_SAVE_SKIP", skip);
		editor.apply();
	}

	public String getAlias() {
		return prefs.getString("KEY_ALIAS", "");
	}

	public void setChannel(String channel) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("KEY_CHANNEL", channel);
		editor.commit();
	}

	/**
	 * Returns the live synchronized set, not a copy. Changes made by the caller go into the next
	 * save, and a caller that iterates it must lock on it.
	 */
	public Set<String> getAllowedApps() {
		return allowedApps;
	}

	public void setCheckingTime(int time) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt("KEY_CHECKING_TIME", time);
		editor.apply();
	}

	/**
	 * Builds the ordered gateway URL list once and caches it. For the "apptest" channel the list
	 * is one fixed address. Otherwise it holds seven fixed addresses in random order, then four
	 * fixed host names in fixed order, then the stored gateways, each decoded, and finally the
	 * preferred gateway, if set, moved to the front. The first call returns the local list, and
	 * later calls return the cache, a different object with equal contents.
	 */
	public List<String> getGatewayList() {
		if (gatewayCache.size() > 0) {
			return gatewayCache;
		}
		List<String> gateways = new ArrayList<>();
		String channel = AppUtils.getChannel(context);
		if ("apptest".equals(channel)) {
			gateways.add("https://203.0.113.1");
		} else {
			gateways.add("https://203.0.113.2");
			gateways.add("https://203.0.113.3");
			gateways.add("https://203.0.113.4");
			gateways.add("https://203.0.113.5");
			gateways.add("https://203.0.113.6");
			gateways.add("https://203.0.113.7");
			gateways.add("https://203.0.113.8");

			// Only these seven are shuffled; entries added after them keep their order.
			Collections.shuffle(gateways);
			gateways.add("https://gw1.example");
			gateways.add("https://gw2.example");
			gateways.add("https://gw3.example");
			gateways.add("https://gw4.example");

			// Kept in saved order and not checked for duplicates against the fixed entries.
			List<String> dbGateways = getApiGateways();
			for (String enc : dbGateways) {
				String dec = GatewayDecoder.decode(enc);
				gateways.add(dec);
			}

			String preferGateway = getPreferGateway();
			if (StringUtils.isNotEmpty(preferGateway)) {
				// Inserted at index 0 after everything else, so it leads the list; it is not
				// removed if it also appears further down.
				gateways.add(0, preferGateway);
			}
		}
		// The cache is refilled only here, and this branch runs only when the cache is empty.
		gatewayCache.clear();
		gatewayCache.addAll(gateways);
		return gateways;
	}

	/**
	 * Both keys go into one editor commit, so they change together.
	 */
	public void saveLocation(String location, String name) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("KEY_CURRENT_LOCATION", location);
		editor.putString("KEY_CURRENT_LOCATION_NAME", name);
		editor.commit();
	}

	public void setHuaWeiAlertSkip(boolean skip) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("KEY_HUA_WEI_ALERT_SKIP", skip);
		editor.apply();
	}

	public String getChannel() {
		return prefs.getString("KEY_CHANNEL", "");
	}

	public void setFullAd1(String adCode) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("KEY_FULL_AD_1", adCode);
		editor.apply();
	}

	/**
	 * Defaults to 2000, and zero or negative stored values also give 2000.
	 */
	public int getCheckingTime() {
		int time = prefs.getInt("KEY_CHECKING_TIME", 2000);
		return time > 0 ? time : 2000;
	}

	public void setFullAd2(String adCode) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("KEY_FULL_AD_2", adCode);
		editor.apply();
	}

	public String getCurrentLocation() {
		return prefs.getString("KEY_CURRENT_LOCATION", null);
	}

	public void setFullAd(boolean fullAd) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("KEY_FULL_AD", fullAd);
		editor.apply();
	}

	public String getCurrentLocationName() {
		return prefs.getString("KEY_CURRENT_LOCATION_NAME", null);
	}

	public void setFullAdOn1(String adUnit) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("KEY_FULL_AD_ON_1", adUnit);
		editor.apply();
	}

	/**
	 * Missing or empty falls back to a string resource. getFullAdOn1 uses the same resource, so
	 * the two return the same value until either is set; the 2 and native pairs match the same
	 * way.
	 */
	public String getFullAd1() {
		String result = prefs.getString("KEY_FULL_AD_1", "");
		if (StringUtils.isEmpty(result)) {
			return context.getString(R.string.admob_full_1);
		}
		return result;
	}

	public void setFullAdOn2(String adUnit) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("KEY_FULL_AD_ON_2", adUnit);
		editor.apply();
	}

	public String getFullAd2() {
		String result = prefs.getString("KEY_FULL_AD_2", "");
		if (StringUtils.isEmpty(result)) {
			return context.getString(R.string.admob_full_2);
		}
		return result;
	}

	public void setFullGapTime(long time) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putLong("KEY_FULL_GAP_TIME", time);
		editor.apply();
	}

	public String getFullAdOn1() {
		String result = prefs.getString("KEY_FULL_AD_ON_1", "");
		if (StringUtils.isEmpty(result)) {
			return context.getString(R.string.admob_full_1);
		}
		return result;
	}

	public void setGeo(String geo) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("KEY_GEO", geo);
		editor.commit();
	}

	public String getFullAdOn2() {
		String result = prefs.getString("KEY_FULL_AD_ON_2", "");
		if (StringUtils.isEmpty(result)) {
			return context.getString(R.string.admob_full_2);
		}
		return result;
	}

	public void setLastFullAdShowTime(long time) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putLong("KEY_LAST_FULL_AD_SHOW_TIME", time);
		editor.apply();
	}

	/**
	 * Defaults to 0 when never set, as does getLastFullAdShowTime.
	 */
	public long getFullGapTime() {
		return prefs.getLong("KEY_FULL_GAP_TIME", 0);
	}

	/**
	 * An empty list leaves the earlier stored list in place.
	 */
	public void saveLocationList(List<Location> locationList) {
		if (locationList.size() > 0) {
			SharedPreferences.Editor editor = prefs.edit();
			String json = Location.toJsonArray(locationList);
			editor.putString("KEY_LOCATION_LIST", json);
			editor.commit();
		}
	}

	public long getLastFullAdShowTime() {
		return prefs.getLong("KEY_LAST_FULL_AD_SHOW_TIME", 0);
	}

	public void setNativeAd1(String adCode) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("KEY_NATIVE_AD_1", adCode);
		editor.apply();
	}

	/**
	 * parseLocations already catches its own errors, so this returns either an empty list or
	 * whatever was parsed.
	 */
	public List<Location> getLocationList() {
		String json = prefs.getString("KEY_LOCATION_LIST", null);
		if (json != null) {
			try {
				return Location.parseLocations(json);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return new ArrayList<>();
	}

	public void setNativeAd2(String adCode) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("KEY_NATIVE_AD_2", adCode);
		editor.apply();
	}

	public String getNativeAd1() {
		String result = prefs.getString("KEY_NATIVE_AD_1", "");
		if (StringUtils.isEmpty(result)) {
			return context.getString(R.string.admob_native_1);
		}
		return result;
	}

	public void setNativeAd(boolean nativeAd) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("KEY_NATIVE_AD", nativeAd);
		editor.apply();
	}

	public String getNativeAd2() {
		String result = prefs.getString("KEY_NATIVE_AD_2", "");
		if (StringUtils.isEmpty(result)) {
			return context.getString(R.string.admob_native_2);
		}
		return result;
	}

	public void setNativeAdOn1(String adUnit) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("KEY_NATIVE_AD_ON_1", adUnit);
		editor.apply();
	}

	public String getNativeAdOn1() {
		String result = prefs.getString("KEY_NATIVE_AD_ON_1", "");
		if (StringUtils.isEmpty(result)) {
			return context.getString(R.string.admob_native_1);
		}
		return result;
	}

	public void setNativeAdOn2(String adUnit) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("KEY_NATIVE_AD_ON_2", adUnit);
		editor.apply();
	}

	public void setUserType(int userType) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt("KEY_USER_TYPE", userType);
		editor.apply();
	}

	public void setShareUrl(String url) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("KEY_SHARE_URL", url);
		editor.apply();
	}

	public void setSupportUrl(String url) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("KEY_SUPPORT_URL", url);
		editor.apply();
	}

	public void setAdConfig(String config) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("KEY_AD_CONFIG", config);
		editor.apply();
	}

	public void setRateUrl(String url) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("KEY_RATE_URL", url);
		editor.apply();
	}

	public void setConnectAd(boolean show) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("KEY_CONNECT_AD", show);
		editor.apply();
	}

	public void setDisconnectAd(boolean show) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("KEY_DISCONNECT_AD", show);
		editor.apply();
	}

	public void setExitAd(boolean show) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("KEY_EXIT_AD", show);
		editor.apply();
	}

	/**
	 * Stores the value as given, with no range check.
	 */
	public void setFreeMinutes(int minutes) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt("KEY_FREE_MINUTES", minutes);
		editor.apply();
	}

	public void setNoticeTitle(String title) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("KEY_NOTICE_TITLE", title);
		editor.apply();
	}

	public void setNoticeText(String text) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("KEY_NOTICE_TEXT", text);
		editor.apply();
	}

	public void setNoticeUrl(String url) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("KEY_NOTICE_URL", url);
		editor.apply();
	}

	public void setNoticeVersion(int version) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt("KEY_NOTICE_VERSION", version);
		editor.apply();
	}

	/**
	 * Null removes the key, as with every putString call here.
	 */
	public void setHomeUrl(String url) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("KEY_HOME_URL", url);
		editor.apply();
	}
}
