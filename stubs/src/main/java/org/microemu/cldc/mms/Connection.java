/*
 * Stand-in for the MMS side of WMA, which MicroEmulator lacks: the "mms://"
 * protocol for MicroEmulator's Connector, sending through the stand-in network of
 * org.microemu.cldc.sms.Connection.
 */
package org.microemu.cldc.mms;

import javax.wireless.messaging.MessageConnection;

/**
 * The "mms://number" connection: the SMS one, carrying multipart messages instead
 * of text. MessageConnection is named again so that a proxy Connector makes over the
 * interfaces this class itself declares still is a MessageConnection.
 */
public class Connection extends org.microemu.cldc.sms.Connection implements MessageConnection {
	protected org.microemu.cldc.sms.Connection newConnection() {
		return new Connection();
	}

	protected String carriedType() {
		return MULTIPART_MESSAGE;
	}
}
