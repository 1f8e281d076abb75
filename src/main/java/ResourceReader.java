import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * The content: postcard and SMS categories, the info text and the postcard links, and what the
 * phone remembers in its record stores.
 *
 * A catalogue is a text resource of categories separated by "%%" lines. A category's first line
 * is its name, and its items follow, each after a "--" line. A postcard item's first line is the
 * postcard's id and the rest its text; an SMS item is all text.
 */
final class ResourceReader {
	/** The catalogues in the order load counts them: postcards, then SMS. */
	private static final String[] CATALOGUES = {"/postcards.txt", "/sms.txt"};
	private static final String CATEGORY_SEPARATOR = "\n%%\n", ITEM_SEPARATOR = "\n--\n";
	/** The record store of downloaded postcards: one record of category and index each. */
	private static final String DOWNLOADED_STORE = "downloaded";

	/** One record per category; its first line is the category's name. */
	String[] postcards, smsMessages;
	/** The postcard loaded last. */
	byte[] imageData;

	private final MIDlet midlet;
	private byte[][] downloaded;

	ResourceReader(MIDlet midlet) {
		this.midlet = midlet;
	}

	/** Reads the first count catalogues. */
	void load(byte count) {
		for (int i = 0; i < count; i++) {
			String[] records = TextLines.split(readResource(CATALOGUES[i]), CATEGORY_SEPARATOR);
			if (i == 0)
				postcards = records;
			else
				smsMessages = records;
		}
	}

	/** The texts of the category's postcards. */
	String[] postcardLines(short category) {
		String[] items = items(postcards[category]);
		for (int i = 0; i < items.length; i++)
			items[i] = items[i].substring(items[i].indexOf('\n') + 1);
		return items;
	}

	String[] smsLines(short category) {
		return items(smsMessages[category]);
	}

	/** The id of the postcard, by which it is downloaded and linked. */
	String postcardId(short category, short index) {
		String item = items(postcards[category])[index];
		return item.substring(0, item.indexOf('\n'));
	}

	/** The wap link to the postcard: the postcard server's address followed by the id. */
	String postcardLink(String id) {
		return AppProperties.get(midlet, "Postcard-Server") + id;
	}

	String readText() {
		return readResource("/info.txt");
	}

	boolean isDownloaded(byte category, byte index) {
		if (downloaded == null) {
			try {
				downloaded = readRecords(DOWNLOADED_STORE);
			} catch (RecordStoreException e) {
				downloaded = new byte[0][];
			}
		}
		for (int i = 0; i < downloaded.length; i++)
			if (downloaded[i][0] == category && downloaded[i][1] == index)
				return true;
		return false;
	}

	void setDownloaded(byte category, byte index) throws RecordStoreException {
		if (isDownloaded(category, index))
			return;
		addRecord(DOWNLOADED_STORE, new byte[] {category, index});
		downloaded = null;
	}

	private static String[] items(String record) {
		String[] pieces = TextLines.split(record, ITEM_SEPARATOR);
		String[] items = new String[pieces.length - 1];
		System.arraycopy(pieces, 1, items, 0, items.length);
		return items;
	}

	private String readResource(String name) {
		try {
			InputStream in = getClass().getResourceAsStream(name);
			try {
				return new String(readAll(in), "UTF-8").trim();
			} finally {
				in.close();
			}
		} catch (IOException e) {
			System.out.println("ERROR!!! Can't read " + name + ": " + e.getMessage());
			return "";
		}
	}

	static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		for (int n; (n = in.read(buffer)) != -1;)
			out.write(buffer, 0, n);
		return out.toByteArray();
	}

	/** All records of the store, oldest first. */
	static byte[][] readRecords(String name) throws RecordStoreException {
		RecordStore store = RecordStore.openRecordStore(name, true);
		try {
			// Records are never deleted, so their ids run from 1 up.
			byte[][] records = new byte[store.getNumRecords()][];
			for (int i = 0; i < records.length; i++)
				records[i] = store.getRecord(i + 1);
			return records;
		} finally {
			store.closeRecordStore();
		}
	}

	static void addRecord(String name, byte[] data) throws RecordStoreException {
		RecordStore store = RecordStore.openRecordStore(name, true);
		try {
			store.addRecord(data, 0, data.length);
		} finally {
			store.closeRecordStore();
		}
	}
}
