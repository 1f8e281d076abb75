import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** The splashes at the start, and the quit dialog that ends the MIDlet. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SplashAndQuitTest {
	@BeforeClass
	public static void startPhone() throws Exception {
		Phone.start(Phone.JAD);
	}

	@Test
	public void splashesFadeAndSkipToTheMenu() {
		// The logo fades in and out by itself; the next splashes are skipped by select keys.
		assertEquals(0, Phone.state());
		Phone.waitFor("the logo to end", () -> Phone.state() == 1);
		Phone.waitFor("smsmix to show", () -> (Byte) Phone.field("subState") != 0);
		Phone.press(Phone.SOFT1);
		Phone.waitForState(2);
		Phone.press('5');
		Phone.waitForState(Phone.MENU);
		assertEquals("Select|Exit", Phone.softKeys());
	}

	@Test
	public void theQuitDialogAsksAndYesEndsTheMidlet() {
		Phone.home();
		Phone.press(Phone.SOFT2);
		Phone.waitForState(4);
		assertEquals("Do you really want to quit?", Phone.text("messageLabel"));
		assertEquals("Yes|No", Phone.softKeys());
		Phone.press(Phone.SOFT2);
		Phone.waitForState(Phone.MENU);

		Phone.press(Phone.SOFT2);
		Phone.waitForState(4);
		Phone.press(Phone.FIRE);
		Phone.waitFor("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() != MainCanvas.midlet);
		assertEquals(-1, Phone.state());
	}
}
