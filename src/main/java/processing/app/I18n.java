/*
 * Returns every message unchanged, so labels show their literal text.
 */
package processing.app;

/**
 * Translation of the program's messages. No translations are shipped, so each message stands as written.
 */
public class I18n {
	public static String __(String message) {
		return message;
	}
}
