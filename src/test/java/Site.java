import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import jp.ac.tokushima_u.edb.EDB;

/**
 * A fresh folder holding a copy of the test configuration (src/test/resources/cms) and an empty
 * content folder site/, in which the program runs as users run it: a child JVM.
 */
class Site {
	static final Path CONF = Path.of("target/test-classes/cms").toAbsolutePath();

	final Path root;
	int status;
	String out, err;

	Site() throws IOException {
		root = Files.createTempDirectory("cms");
		try(Stream<Path> s = Files.walk(CONF)) {
			for(Path p : (Iterable<Path>)s::iterator)
				if(!Files.isDirectory(p))
					write(CONF.relativize(p).toString(), Files.readString(p));
		}
		Files.createDirectories(root.resolve("site/.temp"));
	}

	/** Appends configuration lines. */
	Site conf(String... lines) throws IOException {
		Files.writeString(root.resolve("cms.conf"), String.join("\n", lines) + "\n", StandardCharsets.UTF_8, StandardOpenOption.APPEND);
		return this;
	}

	/** Runs the program in this folder with the test data. */
	Site run(String... args) throws Exception {
		List<String> l = new ArrayList<>(List.of("-Dedb.data=edb.xml", "EdbCMSConfigure"));
		l.addAll(List.of(args));
		return java(l);
	}

	Site java(List<String> args) throws Exception {
		List<String> cmd = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp",
			where(EdbCMSConfigure.class) + File.pathSeparator + where(EDB.class)));
		cmd.addAll(args);
		File o = root.resolve("out.txt").toFile(), e = root.resolve("err.txt").toFile();
		status = new ProcessBuilder(cmd).directory(root.toFile()).redirectOutput(o).redirectError(e).start().waitFor();
		out = Files.readString(o.toPath());
		err = Files.readString(e.toPath());
		return this;
	}

	private static String where(Class<?> c) throws Exception {
		return Path.of(c.getProtectionDomain().getCodeSource().getLocation().toURI()).toString();
	}

	/** A file under site/ as text. */
	String read(String path) throws IOException {
		return Files.readString(root.resolve("site").resolve(path));
	}

	boolean has(String path) {
		return Files.exists(root.resolve("site").resolve(path));
	}

	/** Writes a file below this folder, making its folders. */
	Site write(String path, String text) throws IOException {
		Path p = root.resolve(path);
		Files.createDirectories(p.getParent());
		Files.writeString(p, text);
		return this;
	}

	Site mkdirs(String... dirs) throws IOException {
		for(String d : dirs)
			Files.createDirectories(root.resolve("site").resolve(d));
		return this;
	}

	/** The anchors and linked or listed names of a page, in page order, one space apart. */
	static String order(String html) {
		Matcher m = Pattern.compile("id=\"(.)\"|edb_cms_linkto\\(\"([^\"]+)\"|</span>([^<]+) / ").matcher(html);
		StringBuilder sb = new StringBuilder();
		while(m.find())
			sb.append(sb.length() > 0 ? " " : "").append(m.group(1) != null ? m.group(1) : m.group(2) != null ? m.group(2) : m.group(3));
		return sb.toString();
	}

	private static Site all;

	/**
	 * The whole site built once with -javascript -stylesheet -makeall; lecture/64 and person/S13 are reached only by the scan;
	 * lecture/60 holds a folder named after person 12.
	 */
	static synchronized Site all() throws Exception {
		if(all == null)
			all = new Site().mkdirs("lecture/64", "person/S13").write("site/lecture/60/12/memo.txt", "x")
				.run("-conf", "cms.conf", "-javascript", "-stylesheet", "-makeall");
		return all;
	}

	/** The test records, read in this JVM, as the program's classes see them. */
	static EDB connect() {
		System.setProperty("edb.data", CONF.resolve("edb.xml").toString());
		EDB edb = new EDB();
		if(!edb.connect())
			throw new IllegalStateException("no test data");
		CMSPage.edb = EdbCMSConfigure.edb = CMSUser.edb = edb;
		return edb;
	}
}
