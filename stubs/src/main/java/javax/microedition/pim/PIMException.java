/*
 * Stand-in for the JSR-75 PIM API (the address book), which MicroEmulator lacks:
 * only what the MIDlet calls, reading contacts from the text file named by the
 * system property pim.contacts.
 */
package javax.microedition.pim;

/**
 * A PIM list that can't be opened or used.
 */
public class PIMException extends Exception {
	public PIMException(String detailMessage) {
		super(detailMessage);
	}
}
