/*
 * Type codes, one byte each, that MessageSerializer writes ahead of every AMF0 value so the reader
 * knows how to decode it.
 */
package bririria.io;

/**
 * The AMF0 type codes.
 *
 */
public interface DataConstants {
	int NUMBER_TYPE = 0;
	int BOOLEAN_TYPE = 1;
	int STRING_TYPE = 2;
	int OBJECT_TYPE = 3;
	int NULL_TYPE = 5;
	int UNDEFINED_TYPE = 6;
	int REFERENCE_TYPE = 7;
	int ECMA_ARRAY_TYPE = 8;
	int END_OF_OBJECT_TYPE = 9;
	int ARRAY_TYPE = 10;
	int DATE_TYPE = 11;
	int LONG_STRING_TYPE = 12;
	int UNSUPPORTED_TYPE = 13;
	int RECORDSET_TYPE = 14;
	int XML_TYPE = 15;
	int TYPED_OBJECT_TYPE = 16;
}
