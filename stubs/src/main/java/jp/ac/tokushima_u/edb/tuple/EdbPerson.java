// Stand-in for the EDB library's person record (jp.ac.tokushima_u.edb.tuple): see README.md.
package jp.ac.tokushima_u.edb.tuple;

import jp.ac.tokushima_u.edb.EdbTuple;

/** A tuple of table "person". */
public class EdbPerson extends EdbTuple {
}
