package bririria.io;

import bririria.util.CaseInsensitiveMap;
import bririria.util.RB;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.UTFDataFormatException;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * This is the deserializer superclass class to support message
 * deserialization as defined in the Flash - RemoteService specification.
 *
 */
public class DataInput implements DataConstants {
	/**
	 * Data stream from client.
	 */
	private DataInputStream in = null;

	/**
	 * Initial size of the cache of deserialized objects
	 */
	private static final int INITIAL_OBJECT_COUNT = 256;

	/**
	 * Size of the chunks in which long strings are read from the stream
	 */
	private static final int READ_CHUNK_SIZE = 8192;

	/**
	 * Cache of deserialized objects
	 */
	private Object[] _deserializedObjects = null;

	/**
	 * Size of the cache
	 */
	private int _deserializedObjectCount = 0;

	/**
	 * Reset the deserializer and attaches it to the specified InputStream.
	 *
	 * @param in The InputStream to use as the message source.
	 */
	public void setInputStream(InputStream in) {
		this.in = new DataInputStream(in);
                resetReferences();
	}

        public void resetReferences() {
		// setup an array to store references to previously deser. objects
		if(_deserializedObjects != null) {
			// Only the used slots are cleared, which releases earlier objects and keeps any
			// capacity the table has grown to.
			for(int i = 0; i < _deserializedObjectCount; i++)
				_deserializedObjects[i] = null;
		} else {
			_deserializedObjects = new Object[INITIAL_OBJECT_COUNT];
		}
		// we are just starting out so set the count to zero
		_deserializedObjectCount = 0;
        }

	/**
	 *  Returns the deserialized Date.
	 *
	 * @return Date
	 */
	private Date readDateValue() throws IOException {
		long time = (long) in.readDouble();
                // the timezone offset is read but not applied
		in.readShort();
	    return new Date(time);
	}

	/**
	 *  Returns the deserialized ArrayList.
	 *
	 * @return ArrayList
	 */
	private ArrayList readArrayValue() throws IOException, UnknownTypeException {
		// The size comes from the stream. A negative value reads no elements, and capacity is
		// capped at 256 so a large count allocates nothing before its elements arrive.
		int size = in.readInt();
		// setup the values array
		ArrayList l = new ArrayList(size < 0 ? 0 : Math.min(size, INITIAL_OBJECT_COUNT));

		// store the reference to this array
		rememberObject(l);

		int type;
		// read the individual values from the array
		for(int i = 0; i < size; i++) {
			type = in.readByte();
			l.add(readObjectValue(type));
		}

		return l;
	}

	/**
	 * Reads an associative array of name/value pairs into a case-insensitive map.
	 * @return Map
	 */
	private Map readECMAArrayValue() throws IOException, UnknownTypeException {
		// The size is only a capacity hint here. Entries are read until the end token, however
		// many there are.
		int size = in.readInt();
		// setup the array
                CaseInsensitiveMap h;
		if(size <= 0)
			h = new CaseInsensitiveMap();
		else
			h = new CaseInsensitiveMap(Math.min(size, INITIAL_OBJECT_COUNT));

		// store the reference to this array
		rememberObject(h);

		// array elements end with the end of object token
		int type = 999;
		// 999 is just a value other than the end token, so the loop body runs at least once.
		while(type != END_OF_OBJECT_TYPE) {
			// read name-type-value tuple
			String name = in.readUTF();
			// The end token is preceded by a name, which is read and then discarded.
			type = in.readByte();
			// if the end of object token is
			// received then end
			if(type == END_OF_OBJECT_TYPE)
				continue;
			// add the tuple to the array
			Object value = readObjectValue(type);
			h.put(name, value);
		}

		return h;
	}

	/**
	 * Reads a simple Object. An object is an opaque container that holds name/value
	 * pairs.
	 *
	 * @return ASObject
	 */
	private ASObject readObjectValue() throws IOException, UnknownTypeException {
		// create an object that will hold property tuples
		ASObject m = new ASObject();
		// store the reference to this object
		rememberObject(m);
		// name-type-value triplets start with name
		String name = in.readUTF();
		// property tuples are name, type and value; the end token ends the object
		for(int type = in.readByte(); type != END_OF_OBJECT_TYPE; type = in.readByte())
		{
			// set the property
			m.put(name, readObjectValue(type));
			// read the next property's name
			name = in.readUTF();
		}
		// return a non-typed object
		return m;
	}

	/**
	 *  Deserializes and returns the next object.
	 *
	 * @return Object
	 */
	public Object readObject() throws IOException, UnknownTypeException {
		// readByte is signed, so tags from 128 to 255 arrive negative and reach the default case.
		int type = in.readByte();
		return readObjectValue(type);
	}

	private Object readObjectValue(int type) throws IOException, UnknownTypeException {
		Object value = null;
		// object types built dynamically
		switch(type) {
			case NUMBER_TYPE:
				value = new Double(in.readDouble());
				break;
			case BOOLEAN_TYPE:
				value = new Boolean(in.readBoolean());
				break;
			case STRING_TYPE:
				value = in.readUTF();
				break;
			case OBJECT_TYPE:
				value = readObjectValue();
				break;
			case NULL_TYPE:
				value = null;
				break;
			case UNDEFINED_TYPE:
				value = null;
				break;
			case REFERENCE_TYPE:
				// Reference numbers are unsigned 16-bit, so only the first 65536 registered
				// objects can be named. An index not yet registered is rejected instead of
				// resolving to null.
				int refNum = in.readUnsignedShort();
				if(refNum >= _deserializedObjectCount)
					throw new IOException("Invalid object reference: " + refNum);
				// The same instance is returned, so shared and cyclic graphs come back shared, and
				// a container may contain itself.
				value = _deserializedObjects[refNum]; // resolve reference
				break;
			case ECMA_ARRAY_TYPE:
				value = readECMAArrayValue();
				break;
			case END_OF_OBJECT_TYPE:
				throw new UnknownTypeException(RB.getString(getClass(), "DataInput.unexpected"));
			case ARRAY_TYPE:
				value = readArrayValue();
				break;
			case DATE_TYPE:
				value = readDateValue();
				break;
			case LONG_STRING_TYPE:
				value = readLongUTF();
				break;
			case UNSUPPORTED_TYPE:
				// TODO: might have to process any further data passed with this object
				throw new UnknownTypeException(RB.getString(getClass(), "DataInput.unsupported"));
			case RECORDSET_TYPE:
				throw new UnknownTypeException(RB.getString(getClass(), "DataInput.recordsets"));
			case XML_TYPE:
				value = readDocumentValue();
				break;
			case TYPED_OBJECT_TYPE:
				// The type name comes before the property block. The object registers inside
				// readObjectValue before its properties are read, the same as an untyped object.
				String typevalue = in.readUTF();
                                ASObject mapValue = readObjectValue();
                                value=mapValue;
                                mapValue.setType(typevalue);
				break;
			default:
				throw new UnknownTypeException(RB.getString(getClass(), "DataInput.unknownType", "("+type+")"));
		}

		return value;
	}

	private Object readDocumentValue() throws IOException {
		try {
			String rawXML = readLongUTF();
                        // strip &nbsp; entities, which XML does not define
			try {
                                // The forms with an adjacent space are removed first so that the
                                // space goes too. The bare form is removed last to catch the rest.
                                rawXML = rawXML.replaceAll("&nbsp; ", "");
                                rawXML = rawXML.replaceAll(" &nbsp;", "");
                                rawXML = rawXML.replaceAll("&nbsp;", "");
                        } catch (Exception e) {
                            System.out.println("GATEWAY FLASH &nbsp; WORKAROUND EXCEPTION");
                            e.printStackTrace();
                        }                        
			StringReader strReader = new StringReader(rawXML);
			InputSource inputSource = new InputSource(strReader);
			DocumentBuilderFactory bdFac = DocumentBuilderFactory.newInstance();
			bdFac.setNamespaceAware(false);
			bdFac.setValidating(false);
			// keep external entities and DTDs out of client-supplied XML
			try {
				bdFac.setFeature("http://xml.org/sax/features/external-general-entities", false);
				bdFac.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				bdFac.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			} catch (ParserConfigurationException ignored) {}
			DocumentBuilder bd = bdFac.newDocumentBuilder();
			Object value = bd.parse(inputSource);
			try {
				value = cfDoc2XmlNodeList((Document)value);
			} catch (Exception e) {}                
			return value;
		} catch (ParserConfigurationException pe) {
			// Parser failures reach the caller as IOException carrying only the message.
			throw new IOException(pe.getMessage());
		} catch (SAXException se) {
			throw new IOException(se.getMessage());
		}
	}

	private Object cfDoc2XmlNodeList(Document obj) {
		Object nl = null;
		try {
			// If this class cannot be loaded or constructed, the parsed Document is returned
			// unchanged.
			Class c = Class.forName("coldfusion.xml.XmlNodeList");
			Constructor con = c.getConstructor(new Class[] { Document.class, Boolean.TYPE });
			nl = con.newInstance(new Object[] { obj, Boolean.TRUE });
		}
		catch (Exception ex) {
			return obj;
		}
		if (nl == null)
			nl = obj;
		return nl;
	}
	
	/**
	 *  Adds an Object to the cache of deserialized objects so that later
	 *  references can resolve to it.
	 *
	 * @param obj the object to remember
	 */

	private void rememberObject(Object obj) {
		/* if its out of bound, add another object again with
		twice the size than the previous one. (brrr its big!)
		*/
		if(_deserializedObjectCount >= _deserializedObjects.length) {
			// got to add bytes
			Object[] temp = new Object[2*_deserializedObjects.length];
			// The table doubles, from 256 to 512 to 1024 and so on. The copy keeps every index
			// already handed out valid.
			System.arraycopy(_deserializedObjects, 0, temp, 0, _deserializedObjects.length);
			_deserializedObjects = temp;
		}
		// Objects get indices in the order they are opened, starting at 0, and a reference tag (7)
		// names that index. Arrays, maps and objects register before their children are read, so a
		// child can refer back to a container that encloses it. Strings and dates are never
		// registered.
		_deserializedObjects[_deserializedObjectCount++] = obj;
	}

	/**
     * Read the byte array and append the string content,
     * using a particular UTF encoding.  This final assembly step is
     * necessary since we can't be sure we have a valid standalone
     * string until we've read all of the data.
     *
     * @exception java.io.UTFDataFormatException if invalid UTF8 data is
     *            detected.
     */
	private String readLongUTF() throws IOException {
		// The 32-bit length counts bytes, not characters. A length of 0 gives an empty string.
		int utflen = in.readInt();

        byte[] bytearr = readBytes(utflen);
        StringBuffer str = new StringBuffer(utflen);
        int c, char2, char3;
        int count = 0;

        while (count < utflen) {
            c = bytearr[count] & 0xff;
            // Only the 1-, 2- and 3-byte forms are accepted. Lead bytes 10xxxxxx and 1111xxxx are
            // rejected, so 4-byte sequences fail. For example, C3 A9 gives (0x03 << 6) | 0x29 =
            // 0xE9, and E2 82 AC gives 0x20AC.
            switch (c >> 4) {
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 7: // 1 byte format: 0xxxxxxx
                    count++;
                    str.append((char) c);
                    break;

                case 12:
                case 13: // 2 byte format: 110xxxxx 10xxxxxx
                    count += 2;
                    // The length is checked before indexing, so a sequence cut off by the end of
                    // the data raises a format error, not an index exception.
                    if (count > utflen)
                        throw new UTFDataFormatException();
                    char2 = bytearr[count - 1];
                    if ((char2 & 0xC0) != 0x80)
                        throw new UTFDataFormatException();
                    str.append((char) (((c & 0x1F) << 6) | (char2 & 0x3F)));
                    break;

                case 14: // 3 byte format: 1110xxxx 10xxxxxx 10xxxxxx
                    count += 3;
                    if (count > utflen)
                        throw new UTFDataFormatException();
                    char2 = bytearr[count - 2];
                    char3 = bytearr[count - 1];
                    if (((char2 & 0xC0) != 0x80) || ((char3 & 0xC0) != 0x80))
                        throw new UTFDataFormatException();
                    str.append((char) (((c & 0x0F) << 12) | ((char2 & 0x3F) << 6) | ((char3 & 0x3F) << 0)));
                    break;

                default: // 10xx xxxx, 1111 xxxx
                    throw new UTFDataFormatException();
            }
        }
        return new String(str);
    }

	/**
	 * Reads the given number of bytes, growing the buffer only as data arrives.
	 */
	private byte[] readBytes(int len) throws IOException {
		if (len < 0)
			throw new UTFDataFormatException();
		// Data is read in chunks of at most 8192 bytes, so a declared length longer than the
		// stream ends in EOFException from readFully once only the bytes actually sent are
		// buffered. For example, 20000 reads 8192, 8192 and 3616 bytes, and 0 reads nothing.
		ByteArrayOutputStream buf = new ByteArrayOutputStream(Math.min(len, READ_CHUNK_SIZE));
		byte[] chunk = new byte[Math.min(len, READ_CHUNK_SIZE)];
		int remaining = len;
		while (remaining > 0) {
			int n = Math.min(remaining, chunk.length);
			in.readFully(chunk, 0, n);
			buf.write(chunk, 0, n);
			remaining -= n;
		}
		return buf.toByteArray();
	}
}
