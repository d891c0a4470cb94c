// Stand-in for the EDB library's column description (jp.ac.tokushima_u.edb): see README.md.
package jp.ac.tokushima_u.edb;

/** A column; authorize comes from the table's &lt;column authorize="true"&gt;. */
public class EdbColumn {
	private final boolean authorize;

	EdbColumn(boolean authorize) { this.authorize = authorize; }

	public boolean isAuthorize() { return authorize; }
}
