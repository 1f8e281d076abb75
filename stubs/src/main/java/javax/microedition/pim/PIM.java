/*
 * Stand-in for the JSR-75 PIM API (the address book), which MicroEmulator lacks:
 * only what the MIDlet calls, reading contacts from the text file named by the
 * system property pim.contacts.
 */
package javax.microedition.pim;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.Vector;

/**
 * The phone's PIM database. Here it holds only the contact list, read from the
 * UTF-8 file named by the system property pim.contacts, one contact a line:
 * <pre>
 * Name|T:number|T:number...
 * </pre>
 * T is H, M, W or F for a home, mobile, work or fax number, any other letter for a
 * number without attribute. A line starting with | has no name. Blank lines and
 * lines starting with # are skipped.
 */
public abstract class PIM {
	/** List type: the address book. */
	public static final int CONTACT_LIST = 1;
	/** List mode: items are only read. */
	public static final int READ_ONLY = 1;

	private static final PIM instance = new FilePIM();

	protected PIM() {
	}

	public static PIM getInstance() {
		return instance;
	}

	/**
	 * Opens a list of the given type. PIMException where the type isn't
	 * CONTACT_LIST or the address book can't be read.
	 */
	public abstract PIMList openPIMList(int pimListType, int mode) throws PIMException;
}

/**
 * The PIM of the stand-in phone: each openPIMList reads the address book file anew.
 * The lists can only be read, whatever the mode.
 */
final class FilePIM extends PIM {
	public PIMList openPIMList(int pimListType, int mode) throws PIMException {
		if (pimListType != CONTACT_LIST)
			throw new PIMException("no PIM list of type " + pimListType);
		String path = System.getProperty("pim.contacts");
		if (path == null)
			throw new PIMException("no address book: the property pim.contacts is not set");
		Vector contacts = new Vector();
		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(path), "UTF-8"));
			try {
				String line;
				int lineNumber = 0;
				while ((line = in.readLine()) != null) {
					lineNumber++;
					if (line.trim().length() == 0 || line.startsWith("#"))
						continue;
					contacts.addElement(parseContact(line, path + ":" + lineNumber));
				}
			} finally {
				in.close();
			}
		} catch (IOException e) {
			throw new PIMException("can't read the address book " + path + ": " + e.getMessage());
		}
		return new FileContactList(contacts);
	}

	/** The contact on one line of the address book; where names the line for errors. */
	private static Contact parseContact(String line, String where) throws PIMException {
		int end = line.indexOf('|');
		if (end < 0)
			end = line.length();
		FileContact contact = new FileContact(line.substring(0, end));
		while (end < line.length()) {
			int start = end + 1;
			end = line.indexOf('|', start);
			if (end < 0)
				end = line.length();
			String entry = line.substring(start, end);
			if (entry.length() < 3 || entry.charAt(1) != ':')
				throw new PIMException(where + ": a number is written T:number, not \"" + entry + "\"");
			contact.addNumber(entry.substring(2), attributeOf(entry.charAt(0)));
		}
		return contact;
	}

	private static int attributeOf(char letter) {
		switch (letter) {
		case 'H':
			return Contact.ATTR_HOME;
		case 'M':
			return Contact.ATTR_MOBILE;
		case 'W':
			return Contact.ATTR_WORK;
		case 'F':
			return Contact.ATTR_FAX;
		default:
			return 0;
		}
	}
}

/**
 * The contact list read by FilePIM.
 */
final class FileContactList implements ContactList {
	private final Vector contacts;

	FileContactList(Vector contacts) {
		this.contacts = contacts;
	}

	public Enumeration items() {
		return contacts.elements();
	}

	/** Nothing to release: the list was read whole. */
	public void close() {
	}
}

/**
 * A contact of the address book file: at most one name and any number of phone numbers.
 */
final class FileContact implements Contact {
	/** The name, none or one. */
	private final Vector names = new Vector();
	private final Vector numbers = new Vector();
	/** The attribute bits of each number, as Integers. */
	private final Vector numberAttributes = new Vector();

	/** A contact with the given name; an empty name means none. */
	FileContact(String name) {
		if (name.length() > 0)
			names.addElement(name);
	}

	void addNumber(String number, int attributes) {
		numbers.addElement(number);
		numberAttributes.addElement(new Integer(attributes));
	}

	/** The values of the field: empty for the fields a contact doesn't have. */
	private Vector values(int field) {
		if (field == FORMATTED_NAME)
			return names;
		if (field == TEL)
			return numbers;
		return new Vector();
	}

	public int countValues(int field) {
		return values(field).size();
	}

	public String getString(int field, int index) {
		return (String) values(field).elementAt(index);
	}

	public int getAttributes(int field, int index) {
		return field == TEL ? ((Integer) numberAttributes.elementAt(index)).intValue() : 0;
	}
}
