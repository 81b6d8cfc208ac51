/*
 * Reads a hand-built AMF message and checks that an object reference yields the very same object
 * and that undefined reads as null.
 */
package bririria.io;

import static org.junit.Assert.*;

import bririria.action.message.MessageBody;

import java.io.ByteArrayInputStream;
import java.util.List;

import org.junit.Test;

public class MessageDeserializerTest {
    @Test
    public void referenceGivesTheSameObjectAndUndefinedIsNull() throws Exception {
        byte[] amf = { 0, 0, 0, 0, 0, 1, 0, 1, 't', 0, 2, '/', '1', -1, -1, -1, -1,
            10, 0, 0, 0, 3, 3, 0, 0, 9, 7, 0, 1, 6 };
        MessageDeserializer in = new MessageDeserializer();
        in.setInputStream(new ByteArrayInputStream(amf));
        // The first body's data holds the call's arguments as a list.
        List args = (List) ((MessageBody) in.readMessage().getBodies().get(0)).getData();
        assertSame(args.get(0), args.get(1));
        assertNull(args.get(2));
    }
}
