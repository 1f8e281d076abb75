import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.BeforeClass;
import org.junit.Test;

/** Issues 5 and 9: the screens that stand in for what a JAD without links and releases lacks. */
public class BareJadTest {
	@BeforeClass
	public static void startPhone() throws Exception {
		// Copies the shipped JAD without its release, friend SMS and wap link properties and
		// starts a phone on that copy once for the whole class. Each test then checks that the
		// screen for menu item 6, 7 or 8 shows its explanatory text.
		List<String> lines = Files.readAllLines(Phone.JAD.toPath()).stream()
				.filter(line -> !line.startsWith("Release-") && !line.startsWith("Friend-SMS") && !line.startsWith("Wap-Link"))
				.collect(Collectors.toList());
		File jad = new File("target/bare.jad");
		Files.write(jad.toPath(), lines);
		Phone.start(jad);
	}

	@Test
	public void clubWithoutReleasesSaysWhereToFindThem() {
		Phone.open(7);
		Phone.waitForState(17);
		assertTrue(Phone.text("messageLabel").startsWith("You can download lots of other"));
		assertEquals("|Menu", Phone.softKeys());
		Phone.press(Phone.SOFT2);
		Phone.waitForState(Phone.MENU);
	}

	@Test
	public void friendScreenWithoutLinkExplains() {
		Phone.open(6);
		Phone.waitForState(16);
		assertTrue(Phone.text("messageLabel").startsWith("Your friends want to have"));
		assertEquals("|Menu", Phone.softKeys());
	}

	@Test
	public void wapScreenWithoutPageStaysOpen() {
		// Without a Wap-Link, openWapPage returns false, so the MIDlet does not close and the
		// screen stays at state 18.
		Phone.open(8);
		Phone.waitForState(18);
		assertTrue(Phone.text("messageLabel").startsWith("Check your favourite wap-pages."));
	}
}
