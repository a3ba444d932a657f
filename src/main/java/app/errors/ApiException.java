/*
 * Unchecked marker exception that carries no message and no cause of its own.
 */
package app.errors;

/**
 * Unchecked exception with no message or cause, so callers need not declare it.
 */
public class ApiException extends RuntimeException {

    public ApiException() {
    }
}
