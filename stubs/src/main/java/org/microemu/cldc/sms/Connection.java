/*
 * Stand-in for the SMS side of WMA, which MicroEmulator lacks: the "sms://"
 * protocol for MicroEmulator's Connector and a stand-in network that records the
 * messages sent instead of delivering them.
 */
package org.microemu.cldc.sms;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Vector;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessagePart;
import javax.wireless.messaging.MultipartMessage;
import javax.wireless.messaging.TextMessage;

import org.microemu.microedition.io.ConnectionImplementation;

/**
 * The "sms://number" connection. Connector makes one with the no-argument
 * constructor and asks it to open the URL, which gives the connection to the number.
 * <p>
 * Each message sent goes out as one line on System.out, and is appended in UTF-8 to
 * the file named by the system property wma.outbox when that is set:
 * <pre>
 * SMS to &lt;number&gt;: &lt;text, each newline written as \n&gt;
 * MMS to &lt;number&gt;: &lt;type&gt; &lt;size&gt; bytes; &lt;type&gt; &lt;size&gt; bytes
 * </pre>
 * An address without a digit, or a message of a kind the protocol doesn't carry,
 * raises IOException and is not recorded.
 */
public class Connection implements ConnectionImplementation, MessageConnection {
	/** Keeps the lines of messages sent at once from mixing in the outbox. */
	private static final Object OUTBOX_LOCK = new Object();

	/** The number after "sms://"; null in the instance Connector makes to open URLs. */
	private String address;

	public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts) throws IOException {
		Connection connection = newConnection();
		connection.address = name.substring(name.indexOf("://") + 3);
		return connection;
	}

	/** A connection of this protocol, for openConnection to give the address to. */
	protected Connection newConnection() {
		return new Connection();
	}

	/** The kind of message the protocol carries: TEXT_MESSAGE for SMS. */
	protected String carriedType() {
		return TEXT_MESSAGE;
	}

	public Message newMessage(String type) {
		if (TEXT_MESSAGE.equals(type))
			return new Text();
		if (MULTIPART_MESSAGE.equals(type))
			return new Multipart();
		throw new IllegalArgumentException("unknown message type: " + type);
	}

	public void send(Message msg) throws IOException {
		if (!hasDigit(address))
			throw new IOException("no number to send to: " + address);
		String line;
		if (msg instanceof TextMessage && TEXT_MESSAGE.equals(carriedType()))
			line = "SMS to " + address + ": " + escapeNewlines(((TextMessage) msg).getPayloadText());
		else if (msg instanceof MultipartMessage && MULTIPART_MESSAGE.equals(carriedType()))
			line = "MMS to " + address + ": " + describeParts(((MultipartMessage) msg).getMessageParts());
		else
			throw new IOException("this protocol carries only messages of type " + carriedType());
		record(line);
	}

	/** Nothing to release: the stand-in network holds no resources per connection. */
	public void close() throws IOException {
	}

	private static boolean hasDigit(String s) {
		if (s == null)
			return false;
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c >= '0' && c <= '9')
				return true;
		}
		return false;
	}

	private static String escapeNewlines(String text) {
		if (text == null)
			return "";
		StringBuffer sb = new StringBuffer(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c == '\n')
				sb.append("\\n");
			else
				sb.append(c);
		}
		return sb.toString();
	}

	private static String describeParts(MessagePart[] parts) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < parts.length; i++) {
			if (i > 0)
				sb.append("; ");
			sb.append(parts[i].getMIMEType()).append(' ').append(parts[i].getLength()).append(" bytes");
		}
		return sb.toString();
	}

	/** Appends the line to the outbox file, if there is one, then prints it. */
	private static void record(String line) throws IOException {
		synchronized (OUTBOX_LOCK) {
			String outbox = System.getProperty("wma.outbox");
			if (outbox != null) {
				Writer out = new OutputStreamWriter(new FileOutputStream(outbox, true), "UTF-8");
				try {
					out.write(line);
					out.write('\n');
				} finally {
					out.close();
				}
			}
			System.out.println(line);
		}
	}

	/** A TextMessage made by newMessage. */
	static final class Text implements TextMessage {
		private String text;

		public void setPayloadText(String data) {
			text = data;
		}

		public String getPayloadText() {
			return text;
		}
	}

	/** A MultipartMessage made by newMessage. */
	static final class Multipart implements MultipartMessage {
		private final Vector parts = new Vector();

		public boolean addMessagePart(MessagePart part) {
			parts.addElement(part);
			return true;
		}

		public MessagePart[] getMessageParts() {
			MessagePart[] result = new MessagePart[parts.size()];
			parts.copyInto(result);
			return result;
		}
	}
}
