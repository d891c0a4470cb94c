// Stand-in for the EDB library's record (jp.ac.tokushima_u.edb): see README.md.
package jp.ac.tokushima_u.edb;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.*;
import org.w3c.dom.Element;

/** A &lt;tuple&gt; of the data file. */
public class EdbTuple {
	private EdbTable table;
	private EdbEID eid, owner, mapto;
	private long mtime;
	private boolean available;
	final List<EdbDatum> kids = new ArrayList<>();
	private final Map<String, EdbTC> tcs = new HashMap<>();

	/** Visits data of a tuple; callback returns false to stop. */
	public static abstract class TCDCallbackListener<T> {
		private final T context;

		protected TCDCallbackListener(T context) { this.context = context; }

		protected T getContext() { return context; }

		public abstract boolean callback(EdbDatum datum);
	}

	protected EdbTuple() {}

	void init(EdbTable t, Element e) {
		table = t;
		eid = EDB.eid(e, "eid");
		owner = EDB.eid(e, "owner");
		mapto = EDB.eid(e, "mapto");
		String m = e.getAttribute("mtime");
		mtime = m.isEmpty() ? 0 : LocalDateTime.parse(m).atZone(ZoneId.systemDefault()).toEpochSecond();
		available = !"false".equals(e.getAttribute("available"));
		EdbDatum.load(e, this, "", kids, tcs);
	}

	public EdbEID eid() { return eid; }
	public String getXN() { return table.getXN(); }
	public EdbTable getTable() { return table; }
	public boolean isPerson() { return getXN().equals("person"); }
	public boolean isPersonification() { return getXN().equals("personification"); }
	public boolean isOrganization() { return getXN().equals("organization"); }
	public EdbEID owner() { return owner; }
	public EdbEID mapto() { return mapto; }
	public boolean getAvailable() { return available; }
	/** Epoch seconds of the mtime attribute; 0 when absent. */
	public long getMTime() { return mtime; }

	public Iterable<EdbDatum> iterable(String path) { return EdbDatum.column(tcs, path); }

	public EdbTC seek(String path) {
		Iterable<EdbDatum> c = iterable(path);
		return c instanceof EdbTC ? (EdbTC)c : null;
	}

	/** The first datum of the column that is valid today. */
	public EdbDatum getFirstAvailableDatum(String path) {
		for(EdbDatum d : iterable(path))
			if(d.atPresent()) return d;
		return null;
	}

	/** Texts of the first name datum. */
	public EdbCaption getCaption(int mode) {
		EdbTC tc = tcs.get("name");
		EdbDatum d = tc == null ? null : tc.getFirstDatum();
		return d == null ? new EdbCaption("", "", "") : new EdbCaption(d.ja, d.en, d.pr);
	}

	/** Hands every datum, sub-data depth first, in file order, until the listener returns false. */
	public void TCDCallback(TCDCallbackListener<?> l) { walk(kids, l); }

	private static boolean walk(List<EdbDatum> ds, TCDCallbackListener<?> l) {
		for(EdbDatum d : ds)
			if(!l.callback(d) || !walk(d.kids, l)) return false;
		return true;
	}
}
