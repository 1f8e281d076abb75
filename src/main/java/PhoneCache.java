import java.io.UnsupportedEncodingException;

import javax.microedition.rms.RecordStoreException;

/**
 * The numbers messages were sent to, kept in a record store: one "name\nnumber\ntag\n" entry
 * per number.
 */
final class PhoneCache {
	private static final String STORE = "phones";

	private PhoneCache() {
	}

	/** The remembered entries, oldest first. */
	static String[] load() throws RecordStoreException, UnsupportedEncodingException {
		byte[][] records = ResourceReader.readRecords(STORE);
		String[] entries = new String[records.length];
		for (int i = 0; i < records.length; i++)
			entries[i] = new String(records[i], "UTF-8");
		return entries;
	}

	/** Remembers the number, unless it is remembered already. */
	static void remember(String name, String number, String tag)
			throws RecordStoreException, UnsupportedEncodingException {
		String[] entries = load();
		for (int i = 0; i < entries.length; i++)
			if (TextLines.split(entries[i], "\n")[1].equals(number))
				return;
		ResourceReader.addRecord(STORE, (name + "\n" + number + "\n" + tag + "\n").getBytes("UTF-8"));
	}
}
