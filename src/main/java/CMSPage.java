/*
 * Builds the static HTML index pages and web-server access files for a CMS directory tree, with
 * one page object per database entity and one per visited subdirectory. cms_page_make finds or
 * creates the page for an EID in the shared hm_cms_pages map and, when forced, runs makePage
 * either directly or on database worker threads. makePage reads the folder's config file, writes
 * ACL files, walks child directories depth-first with configChildDirectory, then writes its own
 * head and foot files and a WebDAV index. Each page moves through the status values NONE, EXIST,
 * MAKING and MADE, and its output goes to a temporary file that close renames into place. Child
 * pages are shallow clones of their parent with copied user lists, so access bits accumulate as
 * folders nest, and each child's content counts are added back into its parent.
 */
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.time.ZoneId;
import java.time.temporal.ChronoField;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;

import jp.ac.tokushima_u.db.common.ChronoUtility;
import jp.ac.tokushima_u.db.common.IOUtility;
import jp.ac.tokushima_u.db.common.TextUtility;
import jp.ac.tokushima_u.db.utlf.UTLF;
import jp.ac.tokushima_u.db.utlf.UTLFException;
import jp.ac.tokushima_u.db.utlf.UTLFId;
import jp.ac.tokushima_u.db.utlf.content.UDict;
import jp.ac.tokushima_u.db.utlf.content.UReference;
import jp.ac.tokushima_u.edb.EDB;
import jp.ac.tokushima_u.edb.EdbCaption;
import jp.ac.tokushima_u.edb.EdbCatalogue;
import jp.ac.tokushima_u.edb.EdbDatum;
import jp.ac.tokushima_u.edb.EdbDoc;
import jp.ac.tokushima_u.edb.EdbEID;
import jp.ac.tokushima_u.edb.EdbFile;
import jp.ac.tokushima_u.edb.EdbPhantom;
import jp.ac.tokushima_u.edb.EdbPhantomListener;
import jp.ac.tokushima_u.edb.EdbTable;
import jp.ac.tokushima_u.edb.EdbTuple;
import jp.ac.tokushima_u.edb.doc.HTML;

class CMSPage implements Cloneable {
	
	/**
	 * Shared database handle used by every page and by the worker pool; it must be assigned before
	 * any page is built.
	 */
	static EDB edb;
	
	/**
	 * Bitmask of CMS_ACCESS_University, CMS_ACCESS_User and CMS_ACCESS_Member bits, copied from
	 * the template and handed to cms_page_make_default_subdirs by makePage to choose which default
	 * folders also get a writable subfolder.
	 */
	private int default_subdirs;
	
	String name;
	String page_title_ja;
	String page_title_en;
	/**
	 * Nesting level: 0 is the root page, 1 a first-level page, 2 an entity page, and each child
	 * folder adds one. The constructors derive topdir from it, createTitleBar shows a folder path
	 * only above 2, and makeBody0 lists related areas only at 2 or below.
	 */
	private int depth;
	
	/**
	 * Page lifecycle: NONE when the directory is missing, EXIST once it is on disk, MAKING from
	 * open or from cms_page_make0 dispatch until close, and MADE after close. cms_page_make
	 * returns a MAKING or MADE page at once, so each page is built at most once per run.
	 */
	static final int PAGE_STATUS_NONE = 0;
	static final int PAGE_STATUS_EXIST = 1;
	static final int PAGE_STATUS_MAKING = 2;
	static final int PAGE_STATUS_MADE = 3;
	private int status;
	
	int getStatus() {
		return status;
	}
	
	boolean PAGE_NONE() {
		return status == PAGE_STATUS_NONE;
	}
	
	boolean exists() {
		return status > PAGE_STATUS_NONE;
	}

	boolean isMaking() {
		return status == PAGE_STATUS_MAKING;
	}

	boolean isMade() {
		return status == PAGE_STATUS_MADE;
	}
	
	/**
	 * Access bits OR-ed into accmode as configChildDirectory descends into folders with the
	 * matching special names. A folder keeps every bit its ancestors set, because a child clone
	 * starts from the parent's accmode.
	 */
	static final int CMS_ACCESS_University = 0x01;
	static final int CMS_ACCESS_User = 0x02;
	static final int CMS_ACCESS_Member = 0x04;
	
	static final int CMS_ACCESS_Writable = 0x08;
	
	static final int CMS_ACCESS_BasicAuth = 0x10;
	
	static final int CMS_ACCESS_LDAPAuth = 0x20;
	
	int accmode;
	
	/**
	 * True when neither the Member bit nor the User bit is set, e.g. 0x01|0x08 gives true and 0x02
	 * gives false. cms_page_config_acl only looks for password and LDAP lists in such folders.
	 */
	static boolean IsAnonymousUserReadable(int m) {
		return ((m & (CMS_ACCESS_Member | CMS_ACCESS_User)) == 0);
	}
	
	CMS.DavDir davdir;
	
	/**
	 * Set only for folder pages created by configChildDirectory; entity pages keep null. It drives
	 * the breadcrumb in createAffiliation_parent and limits extra readers to users the parent page
	 * lets read.
	 */
	private CMSPage parent;
	
	EdbEID page_eid;
	
	EdbTuple tuple;
	
	String dir;
	/**
	 * Directory modification time recorded before generation and restored afterwards, because
	 * writing index and ACL files into the folder changes it.
	 */
	private long lastmodified;
	/**
	 * Relative prefix from this page back to the CMS root, used in every generated link: "" at
	 * depth 0, "../" at depth 1, "../../" for entity pages, with one more "../" per nested folder.
	 */
	String topdir;
	private String path;
	/**
	 * Temporary file that receives the page while it is open; close moves it onto path. It is null
	 * for noindex pages, whose output goes to /dev/null.
	 */
	private File tempPath;
	private EdbDoc pageDoc;
	
	/**
	 * Users granted read, write or observer rights on the page. The extra lists come from the
	 * folder's own special user files; all five are copied for each child so a child's changes
	 * never reach its parent.
	 */
	private CMSUser cu_reader;
	private CMSUser cu_writer;
	private CMSUser cu_observer;
	
	private CMSUser cu_extra_reader;
	private CMSUser cu_extra_writer;
	
	/**
	 * Child folder names listed under the noindex command in this folder's config file;
	 * configChildDirectory marks those children noindex.
	 */
	private Set<String> s_noindex;
	
	private String logOutputDir;
	/**
	 * Defaults to a 7-day span of 604,800,000 ms. readConfigFile replaces it with an absolute
	 * epoch-millisecond start time when a log output line is present.
	 */
	private long logOutputSince = (long)1000*60*60*24*7; // 1000 msec * 60 sec * 60 min * 24 hr * 7 day
	
	/**
	 * File count and disk size of a folder. The size is rounded up to CMS_PGSZ blocks, and after
	 * configChildDirectory it also includes every generated subfolder's totals.
	 */
	static class ContentsSummary {
		int num;
		long size;
	}
	
	ContentsSummary cs = new ContentsSummary();
	
	/**
	 * Copied into children by clone. When set, open deletes any existing page file and discards
	 * the page's output, and the affiliation, title bar, prefix, postfix, footer and index entries
	 * are all skipped.
	 */
	boolean noindex;
	
	/**
	 * Block size in bytes used to round each file's size in cms_page_get_number_of_contents.
	 */
	static final long CMS_PGSZ = 512;
	
	EdbDoc getDoc() {
		return pageDoc;
	}
	
	String getDir() {
		return dir;
	}
	
	String getPath() {
		return path;
	}
	
	String getName() {
		return name;
	}
	
	String getTitle(boolean jap) {
		return jap ? page_title_ja : page_title_en;
	}
	
	/**
	 * Resolves a path that is relative to the CMS root directory; every file name built from dir
	 * goes through here.
	 */
	private static File makeAbsolutePath(String name) {
		return new File(EdbCMSConfigure.cms_path, name);
	}

	/**
	 * Opens an output document on a file under the CMS root, or on /dev/null when the name is not
	 * valid text. It returns null and logs the error if the file cannot be opened.
	 */
	private EdbDoc createDoc(String dml, String name) {
		EdbDoc doc = null;
		try {
			if(TextUtility.textIsValid(name))
				doc = EdbDoc.getInstance(edb, dml, IOUtility.openPrintWriter(makeAbsolutePath(name)));
			else
				doc = EdbDoc.getInstance(edb, dml, IOUtility.openPrintWriter(new File("/dev/null")));
		} catch(IOException ex) {
			System.err.println(ex);
		}
		return doc;
	}
	
	/**
	 * Creates a temporary file in the configured temporary directory with the prefix name followed
	 * by a dot. It returns null on failure, and callers then write to /dev/null instead.
	 */
	private File createTempFile(String name) {
		try {
			return File.createTempFile(name+".", null, EdbCMSConfigure.cms_temporary_path);
		} catch(IOException ex) {
			System.err.println(ex);
			return null;
		}
	}
	
	/**
	 * Same as createDoc but for an absolute file such as a temporary file; a null file sends the
	 * output to /dev/null.
	 */
	private EdbDoc createDocForAbsolute(String dml, File file) {
		EdbDoc doc = null;
		try {
			if(file != null)
				doc = EdbDoc.getInstance(edb, dml, IOUtility.openPrintWriter(file));
			else
				doc = EdbDoc.getInstance(edb, dml, IOUtility.openPrintWriter(new File("/dev/null")));
		} catch(IOException ex) {
			System.err.println(ex);
		}
		return doc;
	}
	
	/**
	 * Moves a finished file from one CMS-relative name to another. The result of renameTo is not
	 * checked; the method returns true in every case.
	 */
	static boolean cms_page_update(String tmp_name, String name) {
		makeAbsolutePath(tmp_name).renameTo(makeAbsolutePath(name));
		return true;
	}
	
	/**
	 * Moves a finished temporary file to its CMS-relative name; a null file is skipped, which is
	 * what happens for noindex pages.
	 */
	static boolean file_update(File file, String name) {
		if(file != null)
			file.renameTo(makeAbsolutePath(name));
		return true;
	}
	
	static void cms_page_remove(String name) {
		makeAbsolutePath(name).delete();
	}
	
	/**
	 * Adds the visible plain files of one directory to cs. Names starting with a dot,
	 * subdirectories and plain files starting with "@" are skipped, so generated special files are
	 * not counted; a path that is not a directory adds nothing.
	 */
	static void cms_page_get_number_of_contents(File dir, ContentsSummary cs) {
		if(!dir.isDirectory())
			return;
		for(String fn : dir.list()) {
			if(fn.startsWith("."))
				continue;
			File aFile = new File(dir, fn);
			if(aFile.isDirectory())
				continue;
			if(aFile.isFile() && fn.startsWith("@"))
				continue;
			++cs.num;
			// Rounds up to whole 512-byte blocks: 1000 bytes gives (1000+511)/512 = 2 blocks, so
			// 1024 bytes; an empty file adds 0.
			cs.size += ((aFile.length()+CMS_PGSZ-1)/CMS_PGSZ)*CMS_PGSZ;
		}
	}
	
	EdbDoc.Content cms_page_JavascriptLinkTo(String dsttitle, String dstpath, String target) {
		// The title is HTML-escaped and then JavaScript-escaped so it can sit in a double-quoted
		// script literal; the link target is topdir plus dstpath plus a slash, and a missing
		// target becomes an empty string.
		return HTML.createJavaScript("edb_cms_linkto(\""+toJavaScriptString(toHTMLText(dsttitle))+"\", '"+topdir+dstpath+"/', '"+(TextUtility.textIsValid(target)?target:"")+"');");
	}
	
	/**
	 * Creates the directory and any missing parents. It always returns true, even if creation
	 * fails.
	 */
	static boolean cms_page_makedir(String dn) {
		File dir = makeAbsolutePath(dn);
		if(!dir.isDirectory())
			dir.mkdirs();
		return true;
	}
	
	/**
	 * Only acts on a page whose directory is missing, and only when forcing; status becomes EXIST
	 * if the directory now exists.
	 */
	private void cms_page_renew(boolean forcemake) {
		if(exists())
			return;

		if(forcemake)
			if(TextUtility.textIsValid(dir)) {
				File p = makeAbsolutePath(dir);
				p.mkdirs();
				status = p.isDirectory() ? PAGE_STATUS_EXIST : PAGE_STATUS_NONE;
			}
	}
	
	//// new page
	
	CMSPage(int subdirs, String di, String n, String ja, String en, int d) {
		// Plain constructor for fixed pages such as tuple_pages_template; path, topdir and tuple
		// stay unset and status stays NONE.
		default_subdirs = subdirs;
		dir = di;
		name = n;
		page_title_ja = ja;
		page_title_en = en;
		depth = d;
	}
	
	/**
	 * Template with depth 2 and default titles that cms_page_make0 copies for entities that are
	 * not persons, organizations or syllabi; the copying constructor replaces its dir, name and
	 * path.
	 */
	static CMSPage tuple_pages_template = new CMSPage(0, null, null, "情報", "Information", 2);
	
	/**
	 * Copies the template and then, for a non-null tuple, derives the entity folder, index name,
	 * path and DAV settings from the tuple. Without a tuple only topdir and path are filled in
	 * from the template's depth and dir.
	 */
	CMSPage(CMSPage template, EdbTuple t, boolean forcemake) {
		default_subdirs = template.default_subdirs;
		dir = template.dir;
		name = template.name;
		page_title_ja = template.page_title_ja;
		page_title_en = template.page_title_en;
		depth = template.depth;
		davdir = template.davdir;
		tuple = t;
		if(tuple != null) {
			page_eid = tuple.eid();
			if(tuple.isPerson() || tuple.isPersonification()) {
				// Person and personification folders get an "S" before the EID, e.g. table name
				// person and EID 123 gives "person/S123"; other entities give, e.g.,
				// "lecture/456". cms_page_scan_dir accepts both forms.
				dir = tuple.getXN() + "/S" + tuple.eid();
			} else {
				dir = tuple.getXN() + "/" + tuple.eid();
			}
			if(forcemake)
				makeAbsolutePath(dir).mkdirs();
			// Entity pages always sit two levels below the root, hence depth 2 and the two-step
			// topdir.
			depth = 2;
			topdir = "../../";
			name = CMS.INDEX_HEAD;
			path = dir + "/" + name;
			davdir = EdbCMSConfigure.cms_dav_dir_lookup(tuple.getXN());
		} else {
			// Without a tuple the page has no EID, so EID-based buttons are not printed for it.
			page_eid = EdbEID.NULL;
			if(depth == 0) {
				dir = "";
				topdir = "";
			} else if(depth == 1) {
				topdir = "../";
			}
			path = (TextUtility.textIsValid(dir) ? (dir+"/") : "") + name;
		}
		// The page counts as existing only if its directory is on disk; cms_page_make0 forces
		// generation only for existing pages.
		status = makeAbsolutePath(dir).isDirectory() ? PAGE_STATUS_EXIST : PAGE_STATUS_NONE;
		cs = new ContentsSummary();
	}

	/**
	 * Builds the page for subfolder cdir by cloning the parent, so accmode, noindex, tuple,
	 * page_eid, titles and davdir are inherited. It returns null if cloning fails.
	 */
	private static CMSPage cms_page_child_new(CMSPage parent, String cdir) {
		CMSPage page;
		try {
			page = (CMSPage)parent.clone();
		} catch(CloneNotSupportedException ex) {
			System.err.println(ex);
			return null;
		}
		page.dir = parent.dir + "/" + cdir;
		page.depth += 1;
		// One more level away from the root, e.g. "../../" for an entity page becomes "../../../"
		// for its subfolder.
		page.topdir += "../";
		page.name = CMS.INDEX_HEAD;
		page.path = page.dir + "/" + page.name;
		page.status = makeAbsolutePath(page.dir).isDirectory() ? PAGE_STATUS_EXIST : PAGE_STATUS_NONE;
		page.cs = new ContentsSummary();
		
		// clone copies references, so each user list is copied here; configChildDirectory narrows
		// or extends these lists on the child without touching the parent's.
		if(page.cu_reader != null)
			page.cu_reader = new CMSUser(page.cu_reader);
		if(page.cu_writer != null)
			page.cu_writer = new CMSUser(page.cu_writer);
		if(page.cu_observer != null)
			page.cu_observer = new CMSUser(page.cu_observer);
		
		if(page.cu_extra_reader != null)
			page.cu_extra_reader = new CMSUser(page.cu_extra_reader);
		if(page.cu_extra_writer != null)
			page.cu_extra_writer = new CMSUser(page.cu_extra_writer);
		
		// Noindex names and the log directory come from each folder's own config file, so they are
		// not inherited.
		page.s_noindex = null;
		
		page.logOutputDir = null;
		
		return page;
	}
	
	/**
	 * Atomic because pages can be opened and closed on several worker threads; cms_page_stat
	 * prints both counters.
	 */
	static AtomicInteger number_of_page_open = new AtomicInteger();
	static AtomicInteger number_of_page_close = new AtomicInteger();
	
	static void cms_page_stat(PrintStream out) {
		out.println("number-of-page-open = "+number_of_page_open.get());
		out.println("number-of-page-close = "+number_of_page_close.get());
		out.println("Directory Extension Statistics:");
		for(DirectoryExtensionStat des : directoryExtensionStats.values()) {
			out.println(des.extension+"\t"+des.count.get());
		}
	}
	
	/**
	 * Returns false when this folder's config file had no noindex entries.
	 */
	private boolean isNoindex(String name) {
		if(s_noindex == null)
			return false;
		return s_noindex.contains(name);
	}
	
	/**
	 * Starts writing the page at path. It returns false only when no output document could be
	 * created, and on success sets MAKING and counts the open.
	 */
	boolean open() {
		if(noindex) {
			// A noindex page deletes any page file left at path and then writes to /dev/null, so
			// no index file remains for it.
			cms_page_remove(path);
			tempPath = null;
		} else {
			tempPath = createTempFile(name);
		}
		pageDoc = createDocForAbsolute("HTML", tempPath);
		if(pageDoc == null) {
			System.err.println("cms_page_open: cannot open page ("+path+")\n");
			return false;
		}
		status = PAGE_STATUS_MAKING;
		number_of_page_open.incrementAndGet();
		return true;
	}
	
	/**
	 * Closes the head file and reopens the same page object on the foot file in the same
	 * directory. The caller must call getDoc again afterwards, because pageDoc now points at the
	 * new document.
	 */
	protected boolean switch_foot() {
		close();
		name = CMS.INDEX_FOOT;
		path = dir + "/" + name;
		if(!open())
			return false;
		return true;
	}

	/**
	 * Flushes and closes the writer, then moves the temporary file onto path; calling it with no
	 * open document still marks the page MADE and counts a close.
	 */
	boolean close() {
		if(pageDoc != null) {
			getDoc().getWriter().close();
			pageDoc = null;
			file_update(tempPath, path);
			tempPath = null;
		}
		status = PAGE_STATUS_MADE;
		number_of_page_close.incrementAndGet();
		// In quiet mode a shared progress counter, when one is configured, counts finished pages
		// instead of printing lines.
		if(EdbCMSConfigure.cms_quiet && EdbCMSConfigure.progress != null)
			EdbCMSConfigure.progress.incrementAndGet();
		return true;
	}

	/**
	 * Writes the XHTML prologue, head section and opening body for the current page. The page
	 * title shows the chosen language first and then the other. The script block publishes
	 * language, topdir, dir and both titles for the shared CMS script.
	 */
	void begin(boolean japanese) {
		EdbDoc doc = getDoc();
		doc.puts("<?xml version=\"1.0\" encoding=\"utf-8\" ?>\n");
		doc.puts("<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Strict//EN\" \"http://www.w3.org/TR/xhtml1/DTD/xhtml1-strict.dtd\">\n");
		doc.puts("<html xmlns=\"http://www.w3.org/1999/xhtml\" xml:lang=\"ja\" lang=\"ja\">\n");
		doc.puts("<head>\n");
		doc.puts("	<meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\" />\n");
		doc.puts("	<meta http-equiv=\"Pragma\" content=\"no-cache\" />\n");
		doc.puts("	<meta http-equiv=\"Cache-Control\" content=\"no-cache\" />\n");
		doc.puts("	<meta http-equiv=\"X-UA-Compatible\" content=\"IE=10\" />\n");
		doc.puts("	<title>");
		doc.print(new EdbDoc.Text(getTitle(japanese)));
		doc.puts(" / ");
		doc.print(new EdbDoc.Text(getTitle(!japanese)));
		doc.puts("</title>\n");
		doc.puts("	<link rel=\"stylesheet\" type=\"text/css\" href=\""+topdir+CMS.CMS_CSS_NAME+"\" title=\"cms\" />\n");
		doc.puts("</head>\n");
		doc.puts("<body text=\"black\" bgcolor=\"white\">\n");
		// The shared script file is referenced through topdir so it resolves from any depth.
		doc.print(HTML.createJavaScript(new File(topdir+CMS.CMS_JS_NAME)).enclosedBy(EdbDoc.CT.Block, HTML.Attr.v_id(CMS.TOPANC)));
		JavaScript_begin(doc);
		doc.puts("edb_cms_body_bgc('"+EdbCMSConfigure.cms_http_body_bgc+"', '"+EdbCMSConfigure.cms_https_body_bgc+"', '"+EdbCMSConfigure.cms_dav_body_bgc+"');\n");
		doc.puts("lang_is_japanese = "+ (japanese ? "true" : "false") +";\n");
		doc.print(new EdbDoc.RawText("edb_cms_topdir = \""), new EdbDoc.Text(topdir), new EdbDoc.RawText("\";"));
		doc.print(new EdbDoc.RawText(" edb_cms_dir = \""), new EdbDoc.Text(dir), new EdbDoc.RawText("\";\n"));
		doc.print(new EdbDoc.RawText("cms_title_en = \""), new EdbDoc.Text(getTitle(false)), new EdbDoc.RawText("\";"));
		doc.print(new EdbDoc.RawText(" cms_title_ja = \""), new EdbDoc.Text(getTitle(true)), new EdbDoc.RawText("\";\n"));
		JavaScript_end(doc);
		// The container division opened here is closed by printFooter.
		doc.puts("<div id=\"container\">\n");
	}

	/**
	 * Builds the breadcrumb chain of upper organizations, topmost first. It recurses on the first
	 * current entry in the tuple's upper-link attribute (named by the DAV directory's UXN) before
	 * adding its own link, and stops at CMS.MY_ORGAN_EID or when no such entry exists. An invalid
	 * EID or a missing page gives an empty container.
	 */
	private EdbDoc.Content createAffiliation_upper(EdbEID eid) {
		EdbDoc.Container container = new EdbDoc.Container();
		if(!eid.isValid())
			return container;
		CMSPage upage = cms_page_make(eid, CMS.MM_NONE);
		if(upage == null)
			return container;
		if(!upage.tuple.eid().equals(CMS.MY_ORGAN_EID)) {
			String uxn = upage.davdir.getUXN();
			if(TextUtility.textIsValid(uxn) && !".".equals(uxn)) {
				EdbDatum datum = null;
				// The loop keeps the first datum with a valid EID that is current and then breaks,
				// so only that one upper link is followed.
				for(EdbDatum d: upage.tuple.iterable(uxn)) {
					if(!d.eidIsValid() || !d.atPresent())
						continue;
					if(datum == null)
						datum = d;
					else
						datum = null;
					break;
				}
				if(datum != null)
					container.add(createAffiliation_upper(datum.eid()));
			}
		}
		// Pages without a directory are shown as plain caption text instead of a link.
		EdbCaption cap = edb.getCaption(eid, CMS.CAPTION_MODE);
		if(upage.exists())
			container.add(cms_page_JavascriptLinkTo(upage.getTitle(true), upage.getDir(), null));
		else
			container.add(new EdbDoc.Text(cap.getMain()));
		container.add(new EdbDoc.Text(" > "));
		container.add(EdbDoc.RawText.NewLine);
		return container;
	}
	
	/**
	 * Builds the breadcrumb of ancestor folders by recursing to the root first. The root folder is
	 * labelled with its title, deeper folders with the last segment of their dir, and each label
	 * links to topdir plus that folder's dir.
	 */
	private EdbDoc.Content createAffiliation_parent(CMSPage parent) {
		EdbDoc.Container container = new EdbDoc.Container();
		if(parent == null)
			return container;
		container.add(createAffiliation_parent(parent.parent));
		EdbDoc.Container con = new EdbDoc.Container();
		if(parent.parent == null) {
			con.add(new EdbDoc.Text(parent.getTitle(true)));
		} else {
			// E.g. dir "person/S123/member" gives the label "member".
			int idx = parent.dir.lastIndexOf("/");
			if(idx >= 0 && parent.dir.length() >= idx+1)
				con.add(new EdbDoc.Text(parent.dir.substring(idx+1)));
		}
		container.add(con.linkTo(topdir+parent.dir+"/"));
		container.add(new EdbDoc.Text(" > "));
		container.add(EdbDoc.RawText.NewLine);
		return container;
	}
	
	/**
	 * Builds the header row: links to the contents home and index, then the upper-organization
	 * chain, then the folder chain, with a right-hand cell of search and index links. It returns
	 * null for noindex pages.
	 */
	EdbDoc.Content createAffiliation() {
		if(noindex)
			return null;
		EdbDoc.Container cell1 = EdbDoc.createCell();
		cell1.add(new EdbDoc.Text(CMS.NAME_OF_CONTENTS).linkTo(topdir+"../index.html"));
		cell1.add(new EdbDoc.Text(" > "));
		cell1.add(new EdbDoc.Text("IDX").linkTo(topdir+"index.html"));
		cell1.add(new EdbDoc.Text(" > "));
		cell1.add(EdbDoc.RawText.NewLine);
		// Folder pages and entity pages whose DAV directory has no upper-link attribute, or has
		// ".", show no organization chain.
		String uxn = (davdir != null) ? davdir.getUXN() : null;
		if(tuple != null && TextUtility.textIsValid(uxn) && !".".equals(uxn)) {
			EdbDatum datum = null;
			for(EdbDatum d: tuple.iterable(uxn)) {
				if(!d.eidIsValid() || !d.atPresent())
					continue;
				if(datum == null)
					datum = d;
				else
					datum = null;
				break;
			}
			if(datum != null)
				cell1.add(createAffiliation_upper(datum.eid()));
		}
		cell1.add(createAffiliation_parent(parent));
		
		// The search and how-to links appear only when their URLs are configured; the person and
		// organization index links are always shown.
		EdbDoc.Container cell2 = EdbDoc.createCell(HTML.Attr.v_class("affiliation"), EdbDoc.TextAlign.Right, EdbDoc.Attribute.NoWrap);
		if(TextUtility.textIsValid(EdbCMSConfigure.cms_search_url))
			cell2.add(new EdbDoc.Text(" | "), new EdbDoc.Text("検索").linkTo(topdir+EdbCMSConfigure.cms_search_url, HTML.Attr.Target_blank));
		cell2.add(new EdbDoc.Text(" | "), new EdbDoc.Text("人名検索").linkTo(topdir+CMS.PERSON_INDEX_PAGE_ja, HTML.Attr.Target_blank));
		cell2.add(new EdbDoc.Text(" | "), new EdbDoc.Text("組織索引").linkTo(topdir+CMS.ORGANIZATION_INDEX_PAGE_ja, HTML.Attr.Target_blank));
		if(TextUtility.textIsValid(EdbCMSConfigure.cms_howto_url))
			cell2.add(new EdbDoc.Text(" | "), new EdbDoc.Text("利用方法").linkTo(topdir+EdbCMSConfigure.cms_howto_url, HTML.Attr.Target_blank));
		cell2.add(new EdbDoc.Text(" |"));
		
		return EdbDoc.createTableRow(HTML.Attr.v_class("affiliation")).add(cell1, cell2).enclosedBy(EdbDoc.CT.Table, HTML.Style.Border_none, HTML.Attr.Width_p100);
	}
	
	/**
	 * Title table with the table-name tag, both titles and, for pages with a valid EID, a
	 * reference button. It returns null for noindex pages.
	 */
	EdbDoc.Content createTitleBar() {
		if(noindex)
			return null;
		EdbDoc.Container table = EdbDoc.createTable(HTML.Style.Border_none, HTML.Attr.Width_p100);
		EdbDoc.Container heading = EdbDoc.createHeading(1, new HTML.Style("padding-left", "0px"));
		if(tuple != null)
			heading.add(EdbDoc.createBlock("【"+tuple.getTable().getName()+"】", new HTML.Style("vertical-align", "text-top"), EdbDoc.TextSize.p70));
		heading.add(new EdbDoc.Text(getTitle(true)));
		heading.addText(" / ");
		heading.add(new EdbDoc.Text(getTitle(false)));
		EdbDoc.Container cell1 = EdbDoc.createCell(heading);
		EdbDoc.Container cell2 = EdbDoc.createCell(HTML.Attr.v_width("1"));
		if(page_eid.isValid())
			cell2.add(HTML.createJavaScript("edb_ref_by_eid("+page_eid+",'button1');"));
		table.add(EdbDoc.createTableRow(HTML.Attr.v_class("titlebar")).add(cell1, cell2));
		// Below entity level, the first two segments of dir are dropped to show the folder path,
		// e.g. "person/S123/member/writable" is shown as "(member/writable)".
		if(depth > 2) {
			String s = dir;
			if(TextUtility.textIsValid(s)) {
				int idx = s.indexOf("/");
				if(idx >= 0 && s.length() >= idx+1)
					s = s.substring(idx+1);
			}
			if(TextUtility.textIsValid(s)) {
				int idx = s.indexOf("/");
				if(idx >= 0 && s.length() >= idx+1)
					s = s.substring(idx+1);
			}
			if(TextUtility.textIsValid(s)) {
				table.add(EdbDoc.createTableRow(HTML.Attr.v_class("titlebar"), EdbDoc.TextAlign.Center).add(EdbDoc.createCell(1, 2, "(" + s + ")")));
			}
		}
		return table;
	}
	
	/**
	 * Writes the head part of the directory index: location bar, access instructions and
	 * folder-mode rows. It ends inside an open table cell that cms_page_dirindex_postfix closes in
	 * the foot file.
	 */
	void cms_page_dirindex_prefix() {
		EdbDoc doc = getDoc();
		if(noindex)
			return;
		doc.print(EdbDoc.createHeading(3).add(
			new EdbDoc.Text("場所の情報とサーバ切替"), EdbDoc.Text.Space, 
			EdbDoc.createBlock(EdbDoc.TextSize.p80).add(
				new EdbDoc.Text("("), 
				new EdbDoc.Text("ヘルプ").linkTo("http://files.portal.example/doc/protocol-help.html"),
				new EdbDoc.Text(")") 
			) 
		));
		doc.print(
			HTML.createStyleSheet(
				"#container .contents table { width:98%; }",
				"#container .contents table table { width:100%; }",
				"#container .contents img { margin-top:0px; margin-bottom:0px; }"
			)
		);
		doc.print(HTML.createJavaScript(
			"doc.write('<td align=\"center\" style=\"font-weight:bolder; background-color:'+(isDAV?'"+EdbCMSConfigure.cms_dav_bgc+"':(isSSL?'"+EdbCMSConfigure.cms_https_bgc+"':'"+EdbCMSConfigure.cms_http_bgc+"'))+'\">');", 
			"write_location();", 
			"doc.writeln('</td>');"
		).enclosedBy(EdbDoc.CT.TableRow).enclosedBy(EdbDoc.CT.Table, HTML.Style.Border_none, HTML.Attr.Width_p100, new HTML.Attr("cellspacing", "0"), EdbDoc.TextSize.p90));
		doc.print(EdbDoc.createHeading(3, "コンテンツ"));
		// This table and its first row are left open; later rows are written by scripts and by the
		// rows that follow.
		doc.puts("<table border=\"0\" width=\"100%\" cellspacing=\"0\"><tr>\n");
		if(page_eid.isValid())
			doc.print(HTML.createJavaScript("edb_cms_config("+page_eid+",'button1');"));
		// Instructions shown only when the browser-side script sees an SSL connection that is not
		// a DAV connection. dir is JavaScript-escaped, then HTML-escaped, then JavaScript-escaped
		// again, because it ends up in a string literal inside an onclick attribute that is itself
		// written from an outer script string.
		doc.print(HTML.createJavaScript(
			"if(isSSL && !isDAV) {\n"+
			"	doc.writeln('<tr><td colspan=\"2\" style=\"font-size:90%\"><div class=\"infoBox\">');"+
			"	doc.writeln('<p style=\"font-weight:bold;\">登録ファイルの更新，追加，削除等を行うには...</p>');"+
			"	doc.writeln('<p>EDB/PKIのルート証明書（<a href=\"http://info.portal.example/PKI/CA/root2nd.crt\">root2nd.crt</a>）がPCの証明書ストア「<span style=\"color:#c00000; font-weight:bold;\">信頼されたルート証明機関</span>」として登録されていることを確認の後．');\n"+
			"	doc.writeln('（参考: <a href=\"http://files.portal.example/DAV/organization/133039/FAQ/PDF/FAQ-5-ja.pdf\" target=\"_blank\">ルート証明書のインストール</a>）');\n"+ 
			"	doc.writeln('<span style=\"color:#800000;\">（注: Windowsでは「自動的に証明書ストアを選択する」を使わないで下さい．他のストアにインストールされてしまいます．）</span></p>');\n"+
			"	doc.writeln('<dl style=\"margin-bottom:0px;\">');"+
			"	doc.writeln('<dt style=\"margin-bottom:0px;\">◎ Windows 7/8/10 をお使いの方: </dt>');"+
			"	doc.write('<dt style=\"margin-top:0px;\">　◇ Internet Explorer をお使いの方:</dt>');\n"+
			"	doc.write('<dd> ⇒ <input type=\"button\" value=\"フォルダを開く\" onclick=\"openWebFolder(this,');\n"+
			"	doc.write(\"'https://files.portal.example/DAV/"+toJavaScriptString(toHTMLText(toJavaScriptString(dir)))+"/'\");\n"+
			"	doc.writeln(');\" class=\"httpFolder\" />');\n"+
			"	doc.writeln('で Windows のファイルブラウザを開き．開いたウィンドウにおいて作業を行って下さい．</dd>');\n"+
			"	doc.write('<dt>　◇ Internet Explorer 以外をお使いの方，または上記の方法でWebフォルダを開けない場合</dt>');\n"+
			"	doc.write('<dd style=\"margin-bottom:10px;\"> <b>（方法1）</b>⇒ Windows Explorer（「スタートメニュー」→「エクスプローラー」）で');\n"+
			"	loc = self.window.location+\"\";\n"+
			"	loc = loc.replace('https://', '\\\\\\\\');\n"+
			"	if(loc.indexOf('/')>=0) loc = loc.replace('/', '@SSL\\\\DavWWWRoot\\\\');\n"+
			"	while(loc.indexOf('/')>=0) loc = loc.replace('/', '\\\\');\n"+
			"	doc.write('<dl><dd style=\"background-color:white;\">'+loc+'</dd></dl>');\n"+
			"	doc.write('を指定（コピー&amp;ペースト）して「接続」し，開いたウィンドウにおいて作業を行って下さい．</dd>');\n"+
			"	doc.write('<dd style=\"margin-bottom:10px;\"> <b>（方法2）</b>⇒ Windows のネットワークドライブで');"+
			"	doc.write('<dl><dd style=\"background-color:white;\">'+self.window.location+'</dd></dl>');"+
			"	doc.write('を指定（コピー&amp;ペースト）して「接続」し，開いたウィンドウにおいて作業を行って下さい．</dd>');\n"+
			"	doc.writeln('<dt style=\"margin-top:0px;\">◎ MacOS をお使いの方: </dt>');"+
			"	doc.write('<dd>⇒ Finder のメニュー「移動」→「サーバへ接続」でサーバアドレスに');"+
			"	doc.write('<dl><dd style=\"background-color:white;\">'+self.window.location+'</dd></dl>');"+
			"	doc.write('を指定（コピー&amp;ペースト）して「接続」し，開いたウィンドウにおいて作業を行って下さい．</dd>');\n"+
			"	doc.writeln('</dl>');\n"+
			"	doc.writeln('</div>');\n"+
			"	doc.writeln('	</td></tr>');\n"+
			"}\n"
		));
		doc.print(HTML.createJavaScript("edb_cms_show_access_info();"));
		doc.print(EdbDoc.createTableRow().add(EdbDoc.BlankCell));
		// A hidden row for the folder-mode listing; the client script decides when to show it.
		doc.puts("<tr id=\"folder-listing\" style=\"display:none;\">\n");
		doc.puts("<td colspan=\"2\" style=\"width:100%; border-width:3px; border-style:dashed;\">\n");
		doc.puts("	<div style=\"text-align:center;\">\n");
		doc.puts("		<b>Microsoft Internet Explorer のフォルダモードによるブラウジング</b>\n");
		doc.puts("		<input type=\"button\" onclick=\"switchfoldermode(false); window.location.reload();\" value=\"解除\" style=\"font-size:90%\">\n");
		doc.puts("	</div>\n");
		doc.puts("<table width=\"100%\" style=\"border-width:1px; border-style:solid; border-color:black;\"><tr><td style=\"padding:5px;\">\n");
		doc.puts("<iframe name=\"folder\" width=\"100%\" height=\"384\"></iframe>\n");
		doc.puts("</td></tr></table>\n");
		doc.puts("</td></tr>\n");
		// The cell of this row is left open, so content placed between the head and foot files
		// lands inside it.
		doc.puts("<tr id=\"web-listing\" style=\"display:table-row;\"><td colspan=\"2\" style=\"width:100%; border-width:3px; border-style:dashed; background-color:white;\">\n");
	}

	/**
	 * Builds the DAV index page by copying the finished head file, adding DAV notes and an HTTPS
	 * frame, then copying the foot file; it then writes an internet shortcut file for the folder.
	 * It must run after close, because it reads both files from disk and uses cs as filled by
	 * cms_page_dirindex_postfix.
	 */
	void cms_page_make_dav_index() {
		String dav_path = dir+"/"+CMS.DAV_INDEX;
		File dav_tempPath = createTempFile(CMS.DAV_INDEX);
		EdbDoc davDoc = null;
		try {
			davDoc = EdbDoc.getInstance(edb, "HTML", IOUtility.openPrintWriter(dav_tempPath));
		} catch(IOException ex) {
			System.err.println(ex);
		}
		if(davDoc == null) {
			System.err.println("cms_make_dav_index: cannot open page ("+dav_tempPath+")\n");
			return;
		}
		String dav_name = dir+"/"+CMS.INDEX_HEAD;
		// A missing head or foot file gives null lines and is simply left out.
		String [] lines = EdbFile.loadStringArray(edb, makeAbsolutePath(dav_name));
		if(lines != null)
		for(String s : lines)
			davDoc.puts(s + "\n");
		davDoc.puts("<ul>\n");
		davDoc.puts("<li>WebDAV (ネットワークファイルシステム)でアクセスしているときには，フォルダインデックスは表示されません．<br>→ 下記のWWW経由でアクセスしたときのフォルダインデックスを参考にしてください．\n");
		davDoc.puts("<li>ネットワークファイルシステム上のファイルの一覧を見たり，操作するには<ul>");
		davDoc.puts("<li>『<a href=\"./\">このフォルダを開く</a>』でファイルブラウザを開く，");
		davDoc.puts("<li>MacOS X をお使いの方は『<a href=\"https://files.portal.example/cgi-sbin/open-folder-for-macosx?folder=/DAV/"+dir+"\">このフォルダを開く</a>』でファイルブラウザを開く．");
		davDoc.puts("<li>ファイルブラウザの「フォルダに移動」メニューなどを用いて<br><div align=\"center\"><b>");
		davDoc.print(HTML.createJavaScript("doc.write(self.window.location.pathname.replace('@davindex.html', ''));"));
		davDoc.puts("</b></div>に移動する．(<span style=\"color:red; font-size:90%\">Microsoft Windowsではドライブ名の前の『/』は取り除いてください</span>)</ul>等の方法を用いてこのフォルダのウィンドウを開いてください");
		davDoc.puts("</ul>\n");
		davDoc.puts("</td></tr>\n");
		davDoc.print(EdbDoc.createCell(1, 2, "WWW経由(教職員認証)でアクセスしたときの頁の内容", EdbDoc.CellType.Header)
			.enclosedBy(EdbDoc.CT.TableRow).bgc(EdbCMSConfigure.cms_https_bgc));
		davDoc.puts("<tr bgcolor=\""+EdbCMSConfigure.cms_https_bgc+"\"><td colspan=\"2\" align=\"center\" style=\"padding:5px\">\n");
		davDoc.puts("<iframe name=\"https-frame\" src=\"https://files.portal.example/DAV/"+dir+"/\" width=\"100%\" height=\"512\" frameborder=\"0\">\n");
		davDoc.puts("<div align=\"center\"><b>WWW経由(教職員認証)でアクセスしたときの頁の内容</b></div>\n");
		davDoc.puts("</iframe>\n");
		dav_name = dir+"/"+CMS.INDEX_FOOT;
		lines = EdbFile.loadStringArray(edb, makeAbsolutePath(dav_name));
		if(lines != null)
		for(String s : lines)
			davDoc.puts(s + "\n");
		// Each generated file is closed before file_update moves it into place.
		davDoc.getWriter().close();
		file_update(dav_tempPath, dav_path);
		dav_path = dir+"/"+CMS.CMS_SPECIAL_FILE_HERE;
		dav_tempPath = createTempFile(CMS.CMS_SPECIAL_FILE_HERE);
		davDoc = null;
		try {
			davDoc = EdbDoc.getInstance(edb, "HTML", IOUtility.openPrintWriter(dav_tempPath));
		} catch(IOException ex) {
			System.err.println(ex);
		}
		if(davDoc == null) {
			System.err.println("cms_make_dav_index: cannot open page ("+dav_tempPath+")");
			return;
		}
		davDoc.puts("[InternetShortcut]\r\n");
		davDoc.puts("URL=http://files.portal.example/DAV/"+dir+"/\r\n");
		davDoc.getWriter().close();
		file_update(dav_tempPath, dav_path);
		// Adds the folder to the contents index with its subtree totals; noindex folders are left
		// out.
		if(!noindex) {
			CMSIndex.ContentsIndex ci = CMSIndex.cms_index_new(this, dir, page_eid, cs.num, cs.size, getTitle(true), getTitle(false));
			CMSIndex.cms_index_put_dir(ci);
		}
	}

	/**
	 * Writes the foot part of the directory index and closes the row and table left open by
	 * cms_page_dirindex_prefix. Files are counted before the noindex check, so cs is complete even
	 * for noindex folders and the parent's totals still include them.
	 */
	void cms_page_dirindex_postfix() {
		EdbDoc doc = getDoc();
		cms_page_get_number_of_contents(makeAbsolutePath(dir), cs);
		if(noindex)
			return;
		doc.puts("</td></tr>\n");
		doc.print(EdbDoc.createTableRow().add(EdbDoc.BlankCell));
		// The unit is chosen by size: 3,221,225,472 bytes is over 1024³, so it is shown as 3 with
		// the giga suffix and three digits of precision; 5,242,880 bytes is shown as 5 with the
		// mega suffix.
		if(cs.size > 1024*1024*1024) {
			doc.print(HTML.createJavaScript("edb_cms_postindex_description('"+TextUtility.textFromLong3g(cs.num) + "','" + TextUtility.textFromReal3g(3, ((double)cs.size / (1024*1024*1024))) + " ギガ');"));
		} else if(cs.size > 1024*1024) {
			doc.print(HTML.createJavaScript("edb_cms_postindex_description('"+TextUtility.textFromLong3g(cs.num) + "','" + TextUtility.textFromReal3g(1, ((double)cs.size / (1024*1024))) + " メガ');"));
		} else {
			doc.print(HTML.createJavaScript("edb_cms_postindex_description('"+TextUtility.textFromLong3g(cs.num) + "','" + TextUtility.textFromReal3g(1, ((double)cs.size / (1024))) + " キロ');"));
		}
		doc.puts("</table>\n");
	}
	
	/**
	 * Writes an optional redirect notice and the colophon, then closes the container division
	 * opened by begin. Noindex pages get nothing.
	 */
	void printFooter(boolean japanese) {
		EdbDoc doc = getDoc();
		if(noindex)
			return;
		String sname = dir+"/"+CMS.CMS_SPECIAL_FILE_REPLACE;
		if(makeAbsolutePath(sname).exists()) {
			String loc = null;
			String [] lines = EdbFile.loadStringArray(edb, makeAbsolutePath(sname));
			if(lines != null) {
				// Only the first line starting with "URL=" is used, flattened to one line.
				getu: {
					for(String u: lines)
						if(u.startsWith("URL=")) {
							loc = TextUtility.textToOneLine(u.substring(4));
							break getu;
						}
				}
				// Locations with a scheme other than http or https are not written into the page.
				if(TextUtility.textIsValid(loc) && isWebLocation(loc)) {
					String jsLoc = toJavaScriptString(loc);
					String jsHtmlLoc = toJavaScriptString(toHTMLText(loc));
					doc.puts("\n<div class=\"infoBox\">\n");
					// Absolute URLs are used as they are, root-relative paths are joined to the
					// current protocol and host, and other paths are also joined to the current
					// pathname.
					if(loc.indexOf("://") >= 0)
						doc.print(HTML.createJavaScript("if(isPORTAL||isLDAP||isLDAPs) self.window.location.replace('"+jsLoc+"');\n"));
					else if(loc.charAt(0) == '/')
						doc.print(HTML.createJavaScript("if(isPORTAL||isLDAP||isLDAPs) self.window.location.replace(self.window.location.protocol+'//'+self.window.location.host+'"+jsLoc+"');\n"));
					else
						doc.print(HTML.createJavaScript("if(isPORTAL||isLDAP||isLDAPs) self.window.location.replace(self.window.location.protocol+'//'+self.window.location.host+self.window.location.pathname+'"+jsLoc+"');\n"));
					doc.print(HTML.createJavaScript("if(!isPORTAL) doc.write('この頁はHTTPアクセス時に\"<a href=\""+jsHtmlLoc+"\">"+jsHtmlLoc+"</a>\"にリダイレクトされます．');\n"));
					doc.puts("</div>\n");
				}
			}
		}
		doc.print(EdbDoc.createBlock(HTML.Attr.v_class("colophon")).add(
			new EdbDoc.Text("This content area is provided by "), 
			new EdbDoc.Text("EDB").linkTo("http://info.portal.example", HTML.Attr.Target_blank), 
			new EdbDoc.Text("."), 
			new EdbDoc.Text(" --- EDB Working Group <admin (at) info (dot) portal (dot) example> at " + ChronoUtility.toDateTimeText(edb.getNow())+"."), 
			EdbDoc.RawText.NewLine
		).enclosedBy(EdbDoc.CT.Division, HTML.Attr.v_id("footer")));
		doc.puts("</div>\n");
	}

	private static boolean isWebLocation(String loc) {
		String s = loc.replaceAll("[\\x00-\\x20]", "");
		if(!s.matches("(?s)[A-Za-z][A-Za-z0-9+.\\-]*:.*"))
			return true;
		String scheme = s.substring(0, s.indexOf(':')).toLowerCase();
		return "http".equals(scheme) || "https".equals(scheme);
	}

	/**
	 * Escapes the five HTML-special characters, replacing the ampersand first so the entities
	 * added afterwards are not escaped twice.
	 */
	private static String toHTMLText(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
	}

	private static String toJavaScriptString(String s) {
		StringBuilder sb = new StringBuilder();
		for(char c : s.toCharArray()) {
			if(c == '\\' || c == '\'' || c == '"' || c == '<' || c == '>' || c == '&' || c < 0x20 || c == 0x7f || c == '\u2028' || c == '\u2029')
				sb.append(String.format("\\u%04x", (int)c));
			else
				sb.append(c);
		}
		return sb.toString();
	}

	/**
	 * Finishes the page with the footer and the closing body and html tags; noindex pages get
	 * nothing.
	 */
	void end(boolean japanese) {
		EdbDoc doc = getDoc();
		if(noindex)
			return;
		printFooter(japanese);
		doc.puts("</body>\n");
		doc.puts("</html>\n");
	}

	/**
	 * Folders without the Member bit can be read by anyone. Otherwise a user needs to be in any
	 * reader, observer or writer list, so writers can always read.
	 */
	private boolean cms_page_isReadable(EdbEID user) {
		if((accmode & CMSPage.CMS_ACCESS_Member) == 0)
			return true;
		if(cu_reader != null && cu_reader.contains(user))
			return true;
		if(cu_observer != null && cu_observer.contains(user))
			return true;
		if(cu_extra_reader != null && cu_extra_reader.contains(user))
			return true;
		if(cu_writer != null && cu_writer.contains(user))
			return true;
		if(cu_extra_writer != null && cu_extra_writer.contains(user))
			return true;
		return false;
	}
	
	/**
	 * Writing needs membership in cu_writer or cu_extra_writer; the Member bit plays no part here.
	 */
	private boolean cms_page_isWritable(EdbEID user) {
		if(cu_writer != null && cu_writer.contains(user))
			return true;
		if(cu_extra_writer != null && cu_extra_writer.contains(user))
			return true;
		return false;
	}
	
	/**
	 * Parses the folder's config file, one command per line, with the command taken up to the
	 * first space or tab. Only the noindex and log output commands are recognised; other lines are
	 * ignored and a missing file leaves everything unchanged.
	 */
	private void readConfigFile() {
		String p = dir + "/" + CMS.CMS_SPECIAL_FILE_CONFIG;
		File ap = makeAbsolutePath(p);
		if(!ap.exists())
			return;
		String [] lines = EdbFile.loadStringArray(edb, ap);
		for(String s : lines) {
			String cmd = s;
			// The command ends at the first space, and then at the first tab within what remains,
			// e.g. "noindex\tdrafts" gives the command "noindex".
			int idx = cmd.indexOf(" "); if(idx > 0) cmd = cmd.substring(0, idx);
			idx = cmd.indexOf("\t"); if(idx > 0) cmd = cmd.substring(0, idx);
			if(TextUtility.textIsValid(cmd)) {
				if(CMS.CMS_CONFIG_noindex.equals(cmd)) {
					String arg = "";
					// The argument is everything after the separator, trimmed; a noindex line with
					// no argument adds nothing.
					if(s.length() > cmd.length())
						arg = s.substring(cmd.length()+1);
					arg = arg.trim();
					if(TextUtility.textIsValid(arg)) {
						if(s_noindex == null)
							s_noindex = new HashSet<String>();
						s_noindex.add(arg);
					}
				} else if(CMS.CMS_CONFIG_logoutput.equals(cmd)) {
					String arg = "";
					if(s.length() > cmd.length())
						arg = s.substring(cmd.length()+1);
					arg = arg.trim();
					// idx becomes the position of the first space or tab, whichever comes first.
					// If it is 0 or negative, the argument was a single word and no directory is
					// set.
					idx = arg.indexOf(" ");
					int idx2 = arg.indexOf("\t");
					if(idx < 0) idx = idx2;
					if(idx2 > 0 && idx > idx2) idx = idx2;
					if(idx > 0) {
						// A time value is resolved against the current time. E.g. "86400 logs"
						// sets the start to now minus 86,400,000 ms and logOutputDir to "logs";
						// text that is neither a number nor a parseable timestamp keeps the 7-day
						// default.
						long now = ChronoUtility.nowAsEpochMillisecond();
						logOutputSince = now-(long)1000*60*60*24*7;
						String ts = arg.substring(0, idx);
						if(TextUtility.textIsLong(ts)) {
							logOutputSince = now - (TextUtility.textToLong(ts) * 1000);
						} else {
							Calendar cal = ChronoUtility.ISO8601toCalendar(ts);
							// An ISO 8601 time is read as a calendar and then shifted back by the
							// raw offset of the JST zone.
							if(cal != null) logOutputSince = cal.getTimeInMillis() - TimeZone.getTimeZone("JST").getRawOffset();
						}
						arg = arg.substring(idx);
						arg = arg.trim();
						if(TextUtility.textIsValid(arg)) logOutputDir = arg;
					}
					// A log directory that starts with "../" or contains "/../" is dropped, and
					// logOutputDir goes back to null.
					if(logOutputDir != null &&
					(logOutputDir.startsWith("../") ||
					 logOutputDir.indexOf("/../") >= 0))
						logOutputDir = null;
				}
			}
		}
	}
	
	/**
	 * Produces log files for the folder when a log directory was configured. The directory is
	 * resolved inside the folder and must already exist; otherwise only a message is printed, and
	 * only when not quiet.
	 */
	private void createLogs() {
		if(logOutputDir == null)
			return;
		if(!EdbCMSConfigure.cms_quiet) {
			Calendar cal = Calendar.getInstance();
			cal.setTimeInMillis(logOutputSince);
			System.out.println("LogOutputDir: "+logOutputDir+" (Since: "+ChronoUtility.calendarToISO8601(cal, true)+" UTC)");
		}
		File logDir = new File(new File(EdbCMSConfigure.cms_path, dir), logOutputDir);
		if(logDir.isDirectory())
			EdbCMSConfigure.cmsLog.createLogFiles("/DAV/"+dir, logOutputSince, logDir);
		else if(!EdbCMSConfigure.cms_quiet)
			System.out.println("	ERROR: "+logOutputDir+" is not exist or directory.");
	}

	/**
	 * Reads a special user file in this folder and returns null when it is missing or unreadable.
	 * Only lines like "S12345" or "S12345:comment" are used, giving EID 12345. The user must be a
	 * registered CMS user with a tuple and, for folder pages, must be allowed to read the parent.
	 */
	private CMSUser cms_page_get_extra_userlist(String name) {
		File p = makeAbsolutePath(dir+"/"+name);
		if(!p.exists()) {
			return null;
		}
		CMSUser ca = new CMSUser();
		String [] lines = EdbFile.loadStringArray(edb, p);
		if(lines == null) {
			return null;
		}
		for(String s : lines) {
			if(s.startsWith("S")) {
				int idx = s.indexOf(":");
				if(idx >= 0)
					s = s.substring(0, idx);
				EdbEID eid = new EdbEID(TextUtility.textToInteger(s.substring(1)));
				if(eid.isValid() && (CMSUser.hm_cms_users.containsKey(eid))) {
					EdbTuple u = edb.getTuple(eid);
					// Checking the parent means an extra list can never grant access wider than
					// what the enclosing folder allows.
					if(u != null && (parent == null || parent.cms_page_isReadable(eid)))
						ca.add(eid);
				}
			}
		}
		return ca;
	}
	
	/**
	 * One login name with the comment that records where the entry came from; the comment is
	 * written to the LDAP result file.
	 */
	static class LDAPUser {
		String uid;
		String comment;
		LDAPUser(String u, String c) {
			uid = u;
			comment = c;
		}
	}

	/**
	 * Resolves a "year-listingid" name, e.g. "2020-A01", to the takers listed in the file
	 * listingid.utlf under listdir. An invalid directory, a name without exactly one hyphen, or a
	 * read error gives an empty map.
	 */
	private Map<CMSUser.UID, LDAPUser> cms_page_get_ldap_takerlist (String listdir, String name, String comment0) {
		Map<CMSUser.UID, LDAPUser> l_user = new LinkedHashMap<CMSUser.UID, LDAPUser>();
		if(!TextUtility.textIsValid(listdir)) {
			if(!EdbCMSConfigure.cms_quiet)
				System.err.println("Subject/Timetable taker listing directroy is not defined!");
			return l_user;
		}
		String [] ss = name.split("-");
		if(ss == null || ss.length != 2) {
			if(!EdbCMSConfigure.cms_quiet)
				System.err.println("Subject/Timetable ID ("+name+") is not valid!");
			return l_user;
		}
		String year = TextUtility.textToOneWord(ss[0]);
		String listingid = TextUtility.textToOneWord(ss[1]);
		try {
			UTLF u = new UTLF(new File(new File(listdir), listingid+".utlf"));
			if(u == null) {
				if(!EdbCMSConfigure.cms_quiet)
					System.err.println("Subject/Timetable listing file ("+name+") is not found!");
				return l_user;
			}
			UDict dict = u.getContentDict();
			if(dict == null) {
				if(!EdbCMSConfigure.cms_quiet)
					System.err.println("Subject/Timetable listing file ("+name+") is not valid!");
				return l_user;
			}
			for(String k : dict.getKeySet()) {
				// A year of "*" accepts every key in the dictionary; any other value keeps only
				// the matching key.
				if(!"*".equals(year) && !k.equals(year))
					continue;
				for(UReference taker : dict.getNodeObjectList(UReference.class, k)) {
					if(!taker.isUTLFId())
						continue;
					UTLFId utlfId = taker.toUTLFId();
					if(utlfId == null) {
						continue;
					} else if("SA.jim.tokushima-u.ac.jp".equals(utlfId.getSystemId())) {
						// Only references from one fixed system id are used. The SID value is cut
						// to its first 9 characters and prefixed with "c", e.g. SID=1234567890
						// becomes "c123456789".
						String un = utlfId.getLocalId("SID=(.*)", 1);
						if(!TextUtility.textIsValid(un))
							continue;
						String uid = un;
						if(uid.length() > 9) {
							uid = uid.substring(0, 9);
						}
						uid = "c"+uid;
						String comment = un+":"+k+"-"+listingid+":"+comment0;
						LDAPUser ldapuser = new LDAPUser(uid, comment);
						l_user.put(new CMSUser.UID(ldapuser.uid), ldapuser);
					}
				}
			}
		} catch (UTLFException | IOException ex) {
			if(!EdbCMSConfigure.cms_quiet)
				System.err.println(ex);
		}
		return l_user;
	}
	
	/**
	 * Reads the folder's LDAP list file and returns null when it is missing or unreadable. Lines
	 * look like "tag:arg:comment", where the tag is uid, subject or timetable; other tags and
	 * lines without a colon are ignored. A LinkedHashMap keeps first-seen order, and a later
	 * duplicate UID replaces the earlier entry's value.
	 */
	private Map<CMSUser.UID, LDAPUser> cms_page_get_ldap_userlist(String name) {
		File p = makeAbsolutePath(dir+"/"+name);
		if(!p.exists()) {
			return null;
		}
		Map<CMSUser.UID, LDAPUser> l_user = new LinkedHashMap<CMSUser.UID, LDAPUser>();
		String [] lines = EdbFile.loadStringArray(edb, p);
		if(lines == null) {
			return null;
		}
		for(String s : lines) {
			String [] ss = s.split(":");
			if(ss.length >= 2) {
				String tag = ss[0];
				String arg = ss[1];
				String comment = "";
				// The remaining fields are joined back with colons, e.g. "uid:abc:note:x" gives
				// the comment "note:x".
				for(int i = 2; i < ss.length; i++) {
					if(TextUtility.textIsValid(comment))
						comment += ":";
					comment += ss[i];
				}
				if("uid".equals(tag)) {
					String user = arg;
					if(TextUtility.textIsValid(user)) {
						l_user.put(new CMSUser.UID(user), new LDAPUser(user, comment));
					}
				} else if("subject".equals(tag)) {
					Map<CMSUser.UID, LDAPUser> l_takers = cms_page_get_ldap_takerlist(EdbCMSConfigure.cms_subject_taker_dir, arg, comment);
					if(l_takers != null)
						for(LDAPUser u : l_takers.values())
							l_user.put(new CMSUser.UID(u.uid), u);
				} else if("timetable".equals(tag)) {
					Map<CMSUser.UID, LDAPUser> l_takers = cms_page_get_ldap_takerlist(EdbCMSConfigure.cms_timetable_taker_dir, arg, comment);
					if(l_takers != null)
						for(LDAPUser u : l_takers.values())
							l_user.put(new CMSUser.UID(u.uid), u);
				}
			}
		}
		// The keys are copied to an array first, so expanded UIDs can be added while looping; a
		// UID that is already present is not replaced.
		for(CMSUser.UID uid : l_user.keySet().toArray(new CMSUser.UID[0])) {
			for(CMSUser.UID u : CMSUser.getExpand(uid)) {
				if(l_user.containsKey(u))
					continue;
				l_user.put(u, new LDAPUser(u.get(), "Expanded:"+uid.get()));
			}
		}
		// An empty list gets a placeholder user, so the Require lines written from it are never
		// empty.
		if(l_user.size() == 0)
			l_user.put(new CMSUser.UID("NoBodyCanRead"), new LDAPUser("NoBodyCanRead", "NoBodyCanRead"));
		return l_user;
	}

	/**
	 * Prints progress (masked with asterisks for member folders), loads the extra reader and
	 * writer lists, and writes or removes the folder's basic-auth and LDAP access files. It
	 * returns the ACL file name for cms_page_make_acl, which may be changed from the argument when
	 * extra lists exist.
	 */
	private String cms_page_config_acl(String aclname) {
		if(!EdbCMSConfigure.cms_quiet && TextUtility.textIsValid(dir)) {
			System.out.print("Configuring ");
			if((accmode & CMSPage.CMS_ACCESS_Member) != 0) {
				int len = dir.length();
				for(int i = 0; i < len; i++) {
					System.out.print("*");
				}
			} else {
				System.out.print(dir);
			}
			if(noindex)
				System.out.print(" (no index)");
			System.out.flush();
		}
		
		// An extra reader or writer file makes the folder need its own ACL even if the caller
		// passed none, so HT_S_ACCESS_DELETABLE is chosen.
		CMSUser cu_user = cms_page_get_extra_userlist(CMS.CMS_SPECIAL_FILE_READER);
		if(cu_user != null) {
			if(!EdbCMSConfigure.cms_quiet)
				System.out.print(" (@reader)");
			cu_extra_reader = cu_user;
			if(!TextUtility.textIsValid (aclname))
				aclname = CMS.HT_S_ACCESS_DELETABLE;
		}

		cu_user = cms_page_get_extra_userlist(CMS.CMS_SPECIAL_FILE_WRITER);
		if(cu_user != null) {
			if(!EdbCMSConfigure.cms_quiet)
				System.out.print(" (@writer)");
			cu_extra_writer = cu_user;
			if(!TextUtility.textIsValid (aclname))
				aclname = CMS.HT_S_ACCESS_DELETABLE;
		}
		
		boolean basic_auth = false;
		Map<CMSUser.UID, LDAPUser> l_ldap_user = null;
		// Password files and LDAP lists only apply to folders that are otherwise readable without
		// an EDB login.
		if(IsAnonymousUserReadable(accmode)) {
			File pw = makeAbsolutePath(dir+"/"+CMS.HT_PASSWD);
			if(pw.exists())
				basic_auth = true;

			l_ldap_user = cms_page_get_ldap_userlist(CMS.CMS_SPECIAL_FILE_LDAP);
			if(l_ldap_user != null) {
				if(!EdbCMSConfigure.cms_quiet)
					System.out.print(" (@ldap)");
			}
		}
		
		if(!EdbCMSConfigure.cms_quiet) {
			System.out.println();
			System.out.flush();
		}
		
		// With a password file, all three access files require a valid user from that password
		// file, one path under cms_path and two under cms_ldap_path, and the BasicAuth bit is set
		// for later text.
		if(basic_auth) {
			String aclPath = dir+"/"+CMS.HT_ACCESS_DELETABLE;
			File tempfile = createTempFile(CMS.HT_ACCESS_DELETABLE);
			EdbDoc aclDoc = createDocForAbsolute("PLAIN", tempfile);
			if(aclDoc != null) {
				aclDoc.puts("AuthType	Basic\n");
				aclDoc.puts("AuthName	\"EDB/CMS/DAV/"+dir+"\"\n");
				aclDoc.puts("AuthUserFile	\""+EdbCMSConfigure.cms_path+"/"+dir+"/"+CMS.HT_PASSWD+"\"\n");
				aclDoc.puts("Require	valid-user\n");
				aclDoc.puts("Satisfy	all\n");
				aclDoc.getWriter().close();
				file_update(tempfile, aclPath);
				accmode |= CMSPage.CMS_ACCESS_BasicAuth;
			}
			aclPath = dir+"/"+CMS.HT_LDAP_ACCESS_DELETABLE;
			tempfile = createTempFile(CMS.HT_LDAP_ACCESS_DELETABLE);
			aclDoc = createDocForAbsolute("PLAIN", tempfile);
			if(aclDoc != null) {
				aclDoc.puts("AuthType	Basic\n");
				aclDoc.puts("AuthBasicProvider	file\n");
				aclDoc.puts("AuthName	\"EDB/CMS/DAV/"+dir+"\"\n");
				aclDoc.puts("AuthUserFile	\""+EdbCMSConfigure.cms_ldap_path+"/"+dir+"/"+CMS.HT_PASSWD+"\"\n");
				aclDoc.puts("Require	valid-user\n");
				aclDoc.puts("Satisfy	all\n");
				aclDoc.getWriter().close();
				file_update(tempfile, aclPath);
				accmode |= CMSPage.CMS_ACCESS_BasicAuth;
			}
			aclPath = dir+"/"+CMS.HT_LDAP_S_ACCESS_DELETABLE;
			tempfile = createTempFile(CMS.HT_LDAP_S_ACCESS_DELETABLE);
			aclDoc = createDocForAbsolute("PLAIN", tempfile);
			if(aclDoc != null) {
				aclDoc.puts("AuthType	Basic\n");
				aclDoc.puts("AuthBasicProvider	file\n");
				aclDoc.puts("AuthName	\"EDB/CMS/DAV/"+dir+"\"\n");
				aclDoc.puts("AuthUserFile	\""+EdbCMSConfigure.cms_ldap_path+"/"+dir+"/"+CMS.HT_PASSWD+"\"\n");
				aclDoc.puts("Require	valid-user\n");
				aclDoc.puts("Satisfy	all\n");
				aclDoc.getWriter().close();
				file_update(tempfile, aclPath);
				accmode |= CMSPage.CMS_ACCESS_BasicAuth;
			}
		} else {
			// Without a password file but with an LDAP list, every listed user is required by
			// name, the two LDAP access files require each user as an LDAP user, and the list with
			// comments is saved as the result file.
			if(l_ldap_user != null) {
				String aclPath = dir+"/"+CMS.HT_ACCESS_DELETABLE;
				File tempfile = createTempFile(CMS.HT_ACCESS_DELETABLE);
				EdbDoc aclDoc = createDocForAbsolute("PLAIN", tempfile);
				if(aclDoc != null) {
					aclDoc.puts("AuthType	Basic\n");
					aclDoc.puts("AuthName	\"CMS-LDAP-OTP\"\n");
					aclDoc.puts("AuthUserFile	\"/WWW/cms/passwd/ldap-otp-passwd\"\n");
					for(LDAPUser u: l_ldap_user.values())
						aclDoc.puts("Require	user "+u.uid+"-otp\n");
					aclDoc.puts("Satisfy	all\n");
					aclDoc.getWriter().close();
					file_update(tempfile, aclPath);
					accmode |= CMSPage.CMS_ACCESS_BasicAuth;
				}
				aclPath = dir+"/"+CMS.HT_LDAP_ACCESS_DELETABLE;
				tempfile = createTempFile(CMS.HT_LDAP_ACCESS_DELETABLE);
				aclDoc = createDocForAbsolute("PLAIN", tempfile);
				if(aclDoc != null) {
					for(LDAPUser u: l_ldap_user.values())
						aclDoc.puts("Require	ldap-user "+u.uid+"\n");
					aclDoc.getWriter().close();
					file_update(tempfile, aclPath);
				}
				aclPath = dir+"/"+CMS.HT_LDAP_S_ACCESS_DELETABLE;
				tempfile = createTempFile(CMS.HT_LDAP_S_ACCESS_DELETABLE);
				aclDoc = createDocForAbsolute("PLAIN", tempfile);
				if(aclDoc != null) {
					for(LDAPUser u: l_ldap_user.values())
						aclDoc.puts("Require	ldap-user "+u.uid+"\n");
					aclDoc.getWriter().close();
					file_update(tempfile, aclPath);
				}
				aclPath = dir+"/"+CMS.CMS_SPECIAL_FILE_LDAP_RESULT;
				tempfile = createTempFile(CMS.CMS_SPECIAL_FILE_LDAP_RESULT);
				aclDoc = createDocForAbsolute("PLAIN", tempfile);
				if(aclDoc != null) {
					for(LDAPUser u: l_ldap_user.values())
						aclDoc.puts(u.uid+":"+u.comment+"\n");
					aclDoc.getWriter().close();
					file_update(tempfile, aclPath);
				}
			} else {
				// With neither, stale access files from an earlier run are removed.
				cms_page_remove(dir+"/"+CMS.HT_ACCESS_DELETABLE);
				cms_page_remove(dir+"/"+CMS.HT_LDAP_ACCESS_DELETABLE);
				cms_page_remove(dir+"/"+CMS.CMS_SPECIAL_FILE_LDAP_RESULT);
				String aclPath = dir+"/"+CMS.HT_LDAP_S_ACCESS_DELETABLE;
				// A folder with the University bit and an ACL name still gets a valid-user rule in
				// the LDAP access file; otherwise that file is removed too.
				if(((accmode & CMSPage.CMS_ACCESS_University) != 0) && TextUtility.textIsValid(aclname)) {
					File tempfile = createTempFile(CMS.HT_LDAP_S_ACCESS_DELETABLE);
					EdbDoc aclDoc = createDocForAbsolute("PLAIN", tempfile);
					if(aclDoc != null) {
						aclDoc.puts("Require	valid-user\n");
						aclDoc.getWriter().close();
						file_update(tempfile, aclPath);
					}
				} else {
					cms_page_remove(aclPath);
				}
			}
		}
		return aclname;
	}
	
	/**
	 * Writes the folder's read/write ACL file and the matching "who can read / who can register"
	 * box into the current page document. It does nothing if the page is not open or the ACL file
	 * cannot be created.
	 */
	private void cms_page_make_acl(String aclname) {
		if(pageDoc == null)
			return;

		EdbDoc doc = getDoc();
		// Without an ACL name the folder inherits its parent's rules, so any old ACL files are
		// deleted and only an explanatory note is written.
		if(!TextUtility.textIsValid (aclname)) {
			cms_page_remove(dir+"/"+CMS.HT_S_ACCESS_DELETABLE);
			cms_page_remove(dir+"/"+CMS.HT_S_ACCESS);
			doc.puts("<div class=\"infoBox\">\n");
			doc.puts("<dl>\n");
			if((accmode & CMSPage.CMS_ACCESS_BasicAuth) != 0) {
				doc.puts("<dt style=\"font-size:80%;font-weight:bolder;\">◎ 「一般閲覧用」「学生閲覧用」サーバによるアクセスでは，このフォルダのアクセス制限は <a href=\"../\">上位フォルダ</a> の制限にパスワード認証を加えたものになります．\n");
				doc.puts("<dt style=\"font-size:80%;font-weight:bolder;\">◎ 「教職員閲覧・登録」サーバによるアクセスでは，このフォルダのアクセス制限は <a href=\"../\">上位フォルダ</a> と同じです．\n");
			} else {
				doc.puts("<dt style=\"font-size:80%;font-weight:bolder;\">◎ このフォルダのアクセス制限は <a href=\"../\">上位フォルダ</a> と同じです．\n");
			}
			doc.puts("</dl>\n");
			doc.puts("</div>\n");
			return;
		}
		
		String aclPath = dir+"/"+aclname;
		File tempfile = createTempFile(aclname);
		EdbDoc aclDoc = createDocForAbsolute("PLAIN", tempfile);
		if(aclDoc == null)
			return;
		
		doc.puts("<div class=\"infoBox\">\n");
		doc.puts("<dl>\n");

		doc.puts("<dt style=\"font-weight:bolder; font-size:80%;\">◎ このフォルダを閲覧できる人:\n");
		doc.puts("<dd style=\"font-weight:bolder; font-size:80%;\">⇒ \n");
		// Read methods are limited here, and all other methods are limited in the LimitExcept
		// block below.
		aclDoc.puts("<Limit GET PROPFIND OPTIONS>\n");
		// Without an explicit reader list, every access level requires a valid user in the file;
		// only the text shown differs. The checks run in order Member, User, BasicAuth,
		// University, so the most restrictive bit decides the wording.
		if(cu_reader == null) {
			if((accmode & CMSPage.CMS_ACCESS_Member) != 0) {
				doc.puts("<span style=\"font-weight:bolder\">EDBユーザ(限定された教職員)．</span>\n");
				aclDoc.puts("Require valid-user\n");
			} else if((accmode & CMSPage.CMS_ACCESS_User) != 0) {
				doc.puts("<span style=\"font-weight:bolder\">EDBユーザ(全教職員)に限定．</span>\n");
				aclDoc.puts("Require valid-user\n");
			} else if((accmode & CMSPage.CMS_ACCESS_BasicAuth) != 0) {
				doc.puts("<span style=\"font-weight:bolder\">認証可能なユーザ(限定された学生)またはEDBユーザ(全教職員)．</span>\n");
				aclDoc.puts("Require valid-user\n");
			} else if((accmode & CMSPage.CMS_ACCESS_University) != 0) {
				doc.puts("<span style=\"font-weight:bolder\">学内のユーザ，認証可能なユーザ(全学生)またはEDBユーザ(全教職員)．</span>\n");
				aclDoc.puts("Require valid-user\n");
			} else {
				doc.puts("<span style=\"font-weight:bolder\">全てのインターネットユーザ．</span>\n");
				aclDoc.puts("Require valid-user\n");
			}
		} else {
			// The user names are emitted inside a script that shows them only over SSL; disabled
			// users are wrapped in parentheses and counted for the extra note.
			int users = 0;
			int noaccuser = 0;
			JavaScript_begin(doc);
			doc.puts("if(isSSL) {\n");
			// Every registered CMS user is tested, so the file gets one group rule per allowed
			// user, in the map's iteration order.
			for(EdbEID e : CMSUser.hm_cms_users.keySet()) {
				CMSUser.Credential cu = CMSUser.hm_cms_users.get(e);
				if(cms_page_isReadable(cu.eid)) {
					aclDoc.puts("Require group S"+cu.eid+"\n");
					if(cu.isEnabled()) {
						doc.puts("	edb_print_user("+cu.eid+",'"+toJavaScriptString(toHTMLText(cu.getLifeName()))+"');\n");
					} else {
						doc.puts("	edb_print_user("+cu.eid+",'("+toJavaScriptString(toHTMLText(cu.getLifeName()))+")');\n");
						++noaccuser;
					}
					++users;
				}
			}
			if(users == 0) {
				doc.puts("	doc.writeln('<span style=\"font-weight:bolder\">なし．</span>');\n");
			} else {
				doc.puts("	doc.writeln('( "+users+"人 )');\n");
				if(noaccuser > 0) {
					doc.puts("	doc.writeln('(括弧つき『<input type=\"button\" value=\"(□□ □□)\" class=button2>』は認証情報が未登録のユーザを示しています．)');\n");
				}
			}
			doc.puts("}\n");
			JavaScript_end(doc);
		}
		aclDoc.puts("</Limit>\n");
		JavaScript_begin(doc);
		doc.puts("if(isSSL) {\n");
		doc.puts("	doc.write('<dt style=\"font-weight:bolder; font-size:80%;\">◎ このフォルダにコンテンツを登録できる人:');\n");
		doc.puts("	doc.write('<dd style=\"font-weight:bolder; font-size:80%;\">⇒ ');\n");
		// Write rules follow the same pattern, using cms_page_isWritable and "Require valid-user"
		// when there is no writer list.
		aclDoc.puts("<LimitExcept GET PROPFIND OPTIONS>\n");
		if(cu_writer == null) {
			doc.puts("	doc.writeln('<span style=\"font-weight:bolder\">EDB Users Only</span>');\n");
			aclDoc.puts("Require valid-user\n");
		} else {
			int users = 0;
			int noaccuser = 0;
			for(EdbEID e : CMSUser.hm_cms_users.keySet()) {
				CMSUser.Credential cu = CMSUser.hm_cms_users.get(e);
				if(cms_page_isWritable(cu.eid)) {
					aclDoc.puts("Require group S"+cu.eid+"\n");
					if(cu.isEnabled()) {
						doc.puts("	edb_print_user("+cu.eid+",'"+toJavaScriptString(toHTMLText(cu.getLifeName()))+"');\n");
					} else {
						doc.puts("	edb_print_user("+cu.eid+",'("+toJavaScriptString(toHTMLText(cu.getLifeName()))+")');\n");
						++noaccuser;
					}
					++users;
				}
			}
			if(users == 0) {
				doc.puts("	doc.writeln('<span style=\"font-weight:bolder\">なし．</span>');\n");
			} else {
				doc.puts("	doc.writeln('( "+users+"人 )');\n");
				if(noaccuser > 0) {
					doc.puts("	doc.writeln('(括弧つき『<input type=\"button\" value=\"(□□ □□)\" class=button2>』は認証情報が未登録のユーザを示しています．)');\n");
				}
			}
		}
		aclDoc.puts("</LimitExcept>\n");
		doc.puts("}\n");
		JavaScript_end(doc);

		doc.puts("</dl>\n");
		doc.puts("</div>\n");

		// The ACL file is moved into place only after both blocks are written.
		aclDoc.getWriter().close();
		file_update(tempfile, aclPath);
	}

	/**
	 * Callback that scans an entity's data for a reference to eid and sets status once a present
	 * or future datum points to it. The return value is the negation of status, so it turns false
	 * after the first match.
	 */
	class TCD_LINKED extends EdbTuple.TCDCallbackListener<Object> {
		EdbEID eid = EdbEID.NULL;
		boolean status;
		TCD_LINKED(Object obj) {
			super(obj);
		}
		@Override
		public boolean callback(EdbDatum datum) {
			if(datum == null)
				return !status;
			if(!datum.eid().equals(eid))
				return !status;
			if(datum.atPresent() || datum.atFuture())
				status = true;
			return !status;
		}
	}

	/**
	 * Decides whether entity e appears among related areas: it must exist, be available and belong
	 * to a regular table. Lectures need an entry year within the last five years, e.g. with the
	 * current year Y, an entry year of Y-6 is excluded and Y-5 is kept. Then it must be owned by,
	 * mapped to, or refer to this page's entity.
	 */
	private boolean cms_page_should_be_linked(EdbEID e) {
		EdbTuple tuple = edb.getTuple(e);
		if(tuple == null)
			return false;
		if(!tuple.getAvailable())
			return false;
		if(!tuple.getTable().isRegular())
			return false;
		if("lecture".equals(tuple.getXN())) {
			EdbDatum datum = tuple.getFirstAvailableDatum("@.entryyear");
			if(datum == null)
				return false;
			int year = datum.getInteger();
			if (year <= edb.getNow().get(ChronoField.YEAR)-6)
				return false;
		}
		if(tuple.owner().equals(page_eid))
			return true;
		if(tuple.mapto().equals(page_eid))
			return true;
		// The owner and mapping checks come first; only then are the data scanned with TCD_LINKED.
		TCD_LINKED tcdLinked = new TCD_LINKED(null);
		tcdLinked.eid = page_eid;
		tcdLinked.status = false;
		tuple.TCDCallback(tcdLinked);
		return tcdLinked.status;
	}
	
	/**
	 * Lists pages of entities in any regular table that refer to this page's entity, printing the
	 * section heading only before the first link. It returns whether any link was written.
	 */
	boolean cms_page_body_reference() {
		EdbDoc doc = getDoc();
		int num = 0;
		EdbCatalogue ca_tables = edb.getRegularTables();
		for(EdbEID teid : ca_tables.eidList()) {
			EdbTable table = edb.getTable(teid);
			EdbCatalogue ca = edb.egLook(table.getXN()+".{"+"REF"+"=\\E{"+page_eid+"}}");
			// All phantoms are requested before the second loop, so their captions can load ahead
			// of the per-entity checks.
			for(EdbEID e : ca.eidList())
				prepareTuple(e);
			for(EdbEID e : ca.eidList()) {
				if(!e.isValid())
					continue;
				if(!cms_page_should_be_linked(e))
					continue;
				CMSPage mpage = cms_page_make(e, CMS.MM_NONE);
				if(mpage == null)
					continue;
				if(!mpage.exists())
					continue;
				if(num == 0) {
					doc.print(EdbDoc.createHeading(2, "関連するコンテンツエリア"));
					doc.puts("<div class=\"contents\">\n");
				}
				doc.print(cms_page_linkTo(mpage, "subsubtitlebar", "button3"));
				++num;
			}
		}
		if(num > 0)
			doc.puts("</div>\n\n");
		return num != 0;
	}
	
	/**
	 * Callback that adds a link for each entity referred to by this page's tuple that has an
	 * existing page. The catalogue passed in records entities already listed, so it both prevents
	 * duplicates and tells when the heading is still needed.
	 */
	class BodyRel extends EdbTuple.TCDCallbackListener<EdbCatalogue> {
		BodyRel(EdbCatalogue ca) {
			super(ca);
		}
		@Override
		public boolean callback(EdbDatum datum) {
			EdbCatalogue ca = getContext();
			EdbDoc doc = getDoc();
			if(datum == null)
				return true;
			if(!datum.eidIsValid())
				return true;
			// The mapping target added by makeBody0 is already in the catalogue, so it is not
			// listed twice.
			if(ca.contains(datum.eid()))
				return true;
			CMSPage mpage = cms_page_make(datum.eid(), CMS.MM_NONE);
			if(mpage == null)
				return true;
			if(!mpage.exists())
				return true;
			if(ca.size() == 0) {
				doc.print(EdbDoc.createHeading(2, "関連するコンテンツエリア"));
				doc.puts("<div class=\"contents\">\n");
			}
			doc.print(cms_page_linkTo(mpage, "subsubtitlebar", "button3"));
			ca.add(mpage.tuple.eid());
			return true;
		}
	}

	/**
	 * Callback that only requests phantoms and captions for referenced entities; makeBody0 runs it
	 * before BodyRel so the data are loading when BodyRel needs them.
	 */
	class BodyRelPrepare extends EdbTuple.TCDCallbackListener<Object> {
		BodyRelPrepare() {
			super(null);
		}
		@Override
		public boolean callback(EdbDatum datum) {
			if(datum == null)
				return true;
			if(!datum.eidIsValid())
				return true;
			prepareTuple(datum.eid());
			return true;
		}
	}

	private static String notify_20140619 = ""
	+ "<div style=\"\n"
	+ "		display: block;\n"
	+ "		max-width: 700px;\n"
	+ "		_width: 700px;\n"
	+ "		min-height: 24px;\n"
	+ "		text-indent: 1em;\n"
	+ "		border-width: 8px;\n"
	+ "		border-style: solid;\n"
	+ "		margin-top: 4px;\n"
	+ "		margin-bottom: 4px;\n"
	+ "		margin-left: auto;\n"
	+ "		margin-right: auto;\n"
	+ "		padding: 4px;\n"
	+ "		padding-left: 55px;\n"
	+ "		background-repeat: no-repeat;\n"
	+ "		background-position: 5px center;\n"
	+ "		-webkit-border-radius: 15px;\n"
	+ "		-moz-border-radius: 15px;\n"
	+ "		border-radius: 15px;\n"
	+ "		background-color: #FFE6F3;\n"
	+ "		background-color: #FFFAF6;\n"
	+ "		background-image: url(/img/cautionIcon.png);\n"
	+ "		border-color: #FF0000;\n"
	+ "		color: purple;\n"
	+ "	\">\n"
	+ "		<span style=\"font-size:100%; font-weight:bold;\">《EDB/CMSからの重要なお知らせ》（August 30, 2015更新）<input type=\"button\" value=\"お知らせを見る\" onclick=\"document.getElementById('look-notify-20140619').style.display='block'; this.style.display='none';\" /></span>\n"
	+ "		<div id=\"look-notify-20140619\" style=\"font-size:90%; display:none\">\n"
	+ "		<p>ディスクトラブルにより一部のコンテンツが消失しました．\n"
	+ "		お手数をお掛けしますが，該当期間にコンテンツを更新された方はコンテンツの復旧をお願いします．\n"
	+ "		（トラブルの状況と現状の詳細は<a href=\"/@University/announce-20150827.html\" target=\"_blank\">こちら</a>）（August 30, 2015）</p>\n"
	+ "		<br />\n"
	+ "		<p>EDBサーバ群のルート証明書（第1世代）が失効しました．</p>\n"
	+ "		<p style=\"font-size:70%; color:black;\">EDBの運用する公開鍵基盤(<a href=\"http://info.portal.example/edb-manual/pki.html\" target=\"_blank\">EDB/PKI</a>)のルート証明書が2015年2月に失効しました．</p>\n"
	+ "		<p style=\"font-size:90%;\">EDBサーバ群に正常にアクセスするためには，新しいルート証明書（第2世代: \"<a href=\"http://info.portal.example/PKI/CA/root2nd.crt\">root2nd.crt</a>\" ）をダウンロードし，お使いのOSにインストールしてください．(February 8, 2015)\n"
	+ "		（⇒ <a href=\"http://info.portal.example/edb-manual/pki/root-install.html\" target=\"_blank\">インストール方法</a>）\n"
	+ "		</div>\n"
	+ "	</div>\n";

	private static String notify_20150220 = ""
	+ "<div style=\"\n"
	+ "		display: block;\n"
	+ "		max-width: 700px;\n"
	+ "		_width: 700px;\n"
	+ "		min-height: 24px;\n"
	+ "		text-indent: 1em;\n"
	+ "		border-width: 8px;\n"
	+ "		border-style: solid;\n"
	+ "		margin-top: 4px;\n"
	+ "		margin-bottom: 4px;\n"
	+ "		margin-left: auto;\n"
	+ "		margin-right: auto;\n"
	+ "		padding: 4px;\n"
	+ "		padding-left: 55px;\n"
	+ "		background-repeat: no-repeat;\n"
	+ "		background-position: 5px center;\n"
	+ "		-webkit-border-radius: 15px;\n"
	+ "		-moz-border-radius: 15px;\n"
	+ "		border-radius: 15px;\n"
	+ "		background-color: #FFE6F3;\n"
	+ "		background-color: #FFFAF6;\n"
	+ "		background-image: url(/img/cautionIcon.png);\n"
	+ "		border-color: #00FF00;\n"
	+ "		color: purple;\n"
	+ "	\">\n"
	+ "		<span style=\"font-size:100%; font-weight:bold;\">《EDB/CMSからのお知らせ》（サーバ機器更新完了）<input type=\"button\" value=\"お知らせを見る\" onclick=\"document.getElementById('look-notify-20150220').style.display='block'; this.style.display='none';\" /></span>\n"
	+ "		<div id=\"look-notify-20150220\" style=\"font-size:90%; display:none\">\n"
	+ "		<p>2015年3月のEDB/CMSのサーバ機器更新は完了しました．</p>\n"
	+ "		<p style=\"font-size:90%; color:black;\">旧サーバに登録されていたコンテンツは全て新しいサーバに移行しました．</p>"
	+ "		<p style=\"font-size:90%;\">旧サーバと同様の運用状態となったことを確認しましたが，お気づきの点があれば連絡して下さい．(March 20, 2015)</p>\n"
	+ "		</div>\n"
	+ "	</div>\n";

	/**
	 * Protected and empty here, so no notice is printed unless a subclass overrides these hooks.
	 */
	protected void printNotify_20140619() {
	}

	protected void printNotify_20150220() {
	}

	/**
	 * Overridable entry point used by makePage; configChildDirectory calls makeBody0 directly for
	 * folder pages.
	 */
	boolean makeBody() {
		return makeBody0();
	}

	/**
	 * Writes the whole page body across the head and foot files and returns false when there is no
	 * tuple or the foot file cannot be opened. The head gets the header, affiliation, title bar
	 * and index prefix; after switch_foot the foot gets the index postfix and, for entity-level
	 * pages, the related areas.
	 */
	private boolean makeBody0() {
		EdbDoc doc = getDoc();
		if(tuple == null)
			return false;
		begin(false);
		
		// davdir is needed here, so the body can only be made for pages whose DAV directory was
		// resolved.
		doc.puts("<div id=\"header\" style=\"background-color:"+davdir.getBGC()+"\">\n");
		doc.puts("<p>\n");
		doc.puts("<table border=\"0\" width=\"100%\">\n");
		doc.print(EdbDoc.createTableRow(EdbDoc.TextAlign.Top).add(
			EdbDoc.createCell(2, 1, EdbDoc.createImage(topdir+"img/cms.png", HTML.Attr.v_alt(CMS.EDB_CMS_NAME), HTML.Attr.v_width("64")), HTML.Attr.v_width("1")), 
			EdbDoc.createCell(createAffiliation(), HTML.Attr.v_class("affiliation"))
		));
		doc.print(EdbDoc.createCell(createTitleBar()).bgc(davdir.getBGC()).enclosedBy(EdbDoc.CT.TableRow, EdbDoc.TextAlign.Top));
		doc.puts("</table>\n");
		doc.puts("</p>\n");
		doc.puts("</div>\n\n");

		printNotify_20150220();

		printNotify_20140619();

		doc.print(EdbDoc.createHeading(2, "コンテンツエリア"));
		doc.puts("<div class=\"contents\">\n");
		cms_page_dirindex_prefix();

		// Everything after this point goes to the foot file; the ACL box and footer written later
		// by the caller also land there.
		if(!switch_foot())
			return false;
		doc = getDoc();

		cms_page_dirindex_postfix();
		doc.puts("</div>\n\n");

		// Only pages at depth 2 or less list related areas, so subfolders do not repeat their
		// entity's list.
		if(depth <= 2) {
			int num = 0;
			EdbCatalogue ca = new EdbCatalogue();
			if(tuple.mapto().isValid()) {
				CMSPage mpage = cms_page_make(tuple.mapto(), CMS.MM_NONE);
				if(mpage != null) {
					if(mpage.exists()) {
						if(ca.size() == 0) {
							doc.print(EdbDoc.createHeading(2, "関連するコンテンツエリア"));
							doc.puts("<div class=\"contents\">\n");
						}
						doc.print(cms_page_linkTo(mpage, "subsubtitlebar", "button3"));
						ca.add(mpage.tuple.eid());
					}
				}
			}
			// The preparing pass runs first so the captions and data are requested before BodyRel
			// builds links.
			tuple.TCDCallback(new BodyRelPrepare());
			tuple.TCDCallback(new BodyRel(ca));
			if(ca.size() > 0)
				doc.puts("</div>\n\n");
		}
		return true;
	}

	/**
	 * Always creates the three access folders; wr chooses which of them also get a writable
	 * subfolder, e.g. wr = 0x05 adds writable folders under the university and member folders.
	 */
	void cms_page_make_default_subdirs(int wr) {
		cms_page_makedir(dir+"/"+CMS.CMS_DIR_UNIVERSITY);
		cms_page_makedir(dir+"/"+CMS.CMS_DIR_USER);
		cms_page_makedir(dir+"/"+CMS.CMS_DIR_MEMBER);
		if((wr & CMS_ACCESS_University) != 0)
			cms_page_makedir(dir+"/"+CMS.CMS_DIR_UNIVERSITY+"/"+CMS.CMS_DIR_WRITABLE);
		if((wr & CMS_ACCESS_User) != 0)
			cms_page_makedir(dir+"/"+CMS.CMS_DIR_USER+"/"+CMS.CMS_DIR_WRITABLE);
		if((wr & CMS_ACCESS_Member) != 0)
			cms_page_makedir(dir+"/"+CMS.CMS_DIR_MEMBER+"/"+CMS.CMS_DIR_WRITABLE);
	}

	/**
	 * Reads the leading digits of a name up to the first dot, e.g. "12345.pdf" gives 12345 and
	 * "12345" gives 12345, while "12a.pdf" gives EdbEID.NULL because a non-digit appears before
	 * the dot.
	 */
	private static EdbEID cms_page_name_to_eid(String name) {
		int eid = 0;
		for(char c : name.toCharArray()) {
			if(c == '.')
				break;
			if(!TextUtility.textIsDigit(c))
				return EdbEID.NULL;
			eid = eid*10 + (c-'0');
		}
		return new EdbEID(eid);
	}

	/**
	 * Counter of subfolders seen with a given name extension, printed by cms_page_stat.
	 */
	static class DirectoryExtensionStat {
		String extension;
		AtomicInteger count;
		DirectoryExtensionStat(String e) {
			count = new AtomicInteger();
			extension = e;
		}
	}
	/**
	 * Synchronized map with a separate lock so that creating a new entry is checked twice and done
	 * once across worker threads.
	 */
	static Map<String, DirectoryExtensionStat> directoryExtensionStats = Collections.synchronizedMap(new HashMap<String, DirectoryExtensionStat>());
	static ReentrantLock lockDirectoryExtensionStat = new ReentrantLock();
	
	/**
	 * Walks this page's directory. Each subfolder is configured and generated depth-first as a
	 * child page, and its totals are added to cs; each visible file that is not special goes into
	 * the contents index. cur_eid is the entity that index entries are filed under when a name is
	 * not itself an EID.
	 */
	private void configChildDirectory(EdbEID cur_eid) {
		File aDir = makeAbsolutePath(dir);
		for(String dn : aDir.list()) {
			File aFile = new File(aDir, dn);
			String myname_ja = null;
			String myname_en = null;
			EdbEID my_eid = EdbEID.NULL;

			if(aFile.isDirectory()) {
				// The ".dav" folder is skipped in any letter case.
				if(dn.equalsIgnoreCase(".dav"))
					continue;
				boolean notchange = false;
				CMSPage cpage = cms_page_child_new(this, dn);
				if(cpage != null) {
					// Noindex from this folder's config applies only if the child did not already
					// inherit noindex.
					cpage.parent = this;
					if(!cpage.noindex)
						cpage.noindex = isNoindex(dn);
					if(!cpage.noindex) {
						// A dot suffix shorter than 12 characters counts as an extension, e.g.
						// "photos.bak" gives ".bak". Configured extensions make the child noindex;
						// other ASCII extensions with a letter after the dot are only counted.
						int idx = dn.lastIndexOf(".");
						if(idx > 0 && (dn.length() - idx) < 12) {
							String ext = dn.substring(idx);
							if(EdbCMSConfigure.s_noindex_directories.contains(ext)) {
								cpage.noindex = true;
							} else if(TextUtility.textIsAscii(ext) && ext.length() > 2 && TextUtility.textIsAlpha(ext.charAt(1))) {
								DirectoryExtensionStat des = directoryExtensionStats.get(ext);
								// Second lookup under the lock, so two threads that both missed
								// the entry still create it only once.
								if(des == null) {
									lockDirectoryExtensionStat.lock();
									des = directoryExtensionStats.get(ext);
									if(des == null) {
										des = new DirectoryExtensionStat(ext);
										directoryExtensionStats.put(ext, des);
									}
									lockDirectoryExtensionStat.unlock();
								}
								des.count.incrementAndGet();
							}
						}
					}
					// Special folder names add access bits. A member folder's readers become the
					// entity's members, narrowed to the intersection if readers were inherited.
					if(CMS.CMS_DIR_UNIVERSITY.equalsIgnoreCase(dn)) {
						cpage.accmode |= CMS_ACCESS_University;
					} else if(CMS.CMS_DIR_USER.equalsIgnoreCase(dn)) {
						cpage.accmode |= CMS_ACCESS_User;
					} else if(CMS.CMS_DIR_MEMBER.equalsIgnoreCase(dn)) {
						cpage.accmode |= CMS_ACCESS_Member;
						CMSUser cu = CMSUser.getMembers(cpage.tuple.eid());
						if(cpage.cu_reader == null)
							cpage.cu_reader = cu;
						else {
							CMSUser cu_new = new CMSUser();
							for(EdbEID e : cu) {
								if(cpage.cu_reader.contains(e))
									cu_new.add(e);
							}
							cpage.cu_reader = cu_new;
						}
					} else if(CMS.CMS_DIR_WRITABLE.equalsIgnoreCase(dn)) {
						// A writable folder inherits this page's readers as writers, or the
						// entity's members when there are none, and adds them to any inherited
						// writers.
						cpage.accmode |= CMSPage.CMS_ACCESS_Writable;
						CMSUser cu;
						if(cu_reader != null) {
							cu = new CMSUser(cu_reader);
						} else {
							cu = CMSUser.getMembers(cpage.tuple.eid());
						}
						if(cpage.cu_writer == null)
							cpage.cu_writer = cu;
						else
							cpage.cu_writer.addAll(cu);
					} else if((my_eid = cms_page_name_to_eid(dn)).isValid() && edb.getTuple(my_eid) != null) {
						// A folder named by an existing EID takes that entity's captions as
						// titles, with "[eid]" used for a missing language.
						EdbCaption cap = edb.getCaption(my_eid, CMS.CAPTION_MODE);
						myname_en = cap.getMainEnglish();
						myname_ja = cap.getMainJapanese();
						if(!TextUtility.textIsValid(myname_en)) myname_en = "[" + my_eid + "]";
						if(!TextUtility.textIsValid(myname_ja)) myname_ja = "[" + my_eid + "]";
						cpage.page_title_en = myname_en;
						cpage.page_title_ja = myname_ja;
						notchange = true;
					} else {
						// notchange is false only for the four special folders, which therefore
						// get HT_S_ACCESS_DELETABLE; other folders start with no ACL name and
						// inherit unless extra user files exist.
						my_eid = EdbEID.NULL;
						notchange = true;
					}

					// The folder time is saved before any file is written into it and restored at
					// the end of the iteration.
					cpage.lastmodified = makeAbsolutePath(cpage.dir).lastModified();
					cpage.readConfigFile();
					// Config must be read before the ACL step, because noindex affects the printed
					// progress.
					String aclname = cpage.cms_page_config_acl(notchange ? null : CMS.HT_S_ACCESS_DELETABLE);
					
					cpage.createLogs();

					// Grandchildren are built before this child page is opened, so their totals
					// are already in cpage.cs when its postfix counts its own files.
					cpage.configChildDirectory(my_eid.isValid() ? my_eid : cur_eid);

					// A child folder page is written in the order body, ACL box, footer, close;
					// unlike makePage, no DAV index is made for it.
					if(cpage.open()) {
						cpage.makeBody0();
						cpage.cms_page_make_acl(aclname);
						cpage.end(false);
						cpage.close();

						// Subtree totals are added only when the child page could be opened.
						cs.num += cpage.cs.num;
						cs.size += cpage.cs.size;

						if(!noindex) {
							// Folders whose names start with "." or "@" are not indexed, and only
							// folders named by an EID get an index entry here.
							if(!(dn.charAt(0) == '.' || dn.charAt(0) == '@')) {
								if(my_eid.isValid()) {
									CMSIndex.ContentsIndex ci = CMSIndex.cms_index_new(cpage, cpage.dir, my_eid, cpage.cs.num, cpage.cs.size, cpage.getTitle(true), cpage.getTitle(false));
									CMSIndex.cms_index_put_dir(ci);
								}
							}
						}
					}
					
					// Restores the folder's original modification time, which the generated files
					// changed.
					makeAbsolutePath(cpage.dir).setLastModified(cpage.lastmodified);
				}
			} else if(aFile.isFile()) {
				// Files are indexed only for indexed folders. A file named by an existing EID is
				// filed under that entity with its captions; other files are filed under cur_eid
				// with this page's titles.
				if(!noindex) {
					if(!(dn.charAt(0) == '.' || dn.charAt(0) == '@')) {
						if((my_eid = cms_page_name_to_eid(dn)).isValid() && edb.getTuple(my_eid) != null) {
							EdbCaption cap = edb.getCaption(my_eid, CMS.CAPTION_MODE);
							myname_en = cap.getMainEnglish();
							myname_ja = cap.getMainJapanese();
							if(!TextUtility.textIsValid(myname_en)) myname_en = "[" + my_eid + "]";
							if(!TextUtility.textIsValid(myname_ja)) myname_ja = "[" + my_eid + "]";
							CMSIndex.ContentsIndex ci = CMSIndex.cms_index_new(this, dir+"/"+dn, my_eid, 1, aFile.length(), myname_ja, myname_en);
							CMSIndex.cms_index_put_file(ci);
						} else {
							CMSIndex.ContentsIndex ci = CMSIndex.cms_index_new(this, dir+"/"+dn, cur_eid, 1, aFile.length(), getTitle(true), getTitle(false));
							CMSIndex.cms_index_put_file(ci);
						}
					}
				}
			}
		}
	}

	/**
	 * Builds a one-row table linking to another page in both languages, with a reference button
	 * for its EID, coloured with the target's DAV colour. Pages without a directory are shown as
	 * plain text, and a null target gives null.
	 */
	EdbDoc.Content cms_page_linkTo(CMSPage linkto, String classname, String button) {
		if(linkto == null)
			return null;
		EdbDoc.Container row = EdbDoc.createTableRow(EdbDoc.TextAlign.Left);
		EdbDoc.Container cell = EdbDoc.createCell(HTML.Attr.v_class(classname));
		if(linkto.tuple != null)
			cell.add(EdbDoc.createBlock("【"+linkto.tuple.getTable().getName()+"】", new HTML.Style("vertical-align", "text-top"), EdbDoc.TextSize.p70));
		if(linkto.exists())
			cell.add(cms_page_JavascriptLinkTo(linkto.getTitle(true), linkto.getDir(), null));
		else
			cell.add(new EdbDoc.Text(linkto.getTitle(true)));
		cell.addText(" / ");
		if(linkto.exists())
			cell.add(cms_page_JavascriptLinkTo(linkto.getTitle(false), linkto.getDir(), null));
		else
			cell.add(new EdbDoc.Text(linkto.getTitle(false)));
		row.add(cell, EdbDoc.createCell(HTML.createJavaScript("edb_ref_by_eid("+linkto.page_eid+",'"+button+"');"), HTML.Attr.v_width("1")));
		return row.enclosedBy(EdbDoc.CT.Table, HTML.Style.Border_none, HTML.Attr.Width_p100).bgc(linkto.davdir.getBGC2());
	}

	/**
	 * Fair lock that serializes page lookup and creation in cms_page_make0 across worker threads.
	 */
	static ReentrantLock lockPageMaker = new ReentrantLock(true);

	/**
	 * Thin wrapper over the database's worker pool; run is empty, so the thread itself does no
	 * work and each page is built by a pool task.
	 */
	static class PageMaker extends Thread {
		boolean terminate = false;
		PageMaker(int cap) {
			edb.setWorkers(cap);
			edb.setWorkerKeepAlive(true);
		}
		/**
		 * A call from inside a worker queues the task, and a call from any other thread starts a
		 * worker.
		 */
		void add(CMSPage p) {
			if(edb.currentThreadIsWorker())
				edb.offerTask(p::makePage, 0);
			else
				edb.startWorker(p::makePage, 0);
		}
		@Override
		public void run() {
		}
		void waitMakers() {
			edb.waitForWorkers();
		}
	}
	private static PageMaker pageMaker = null;

	/**
	 * Creates the 32-worker pool once; it must run before cms_page_make0 dispatches in parallel
	 * mode, because pageMaker is used there without a null check.
	 */
	static void startPageMaker() {
		if(pageMaker == null) {
			pageMaker = new PageMaker(32);
			pageMaker.start();
		}
	}

	static void waitPageMaker() {
		if(pageMaker != null)
			pageMaker.waitMakers();
	}
	
	/**
	 * Retries the join until it completes without interruption; since run is empty, the join
	 * returns as soon as the thread has finished starting.
	 */
	static void endPageMaker() {
		while(pageMaker != null) {
			try {
				pageMaker.terminate = true;
				pageMaker.join();
				pageMaker = null;
			} catch(InterruptedException ex) {
			}
		}
	}

	/**
	 * Returns the page for an EID, building it only when mm is CMS.MM_FORCE and it is not already
	 * being made or made. The first check runs without the lock, so repeated lookups do not wait;
	 * cms_page_make0 checks again under the lock.
	 */
	static CMSPage cms_page_make(EdbEID eid, int mm) {
		CMSPage page = hm_cms_pages.get(eid);
		if(page != null) {
			boolean forcemake = (mm == CMS.MM_FORCE);
			if(page.isMaking() || page.isMade())
				return page;
			if(!forcemake)
				return page;
		}
		// The caption is fetched before taking the lock, so that lookup does not run while other
		// threads wait on lockPageMaker.
		edb.getCaption(eid, CMS.CAPTION_MODE);
		lockPageMaker.lock();
		page = cms_page_make0(eid, mm);
		lockPageMaker.unlock();
		return page;
	}
	
	/**
	 * Shared registry holding one page per EID; entries are added under lockPageMaker and read
	 * without it.
	 */
	static Map<EdbEID, CMSPage> hm_cms_pages = Collections.synchronizedMap(new HashMap<EdbEID, CMSPage>());
	
	/**
	 * Script wrappers that put the script body inside an HTML comment.
	 */
	static final String JavaScript_BEGIN = "<script language=\"JavaScript\" type=\"text/javascript\"><!--\n";
	static final String JavaScript_END = "// --></script>\n";
	
	/**
	 * Must be called with lockPageMaker held. It reuses a registered page, or creates one of the
	 * right subclass for the tuple's kind and registers it, refreshes its captions and, when
	 * forcing an existing page, starts building it. It returns null when the EID has no tuple.
	 */
	private static CMSPage cms_page_make0(EdbEID eid, int mm) {
		boolean forcemake = (mm == CMS.MM_FORCE);
		CMSPage page = hm_cms_pages.get(eid);

		if(page != null) {
			if(page.isMaking())
				return page;
			if(page.isMade())
				return page;
			if(!forcemake)
				return page;
			// A registered page whose directory is missing gets it created here when forcing.
			page.cms_page_renew(forcemake);
		} else {
			EdbTuple tuple = edb.getTuple(eid);
			if(tuple == null) return null;
			
			// Persons, organizations and syllabi get their own subclasses; every other entity uses
			// the generic template.
			if(tuple.isPerson()) {
				page = new CMSPerson(tuple, forcemake);
			} else if(tuple.isOrganization()) {
				page = new CMSOrganization(tuple, forcemake);
			} else if("syllabus".equals(tuple.getXN())) {
				page = new CMSSyllabus(tuple, forcemake);
			} else {
				page = new CMSPage(tuple_pages_template, tuple, forcemake);
			}
			// The page is registered before captions and generation, so recursive calls for the
			// same EID find it.
			hm_cms_pages.put(eid, page);
			if(page == null)
				return null;
		}

		page.makeCaption();
		
		// Status is set to MAKING before dispatch, so concurrent or recursive calls return this
		// page at once instead of starting it again.
		if(page.exists() && forcemake) {
			page.status = PAGE_STATUS_MAKING;
			if(EdbCMSConfigure.parallelize) {
				pageMaker.add(page);
			} else {
				page.makePage();
			}
		}
		
		return page;
	}
	
	/**
	 * Generates one entity page and its whole folder tree. The order matters: config and ACL setup
	 * first, then default folders, logs and all child folders, then this page's head and foot, ACL
	 * box and footer, and last the DAV index, which reads the finished files.
	 */
	public void makePage() {
		lastmodified = makeAbsolutePath(dir).lastModified();
		readConfigFile();
		
		// Writers and observers come from the entity's authorization data and replace any earlier
		// lists, before the ACL step reads them.
		cu_writer = CMSUser.cms_user_get_authorized(tuple.eid());
		cu_observer = CMSUser.getObservers(tuple.eid());
		String aclname = cms_page_config_acl(CMS.HT_S_ACCESS);
		
		// Default folders are made when configured, or when the tuple changed within the last
		// 2,592,000 seconds (30 days), comparing the current epoch second with its modification
		// time.
		if(EdbCMSConfigure.cms_make_subdirectories || (tuple != null && edb.getNow().atZone(ZoneId.systemDefault()).toEpochSecond() - tuple.getMTime() < 60*60*24*30)) {
			cms_page_make_default_subdirs(default_subdirs);
		}

		createLogs();

		// Child folders are processed before this page is opened, so cs already holds their totals
		// when the postfix is written.
		configChildDirectory(page_eid);

		if(open()) {
			makeBody();
			cms_page_make_acl(aclname);
			end(false);
			close();
			cms_page_make_dav_index();
		}
		
		// The directory time recorded at the start is put back after all generated files are
		// written.
		makeAbsolutePath(dir).setLastModified(lastmodified);
	}

	/**
	 * Takes both titles from the tuple's caption, using "[eid]" for a missing language, e.g.
	 * "[123]".
	 */
	void makeCaption() {
		EdbCaption cap = tuple.getCaption(CMS.CAPTION_MODE);
		page_title_en = cap.getMainEnglish();
		page_title_ja = cap.getMainJapanese();
		if(!TextUtility.textIsValid(page_title_ja)) page_title_ja = "[" + tuple.eid() + "]";
		if(!TextUtility.textIsValid(page_title_en)) page_title_en = "[" + tuple.eid() + "]";
	}

	/**
	 * Scans the two-level CMS tree: each visible top-level directory is a table folder, and each
	 * second-level name such as "S123" or "123" is an entity folder that gets a forced page build.
	 * Directory names are listed before any page is made, so folders created during generation are
	 * not picked up.
	 */
	static void cms_page_scan_dir() {
		File aDir0 = EdbCMSConfigure.cms_path;
		List<String> l_dirs1 = new ArrayList<String>();
		for(String dn1 : aDir0.list()) {
			if(dn1.length() == 0) continue;
			if(dn1.charAt(0) == '.') continue;
			File aDir1 = new File(aDir0, dn1);
			if(!aDir1.isDirectory()) continue;
			l_dirs1.add(dn1);
		}
		// Captions are requested for all entities of one table folder before any of their pages
		// are built, but only when not quiet and not yet registered.
		for(String dn1 : l_dirs1) { /* upper directory */
			File aDir1 = new File(aDir0, dn1);
			List<String> l_dirs2 = new ArrayList<String>();
			for(String dn2 : aDir1.list()) {
				if(dn2.length() == 0) continue;
				if(dn2.charAt(0) == '.') continue;
				File aDir2 = new File(aDir1, dn2);
				if(!aDir2.isDirectory()) continue;
				l_dirs2.add(dn2);
			}
			for(String dn2 : l_dirs2) {
				// A leading "S" is dropped before parsing, so "S123" and "123" both give EID 123;
				// names that do not give a valid EID are skipped.
				EdbEID eid = new EdbEID((dn2.charAt(0) == 'S') ? TextUtility.textToInteger(dn2.substring(1)) : TextUtility.textToInteger(dn2));
				if(!eid.isValid()) continue;
				if(!EdbCMSConfigure.cms_quiet && !hm_cms_pages.containsKey(eid))
					prepareTuple(eid);
			}
			// Forced builds are done in directory order; a null result is reported as a warning
			// and the scan goes on.
			for(String dn2 : l_dirs2) {
				EdbEID eid = new EdbEID((dn2.charAt(0) == 'S') ? TextUtility.textToInteger(dn2.substring(1)) : TextUtility.textToInteger(dn2));
				if(!eid.isValid()) continue;
				String name = dn1+"/"+dn2;
				if(!EdbCMSConfigure.cms_quiet && !hm_cms_pages.containsKey(eid))
					System.err.println("Scanning " + name);
				if(cms_page_make(eid, CMS.MM_FORCE) == null)
					System.err.println("WARNING: cannot make page (" + name + ").");
			}
		}
	}
	
	static void JavaScript_begin(EdbDoc doc) {
		doc.puts(JavaScript_BEGIN);
	}
	
	static void JavaScript_end(EdbDoc doc) {
		doc.puts(JavaScript_END);
	}
	
	/**
	 * Requests the entity's phantom with a listener that loads its caption once the phantom
	 * arrives with a valid EID.
	 */
	static void prepareTuple(EdbEID e) {
		edb.getPhantom(e, new EdbPhantomListener() {
			@Override
			public void phantomLoaded(EdbPhantom phantom) {
				if(phantom.eidIsValid())
					edb.getCaption(phantom, CMS.CAPTION_MODE);
			}
		});
	}

}
