/*
 * Builds the pages of a content site from two EDB connections. It reads command-line options and a
 * line-based configuration file into static fields, then rebuilds the page of one entry or, with
 * -makeall, the whole site. The static fields are settings shared with the page-building classes,
 * so the order of steps in main matters: cms_initialize creates the catalogues that cms_configure
 * fills, and both run before any page is made. A full build opens the top page and drives CMSPage
 * to make the entry pages and scan directories. It then adds person and organization indexes in
 * both languages and one index per configured dav directory. Optional switches also write the
 * shared JavaScript and stylesheet files into the content path.
 */
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.util.HashSet;
import java.util.Set;
import java.util.Vector;

import jp.ac.tokushima_u.db.common.IOUtility;
import jp.ac.tokushima_u.db.common.TextProgress;
import jp.ac.tokushima_u.db.common.TextUtility;
import jp.ac.tokushima_u.edb.EDB;
import jp.ac.tokushima_u.edb.EdbCaption;
import jp.ac.tokushima_u.edb.EdbCatalogue;
import jp.ac.tokushima_u.edb.EdbDoc;
import jp.ac.tokushima_u.edb.EdbEID;
import jp.ac.tokushima_u.edb.EdbFile;
import jp.ac.tokushima_u.edb.EdbTable;
import jp.ac.tokushima_u.edb.doc.HTML;

/**
 * Every member is static, so the class holds process-wide state that the page-building classes
 * read directly rather than through an instance.
 */
public class EdbCMSConfigure {
    /**
     * Printed by -version through Double.toString, so 1.00 appears as "1.0".
     */
    private static final double EdbCMSConfigure_VERSION = 1.00;
    private static String usage[] = new String[]{
	"Usage: EdbCMSConfigure -conf <config-file> [-makeall] [-makesubdirs] [-stylesheet] [-javascript] [-quiet] EID",
	"Usage: EdbCMSConfigure -help",
	"Usage: EdbCMSConfigure -version"
    };
    /**
     * Prints every usage line to standard error and ends the process with the given status: -help
     * passes 0 and a missing -conf passes 1.
     */
    private static void usage_and_exit(int st) {
	for(String s : usage) {
	    System.err.println(s);
	}
	System.exit(st);
    }

    /**
     * Connection bound to the "public" store in main and handed to CMSPage.edb; the person and
     * user lookups use the separate CMSUser.edb connection.
     */
    static EDB edb = null;
    /**
     * Set by -makeall. It selects prefetching in cms_initialize and forced remaking of the top
     * organization entry, and edb_make_cms resets it to false before the directory scan.
     */
    static boolean cms_makeall = false;
    static boolean cms_quiet = false;
    static boolean cms_make_subdirectories = false;
    /**
     * Switched on only for the full -makeall build, just before the page makers start.
     */
    static boolean parallelize = false;
    static boolean cms_make_javascript = false;
    static boolean cms_make_stylesheet = false;
    /**
     * Default root for every generated file; a content_path line replaces it, and main stops if it
     * is not an existing directory.
     */
    static File cms_path = new File(CMS.WWW_PATH);
    /**
     * Computed from the default cms_path when the class loads, and again by a content_path line.
     */
    static File cms_temporary_path = new File(cms_path,".temp");
    static String cms_ldap_path = CMS.WWW_LDAP_PATH;
    static String cms_idx_path = CMS.WWW_PATH;
    /**
     * Replaced by a lock_file line in the configuration.
     */
    static String cms_lock_file = ".lock";
    /**
     * Passed with cms_uid_union and cms_aitusers to CMSUser.cms_user_initialize, after the
     * configuration has had a chance to override all three.
     */
    static String cms_user_file = CMS.CMS_USER_FILE;
    static String cms_uid_union = null;
    static String cms_aitusers = null;
    static String cms_subject_taker_dir = null;
    static String cms_timetable_taker_dir = null;
    static String cms_howto_url = null;
    static String cms_search_url = null;
    /**
     * The six colours below keep these defaults unless the matching *_bgc line in the
     * configuration replaces them.
     */
    static String cms_http_bgc = "#ffffff";
    static String cms_https_bgc = "#ffc0c0";
    static String cms_dav_bgc = "#ffc0c0";
    static String cms_http_body_bgc = "#ffffff";
    static String cms_https_body_bgc = "#ffc0c0";
    static String cms_dav_body_bgc = "#ffc0c0";
    /**
     * Both catalogues stay null until cms_initialize creates them, so omit_eid and
     * prefer_listing_top_eid lines are only valid after that call.
     */
    static EdbCatalogue ca_cms_omit_eid = null;
    static EdbCatalogue ca_cms_prefer_listing_top_eid = null;
    /**
     * Holds dav_directory entries from the configuration, which have index set to true, and
     * entries added on demand by cms_dav_dir_lookup, which have index set to false.
     */
    static Vector<CMS.DavDir> l_cms_dav_dirs = new Vector<CMS.DavDir>();
    /**
     * Filled by noindex_extension lines in the configuration.
     */
    static Set<String> s_noindex_directories = new HashSet<String>();
    private static EdbTable cms_table_organization = null;
    private static EdbTable cms_table_person = null;

    // 親頁
    static CMSPage top_page_template = new CMSPage(0,null,"index.html","","",0);
    // 教職員一覧 
    static CMSPage person_index_en_pages = new CMSPage(0,null,CMS.PERSON_INDEX_PAGE_en,"氏名索引","Faculty index",0);
    /**
     * Both language templates carry the same title pair and differ only in file name; the boolean
     * passed to CMSPerson.cms_person_index_page picks the language of the output.
     */
    static CMSPage person_index_ja_pages = new CMSPage(0,null,CMS.PERSON_INDEX_PAGE_ja,"氏名索引","Faculty index",0);
    // 組織名索引 
    static CMSPage organization_index_en_pages = new CMSPage(0,null,CMS.ORGANIZATION_INDEX_PAGE_en,"組織名索引","Affiliation index",0);
    /**
     * As with the person index, the language flag given to
     * CMSOrganization.cms_organization_index_page decides the output language, not this template.
     */
    static CMSPage organization_index_ja_pages = new CMSPage(0,null,CMS.ORGANIZATION_INDEX_PAGE_ja,"組織名索引","Affiliation index",0);

    /**
     * Created in main before cms_configure because the log-period, log-file and log-ignore-ip
     * lines call into it; its data is loaded only for a full build.
     */
    static CMSLog cmsLog = null;

    static boolean cms_make_js() {
	// Javascript
	final String[] scripts = new String[]{
	    "var lang_is_japanese = true;",
	    "var isPORTAL = (self.window.location.protocol=='http:') && (self.window.location.hostname=='main.example' || self.window.location.hostname=='secure.example');",
	    "var isLDAP = (self.window.location.protocol=='http:') && (self.window.location.hostname=='student.example');",
	    "var isLDAPs = (self.window.location.protocol=='https:') && (self.window.location.hostname=='student.example');",
	    "var isSSL = self.window.location.protocol=='http:' ? false : (self.window.location.hostname=='main.example' || self.window.location.hostname=='secure.example');",
	    "var isDAV = self.window.location.protocol=='file:' ? true : false;",
	    "var doc = self.window.document;",
	    "var edb_cms_dav_url = 'http://main.example/DAV';",
	    "var edb_cms_davs_url = 'https://main.example/DAV';",
	    "var edb_cms_dir = '';",
	    "var edb_cms_topdir = '';",
	    "var cms_http_bgc = '#80ff80';",
	    "var cms_https_bgc = '#ffe080';",
	    "var cms_dav_bgc = '#80ffff';",
	    "var cms_title_ja = '';",
	    "var cms_title_en = '';",
	    "",
	    "function",
	    "edb_ref_by_eid(eid, cls)",
	    "{",
	    "",
	    "	doc.write('<input type=\"button\" title=\"EDBの情報を閲覧\" value=\"EDB\" onclick=\"window.open(');",
	    "	doc.write(\"'https://browse.example/cgi-bin/edb_browse?EID=\"+eid);",
	    "	doc.write(\"', '_blank');\");",
	    "	doc.writeln('\" class='+cls+'>');",
	    "	return true;",
	    "}",
	    "",
	    "function",
	    "edb_named_ref_by_eid(eid, name, cls)",
	    "{",
	    "",
	    "	doc.write('<input type=\"button\" title=\"EDBの情報を閲覧\"  value=\"'+name+'\" onclick=\"window.open(');",
	    "	doc.write(\"'https://browse.example/cgi-bin/edb_browse?EID=\"+eid);",
	    "	doc.write(\"', '_blank');\");",
	    "	doc.writeln('\" class='+cls+'>');",
	    "	return true;",
	    "}",
	    "",
	    "function",
	    "edb_print_user(eid, name)",
	    "{",
	    "",
	    "	return edb_named_ref_by_eid(eid, name, 'button2');",
	    "}",
	    "",
	    "function",
	    "edb_cms_body_bgc(www, ssl, dav)",
	    "{",
	    "	var bgc",
	    "",
	    "	if(isDAV) {",
	    "		bgc = dav;",
	    "	} else if(isSSL) {",
	    "		bgc = ssl;",
	    "	} else if(isPORTAL) {",
	    "		bgc = www;",
	    "	} else {",
	    "		bgc = '#e0ffe0';",
	    "	}",
	    "	doc.writeln('<style type=\"text/css\">');",
	    "	doc.writeln('<!--');",
	    "	doc.writeln('body {background-color: '+bgc+'}');",
	    "	doc.writeln('-->');",
	    "	doc.writeln('</style>');",
	    "	return true;",
	    "}",
	    "",
	    "function",
	    "edb_cms_config(eid, cls)",
	    "{",
	    "",
	    "	if(isSSL) {",
	    "		doc.write('<tr><td colspan=\"2\" style=\"font-size:90%\"><div class=\"cautionBox\">この" +
	    "フォルダ以下でフォルダの作成，名称変更，移動などを行った場合には，');",
	    "		doc.write('<input type=\"button\" title=\"フォルダ読み/書き権限" +
	    "の設定を行う\"  value=\"Config\" onclick=\"window.open(');",
	    "		if(self.window.location.hostname=='secure.example') {",
	    "			doc.write(\"'\"+'https://secure.example/cgi-sbin/cms-config?EID='+eid);",
	    "		} else {",
	    "			doc.write(\"'\"+'https://main.example/cgi-sbin/cms-config?EID='+eid);",
	    "		}",
	    "		doc.write(\"', '_blank', 'width=512,height=384,scrollbars=yes');\");",
	    "		doc.writeln('\" class='+cls+'>');",
	    "		doc.write('をクリックしてアクセス制限の再設定を行ってください．');",
	    "		if(isDAV) doc.writeln('(WebDAVクライアントのキャッシュ機能により更新された頁の再読み込みには時間がかかることがあります．)');",
	    "		doc.writeln('</div></td></tr>');",
	    "	}",
	    "	return true;",
	    "}",
	    "",
	    "function",
	    "edb_cms_show_access_info() {",
	    "	if(isLDAP||isLDAPs) {",
	    "		doc.writeln('<tr><td style=\"font-size:80%;\">');",
	    "		doc.writeln('<div class=\"infoBox\">');",
	    "		doc.writeln('下記のコンテンツアクセス時にユーザ認証を求められたときには，学生諸氏は');",
	    "		doc.writeln('<a href=\"http://center.example/local/link.html\">サンプル大学統合認証</a>＠<a href=\"http://center.example\">情報センター</a>');",
	    "		doc.writeln('より配布されたアカウント (ユーザID: c*********) で認証を行って下さい．');",
	    "		doc.writeln('（ただし，コンテンツ毎のアクセス権限設定により，必ずしも全てにアクセスできるとは限りません．）');",
	    "		doc.writeln('</div>');",
	    "		doc.writeln('</td></tr>');",
	    "	}",
	    "}",
	    "",
	    "function",
	    "edb_cms_postindex_description(num, siz)",
	    "{",
	    "",
	    "	doc.writeln('<tr><td colspan=\"2\" style=\"font-size:90%\">');",
	    "	doc.writeln('閲覧制限: ');",
	    "	doc.writeln('パス名に『\u301c/@University/\u301c』を含む:学内に制限(ただし，学生，教職員は学外からもアクセス化)．');",
	    "	doc.writeln('パス名に『\u301c/@User/\u301c』を含む:EDBユーザ(教職員)に制限．');",
	    "	doc.writeln('パス名に『\u301c/@Member/\u301c』を含む:EDBユーザ(教職員)の特定グループに制限．');",
	    "	doc.writeln('これら以外:インターネットから閲覧可能．');",
	    "	doc.writeln('</td></tr>');",
	    "	doc.writeln('<tr><td colspan=\"2\" style=\"text-align:center; font-size:90%\">登録されているコンテンツの数: ');",
	    "	doc.writeln('<b>'+num+' 個</b>，サイズ: <b>約 '+siz+'バイト</b></td></tr>');",
	    "	return true;",
	    "}",
	    "",
	    "function",
	    "edb_cms_linkto(name, path, target)",
	    "{",
	    "",
	    "	doc.write('<a href=\"'+path);",
	    "	if(isDAV) doc.write('@davindex.html');",
	    "	doc.write('\"');",
	    "	if(target) doc.write(' target=\"'+target+'\"');",
	    "	doc.write('>'+name+'</a>');",
	    "	return true;",
	    "}",
	    "",
	    "function",
	    "protocol_switch(cls)",
	    "{",
	    "	var	loc = self.window.location;",
	    "	var	nloc = null;",
	    "	var	name = null;",
	    "	var	title = '';",
	    "",
	    "	if(isDAV) {",
	    "		nloc = edb_cms_davs_url+'/'+edb_cms_dir;",
	    "		name = '→https';",
	    "		title = '教職員閲覧画面に切替える'; ",
	    "		doc.write('<input type=\"button\" title=\"'+title+'\" value=\"'+name+'\" onclick=\"self.window.open(');",
	    "		doc.write(\"'\"+nloc+\"','_blank');\");",
	    "		doc.writeln('\" class='+cls+'>');",
	    "		return true;",
	    "	} else if(isSSL) {",
	    "		nloc = 'http:'+loc.href.substring(6);",
	    "		name = '→http';",
	    "		title = '一般閲覧画面に切替える'; ",
	    "	} else if(loc.protocol=='http:') {",
	    "		nloc = 'https:'+loc.href.substring(5);",
	    "		name = '→https';",
	    "		title = '教職員閲覧画面に切替える'; ",
	    "	} else {",
	    "		nloc = 'http://main.example'+loc.href.substring(loc.protocol.length+2+loc.host.length);",
	    "		name = '→http';",
	    "		title = '一般閲覧画面に切替える'; ",
	    "	}",
	    "	if(nloc && name) {",
	    "		doc.write('<input type=\"button\" title=\"'+title+'\" value=\"'+name+'\" onclick=\"self.window.location.href=');",
	    "		doc.write(\"'\"+nloc+\"';\");",
	    "		doc.writeln('\" class='+cls+'>');",
	    "	}",
	    "	return true;",
	    "}",
	    "function",
	    "show_protocol_selector(cls)",
	    "{",
	    "	var     loc = self.window.location;",
	    "	var     path = loc.href.substring(loc.protocol.length+2+loc.host.length);",
	    "",
	    "	if(isDAV) path = '/DAV/'+edb_cms_dir;",
	    "	doc.writeln('<select class='+cls+' onchange=\"self.window.location=this.options[this.selectedIndex].value;\">');",
	    "	if(isDAV) doc.writeln('<option value=\"'+loc+'\" selected>(WebDAV)</option>');",
	    "	nloc = 'http://main.example'+path;",
	    "	doc.write('<option value=\"'+nloc+'\"'+(loc==nloc?' selected':'')+'>一般閲覧用</option>');",
	    "	nloc = 'http://student.example'+path;",
	    "	doc.write('<option value=\"'+nloc+'\"'+(loc==nloc?' selected':'')+'>学生閲覧用(学内)</option>');",
	    "	nloc = 'https://student.example'+path;",
	    "	doc.write('<option value=\"'+nloc+'\"'+(loc==nloc?' selected':'')+'>学生閲覧用(学外)</option>');",
	    "	nloc = 'https://main.example'+path;",
	    "	doc.write('<option value=\"'+nloc+'\"'+(loc==nloc?' selected':'')+'>教職員閲覧・登録 (ID&amp;Pass)</option>');",
	    "	nloc = 'https://secure.example'+path;",
	    "	doc.write('<option value=\"'+nloc+'\"'+(loc==nloc?' selected':'')+'>教職員閲覧・登録 (EDB/PKI)</option>');",
	    "	doc.writeln('</select>');",
	    "}",
	    "",
	    "function",
	    "write_if_top(s)",
	    "{",
	    "",
	    "	if(top==self) doc.write(s);",
	    "	return true;",
	    "}",
	    "",
	    "function",
	    "write_if_ssl(s)",
	    "{",
	    "",
	    "	if(isSSL) doc.write(s);",
	    "	return true;",
	    "}",
	    "",
	    "function",
	    "write_aLocation(name, nloc)",
	    "{",
	    "	var	loc = self.window.location;",
	    "",
	    "	doc.write('<tr'+(loc==nloc?' style=\"font-weight:bold; color:red\"':'')+'>');",
	    "	doc.write('<td nowrap>'+name+'</td>');",
	    "	doc.write('<td>&nbsp;:&nbsp;</td>');",
	    "	doc.write('<td>');",
	    "	if(loc!=nloc) doc.write('<a href=\"'+nloc+'\">');",
	    "	doc.write(nloc);",
	    "	if(loc!=nloc) {",
	    "		doc.write('</a>');",
	    "		doc.write('&nbsp;<span style=\"font-size:90%;\"><input type=\"button\" title=\"'+name+'\" value=\"切替\" onclick=\"self.window.location=');",
	    "		doc.write(\"'\"+nloc+\"'\");",
	    "		doc.write(';\"></span>');",
	    "	}",
	    "	doc.write('</td>');",
	    "	doc.write('</tr>');",
	    "	return true;",
	    "}",
	    "",
	    "function",
	    "write_location()",
	    "{",
	    "	var	loc = self.window.location;",
	    "	var	path = loc.href.substring(loc.protocol.length+2+loc.host.length);",
	    "",
	    "	if(isDAV) path = '/DAV/'+edb_cms_dir;",
	    "	doc.writeln('<table border=\"0\" cellspacing=\"0\" cellpadding=\"0\">');",
	    "	if(isDAV) doc.writeln('<tr style=\"font-weight:bold; color:red\"><td nowrap>(WebDAV)</td><td>&nbsp;:&nbsp;</td><td>'+loc+'</td></tr>');",
	    "	if(!((path.match(/\\/@user\\//i)) || (path.match(/\\/@member\\//i)))) {",
	    "//		nloc = 'http://main.example'+path;",
	    "//		doc.write('<tr'+(loc==nloc?' style=\"font-weight:bold; color:red\"':'')+'><td nowrap>一般閲覧用</td><td>&nbsp;:&nbsp;</td><td>'+nloc+'</td></tr>');",
	    "		write_aLocation('一般閲覧用', 'http://main.example'+path);",
	    "//		nloc = 'http://student.example'+path;",
	    "//		doc.write('<tr'+(loc==nloc?' style=\"font-weight:bold; color:red\"':'')+'><td nowrap>学生閲覧用(学内)</td><td>&nbsp;:&nbsp;</td><td>'+nloc+'</td></tr>');",
	    "		write_aLocation('学生閲覧用(学内)', 'http://student.example'+path);",
	    "//		nloc = 'https://student.example'+path;",
	    "//		doc.write('<tr'+(loc==nloc?' style=\"font-weight:bold; color:red\"':'')+'><td nowrap>学生閲覧用(学外)</td><td>&nbsp;:&nbsp;</td><td>'+nloc+'</td></tr>');",
	    "		write_aLocation('学生閲覧用(学外)', 'https://student.example'+path);",
	    "	}",
	    "//	nloc = 'https://main.example'+path;",
	    "//	doc.write('<tr'+(loc==nloc?' style=\"font-weight:bold; color:red\"':'')+'><td nowrap>教職員閲覧・登録 (ID&amp;Pass)</td><td>&nbsp;:&nbsp;</td><td>'+nloc+'</td></tr>');",
	    "	write_aLocation('教職員閲覧・登録 (ID&amp;Pass)', 'https://main.example'+path);",
	    "//	nloc = 'https://secure.example'+path;",
	    "//	doc.write('<tr'+(loc==nloc?' style=\"font-weight:bold; color:red\"':'')+'><td nowrap>教職員閲覧・登録 (EDB/PKI)</td><td>&nbsp;:&nbsp;</td><td>'+nloc+'</td></tr>');",
	    "	write_aLocation('教職員閲覧・登録 (EDB/PKI)', 'https://secure.example'+path);",
	    "	doc.writeln('</table>');",
	    "	return true;",
	    "}",
	    "",
	    "function switchfoldermode(tofm) {",
	    "	folderid = document.getElementById('folder-listing');",
	    "	webid = document.getElementById('web-listing');",
	    "	if(tofm) {",
	    "		webid.style.display = 'none';",
	    "		folderid.style.display = 'table-row';",
	    "	} else {",
	    "		webid.style.display = 'table-row';",
	    "		folderid.style.display = 'none';",
	    "	}",
	    "}",
	    "",
	    "function openWebFolder(elem, url, t) {",
	    "	elem.navigateFrame(url, t);",
	    "}",
	};
	// The file is written under a temporary name and renamed only after the writer reports no
	// error, so a failed write leaves any existing cms.js under its final name untouched.
	final File file = new File(EdbCMSConfigure.cms_path,"cms.js.tmp");
	try {
	    PrintWriter pw = IOUtility.openPrintWriter(file);
	    for(String s : scripts) {
		pw.println(s);
	    }
	    pw.close();
	    // checkError is read after close, so errors from flushing the last lines are also caught.
	    // Both a write error and a failed rename only print a message, and the method still
	    // returns true.
	    if(pw.checkError() || !file.renameTo(new File(EdbCMSConfigure.cms_path,CMS.CMS_JS_NAME)))
		System.err.println("cms_make_js: cannot write cms.js ("+file+")");
	} catch(IOException ex) {
	    System.err.println(ex);
	}
	return true;
    }

    /**
     * Writes the shared stylesheet, which imports ./css/common.css relative to the content root.
     * It defines the font-size classes that generated pages name, such as affiliation, titlebar,
     * subsubtitlebar, button2 and button3, and the anchor and httpFolder behaviours used for
     * WebDAV browsing.
     */
    static boolean cms_make_css() {
	// style sheet
	final String[] style = new String[]{
	    "@import url(./css/common.css);",
	    ".affiliation {",
	    "	font-size: 90%;",
	    "	font-weight: bolder;",
	    "}",
	    ".titlebar {",
	    "	font-size: 120%;",
	    "	font-weight: bolder;",
	    "}",
	    ".subtitlebar {",
	    "	font-size: 100%;",
	    "	font-weight: bolder;",
	    "}",
	    ".subsubtitlebar {",
	    "	font-size: 90%;",
	    "	font-weight: bolder;",
	    "}",
	    ".listing {",
	    "	font-size: 80%;",
	    "}",
	    ".listing2 {",
	    "	font-size: 60%;",
	    "}",
	    ".cap {",
	    "	font-size: 120%;",
	    "	font-weight: bolder;",
	    "}",
	    ".selector1 {",
	    "	font-size: 80%;",
	    "}",
	    ".selector2 {",
	    "	font-size: 70%;",
	    "}",
	    ".selector3 {",
	    "	font-size: 60%;",
	    "}",
	    ".button1 {",
	    "	font-size: 90%;",
	    "}",
	    ".button2 {",
	    "	font-size: 80%;",
	    "}",
	    ".button3 {",
	    "	font-size: 70%;",
	    "}",
	    ".colophon {",
	    "	font-size: 80%;",
	    "	font-style: italic;",
	    "}",
	    /* for WebDAV access */
	    "a {",
	    "	behavior: url(#default#AnchorClick);",
	    "	text-decoration: none;",
	    "}",
	    "a:hover {",
	    "	behavior: url(#default#AnchorClick);",
	    "	text-decoration: none;",
	    "}",
	    ".httpFolder {",
	    "	behavior: url(#default#httpFolder);",
	    "}",
	};
	// Follows the same temp-file-then-rename pattern as cms_make_js, with a failure reported but
	// not returned.
	final File file = new File(EdbCMSConfigure.cms_path,"cms.css.tmp");
	try {
	    PrintWriter pw = IOUtility.openPrintWriter(file);
	    for(String s : style) {
		pw.println(s);
	    }
	    pw.close();
	    if(pw.checkError() || !file.renameTo(new File(EdbCMSConfigure.cms_path,CMS.CMS_CSS_NAME)))
		System.err.println("cms_make_css: cannot write cms.css ("+file+")");
	} catch(IOException ex) {
	    System.err.println(ex);
	}
	return true;
    }

    /**
     * Looks up the organization and person tables and, when all is true, prefetches their objects
     * on both connections so a full build does not fetch them one at a time. It then replaces both
     * EID catalogues with empty ones, so any entries added before this call are discarded. It must
     * run before cms_configure; it returns true in every path shown.
     */
    static boolean cms_initialize(boolean all) {
	cms_table_organization = edb.getTable("organization");
	cms_table_person = edb.getTable("person");
	if(all) {
	    edb.egLook(cms_table_organization.getXN()).prefetchObjects(edb);
	    edb.egLook(cms_table_person.getXN()).prefetchObjects(edb);
	    CMSUser.edb.egLook(cms_table_organization.getXN()).prefetchObjects(CMSUser.edb);
	    CMSUser.edb.egLook(cms_table_person.getXN()).prefetchObjects(CMSUser.edb);
	}
	EdbCMSConfigure.ca_cms_omit_eid = new EdbCatalogue(edb);
	EdbCMSConfigure.ca_cms_prefer_listing_top_eid = new EdbCatalogue(edb);
	return true;
    }

    /**
     * One shared template that cms_dav_dir_default_index overwrites for each dav directory and
     * each of the three files it makes; each page is a CMSPage copied from it at that moment.
     */
    static CMSPage index_template_page = new CMSPage(0,null,"","","",1);
    /**
     * Existing-page count above which a dav directory index is replaced by a redirect: 4*1024 =
     * 4096 entries.
     */
    private static final int INDEX_MAX_INFO = 4*1024;

    /**
     * Created only for the full build; it stays null for a single-EID run.
     */
    static TextProgress progress = null;

    /**
     * For every dav directory flagged for indexing whose table exists, writes three pages into the
     * table's directory. index.html lists each entry in the table that has an existing page.
     * sindex.html redirects to index.html. The DAV_INDEX page redirects to sindex.html, so a DAV
     * client lands on the listing after two hops. When toppage has an open document, one <dd> line
     * per directory is appended to it.
     */
    private static void cms_dav_dir_default_index(CMSPage toppage) {
	for(CMS.DavDir davdir : EdbCMSConfigure.l_cms_dav_dirs) {
	    if(! davdir.index) continue;
	    final CMSPage template = index_template_page;
	    EdbTable ti = edb.getTable(davdir.getXN());
	    if(ti == null) continue;
	    EdbCaption cap = ti.getCaption();
	    // Titles are built from the table caption, for example a caption whose English main text
	    // is "Reports" gives "Index of Reports".
	    template.page_title_ja = "【"+cap.getMainJapanese()+"】索引";
	    template.page_title_en = "Index of "+cap.getMainEnglish();
	    template.davdir = davdir;
	    template.dir = ti.getXN();
	    template.name = "index.html";
	    CMSPage page = new CMSPage(template,null,true);
	    page.page_eid = ti.eid();
	    // page_eid is set only for the index page; the redirect pages below are made even if this
	    // page fails to open.
	    if(page.open()) {
		boolean made = false;
		page.begin(false);
		if(page.getDoc() != null) {
		    final EdbDoc doc = page.getDoc();
		    doc.puts("<div id=\"header\" style=\"background-color:"+page.davdir.getBGC()+"\">\n");
		    doc.puts("<p>\n");
		    doc.puts("<table border=\"0\" width=\"100%\">\n");
		    doc.print(EdbDoc.createTableRow(EdbDoc.TextAlign.Top)
			      .add(EdbDoc.createCell(2,1,EdbDoc.createImage(page.topdir+"img/cms.png",HTML.Attr.v_alt(CMS.EDB_CMS_NAME),HTML.Attr.v_width("64")),
						     HTML.Attr.v_width("1")),
				   EdbDoc.createCell(page.createAffiliation(),
						     new EdbDoc.AttributeSpi[]{HTML.Attr.v_class("affiliation")})));
		    doc.print(EdbDoc.createCell(1,2,page.createTitleBar()).enclosedBy(EdbDoc.CT.TableRow,EdbDoc.TextAlign.Top));
		    doc.puts("</table>\n");
		    doc.puts("</p>\n");
		    doc.puts("</div>\n\n");
		    doc.puts("<div class=\"contents\">\n");
		    doc.puts("<table border=\"0\" width=\"100%\">\n");
		    final EdbCatalogue ca = edb.egLook(ti.getXN());
		    // The first pass only counts pages, so the choice between listing and redirect is made
		    // before any row is written.
		    int items = 0;
		    for(final EdbEID eid : ca.eidList()) {
			final CMSPage lpage = CMSPage.hm_cms_pages.get(eid);
			if(lpage != null && lpage.exists()) {
			    items++;
			}
		    }
		    // With 4097 or more existing pages the listing is replaced by a script that goes to
		    // the parent directory's index.html, and made stays false.
		    if(items > INDEX_MAX_INFO) {
			// too many entries: redirect to the parent index
			doc.print(HTML.createJavaScript("self.window.location.href = self.window.location.href.replace('index.html', '')+'../index.html';\n"));
		    } else {
			items = 0;
			for(final EdbEID eid : ca.eidList()) {
			    final CMSPage lpage = CMSPage.hm_cms_pages.get(eid);
			    if(lpage != null && lpage.exists()) {
				// Rows alternate colours by the running count of printed rows: the first row
				// (items 0) takes ITEM_BGC2 and the second takes ITEM_BGC1.
				doc.print(EdbDoc.createCell(page.cms_page_linkTo(lpage,"subsubtitlebar","button3"),
							    new EdbDoc.AttributeSpi[]{EdbDoc.TextAlign.Left})
					  .bgc((items%2)!=0 ? CMS.ITEM_BGC1 : CMS.ITEM_BGC2)
					  .enclosedBy(EdbDoc.CT.TableRow,EdbDoc.TextAlign.Top,EdbDoc.TextAlign.Left));
				items++;
			    }
			}
			made = true;
		    }
		    doc.puts("</table>\n");
		    doc.puts("</div>\n");
		}
		page.end(false);
		page.close();
		// The top-page entry links to the index only when the listing was written; otherwise the
		// titles are shown in bold without a link and marked "(too many directories)".
		if(toppage != null) {
		    EdbDoc topdoc;
		    if((topdoc = toppage.getDoc())!=null) {
			topdoc.puts("<dd>◇ ");
			if(made) {
			    topdoc.print(new EdbDoc.Text(page.getTitle(true)).linkTo(page.getPath(),EdbDoc.TextWeight.Bold));
			    topdoc.print(new EdbDoc.Text(" / "));
			    topdoc.print(new EdbDoc.Text(page.getTitle(false)).linkTo(page.getPath(),EdbDoc.TextWeight.Bold));
			} else {
			    topdoc.print(new EdbDoc.Text(page.getTitle(true)).add(EdbDoc.TextWeight.Bold));
			    topdoc.print(new EdbDoc.Text(" / "));
			    topdoc.print(new EdbDoc.Text(page.getTitle(false)).add(EdbDoc.TextWeight.Bold),
					 new EdbDoc.Text(" (too many directories)"),
					 EdbDoc.RawText.NewLine);
			}
			topdoc.puts("<br></br>\n");
		    }
		}
	    }
	    // sub-dir-index 
	    template.dir = ti.getXN();
	    template.name = "sindex.html";
	    page = new CMSPage(template,null,true);
	    if(page.open()) {
		page.begin(false);
		final EdbDoc doc = page.getDoc();
		if(doc != null) {
		    doc.print(HTML.createJavaScript("self.window.location.href = self.window.location.href.replace('sindex.html', '')+'index.html';\n"));
		}
		page.end(false);
		page.close();
	    }
	    // directory-index 
	    template.dir = ti.getXN();
	    template.name = CMS.DAV_INDEX;
	    page = new CMSPage(template,null,true);
	    if(page.open()) {
		page.begin(false);
		final EdbDoc doc = page.getDoc();
		if(doc != null) {
		    doc.print(HTML.createJavaScript("self.window.location.href = self.window.location.href.replace('@davindex.html', '')+'sindex.html';\n"));
		}
		page.end(false);
		page.close();
	    }
	}
    }
    
    /**
     * Builds the top page in steps. It writes the header, then makes the top organization entry,
     * which in turn fills the other pages through CMSPage, and scans the directories. After that
     * it writes the person and organization indexes and only then the table of contents into the
     * top document, so the links point at pages that now exist. The top document stays open across
     * all of this and is closed last. It returns false only when the top page cannot be opened.
     */
    private static boolean edb_make_cms() {
	// The home organization is added to the omitted-caption catalogue before any page is made, so
	// every generated page sees it.
	edb.ca_omitCaption.add(CMS.MY_ORGAN_EID);
	// Top page
	CMSPage top_page = new CMSPage(top_page_template,null,true);
	if(!top_page.open())
	    return false;
	EdbDoc doc = top_page.getDoc();
	top_page.page_title_ja = CMS.EDB_CMS_NAME;
	top_page.page_title_en = CMS.EDB_CMS_NAME;
	top_page.begin(true);
	doc.puts("<div id=\"header\">\n");
	doc.puts("<p>\n");
	doc.puts("<table border=\"0\" width=\"100%\">\n");
	doc.print(EdbDoc.createTableRow(EdbDoc.TextAlign.Top)
		  .add(EdbDoc.createCell(2,1,EdbDoc.createImage(top_page.topdir+"img/cms.png",HTML.Attr.v_alt(CMS.EDB_CMS_NAME),HTML.Attr.v_width("64")),
					 HTML.Attr.v_width("1")),
		       EdbDoc.createCell(top_page.createAffiliation(),
					 new EdbDoc.AttributeSpi[]{HTML.Attr.v_class("affiliation")})));
	doc.print(EdbDoc.createCell(EdbDoc.createCell(EdbDoc.createHeading(1,new EdbDoc.Text(top_page.getTitle(true)),new HTML.Style("padding-left","0px")))
				    .enclosedBy(EdbDoc.CT.TableRow,HTML.Attr.v_class("titlebar"))
				    .enclosedBy(EdbDoc.CT.Table,HTML.Style.Border_none,HTML.Attr.Width_p100))
		  .enclosedBy(EdbDoc.CT.TableRow,EdbDoc.TextAlign.Top));
	doc.puts("</table>\n");
	doc.puts("</p>\n");
	doc.puts("</div>\n\n");
	// entry to make site contents 
	CMSPage.cms_page_make(CMS.MY_ORGAN_EID,EdbCMSConfigure.cms_makeall ? CMS.MM_FORCE : CMS.MM_IF_EXIST);
	// Waiting here lets all queued page work finish before the directory scan reads the results.
	CMSPage.waitPageMaker();
	if(EdbCMSConfigure.cms_quiet) System.out.println("\nScanning directories.");
	// Cleared so that any later read of the flag during the scan and index pages sees false.
	EdbCMSConfigure.cms_makeall = false;
	CMSPage.cms_page_scan_dir();
	CMSPage.waitPageMaker();
	// 教職員一覧
	CMSPage pidx_en_page = new CMSPage(person_index_en_pages,null,true);
	// Each index page is opened, filled by the generator and closed in turn; the return value of
	// open is not checked.
	pidx_en_page.open();
	CMSPerson.cms_person_index_page(edb,pidx_en_page,false);
	pidx_en_page.close();
	CMSPage pidx_ja_page = new CMSPage(person_index_ja_pages,null,true);
	pidx_ja_page.open();
	CMSPerson.cms_person_index_page(edb,pidx_ja_page,true);
	pidx_ja_page.close();
	// 組織名索引
	CMSPage oidx_en_page = new CMSPage(organization_index_en_pages,null,true);
	oidx_en_page.open();
	CMSOrganization.cms_organization_index_page(edb,oidx_en_page,false);
	oidx_en_page.close();
	CMSPage oidx_ja_page = new CMSPage(organization_index_ja_pages,null,true);
	oidx_ja_page.open();
	CMSOrganization.cms_organization_index_page(edb,oidx_ja_page,true);
	oidx_ja_page.close();
	// 目次を更新
	doc.print(EdbDoc.createHeading(2,"目次"));
	doc.puts("<div class=\"contents\">\n");
	doc.puts("<dl>\n");
	doc.puts("<dt>◎ ");
	// Links go through the edb_cms_linkto script function so that DAV views get '@davindex.html'
	// appended. The path is the organization table name, the home EID and a trailing slash.
	doc.print(HTML.createJavaScript("edb_cms_linkto('<b>ディレクトリ索引</b>', '"+EdbCMSConfigure.cms_table_organization.getXN()+"/"+CMS.MY_ORGAN_EID+"/', '');"));
	doc.puts(" / ");
	doc.print(HTML.createJavaScript("edb_cms_linkto('<b>Directory Index.</b>', '"+EdbCMSConfigure.cms_table_organization.getXN()+"/"+CMS.MY_ORGAN_EID+"/', '');"));
	doc.puts("<dd>本学の教職員や擬人，教育プログラム，授業概要を組織構造で分類した索引です．<br><br>\n");
	// Index links use the page file name only, which resolves because these pages sit in the same
	// directory as the top page.
	doc.print(new EdbDoc.Text(pidx_ja_page.getTitle(true)).linkTo(pidx_ja_page.getName(),EdbDoc.TextWeight.Bold));
	doc.puts(" / ");
	doc.print(new EdbDoc.Text(pidx_en_page.getTitle(false)).linkTo(pidx_en_page.getName(),EdbDoc.TextWeight.Bold));
	doc.puts("<dd>氏名よる個人ディレクトリの索引です．<br><br>\n");
	doc.print(new EdbDoc.Text(oidx_ja_page.getTitle(true)).linkTo(oidx_ja_page.getName(),EdbDoc.TextWeight.Bold));
	doc.puts(" / ");
	doc.print(new EdbDoc.Text(oidx_en_page.getTitle(false)).linkTo(oidx_en_page.getName(),EdbDoc.TextWeight.Bold));
	doc.puts("<dd>組織名による組織ディレクトリの索引です．<br><br>\n");
	doc.puts("<dt>◎ <b>索引</b> / <b>Indexes</b>\n");
	doc.puts("<dd>コンテンツエリアの種別毎の索引です．<br><br>");
	// 各コンテンツの索引
	cms_dav_dir_default_index(top_page);
	doc.puts("</dl>\n");
	doc.puts("</div>\n");
	top_page.end(false);
	top_page.close();
	return true;
    }

    /**
     * Reads the configuration file one line at a time into the static fields. An empty result from
     * loading is treated as an unreadable file and ends the process. For each line it strips
     * comments, joins the text into one line and splits it on single spaces, and the first word
     * selects the setting. Later lines overwrite earlier ones for single-valued settings and
     * append for list settings. The end_input line stops reading, and any later lines are ignored.
     */
    static void cms_configure(String name) {
	int lineno = 0;
	String[] lines = EdbFile.loadStringArray(edb,new File(name));
	if(lines.length == 0) {
	    System.err.println("edb_cms : can't open configuration file '"+name+"'.");
	    System.exit(1);
	}
	for(String line : lines) {
	    boolean err = false;
	    lineno++;
	    if(!TextUtility.textIsValid(line)) continue;
	    int idx;
	    // A comment starts at "# " or "#<tab>", and a single trailing "#" is dropped. A "#"
	    // followed directly by other text is kept and becomes part of the command.
	    if((idx = line.indexOf("# ")) >= 0) {
		line = line.substring(0,idx);
	    }
	    if((idx = line.indexOf("#\t")) >= 0) {
		line = line.substring(0,idx);
	    }
	    if(line.endsWith("#")) {
		line = line.substring(0,line.length()-1);
	    }
	    String s = TextUtility.textToOneLine(line);
	    if(!TextUtility.textIsValid(s)) continue;
	    // For example "dav_directory report #e0e0ff" gives xn "report", bgc "#e0e0ff", the default
	    // bgc2 and an empty uxn, with index set to true.
	    String[] ss = s.split(" ");
	    if(ss == null || ss.length == 0) continue;
	    final String cmd = ss[0];
	    if("content_path".equals(cmd)) {
		if(ss.length >= 2 && TextUtility.textIsValid(ss[1])) {
		    // The temporary directory is recomputed here so that it stays under the new content
		    // path.
		    cms_path = new File(ss[1]);
		    cms_temporary_path = new File(cms_path,".temp");
		} else err = true;
	    } else if("index_path".equals(cmd)) {
		if(ss.length >= 2 && TextUtility.textIsValid(ss[1])) {
		    cms_idx_path = ss[1];
		} else err = true;
	    } else if("lock_file".equals(cmd)) {
		if(ss.length >= 2 && TextUtility.textIsValid(ss[1])) {
		    cms_lock_file = ss[1];
		} else err = true;
	    } else if("user_file".equals(cmd)) {
		if(ss.length >= 2 && TextUtility.textIsValid(ss[1])) {
		    cms_user_file = ss[1];
		} else err = true;
	    } else if("uid_union".equals(cmd)) {
		if(ss.length >= 2 && TextUtility.textIsValid(ss[1])) {
		    cms_uid_union = ss[1];
		} else err = true;
	    } else if("aitusers".equals(cmd)) {
		if(ss.length >= 2 && TextUtility.textIsValid(ss[1])) {
		    cms_aitusers = ss[1];
		} else err = true;
	    } else if("subject_taker".equals(cmd)) {
		if(ss.length >= 2 && TextUtility.textIsValid(ss[1])) {
		    cms_subject_taker_dir = ss[1];
		} else err = true;
	    } else if("timetable_taker".equals(cmd)) {
		if(ss.length >= 2 && TextUtility.textIsValid(ss[1])) {
		    cms_timetable_taker_dir = ss[1];
		} else err = true;
	    } else if("howto_url".equals(cmd)) {
		if(ss.length >= 2 && TextUtility.textIsValid(ss[1])) {
		    cms_howto_url = ss[1];
		} else err = true;
	    } else if("search_url".equals(cmd)) {
		if(ss.length >= 2 && TextUtility.textIsValid(ss[1])) {
		    cms_search_url = ss[1];
		} else err = true;
	    } else if("http_bgc".equals(cmd)) {
		if(ss.length >= 2 && TextUtility.textIsValid(ss[1])) {
		    cms_http_bgc = ss[1];
		} else err = true;
	    } else if("https_bgc".equals(cmd)) {
		if(ss.length >= 2 && TextUtility.textIsValid(ss[1])) {
		    cms_https_bgc = ss[1];
		} else err = true;
	    } else if("dav_bgc".equals(cmd)) {
		if(ss.length >= 2 && TextUtility.textIsValid(ss[1])) {
		    cms_dav_bgc = ss[1];
		} else err = true;
	    } else if("http_body_bgc".equals(cmd)) {
		if(ss.length >= 2 && TextUtility.textIsValid(ss[1])) {
		    cms_http_body_bgc = ss[1];
		} else err = true;
	    } else if("https_body_bgc".equals(cmd)) {
		if(ss.length >= 2 && TextUtility.textIsValid(ss[1])) {
		    cms_https_body_bgc = ss[1];
		} else err = true;
	    } else if("dav_body_bgc".equals(cmd)) {
		if(ss.length >= 2 && TextUtility.textIsValid(ss[1])) {
		    cms_dav_body_bgc = ss[1];
		} else err = true;
	    } else if("dav_directory".equals(cmd)) {
		if(ss.length >= 2 && TextUtility.textIsValid(ss[1])) {
		    CMS.DavDir davdir = new CMS.DavDir();
		    davdir.xn = ss[1];
		    davdir.bgc = (ss.length >= 3 && TextUtility.textIsValid(ss[2])) ? ss[2] : CMS.DEFAULT_NAME_BGC;
		    davdir.bgc2 = (ss.length >= 4 && TextUtility.textIsValid(ss[3])) ? ss[3] : CMS.DEFAULT_NAME_BGC2;
		    davdir.uxn = (ss.length >= 5 && TextUtility.textIsValid(ss[4])) ? ss[4] : "";
		    davdir.index = true;
		    EdbCMSConfigure.l_cms_dav_dirs.add(davdir);
		} else err = true;
	    } else if("noindex_extension".equals(cmd)) {
		if(ss.length >= 2 && TextUtility.textIsValid(ss[1])) {
		    EdbCMSConfigure.s_noindex_directories.add(ss[1]);
		} else err = true;
	    } else if("omit_eid".equals(cmd)) {
		int eid;
		// The argument must parse to an EID that EDB.EIDisValid accepts; anything else is reported
		// like an unknown command.
		if(ss.length >= 2 && EDB.EIDisValid(eid=TextUtility.textToInteger(ss[1]))) {
		    EdbCMSConfigure.ca_cms_omit_eid.add(new EdbEID(eid));
		} else err = true;
	    } else if("prefer_listing_top_eid".equals(cmd)) {
		int eid;
		if(ss.length >= 2 && EDB.EIDisValid(eid=TextUtility.textToInteger(ss[1]))) {
		    EdbCMSConfigure.ca_cms_prefer_listing_top_eid.add(new EdbEID(eid));
		} else err = true;
	    } else if("log-period".equals(cmd)) {
		if(ss.length >= 2) {
		    // The value is multiplied by 1000, so "60" stores 60000.
		    cmsLog.period =TextUtility.textToLong(ss[1])*1000;
		} else err = true;
	    } else if("log-file".equals(cmd)) {
		// Needs three arguments after the command, passed in order to addLogFiles.
		if(ss.length >= 4) {
		    cmsLog.addLogFiles(ss[1],ss[2],ss[3]);
		} else err = true;
	    } else if("log-ignore-ip".equals(cmd)) {
		if(ss.length >= 2) {
		    cmsLog.addIgnoreIP(ss[1]);
		} else err = true;
	    } else if("end_input".equals(cmd)) {
		return;
	    } else err = true;
	    // The same message is printed for an unknown command and for a known command with missing
	    // or rejected arguments; the line is skipped and reading continues.
	    if(err) System.err.println("EdbCMSConfigure : configure : "+lineno+" : unknown command '"+line+"'.");
	}
    }

    /**
     * Returns the configured entry whose xn matches. If there is none, it creates an entry with
     * the default colours, an empty uxn and index set to false, and appends it to the shared list,
     * so a second lookup of the same name returns that same object. The search runs over a copy of
     * the list, so the append does not happen inside the iteration.
     */
    static CMS.DavDir cms_dav_dir_lookup(final String xn) {
	CMS.DavDir davdir = null;
	for(CMS.DavDir dd : new Vector<CMS.DavDir>(EdbCMSConfigure.l_cms_dav_dirs)) {
	    if(dd.xn.equals(xn)) return dd;
	}
	davdir = new CMS.DavDir();
	davdir.xn = xn;
	davdir.bgc = CMS.DEFAULT_NAME_BGC;
	davdir.bgc2 = CMS.DEFAULT_NAME_BGC2;
	davdir.uxn = "";
	davdir.index = false;
	EdbCMSConfigure.l_cms_dav_dirs.add(davdir);
	return davdir;
    }

    /**
     * The order of steps here is what makes the shared state valid. The log object exists before
     * configuration, the connections are open before cms_initialize, and the configuration is read
     * before user setup, the path check and any page work. A valid EID argument forces one entry's
     * page to be remade. -makeall without a valid EID builds the full site. With neither, only the
     * optional script and stylesheet are written.
     */
    public static void main(String args[]) throws Exception {
	// Both streams are rewrapped as UTF-8 with autoflush so that Japanese messages print the same
	// on any platform default.
	System.setOut(new PrintStream(System.out,true,"UTF-8"));
	System.setErr(new PrintStream(System.err,true,"UTF-8"));
	// -version is recognized only as the first argument; later it falls through to "Unknown
	// option".
	if(args.length >= 1 && args[0].equals("-version")) {
	    System.out.println(Double.toString(EdbCMSConfigure_VERSION));
	    System.exit(0);
	}
	String conffile = null;
	int	eid = 0;
	// Options take effect in order, so -quiet placed after -makeall does not silence the message
	// -makeall prints. Any argument without a leading dash is parsed as the EID, and the last one
	// wins.
	for(int i=0;i<args.length;i++) {
	    if(args[i].startsWith("-")) {
		// -conf at the very end with no value is ignored here and then fails the config-file check
		// below.
		if("-conf".equals(args[i]) && i+1 < args.length) {
		    conffile = args[++i];
		} else if("-makeall".equals(args[i])) {
		    EdbCMSConfigure.cms_makeall = true;
		    if(!EdbCMSConfigure.cms_quiet) System.err.println("Making All Pages.");
		} else if("-makesubdirs".equals(args[i])) {
		    EdbCMSConfigure.cms_make_subdirectories = true;
		    if(!EdbCMSConfigure.cms_quiet) System.err.println("Making Sub-Directories.");
		} else if("-stylesheet".equals(args[i])) {
		    EdbCMSConfigure.cms_make_stylesheet = true;
		    if(!EdbCMSConfigure.cms_quiet) System.err.println("Making StyleSheet.");
		} else if("-javascript".equals(args[i])) {
		    EdbCMSConfigure.cms_make_javascript = true;
		    if(!EdbCMSConfigure.cms_quiet) System.err.println("Making JavaScript.");
		}else if("-quiet".equals(args[i])) {
		    EdbCMSConfigure.cms_quiet = true;
		}else if("-help".equals(args[i])) {
		    usage_and_exit(0);
		} else {
		    System.err.println("Unknown option: "+args[i]);
		    System.exit(1);
		}
	    } else {
		eid = TextUtility.textToInteger(args[i]);
	    }
	}

	cmsLog = new CMSLog();
	if(!TextUtility.textIsValid(conffile)) {
	    usage_and_exit(1);
	}

	edb = new EDB();
	if(!edb.connect()) {
	    System.err.println("Cannot connect to EDB.");
	    System.exit(1);
	}
	// The main connection is switched to the "public" store; the second connection for user data
	// is left on its default.
	edb.egChooseDB("public");

	CMSUser.edb = new EDB();
	if(!CMSUser.edb.connect()) {
	    System.err.println("Cannot connect to EDB (University).");
	    System.exit(1);
	}
	// Handed over before any page work so that CMSPage uses the same connection as the rest of
	// this class.
	CMSPage.edb = edb;
	edb.egBegin();
	CMSUser.edb.egBegin();
	// Prefetching depends on cms_makeall, so -makeall must already be parsed at this point.
	if(!cms_initialize(EdbCMSConfigure.cms_makeall)) {
	    edb.egEnd();
	    edb.egClose();
	    System.exit(1);
	}
	if(TextUtility.textIsValid(conffile)) {
	    // Runs after cms_initialize because omit_eid and prefer_listing_top_eid lines add to the
	    // catalogues that call creates.
	    cms_configure(conffile);
	}
	if(!CMSUser.cms_user_initialize(cms_user_file,cms_uid_union,cms_aitusers)) {
	    System.err.println("ERROR: failed to initialize user list ("+cms_user_file+").");
	    System.exit(1);
	}
	// Checked after configuration so that a content_path line is honoured.
	if(!EdbCMSConfigure.cms_path.isDirectory()) {
	    System.err.println("ERROR: "+EdbCMSConfigure.cms_path+" is not found.");
	    System.exit(1);
	}
	if(EdbCMSConfigure.cms_make_javascript) {
	    cms_make_js();
	}
	if(EdbCMSConfigure.cms_make_stylesheet) {
	    cms_make_css();
	}
	// A single-entry run starts and stops the page makers around one forced make.
	if(EDB.EIDisValid(eid)) {
	    CMSPage.startPageMaker();
	    CMSPage.cms_page_make(new EdbEID(eid),CMS.MM_FORCE);
	    CMSPage.endPageMaker();
	    if(!EdbCMSConfigure.cms_quiet) System.out.println("--- End of Configuration. ---");
	} else if(EdbCMSConfigure.cms_makeall) {
	    // A full build loads the logs, turns on parallel page making and progress output, and
	    // wraps edb_make_cms between opening and closing CMSIndex and between starting and ending
	    // the page makers. It then prints the page statistics.
	    cmsLog.load();
	    EdbCMSConfigure.parallelize = true;
	    EdbCMSConfigure.progress = new TextProgress(System.out,256,1024);
	    EdbCMSConfigure.progress.begin();
	    CMSPage.startPageMaker();
	    CMSIndex.open();
	    edb_make_cms();
	    CMSIndex.close();
	    CMSPage.endPageMaker();
	    EdbCMSConfigure.progress.end();
	    CMSPage.cms_page_stat(System.out);
	}
	// Both transactions are ended before either connection is closed, and the explicit exit ends
	// the process even if other threads are still running.
	CMSUser.edb.egEnd();
	edb.egEnd();
	CMSUser.edb.egClose();
	edb.egClose();
	System.exit(0);
    }

}
