package bririria.io;

/**
 * The request is not an AMF message.
 *
 */
public class NotAMFException extends Exception {
	public NotAMFException(String message, Throwable cause) {
		super(message, cause);
	}
}
