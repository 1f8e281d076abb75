import org.junit.Before;
import org.junit.BeforeClass;

/** Where each test of the shipped JAD begins: the MIDlet at its main menu, with no recipients. */
public abstract class PhoneTest {
	@BeforeClass
	public static void startPhone() throws Exception {
		Phone.start(Phone.JAD);
	}

	@Before
	public void atMenuWithNoRecipients() {
		Phone.home();
		MainCanvas.contactList = null;
	}
}
