/*
 * Tests the TextBox screens that stand in for the canvas: the message editor reached from the
 * form's Edit message row, and the number box reached from Add recipient. Text is set directly,
 * and OK or Cancel is chosen through Phone.command.
 */
import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.TextBox;

import org.junit.Test;

/** The text boxes that edit the message and take a phone number. */
public class TextInputTest extends PhoneTest {
	@Test
	public void editedMessageIsShownAndSent() throws Exception {
		Phone.openSmsForm();
		String text = MainCanvas.messageBody;
		// DOWN selects Edit message, and its box opens with the current body.
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		TextBox box = Phone.textBox();
		assertEquals(text, box.getString());
		box.setString("Changed my mind");
		// Cancel throws away the edit, so the body stays as it was.
		Phone.command(box, "Cancel");
		Phone.waitForState(51);
		assertEquals(text, MainCanvas.messageBody);

		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		box = Phone.textBox();
		box.setString("See you tonight at eight, my dear");
		Phone.command(box, "OK");
		Phone.waitForState(51);
		// OK replaces the body, and the messageText label shows the new text.
		assertEquals("See you tonight at eight, my dear", Phone.text("messageText"));
		Phone.press(Phone.FIRE);
		Phone.waitForState(20);
		Phone.addNumber("+15550131");
		Phone.send();
		List<String> sent = Phone.outbox();
		assertEquals("SMS to +15550131: See you tonight at eight, my dear", sent.get(sent.size() - 1));
	}

	@Test
	public void enteredNumberJoinsTheRecipientsOnce() throws Exception {
		Phone.openRecipients();
		Phone.addNumber("+15550132");
		// Adding the same number twice keeps a single row.
		Phone.addNumber("+15550132");
		assertEquals(Arrays.asList("+15550132"), Phone.rows(MainCanvas.contactList[1]));

		Phone.press(Phone.FIRE);
		Phone.waitForState(21);
		// UP from the first row of Add recipient reaches Enter phone number, as in
		// Phone.addNumber.
		Phone.press(Phone.UP);
		Phone.press(Phone.FIRE);
		TextBox box = Phone.textBox();
		box.setString("+15550133");
		// Cancel returns to state 21 without adding +15550133.
		Phone.command(box, "Cancel");
		Phone.waitForState(21);
		assertEquals(Arrays.asList("+15550132"), Phone.rows(MainCanvas.contactList[1]));
	}
}
