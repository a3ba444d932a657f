/*
 * One message of a support thread read from JSON. Its read flag is the only field that can change
 * after construction.
 */
package app.model;

import org.json.JSONObject;

public class Ticket extends BaseModel {

	private int id;
	private String content;
	/**
	 * Milliseconds since the epoch.
	 */
	private long time;
	/**
	 * True for a message the user wrote, false for a support answer.
	 */
	private boolean fromUser;
	private boolean read;

	/**
	 * Absent keys leave their field unset. Exceptions are printed and swallowed.
	 */
	public Ticket(JSONObject json) {
		try {
			if (json.has("id")) {
				this.id = json.getInt("id");
			}
			if (json.has("content")) {
				this.content = json.getString("content");
			}
			if (json.has("time")) {
				// getLong keeps large millisecond values that would overflow an int.
				this.time = json.getLong("time");
			}
			if (json.has("fromUser")) {
				this.fromUser = json.getBoolean("fromUser");
			}
			// A missing key leaves the message marked unread.
			if (json.has("read")) {
				this.read = json.getBoolean("read");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public int getId() {
		return id;
	}

	public String getContent() {
		return content;
	}

	public long getTime() {
		return time;
	}

	public boolean isFromUser() {
		return fromUser;
	}

	public boolean isRead() {
		return read;
	}

	/**
	 * Changes only this object. Nothing here sends the change anywhere.
	 */
	public void setRead(boolean read) {
		this.read = read;
	}
}
