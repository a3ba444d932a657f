/*
 * Describes one server endpoint (ip, location, cert and port), built from JSON or passed between
 * Android components as a Parcelable. The JSON constructor fills only the keys that are present.
 * The Parcel constructor must read the same four values in the same order that writeToParcel
 * writes them.
 */
package app.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class Gateway extends BaseModel implements Parcelable {

	private String ip;
	private String location;
	private String cert;
	private Integer port;

	/**
	 * Leaves every field null.
	 */
	public Gateway() {
		super();
	}

	public Gateway(JSONObject json) {
		try {
			if (json.has("ip")) {
				this.ip = json.getString("ip");
			}
			if (json.has("location")) {
				this.location = json.getString("location");
			}
			if (json.has("cert")) {
				this.cert = json.getString("cert");
			}
			if (json.has("port")) {
				// getInt also accepts a numeric string, such as "443"; any other value throws, and
				// the catch keeps the fields already set.
				this.port = json.getInt("port");
			}
			if (json.has("psk")) {
				String psk = json.getString("psk");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public String getIp() {
		return this.ip;
	}

	public Integer getPort() {
		return this.port;
	}

	public String getCert() {
		return this.cert;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * The port goes through writeValue, not writeInt, so a null port survives the round trip.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(this.ip);
		dest.writeString(this.location);
		dest.writeString(this.cert);
		dest.writeValue(this.port);
	}

	/**
	 * Static factory that the platform uses to rebuild Gateway objects and arrays from a Parcel.
	 */
	public static final Creator<Gateway> CREATOR = new Creator<Gateway>() {

		@Override
		public Gateway createFromParcel(Parcel source) {
			return new Gateway(source);
		}

		@Override
		public Gateway[] newArray(int size) {
			return new Gateway[size];
		}
	};

	public Gateway(Parcel in) {
		this.ip = in.readString();
		this.location = in.readString();
		this.cert = in.readString();
		// readValue gives null when a null port was written, so the cast yields a null Integer
		// instead of failing.
		this.port = (Integer) in.readValue(Integer.class.getClassLoader());
	}
}
