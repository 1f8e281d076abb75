/*
 * Checks the text on the 128x160 screen and the TextLines class. One test paints the canvas into
 * an offscreen Image and treats white pixels in given areas as drawn text. Another drives the
 * address book's quick search with digit keys and waits. A third uses TextLines directly for
 * wrapping, list rows, search, removal and its static helpers.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** The text on the screens, and the quick search in contact lists. */
public class TextLinesTest extends PhoneTest {
	@Test
	public void screenTextIsDrawn() {
		Phone.openSmsForm();
		int[] screen = paintScreen();
		// The areas are in screen pixels, and the soft keys and page label share the band that
		// starts at y 147.
		assertTrue("left soft key", hasText(screen, 5, 147, 40, 13));
		assertTrue("page label", hasText(screen, 54, 147, 30, 13));
		assertTrue("right soft key", hasText(screen, 88, 147, 39, 13));
		assertTrue("menu rows", hasText(screen, 14, 30, 100, 40));
		assertTrue("message", hasText(screen, 7, 80, 110, 20));

		Phone.home();
		Phone.press(Phone.SOFT2);
		Phone.waitForState(4);
		screen = paintScreen();
		// left and right start at opposite ends, so the first white pixel sets both. A centred
		// question has left + right near 128: 20..106 sums to 126, within 4.
		int left = 128, right = 0;
		for (int y = 40; y < 120; y++)
			for (int x = 0; x < 128; x++)
				if ((screen[y * 128 + x] & 0xFFFFFF) == 0xFFFFFF) {
					left = Math.min(left, x);
					right = Math.max(right, x);
				}
		assertTrue("centred question: " + left + ".." + right, left < right && Math.abs(left + right - 128) <= 4);
	}

	@Test
	public void digitKeysSearchTheContactList() throws Exception {
		Phone.openRecipients();
		Phone.press(Phone.FIRE);
		Phone.waitForState(21);
		Phone.press(Phone.FIRE);
		Phone.waitFor("the address book", () -> "Add|Back".equals(Phone.softKeys()));

		// The quick search label shows the letters before, at and after the current one. One press
		// of 2 gives A, and a second press moves on to B.
		Phone.press('2');
		assertEquals(Arrays.asList("", "A", "B"), Phone.rows("quickNavLabel"));
		Phone.press('2');
		assertEquals(Arrays.asList("A", "B", "C"), Phone.rows("quickNavLabel"));
		assertEquals("no jump before a second has passed", 0, MainCanvas.selectedRow);
		// The selection jumps only after a pause with no key press.
		Phone.waitFor("the jump to Bob", () -> MainCanvas.selectedRow == 4);

		// Three presses of 2 choose C.
		Phone.type("222");
		Phone.waitFor("the jump to Carol", () -> MainCanvas.selectedRow == 6);
		// 9 shows W. With no row starting with W, the selection stays at row 6 after the wait.
		Phone.press('9');
		assertEquals(Arrays.asList("", "W", "X"), Phone.rows("quickNavLabel"));
		Phone.sleep(1300);
		assertEquals("no row starts with W", 6, MainCanvas.selectedRow);
	}

	@Test
	public void rowsFollowTheStyleRules() {
		String text = "Every day starts brighter with you, my love";
		// Style 0 wraps to width 60. The blank line in the text becomes an empty row, which puts
		// two spaces before Bye when the rows are joined.
		TextLines body = new TextLines(text + "\n\nBye\n", 0, 60, (byte) 0);
		assertTrue(body.lineCount > 3);
		for (int i = 0; i < body.lineCount - 2; i++)
			assertTrue(body.rowText(i), body.rowWidth(i) <= 60);
		assertEquals(text + "  Bye", String.join(" ", Phone.rows(body)));

		// Style 3 keeps each line as one row, even when it is wider than 60.
		TextLines list = new TextLines(text + "\nbob\n", 0, 60, (byte) 3);
		assertEquals(Arrays.asList(text, "bob"), Phone.rows(list));
		// findRow matches first letters without regard to case, so 'B' finds bob at row 1.
		assertEquals(1, list.findRow('B'));
		assertEquals(-1, list.findRow('x'));
		list.removeRow(0);
		// With true, setText adds the text as a new row.
		list.setText("Ann", true);
		assertEquals(Arrays.asList("bob", "Ann"), Phone.rows(list));
		assertEquals('A', list.charAt(1));
		assertEquals(0, new TextLines("", 0, 60, (byte) 3).lineCount);

		assertEquals("HEARTS", TextLines.title("Hearts\n--\nheart-red"));
		// wrap joins the lines with single spaces.
		assertEquals("two lines", TextLines.wrap("two\nlines"));
		// split cuts at each separator, so the separator line itself leaves an empty piece between
		// a and b.
		assertArrayEquals(new String[] {"a", "", "b"}, TextLines.split("a--\n--\nb", "--\n"));
	}

	private static int[] paintScreen() {
		Image image = Image.createImage(128, 160);
		Phone.canvas().paint(image.getGraphics());
		int[] pixels = new int[128 * 160];
		// The pixels are copied row by row with a scan length of 128, so pixel (x, y) is at y *
		// 128 + x.
		image.getRGB(pixels, 0, 128, 0, 0, 128, 160);
		return pixels;
	}

	/** True where the area holds white pixels, as text is drawn. */
	private static boolean hasText(int[] screen, int x, int y, int width, int height) {
		for (int j = y; j < y + height; j++)
			for (int i = x; i < x + width; i++)
				if ((screen[j * 128 + i] & 0xFFFFFF) == 0xFFFFFF)
					return true;
		return false;
	}
}
