/*
 * Writes a tab-separated contents index, one line per file or folder, and parses such lines back.
 * The calls run in a fixed order: open() creates a temporary file and a document writer;
 * cms_index_new builds entries, and the put methods format them and queue them for output; close()
 * drains the queue and renames the temporary file to the final name. The static doc_idx, writer,
 * queue and lock are shared by every caller of these methods.
 */
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.locks.ReentrantLock;

import jp.ac.tokushima_u.db.common.IOUtility;
import jp.ac.tokushima_u.db.common.TextUtility;
import jp.ac.tokushima_u.edb.EDB;
import jp.ac.tokushima_u.edb.EdbCaption;
import jp.ac.tokushima_u.edb.EdbDatum;
import jp.ac.tokushima_u.edb.EdbDoc;
import jp.ac.tokushima_u.edb.EdbEID;
import jp.ac.tokushima_u.edb.EdbTuple;

class CMSIndex {

	/**
	 * Set by open() and cleared by close(); while doc_idx is null, put still formats its line but
	 * records nothing.
	 */
	static	EdbDoc		doc_idx;
	static	PrintWriter	writer;

	static	class	ContentsIndex {
		CMSPage			page;
		String			path;
		EdbEID			eid	= EdbEID.NULL;
		int				accmode;
		int				num;
		long			size;
		String			title;
		List<String>	l_keywords;
		String			fn,fext;
	}


	/**
	 * Returns false when the temporary file cannot be opened, after printing the IOException, or
	 * when EdbDoc.getInstance yields null.
	 */
	static	boolean	open() {
		try {
			String	name = EdbCMSConfigure.cms_idx_path+"/"+CMS.CONTENTS_INDEX_NAME+".tmp";
			writer = IOUtility.openPrintWriter(new File(name));
			doc_idx = EdbDoc.getInstance(EdbCMSConfigure.edb,"PLAIN",writer);

			return doc_idx != null;
		} catch (IOException ex) {
			System.err.println(ex);
			return false;
		}
	}

	/**
	 * Combines the titles: when both are valid and differ, the result is "ja / en", for example
	 * "索引 / Index"; equal titles give ja once; when only one is valid, that one is used; when
	 * neither is valid, en is kept as given.
	 */
	static	ContentsIndex	cms_index_new(CMSPage page,String path,EdbEID eid,int num,long size,String ja,String en) {
		ContentsIndex	ci	= new ContentsIndex();

		ci.page = page;
		ci.path = path;
		ci.eid = eid;
		ci.accmode = page.accmode;
		ci.num = num;
		ci.size = size;
		if( TextUtility.textIsValid(ja) && TextUtility.textIsValid(en) ) {
			ci.title = ja;
			if( !en.equals(ja) )
				ci.title += " / "+en;
		} else
			ci.title = TextUtility.textIsValid(ja)?ja:en;

		return ci;
	}

	/**
	 * Lines waiting to be written to doc_idx; the fair lock decides which thread drains them.
	 */
	static	Vector<String>	indexStrings	= new Vector<String>();
	static	ReentrantLock	indexLocker		= new ReentrantLock(true);

	/**
	 * Formats one line: path plus postfix, EID, access mode, num, size in whole KiB (5000 bytes
	 * becomes 4), title, then keywords. Linked keywords use their caption's main Japanese and
	 * English text, skipping English when it equals the Japanese; other keywords put English
	 * before Japanese, each followed by a space. Returns false only when no document can be
	 * created.
	 */
	static	boolean	cms_index_put(ContentsIndex ci,String name_postfix) {
		EDB		edb = CMSPage.edb;

		StringWriter sw = new StringWriter();
		EdbDoc	doc = EdbDoc.getInstance(EdbCMSConfigure.edb,"PLAIN",new PrintWriter(sw));
		if( doc == null )
			return false;

		doc.puts(ci.path+name_postfix+"\t");
		doc.puts(ci.eid+"\t");
		doc.puts(ci.accmode+"\t");
		doc.puts(ci.num+"\t");
		doc.puts((int)(ci.size / 1024L)+"\t");

		if( TextUtility.textIsValid(ci.title) )
			doc.print(new EdbDoc.Text(ci.title));
		doc.puts("\t");

		EdbTuple	tuple;

		if( (tuple = edb.getTuple(ci.eid)) != null ) {
			for( EdbDatum datum : tuple.iterable("@.keyword") ) {
				if( datum.eidIsValid() ) {
					String	ja = null,en = null;
					EdbCaption		cap = edb.getCaption(datum,CMS.CAPTION_MODE);
					ja = cap.getMainJapanese();
					en = cap.getMainEnglish();

					if( TextUtility.textIsValid(ja) )
						doc.print(new EdbDoc.Text(ja+" "));
					if( TextUtility.textIsValid(en) && !en.equals(ja) )
						doc.print(new EdbDoc.Text(en+" "));
				} else {
					if( datum.EnglishIsUsable() )
						doc.print(new EdbDoc.Text(datum.getEnglish()+" "));
					if( datum.JapaneseIsUsable() )
						doc.print(new EdbDoc.Text(datum.getJapanese()+" "));
				}
			}
		}


		doc.puts("\n");

		// Closing the PrintWriter flushes everything into sw before sw.toString() is read below.
		doc.getWriter().close();

		if( doc_idx != null ) {
			// queue the line; whichever thread gets the lock flushes all pending lines
				indexStrings.add(sw.toString());
				// tryLock never waits: a thread that loses the race leaves its line queued for a
				// later put or for close() to write.
				if( indexLocker.tryLock() ) {
					while( indexStrings.size() > 0 )
						doc_idx.puts(indexStrings.remove(0));
				indexLocker.unlock();
				}
		}

		return true;
	}
	/**
	 * Folder entries end their path with "/", while file entries keep the path unchanged.
	 */
	static	boolean	cms_index_put_dir(ContentsIndex ci) {
		return cms_index_put(ci,"/");
	}
	static	boolean	cms_index_put_file(ContentsIndex ci) {
		return cms_index_put(ci,"");
	}
	/**
	 * Splits on tabs and fills fields in line order; when fields are missing, the eid stays
	 * EdbEID.NULL, the numbers stay zero and the title and keywords stay null. For the path
	 * "/a/b.html", fn becomes "/b.html", with the slash kept, and fext becomes ".html". Size is
	 * scaled back from KiB, so "4" becomes 4096. The whole keyword column is kept as a single
	 * string.
	 */
	static	ContentsIndex	cms_index_disassemble(String line) {
		String[]	ss = line.split("\t");
		ContentsIndex	ci = new ContentsIndex();

		int		idx;

		ci.fn = "";
		ci.fext = "";

		if( TextUtility.textIsValid(ss[0]) ) {
			ci.path = ss[0];
			if( (idx = ci.path.lastIndexOf("/")) >= 0 )
				ci.fn = ci.path.substring(idx);
			if( (idx = ci.fn.lastIndexOf(".")) >= 0 )
				ci.fext = ci.fn.substring(idx);
		}
		if( ss.length > 1 ) {
			ci.eid = new EdbEID(TextUtility.textToInteger(ss[1]));

			if( ss.length > 2 ) {
				ci.accmode = TextUtility.textToInteger(ss[2]);
				if( ss.length > 3 ) {
					ci.num = TextUtility.textToInteger(ss[3]);
					if( ss.length > 4 ) {
						ci.size = TextUtility.textToInteger(ss[4]) * 1024L;
						if( ss.length > 5 ) {
							ci.title = ss[5];
							if( ss.length > 6 ) {
								ci.l_keywords = new ArrayList<String>();
								ci.l_keywords.add(ss[6]);
							}
						}
					}
				}
			}
		}

		return ci;
	}

	/**
	 * Drains the remaining lines, then clears doc_idx so later puts stop queuing. It closes the
	 * writer before renaming the temporary file, so the final file holds only complete output.
	 */
	static	boolean	close() {
		if( doc_idx != null ) {
				while( indexStrings.size() > 0 ) {
					doc_idx.puts(indexStrings.remove(0));
				}
			doc_idx = null;
		}

		if( writer != null )
			writer.close();

		String	name = EdbCMSConfigure.cms_idx_path+"/"+CMS.CONTENTS_INDEX_NAME;
		String	name_tmp = name + ".tmp";
		(new File(name_tmp)).renameTo(new File(name));

		return true;
	}
}
