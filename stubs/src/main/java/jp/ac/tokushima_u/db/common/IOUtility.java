// Stand-in for the EDB library's file helpers (jp.ac.tokushima_u.db.common): see README.md.
package jp.ac.tokushima_u.db.common;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

public class IOUtility {
	/** Creates or truncates the file; UTF-8. */
	public static PrintWriter openPrintWriter(File f) throws IOException {
		return new PrintWriter(new BufferedWriter(new OutputStreamWriter(new FileOutputStream(f), StandardCharsets.UTF_8)));
	}

	public static Reader openReader(File f) throws IOException {
		return new InputStreamReader(new FileInputStream(f), StandardCharsets.UTF_8);
	}
}
