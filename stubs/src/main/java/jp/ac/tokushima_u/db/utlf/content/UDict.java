// Stand-in for the UTLF data-file reader (jp.ac.tokushima_u.db.utlf): see README.md.
package jp.ac.tokushima_u.db.utlf.content;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/** A &lt;dict&gt; of &lt;entry key=".."&gt; elements; a key may repeat. */
public class UDict {
	private final Element dict;

	protected UDict(Element dict) {
		this.dict = dict;
	}

	/** The value elements of every entry of d with the key. */
	private static void values(Element d, String key, List<Element> out) {
		for(Node n = d.getFirstChild(); n != null; n = n.getNextSibling()) {
			if(n instanceof Element && key.equals(((Element)n).getAttribute("key"))) {
				for(Node v = n.getFirstChild(); v != null; v = v.getNextSibling()) {
					if(v instanceof Element) {
						out.add((Element)v);
						break;
					}
				}
			}
		}
	}

	public Iterable<String> getKeySet() {
		Set<String> s = new LinkedHashSet<>();
		for(Node n = dict.getFirstChild(); n != null; n = n.getNextSibling()) {
			if(n instanceof Element && "entry".equals(n.getNodeName()))
				s.add(((Element)n).getAttribute("key"));
		}
		return s;
	}

	public <T> List<T> getNodeObjectList(Class<T> type, UPath path) {
		List<Element> l = List.of(dict);
		for(String k : path.keys) {
			List<Element> next = new ArrayList<>();
			for(Element d : l) {
				if("dict".equals(d.getTagName()))
					values(d, k, next);
			}
			l = next;
		}
		List<T> r = new ArrayList<>();
		for(Element e : l) {
			String t = e.getTagName();
			Object o = null;
			if(t.equals("dict"))
				o = new UDict(e);
			else if(t.equals("string"))
				o = new UString(e.getTextContent());
			else if(t.equals("boolean"))
				o = Boolean.valueOf(e.getTextContent().trim());
			else if(t.equals("reference"))
				o = new UReference(e.getAttribute("system"), e.getAttribute("local"));
			if(type.isInstance(o))
				r.add(type.cast(o));
		}
		return r;
	}

	public <T> List<T> getNodeObjectList(Class<T> type, String key) {
		return getNodeObjectList(type, new UPath(key));
	}

	public boolean getBoolean(UPath path, boolean def) {
		List<Boolean> l = getNodeObjectList(Boolean.class, path);
		return l.isEmpty() ? def : l.get(0);
	}

	/** The text of the first &lt;string&gt; under key. */
	public String getText(String key, String def) {
		List<UString> l = getNodeObjectList(UString.class, key);
		return l.isEmpty() ? def : l.get(0).getText();
	}
}
