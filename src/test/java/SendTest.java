/*
 * Drives complete sends through Phone: open a form, add a number on the recipient list, send, and
 * then compare the outcome label with the last line of the outbox file named by the property
 * wma.outbox. Each test uses its own recipient numbers, so its outbox lines can be told apart.
 * Tests that change the outbox or MMSC property restore it in finally, because the MIDlet keeps
 * running for the whole class and later tests read the same properties.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/** Sending SMS and MMS to the recipient list, and the numbers it remembers. */
public class SendTest extends PhoneTest {
	/**
	 * This is the outcome text for a successful send.
	 */
	private static final String SENT = "Message successfully sent. Press 'Menu' button.";

	@Test
	public void smsTextIsSentToTheRecipient() throws Exception {
		Phone.openSmsForm();
		String text = MainCanvas.messageBody;
		assertEquals(Arrays.asList("Send via SMS", "Edit message", "Add postcard"), Phone.rows("scrollItems"));
		// openSmsForm leaves the selection on Send via SMS, so FIRE reaches the recipient list.
		Phone.press(Phone.FIRE);
		Phone.waitForState(20);
		Phone.addNumber("+15550123");
		assertEquals(SENT, Phone.send());
		// After a send, only the right soft key, Menu, is labelled.
		assertEquals("|Menu", Phone.softKeys());
		assertEquals("SMS to +15550123: " + text, last(Phone.outbox()));
		Phone.press(Phone.SOFT2);
		Phone.waitForState(Phone.MENU);
	}

	@Test
	public void undeliverableMessageFails() throws Exception {
		Phone.openRecipients();
		// The empty number reaches the recipient list, but delivery fails and the outbox gains no
		// line.
		Phone.addNumber("");
		int sent = Phone.outbox().size();
		assertEquals("Message delivery failed. Press 'Menu' button.", Phone.send());
		assertEquals(sent, Phone.outbox().size());
	}

	@Test
	public void cancelWhileSendingAborts() throws Exception {
		// An outbox that is a pipe nobody reads holds the message until the test reads it.
		File pipe = new File("target/outbox.pipe");
		pipe.delete();
		// mkfifo exits with 0 once the pipe exists.
		assertEquals(0, new ProcessBuilder("mkfifo", pipe.getPath()).start().waitFor());
		System.setProperty("wma.outbox", pipe.getPath());
		try {
			Phone.openRecipients();
			Phone.addNumber("+15550124");
			Phone.press(Phone.UP);
			Phone.press(Phone.FIRE);
			// The heart caption shows that the send is under way and blocked on the pipe.
			Phone.waitFor("the heart", () -> "Sending message".equals(Phone.heart()));
			// SOFT2 cancels while the send is still waiting.
			Phone.press(Phone.SOFT2);
			Phone.waitFor("the outcome", () -> Phone.field("messageLabel") != null);
			assertEquals("Message sending aborted by user. Press 'Menu' button.", Phone.text("messageLabel"));
		} finally {
			// The property is restored before the pipe is read, so later sends write to the real
			// file.
			System.setProperty("wma.outbox", Phone.outbox.getPath());
			// Opening the reading end releases the blocked send, and its late completion is
			// checked below.
			try (BufferedReader in = new BufferedReader(new FileReader(pipe))) {
				in.readLine();
			}
		}
		// This gives the released send time to report, and the label must still show the abort.
		Phone.sleep(300);
		assertEquals("a late result changes nothing", "Message sending aborted by user. Press 'Menu' button.",
				Phone.text("messageLabel"));
	}

	@Test
	public void postcardGoesAsSmsWithLinkOrAsMms() throws Exception {
		openPostcardForm();
		assertEquals(Arrays.asList("Send via SMS+wap-link", "Send via MMS", "Edit message"), Phone.rows("scrollItems"));
		String text = MainCanvas.messageBody;
		Phone.press(Phone.FIRE);
		Phone.waitForState(20);
		Phone.addNumber("+15550125");
		assertEquals(SENT, Phone.send());
		// SMS+wap-link appends the postcard's link after a space, built from the server address
		// and the postcard's name.
		assertEquals("SMS to +15550125: " + text + " http://127.0.0.1:8642/day-sunrise", last(Phone.outbox()));

		openPostcardForm();
		// DOWN selects Send via MMS. No number is added because contactList still holds +15550125
		// until the next @Before clears it.
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		Phone.waitForState(20);
		assertEquals(SENT, Phone.send());
		// The MMS line gives each part with its byte count. The text is counted in UTF-8, so a
		// body of 58 ASCII characters gives 58 bytes, and the image count is the PNG file's
		// length.
		long png = new File("stubs/postcards/day-sunrise.png").length();
		assertEquals("MMS to +15550125: text/plain " + text.getBytes("UTF-8").length + " bytes; image/png " + png + " bytes",
				last(Phone.outbox()));

		// Without MMS the form offers the link alone.
		System.clearProperty(Phone.MMSC);
		try {
			openPostcardForm();
			// With the MMSC property cleared, the form opens without Send via MMS, so the property
			// is read when the form opens.
			assertEquals(Arrays.asList("Send via SMS+wap-link", "Edit message"), Phone.rows("scrollItems"));
		} finally {
			System.setProperty(Phone.MMSC, "http://127.0.0.1:8642/mmsc");
		}
	}

	@Test
	public void friendLinkIsSent() throws Exception {
		// Menu item 6 opens a send form with a prepared text and no postcard rows.
		Phone.open(6);
		Phone.waitForState(51);
		assertEquals(Arrays.asList("Send via SMS", "Edit message"), Phone.rows("scrollItems"));
		String link = MainCanvas.messageBody;
		assertTrue(link.startsWith("I send love notes"));
		Phone.press(Phone.FIRE);
		Phone.waitForState(20);
		Phone.addNumber("+15550126");
		assertEquals(SENT, Phone.send());
		assertEquals("SMS to +15550126: " + link, last(Phone.outbox()));
	}

	@Test
	public void recipientListOffersSendDeleteAndRememberedNumbers() throws Exception {
		Phone.openRecipients();
		Phone.press(Phone.UP);
		// With no recipient, the Send row offers no Send, and FIRE leaves the state at 20.
		assertEquals("no Send without a recipient", "|Back", Phone.softKeys());
		Phone.press(Phone.FIRE);
		assertEquals(20, Phone.state());

		Phone.addNumber("+15550127");
		Phone.addNumber("+15550128");
		// DOWN lands on the first number added, so Delete leaves only +15550128.
		Phone.press(Phone.DOWN);
		assertEquals("Delete|Back", Phone.softKeys());
		Phone.press(Phone.FIRE);
		assertEquals(Arrays.asList("+15550128"), Phone.rows(MainCanvas.contactList[1]));
		Phone.press(Phone.UP);
		assertEquals("Send|Back", Phone.softKeys());
		assertEquals(SENT, Phone.send());

		// The number sent to is listed under "Add recipient", and choosing it adds it.
		MainCanvas.contactList = null;
		Phone.openRecipients();
		Phone.press(Phone.FIRE);
		Phone.waitForState(21);
		List<String> remembered = Phone.rows("scrollItems");
		assertTrue(remembered.toString(), remembered.contains("+15550128"));
		// Only numbers that were sent to are remembered, and +15550127 was deleted before sending.
		assertFalse(remembered.contains("+15550127"));
		// The Add recipient rows keep the order of remembered, so its index is the row to select.
		while (MainCanvas.selectedRow != remembered.indexOf("+15550128"))
			Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		Phone.waitForState(20);
		assertEquals(Arrays.asList("+15550128"), Phone.rows(MainCanvas.contactList[1]));
	}

	/** Opens the first postcard of category 0 and its send form. */
	private static void openPostcardForm() {
		Phone.open(2);
		Phone.waitForState(12);
		Phone.press(Phone.FIRE);
		Phone.waitFor("the postcard", () -> Phone.state() == 50 && "Send|Back".equals(Phone.softKeys()));
		Phone.press(Phone.FIRE);
		Phone.waitForState(51);
	}

	private static String last(List<String> lines) {
		// The outbox file collects lines for the whole class, so only the last line belongs to
		// this send.
		return lines.get(lines.size() - 1);
	}
}
