/*
 * Writes an ActionMessage as AMF0 bytes: the version, then the headers, then the bodies, with each
 * value preceded by its type code. writeObject picks an encoding by testing the Java type in a
 * fixed order. It recurses through maps, collections, arrays, beans and record sets, so nested
 * values take the same path. Result sets become a typed RecordSet object whose serverInfo holds
 * the total count, the first rows and, for pageable sets, the ID and service name used for later
 * pages. setOutputStream must be called before any write.
 */
package bririria.io;

import bririria.action.message.ActionMessage;
import bririria.action.message.MessageBody;
import bririria.action.message.MessageHeader;
import bririria.sql.PageableResultSet;

import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringWriter;
import java.lang.reflect.Array;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;

/**
 * This class supports message serialization as defined in the
 * Flash - RemoteService specification, the mirror of MessageDeserializer.
 *
 */
public class MessageSerializer implements DataConstants {
	/**
	 * DataOutputStream writes shorts, ints and doubles big-endian, as AMF0 expects.
	 */
	private DataOutputStream out;

	/**
	 * Attaches the serializer to the specified OutputStream.
	 *
	 * @param out The OutputStream the message is written to.
	 */
	public void setOutputStream(OutputStream out) {
		this.out = new DataOutputStream(out);
	}

	/**
	 * Writes the message: version, headers, then bodies.
	 *
	 * @param m the message
	 */
	public void writeMessage(ActionMessage m) throws IOException {
		out.writeShort(m.getVersion());
		out.writeShort(m.getHeaders().size());
		for (Iterator i = m.getHeaders().iterator(); i.hasNext();) {
			MessageHeader header = (MessageHeader) i.next();
			// writeUTF throws if a name encodes to more than 65535 bytes.
			out.writeUTF(header.getName());
			out.writeBoolean(header.getMustUnderstand());
			out.writeInt(-1); // length unknown
			writeObject(header.getData());
		}
		out.writeShort(m.getBodies().size());
		for (Iterator i = m.getBodies().iterator(); i.hasNext();) {
			MessageBody body = (MessageBody) i.next();
			String target = body.getTargetURI();
			// A reply method is appended to the target; for example, "/1" plus "/onStatus" gives
			// "/1/onStatus". A null reply method writes the target alone.
			out.writeUTF(body.getReplyMethod() == null ? target : target + body.getReplyMethod());
			out.writeUTF(body.getResponseURI());
			out.writeInt(-1);
			writeObject(body.getData());
		}
		// Flushing pushes the buffered bytes to the underlying stream before the caller reads the
		// reply.
		out.flush();
	}

	/**
	 * Writes a value with its type code.
	 *
	 * @param value a Java value
	 */
	public void writeObject(Object value) throws IOException {
		// The order of the tests matters. An ASObject is also a Map, so it is tested before Map,
		// and the typed form before the untyped one. PageableResultSet is tested before ResultSet,
		// and anything unmatched falls through to writeBean.
		if (value == null) {
			out.writeByte(NULL_TYPE);
		} else if (value instanceof Number) {
			out.writeByte(NUMBER_TYPE);
			// Every Number becomes a double, so an Integer 5 is read back as 5.0.
			out.writeDouble(((Number) value).doubleValue());
		} else if (value instanceof Boolean) {
			out.writeByte(BOOLEAN_TYPE);
			out.writeBoolean(((Boolean) value).booleanValue());
		} else if (value instanceof String || value instanceof Character) {
			writeString(value.toString());
		} else if (value instanceof Date) {
			out.writeByte(DATE_TYPE);
			out.writeDouble(((Date) value).getTime());
			// The time zone offset is always written as 0.
			out.writeShort(0); // time zone
		} else if (value instanceof Document) {
			out.writeByte(XML_TYPE);
			writeLongUTF(toUTF(toXML((Document) value)));
		} else if (value instanceof ASObject && ((ASObject) value).getType() != null) {
			out.writeByte(TYPED_OBJECT_TYPE);
			out.writeUTF(((ASObject) value).getType());
			writeProperties((Map) value);
		} else if (value instanceof ASObject) {
			out.writeByte(OBJECT_TYPE);
			writeProperties((Map) value);
		} else if (value instanceof Map) {
			out.writeByte(ECMA_ARRAY_TYPE);
			// The ECMA array count comes first. writeProperties still ends the entries with the
			// empty name and the end marker.
			out.writeInt(((Map) value).size());
			writeProperties((Map) value);
		} else if (value instanceof Collection) {
			writeArray((Collection) value);
		} else if (value.getClass().isArray()) {
			// Array.get boxes primitive elements, so an int[] {1, 2} is written like a list of
			// Integers, which become doubles.
			List list = new ArrayList();
			for (int i = 0; i < Array.getLength(value); i++)
				list.add(Array.get(value, i));
			writeArray(list);
		} else if (value instanceof PageableResultSet) {
			PageableResultSet rs = (PageableResultSet) value;
			try {
				// Only the first page is sent: getInitialDownloadCount rows from row 1. With five
				// rows and a download count of 2, that is rows 1 and 2.
				List page = (List) rs.getRecords(1, rs.getInitialDownloadCount()).get("Page");
				writeRecordSet(rs.getRowCount(), page, rs.getServiceName(), rs.getColumnNames(), rs.getID());
			} catch (java.sql.SQLException e) {
				throw new IOException(e.getMessage(), e);
			}
		} else if (value instanceof ResultSet) {
			writeResultSet((ResultSet) value);
		} else {
			writeBean(value);
		}
	}

	private void writeString(String s) throws IOException {
		byte[] bytes = toUTF(s);
		// The limit counts encoded bytes, not chars. For example, 30000 pairs of é (2 bytes) and €
		// (3 bytes) make 150000 bytes and take the long form.
		if (bytes.length > 65535) {
			out.writeByte(LONG_STRING_TYPE);
			writeLongUTF(bytes);
		} else {
			out.writeByte(STRING_TYPE);
			out.writeShort(bytes.length);
			out.write(bytes);
		}
	}

	private void writeLongUTF(byte[] bytes) throws IOException {
		out.writeInt(bytes.length);
		out.write(bytes);
	}

	/**
	 * Encodes a string as DataInput decodes it: 1, 2 or 3 bytes a char.
	 */
	private byte[] toUTF(String s) {
		ByteArrayOutputStream buf = new ByteArrayOutputStream(s.length());
		for (int i = 0; i < s.length(); i++) {
			int c = s.charAt(i);
			// Char 0 fails the first test and takes the two-byte form, and each half of a
			// surrogate pair gets its own three-byte form. This matches what DataInput.readUTF
			// decodes.
			if (c >= 0x0001 && c <= 0x007F) {
				buf.write(c);
			} else if (c <= 0x07FF) {
				buf.write(0xC0 | (c >> 6));
				buf.write(0x80 | (c & 0x3F));
			} else {
				buf.write(0xE0 | (c >> 12));
				buf.write(0x80 | ((c >> 6) & 0x3F));
				buf.write(0x80 | (c & 0x3F));
			}
		}
		return buf.toByteArray();
	}

	private String toXML(Document doc) throws IOException {
		try {
			StringWriter xml = new StringWriter();
			// A Transformer made without a stylesheet copies the DOM to text unchanged.
			TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(xml));
			return xml.toString();
		} catch (javax.xml.transform.TransformerException e) {
			throw new IOException(e.getMessage(), e);
		}
	}

	/**
	 * Writes name/value pairs and the end of object marker.
	 */
	private void writeProperties(Map map) throws IOException {
		for (Iterator i = map.entrySet().iterator(); i.hasNext();) {
			Map.Entry e = (Map.Entry) i.next();
			out.writeUTF(String.valueOf(e.getKey()));
			writeObject(e.getValue());
		}
		// An empty name followed by code 9 closes the object; the reader relies on this pair to
		// stop.
		out.writeUTF("");
		out.writeByte(END_OF_OBJECT_TYPE);
	}

	private void writeArray(Collection c) throws IOException {
		out.writeByte(ARRAY_TYPE);
		out.writeInt(c.size());
		for (Iterator i = c.iterator(); i.hasNext();)
			writeObject(i.next());
	}

	/**
	 * Writes a Java bean as an object of its readable properties.
	 */
	private void writeBean(Object bean) throws IOException {
		ASObject properties = new ASObject();
		try {
			// Using Object.class as the stop class leaves out getClass, so no "class" property is
			// sent.
			PropertyDescriptor[] pds = Introspector.getBeanInfo(bean.getClass(), Object.class).getPropertyDescriptors();
			for (int i = 0; i < pds.length; i++) {
				// Write-only properties have no read method and are skipped.
				if (pds[i].getReadMethod() != null)
					properties.put(pds[i].getName(), pds[i].getReadMethod().invoke(bean, new Object[0]));
			}
		} catch (Exception e) {
			throw new IOException(e.getMessage(), e);
		}
		// The bean goes out as an untyped object, so its Java class name is not sent.
		writeObject(properties);
	}

	/**
	 * Writes all rows of a plain ResultSet as a RecordSet.
	 */
	private void writeResultSet(ResultSet rs) throws IOException {
		try {
			ResultSetMetaData md = rs.getMetaData();
			String[] names = new String[md.getColumnCount()];
			for (int i = 0; i < names.length; i++)
				names[i] = md.getColumnName(i + 1);
			List rows = new ArrayList();
			// Every remaining row is read into memory and sent at once. The null ID and service
			// name give the client nothing to page with.
			while (rs.next()) {
				List row = new ArrayList(names.length);
				for (int i = 1; i <= names.length; i++)
					row.add(rs.getObject(i));
				rows.add(row);
			}
			writeRecordSet(rows.size(), rows, null, names, null);
		} catch (java.sql.SQLException e) {
			throw new IOException(e.getMessage(), e);
		}
	}

	/**
	 * Writes the RecordSet typed object with its first rows.
	 */
	private void writeRecordSet(int totalCount, List initialData, String serviceName, String[] columnNames, String id) throws IOException {
		ASObject serverInfo = new ASObject();
		serverInfo.put("totalCount", new Integer(totalCount));
		serverInfo.put("initialData", initialData);
		// The cursor of 1 says the initial data begins at the first row.
		serverInfo.put("cursor", new Integer(1));
		serverInfo.put("serviceName", serviceName);
		serverInfo.put("columnNames", Arrays.asList(columnNames));
		serverInfo.put("version", new Integer(1));
		serverInfo.put("id", id);
		ASObject recordSet = new ASObject();
		recordSet.setType("RecordSet");
		recordSet.put("serverInfo", serverInfo);
		writeObject(recordSet);
	}
}
