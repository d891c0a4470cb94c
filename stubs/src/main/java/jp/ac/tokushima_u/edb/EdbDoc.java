// Stand-in for the EDB library's document writer (jp.ac.tokushima_u.edb): see README.md.
package jp.ac.tokushima_u.edb;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jp.ac.tokushima_u.edb.doc.HTML;

/** Writes text and contents to a writer, as HTML or as plain text. */
public class EdbDoc {
	private final PrintWriter w;
	private final boolean html;

	private EdbDoc(PrintWriter w, boolean html) {
		this.w = w;
		this.html = html;
	}

	/** dml is "HTML" or "PLAIN"; null for another name. */
	public static EdbDoc getInstance(EDB edb, String dml, PrintWriter w) {
		return "HTML".equals(dml) || "PLAIN".equals(dml) ? new EdbDoc(w, "HTML".equals(dml)) : null;
	}

	public void puts(String s) {
		w.print(s);
	}

	public void print(Content... cs) {
		StringBuilder sb = new StringBuilder();
		for(Content c : cs)
			c.render(sb, html);
		w.print(sb);
	}

	public PrintWriter getWriter() {
		return w;
	}

	public interface AttributeSpi {
	}

	public enum CT {
		Block("span"), Division("div"), Table("table"), TableRow("tr");

		private final String tag;

		CT(String tag) {
			this.tag = tag;
		}
	}

	public enum TextAlign implements AttributeSpi { Left, Right, Center, Top }

	public enum TextWeight implements AttributeSpi { Bold }

	public enum TextSize implements AttributeSpi { p70, p80, p90 }

	public enum Attribute implements AttributeSpi { NoWrap }

	public enum CellType implements AttributeSpi { Header }

	public static final Content BlankCell = new Container("td");

	public static Container createCell(AttributeSpi... a) {
		return new Container("td", a);
	}

	public static Container createCell(Content c, AttributeSpi... a) {
		return createCell(a).add(c);
	}

	public static Container createCell(int rows, int cols, Content c, AttributeSpi... a) {
		return createCell(new HTML.Attr("rowspan", "" + rows), new HTML.Attr("colspan", "" + cols)).add(a).add(c);
	}

	public static Container createCell(int rows, int cols, String s, AttributeSpi... a) {
		return createCell(rows, cols, new Text(s), a);
	}

	public static Container createTableRow(AttributeSpi... a) {
		return new Container("tr", a);
	}

	public static Container createTable(AttributeSpi... a) {
		return new Container("table", a);
	}

	public static Container createHeading(int n, AttributeSpi... a) {
		return new Container("h" + n, a);
	}

	public static Container createHeading(int n, String s, AttributeSpi... a) {
		return createHeading(n, new Text(s), a);
	}

	public static Container createHeading(int n, Content c, AttributeSpi... a) {
		return createHeading(n, a).add(c);
	}

	public static Container createBlock(AttributeSpi... a) {
		return new Container("span", a);
	}

	public static Container createBlock(String s, AttributeSpi... a) {
		return createBlock(new Text(s), a);
	}

	public static Container createBlock(Content c, AttributeSpi... a) {
		return createBlock(a).add(c);
	}

	public static Content createImage(String src, AttributeSpi... a) {
		return new Container("img", new HTML.Attr("src", src)).add(a);
	}

	/** The attributes as HTML, each led by a space; the CSS ones make one style attribute, CellType.Header none. */
	public static String attributes(List<AttributeSpi> attrs) {
		StringBuilder at = new StringBuilder(), st = new StringBuilder();
		for(AttributeSpi a : attrs) {
			if(a == TextAlign.Top)
				at.append(" valign=\"top\"");
			else if(a instanceof TextAlign)
				at.append(" align=\"").append(a.toString().toLowerCase()).append('"');
			else if(a == Attribute.NoWrap)
				at.append(" nowrap=\"nowrap\"");
			else if(a instanceof HTML.Attr)
				at.append(' ').append(a);
			else if(a != CellType.Header)
				st.append(st.length() > 0 ? "; " : "").append(a instanceof TextSize ? "font-size:" + a.toString().substring(1) + "%"
					: a instanceof TextWeight ? "font-weight:" + a.toString().toLowerCase() : a);
		}
		if(st.length() > 0)
			at.append(" style=\"").append(esc(st.toString())).append('"');
		return at.toString();
	}

	private static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	/** Anything printable. Never changed by being put into a container or wrapped. */
	public static abstract class Content {
		abstract void render(StringBuilder sb, boolean html);

		public Container enclosedBy(CT ct, AttributeSpi... a) {
			return new Container(ct.tag, a).add(this);
		}

		public Content linkTo(String url, AttributeSpi... a) {
			return new Container("a", new HTML.Attr("href", url)).add(a).add(this);
		}

		/** This content in a new span carrying the attributes. */
		public Content add(AttributeSpi... a) {
			return new Container("span", a).add(this);
		}

		/** The HTML rendering. */
		@Override
		public String toString() {
			StringBuilder sb = new StringBuilder();
			render(sb, true);
			return sb.toString();
		}
	}

	/** An element (tag null: a group without markup) holding attributes and children. */
	public static class Container extends Content {
		private final String tag;
		private final List<AttributeSpi> attrs = new ArrayList<>();
		private final List<Content> kids = new ArrayList<>();

		public Container() {
			this((String)null);
		}

		private Container(String tag, AttributeSpi... a) {
			this.tag = tag;
			add(a);
		}

		/** Appends the contents; null ones are skipped. In a row, what is not a cell goes into the last cell. */
		public Container add(Content... cs) {
			for(Content c : cs) {
				Content last = kids.isEmpty() ? null : kids.get(kids.size() - 1);
				if(c != null && "tr".equals(tag) && !isCell(c) && isCell(last))
					((Container)last).add(c);
				else if(c != null)
					kids.add(c);
			}
			return this;
		}

		private static boolean isCell(Content c) {
			return c instanceof Container && "td".equals(((Container)c).tag);
		}

		@Override
		public Container add(AttributeSpi... a) {
			Collections.addAll(attrs, a);
			return this;
		}

		public Container addText(String s) {
			return add(new Text(s));
		}

		public Container bgc(String color) {
			return add(new HTML.Attr("bgcolor", color));
		}

		@Override
		void render(StringBuilder sb, boolean html) {
			String t = !html ? null : attrs.contains(CellType.Header) ? "th" : tag;
			if(t != null)
				sb.append('<').append(t).append(attributes(attrs)).append(t.equals("img") ? " />" : t.equals("table") || t.equals("tr") ? ">\n" : ">");
			for(Content c : kids)
				c.render(sb, html);
			if(t != null && !t.equals("img"))
				sb.append("</").append(t).append(t.equals("span") || t.equals("a") ? ">" : ">\n");
		}
	}

	/** Text, escaped in HTML. */
	public static class Text extends Content {
		public static final Text Space = new Text(" ");
		private final String s;

		public Text(String s) {
			this.s = s == null ? "" : s;
		}

		@Override
		void render(StringBuilder sb, boolean html) {
			sb.append(html ? esc(s) : s);
		}
	}

	/** Markup written as is in HTML; in PLAIN only NewLine writes (a line end). */
	public static class RawText extends Content {
		public static final RawText NewLine = new RawText("<br />\n");
		private final String s;

		public RawText(String s) {
			this.s = s;
		}

		@Override
		void render(StringBuilder sb, boolean html) {
			if(html)
				sb.append(s);
			else if(this == NewLine)
				sb.append('\n');
		}
	}
}
