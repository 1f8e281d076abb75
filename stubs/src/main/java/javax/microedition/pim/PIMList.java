/*
 * Stand-in for the JSR-75 PIM API (the address book), which MicroEmulator lacks:
 * only what the MIDlet calls, reading contacts from the text file named by the
 * system property pim.contacts.
 */
package javax.microedition.pim;

import java.util.Enumeration;

/**
 * An open list of PIM items.
 */
public interface PIMList {
	/** The items of the list. */
	Enumeration items() throws PIMException;

	/** Closes the list. */
	void close() throws PIMException;
}
