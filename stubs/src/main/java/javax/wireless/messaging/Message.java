/*
 * Stand-in for the WMA (JSR 120/205) messaging API, which MicroEmulator lacks:
 * only what the MIDlet calls, sent to the stand-in network of org.microemu.cldc.sms.
 */
package javax.wireless.messaging;

/**
 * A message to send through a MessageConnection. The kinds are TextMessage and
 * MultipartMessage.
 */
public interface Message {
}
