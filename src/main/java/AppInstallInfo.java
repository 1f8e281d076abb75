import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.midlet.MIDlet;

/**
 * The club of other releases and the wap page, as the JAD names them.
 */
final class AppInstallInfo {
	/** The property with the number that club orders are sent to. */
	static final String CLUB_NUMBER = "Club-Number";

	private AppInstallInfo() {
	}

	/** The description of release n, counted from 1, and how it is ordered. */
	static String getReleaseInfo(MIDlet midlet, short n) {
		return AppProperties.get(midlet, "Release-Name-" + n)
				+ "\n\n\"Download\" orders it with the SMS " + AppProperties.get(midlet, "Release-Code-" + n)
				+ " to " + AppProperties.get(midlet, CLUB_NUMBER) + ", which you can also send yourself.";
	}

	/**
	 * Asks the phone to open the wap page. True means the MIDlet must close first; false also
	 * where no page is named.
	 */
	static boolean openWapPage(MIDlet midlet) {
		String url = AppProperties.get(midlet, "Wap-Link");
		if (url == null)
			return false;
		try {
			return midlet.platformRequest(url);
		} catch (ConnectionNotFoundException e) {
			return false;
		}
	}
}
