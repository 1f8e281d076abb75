/*
 * Stand-in for the WMA (JSR 120/205) messaging API, which MicroEmulator lacks:
 * only what the MIDlet calls, sent to the stand-in network of org.microemu.cldc.sms.
 */
package javax.wireless.messaging;

/**
 * One part of a MultipartMessage: bytes and their MIME type. The stand-in network
 * records only the type and the size, so the content ID, location and encoding
 * are accepted and not kept.
 */
public class MessagePart {
	private final byte[] content;
	private final String mimeType;

	/**
	 * A part holding a copy of contents. The content ID, location and encoding
	 * may be null here.
	 */
	public MessagePart(byte[] contents, String mimeType, String contentId, String contentLocation, String enc) {
		if (contents == null || mimeType == null)
			throw new IllegalArgumentException("a message part needs content and a MIME type");
		content = new byte[contents.length];
		System.arraycopy(contents, 0, content, 0, contents.length);
		this.mimeType = mimeType;
	}

	public String getMIMEType() {
		return mimeType;
	}

	/** The number of content bytes. */
	public int getLength() {
		return content.length;
	}
}
