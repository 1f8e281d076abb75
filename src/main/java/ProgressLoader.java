import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Image;
import javax.microedition.pim.Contact;
import javax.microedition.pim.PIM;
import javax.microedition.pim.PIMException;
import javax.microedition.pim.PIMList;
import javax.microedition.rms.RecordStoreException;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessagePart;
import javax.wireless.messaging.MultipartMessage;
import javax.wireless.messaging.TextMessage;

/**
 * A task of the canvas run on a thread of its own: 1 sends the message as SMS, 2 as MMS, 3
 * downloads the postcard, 4 reads the address book, 7 orders a club release by SMS.
 */
final class ProgressLoader implements Runnable {
	/** 0 while the task runs, 1 success, 2 failure. */
	static volatile int status = 0;
	/** The task whose result counts; clear drops it. */
	private static ProgressLoader running = null;

	private final byte type;
	/** Results handed to the canvas once the task has succeeded. */
	private byte[] imageData;
	private Image image;
	private TextLines[] contacts;

	ProgressLoader(byte type) {
		this.type = type;
		status = 0;
		running = this;
		new Thread(this).start();
	}

	/** Drops the running task: a result that comes later changes nothing. */
	static synchronized void clear() {
		status = 0;
		running = null;
	}

	public void run() {
		boolean done;
		try {
			done = work();
		} catch (Exception e) {
			System.out.println("ProgressLoader " + type + ": " + e);
			done = false;
		}
		synchronized (ProgressLoader.class) {
			if (running != this)
				return;
			if (done && type == 3) {
				SMSMIX_InLove.resourceReader.imageData = imageData;
				MainCanvas.postcardImage = image;
			} else if (done && type == 4)
				MainCanvas.addressBookList = contacts;
			status = done ? 1 : 2;
		}
	}

	private boolean work() throws Exception {
		switch (type) {
			case 1:
			case 2:
				return sendToRecipients(type == 2);
			case 3:
				return download();
			case 4:
				return readAddressBook();
			case 7:
				send(AppProperties.get(MainCanvas.midlet, AppInstallInfo.CLUB_NUMBER),
						AppProperties.get(MainCanvas.midlet, "Release-Code-" + (MainCanvas.selectedRow + 1)), null);
				return true;
			default:
				return false;
		}
	}

	/** Sends the message to every recipient, then remembers them. */
	private static boolean sendToRecipients(boolean mms) throws IOException, RecordStoreException {
		TextLines[] recipients = MainCanvas.contactList;
		int count = recipients[1].lineCount;
		String[] names = new String[count], numbers = new String[count];
		for (int i = 0; i < count; i++) {
			// A name row is "name / number", or the number alone.
			String row = recipients[0].rowText(i);
			int separator = row.lastIndexOf(" / ");
			names[i] = separator == -1 ? "No name" : row.substring(0, separator);
			numbers[i] = recipients[1].rowText(i);
			send(numbers[i], MainCanvas.messageBody, mms ? SMSMIX_InLove.resourceReader.imageData : null);
		}
		for (int i = 0; i < count; i++)
			PhoneCache.remember(names[i], numbers[i], recipients[2].rowText(i));
		MainCanvas.phoneList = null;
		return true;
	}

	/** Sends the text as an SMS, or with the image as an MMS. */
	private static void send(String number, String text, byte[] image) throws IOException {
		MessageConnection connection = (MessageConnection) Connector.open((image == null ? "sms://" : "mms://") + number);
		try {
			Message message;
			if (image == null) {
				TextMessage sms = (TextMessage) connection.newMessage(MessageConnection.TEXT_MESSAGE);
				sms.setPayloadText(text);
				message = sms;
			} else {
				MultipartMessage mms = (MultipartMessage) connection.newMessage(MessageConnection.MULTIPART_MESSAGE);
				mms.addMessagePart(new MessagePart(text.getBytes("UTF-8"), "text/plain", "text", null, "UTF-8"));
				mms.addMessagePart(new MessagePart(image, "image/png", "postcard", null, null));
				message = mms;
			}
			connection.send(message);
		} finally {
			connection.close();
		}
	}

	/** Downloads the selected postcard from the postcard server. */
	private boolean download() throws IOException, RecordStoreException {
		ResourceReader reader = SMSMIX_InLove.resourceReader;
		short group = MainCanvas.postcardGroup, index = MainCanvas.postcardIndex;
		HttpConnection connection = (HttpConnection) Connector.open(reader.postcardLink(reader.postcardId(group, index)) + ".png");
		try {
			if (connection.getResponseCode() != HttpConnection.HTTP_OK)
				return false;
			InputStream in = connection.openInputStream();
			try {
				imageData = ResourceReader.readAll(in);
			} finally {
				in.close();
			}
		} finally {
			connection.close();
		}
		// Data that is not an image fails here.
		image = Image.createImage(imageData, 0, imageData.length);
		reader.setDownloaded((byte) group, (byte) index);
		return true;
	}

	/** Reads every phone number of the address book; false when there is none. */
	private boolean readAddressBook() throws PIMException {
		PIMList list = PIM.getInstance().openPIMList(PIM.CONTACT_LIST, PIM.READ_ONLY);
		StringBuffer triples = new StringBuffer();
		try {
			for (Enumeration items = list.items(); items.hasMoreElements();) {
				Contact contact = (Contact) items.nextElement();
				String name = contact.countValues(Contact.FORMATTED_NAME) > 0
						? contact.getString(Contact.FORMATTED_NAME, 0) : "";
				if (name.trim().length() == 0)
					name = "No name";
				for (int i = 0; i < contact.countValues(Contact.TEL); i++)
					triples.append(name).append('\n').append(contact.getString(Contact.TEL, i)).append('\n')
							.append(tag(contact.getAttributes(Contact.TEL, i))).append('\n');
			}
		} finally {
			list.close();
		}
		contacts = MainCanvas.parseContacts(triples.toString());
		return contacts[1].lineCount > 0;
	}

	/** The tag that picks a number's icon: home, fax, mobile, work, or O for another kind. */
	private static char tag(int attributes) {
		if ((attributes & Contact.ATTR_HOME) != 0)
			return 'H';
		if ((attributes & Contact.ATTR_MOBILE) != 0)
			return 'M';
		if ((attributes & Contact.ATTR_WORK) != 0)
			return 'W';
		if ((attributes & Contact.ATTR_FAX) != 0)
			return 'F';
		return 'O';
	}
}
