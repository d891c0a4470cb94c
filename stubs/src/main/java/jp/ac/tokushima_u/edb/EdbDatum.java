// Stand-in for the EDB library's datum (jp.ac.tokushima_u.edb): see README.md.
package jp.ac.tokushima_u.edb;

import java.time.LocalDate;
import java.util.*;
import org.w3c.dom.Element;

/** A &lt;datum&gt;: a reference and/or texts, a validity period, and sub-data. */
public class EdbDatum {
	final String ja, en, pr;
	private final EdbEID eid;
	private final LocalDate from, to;
	private final EdbTuple tuple;
	private final EdbTC parent;
	/** Sub-data in file order, and by column. */
	final List<EdbDatum> kids = new ArrayList<>();
	private final Map<String, EdbTC> tcs = new HashMap<>();

	private EdbDatum(Element e, EdbTuple t, EdbTC tc, String path) {
		ja = e.getAttribute("ja");
		en = e.getAttribute("en");
		pr = e.getAttribute("pr");
		eid = EDB.eid(e, "eid");
		from = date(e.getAttribute("from"));
		to = date(e.getAttribute("to"));
		tuple = t;
		parent = tc;
		load(e, t, path + ".", kids, tcs);
	}

	/** Reads the &lt;datum&gt; children of e into kids and, grouped by column, tcs. */
	static void load(Element e, EdbTuple t, String prefix, List<EdbDatum> kids, Map<String, EdbTC> tcs) {
		for(Element x : EDB.kids(e, "datum")) {
			String col = x.getAttribute("col");
			EdbTC tc = tcs.computeIfAbsent(col, c -> new EdbTC(t, prefix + c));
			EdbDatum d = new EdbDatum(x, t, tc, prefix + col);
			tc.data.add(d);
			kids.add(d);
		}
	}

	/** The data of column X for path "@.X"; empty when none. */
	static Iterable<EdbDatum> column(Map<String, EdbTC> tcs, String path) {
		EdbTC tc = tcs.get(path.startsWith("@.") ? path.substring(2) : path);
		return tc != null ? tc : Collections.emptyList();
	}

	private static LocalDate date(String s) { return s.isEmpty() ? null : LocalDate.parse(s); }

	public boolean eidIsValid() { return eid.isValid(); }
	public EdbEID eid() { return eid; }

	public boolean atPresent() {
		LocalDate d = LocalDate.now();
		return (from == null || !d.isBefore(from)) && (to == null || !d.isAfter(to));
	}

	public boolean atFuture() { return from != null && LocalDate.now().isBefore(from); }

	public boolean JapaneseIsValid() { return !ja.isEmpty(); }
	public boolean EnglishIsValid() { return !en.isEmpty(); }
	public boolean PronounceIsValid() { return !pr.isEmpty(); }
	public boolean JapaneseIsUsable() { return !ja.isEmpty(); }
	public boolean EnglishIsUsable() { return !en.isEmpty(); }
	public String getJapanese() { return ja; }
	public String getEnglish() { return en; }
	public String getPronounce() { return pr; }
	public String getUsableJapanese() { return ja; }
	public String getUsableEnglish() { return en; }

	/** The text (Japanese, else English) as a number; 0 if it is none. */
	public int getInteger() {
		try {
			return Integer.parseInt((ja.isEmpty() ? en : ja).trim());
		} catch(NumberFormatException e) {
			return 0;
		}
	}

	public Iterable<EdbDatum> iterable(String path) { return column(tcs, path); }
	public EdbTuple getTuple() { return tuple; }
	public EdbTC getParent() { return parent; }
}
