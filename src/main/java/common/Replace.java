package common;

public class Replace {

	/** text の中で regex に当たる部分をすべて replacement に置き換える。 */
	public static String replace(String text, String regex, String replacement) {
		return text.replaceAll(regex, replacement);
	}
}
