/*
 * Shows the phone's text box in place of the canvas and feeds its result back into MainCanvas's
 * static state. Mode 1 edits the message body; any other mode takes a phone number of up to 20
 * characters and adds it to the recipient list. OK in mode 1 and Cancel in either mode return the
 * canvas to the state it was in before the box opened; OK with a number goes to the recipient list
 * instead.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * The phone's text box in place of the canvas: mode 1 edits the message, mode 2 takes a phone
 * number for the recipient list.
 */
final class OverlayPanel implements CommandListener {
	/** MainCanvas's state of the recipient list. */
	private static final byte STATE_CONTACTS_LIST = 20;

	/**
	 * Static and replaced by each new panel, so setText always writes to the box created last; it
	 * needs a panel constructed first, since before that the field is null.
	 */
	private static TextBox textBox;

	private final MainCanvas canvas;
	private final int mode;
	private final Command okCommand = new Command("OK", Command.OK, 1);
	private final Command cancelCommand = new Command("Cancel", Command.CANCEL, 2);

	OverlayPanel(MainCanvas canvas, int mode) {
		this.canvas = canvas;
		this.mode = mode;
		// Any mode other than 1 gets the number box, so a mode of 0 or 3 acts like 2.
		textBox = mode == 1 ? new TextBox("Edit message", "", 1000, TextField.ANY)
				: new TextBox("Enter phone number", "", 20, TextField.PHONENUMBER);
		textBox.addCommand(okCommand);
		textBox.addCommand(cancelCommand);
		textBox.setCommandListener(this);
		Display.getDisplay(MainCanvas.midlet).setCurrent(textBox);
	}

	static void setText(String text) {
		textBox.setString(text);
	}

	public void commandAction(Command command, Displayable displayable) {
		// The default target, so that Cancel and OK in mode 1 both go back to the canvas's
		// previous state.
		byte next = MainCanvas.previousState;
		if (command == okCommand) {
			String text = textBox.getString();
			if (mode == 1)
				MainCanvas.messageBody = text;
			else {
				// An empty list is built on first use so the typed number has a list to join.
				if (MainCanvas.contactList == null)
					MainCanvas.contactList = MainCanvas.parseContacts("");
				// The typed text serves as both name and number, with the tag O, the icon for
				// another kind of number.
				MainCanvas.addContactInList(MainCanvas.contactList, text, text, "O", true);
				next = STATE_CONTACTS_LIST;
			}
		}
		Display.getDisplay(MainCanvas.midlet).setCurrent(canvas);
		MainCanvas.setState(next);
	}
}
