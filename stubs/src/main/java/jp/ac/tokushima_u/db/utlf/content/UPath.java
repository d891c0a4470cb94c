// Stand-in for the UTLF data-file reader (jp.ac.tokushima_u.db.utlf): see README.md.
package jp.ac.tokushima_u.db.utlf.content;

/** A key path through nested dicts. */
public class UPath {
	final String[] keys;

	public UPath(String... keys) {
		this.keys = keys;
	}
}
