package bririria.io;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * The fault a Flash client reads from an /onStatus reply.
 *
 */
public class ErrorObject extends ASObject {
	public ErrorObject(String description, Throwable t) {
		StringWriter details = new StringWriter();
		t.printStackTrace(new PrintWriter(details));
		put("code", "SERVER.PROCESSING");
		put("level", "error");
		put("description", description);
		put("details", details.toString());
		put("type", t.getClass().getName());
	}
}
