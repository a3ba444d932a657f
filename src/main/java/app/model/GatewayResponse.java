/*
 * Parses a server reply into geo and user IP strings, an optional user account and two gateway
 * lists. Each array element becomes a Gateway through that class's own JSON constructor. Both
 * lists start empty and never become null, and the getters hand them out directly, so callers
 * share them and can change them.
 */
package app.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class GatewayResponse extends BaseModel {

	private String geo;
	private String userIp;
	private UserAccount user;
	private List<Gateway> gateways = new ArrayList<>();
	private List<Gateway> relayGateways = new ArrayList<>();

	/**
	 * Leaves every field null except the two gateway lists, which are empty.
	 */
	public GatewayResponse() {

	}

	/**
	 * Keys are read in a fixed order. If anything throws, for example an array element that is not
	 * an object, the catch keeps what was parsed before it: the list being filled holds only its
	 * earlier entries, and later keys such as relayGateways go unread.
	 */
	public GatewayResponse(JSONObject json) {
		try {
			if (json.has("geo")) {
				this.geo = json.getString("geo");
			}

			if (json.has("userIp")) {
				this.userIp = json.getString("userIp");
			}

			if (json.has("user")) {
				JSONObject jsonUser = json.getJSONObject("user");
				// UserAccount parses the nested object itself.
				this.user = new UserAccount(jsonUser);
			}

			if (json.has("gateways")) {
				JSONArray gatewayJsonArray = json.getJSONArray("gateways");
				for (int i = 0; i < gatewayJsonArray.length(); i++) {
					JSONObject gatewayJson = gatewayJsonArray.getJSONObject(i);
					this.gateways.add(new Gateway(gatewayJson));
				}
			}

			if (json.has("relayGateways")) {
				JSONArray gatewayJsonArray = json.getJSONArray("relayGateways");
				for (int i = 0; i < gatewayJsonArray.length(); i++) {
					JSONObject gatewayJson = gatewayJsonArray.getJSONObject(i);
					this.relayGateways.add(new Gateway(gatewayJson));
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public String getGeo() {
		return this.geo;
	}

	public String getUserIp() {
		return this.userIp;
	}

	public List<Gateway> getGateways() {
		return this.gateways;
	}

	public List<Gateway> getRelayGateways() {
		return this.relayGateways;
	}

	public UserAccount getUser() {
		return this.user;
	}
}
