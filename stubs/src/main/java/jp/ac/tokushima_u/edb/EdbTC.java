// Stand-in for the EDB library's tuple column (jp.ac.tokushima_u.edb): see README.md.
package jp.ac.tokushima_u.edb;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/** The data of one column of a tuple (path "member", or "member.title" for sub-data). */
public class EdbTC implements Iterable<EdbDatum> {
	private final EdbTuple tuple;
	private final String path;
	final List<EdbDatum> data = new ArrayList<>();

	EdbTC(EdbTuple tuple, String path) {
		this.tuple = tuple;
		this.path = path;
	}

	public EdbDatum getFirstDatum() { return data.isEmpty() ? null : data.get(0); }
	public boolean hasDatum() { return !data.isEmpty(); }
	public String getXN() { return tuple.getXN() + "." + path; }
	public EdbColumn getColumn() { return new EdbColumn(tuple.getTable().authorize.contains(path)); }
	@Override public Iterator<EdbDatum> iterator() { return data.iterator(); }
}
