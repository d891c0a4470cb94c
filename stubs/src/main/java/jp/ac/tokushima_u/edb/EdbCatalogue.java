// Stand-in for the EDB library's list of record ids (jp.ac.tokushima_u.edb): see README.md.
package jp.ac.tokushima_u.edb;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

/** A thread-safe, insertion-ordered set of EIDs. */
public class EdbCatalogue {
	private final Set<EdbEID> set = new LinkedHashSet<>();

	public EdbCatalogue() {}
	public EdbCatalogue(EDB edb) {}

	public synchronized void add(EdbEID eid) { set.add(eid); }
	public synchronized boolean contains(EdbEID eid) { return set.contains(eid); }
	public synchronized int size() { return set.size(); }
	/** A snapshot, safe to iterate while others add. */
	public synchronized Iterable<EdbEID> eidList() { return new ArrayList<>(set); }
	/** The records are all in memory: nothing to fetch. */
	public void prefetchObjects(EDB edb) {}
}
