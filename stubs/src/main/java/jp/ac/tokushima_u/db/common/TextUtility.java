// Stand-in for the EDB library's text helpers (jp.ac.tokushima_u.db.common): see README.md.
package jp.ac.tokushima_u.db.common;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

public class TextUtility {
	public static boolean textIsValid(String s) { return s != null && !s.isBlank(); }

	public static int textToInteger(String s) {
		try { return Integer.parseInt(s.trim()); } catch(RuntimeException e) { return 0; }
	}

	public static long textToLong(String s) {
		try { return Long.parseLong(s.trim()); } catch(RuntimeException e) { return 0; }
	}

	public static boolean textIsInteger(String s) {
		try { Integer.parseInt(s.trim()); return true; } catch(RuntimeException e) { return false; }
	}

	public static boolean textIsLong(String s) {
		try { Long.parseLong(s.trim()); return true; } catch(RuntimeException e) { return false; }
	}

	/** White space runs (new lines too) become one space; trimmed. */
	public static String textToOneLine(String s) { return s == null ? "" : s.replaceAll("\\s+", " ").trim(); }

	/** The first whitespace-free token, "" for none. */
	public static String textToOneWord(String s) {
		String t = textToOneLine(s);
		int i = t.indexOf(' ');
		return i < 0 ? t : t.substring(0, i);
	}

	public static boolean textIsAscii(String s) { return s != null && s.chars().allMatch(c -> c < 0x80); }

	public static boolean textIsAlpha(char c) { return (c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z'); }

	public static boolean textIsDigit(char c) { return c >= '0' && c <= '9'; }

	/** Hiragana to katakana; other characters unchanged. */
	public static int textToKatakana(int c) { return (c >= 0x3041 && c <= 0x3096) ? c + 0x60 : c; }

	/** Sort key of a pronunciation: katakana, white space removed. */
	public static String textToPronounceOrder(String s) {
		StringBuilder b = new StringBuilder();
		if(s != null)
			for(char c : s.toCharArray())
				if(!Character.isWhitespace(c)) b.append((char)textToKatakana(c));
		return b.toString();
	}

	/** Decodes %XX as UTF-8 bytes; '+' and malformed '%' are kept. */
	public static String textURLDecode(String s) {
		StringBuilder b = new StringBuilder();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		for(int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			int h, l;
			if(c == '%' && i + 2 < s.length() && (h = Character.digit(s.charAt(i+1), 16)) >= 0 && (l = Character.digit(s.charAt(i+2), 16)) >= 0) {
				bytes.write(h * 16 + l);
				i += 2;
			} else {
				b.append(bytes.toString(StandardCharsets.UTF_8)).append(c);
				bytes.reset();
			}
		}
		return b.append(bytes.toString(StandardCharsets.UTF_8)).toString();
	}

	public static String textFromLong3g(long v) { return String.format(Locale.ROOT, "%,d", v); }

	public static String textFromReal3g(int decimals, double v) { return String.format(Locale.ROOT, "%,." + decimals + "f", v); }
}
