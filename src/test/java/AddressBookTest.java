import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileWriter;
import java.io.Writer;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

/** Recipients from the address book, read through the PIM stand-in. */
public class AddressBookTest extends PhoneTest {
	@Before
	public void freshAddressBook() {
		MainCanvas.addressBookList = null;
		System.setProperty("pim.contacts", Phone.CONTACTS.getPath());
	}

	@Test
	public void numbersAreListedWithTagsAndAddedOnce() throws Exception {
		openAddressBook();
		// The list is judged open once the soft keys read Add and Back.
		Phone.waitFor("the list", () -> "Add|Back".equals(Phone.softKeys()));
		assertEquals(Arrays.asList("Alice Marsh / +15550101", "Alice Marsh / +15550102", "Alice Marsh / +15550103",
				"Alice Marsh / +15550104", "Bob Tanner / +15550105", "+15550106", "Carol Diaz / +15550107",
				"Carol Diaz / +15550108", "Dan Okafor / +15550109"), Phone.rows("scrollItems"));
		// The tags follow the rows' order, one per number, as the loader's tag method derives them
		// from each number's attributes.
		assertEquals(Arrays.asList("M", "H", "W", "F", "M", "M", "O", "H", "W"), Phone.rows(MainCanvas.addressBookList[2]));
		// DOWN then FIRE picks the second row, so only its number is on the recipient list.
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		Phone.waitForState(20);
		assertEquals(Arrays.asList("Alice Marsh / +15550102"), Phone.rows(MainCanvas.contactList[0]));
		assertEquals(Arrays.asList("+15550102"), Phone.rows(MainCanvas.contactList[1]));

		// The list shows again at the last choice, and a number on the recipient list stays once,
		// picked again or typed.
		openAddressBookFromRecipients();
		// State 22 with row 1 selected shows the book reopened at the choice made before.
		Phone.waitForState(22);
		assertEquals(1, MainCanvas.selectedRow);
		Phone.press(Phone.FIRE);
		Phone.waitForState(20);
		// Typing a number that is already listed leaves the count at one.
		Phone.addNumber("+15550102");
		assertEquals(1, MainCanvas.contactList[1].lineCount);
	}

	@Test
	public void loadingCancelsAndAnEmptyBookSaysSo() throws Exception {
		// An address book that is a pipe nobody writes keeps the loading on until Cancel.
		File pipe = Phone.pipe("contacts.pipe");
		System.setProperty("pim.contacts", pipe.getPath());
		try {
			openAddressBook();
			Phone.waitFor("loading", () -> "Address book loading".equals(Phone.heart()));
			assertEquals("|Cancel", Phone.softKeys());
			Phone.press(Phone.SOFT2);
			Phone.waitForState(20);
		} finally {
			// Writing to the pipe in finally unblocks the loader thread even if an assertion above
			// failed.
			try (Writer out = new FileWriter(pipe)) {
				out.write("Late Contact|M:+15550199\n");
			}
		}
		// The sleep lets the unblocked thread finish; the address book list stays null because
		// Cancel cleared the task whose result would count.
		Phone.sleep(300);
		assertEquals("a late result changes nothing", null, MainCanvas.addressBookList);

		File empty = File.createTempFile("contacts", ".txt");
		// A contact with a name but no number yields no rows, so the loader reports failure and
		// the message screen explains it.
		Files.write(empty.toPath(), "Nobody Home\n".getBytes("UTF-8"));
		System.setProperty("pim.contacts", empty.getPath());
		openAddressBookFromRecipients();
		Phone.waitFor("the outcome", () -> Phone.field("messageLabel") != null);
		assertEquals("No phone numbers found. Press \"Back\" to get to previous menu.", Phone.text("messageLabel"));
		Phone.press(Phone.SOFT2);
		Phone.waitForState(20);
	}

	/** Opens "From address book" from an SMS's recipient list. */
	private static void openAddressBook() {
		Phone.openRecipients();
		openAddressBookFromRecipients();
	}

	private static void openAddressBookFromRecipients() {
		// DOWN is pressed until no row is selected; FIRE there leads to state 21, where a second
		// FIRE opens the address book. The loop runs forever if the selection never reaches -1.
		while (MainCanvas.selectedRow != -1)
			Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		Phone.waitForState(21);
		Phone.press(Phone.FIRE);
	}
}
