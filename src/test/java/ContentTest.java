import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

/** The postcard and SMS categories and the info text, from the shipped content. */
public class ContentTest extends PhoneTest {
	@Test
	public void postcardCategoriesListTheirPostcards() {
		// Item 0 lists the categories after category 0; Back goes from a category to the list.
		Phone.open(0);
		Phone.waitForState(10);
		assertEquals(Arrays.asList("Hearts", "Flowers", "Kisses"), Phone.rows("scrollItems"));
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		Phone.waitForState(40);
		// The title is the category's first line in upper case, as TextLines.title makes it.
		assertEquals("FLOWERS", Phone.text("titleLabel"));
		assertEquals(Arrays.asList("A red rose for the one I love.", "He loves me, he loves me not..."),
				Phone.rows("scrollItems"));
		Phone.press(Phone.SOFT2);
		Phone.waitForState(10);
		assertEquals("the category chosen last stays selected", 1, MainCanvas.selectedRow);

		// Item 2 lists category 0's postcards directly, and Back returns to the menu.
		Phone.open(2);
		Phone.waitForState(12);
		assertEquals("POSTCARD OF THE DAY", Phone.text("titleLabel"));
		assertEquals(Arrays.asList("Good morning, my love!", "Good night, sweetheart.", "Coffee tastes sweeter"),
				Phone.rows("scrollItems"));
		Phone.press(Phone.SOFT2);
		Phone.waitForState(Phone.MENU);
	}

	@Test
	public void smsTextsOpenTheSendFormAndPage() {
		Phone.open(1);
		Phone.waitForState(11);
		assertEquals(Arrays.asList("Romantic", "Missing you", "Sorry"), Phone.rows("scrollItems"));
		Phone.press(Phone.FIRE);
		Phone.waitForState(41);
		assertEquals("ROMANTIC", Phone.text("titleLabel"));
		Phone.press(Phone.DOWN);
		// Choosing the second text of the first category opens the send form on that text as the
		// message body, at page 2 of the category's 3.
		Phone.press(Phone.FIRE);
		Phone.waitForState(51);
		assertEquals("With you, every moment feels like a holiday.", MainCanvas.messageBody);
		assertEquals("<2/3>", Phone.text("pageLabel"));
		// RIGHT moves to the next text and replaces the message body; from page 3 it wraps to 1,
		// and LEFT from 1 wraps back to 3.
		Phone.press(Phone.RIGHT);
		assertEquals("<3/3>", Phone.text("pageLabel"));
		assertEquals("You stole my heart. You may keep it.", MainCanvas.messageBody);
		Phone.press(Phone.RIGHT);
		assertEquals("<1/3>", Phone.text("pageLabel"));
		Phone.press(Phone.LEFT);
		assertEquals("<3/3>", Phone.text("pageLabel"));
		Phone.press(Phone.SOFT2);
		// Two presses of Back step out from the send form to the category, then to the category
		// list.
		Phone.waitForState(41);
		Phone.press(Phone.SOFT2);
		Phone.waitForState(11);

		// Item 3 lists category 0's texts.
		Phone.open(3);
		Phone.waitForState(13);
		assertEquals("TEXT OF THE DAY", Phone.text("titleLabel"));
		// Only the count is checked here, since the texts themselves are already covered above.
		assertEquals(3, Phone.rows("scrollItems").size());
	}

	@Test
	public void infoTextScrollsAndReturns() {
		Phone.open(5);
		Phone.waitForState(15);
		assertTrue(Phone.text("messageLabel").startsWith("In Love"));
		// UP at the top leaves the offset at 0.
		Phone.press(Phone.UP);
		assertEquals(0, (int) Phone.field("scrollOffset"));
		Phone.press(Phone.DOWN);
		// The 8 key scrolls down one row as DOWN does, so the offset reaches 2.
		Phone.press('8');
		assertEquals(2, (int) Phone.field("scrollOffset"));
		Phone.press(Phone.UP);
		assertEquals(1, (int) Phone.field("scrollOffset"));
		// Fifty presses go past the end, and the offset stops at the row count minus the visible
		// rows, the last position that still fills the view.
		for (int i = 0; i < 50; i++)
			Phone.press(Phone.DOWN);
		int rows = ((TextLines) Phone.field("messageLabel")).lineCount;
		assertEquals(rows - (int) Phone.field("visibleRows"), (int) Phone.field("scrollOffset"));
		Phone.press(Phone.SOFT2);
		Phone.waitForState(Phone.MENU);
	}
}
