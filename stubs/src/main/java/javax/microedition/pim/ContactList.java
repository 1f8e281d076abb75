/*
 * Stand-in for the JSR-75 PIM API (the address book), which MicroEmulator lacks:
 * only what the MIDlet calls, reading contacts from the text file named by the
 * system property pim.contacts.
 */
package javax.microedition.pim;

/**
 * A PIM list whose items are Contacts.
 */
public interface ContactList extends PIMList {
}
