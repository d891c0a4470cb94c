import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.time.LocalDateTime;
import java.util.List;

import org.junit.jupiter.api.Test;

/** One test a job of the program, run as users run it (README). */
class JobsTest {
	static final String[] CONF = {"-conf", "cms.conf"};

	static String[] args(String... more) {
		String[] a = new String[CONF.length + more.length];
		System.arraycopy(CONF, 0, a, 0, CONF.length);
		System.arraycopy(more, 0, a, CONF.length, more.length);
		return a;
	}

	@Test
	void version() throws Exception {
		Site s = new Site().run("-version");
		assertEquals(0, s.status);
		assertEquals("1.0", s.out.trim());
	}

	@Test
	void helpAndStartErrors() throws Exception {
		Site s = new Site().run("-help");
		assertEquals(0, s.status);
		assertEquals(3, s.err.split("Usage: EdbCMSConfigure").length - 1);
		assertEquals(1, s.run("-frob").status);
		assertTrue(s.err.contains("Unknown option: -frob"));
		assertEquals(1, s.run("1").status);
		assertTrue(s.err.startsWith("Usage: EdbCMSConfigure -conf"));
		assertEquals(1, s.java(List.of("EdbCMSConfigure", "-conf", "cms.conf", "1")).status);
		assertTrue(s.err.contains("Cannot connect to EDB."));
		assertEquals(1, s.conf("user_file nofile").run(args("1")).status);
		assertTrue(s.err.contains("ERROR: failed to initialize user list (nofile)."));
		assertEquals(1, s.conf("user_file users", "content_path nowhere").run(args("1")).status);
		assertTrue(s.err.contains("ERROR: nowhere is not found."));
	}

	@Test
	void configurationFile() throws Exception {
		Site s = new Site().conf("end_input", "content_path nowhere").run(args("-javascript"));
		assertEquals(0, s.status);
		assertTrue(s.has("cms.js"));
		assertEquals(1, s.write("empty.conf", "").run("-conf", "empty.conf").status);
		assertTrue(s.err.contains("can't open configuration file 'empty.conf'"));
	}

	@Test
	void scriptAndStylesheet() throws Exception {
		Site s = Site.all();
		assertTrue(s.read("cms.js").contains("function\nedb_cms_linkto(name, path, target)\n"));
		assertTrue(s.read("cms.css").contains(".affiliation {\n\tfont-size: 90%;"));
		assertFalse(s.has("cms.js.tmp") || s.has("cms.css.tmp"));
	}

	@Test
	void personFolder() throws Exception {
		Site s = new Site().mkdirs("lecture/60", "lecture/64").run(args("11"));
		assertEquals(0, s.status);
		assertTrue(s.read("person/S11/.head.html").contains("<title>Sato, Hanako Emma / 佐藤 花子 エマ</title>"));
		assertTrue(s.read("person/S11/@davindex.html").contains("src=\"https://files.portal.example/DAV/person/S11/\""));
		assertTrue(s.read("person/S11/@here.url").contains("URL=http://files.portal.example/DAV/person/S11/"));
		assertTrue(s.read("person/S11/.htsacc").contains("<LimitExcept GET PROPFIND OPTIONS>\nRequire group S11\n"));
		// lecture 60 names the person as its teacher; lecture 64 does too, but its entry year is too old
		assertEquals("力学 Mechanics", Site.order(s.read("person/S11/.foot.html")));
	}

	@Test
	void organizationFolder() throws Exception {
		Site s = new Site().run(args("1"));
		assertEquals("山田 太郎 佐藤 花子 エマ 物理学科 図書館 学校 一 物理学プログラム", Site.order(s.read("organization/1/.foot.html")));
		s.run(args("2"));
		assertTrue(s.read("organization/2/.head.html").contains("edb_cms_linkto(\"テスト大学\", '../../organization/1/', '');"));
	}

	@Test
	void syllabusFolder() throws Exception {
		// 電磁気学 is listed from 2999 on: a lecture yet to come is shown too
		String foot = new Site().run(args("40")).read("syllabus/40/.foot.html");
		assertEquals("専門科目 力学 電磁気学", Site.order(foot));
		assertTrue(foot.indexOf("力学") < foot.indexOf("<h3>共通科目 / Common</h3>"));
	}

	@Test
	void otherRecordFolder() throws Exception {
		Site s = new Site().mkdirs("lecture/60", "person/S12");
		s.write("edb.xml", Files.readString(s.root.resolve("edb.xml")).replace("en=\"Mechanics\"", "en=\"&quot;Mechanics&quot;\"")).run(args("62"));
		// a title is HTML in a script string
		assertEquals("力学 \\u0026quot;Mechanics\\u0026quot; 学校 一 Gakko, Hajime", Site.order(s.read("lecture/62/.foot.html")));
	}

	@Test
	void folderAccessControl() throws Exception {
		Site s = new Site().mkdirs("lecture/60/@University/@Writable", "lecture/60/@User")
			.write("site/lecture/60/@Member/@reader", "S12\nS99\n").write("site/lecture/60/@Member/@writer", "S10\n")
			.write("site/lecture/60/@Member/sub/@reader", "S12\nS13\n").run(args("60"));
		assertEquals("<Limit GET PROPFIND OPTIONS>\nRequire group S10\nRequire group S11\nRequire group S12\n</Limit>\n"
			+ "<LimitExcept GET PROPFIND OPTIONS>\nRequire group S10\nRequire group S11\n</LimitExcept>\n", s.read("lecture/60/@Member/.sacc"));
		String page = s.read("lecture/60/@Member/.foot.html");
		assertTrue(page.contains("edb_print_user(10,'山田 太郎 [Sc]');\n\tedb_print_user(11,'佐藤 花子 [X]');\n\tedb_print_user(12,'(O\\u0026#39;Hara Hajime)');"));
		assertEquals("Require\tvalid-user\n", s.read("lecture/60/@University/.ldap-sacc"));
		assertTrue(s.read("lecture/60/@University/@Writable/.sacc").contains("<LimitExcept GET PROPFIND OPTIONS>\nRequire group S11\n"));
		assertTrue(s.has("lecture/60/@User/.head.html"));
		// S13 may not read @Member, so a folder below it cannot let S13 in
		String sub = s.read("lecture/60/@Member/sub/.sacc");
		assertTrue(sub.contains("Require group S12\n") && !sub.contains("S13"));
	}

	@Test
	void folderSettings() throws Exception {
		Site s = new Site().mkdirs("lecture/60/hidden", "lecture/60/Tom's notes").write("site/lecture/60/@config", "noindex hidden\n")
			.write("site/lecture/60/@replace.url", "[InternetShortcut]\nURL=https://example.org/next\n").run(args("60"));
		// the folder's name sits in a script string, in an onclick attribute, in a script string
		assertTrue(s.read("lecture/60/Tom's notes/.head.html").contains("doc.write(\"'https://files.portal.example/DAV/lecture/60/Tom\\u005cu0027s notes/'\");"));
		assertFalse(s.has("lecture/60/hidden/.head.html"));
		assertTrue(s.read("lecture/60/.foot.html").contains("self.window.location.replace('https://example.org/next');"));
	}

	@Test
	void accessLogReport() throws Exception {
		Site s = new Site().conf("log-ignore-ip 198.51.100.").mkdirs("lecture/60/@logs", "lecture/60/old/@logs")
			.write("site/lecture/60/@config", "log-output 2020-01-01T00:00:00 @logs\n")
			.write("site/lecture/60/old/@config", "log-output 3153600000 @logs\n").run(args("60"));
		String old = "192.0.2.3 - - [01/Dec/2026:10:00:00 +0900] \"GET /DAV/lecture/60/old/a.pdf HTTP/1.1\" 200 1\n";
		assertEquals(old + "192.0.2.1 - c209012345 [10/Dec/2026:10:00:00 +0900] \"GET /DAV/lecture/60/notes.pdf HTTP/1.1\" 200 2048\n",
			s.read("lecture/60/@logs/@access-log"));
		assertEquals(old, s.read("lecture/60/old/@logs/@access-log"));
		assertTrue(s.read("lecture/60/@logs/@access-log.csv").contains("\r\n192.000.002.001,web,c209012345,学生 一郎,2026-12-10T10:00:00,notes.pdf,200,2048\r\n"));
		assertTrue(s.read("ignore_logs").startsWith("198.51.100.7 - - "));
		// no index_path folder: no report, but the folder is still built
		assertEquals(0, s.conf("index_path nowhere").run(args("60")).status);
	}

	@Test
	void wholeSite() throws Exception {
		Site s = Site.all();
		assertEquals(0, s.status);
		String index = s.read("index.html");
		assertTrue(index.contains("href=\"person-idx-ja.html\"") && index.contains("href=\"organization-idx-en.html\""));
		for(String xn : List.of("organization", "person", "lecture"))
			assertTrue(index.contains("href=\"" + xn + "/index.html\"") && s.has(xn + "/sindex.html") && s.has(xn + "/@davindex.html"));
		assertEquals("力学 Mechanics 電磁気学 Electromagnetism 熱力学 Thermodynamics", Site.order(s.read("lecture/index.html")));
		assertTrue(s.read("dav.idx").contains("organization/1/\t1\t0\t0\t0\tテスト大学 / Test University\t\n"));
		// a folder named after a record is indexed under that record, and so is what it holds
		assertTrue(s.read("dav.idx").contains("lecture/60/12/\t12\t") && s.read("dav.idx").contains("lecture/60/12/memo.txt\t12\t"));
		assertTrue(s.out.matches("(?s).*number-of-page-open = (\\d+)\nnumber-of-page-close = \\1\n.*"));
	}

	@Test
	void personIndex() throws Exception {
		Site s = Site.all();
		// no pronunciation (or a non-ASCII English name) sorts before the first heading; ガ files under か
		assertTrue(Site.order(s.read("person-idx-ja.html")).startsWith("ゾラ エミール あ い 伊藤 う え お か 学校 一 き く け こ さ 佐藤 花子 エマ し "));
		assertTrue(Site.order(s.read("person-idx-ja.html")).contains(" も や 山田 太郎 ゆ "));
		assertTrue(Site.order(s.read("person-idx-en.html")).startsWith("Zoé, Émile A B C D E F G Gakko, Hajime H "));
		assertTrue(Site.order(s.read("person-idx-en.html")).endsWith(" S Sato, Hanako Emma T U V W X Y Yamada, Taro Z"));
		// each heading and its jump button sit in the heading row's cell
		assertTrue(s.read("person-idx-ja.html").contains("<td align=\"left\" bgcolor=\"#d0d0ff\"><span class=\"cap\" id=\"あ\">あ</span>"
			+ "<input type=\"button\" value=\"△\" onclick=\"top.location.replace('#page.top');\" class=\"button1\" /></td>"));
	}

	@Test
	void organizationIndex() throws Exception {
		Site s = Site.all();
		assertTrue(Site.order(s.read("organization-idx-ja.html")).contains(" て テスト大学 データセンター と 図書館 な "));
		assertTrue(s.read("organization-idx-ja.html").contains("edb_cms_linkto(\"データセンター\", 'organization/4/', '_blank');\n</script>\n</td>\n<td>物理学科</td>"));
		// English names are indexed without their leading "Center for", "The", "Department of"...
		String en = s.read("organization-idx-en.html");
		assertTrue(Site.order(en).startsWith("A B C D Data, Center for  E F G H I J K L Library, The  M N O P Physics, Department of  Q R S T Test University U "));
		assertTrue(en.contains("<td>Department of Physics.</td>"));
	}

	@Test
	void makeSubdirs() throws Exception {
		Site s = new Site().run(args("-makesubdirs", "1"));
		for(String d : List.of("@University", "@User", "@Member", "@User/@Writable", "@Member/@Writable"))
			assertTrue(s.has("organization/1/" + d + "/.head.html"), d);
		assertFalse(s.has("organization/1/@University/@Writable"));
		// changed 40 days and 3 days before the run
		LocalDateTime now = LocalDateTime.now().withNano(0);
		s.write("edb.xml", Files.readString(s.root.resolve("edb.xml")).replace("2999-01-01T00:00:00", now.minusDays(3).toString())
			.replace("eid=\"60\" table=\"lecture\"", "eid=\"60\" table=\"lecture\" mtime=\"" + now.minusDays(40) + "\""));
		assertFalse(s.run(args("60")).has("lecture/60/@User"));
		assertTrue(s.run(args("62")).has("lecture/62/@User"));
	}

	@Test
	void quiet() throws Exception {
		Site s = new Site().run(args("-quiet", "-makeall"));
		assertEquals(0, s.status);
		assertTrue(s.has("index.html"));
		assertFalse(s.out.contains("Configuring") || s.err.contains("Making All Pages."));
		assertTrue(s.out.contains("Scanning directories."));
		// the progress display closes with the count of pages made
		assertTrue(s.out.matches("(?s).*\n (\\d+)\nnumber-of-page-open = \\1\n.*"));
	}
}
