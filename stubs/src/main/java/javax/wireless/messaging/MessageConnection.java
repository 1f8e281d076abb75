/*
 * Stand-in for the WMA (JSR 120/205) messaging API, which MicroEmulator lacks:
 * only what the MIDlet calls, sent to the stand-in network of org.microemu.cldc.sms.
 */
package javax.wireless.messaging;

import java.io.IOException;

import javax.microedition.io.Connection;

/**
 * A connection to one address ("sms://number" or "mms://number") that sends messages.
 */
public interface MessageConnection extends Connection {
	/** The kind of newMessage for a TextMessage. */
	String TEXT_MESSAGE = "text";
	/** The kind of newMessage for a MultipartMessage. */
	String MULTIPART_MESSAGE = "multipart";

	/**
	 * A new empty message of the given kind, TEXT_MESSAGE or MULTIPART_MESSAGE.
	 * Any other kind raises IllegalArgumentException.
	 */
	Message newMessage(String type);

	/** Sends the message to the connection's address; IOException where it can't be delivered. */
	void send(Message msg) throws IOException;
}
