/**
 * What the canvas shares with the phone it runs on.
 */
public interface MidletHost {
	/** Characters of each digit key in the order a phone cycles them, indexed by the digit. */
	String[] KEY_CHARS = {
		" 0", ".,?!1", "ABC2", "DEF3", "GHI4", "JKL5", "MNO6", "PQRS7", "TUV8", "WXYZ9"
	};
}
