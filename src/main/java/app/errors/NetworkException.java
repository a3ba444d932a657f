/*
 * Unchecked exception with no message or cause, so it can be thrown without being declared.
 */
package app.errors;

public class NetworkException extends RuntimeException {
    public NetworkException() {
    }
}
