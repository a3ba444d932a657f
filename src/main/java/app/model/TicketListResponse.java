/*
 * Wraps the "tickets" array of a JSON answer as a list of Ticket objects, kept in array order.
 */
package app.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class TicketListResponse extends BaseModel {

	/**
	 * Starts empty, so getTickets never returns null.
	 */
	private List<Ticket> tickets = new ArrayList<>();

	/**
	 * An element that is not an object stops parsing; tickets added before it stay.
	 */
	public TicketListResponse(JSONObject json) {
		try {
			if (json.has("tickets")) {
				JSONArray jsonArray = json.getJSONArray("tickets");
				for (int i = 0; i < jsonArray.length(); i++) {
					this.tickets.add(new Ticket(jsonArray.getJSONObject(i)));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public List<Ticket> getTickets() {
		// The live internal list. Changes made through it are visible to every holder of this
		// response.
		return this.tickets;
	}
}
