import javax.microedition.midlet.MIDlet;

/**
 * Application properties from the JAD and the manifest.
 */
final class AppProperties {
	private AppProperties() {
	}

	/** The application property, or null where it is not set. */
	static String get(MIDlet midlet, String key) {
		return midlet.getAppProperty(key);
	}
}
