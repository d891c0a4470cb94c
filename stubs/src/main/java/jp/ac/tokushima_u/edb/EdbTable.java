// Stand-in for the EDB library's table description (jp.ac.tokushima_u.edb): see README.md.
package jp.ac.tokushima_u.edb;

import java.util.HashSet;
import java.util.Set;
import org.w3c.dom.Element;

/** A &lt;table&gt; of the data file. */
public class EdbTable {
	private final EdbEID eid;
	private final String xn, ja, en;
	private final boolean regular;
	/** Columns marked authorize="true". */
	final Set<String> authorize = new HashSet<>();

	EdbTable(Element e) {
		eid = EDB.eid(e, "eid");
		xn = e.getAttribute("xn");
		ja = e.getAttribute("ja");
		en = e.getAttribute("en");
		regular = "true".equals(e.getAttribute("regular"));
		for(Element c : EDB.kids(e, "column"))
			if("true".equals(c.getAttribute("authorize"))) authorize.add(c.getAttribute("xn"));
	}

	public EdbEID eid() { return eid; }
	public String getXN() { return xn; }
	public String getName() { return !ja.isEmpty() ? ja : !en.isEmpty() ? en : xn; }
	public boolean isRegular() { return regular; }
	public EdbCaption getCaption() { return new EdbCaption(ja, en, ""); }
}
