package bririria.io;

import bririria.action.message.ActionMessage;
import bririria.action.message.MessageBody;
import bririria.action.message.MessageHeader;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * This class supports message deserialization as defined in the
 * Flash - RemoteService specification.
 *
 */
public class MessageDeserializer
{

    /**
     * Input stream obtained from the connection.
     */
    private DataInputStream in;

    /**
     * Helper class to deserialize message bodies.
     */
    private DataInput amfIn;

    /**
     * Reset the deserializer and attaches it to the specified InputStream.
     *
     * @param in  The InputStream to use as the message source.
     */
    public void setInputStream(InputStream in) {
        // Both wrappers read the same underlying stream, and neither buffers ahead. So the
        // envelope fields read here and the values read by amfIn stay in stream order. A buffering
        // wrapper on only one side would put them out of step.
        this.in = new DataInputStream(in);
        amfIn = new DataInput();
        amfIn.setInputStream(in);
    }

    /**
     *  Deserializes and returns the next message.
     *
     * @return the deserialized message.
     */
    public ActionMessage readMessage() throws IOException {
        // read message version ID
        int version = in.readUnsignedShort();
        // create a message with that calculated version number
        ActionMessage m = new ActionMessage(version);
        // read and set the number of headers
        int headerCount = in.readUnsignedShort();
        // individually read and add headers
        for(int i = 0; i < headerCount; i++) {
            // Every header must be read before the body count, which follows the headers in the
            // stream. Both counts are unsigned 16-bit values, from 0 to 65535.
            m.addHeader(readHeader());
        }
        // read and set the number of message bodies
        int bodyCount = in.readUnsignedShort();
        // individually read and add bodies
        for(int i = 0; i < bodyCount; i++) {
            m.addBody(readBody());
        }

        return m;
    }

    /**
     *  Returns the next deserialized message header.
     *
     * @return message header.
     */
    private MessageHeader readHeader() throws IOException {
        // read the name of the Header
        String name = in.readUTF();
        // read whether the understanding of Header is required
        boolean mustUnderstand = in.readBoolean();
        // unused message length bytes
        in.readInt();

        // References are numbered afresh for each header and each body, so a reference tag never
        // points into another header or body.
        amfIn.resetReferences();
        Object data = null;
        try {
            // An unknown or unsupported type tag becomes the header's data instead of ending the
            // whole message. IOException still propagates.
            data = amfIn.readObject();
        } catch(UnknownTypeException ex) {
            // keep the exception as the header data
            data = ex;
        }
        return new MessageHeader(name, mustUnderstand, data);
    }

    /**
     *  Returns the next deserialized message body.
     *
     * @return the message body
     */
    private MessageBody readBody() throws IOException {
        // read the message destination and operation
        String targetURI = in.readUTF();
        // read the response URI
        String responseURI = in.readUTF();
        // unused length
        in.readInt();

        amfIn.resetReferences();
        Object data = null;
        try {
            // As with headers, a type error is kept as the body's data and reading continues with
            // the next body.
            data = amfIn.readObject();
        } catch(UnknownTypeException ex) {
            // keep the exception as the body data
            data = ex;
        }
        return new MessageBody(targetURI, responseURI, data);
    }
}
