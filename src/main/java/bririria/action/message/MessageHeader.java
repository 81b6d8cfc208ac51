/*
 * Holds one AMF header: its name, its must-understand flag and its decoded value. All three are
 * fixed at construction, and there are no setters.
 */
package bririria.action.message;

/**
 *
 *  A header of an AMF message
 *
 */

public class MessageHeader
{
    private String name;
    private boolean mustUnderstand;
    private Object data;

    public MessageHeader(String name, boolean mustUnderstand, Object data)
    {
        this.name = name;
        this.mustUnderstand = mustUnderstand;
        this.data = data;
    }

    public String getName()
    {
        return name;
    }

    public boolean getMustUnderstand()
    {
        return mustUnderstand;
    }

    public Object getData()
    {
        return data;
    }
}
