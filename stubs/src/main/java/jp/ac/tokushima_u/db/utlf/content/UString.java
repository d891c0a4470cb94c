// Stand-in for the UTLF data-file reader (jp.ac.tokushima_u.db.utlf): see README.md.
package jp.ac.tokushima_u.db.utlf.content;

public class UString {
	private final String text;

	UString(String text) {
		this.text = text;
	}

	public String getText() {
		return text;
	}
}
