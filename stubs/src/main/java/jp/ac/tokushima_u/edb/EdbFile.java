// Stand-in for the EDB library's file reader (jp.ac.tokushima_u.edb): see README.md.
package jp.ac.tokushima_u.edb;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public class EdbFile {
	/** The file's UTF-8 lines without terminators; empty when it can't be read. */
	public static String[] loadStringArray(EDB edb, File f) {
		try {
			return Files.readAllLines(f.toPath()).toArray(new String[0]);
		} catch(IOException e) {
			return new String[0];
		}
	}
}
