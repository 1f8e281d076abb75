/*
 * Tests postcard viewing against the local HTTP server on port 8642, using the shared Phone
 * helper. Each test starts at the main menu, opens a postcard of category 0 through openPostcard,
 * and then pages, reloads or sends it. It checks page labels, soft key labels and the download
 * flags kept by SMSMIX_InLove.resourceReader. The MIDlet is started once per class, so a postcard
 * may already be downloaded when a test reaches it. One test stops the server and restarts it in
 * finally, so the tests after it can still download.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.Arrays;

import org.junit.Test;

/** Downloading postcards from the postcard server stand-in. */
public class PostcardTest extends PhoneTest {
	/**
	 * These soft key labels show once a postcard has loaded, and the tests poll for them because
	 * loading ends some time after the key press.
	 */
	private static final String LOADED = "Send|Back";

	@Test
	public void openedPostcardIsDownloaded() {
		openPostcard(0);
		assertEquals("<1/3>", Phone.text("pageLabel"));
		assertNotNull(MainCanvas.postcardImage);
		// The decoded image has the width of the image the server sends.
		assertEquals(110, MainCanvas.postcardImage.getWidth());
		assertTrue(SMSMIX_InLove.resourceReader.isDownloaded((byte) 0, (byte) 0));
	}

	@Test
	public void pagingLoadsDownloadedPostcardsAndOffersLoadForOthers() {
		openPostcard(0);
		Phone.press(Phone.RIGHT);
		assertEquals("<2/3>", Phone.text("pageLabel"));
		// Postcard 2 may already be downloaded by another test in this class. Only when it is not
		// does the screen offer Load, and FIRE then starts the download.
		if (!SMSMIX_InLove.resourceReader.isDownloaded((byte) 0, (byte) 1)) {
			assertEquals("Postcard not loaded", Phone.text("messageLabel"));
			assertEquals("Load|Back", Phone.softKeys());
			Phone.press(Phone.FIRE);
		}
		// This polls rather than asserting at once, since the download completes after the key
		// press.
		Phone.waitFor("the second postcard", () -> LOADED.equals(Phone.softKeys()));
		assertTrue(SMSMIX_InLove.resourceReader.isDownloaded((byte) 0, (byte) 1));

		Phone.press(Phone.LEFT);
		assertEquals("<1/3>", Phone.text("pageLabel"));
		// The assertion inside the condition fails the test at once if Load ever shows while
		// waiting, because the first postcard is already downloaded.
		Phone.waitFor("the first postcard, with no Load", () -> {
			assertNotEquals("Load|Back", Phone.softKeys());
			return LOADED.equals(Phone.softKeys());
		});

		// The postcard list marks the one not downloaded yet.
		Phone.press(Phone.SOFT2);
		Phone.waitForState(12);
		// Only index 2 is still flagged: the first two postcards were downloaded above, and the
		// failure test shows the third one failing to download.
		assertTrue(Arrays.equals(new boolean[] {false, false, true}, (boolean[]) Phone.field("notDownloaded")));
	}

	@Test
	public void failedDownloadOffersLoadAgainAndBackLeavesLoading() throws Exception {
		openPostcard(0);
		// LEFT from the first page wraps to the last page, 3/3.
		Phone.press(Phone.LEFT);
		assertEquals("<3/3>", Phone.text("pageLabel"));
		Phone.press(Phone.FIRE);
		// The soft keys alone would already match before FIRE, so the wait also needs the failure
		// message to be set.
		Phone.waitFor("the failure", () -> "Load|Back".equals(Phone.softKeys()) && Phone.field("messageLabel") != null);
		assertEquals("Download fail. Please, try again!", Phone.text("messageLabel"));
		assertFalse(SMSMIX_InLove.resourceReader.isDownloaded((byte) 0, (byte) 2));

		// A server that never answers keeps the download running until Back.
		Phone.stopPostcardServer();
		// The socket is bound to the server's port but never reads or answers, so the download
		// started by FIRE hangs. Reuse lets the bind succeed right after the server process has
		// released the port.
		try (ServerSocket silent = new ServerSocket()) {
			silent.setReuseAddress(true);
			silent.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 8642));
			Phone.press(Phone.FIRE);
			Phone.waitFor("loading", () -> "Loading postcard".equals(Phone.heart()));
			assertEquals("|Back", Phone.softKeys());
			// Back during a hanging download returns to the postcard list and hides the heart.
			Phone.press(Phone.SOFT2);
			Phone.waitForState(12);
			assertNull(Phone.heart());
		} finally {
			// The server is restarted even when an assertion fails, so the later tests can
			// download.
			Phone.startPostcardServer();
		}
	}

	@Test
	public void postcardIsSentOrAddedToAnSms() {
		openPostcard(0);
		Phone.press(Phone.FIRE);
		Phone.waitForState(51);
		assertEquals("Good morning, my love! Every day starts brighter with you.", MainCanvas.messageBody);

		Phone.openSmsForm();
		String text = MainCanvas.messageBody;
		// Two DOWNs reach the third row of the SMS form, Add postcard.
		Phone.press(Phone.DOWN);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		Phone.waitForState(10);
		assertEquals("Open|Back", Phone.softKeys());
		assertEquals("category 0 is listed too", "Postcard of the day", Phone.rows("scrollItems").get(0));
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		Phone.waitForState(40);
		Phone.press(Phone.FIRE);
		Phone.waitFor("the postcard", () -> Phone.state() == 50 && "Add|Back".equals(Phone.softKeys()));
		Phone.press(Phone.FIRE);
		Phone.waitForState(51);
		// Adding a postcard keeps the SMS text instead of replacing it, and the form gains the
		// postcard rows.
		assertEquals(text, MainCanvas.messageBody);
		assertEquals(Arrays.asList("Send via SMS+wap-link", "Send via MMS", "Edit message", "Delete postcard"),
				Phone.rows("scrollItems"));
		// UP from the top row reaches the last row, Delete postcard. Choosing it returns the form
		// to the plain SMS rows.
		Phone.press(Phone.UP);
		Phone.press(Phone.FIRE);
		Phone.waitForState(51);
		assertEquals(Arrays.asList("Send via SMS", "Edit message", "Add postcard"), Phone.rows("scrollItems"));
	}

	/** Opens postcard index of category 0 from menu item 2 and waits for it to load. */
	private static void openPostcard(int index) {
		Phone.open(2);
		Phone.waitForState(12);
		// This moves the selection one row at a time, so index must be a row of the list.
		while (MainCanvas.selectedRow != index)
			Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		Phone.waitFor("the postcard", () -> Phone.state() == 50 && LOADED.equals(Phone.softKeys()));
	}
}
