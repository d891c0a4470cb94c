/*
 * Checks the rules that the jobs depend on, one rule per test: the access-log filter and path
 * normalizer, the choice of access files for a folder, the contents index lines, the configuration
 * reader, and the user and uid_union tables. Some tests call the program's classes inside this JVM
 * and set the static fields those classes read first (cms_idx_path, cmsLog, the catalogues, the
 * loaded records). The other tests run the program through Site and inspect the files it writes.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import jp.ac.tokushima_u.edb.EdbCatalogue;
import jp.ac.tokushima_u.edb.EdbEID;

/** The rules that the jobs rest on, through the program's own classes or in what it writes. */
class RulesTest {
	@Test
	void accessLogLineFilterAndPaths(@TempDir Path dir) throws Exception {
		// Each line built from t plus one digit is a request at 10:00:0 and that digit, so its
		// seconds alone set its time.
		String t = " - - [10/Dec/2026:10:00:0";
		Files.writeString(dir.resolve("access_log.1"), String.join("\n",
			"192.0.2.1" + t + "2 +0900] \"GET /DAV/a/x/y/../..//b/./c/../d%20e.pdf?q=1 HTTP/1.1\" 200 100",
			"192.0.2.2 - u1 [10/Dec/2026:10:00:01 +0900] \"HEAD /DAV/a/f.txt HTTP/1.0\" 304 -",
			"192.0.2.3" + t + "3 +0900] \"GET /DAV/a/missing HTTP/1.1\" 404 0",
			"192.0.2.4" + t + "4 +0900] \"POST /DAV/a/form HTTP/1.1\" 200 1",
			"192.0.2.5" + t + "6 +0900] \"GET /DAV/a/.htsacc HTTP/1.1\" 200 1",
			"192.0.2.6" + t + "7 +0900] \"GET /DAV/a/sub/@passwd HTTP/1.1\" 200 1",
			"192.0.2.7" + t + "8 +0900] \"GET /DAV/ab/h HTTP/1.1\" 200 1",
			"192.0.2.8 - - [01/Jan/2020:10:00:00 +0900] \"GET /DAV/a/old HTTP/1.1\" 200 1",
			"not a log line"));
		CMSLog log = new CMSLog();
		log.period = 3153600000000L;
		// access_log.1 is picked up because it matches the name pattern access_log\..* in dir.
		log.addLogFiles("\"web\"", dir.toString(), "access_log\\..*");
		EdbCMSConfigure.cms_idx_path = dir.toString();
		Path out = Files.createDirectories(dir.resolve("out"));
		// Only paths under /DAV/a are reported; /DAV/ab/h shares the text prefix but is not below
		// the folder, so it is left out.
		log.createLogFiles("/DAV/a", Instant.parse("2025-01-01T00:00:00Z").toEpochMilli(), out.toFile());
		// The HEAD request is written as GET with HTTP/1.1 and keeps its 304 and '-'. The first
		// path loses its query, dot segments and doubled slash and has %20 decoded, so
		// /DAV/a/x/y/../..//b/./c/../d%20e.pdf becomes /DAV/a/b/d e.pdf. Lines come out in time
		// order (10:00:01 before 10:00:02), not file order. The 404, the POST, the .htsacc and
		// @passwd requests, the 2020 request and the unparsable line are all dropped.
		assertEquals("192.0.2.2 - u1 [10/Dec/2026:10:00:01 +0900] \"GET /DAV/a/f.txt HTTP/1.1\" 304 -\n"
			+ "192.0.2.1 - - [10/Dec/2026:10:00:02 +0900] \"GET /DAV/a/b/d e.pdf HTTP/1.1\" 200 100\n", Files.readString(out.resolve("@access-log")));
	}

	@Test
	void aclChoicesOfAFolder() throws Exception {
		// timetable_taker points at the timetable folder, so the timetable:2089-L61 line in
		// ld/@ldap has a takers file, L61.utlf, to read.
		Site s = new Site().conf("timetable_taker timetable").write("timetable/L61.utlf", Files.readString(Site.CONF.resolve("takers/L60.utlf")))
			.write("site/lecture/60/pw/@passwd", "u:x\n").write("site/lecture/60/pw/@ldap", "uid:c1\n")
			.write("site/lecture/60/ld/@ldap", "uid:S10:teacher\nsubject:2090-L60:mechanics\nsubject:L60\ntimetable:2089-L61\n")
			.write("site/lecture/60/empty/@ldap", "").write("site/lecture/60/none/.acc", "stale\n")
			.write("site/lecture/60/@User/@passwd", "u:x\n").run(JobsTest.args("60"));
		// @passwd wins over @ldap
		assertTrue(s.read("lecture/60/pw/.acc").contains("AuthUserFile\t\"site/lecture/60/pw/@passwd\"\nRequire\tvalid-user\n"));
		// With @passwd, the LDAP file switches its provider to file, and the read and write
		// variants come out identical.
		assertTrue(s.read("lecture/60/pw/.ldap-sacc").contains("AuthBasicProvider\tfile\n"));
		assertEquals(s.read("lecture/60/pw/.ldap-sacc"), s.read("lecture/60/pw/.ldap-acc"));
		// No result file is written when @passwd wins, even though @ldap is present.
		assertFalse(s.has("lecture/60/pw/@ldap-result.txt"));
		// @ldap: the uids, the year's takers of the student system from the subject or timetable lists, then what uid_union adds
		String r = s.read("lecture/60/ld/@ldap-result.txt");
		// The uid line is copied with its role. The subject line with a year brings its taker with
		// a student number and the text mechanics. The timetable line brings its taker with an
		// empty last field.
		assertTrue(r.startsWith("S10:teacher\nc209012345:2090123456:2090-L60:mechanics\nc208900001:208900001:2089-L61:\n"));
		assertTrue(r.contains("c100000001:Expanded:S10\n") && r.contains("c100000002:Expanded:S10\n"));
		// There are five lines in all (S10:teacher, two takers, two uid_union members), so
		// subject:L60, given without a year, adds no line.
		assertEquals(5, r.split("\n").length);
		assertTrue(s.read("lecture/60/ld/.acc").contains("AuthName\t\"CMS-LDAP-OTP\"\nAuthUserFile\t\"/WWW/cms/passwd/ldap-otp-passwd\"\nRequire\tuser S10-otp\n"));
		// The LDAP access file requires each listed user by ldap-user, S10 first and then the
		// subject taker.
		assertTrue(s.read("lecture/60/ld/.ldap-acc").startsWith("Require\tldap-user S10\nRequire\tldap-user c209012345\n"));
		// An empty @ldap does not open the folder: the file requires a user named NoBodyCanRead.
		assertEquals("Require\tldap-user NoBodyCanRead\n", s.read("lecture/60/empty/.ldap-sacc"));
		// neither: stale files go; a folder closed to anonymous users ignores @passwd
		assertFalse(s.has("lecture/60/none/.acc"));
		assertFalse(s.has("lecture/60/@User/.acc"));
	}

	@Test
	void contentsIndexLines(@TempDir Path dir) throws Exception {
		// The folder line's last field takes words from record 60, so the test records are loaded
		// into this JVM first.
		Site.connect();
		EdbCMSConfigure.cms_idx_path = dir.toString();
		assertTrue(CMSIndex.open());
		CMSPage page = new CMSPage(0, null, "x", "", "", 0);
		page.accmode = CMSPage.CMS_ACCESS_User;
		CMSIndex.cms_index_put_dir(CMSIndex.cms_index_new(page, "lecture/60", new EdbEID(60), 3, 5000, "力学", "Mechanics"));
		CMSIndex.cms_index_put_file(CMSIndex.cms_index_new(page, "lecture/60/a.pdf", new EdbEID(64), 1, 100, "", "Heat"));
		CMSIndex.close();
		List<String> lines = Files.readAllLines(dir.resolve("dav.idx"));
		// A folder's path gains a trailing slash. The third field is 2 on both lines, which share
		// the User page. The fourth field is the passed 3 or 1, and 5000 gives 4 while 100 gives
		// 0. The title is Japanese / English, or English alone when the Japanese is empty. Only
		// the folder line carries record words.
		assertEquals(List.of("lecture/60/\t60\t2\t3\t4\t力学 / Mechanics\t物理 Physics Exercise 演習 ", "lecture/60/a.pdf\t64\t2\t1\t0\tHeat\t"), lines);
	}

	@Test
	void configurationCommentsAndErrors(@TempDir Path dir) throws Exception {
		// log-period writes into cmsLog.period (checked below), so cmsLog is created before
		// reading, and the catalogues are reset the same way.
		EdbCMSConfigure.cmsLog = new CMSLog();
		EdbCMSConfigure.ca_cms_omit_eid = new EdbCatalogue();
		EdbCMSConfigure.ca_cms_prefer_listing_top_eid = new EdbCatalogue();
		Path f = dir.resolve("c.conf");
		Files.writeString(f, String.join("\n", "# a comment", "http_bgc #ffc0c0 # pink", "https_bgc #00ff00#", "dav_bgc\t#0000ff#\tblue",
			"omit_eid x", "frob 1", "dav_directory syllabus #111111", "log-period 60", "end_input", "search_url late"));
		PrintStream err = System.err;
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		// Warnings are captured as UTF-8 text; the finally block restores the real stream even if
		// configuration throws, so later tests still print.
		System.setErr(new PrintStream(b, true, "UTF-8"));
		try {
			EdbCMSConfigure.cms_configure(f.toString());
		} finally {
			System.setErr(err);
		}
		// Errors count lines from 1 with the comment line included. omit_eid with the value x is
		// reported as an unknown command, just like frob.
		assertEquals("EdbCMSConfigure : configure : 5 : unknown command 'omit_eid x'.\n"
			+ "EdbCMSConfigure : configure : 6 : unknown command 'frob 1'.\n", b.toString("UTF-8"));
		// A space and '# pink', a '#' glued to the end, and a tab with a word are all cut from the
		// value, while each color's leading '#' stays.
		assertEquals(List.of("#ffc0c0", "#00ff00", "#0000ff"), List.of(EdbCMSConfigure.cms_http_bgc, EdbCMSConfigure.cms_https_bgc, EdbCMSConfigure.cms_dav_bgc));
		CMS.DavDir d = EdbCMSConfigure.cms_dav_dir_lookup("syllabus");
		// Settings not given on the dav_directory line keep their defaults: second color #e0e0e0,
		// empty uxn, indexing on.
		assertEquals(List.of("#111111", "#e0e0e0", "", true), List.of(d.bgc, d.bgc2, d.uxn, d.index));
		// log-period is given in seconds and kept in milliseconds: 60 gives 60000.
		assertEquals(60000, EdbCMSConfigure.cmsLog.period);
		// end_input stops reading, so the search_url line after it is never applied.
		assertNull(EdbCMSConfigure.cms_search_url);
	}

	@Test
	void usersAndUidUnionExpansion() throws Exception {
		Path c = Site.CONF;
		// A missing user file makes initialization return false rather than throw.
		assertFalse(CMSUser.cms_user_initialize(c.resolve("nofile").toString(), null, null));
		assertTrue(CMSUser.cms_user_initialize(c.resolve("users").toString(), c.resolve("uid_union.utlf").toString(), c.resolve("aitusers.utlf").toString()));
		// Expansion runs both ways: a group gives its members (s10 in lower case still matches), a
		// member gives its group, and an unknown id gives an empty set.
		assertEquals(Set.of(new CMSUser.UID("c100000001"), new CMSUser.UID("C100000002")), CMSUser.getExpand(new CMSUser.UID("s10")));
		assertEquals(Set.of(new CMSUser.UID("S10")), CMSUser.getExpand(new CMSUser.UID("c100000002")));
		assertEquals(Set.of(new CMSUser.UID("S12")), CMSUser.getExpand(new CMSUser.UID("c100000003")));
		assertTrue(CMSUser.getExpand(new CMSUser.UID("c100000009")).isEmpty());
		CMSUser.Credential c10 = CMSUser.hm_cms_users.get(new EdbEID(10)), c12 = CMSUser.hm_cms_users.get(new EdbEID(12));
		// A member id of S10 maps to the very same credential object as person 10.
		assertSame(c10, CMSUser.m_uid2credential.get(new CMSUser.UID("c100000001")));
		// S12 is no user in uid_union, so its AIT id lends it no credential
		assertFalse(c12.isEnabled());
		assertNull(CMSUser.m_uid2credential.get(new CMSUser.UID("c100000003")));
		// The AIT user file supplies a display name for each uid.
		assertEquals("学生 一郎", CMSUser.m_aitusers_uid2name.get(new CMSUser.UID("c209012345")));
	}
}
