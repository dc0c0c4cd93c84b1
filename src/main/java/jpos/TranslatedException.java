/*
 * An exception whose message is resource text looked up by key with format arguments; the key is
 * kept so callers can identify the message without parsing its text.
 */
package jpos;

import java.text.MessageFormat;

public class TranslatedException extends Exception {
	/** --- FIELDS --- **/
	private String key;



	/** --- CONSTRUCTOR --- **/
	public TranslatedException(String key, Object... args) {
		super(generateMessage(key, args));
		this.key = key;
	}



	/** --- GET --- **/
	public String getKey() {
		return key;
	}



	/** --- STATIC METHODS --- **/
	private static String generateMessage(String key, Object... args) {
		String message;

		try {
			message = SP.getRS(key, args);
		} catch (Exception e) {
			// Any lookup failure falls back to "<key> (Unknown message)", so building the
			// exception never fails on the lookup.
			message = MessageFormat.format("{0} (Unknown message)", key);
		}

		return message;
	}
}
