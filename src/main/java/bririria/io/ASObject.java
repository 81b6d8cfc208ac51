package bririria.io;

import java.util.HashMap;

/**
 * An ActionScript object: named properties and, for a typed object, its type name.
 *
 */
public class ASObject extends HashMap {
	/**
	 * The type name, null for an untyped object.
	 */
	private String type;

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}
}
