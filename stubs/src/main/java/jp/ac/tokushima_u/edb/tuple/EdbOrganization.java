// Stand-in for the EDB library's organization record (jp.ac.tokushima_u.edb.tuple): see README.md.
package jp.ac.tokushima_u.edb.tuple;

import jp.ac.tokushima_u.edb.EdbDatum;
import jp.ac.tokushima_u.edb.EdbEID;
import jp.ac.tokushima_u.edb.EdbTuple;

/** A tuple of table "organization". */
public class EdbOrganization extends EdbTuple {
	public Iterable<EdbDatum> members() { return iterable("@.member"); }

	/** The eid of the first present "@.upper" datum, else EdbEID.NULL. */
	public EdbEID getHierarchyParent() {
		EdbDatum d = getFirstAvailableDatum("@.upper");
		return d != null ? d.eid() : EdbEID.NULL;
	}
}
