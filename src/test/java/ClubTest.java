/*
 * Runs the club screen and the wap screen against the shipped JAD. A release is ordered by SMS to
 * the club number, and the phone's outbox file records what was sent. Pointing the outbox property
 * at a folder or at a pipe makes the send fail or hang. A listener on the phone's messages
 * captures the wap page request.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.microemu.app.ui.Message;

/** The club of other releases and the wap page, as the shipped JAD names them. */
public class ClubTest extends PhoneTest {
	/**
	 * The text getReleaseInfo builds for release 1, with that release's code and the club number
	 * filled in from the JAD.
	 */
	private static final String DESCRIPTION = "Birthday Wishes  \"Download\" orders it with the SMS CLUB BIRTHDAY"
			+ " to 5550100, which you can also send yourself.";

	@Test
	public void releaseIsOrderedBySms() throws Exception {
		Phone.open(7);
		Phone.waitForState(17);
		assertEquals(Arrays.asList("Birthday Wishes", "Good Night Texts", "Jokes for Friends"), Phone.rows("scrollItems"));
		assertEquals("Select|Menu", Phone.softKeys());
		Phone.press(Phone.FIRE);
		Phone.waitFor("the description", () -> Phone.field("messageLabel") != null);
		assertEquals(DESCRIPTION, Phone.text("messageLabel"));
		assertEquals("Download|Back", Phone.softKeys());
		Phone.press(Phone.SOFT1);
		Phone.waitForState(Phone.MENU);
		List<String> sent = Phone.outbox();
		// Only the last entry is checked, since earlier tests may have sent messages too.
		assertEquals("SMS to 5550100: CLUB BIRTHDAY", sent.get(sent.size() - 1));
	}

	@Test
	public void failedOrderShowsTheDescription() throws Exception {
		// An outbox that is a folder can't be written: the network refuses the message.
		System.setProperty("wma.outbox", "target");
		try {
			orderFirstRelease();
			Phone.waitFor("the failure", () -> (Byte) Phone.field("subState") == 5);
		} finally {
			// Restored in finally so that later tests write to the real outbox.
			System.setProperty("wma.outbox", Phone.outbox.getPath());
		}
		assertEquals(DESCRIPTION, Phone.text("messageLabel"));
		Phone.press(Phone.SOFT2);
		Phone.waitForState(Phone.MENU);
	}

	@Test
	public void cancelLeavesAHangingOrder() throws Exception {
		// An outbox that is a pipe nobody reads keeps the message sending until Cancel.
		File pipe = Phone.pipe("outbox.pipe");
		System.setProperty("wma.outbox", pipe.getPath());
		try {
			orderFirstRelease();
			Phone.waitFor("sending", () -> "Sending message".equals(Phone.heart()));
			Phone.press(Phone.SOFT2);
			Phone.waitFor("the list", () -> (Byte) Phone.field("subState") == 2);
		} finally {
			System.setProperty("wma.outbox", Phone.outbox.getPath());
			// Draining the pipe lets the blocked send finish, and the sleep below gives its late
			// result time to arrive; because Cancel cleared the task, subState stays 2.
			try (InputStream in = new FileInputStream(pipe)) {
				while (in.read() != -1)
					;
			}
		}
		assertEquals(null, Phone.heart());
		Phone.sleep(300);
		assertEquals("a late result changes nothing", 2, (byte) (Byte) Phone.field("subState"));
	}

	@Test
	public void wapLinkIsRequestedFromThePhone() {
		List<String> requests = new ArrayList<>();
		// Collects the text of every message the phone shows, among them the report of the
		// MIDlet's platform request.
		Message.addListener((level, title, text, throwable) -> requests.add(text));
		Phone.open(8);
		Phone.waitForState(18);
		assertTrue(Phone.text("messageLabel").startsWith("Check your favourite wap-pages."));
		assertEquals("|Menu", Phone.softKeys());
		// The wait continues until the request's report appears, since the check comes after the
		// screen has opened.
		Phone.waitFor("the request", () -> requests.contains(
				"MIDlet requests that the device handle the following URL: http://127.0.0.1:8642/"));
		Phone.press(Phone.SOFT2);
		Phone.waitForState(Phone.MENU);
	}

	/** Opens the club's first release and presses Download. */
	private static void orderFirstRelease() {
		Phone.open(7);
		Phone.waitForState(17);
		Phone.press(Phone.FIRE);
		Phone.waitFor("the description", () -> Phone.field("messageLabel") != null);
		Phone.press(Phone.SOFT1);
	}
}
