// Stand-in for the UTLF data-file reader (jp.ac.tokushima_u.db.utlf): see README.md.
package jp.ac.tokushima_u.db.utlf;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import jp.ac.tokushima_u.db.utlf.content.UDict;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/** A UTLF file: root &lt;utlf&gt; holding objects; the first &lt;dict&gt; is the content. */
public class UTLF {
	private final List<UDict> dicts = new ArrayList<>();

	public UTLF(File file) throws UTLFException, IOException {
		Element root;
		try {
			DocumentBuilder db = DocumentBuilderFactory.newInstance().newDocumentBuilder();
			db.setErrorHandler(new DefaultHandler());
			root = db.parse(file).getDocumentElement();
		} catch(SAXException | ParserConfigurationException e) {
			throw new UTLFException(file+": "+e.getMessage(), e);
		}
		if(!"utlf".equals(root.getTagName()))
			throw new UTLFException(file+": root is not <utlf>", null);
		for(Node n = root.getFirstChild(); n != null; n = n.getNextSibling()) {
			if(n instanceof Element && "dict".equals(n.getNodeName()))
				dicts.add(new UDict((Element)n){});
		}
	}

	public UDict getContentDict() {
		return dicts.isEmpty() ? null : dicts.get(0);
	}

	public <T> List<T> getObjectList(Class<T> type) {
		List<T> l = new ArrayList<>();
		for(UDict d : dicts) {
			if(type.isInstance(d))
				l.add(type.cast(d));
		}
		return l;
	}
}
