package bririria.io;

/**
 * An AMF type code that the gateway does not read.
 *
 */
public class UnknownTypeException extends Exception {
	public UnknownTypeException(String message) {
		super(message);
	}
}
