/*
 * Stand-in for the WMA (JSR 120/205) messaging API, which MicroEmulator lacks:
 * only what the MIDlet calls, sent to the stand-in network of org.microemu.cldc.sms.
 */
package javax.wireless.messaging;

/**
 * A message that carries text (an SMS).
 */
public interface TextMessage extends Message {
	/** Sets the text to send; null stands for no text. */
	void setPayloadText(String data);

	/** The text to send, or null where none was set. */
	String getPayloadText();
}
