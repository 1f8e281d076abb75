/**
 * What the phone offers beyond MIDP, read from the standard system properties of its APIs.
 */
final class FeatureSupport {
	private FeatureSupport() {
	}

	/** True where the phone sends MMS (WMA 2.0). */
	static boolean isMms() {
		return System.getProperty("wireless.messaging.mms.mmsc") != null;
	}

	/** True where the phone has the PIM API (JSR-75). */
	static boolean isAddressBook() {
		return System.getProperty("microedition.pim.version") != null;
	}
}
