// Stand-in for the EDB library's caption (jp.ac.tokushima_u.edb): see README.md.
package jp.ac.tokushima_u.edb;

/** Japanese, English and pronunciation texts; "" when missing. */
public class EdbCaption {
	private final String ja, en, pr;

	EdbCaption(String ja, String en, String pr) {
		this.ja = ja;
		this.en = en;
		this.pr = pr;
	}

	public String getMain() { return ja.isEmpty() ? en : ja; }
	public String getMainJapanese() { return ja; }
	public String getMainEnglish() { return en; }
	public String getMainPronounce() { return pr; }
}
