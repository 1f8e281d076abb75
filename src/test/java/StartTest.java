/*
 * Checks main-menu moves, the flash screen, and pause and resume on the MIDlet that PhoneTest
 * leaves at the menu, reading the canvas's static fields through Phone.field.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** The main menu, the flash screen, pause and resume. */
public class StartTest extends PhoneTest {
	@Test
	public void menuMovesWithWrapAround() {
		Phone.select(0);
		// Each pair is a key and the menuIndex expected after it. The nine items form three
		// columns, so DOWN adds 3 and wraps, UP from 0 gives 6, LEFT from 0 gives 8, and 2, 4, 6
		// and 8 move like UP, LEFT, RIGHT and DOWN.
		int[][] moves = {
			{Phone.LEFT, 8}, {Phone.RIGHT, 0}, {Phone.UP, 6}, {Phone.DOWN, 0},
			{'6', 1}, {'8', 4}, {'2', 1}, {'4', 0}, {Phone.DOWN, 3}, {Phone.DOWN, 6}, {Phone.DOWN, 0}
		};
		for (int[] move : moves) {
			Phone.press(move[0]);
			assertEquals("after key " + move[0], move[1], (byte) Phone.field("menuIndex"));
		}
	}

	@Test
	public void flashScreenReturnsWithBack() {
		Phone.open(4);
		Phone.waitForState(14);
		assertEquals("|", Phone.softKeys());
		Phone.press(Phone.SOFT2);
		Phone.waitForState(Phone.MENU);
	}

	@Test
	public void pausedCanvasIgnoresKeysUntilResumed() throws Exception {
		Phone.home();
		MIDletBridge.getMIDletAccess().pauseApp();
		// While paused, FIRE must not open an item, so the state stays at the menu.
		Phone.press(Phone.FIRE);
		Phone.sleep(200);
		assertEquals(Phone.MENU, Phone.state());
		MIDletBridge.getMIDletAccess().startApp();
		byte item = (byte) Phone.field("menuIndex");
		// After startApp, keys move the selection again.
		Phone.press(Phone.RIGHT);
		assertTrue((byte) Phone.field("menuIndex") != item);
	}
}
