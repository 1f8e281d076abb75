/**
 * The letters of the phone's keypad, by which the canvas's lists are searched.
 */
public interface Navigable {
	/** Characters of each digit key in the order a phone cycles them, indexed by the digit. */
	String[] KEY_CHARS = {
		" 0", ".,?!1", "ABC2", "DEF3", "GHI4", "JKL5", "MNO6", "PQRS7", "TUV8", "WXYZ9"
	};
}
