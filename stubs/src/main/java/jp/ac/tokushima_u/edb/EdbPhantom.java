// Stand-in for the EDB library's record placeholder (jp.ac.tokushima_u.edb): see README.md.
package jp.ac.tokushima_u.edb;

/** The placeholder of a record, given to EdbPhantomListener. */
public class EdbPhantom {
	final EdbEID eid;

	EdbPhantom(EdbEID eid) { this.eid = eid; }

	public boolean eidIsValid() { return eid.isValid(); }
}
