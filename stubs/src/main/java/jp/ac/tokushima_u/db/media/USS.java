// Stand-in for the spreadsheet writer (jp.ac.tokushima_u.db.media): see README.md.
package jp.ac.tokushima_u.db.media;

import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** Sheets of named columns and rows, saved as CSV. */
public class USS {
	private final List<USheet> sheets = new ArrayList<>();

	public USheet createSheet(String name) {
		USheet s = new USheet(name);
		sheets.add(s);
		return s;
	}

	/** Writes each sheet to base.csv, or base-sheet.csv when there are several; the other arguments choose nothing. */
	public void saveSpreadSheets(File base, int a, int b, boolean c) throws IOException {
		for(USheet s : sheets) {
			File f = new File(base.getPath()+(sheets.size() > 1 ? "-"+s.name : "")+".csv");
			try(Writer w = Files.newBufferedWriter(f.toPath(), StandardCharsets.UTF_8)) {
				line(w, s.columns);
				for(URow r : s.rows)
					line(w, r.values);
			}
		}
	}

	private static void line(Writer w, List<?> cells) throws IOException {
		StringBuilder sb = new StringBuilder();
		for(int i = 0; i < cells.size(); i++) {
			Object o = cells.get(i);
			String v = o == null ? "" : o.toString();
			if(i > 0)
				sb.append(',');
			sb.append(v.matches("(?s).*[,\"\r\n].*") ? "\""+v.replace("\"", "\"\"")+"\"" : v);
		}
		w.write(sb.append("\r\n").toString());
	}

	public static class USheet {
		private final String name;
		private final List<String> columns = new ArrayList<>();
		private final List<URow> rows = new ArrayList<>();

		private USheet(String name) {
			this.name = name;
		}

		public void createColumn(String name) {
			columns.add(name);
		}

		public URow createRow() {
			URow r = new URow();
			rows.add(r);
			return r;
		}
	}

	public static class URow {
		private final List<Object> values = new ArrayList<>();

		private URow() {
		}

		/** The next cell, in column order. */
		public void addValue(Object v) {
			values.add(v);
		}
	}
}
