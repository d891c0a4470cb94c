/*
 * Builds an education-program page: a header, the main contents area, then a related area of links
 * to category and lecture pages found under the tuple's @.category items.
 * cms_syllabus_page_sub_child makes two passes over the categories. The first passes each current
 * or future eid to prepareTuple, and the second makes those pages and prints links. A category
 * without an eid is printed as a "Japanese / English" heading instead.
 */
import jp.ac.tokushima_u.edb.EdbDatum;
import jp.ac.tokushima_u.edb.EdbDoc;
import jp.ac.tokushima_u.edb.EdbTC;
import jp.ac.tokushima_u.edb.EdbTuple;
import jp.ac.tokushima_u.edb.doc.HTML;

class CMSSyllabus extends CMSPage {
  static private CMSPage syllabus_pages_template =
    new CMSPage(6, null, null, "教育プログラム", "Education Program", 2);
  CMSSyllabus(EdbTuple tuple, boolean forcemake) {
    super(syllabus_pages_template, tuple, forcemake);
  }

  /**
   * Returns false, printing nothing, when there is no @.category datum.
   */
  private boolean cms_syllabus_page_sub_child() {
    EdbDoc doc = getDoc();
    EdbTC tc = tuple.seek("@.category");
    if (tc != null && tc.hasDatum()) {
      for (EdbDatum d:tc){
        if (d.eidIsValid()){
          // A category that is neither present nor future is skipped together with all of its
          // lectures. Categories without an eid get no date check.
          if (!d.atPresent() && !d.atFuture()){
            continue;
          }
          prepareTuple(d.eid());
        }
        // Each lecture is checked by its own date, independently of its category.
        for (EdbDatum ld:d.iterable("@.lecture")){
          if (ld.atPresent() || ld.atFuture()){
            prepareTuple(ld.eid());
          }
        }
      }

      for (EdbDatum d:tc){
        if (d.eidIsValid()){
          if (!d.atPresent() && !d.atFuture()){
            continue;
          }
          // With cms_makeall set, the page is forced to be made. A null result simply prints no
          // link.
          CMSPage spage = cms_page_make(d.eid(), EdbCMSConfigure.cms_makeall ? CMS.MM_FORCE : CMS.MM_NONE);
          if (spage != null) {
            doc.print(cms_page_linkTo(spage, "subsubtitlebar", "button3"));
          }
        } else {
          EdbDoc.Container heading3 = EdbDoc.createHeading(3);
          if (d.JapaneseIsUsable()){
            heading3.add(new EdbDoc.Text(d.getUsableJapanese()));
          }
          // The separator is added even when one or both languages are unusable.
          heading3.addText(" / ");
          if (d.EnglishIsUsable()){
            heading3.add(new EdbDoc.Text(d.getUsableEnglish()));
          }
          doc.print(heading3);
        }
        for (EdbDatum ld:d.iterable("@.lecture")){
          if (ld.atPresent() || ld.atFuture()){
            CMSPage lpage = cms_page_make(ld.eid(), EdbCMSConfigure.cms_makeall ? CMS.MM_FORCE : CMS.MM_NONE);
            if (lpage != null) {
              doc.print(cms_page_linkTo(lpage, "subsubtitlebar", "button3"));
            }
          }
        }
      }
      return true;
    } else {
      return false;
    }
  }

  /**
   * The child's result is ignored, so a page without categories still gets an empty related area.
   */
  private boolean cms_syllabus_page_sub() {
    cms_syllabus_page_sub_child();
    return true;
  }

  @Override
  boolean makeBody() {
    EdbDoc doc = getDoc();
    // Returns before begin is called, so nothing is written for a missing tuple.
    if (tuple == null){
      return false;
    }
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
    // A failed switch aborts before the related-content area is written.
    if (!switch_foot()) { return false; }
    doc = getDoc();
    cms_page_dirindex_postfix();
    doc.puts("</div>\n\n");

    doc.print(EdbDoc.createHeading(2,"関連するコンテンツエリア (開講科目など)"));
    doc.puts("<div class=\"contents\">\n");
    cms_syllabus_page_sub();
    doc.puts("</div>\n\n");

    return true;
  }
}
