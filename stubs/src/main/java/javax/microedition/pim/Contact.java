/*
 * Stand-in for the JSR-75 PIM API (the address book), which MicroEmulator lacks:
 * only what the MIDlet calls, reading contacts from the text file named by the
 * system property pim.contacts.
 */
package javax.microedition.pim;

/**
 * An address book entry. A field holds zero or more values, each with its attribute
 * bits; index 0 is the first value.
 */
public interface Contact {
	/** Field: the name as shown. */
	int FORMATTED_NAME = 105;
	/** Field: a phone number. */
	int TEL = 115;

	/** Attribute bit: a fax number. */
	int ATTR_FAX = 4;
	/** Attribute bit: a home number. */
	int ATTR_HOME = 8;
	/** Attribute bit: a mobile number. */
	int ATTR_MOBILE = 16;
	/** Attribute bit: a work number. */
	int ATTR_WORK = 512;

	/** The number of values in the field; 0 for a field the contact doesn't have. */
	int countValues(int field);

	/** The value at index in the field; IndexOutOfBoundsException where there is none. */
	String getString(int field, int index);

	/** The attribute bits of the value at index in the field, 0 for none. */
	int getAttributes(int field, int index);
}
