/*
 * Builds one page per person and a bilingual index page that lists every existing person page
 * under alphabet or kana caption rows. cms_get_person_info builds the display names and the sort
 * keys from the first surname, given-name and middle-name datums, and makeCaption calls it to set
 * the page titles. NameComparator sorts by those keys, which are set only there, so each listed
 * page must have had makeCaption run first or compareTo meets a null key. cms_person_index_page
 * collects CMSPerson pages from hm_cms_pages, sorts them and writes jump buttons that target the
 * anchors of the caption rows.
 */
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import jp.ac.tokushima_u.db.common.TextUtility;
import jp.ac.tokushima_u.edb.EDB;
import jp.ac.tokushima_u.edb.EdbDatum;
import jp.ac.tokushima_u.edb.EdbDoc;
import jp.ac.tokushima_u.edb.EdbTC;
import jp.ac.tokushima_u.edb.EdbTuple;
import jp.ac.tokushima_u.edb.doc.HTML;
import jp.ac.tokushima_u.edb.tuple.EdbPerson;

class CMSPerson extends CMSPage {
  /**
   * Shared by every CMSPerson and handed to the CMSPage constructor as the template.
   */
  static private CMSPage person_pages_template =
    new CMSPage(0, null, null, "個人", "Person", 2);
  /**
   * The same tuple as the superclass field, cast once here; a tuple that is not an EdbPerson
   * throws ClassCastException.
   */
  private EdbPerson person;

  private String pi_name_ja;	// 日本語氏名
  private String pi_name_en;	// 英語氏名
  private String pi_name_pr;	// 氏名(カナ)
  /**
   * Derived from pi_name_pr, the pronunciation, not from pi_name_ja.
   */
  private String pi_order_ja;	// 五十音順の順序決定用
  /**
   * Empty when the English name holds any non-ASCII character, so such people sort ahead of all
   * others in the English index.
   */
  private String pi_order_en;	// 英字のABC並び順の順序決定用

  CMSPerson(EdbTuple tuple, boolean forcemake) {
    super(person_pages_template, tuple, forcemake);
    person = (EdbPerson)tuple;
  }

  // 個人の名前表示のためのフラグ値
  static final int P_SMALL	= 1;
  /**
   * Bits combine with |; the index passes P_AFFILIATION|P_InTABLE|P_BOLD = 8+16+32 = 56, of which
   * cms_linkTo_person_page acts only on P_BOLD.
   */
  static final int P_PORTRAIT	= 2;
  static final int P_TITLE	= 4;
  static final int P_AFFILIATION= 8;
  static final int P_InTABLE	= 16;
  static final int P_BOLD	= 32;	// 名前を強調

  /**
   * For each part, the English name prefers English and falls back to Japanese, the Japanese name
   * does the reverse, and the pronunciation is taken only when valid. With surname Yamada/山田 and
   * given name Taro/太郎 and no middle name, the strings before normalising are "Yamada, Taro " and
   * "山田 太郎 ".
   */
  private void cms_get_person_info() {
    pi_name_en = "";
    pi_name_ja = "";
    pi_name_pr = "";
    EdbTC tc;
    EdbDatum datum;
    // Only the first datum of each name item is used.
    tc = person.seek("@.surname");
    if (tc != null && (datum = tc.getFirstDatum()) != null) {
      if (datum.EnglishIsValid()) {
        pi_name_en += datum.getEnglish();
      } else if (datum.JapaneseIsValid()) {
        pi_name_en += datum.getJapanese();
      }
      if (datum.JapaneseIsValid()) {
        pi_name_ja += datum.getJapanese();
      } else if (datum.EnglishIsValid()) {
        pi_name_ja += datum.getEnglish();
      }
      if (datum.PronounceIsValid()) {
        pi_name_pr += datum.getPronounce();
      }
    }
    // Separators are appended even when there is no surname, so the English name then starts with
    // ", ".
    pi_name_en += ", ";
    pi_name_ja += " ";
    pi_name_pr += " ";

    tc = person.seek("@.givenname");
    EdbDatum givenDatum;
    if (tc != null && (givenDatum = tc.getFirstDatum()) != null) {
      if (givenDatum.EnglishIsValid()) {
        pi_name_en += givenDatum.getEnglish();
      } else if (givenDatum.JapaneseIsValid()) {
        pi_name_en += givenDatum.getJapanese();
      }
      if (givenDatum.JapaneseIsValid()) {
        pi_name_ja += givenDatum.getJapanese();
      } else if (givenDatum.EnglishIsValid()) {
        pi_name_ja += givenDatum.getEnglish();
      }
      if (givenDatum.PronounceIsValid()) {
        pi_name_pr += givenDatum.getPronounce();
      }
    }
    pi_name_en += " ";
    pi_name_ja += " ";
    pi_name_pr += " ";

    tc = person.seek("@.middlename");
    EdbDatum middleDatum;
    if (tc != null && (middleDatum = tc.getFirstDatum()) != null) {
      if (middleDatum.EnglishIsValid()) {
        pi_name_en += middleDatum.getEnglish();
      } else if (middleDatum.JapaneseIsValid()) {
        pi_name_en += middleDatum.getJapanese();
      }
      if (middleDatum.JapaneseIsValid()) {
        pi_name_ja += middleDatum.getJapanese();
      } else if (middleDatum.EnglishIsValid()) {
        pi_name_ja += middleDatum.getEnglish();
      }
      if (middleDatum.PronounceIsValid()) {
        pi_name_pr += middleDatum.getPronounce();
      }
    }

    // Normalised before the sort keys below are derived from these strings.
    pi_name_en = TextUtility.textToOneLine(pi_name_en);
    pi_name_ja = TextUtility.textToOneLine(pi_name_ja);
    pi_name_pr = TextUtility.textToOneLine(pi_name_pr);

    // A person with no pronunciation gets a key built only from the separators.
    pi_order_ja = TextUtility.textToPronounceOrder(pi_name_pr);

    // A name that fell back to Japanese is not ASCII and gets an empty key.
    if (TextUtility.textIsAscii(pi_name_en)) {
      pi_order_en = pi_name_en.toUpperCase();
    } else {
      pi_order_en = "";
    }
  }

  /**
   * Returns a cell with a link, opened in a new window, from the given page to this person's
   * directory, labelled with this person's title in the chosen language. P_SMALL adds the listing
   * class and P_BOLD bolds the cell.
   */
  private EdbDoc.Content cms_linkTo_person_page(CMSPage page, int mode, boolean japanese) {
    EdbDoc.Container cell = EdbDoc.createCell();
    if ((mode & P_SMALL) != 0) {
      cell.add(HTML.Attr.v_class("listing"));
    }
    if ((mode & P_BOLD) != 0) {
      cell.add(EdbDoc.TextWeight.Bold);
    }
    cell.add(page.cms_page_JavascriptLinkTo(getTitle(japanese), getDir(), "_blank"));
    return cell;
  }

  @Override
  boolean makeBody() {
    EdbDoc doc = getDoc();
    begin(false);
    doc.puts("<div id=\"header\" style=\"background-color:"+davdir.getBGC()+"\">\n");
    doc.puts("<p>\n");
    doc.puts("<table border=\"0\" width=\"100%\">\n");
    doc.print(EdbDoc.createTableRow(EdbDoc.TextAlign.Top)
              .add(EdbDoc.createCell(2, 1,
                                     EdbDoc.createImage(topdir+"img/cms.png",
                                                        HTML.Attr.v_alt(CMS.EDB_CMS_NAME),
                                                        HTML.Attr.v_width("64")),
                                     HTML.Attr.v_width("1")),
                   EdbDoc.createCell(createAffiliation())));
    doc.print(EdbDoc.createCell(createTitleBar())
              .bgc(davdir.getBGC())
              .enclosedBy(EdbDoc.CT.TableRow, EdbDoc.TextAlign.Top)
              );
    doc.puts("</table>\n");
    doc.puts("</p>\n");
    doc.puts("</div>\n\n");

    printNotify_20150220();
    printNotify_20140619();

    doc.print(EdbDoc.createHeading(2, "コンテンツエリア"));
    doc.puts("<div class=\"contents\">\n");
    cms_page_dirindex_prefix();
    if (!switch_foot()) { return false; }
    // Fetched again so that the closing output goes to whatever getDoc returns after switch_foot.
    doc = getDoc();
    cms_page_dirindex_postfix();
    doc.puts("</div>\n\n");

    cms_page_body_reference();

    return true;
  }

  @Override
  void makeCaption() {
    cms_get_person_info();
    page_title_ja = pi_name_ja;
    page_title_en = pi_name_en;
  }

  /**
   * Uses String.compareTo, i.e. UTF-16 code unit order, on pi_order_ja or pi_order_en. An empty
   * English key sorts before every non-empty key.
   */
  static class NameComparator implements Comparator<CMSPerson>{
    boolean japanese;
    NameComparator(boolean jap){japanese = jap;}

    public int
    compare(CMSPerson o1, CMSPerson o2){
      if (japanese){
        return o1.pi_order_ja.compareTo(o2.pi_order_ja);
      } else {
        return o1.pi_order_en.compareTo(o2.pi_order_en);
      }
    }
  }

  /**
   * Writes the whole index into the given page, between begin and end. The header holds a button
   * that switches to the other language's index page.
   */
  static
  void
  cms_person_index_page(EDB ec, CMSPage page, boolean japanese) {
    EdbDoc doc = page.getDoc();
    page.begin(japanese);
    doc.puts("<div id=\"header\">\n");
    doc.puts("<p>\n");
    doc.puts("<table border=\"0\" width=\"100%\">\n");
    doc.print(EdbDoc.createTableRow(EdbDoc.TextAlign.Top)
              .add(EdbDoc.createCell(2, 1,
                                     EdbDoc.createImage(page.topdir+"img/cms.png",
                                                        HTML.Attr.v_alt(CMS.EDB_CMS_NAME),
                                                        HTML.Attr.v_width("64")),
                                     HTML.Attr.v_width("1")),
                   EdbDoc.createCell(page.createAffiliation(),
                                     HTML.Attr.v_class("affiliation"))
                   )
              );
    doc.print(EdbDoc.createCell(EdbDoc.createTableRow(HTML.Attr.v_class("titlebar"))
                                .add(EdbDoc.createCell(EdbDoc.createHeading(1, page.getTitle(japanese),
                                                                            new HTML.Style("padding-left", "0px"))
                                                       ),
                                     EdbDoc.createCell(HTML.createInput_button(new EdbDoc.Text(CMS.BILINGUAL(japanese, "English", "Japanese")),
                                                                               HTML.Attr.v_onclick("top.location='"+CMS.BILINGUAL(japanese, CMS.PERSON_INDEX_PAGE_en, CMS.PERSON_INDEX_PAGE_ja)+"';"),
                                                                               HTML.Attr.v_class("button1")),
                                                       HTML.Attr.v_width("1")
                                                       )
                                     )
                                .enclosedBy(EdbDoc.CT.Table,
                                            HTML.Style.Border_none,
                                            HTML.Attr.Width_p100)
                                )
              .enclosedBy(EdbDoc.CT.TableRow, EdbDoc.TextAlign.Top)
              );
    doc.puts("</table>\n");
    doc.puts("</p>\n");
    doc.puts("</div>\n\n");

    doc.puts("<div class=\"contents\">\n");
    // cap_index0 holds the characters shown on buttons and captions. cap_index1 holds the values
    // compared with the first character of each key, turned into katakana for Japanese and
    // identical for English.
    char [] cap_index0,cap_index1;
    if (japanese){
      cap_index0 = CMS.LEXICOGRAPHICAL_ORDER_ja.toCharArray();
      cap_index1 = new char[cap_index0.length];
      for (int i=0;i<cap_index1.length;i++){
	cap_index1[i] = (char)TextUtility.textToKatakana(cap_index0[i]);
      }
    } else {
      String eng=CMS.LEXICOGRAPHICAL_ORDER_en;
      cap_index0 = eng.toCharArray();
      cap_index1 = eng.toCharArray();
    }
    int cap_max = cap_index0.length;
    doc.puts("<table border=\"0\" width=\"100%\">\n");
    EdbDoc.Container cell = EdbDoc.createCell();
    // One button per index character, jumping to the anchor whose id is that character; the
    // caption rows below create those anchors.
    for (int i=0; i<cap_max; i++) {
      cell.add(HTML.createInput_button(new EdbDoc.Text(String.valueOf(cap_index0[i])),
                                       HTML.Attr.v_onclick("top.location.replace('#"+cap_index0[i]+"');"),
                                       HTML.Attr.v_class("button2")));
    }
    doc.print(cell.enclosedBy(EdbDoc.CT.TableRow));
    doc.print(EdbDoc.createCell(new HTML.RawText("<hr />"))
              .enclosedBy(EdbDoc.CT.TableRow));
    int num = 0;


    int cap_idx = -1;

    // Only pages that have a tuple and exist are listed.
    List<CMSPerson> l_page = new ArrayList<CMSPerson> ();
    for (CMSPage ppage:hm_cms_pages.values()){
      if (ppage instanceof CMSPerson){
        if (ppage.tuple != null && ppage.exists()){
          l_page.add((CMSPerson)ppage);
        }
      }
    }
    if (l_page.size()>0){
      CMSPerson [] pages = l_page.toArray(new CMSPerson[0]);
      // Arrays.sort on objects is stable, so people with equal keys keep the order in which the
      // map iterated them.
      Arrays.sort(pages,new NameComparator(japanese));
      l_page = new ArrayList<CMSPerson> (Arrays.asList(pages));
    }

    EdbDoc.Container table = EdbDoc.createTable(HTML.Style.Border_none,
                                                HTML.Attr.v_class("listing"));
    for (CMSPerson ppage:l_page){
      String cap = japanese ? ppage.pi_order_ja : ppage.pi_order_en;
      // An empty key gives 0, which lies below any non-zero index character, so its row comes
      // before the first caption with cap_idx -1.
      char new_cap = cap.length()>0 ? cap.charAt(0) : 0;
      // Emits a caption row for each index character up to the first character of this key,
      // including characters that have no people, so every button's anchor exists. With index
      // characters A, B, C and keys BAKER then CARR, BAKER emits A and B and sits under cap_idx 1,
      // then CARR emits C. Row colour alternates with the parity of cap_idx.
      if (cap_idx < 0 || cap_index1[cap_idx] < new_cap){
        while (cap_idx+1 < cap_max && cap_index1[cap_idx+1] <= new_cap){
          cap_idx++;
          table.add(EdbDoc.createTableRow(EdbDoc.TextAlign.Left, EdbDoc.TextAlign.Top)
                    .add(EdbDoc.createCell(EdbDoc.TextAlign.Left)
                         .bgc(0 != (cap_idx % 2) ? CMS.ITEM_BGC1 : CMS.ITEM_BGC2))
                    .add(EdbDoc.createBlock(new EdbDoc.Text(String.valueOf(cap_index0[cap_idx])),
                                            HTML.Attr.v_class("cap"),
                                            HTML.Attr.v_id(""+cap_index0[cap_idx])),
                         CMS.BILINGUAL(japanese, CMS.RtnTOP_ja, CMS.RtnTOP_en)
                         ));num++;
        }
      }
      table.add(ppage.cms_linkTo_person_page(page, P_AFFILIATION | P_InTABLE | P_BOLD, japanese)
                .enclosedBy(EdbDoc.CT.TableRow, EdbDoc.TextAlign.Left, EdbDoc.TextAlign.Top)
                .bgc(0 != (cap_idx % 2) ? CMS.ITEM_BGC1 : CMS.ITEM_BGC2));num++;
    }
    // Emits captions for the index characters after the last person, so their anchors exist as
    // well.
    while (cap_idx+1 < cap_max){
      cap_idx++;
      table.add(EdbDoc.createTableRow(EdbDoc.TextAlign.Left, EdbDoc.TextAlign.Top)
                .add(EdbDoc.createCell(EdbDoc.TextAlign.Left)
                     .bgc(0 != (cap_idx % 2) ? CMS.ITEM_BGC1 : CMS.ITEM_BGC2))
                .add(EdbDoc.createBlock(new EdbDoc.Text(String.valueOf(cap_index0[cap_idx])),
                                        HTML.Attr.v_class("cap"),
                                        HTML.Attr.v_id(""+cap_index0[cap_idx])),
                     CMS.BILINGUAL(japanese, CMS.RtnTOP_ja, CMS.RtnTOP_en)
                     ));num++;
    }
    doc.print(EdbDoc.createCell(table, EdbDoc.TextAlign.Center)
              .enclosedBy(EdbDoc.CT.TableRow)
              );

    doc.puts("</table>\n");

    doc.puts("</div>\n");
    page.end(japanese);
  }
}
