import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

import org.microemu.app.Headless;

/**
 * The MIDlet in MicroEmulator without a window, as the tests use it: one per JVM, its keys
 * pressed as the phone presses them, and what its screens hold read back.
 */
final class Phone {
	static final int SOFT1 = -6, SOFT2 = -7, FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;
	static final int MENU = 3;
	static final File JAD = new File("target/SMSMIX_InLove.jad");
	static final File CONTACTS = new File("stubs/contacts.txt");
	static final String MMSC = "wireless.messaging.mms.mmsc", PIM_VERSION = "microedition.pim.version";

	static File outbox;
	private static Process postcardServer;

	private Phone() {
	}

	/** Starts the stand-ins and the MIDlet with the JAD, and waits for its first splash. */
	static void start(File jad) throws Exception {
		outbox = File.createTempFile("outbox", ".txt");
		System.setProperty("wma.outbox", outbox.getPath());
		System.setProperty(MMSC, "http://127.0.0.1:8642/mmsc");
		System.setProperty(PIM_VERSION, "1.0");
		System.setProperty("pim.contacts", CONTACTS.getPath());
		startPostcardServer();
		Headless.main(new String[] {"--appclassloader", "system", "--resizableDevice", "128", "160",
				"SMSMIX_InLove", "--propertiesjad", jad.getPath()});
		waitFor("the first splash", () -> field("instance") != null && (Byte) field("subState") != 0);
	}

	static void startPostcardServer() throws Exception {
		postcardServer = new ProcessBuilder("python3", "-m", "http.server", "8642", "--bind", "127.0.0.1",
				"--directory", "stubs/postcards").redirectErrorStream(true)
				.redirectOutput(new File("target/postcard-server-test.log")).start();
		Runtime.getRuntime().addShutdownHook(new Thread(postcardServer::destroy));
		waitFor("the postcard server", () -> {
			try (Socket socket = new Socket("127.0.0.1", 8642)) {
				return true;
			} catch (IOException e) {
				return false;
			}
		});
	}

	static void stopPostcardServer() throws InterruptedException {
		postcardServer.destroy();
		postcardServer.waitFor();
	}

	static MainCanvas canvas() {
		return (MainCanvas) field("instance");
	}

	/** Presses and releases the key as the phone does, a few frames apart. */
	static void press(int keyCode) {
		canvas().keyPressed(keyCode);
		sleep(100);
		canvas().keyReleased(keyCode);
		sleep(100);
	}

	/** Presses the digit keys of the text. */
	static void type(String digits) {
		for (int i = 0; i < digits.length(); i++)
			press(digits.charAt(i));
	}

	static byte state() {
		return (Byte) field("state");
	}

	/** Skips the splashes, or presses Back, until the main menu shows. */
	static void home() {
		for (int i = 0; i < 8 && state() != MENU; i++) {
			waitFor("a screen", () -> (Byte) field("subState") != 0);
			press(state() < MENU ? FIRE : SOFT2);
		}
		waitForState(MENU);
	}

	/** Moves the main menu's selection to the item. */
	static void select(int item) {
		home();
		while ((Byte) field("menuIndex") != item)
			press(RIGHT);
	}

	/** Opens the main menu's item. */
	static void open(int item) {
		select(item);
		press(FIRE);
	}

	/** Opens the send form with the first SMS text of category 0. */
	static void openSmsForm() {
		open(3);
		waitForState(13);
		press(FIRE);
		waitForState(51);
	}

	/** Opens the recipient list of an SMS. */
	static void openRecipients() {
		openSmsForm();
		press(FIRE);
		waitForState(20);
	}

	/** From the recipient list, adds the number through "Enter phone number". */
	static void addNumber(String number) throws Exception {
		while (MainCanvas.selectedRow != -1)
			press(DOWN);
		press(FIRE);
		waitForState(21);
		press(UP);
		press(FIRE);
		TextBox box = textBox();
		box.setString(number);
		command(box, "OK");
		waitForState(20);
	}

	/** From the recipient list, sends and waits for the outcome. */
	static String send() {
		while (MainCanvas.selectedRow != -2)
			press(UP);
		press(FIRE);
		waitFor("the outcome", () -> state() == 23 && field("messageLabel") != null);
		return text("messageLabel");
	}

	/** Waits for the state to be set up. */
	static void waitForState(int state) {
		waitFor("state " + state, () -> state() == state && (Byte) field("subState") != 0);
	}

	/** The rows of the canvas's label in the field, or null where it has none. */
	static List<String> rows(String name) {
		return rows((TextLines) field(name));
	}

	static List<String> rows(TextLines label) {
		if (label == null)
			return null;
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < label.lineCount; i++)
			rows.add(label.rowText(i));
		return rows;
	}

	/** The text of the canvas's label in the field, rows joined with spaces. */
	static String text(String name) {
		List<String> rows = rows(name);
		return rows == null ? null : String.join(" ", rows);
	}

	/** The soft key labels, "left|right", empty where a key has none. */
	static String softKeys() {
		TextLines[] labels = (TextLines[]) field("softKeyLabels");
		return (labels[0] == null ? "" : labels[0].rowText(0)) + "|" + (labels[1] == null ? "" : labels[1].rowText(0));
	}

	/** The heart's caption while it shows, else null. */
	static String heart() {
		return (Boolean) field("heartVisible") ? text("heartLabel") : null;
	}

	/** The text box shown in place of the canvas. */
	static TextBox textBox() {
		waitFor("a text box", () -> Display.getDisplay(MainCanvas.midlet).getCurrent() instanceof TextBox);
		return (TextBox) Display.getDisplay(MainCanvas.midlet).getCurrent();
	}

	/** Chooses the text box's command with the label, as its soft key does. */
	static void command(TextBox box, String label) throws Exception {
		Method commands = Displayable.class.getDeclaredMethod("getCommands");
		Method listener = Displayable.class.getDeclaredMethod("getCommandListener");
		commands.setAccessible(true);
		listener.setAccessible(true);
		for (Object command : (Vector<?>) commands.invoke(box))
			if (((Command) command).getLabel().equals(label)) {
				((CommandListener) listener.invoke(box)).commandAction((Command) command, box);
				sleep(300);
				return;
			}
		fail("no command " + label);
	}

	/** A new named pipe in target/: reading or writing it waits for the other end. */
	static File pipe(String name) throws Exception {
		File pipe = new File("target", name);
		pipe.delete();
		if (new ProcessBuilder("mkfifo", pipe.getPath()).start().waitFor() != 0)
			fail("no pipe " + pipe);
		return pipe;
	}

	/** The lines of the outbox written since the test began. */
	static List<String> outbox() throws IOException {
		return Files.readAllLines(outbox.toPath(), StandardCharsets.UTF_8);
	}

	static void waitFor(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				fail("timed out waiting for " + what);
			sleep(20);
		}
	}

	/** A static field of the canvas. */
	static Object field(String name) {
		try {
			Field field = MainCanvas.class.getDeclaredField(name);
			field.setAccessible(true);
			return field.get(null);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
	}
}
