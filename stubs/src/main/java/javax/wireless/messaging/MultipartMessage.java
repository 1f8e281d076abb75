/*
 * Stand-in for the WMA (JSR 120/205) messaging API, which MicroEmulator lacks:
 * only what the MIDlet calls, sent to the stand-in network of org.microemu.cldc.sms.
 */
package javax.wireless.messaging;

/**
 * A message made of parts, each with its own MIME type (an MMS).
 */
public interface MultipartMessage extends Message {
	/** Appends a part. */
	boolean addMessagePart(MessagePart part);

	/** The parts in the order they were added; an empty array when there are none. */
	MessagePart[] getMessageParts();
}
