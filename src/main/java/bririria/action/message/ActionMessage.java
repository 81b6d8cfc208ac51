/*
 * Holds an AMF message as a version plus ordered lists of headers and bodies; the no-argument
 * constructor uses version 0.
 */
package bririria.action.message;

import java.util.ArrayList;
import java.util.List;

/**
 *
 *  An AMF message: a version, headers and bodies
 *
 */

public class ActionMessage
{
    private int version;
    private List headers = new ArrayList();
    private List bodies = new ArrayList();

    public ActionMessage()
    {
        this(0);
    }

    public ActionMessage(int version)
    {
        this.version = version;
    }

    public int getVersion()
    {
        return version;
    }

    /**
     * Returns the list itself, so changes made through it show in the message.
     */
    public List getHeaders()
    {
        return headers;
    }

    public void addHeader(MessageHeader header)
    {
        headers.add(header);
    }

    public List getBodies()
    {
        return bodies;
    }

    public void addBody(MessageBody body)
    {
        bodies.add(body);
    }
}
