/*
 * Unchecked exception that wraps I/O and reflection failures and rejects malformed input.
 */
package net.albetix.ves;

public class VesException extends RuntimeException {

    public VesException(String message) {
        super(message);
    }

    public VesException(String message, Throwable cause) {
        super(message, cause);
    }
    
}
