/*
 * Turns a password into a lowercase hexadecimal SHA digest, encoding its characters as UTF-8
 * first.
 */
package common;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

public class Sha {

	/** パスワードのSHAダイジェストを16進の文字列で返す。 */
	public static String digest(char[] password) {
		try {
			byte[] bytes = new String(password).getBytes(StandardCharsets.UTF_8);
			return HexFormat.of().formatHex(MessageDigest.getInstance("SHA").digest(bytes));
		} catch (NoSuchAlgorithmException e) {
			// A missing algorithm is rethrown unchecked, so callers need not handle it.
			throw new IllegalStateException(e);
		}
	}
}
