/*
 * Gathers the host names, URL roots, file-system paths, reserved file names, colours and caption
 * mode that the CMS code shares, so that other classes such as CMSIndex read them from one place.
 * It also offers small helpers that pick the Japanese or English variant of a string or document
 * content, and a DavDir record whose colour getters fall back to default greys.
 */
import jp.ac.tokushima_u.db.common.TextUtility;
import jp.ac.tokushima_u.edb.EDB;
import jp.ac.tokushima_u.edb.EdbDoc;
import jp.ac.tokushima_u.edb.EdbEID;
import jp.ac.tokushima_u.edb.doc.HTML;

class CMS {
	static	final	String	WEB_SERVER	= "web.campus.example";

	static	final	String	EDB_ADMIN_MAILADDR	= "edb-admin@campus.example";

	static	final	String	EDB_CMS_LDAP_SERVER		= "cms-ldap.campus.example";
	static	final	String	EDB_CMS_PKI_SERVER		= "cms-pki.campus.example";
	static	final	String	WWW_CMS					= "/DAV";
	/**
	 * Built as "/WWW/cms/data" + WWW_CMS, giving "/WWW/cms/data/DAV", so the file-system path ends
	 * with the same "/DAV" segment that the DAV URLs below append to the server root.
	 */
	static	final	String	WWW_PATH				= "/WWW/cms/data" + WWW_CMS;
	static	final	String	WWW_LDAP_PATH			= "/home/cms/DAV";
	static	final	String	CMS_JS_NAME				= "cms.js";
	static	final	String	CMS_CSS_NAME			= "cms.css";
	static	final	String	CMS_USER_FILE			= "users";

	static	final	String	EDB_CMS_NAME			= "EDB/CMS";
	static	final	String	EDB_CMS_SERVER			= "cms.campus.example";

	static	final	String	EDB_CMS_PORTAL_URL			= "http://" + EDB_CMS_SERVER;
	static	final	String	EDB_CMS_SERVER_URL			= "https://" + EDB_CMS_SERVER;
	static	final	String	EDB_CMS_PKI_SERVER_URL		= "https://" + EDB_CMS_PKI_SERVER;
	static	final	String	EDB_CMS_DAV_URL				= EDB_CMS_PORTAL_URL + WWW_CMS;
	static	final	String	EDB_CMS_DAVs_URL			= EDB_CMS_SERVER_URL + WWW_CMS;
	/**
	 * Both configuration endpoints and the "s" search endpoint sit under "/cgi-sbin" on https
	 * roots, while the plain search endpoint sits under "/cgi-bin" on the http portal root.
	 */
	static	final	String	EDB_CMS_CONFIG_URL			= EDB_CMS_SERVER_URL + "/cgi-sbin/cms-config";
	static	final	String	EDB_CMS_PKI_CONFIG_URL		= EDB_CMS_PKI_SERVER_URL + "/cgi-sbin/cms-config";
	static	final	String	EDB_CMS_SEARCH_URL			= EDB_CMS_PORTAL_URL + "/cgi-bin/cms-search";
	static	final	String	EDB_CMS_SEARCHs_URL			= EDB_CMS_SERVER_URL + "/cgi-sbin/cms-search";
	static	final	EdbEID		MY_ORGAN_EID		= EDB.EID_MyOrganizationTop;

	static	final	String	NAME_OF_CONTENTS		= "CMS";
	static	final	String	INDEX_HEAD				= ".head.html";
	static	final	String	INDEX_FOOT				= ".foot.html";
	static	final	String	HT_ACCESS				= ".htacc";
	static	final	String	HT_ACCESS_DELETABLE		= ".acc";
	static	final	String	HT_PASSWD				= "@passwd";
	static	final	String	HT_LDAP_ACCESS_DELETABLE	= ".ldap-acc";
	static	final	String	HT_LDAP_S_ACCESS_DELETABLE	= ".ldap-sacc";
	static	final	String	HT_S_ACCESS				= ".htsacc";
	static	final	String	HT_S_ACCESS_DELETABLE	= ".sacc";
	static	final	String	DAV_INDEX				= "@davindex.html";

	/**
	 * Passed to getCaption for the titles of record pages and folders and the keywords of the
	 * contents index.
	 */
	static	final	int			CAPTION_MODE		= 190;

	static	final	String			PERSON_INDEX_PAGE_ja	= "person-idx-ja.html";
	static	final	String			PERSON_INDEX_PAGE_en	= "person-idx-en.html";
	static	final	String			KEYWORD_INDEX_PAGE_ja	= "keyword-idx-ja.html";
	static	final	String			KEYWORD_INDEX_PAGE_en	= "keyword-idx-en.html";
	static	final	String			ORGANIZATION_INDEX_PAGE_ja	= "organization-idx-ja.html";
	static	final	String			ORGANIZATION_INDEX_PAGE_en	= "organization-idx-en.html";
	
	static final String		ITEM_BGC1	= "#d0ffd0";
	static final String		ITEM_BGC2	= "#d0d0ff";
	static final String		DEFAULT_NAME_BGC	= "#c0c0c0";
	static final String		DEFAULT_NAME_BGC2	= "#e0e0e0";

	/**
	 * Returns ja when j is true and en otherwise; BILINGUAL3 wraps the chosen text in a prefix and
	 * suffix, so BILINGUAL3(false,"[","日","En","]") yields "[En]".
	 */
	static	String	BILINGUAL(boolean j,String ja,String en) { return j?ja:en; }
	static	EdbDoc.Content	BILINGUAL(boolean j,EdbDoc.Content ja,EdbDoc.Content en) { return j?ja:en; }
	static	String	BILINGUAL3(boolean j,String p,String ja,String en,String s) { return p+BILINGUAL(j,ja,en)+s; }

	/**
	 * Kana in gojūon order, including ゐ and ゑ, and the Latin capitals A to Z, one character per
	 * position.
	 */
	static final String		LEXICOGRAPHICAL_ORDER_ja	= "あいうえおかきくけこさしすせそたちつてとなにぬねのはひふへほまみむめもやゆよらりるれろわゐゑをん";
	static final String		LEXICOGRAPHICAL_ORDER_en	= "ABCDEFGHIJKLMNOPQRSTUVWXYZ";

	static final String		TOPANC	= "page.top";


	/**
	 * Each button is built once when the class loads and is shared by every page that uses it. A
	 * click replaces the top window's location with "#page.top"; the label is "△" for Japanese
	 * pages and "Top" for English pages, and both buttons use the class "button1".
	 */
	static	final	EdbDoc.Content	RtnTOP_ja	= HTML.createInput_button(new EdbDoc.Text("△"),HTML.Attr.v_onclick("top.location.replace('#"+TOPANC+"');"),HTML.Attr.v_class("button1"));
	static	final	EdbDoc.Content	RtnTOP_en	= HTML.createInput_button(new EdbDoc.Text("Top"),HTML.Attr.v_onclick("top.location.replace('#"+TOPANC+"');"),HTML.Attr.v_class("button1"));



	static	final	String	CMS_SPECIAL_FILE_REPLACE	= "@replace.url";
	static	final	String	CMS_SPECIAL_FILE_HERE	= "@here.url";
	static	final	String	CMS_SPECIAL_FILE_READER	= "@reader";
	static	final	String	CMS_SPECIAL_FILE_WRITER	= "@writer";
	static	final	String	CMS_SPECIAL_FILE_CONFIG	= "@config";

	static	final	String	CMS_SPECIAL_FILE_LDAP	= "@ldap";
	static	final	String	CMS_SPECIAL_FILE_LDAP_RESULT	= CMS_SPECIAL_FILE_LDAP+"-result.txt";

	static	final	String	CMS_SPECIAL_FILE_ACCESS_LOG	= "@access-log";

	static	final	String	CMS_CONFIG_noindex	= "noindex";
	static	final	String	CMS_CONFIG_logoutput	= "log-output";


	static	final	String	CMS_DIR_UNIVERSITY	= "@University";
	static	final	String	CMS_DIR_USER	= "@User";
	static	final	String	CMS_DIR_MEMBER	= "@Member";
	static	final	String	CMS_DIR_WRITABLE	= "@Writable";


	static	final	int		MM_NONE		= 0;
	static	final	int		MM_IF_EXIST	= 1;
	static	final	int		MM_DELAY	= 2;
	static	final	int		MM_FORCE	= 3;

	/**
	 * CMSIndex writes the index as "dav.idx.tmp" under cms_idx_path and renames that file to
	 * "dav.idx" on close, so readers only ever see a finished index under this name.
	 */
	static	final	String	CONTENTS_INDEX_NAME	= "dav.idx";

	static	final	String	PAGE_LISTING_BY_FOLDER_ID	= "folder-listing";
	static	final	String	PAGE_LISTING_BY_WEB_ID		= "web-listing";

	/**
	 * Holds one directory's names and background colours; when TextUtility.textIsValid rejects bgc
	 * or bgc2, the getters return DEFAULT_NAME_BGC ("#c0c0c0") or DEFAULT_NAME_BGC2 ("#e0e0e0")
	 * instead, so a null bgc still yields a usable colour.
	 */
	static	class	DavDir {
		String	xn,bgc,bgc2;
		String	uxn;
		boolean	index;

		String	getXN()		{ return xn; }
		String	getUXN()	{ return uxn; }
		String	getBGC()	{ return TextUtility.textIsValid(bgc)?bgc:CMS.DEFAULT_NAME_BGC; }
		String	getBGC2()	{ return TextUtility.textIsValid(bgc2)?bgc2:CMS.DEFAULT_NAME_BGC2; }
	};

}
