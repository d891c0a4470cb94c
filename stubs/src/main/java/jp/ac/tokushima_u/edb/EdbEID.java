// Stand-in for the EDB library's record id (jp.ac.tokushima_u.edb): see README.md.
package jp.ac.tokushima_u.edb;

/** A record id; valid when above 0. */
public final class EdbEID {
	public static final EdbEID NULL = new EdbEID(0);
	private final int n;

	public EdbEID(int n) { this.n = n; }

	public boolean isValid() { return n > 0; }

	@Override public boolean equals(Object o) { return o instanceof EdbEID && ((EdbEID)o).n == n; }
	@Override public int hashCode() { return n; }
	@Override public String toString() { return Integer.toString(n); }
}
