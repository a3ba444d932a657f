/*
 * Holds two public static ints: failures starts at 0, version at 1.
 */
package app.api;

public class ApiStats {
	public static int failures;	
	public static int version = 1;
}
