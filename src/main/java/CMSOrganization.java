/*
 * Builds the CMS page for one organization record and the bilingual alphabetical index of all
 * organization pages. makeCaption derives the Japanese and English names and their sort keys.
 * NameComparator reads those keys, so makeCaption must have run on every page before the index is
 * sorted. makeBody writes the header and title bar, lets switch_foot write the main content, then
 * appends links to chiefs, members, sub-organizations and syllabi, each made through
 * cms_page_make. The index page puts the sorted pages under letter anchors and shows each
 * organization's parent chain.
 */
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import jp.ac.tokushima_u.db.common.TextUtility;
import jp.ac.tokushima_u.edb.EDB;
import jp.ac.tokushima_u.edb.EdbCaption;
import jp.ac.tokushima_u.edb.EdbDatum;
import jp.ac.tokushima_u.edb.EdbDoc;
import jp.ac.tokushima_u.edb.EdbEID;
import jp.ac.tokushima_u.edb.EdbTuple;
import jp.ac.tokushima_u.edb.doc.HTML;
import jp.ac.tokushima_u.edb.tuple.EdbOrganization;

class CMSOrganization extends CMSPage {

	/**
	 * Template shared by every organization page and passed to the CMSPage constructor.
	 */
	private static CMSPage organization_pages_template = new CMSPage(6,null,null,"所属別教職員","List of person classified by affiliation",2);
	
	/**
	 * The same object as the constructor's tuple; the cast throws ClassCastException if the tuple
	 * is not an EdbOrganization.
	 */
	private EdbOrganization organization;
	/**
	 * Filled by makeCaption; oi_name_en_idx is the English name with a leading generic phrase
	 * moved to its end, oi_name_pr the pronunciation.
	 */
	private String oi_name_ja,oi_name_en,oi_name_en_idx,oi_name_pr;
	/**
	 * Sort keys: the Japanese one comes from the pronunciation, the English one is the uppercased
	 * index name.
	 */
	private String oi_order_ja,oi_order_en;
	CMSOrganization(EdbTuple tuple,boolean forcemake){
		super(organization_pages_template,tuple,forcemake);
		organization = (EdbOrganization)tuple;
	}

	/**
	 * Links each member that is an organization not mapped to another record (mapto invalid),
	 * making its page first; always returns true.
	 */
	private boolean cms_organization_page_sub_child() {
		EdbDoc doc = getDoc();
		for(EdbDatum d : organization.members()) {
			// Skips invalid eids and entries that are neither current nor future, that is, past
			// ones.
			if(!d.eidIsValid() || (!d.atPresent() && !d.atFuture())) { continue; }
			EdbTuple child = edb.getTuple(d);
			if(child != null && child.isOrganization() && !child.mapto().isValid()) {
				// When cms_makeall is set the child page is forcibly regenerated, otherwise made
				// with MM_NONE.
				CMSPage opage = cms_page_make(child.eid(),EdbCMSConfigure.cms_makeall ? CMS.MM_FORCE : CMS.MM_NONE);
				if(opage == null) { continue; }
				doc.print(cms_page_linkTo(opage,"subsubtitlebar","button3"));
			}
		}
		return true;
	}
	/**
	 * Links each current or future syllabus entry that is not mapped to another record, after
	 * making its page.
	 */
	private boolean cms_organization_page_sub_syllabus() {
		EdbDoc doc = getDoc();
		for(EdbDatum d : organization.iterable("@.syllabus")) {
			if(!d.eidIsValid() || (!d.atPresent() && !d.atFuture())) { continue; }
			EdbTuple child = edb.getTuple(d);
			if(child.mapto().isValid()) { continue; }
			CMSPage spage = cms_page_make(child.eid(),EdbCMSConfigure.cms_makeall ? CMS.MM_FORCE : CMS.MM_NONE);
			if(spage == null) { continue; }
			// The dav directory of the syllabus page is taken from the syllabus record's own XN
			// before its link is printed.
			spage.davdir = EdbCMSConfigure.cms_dav_dir_lookup(child.getXN());
			doc.print(cms_page_linkTo(spage,"subsubtitlebar","button3"));
		}
		return true;
	}
	/**
	 * Two passes over the members: with top=true only persons holding a current title listed in
	 * ca_cms_prefer_listing_top_eid are listed, with top=false all other persons are. For example,
	 * a person with titles A (preferred) and B starts at do_listing=false in the top pass and
	 * flips to true; in the other pass it starts true and flips to false. Returns whether anyone
	 * was listed.
	 */
	private boolean cms_organization_page_sub_person(boolean top) {
		EdbDoc doc = getDoc();

		List<EdbTuple> l_listing_person = new ArrayList<EdbTuple>();			
		for(EdbDatum d : organization.members()) {
			boolean do_listing = !top;
			if(!d.eidIsValid() || (!d.atPresent() && !d.atFuture())) { continue; }
			EdbTuple person = edb.getTuple(d);
			if(!person.isPerson()) { continue; }
			for(EdbDatum td : d.iterable("@.title")) {
				if(!td.eidIsValid() || (!td.atPresent() && !td.atFuture())) { continue; }
				// One preferred title decides; a later non-preferred title does not reset
				// do_listing.
				boolean prefer_top = EdbCMSConfigure.ca_cms_prefer_listing_top_eid.contains(td.eid());
				if(prefer_top) { do_listing = top; } // titleにある方を優先
			}
			if(!do_listing) { continue; }
			l_listing_person.add(person);
		}
		// Pages are made only after the whole list is collected, in member order.
		for(EdbTuple person : l_listing_person) {
			CMSPage ppage = cms_page_make(person.eid(),EdbCMSConfigure.cms_makeall ? CMS.MM_FORCE : CMS.MM_NONE);
			if(ppage == null) { continue; }
			doc.print(cms_page_linkTo(ppage,"subsubtitlebar","button3"));
		}
		return l_listing_person.size()>0;
	}
	/**
	 * Links every current or future chief, making each page from the eid without checking the
	 * record type.
	 */
	private boolean cms_organization_page_sub_chief() {
		EdbDoc doc = getDoc();
		for(EdbDatum d : organization.iterable("@.chief")) {
			if(!d.eidIsValid() || (!d.atPresent() && !d.atFuture())) { continue; }
			CMSPage ppage = cms_page_make(d.eid(),EdbCMSConfigure.cms_makeall ? CMS.MM_FORCE : CMS.MM_NONE);
			if(ppage == null) { continue; }
			doc.print(cms_page_linkTo(ppage,"subsubtitlebar","button3"));
		}
		return true;
	}

	/**
	 * Fixes the order on the page: chiefs, top-priority persons, sub-organizations, remaining
	 * persons, syllabi; the return values are ignored.
	 */
	private boolean cms_organization_page_sub() {
		cms_organization_page_sub_chief();
		cms_organization_page_sub_person(true);
		cms_organization_page_sub_child();
		cms_organization_page_sub_person(false);
		cms_organization_page_sub_syllabus();
		return true;
	}

	/**
	 * Prints a breadcrumb by recursing to the parent first, so the outermost ancestor comes first.
	 * Recursion stops at CMS.MY_ORGAN_EID or at an invalid or unknown eid. For a chain root >
	 * Faculty > Dept it prints "root > Faculty > Dept > ", each crumb linking to ../../XN/eid/.
	 */
	static boolean cms_organization_print_upper(EdbDoc doc,EdbEID eid,boolean japanese) {
		EdbOrganization organization = null;
		if(!eid.isValid()) { return false; }
		organization = edb.getOrganization(eid);
		if(organization == null) { return false; }
		if(!eid.equals(CMS.MY_ORGAN_EID)) {
			cms_organization_print_upper(doc,organization.getHierarchyParent(),japanese);
		}
		EdbDoc.Container con = new EdbDoc.Container();
		// Caption fallback: the main text in the requested language, else the generic main text;
		// if none is valid, the link wraps an empty container.
		EdbCaption cap = organization.getCaption(130);
		if(japanese && TextUtility.textIsValid(cap.getMainJapanese())) {
			con.add(new EdbDoc.Text(cap.getMainJapanese()));
		} else if(!japanese && TextUtility.textIsValid(cap.getMainEnglish())) {
			con.add(new EdbDoc.Text(cap.getMainEnglish()));
		} else if(TextUtility.textIsValid(cap.getMain())) {
			con.add(new EdbDoc.Text(cap.getMain()));
		}
		doc.print(con.linkTo("../../" + organization.getXN() + "/" + organization.eid() + "/"));
		doc.print(new EdbDoc.Text(" > "));
		return true;
	}

	@Override
	boolean makeBody() {
		EdbDoc doc = getDoc();
		if(organization == null) { return false; }
		begin(false);
		// The header colour comes from davdir as set before this call; davdir is reassigned from
		// the tuple's XN only afterwards, for the title bar.
		doc.puts("<div id=\"header\" style=\"background-color:" + davdir.getBGC() + "\">\n");
		doc.puts("<p>\n");
		doc.puts("<table border=\"0\" width=\"100%\">\n");
		doc.print(
				EdbDoc.createTableRow(EdbDoc.TextAlign.Top).add(
						EdbDoc.createCell(
								2,
								1,
								EdbDoc.createImage(topdir + "img/cms.png",HTML.Attr.v_alt(CMS.EDB_CMS_NAME),HTML.Attr.v_width("64")),
								HTML.Attr.v_width("1")
								),
						EdbDoc.createCell(createAffiliation())
						)
				);
		davdir = EdbCMSConfigure.cms_dav_dir_lookup(tuple.getXN());
		doc.print(
				EdbDoc.createCell(createTitleBar()).bgc(davdir.getBGC()).enclosedBy(EdbDoc.CT.TableRow,EdbDoc.TextAlign.Top)
				);
		doc.puts("</table>\n");
		doc.puts("</p>\n");
		doc.puts("</div>\n\n");		
		printNotify_20150220();
		printNotify_20140619();
		doc.print(EdbDoc.createHeading(2,"コンテンツエリア"));
		doc.puts("<div class=\"contents\">\n");
		cms_page_dirindex_prefix();
		// switch_foot writes the main content; if it fails, the body is abandoned and false
		// returned.
		if(!switch_foot()) { return false; }
		// doc is fetched again, so later output goes to whatever getDoc returns after switch_foot.
		doc = getDoc();
		cms_page_dirindex_postfix();
		doc.puts("</div>\n\n");
		doc.print(EdbDoc.createHeading(2,"関連するコンテンツエリア (構成員，下位組織など)"));
		doc.puts("<div class=\"contents\">\n");
		cms_organization_page_sub();
		doc.puts("</div>\n\n");
		return true;
	}

	/**
	 * Prefixes are matched case-insensitively at the start of the English name; the first match in
	 * this order wins and only one prefix is moved.
	 */
	private static String[] abbreviate_list = new String[] {
		"Center for ",
		"Course in ",
		"Course of ",
		"Department of ",
		"Faculty of ",
		"Graduate School of ",
		"Institute for ",
		"Institute of ",
		"Major in ",
		"School of ",
		"Office of ",
		"The "
	};
	@Override
	void makeCaption() {
		EdbCaption cap = organization.getCaption(130);
		oi_name_ja = cap.getMainJapanese();
		oi_name_en = cap.getMainEnglish();
		oi_name_pr = cap.getMainPronounce();
		if(!TextUtility.textIsValid(oi_name_ja)) { oi_name_ja="[" + page_eid + "]"; }
		if(!TextUtility.textIsValid(oi_name_en)) { oi_name_en="[" + page_eid + "]"; }
		oi_order_ja = TextUtility.textToPronounceOrder(oi_name_pr);
		// 英語は略語で索引
		oi_name_en_idx = oi_name_en;
		for(String abbr : abbreviate_list) {
			int len = abbr.length();
			// Names shorter than the prefix are skipped, which keeps substring in range.
			if(oi_name_en.length()<len) { continue; }
			String left = oi_name_en.substring(0,len);
			if(!left.equalsIgnoreCase(abbr)) { continue; }
			oi_name_en_idx = oi_name_en.substring(len)+", "+abbr;
			break;
		}
		oi_order_en = oi_name_en_idx.toUpperCase();
		page_title_en = oi_name_en;
		page_title_ja = oi_name_ja;
	}
	
	/**
	 * Builds the parent chain for the index column, leaving out CMS.MY_ORGAN_EID. Japanese puts
	 * ancestors first, separated by spaces. English puts the own name first, then ", " and the
	 * parent chain, and ends with ".". Called with Dept under Faculty under the root, it gives
	 * "Faculty Dept" in Japanese and "Dept, Faculty." in English.
	 */
	private static EdbDoc.Content cms_organization_print_upper_for_index(EdbEID eid,boolean japanese) {
		EdbDoc.Container container = new EdbDoc.Container();
		if(!eid.isValid()) { return container; }
		EdbOrganization organization = edb.getOrganization(eid); if(organization==null) { return container; }
		if(eid.equals(CMS.MY_ORGAN_EID)){ return container; }
		EdbEID parent = organization.getHierarchyParent();
		// A parent equal to the root counts as no parent, so the chain ends there.
		if(parent.equals(CMS.MY_ORGAN_EID)){ parent = EdbEID.NULL; }
		if(japanese && parent.isValid()) {
			container.add(
					cms_organization_print_upper_for_index(parent,japanese),
					EdbDoc.Text.Space
					);
		}
		EdbCaption cap = organization.getCaption(130);
		if(japanese && TextUtility.textIsValid(cap.getMainJapanese())) {
			container.add(new EdbDoc.Text(cap.getMainJapanese()));
		} else if(!japanese && TextUtility.textIsValid(cap.getMainEnglish())) {
			container.add(new EdbDoc.Text(cap.getMainEnglish()));
		} else if(TextUtility.textIsValid(cap.getMain())) {
			container.add(new EdbDoc.Text(cap.getMain()));
		}
		if(!japanese) {
			if(parent.isValid()) {  container.add(new EdbDoc.Text(", ")); } else { container.add(new EdbDoc.Text(".")); }
		}
		if(!japanese && parent.isValid()) {
			container.add(
					cms_organization_print_upper_for_index(parent,japanese)
					);
		}
		return container;
	}

	/**
	 * Orders pages by the precomputed keys with String.compareTo (UTF-16 code unit order); a null
	 * key from a page whose makeCaption has not run throws NullPointerException.
	 */
	static class NameComparator implements Comparator<CMSOrganization> {
		boolean japanese = false;
		NameComparator(boolean jap) { japanese = jap; }
		@Override public int compare(CMSOrganization o1, CMSOrganization o2) {
			if(japanese){
				return o1.oi_order_ja.compareTo(o2.oi_order_ja);
			} else {
				return o1.oi_order_en.compareTo(o2.oi_order_en);
			}
		}
	}

	static void cms_organization_index_page(EDB ec,CMSPage page,boolean japanese) {
		EdbDoc doc = page.getDoc();
		page.begin(japanese);
		doc.puts("<div id=\"header\">\n");
		doc.puts("<p>\n");
		doc.puts("<table border=\"0\" width=\"100%\">\n");
		doc.print(
				EdbDoc.createTableRow(EdbDoc.TextAlign.Top).add(
						EdbDoc.createCell(
								2,
								1,
								EdbDoc.createImage(page.topdir + "img/cms.png",HTML.Attr.v_alt(CMS.EDB_CMS_NAME),HTML.Attr.v_width("64")),
								HTML.Attr.v_width("1")
								),
						EdbDoc.createCell(
								page.createAffiliation(),
								new EdbDoc.AttributeSpi[]{HTML.Attr.v_class("affiliation")}
								)
						)
				);
		doc.print(
				EdbDoc.createCell(
						EdbDoc.createTableRow(HTML.Attr.v_class("titlebar")).add(
								EdbDoc.createCell(
										EdbDoc.createHeading(1,new EdbDoc.Text(page.getTitle(japanese)),new HTML.Style("padding-left","0px"))
										),
								EdbDoc.createCell(
										HTML.createInput_button(new EdbDoc.Text(CMS.BILINGUAL(japanese,"English","Japanese")),HTML.Attr.v_onclick("top.location='"+CMS.BILINGUAL(japanese,CMS.ORGANIZATION_INDEX_PAGE_en,CMS.ORGANIZATION_INDEX_PAGE_ja)+"';"),HTML.Attr.v_class("button1")),
										new EdbDoc.AttributeSpi[]{HTML.Attr.v_width("1")}
										)
								).enclosedBy(EdbDoc.CT.Table,HTML.Style.Border_none,HTML.Attr.Width_p100)
						).enclosedBy(EdbDoc.CT.TableRow, EdbDoc.TextAlign.Top)
				);
		doc.puts("</table>\n");
		doc.puts("</p>\n");
		doc.puts("</div>\n\n");
		doc.puts("<div class=\"contents\">\n");
		// cap_index0 holds the heading characters shown; cap_index1 holds the characters compared
		// with the first character of each sort key, converted to katakana for Japanese and
		// unchanged for English.
		char[] cap_index0,cap_index1;
		{
			if(japanese) {						
				cap_index0 = 
				CMS.LEXICOGRAPHICAL_ORDER_ja.toCharArray();
				cap_index1 = new char[cap_index0.length];
				for(int i=0;i<cap_index1.length;i++) { cap_index1[i] = (char)TextUtility.textToKatakana(cap_index0[i]); }
			} else {
				cap_index0 = CMS.LEXICOGRAPHICAL_ORDER_en.toCharArray();
				cap_index1 = CMS.LEXICOGRAPHICAL_ORDER_en.toCharArray();
			}
		}
		int cap_max = cap_index0.length;
		doc.puts("<table border=\"0\" width=\"100%\">\n");
		EdbDoc.Container cell = EdbDoc.createCell();
		// One jump button per heading character, jumping to the anchor whose id is that character.
		for(int i=0;i<cap_max;i++) {
			cell.add(
					HTML.createInput_button(new EdbDoc.Text(""+cap_index0[i]),HTML.Attr.v_onclick("top.location.replace('#"+cap_index0[i]+"');"),HTML.Attr.v_class("button2"))
					);			
		}
		doc.print(
				cell.enclosedBy(EdbDoc.CT.TableRow),				
				EdbDoc.createCell(new HTML.RawText("<hr />")).enclosedBy(EdbDoc.CT.TableRow)
				);
		int num = 0;
		int cap_idx = -1;
		List<CMSOrganization> l_page = new ArrayList<CMSOrganization>();
		// Collects every registered CMSOrganization page that has a tuple.
		for(CMSPage opage : hm_cms_pages.values()) {
			if(opage instanceof CMSOrganization && opage.tuple != null) { l_page.add((CMSOrganization)opage); }
		}
		// Sorts through an array copy; an empty list skips sorting.
		if(l_page.size()>0) {
			CMSOrganization[] pages = l_page.toArray(new CMSOrganization[0]);
			Arrays.sort(pages,new NameComparator(japanese));
			l_page = new ArrayList<CMSOrganization>(Arrays.asList(pages));
		}
		EdbDoc.Container table = EdbDoc.createTable(HTML.Style.Border_none,HTML.Attr.v_class("listing"));
		for(CMSOrganization opage : l_page) {
			String cap = japanese ? opage.oi_order_ja : opage.oi_order_en;
			// An empty key gives character 0, below any heading.
			char new_cap = (cap.length()>0)?cap.charAt(0):0;
			// Emits every not yet emitted heading whose comparison character is at most the key's
			// first character; cap_idx only grows, so each heading appears once. With headings A,
			// B, C and keys "BIOLOGY", "BOTANY", "CHEM", the first key emits A and B, the second
			// none, the third C.
			if(cap_idx < 0 || cap_index1[cap_idx] < new_cap) {
				for(;cap_idx+1<cap_max && cap_index1[cap_idx+1]<=new_cap;) {
					cap_idx++;
					table.add(
							EdbDoc.createTableRow(EdbDoc.TextAlign.Left,EdbDoc.TextAlign.Top)
							.add(
									EdbDoc.createCell(EdbDoc.TextAlign.Left)
									.bgc(((cap_idx%2)!=0) ? CMS.ITEM_BGC1 : CMS.ITEM_BGC2)
									)
							.add(
									EdbDoc.createBlock(new EdbDoc.Text(""+cap_index0[cap_idx]),HTML.Attr.v_class("cap"),HTML.Attr.v_id(""+cap_index0[cap_idx])),
									CMS.BILINGUAL(japanese,CMS.RtnTOP_ja,CMS.RtnTOP_en)
									)
							);
					num++;
				}
			}
			// Pages that do not exist get no row, though the headings before them are already
			// emitted.
			if(!opage.exists()) { continue; }
			// The background alternates by heading group rather than by row; cap_idx of -1 gives a
			// remainder of -1, so ITEM_BGC1.
			EdbDoc.Container row = EdbDoc.createTableRow(EdbDoc.TextAlign.Left, EdbDoc.TextAlign.Top).bgc(((cap_idx%2)!=0) ? CMS.ITEM_BGC1 : CMS.ITEM_BGC2);
			EdbDoc.Container cell1 = EdbDoc.createCell();
			if(opage.exists()) {
				cell1.add(page.cms_page_JavascriptLinkTo(
								CMS.BILINGUAL(japanese,opage.oi_name_ja,opage.oi_name_en_idx),
								opage.getDir(),"_blank")
								);
			} else {
				cell1.add(new EdbDoc.Text(CMS.BILINGUAL(japanese,opage.oi_name_ja,opage.oi_name_en_idx)));
			}
			row.add(cell1);
			cell1 = EdbDoc.createCell();
			// The second column shows the parent chain, empty when the parent eid is invalid.
			EdbEID parent = opage.organization.getHierarchyParent();
			if(parent.isValid()) {
				cell1.add(
						cms_organization_print_upper_for_index(parent,japanese)
						);
			}
			row.add(cell1);
			table.add(row);
			num++;
		}
		// Emits the remaining headings, so every jump button has an anchor even with no pages
		// under it.
		for(;cap_idx+1<cap_max;) {
			cap_idx++;
			table.add(
					EdbDoc.createTableRow(EdbDoc.TextAlign.Left,EdbDoc.TextAlign.Top)
					.add(
							EdbDoc.createCell(EdbDoc.TextAlign.Left).bgc(((cap_idx%2)!=0) ? CMS.ITEM_BGC1 : CMS.ITEM_BGC2)
							)
					.add(
							EdbDoc.createBlock(new EdbDoc.Text(""+cap_index0[cap_idx]),HTML.Attr.v_class("cap"),HTML.Attr.v_id(""+cap_index0[cap_idx])),
							CMS.BILINGUAL(japanese,CMS.RtnTOP_ja,CMS.RtnTOP_en)
							)
					);
			num++;
		}
		doc.print(
				EdbDoc.createCell(table,new EdbDoc.AttributeSpi[]{EdbDoc.TextAlign.Center}).enclosedBy(EdbDoc.CT.TableRow)			
				);
		doc.puts("</table>\n");
		doc.puts("</div>\n");
		page.end(japanese);
	}

}
