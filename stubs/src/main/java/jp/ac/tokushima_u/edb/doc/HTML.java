// Stand-in for the EDB library's HTML helpers (jp.ac.tokushima_u.edb.doc): see README.md.
package jp.ac.tokushima_u.edb.doc;

import java.io.File;
import java.util.Arrays;

import jp.ac.tokushima_u.edb.EdbDoc;
import jp.ac.tokushima_u.edb.EdbDoc.AttributeSpi;
import jp.ac.tokushima_u.edb.EdbDoc.Content;

/** HTML-only contents and attributes for EdbDoc. */
public class HTML {
	/** An attribute name="value". */
	public static class Attr implements AttributeSpi {
		public static final Attr Width_p100 = new Attr("width", "100%");
		public static final Attr Target_blank = new Attr("target", "_blank");
		private final String name, value;

		public Attr(String name, String value) {
			this.name = name;
			this.value = value;
		}

		public static Attr v_onclick(String v) {
			return new Attr("onclick", v);
		}

		public static Attr v_class(String v) {
			return new Attr("class", v);
		}

		public static Attr v_alt(String v) {
			return new Attr("alt", v);
		}

		public static Attr v_width(String v) {
			return new Attr("width", v);
		}

		public static Attr v_id(String v) {
			return new Attr("id", v);
		}

		/** name="value", the value escaped. */
		@Override
		public String toString() {
			return name + "=\"" + new EdbDoc.Text(value) + '"';
		}
	}

	/** A CSS declaration, merged into the element's style attribute. */
	public static class Style implements AttributeSpi {
		public static final Style Border_none = new Style("border", "none");
		private final String decl;

		public Style(String prop, String value) {
			decl = prop + ":" + value;
		}

		@Override
		public String toString() {
			return decl;
		}
	}

	/** Verbatim HTML. */
	public static class RawText extends EdbDoc.RawText {
		public RawText(String s) {
			super(s);
		}
	}

	public static Content createInput_button(Content label, AttributeSpi... a) {
		return new RawText("<input type=\"button\" value=\"" + label + '"' + EdbDoc.attributes(Arrays.asList(a)) + " />");
	}

	public static Content createJavaScript(String... lines) {
		return element("script", "text/javascript", lines);
	}

	/** A script loaded from src, the path as given. */
	public static Content createJavaScript(File src) {
		return new RawText("<script type=\"text/javascript\" src=\"" + new EdbDoc.Text(src.getPath()) + "\"></script>\n");
	}

	public static Content createStyleSheet(String... rules) {
		return element("style", "text/css", rules);
	}

	private static Content element(String tag, String type, String[] lines) {
		StringBuilder sb = new StringBuilder("<" + tag + " type=\"" + type + "\">\n");
		for(String l : lines)
			sb.append(l).append(l.endsWith("\n") ? "" : "\n");
		return new RawText(sb.append("</").append(tag).append(">\n").toString());
	}
}
