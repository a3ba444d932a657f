/*
 * Pass-through: null in gives null out, and the class keeps no state.
 */
package app.util;

/**
 * The place where gateway strings would be decoded. No decoding is done here: every string is
 * handed back as it is, so stored and fixed gateways are used as plain URLs.
 */
public class GatewayDecoder {

	public static String decode(String gateway) {
		return gateway;
	}
}
