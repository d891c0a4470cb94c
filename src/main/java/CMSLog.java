/*
 * Scans the configured web server log directories for recent GET and HEAD requests under /DAV/,
 * filters and normalises them, and caches the accepted entries in a temporary record file. load
 * builds that cache only once, guarded by accessLogFile. createLogFiles calls load, reads the
 * eight-line records back through AccessLog.read, keeps those under one path prefix, sorts them by
 * time, and writes an Apache-style log and a spreadsheet. Configuration must be added before the
 * first load, because later calls return early. Every scanned line is also copied to an
 * ignore_logs or adopt_logs file in the index directory.
 */
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.ac.tokushima_u.db.common.ChronoUtility;
import jp.ac.tokushima_u.db.common.IOUtility;
import jp.ac.tokushima_u.db.common.TextUtility;
import jp.ac.tokushima_u.db.media.USS;

class CMSLog {
	/**
	 * Seven days in milliseconds (7*24*3600*1000); both the file-age cutoff and the entry-time
	 * cutoff are now minus this.
	 */
	long period = 604800000L;
	/**
	 * Entries are compared as prefixes of the raw log line, not parsed IP values.
	 */
	List<String> ignoreIP = new ArrayList<String>();
	List<LogFiles> logFiles = new ArrayList<LogFiles>();

	static int stringToIP4(String ip4) {
		String[] i4 = ip4.split("\\.");
		if (i4.length != 4)
			return 0;
		return
			((TextUtility.textToInteger(i4[0]) & 0xFF) << 24) |
			((TextUtility.textToInteger(i4[1]) & 0xFF) << 16) |
			((TextUtility.textToInteger(i4[2]) & 0xFF) << 8) |
			((TextUtility.textToInteger(i4[3]) & 0xFF));
	}

	static String ip4ToString(int ip4) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < 4; i++) {
			String s = "00" + ((ip4 >> 24) & 0xFF);
			if (i > 0)
				sb.append(".");
			sb.append(s.substring(s.length() - 3));
			ip4 <<= 8;
		}
		return sb.toString();
	}

	/**
	 * One accepted request; ordering uses only the timestamp, so equal times compare as equal.
	 */
	static class AccessLog implements Comparable<AccessLog> {
		String name = "";
		String ip = "";
		String ident = "";
		String uid = "";
		long timestamp = 0L;
		String path = "";
		String rcode = "";
		String rlength = "";

		AccessLog() {
		}

		AccessLog(String n, String i, String id, String u, long ts, String p, String rc, String rl) {
			name = n;
			ip = i;
			ident = id;
			uid = u;
			timestamp = ts;
			path = p;
			rcode = rc;
			rlength = rl;
		}

		@Override
		public int compareTo(AccessLog o) {
			if (timestamp < o.timestamp) {
				return -1;
			}
			if (timestamp > o.timestamp) {
				return 1;
			}
			return 0;
		}

		/**
		 * Eight lines in a fixed order that read consumes in the same order.
		 */
		public void write(PrintWriter wr) {
			wr.println(name);
			wr.println(ip);
			wr.println(ident);
			wr.println(uid);
			wr.println("" + timestamp);
			wr.println(path);
			wr.println(rcode);
			wr.println(rlength);
		}

		/**
		 * Returns false once the stream ends or fails partway through or at the start of a record,
		 * which ends the reading loop.
		 */
		public boolean read(BufferedReader rdr) {
			try {
				// Fields are assigned as they arrive, so a truncated record leaves some filled;
				// the caller drops that object.
				String s = name = rdr.readLine();
				if (s == null)
					return false;
				s = ip = rdr.readLine();
				if (s == null)
					return false;
				s = ident = rdr.readLine();
				if (s == null)
					return false;
				s = uid = rdr.readLine();
				if (s == null)
					return false;
				s = rdr.readLine();
				if (s == null)
					return false;
				timestamp = TextUtility.textToLong(s);
				s = path = rdr.readLine();
				if (s == null)
					return false;
				s = rcode = rdr.readLine();
				if (s == null)
					return false;
				s = rlength = rdr.readLine();
				return (s != null);
			} catch (IOException ex) {
				System.out.println(ex);
			}
			return false;
		}

		/**
		 * Emits a Common Log Format line in JST with a fixed +0900 offset; the request is always
		 * shown as GET over HTTP/1.1, even for HEAD entries.
		 */
		public void writeApacheLog(PrintWriter wr) {
			wr.print(ip + " ");
			wr.print(ident + " ");
			wr.print(uid + " [");
			Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("JST"));
			cal.setTimeInMillis(timestamp);
			wr.print(digit2(cal.get(Calendar.DAY_OF_MONTH)));
			wr.print("/");
			wr.print(monthNames[cal.get(Calendar.MONTH)]);
			wr.print("/");
			wr.print(cal.get(Calendar.YEAR));
			wr.print(":");
			wr.print(digit2(cal.get(Calendar.HOUR_OF_DAY)));
			wr.print(":");
			wr.print(digit2(cal.get(Calendar.MINUTE)));
			wr.print(":");
			wr.print(digit2(cal.get(Calendar.SECOND)));
			wr.print(" +0900");
			wr.print("] \"GET " + path + " HTTP/1.1\" ");
			wr.print(rcode + " ");
			wr.println(rlength);
		}
	}

	/**
	 * One named set of logs: a directory plus a file-name regex, anchored so that it must match
	 * the whole name.
	 */
	static class LogFiles {
		String name;
		File dir;
		Pattern pattern;

		LogFiles(String n, File d, String f) {
			name = n;
			dir = d;
			pattern = Pattern.compile("^" + f + "$");
		}
	}

	/**
	 * Strips one leading and one trailing double quote, then trims, so "\" Main \"" becomes
	 * "Main".
	 */
	void addLogFiles(String n, String d, String f) {
		if (n.startsWith("\"")) {
			n = n.substring(1);
		}
		if (n.endsWith("\"")) {
			n = n.substring(0, n.length() - 1);
		}
		n = n.trim();
		logFiles.add(new LogFiles(n, new File(d), f));
	}

	void addIgnoreIP(String ip) {
		ignoreIP.add(ip);
	}

	void dumpConfiguration() {
		System.out.println("log-period: " + period);
		for (LogFiles lf : logFiles) {
			System.out.println("log-files: " + lf.name + " " + lf.dir + " " + lf.pattern);
		}
		for (String ip : ignoreIP) {
			System.out.println("log-ignore-ip: " + ip);
		}
	}

	// ---- ログ解析 ----
	static Pattern logPattern = Pattern.compile("^([.\\d]*) ([^\\s]*) (.*?) \\[(.*?)\\] \"(.*?)\" (\\d*?) (\\S*).*");
	/**
	 * Group indices in logPattern: client address, ident, user, bracketed time, quoted request
	 * line, status, length.
	 */
	static final int lm_IP = 1, lm_IDENT = 2, lm_UID = 3, lm_TIMESTAMP = 4, lm_REQUEST = 5, lm_RCODE = 6, lm_RLENGTH = 7;
	static Pattern reqGetPattern = Pattern.compile("^GET (.*) HTTP/[0-9].[0-9]$");
	static Pattern reqHeadPattern = Pattern.compile("^HEAD (.*) HTTP/[0-9].[0-9]$");
	/**
	 * Matches text like "10/Oct/2000:13:55:36 +0900" into day, month name, year, hour, minute,
	 * second and zone.
	 */
	static Pattern timestampPattern = Pattern.compile("^(\\d\\d)/(.*)/(\\d\\d\\d\\d):(\\d\\d):(\\d\\d):(\\d\\d) (.*)$");
	static final String[] monthNames = { "Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec" };

	/**
	 * Returns a 0-based index as Calendar expects; an unknown name falls back to 0 (January).
	 */
	static int getMonth(String name) {
		for (int m = 0; m < monthNames.length; m++)
			if (monthNames[m].equalsIgnoreCase(name))
				return m;
		return 0;
	}

	/**
	 * Prefixes "0" and drops the first character if the result is longer than two: 7 gives "07",
	 * 12 gives "012" then "12".
	 */
	static String digit2(int v) {
		String s = "0" + v;
		if (s.length() > 2)
			s = s.substring(1);
		return s;
	}

	private static long timestampToMillis(String timestamp) {
		Matcher m = timestampPattern.matcher(timestamp);
		if (!m.matches())
			return 0L;
		// The zone text is appended to "GMT", so "+0900" becomes the custom ID "GMT+0900".
		Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT" + m.group(7)));
		cal.set(
				TextUtility.textToInteger(m.group(3)),
				getMonth(m.group(2)),
				TextUtility.textToInteger(m.group(1)),
				TextUtility.textToInteger(m.group(4)),
				TextUtility.textToInteger(m.group(5)),
				TextUtility.textToInteger(m.group(6)));
		// getInstance carries the current milliseconds, which set(...) leaves untouched.
		cal.set(Calendar.MILLISECOND, 0);
		return cal.getTimeInMillis();
	}

	PrintWriter ignoreLogsWriter;
	PrintWriter adoptLogsWriter;
	PrintWriter accessLogWriter;

	int adoptLogs = 0;
	int ignoreLogs = 0;
	/**
	 * Plain substring tests on the raw line, run before any regex work.
	 */
	static String quickGetChecker = "] \"GET /DAV/";
	static String quickHeadChecker = "] \"HEAD /DAV/";
	static String DAVGetRequest = "GET /DAV/";
	static String DAVHeadRequest = "HEAD /DAV/";

	File accessLogFile = null;

	/**
	 * Returns true only when the line is a successful DAV GET or HEAD inside the time window and
	 * not an excluded file; it then writes the record to accessLogWriter.
	 */
	private boolean parseLog(LogFiles lf, String line, long timelimit) {
		Matcher lm = logPattern.matcher(line);

		if (!lm.matches())
			return false;

		// String comparison against "400", which drops three-digit codes of 400 and above.
		if (lm.group(lm_RCODE).compareTo("400") >= 0)
			return false;

		String request = lm.group(lm_REQUEST);
		if (!request.startsWith(DAVGetRequest) && !request.startsWith(DAVHeadRequest))
			return false;

		// Unparsable times give 0, which is always below timelimit, so such lines are rejected.
		long ts = timestampToMillis(lm.group(lm_TIMESTAMP));

		if (ts < timelimit)
			return false;

		// Tries the GET form first and falls back to HEAD; the second matches() decides.
		Matcher rm = reqGetPattern.matcher(request);
		if (!rm.matches())
			rm = reqHeadPattern.matcher(request);
		if (!rm.matches())
			return false;
		String path = rm.group(1);
		int idx;
		// The request already starts with "/DAV/", so any query or fragment mark sits past index
		// 0.
		idx = path.indexOf("?");
		if (idx > 0)
			path = path.substring(0, idx);
		idx = path.indexOf("#");
		if (idx > 0)
			path = path.substring(0, idx);
		path = path.replaceAll("//+", "/");
		// Repeats until nothing changes, because one replaceAll pass can expose new "/x/../"
		// pairs; "/DAV/a/b/../../c" becomes "/DAV/a/../c" and then "/DAV/c".
		while (true) {
			String p = path;
			p = p.replaceAll("/\\./", "/");
			p = p.replaceAll("/[^/]+/\\.\\./", "/");
			if (path.equals(p))
				break;
			path = p;
		}
		// Decoding comes after normalisation, so the exclusion checks below compare decoded text.
		path = TextUtility.textURLDecode(path);

		// ignore files
		{
			if ("/DAV/cms.css".equals(path))
				return false;
			if ("/DAV/cms.js".equals(path))
				return false;
			if (path.startsWith("/DAV/css/"))
				return false;
			if (path.startsWith("/DAV/img/"))
				return false;
			// Only non-directory paths are checked, by last segment: dot-files and the CMS special
			// names are dropped.
			if (!path.endsWith("/")) {
				String name = new File(path).getName();
				if (TextUtility.textIsValid(name)) {
					if (name.startsWith("."))
						return false;
					if (CMS.HT_PASSWD.equals(name))
						return false;
					if (CMS.CMS_SPECIAL_FILE_REPLACE.equals(name))
						return false;
					if (CMS.CMS_SPECIAL_FILE_HERE.equals(name))
						return false;
					if (CMS.CMS_SPECIAL_FILE_READER.equals(name))
						return false;
					if (CMS.CMS_SPECIAL_FILE_WRITER.equals(name))
						return false;
					if (CMS.CMS_SPECIAL_FILE_CONFIG.equals(name))
						return false;
					if (CMS.CMS_SPECIAL_FILE_LDAP.equals(name))
						return false;
					if (CMS.CMS_SPECIAL_FILE_LDAP_RESULT.equals(name))
						return false;
				}
			}
		}

		AccessLog nlog = new AccessLog(lf.name, lm.group(lm_IP), lm.group(lm_IDENT), lm.group(lm_UID), ts, path, lm.group(lm_RCODE), lm.group(lm_RLENGTH));
		nlog.write(accessLogWriter);

		return true;
	}

	/**
	 * Builds the cache only once per instance; it is synchronized so concurrent callers wait for
	 * the first scan.
	 */
	synchronized void load() {
		// Set as soon as the temp file is created, so even a scan that fails later is not retried.
		if (accessLogFile != null)
			return;

		long timelimit = ChronoUtility.nowAsEpochMillisecond() - period;

		try {
			File tempdir = new File(EdbCMSConfigure.cms_idx_path);

			File ignoreLogs_tmp = File.createTempFile("ignore_logs", null, tempdir);
			ignoreLogsWriter = IOUtility.openPrintWriter(ignoreLogs_tmp);
			File adoptLogs_tmp = File.createTempFile("adopt_logs", null, tempdir);
			adoptLogsWriter = IOUtility.openPrintWriter(adoptLogs_tmp);
			accessLogFile = File.createTempFile("access_logs.", null, tempdir);
			accessLogWriter = IOUtility.openPrintWriter(accessLogFile);
			// The record cache lives only for this process.
			accessLogFile.deleteOnExit();

			for (LogFiles lf : logFiles) {
				String[] files = lf.dir.list();
				if (files == null)
					continue;
				// Files are processed in name order.
				Arrays.sort(files);
				// Counters reset per log set, so after load they hold the last set's counts.
				adoptLogs = 0;
				ignoreLogs = 0;
				for (String fn : files) {
					Matcher m = lf.pattern.matcher(fn);
					if (!m.matches())
						continue;

					File file = new File(lf.dir, fn);
					// Whole files last modified before the window are skipped without reading.
					if (file.lastModified() < timelimit)
						continue;

					try {
						BufferedReader rdr = new BufferedReader(IOUtility.openReader(file));
						while (true) {
							String line = rdr.readLine();
							if (line == null)
								break;
							if (!TextUtility.textIsValid(line))
								continue;

							boolean ignore = false;
							// Lines without a DAV GET/HEAD marker are ignored outright; ignored
							// addresses are checked only for candidates.
							if (line.indexOf(quickGetChecker) >= 0 || line.indexOf(quickHeadChecker) >= 0) {
								for (String ip : ignoreIP) {
									if (line.startsWith(ip)) {
										ignore = true;
										break;
									}
								}
							} else {
								ignore = true;
							}

							if (!ignore && parseLog(lf, line, timelimit)) {
								adoptLogsWriter.println(line);
								adoptLogs++;
							} else {
								ignoreLogsWriter.println(line);
								ignoreLogs++;
							}
						}
						rdr.close();
					} catch (IOException ex) {
						System.out.println(ex);
					}
				}
			}
			ignoreLogsWriter.close();
			// The temp files are moved to fixed names only after all sets are scanned.
			ignoreLogs_tmp.renameTo(new File(tempdir, "ignore_logs"));
			adoptLogsWriter.close();
			adoptLogs_tmp.renameTo(new File(tempdir, "adopt_logs"));
			accessLogWriter.close();
		} catch (IOException ex) {
			System.out.println(ex);
		}
	}

	/**
	 * Collects cached entries at or after tsFrom under the path prefix, then writes them to
	 * logDir.
	 */
	synchronized void createLogFiles(String path, long tsFrom, File logDir) {
		load();
		// Still null only if load failed before creating the cache file.
		if (accessLogFile == null)
			return;
		try {
			// A trailing slash keeps "/DAV/x" from also matching "/DAV/xy/...".
			if (!path.endsWith("/"))
				path = path + "/";
			List<AccessLog> accessLogs = new ArrayList<AccessLog>();
			AccessLog log;
			BufferedReader rdr = new BufferedReader(IOUtility.openReader(accessLogFile));
			while (true) {
				log = new AccessLog();
				if (!log.read(rdr))
					break;
				if (log.timestamp < tsFrom)
					continue;
				if (!log.path.startsWith(path))
					continue;
				accessLogs.add(log);
			}
			rdr.close();
			// Sorted by timestamp alone.
			if (accessLogs.size() > 1) {
				AccessLog[] logs = accessLogs.toArray(new AccessLog[0]);
				Arrays.sort(logs);
				accessLogs.clear();
				accessLogs.addAll(Arrays.asList(logs));
			}

			USS uss = new USS();
			File tmp = File.createTempFile("access-log", null, logDir);
			PrintWriter wr = IOUtility.openPrintWriter(tmp);

			USS.USheet usheet = uss.createSheet("access");
			usheet.createColumn("IP");
			usheet.createColumn("SERVER");
			usheet.createColumn("UID");
			usheet.createColumn("LIFENAME");
			usheet.createColumn("TIMESTAMP");
			usheet.createColumn("PATH");
			usheet.createColumn("STATUS");
			usheet.createColumn("LENGTH");
			for (AccessLog log1 : accessLogs) {
				USS.URow urow = usheet.createRow();
				urow.addValue(ip4ToString(stringToIP4(log1.ip)));
				urow.addValue(log1.name);
				urow.addValue(log1.uid);
				String lifename = null;
				// The name comes from the credential map first, then m_aitusers_uid2name, else
				// "-".
				if (TextUtility.textIsValid(log1.uid) && !"-".equals(log1.uid)) {
					CMSUser.UID uid = new CMSUser.UID(log1.uid);
					CMSUser.Credential cred = CMSUser.m_uid2credential.get(uid);
					if (cred != null)
						lifename = cred.lifename;
					if (!TextUtility.textIsValid(lifename))
						lifename = CMSUser.m_aitusers_uid2name.get(uid);
				}
				if (!TextUtility.textIsValid(lifename))
					lifename = "-";
				urow.addValue(lifename);
				Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("JST"));
				cal.setTimeInMillis(log1.timestamp + TimeZone.getTimeZone("JST").getRawOffset());
				urow.addValue(ChronoUtility.calendarToISO8601(cal, true));
				// Stored relative to the prefix: under "/DAV/x/", "/DAV/x/a.html" becomes
				// "a.html".
				urow.addValue(log1.path.substring(path.length()));
				// Numeric status and length are stored as numbers; other text such as "-" stays a
				// string.
				if (TextUtility.textIsInteger(log1.rcode))
					urow.addValue(TextUtility.textToInteger(log1.rcode));
				else
					urow.addValue(log1.rcode);
				if (TextUtility.textIsLong(log1.rlength))
					urow.addValue(TextUtility.textToLong(log1.rlength));
				else
					urow.addValue(log1.rlength);

				// Each row is also appended to the Apache-style text log.
				log1.writeApacheLog(wr);
			}
			wr.close();
			tmp.renameTo(new File(logDir, CMS.CMS_SPECIAL_FILE_ACCESS_LOG));

			uss.saveSpreadSheets(new File(logDir, CMS.CMS_SPECIAL_FILE_ACCESS_LOG), 62, 3, true);
		} catch (IOException ex) {
			System.out.println(ex);
		}
	}
}
