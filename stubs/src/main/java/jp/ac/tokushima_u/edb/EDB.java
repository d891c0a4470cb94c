// Stand-in for the EDB library's database connection (jp.ac.tokushima_u.edb): see README.md.
package jp.ac.tokushima_u.edb;

import java.io.File;
import java.time.LocalDateTime;
import java.util.*;
import java.util.concurrent.*;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.xml.parsers.DocumentBuilderFactory;
import jp.ac.tokushima_u.edb.tuple.EdbOrganization;
import jp.ac.tokushima_u.edb.tuple.EdbPerson;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/** A connection: the records of the XML file named by the system property edb.data, read once. */
public class EDB {
	public static final EdbEID EID_MyOrganizationTop = new EdbEID(1);
	private static final Pattern LOOK = Pattern.compile("(.*?)(?:\\.\\{REF=\\\\E\\{(\\d+)\\}\\})?");
	public EdbCatalogue ca_omitCaption = new EdbCatalogue();
	private final Map<String, EdbTable> tables = new LinkedHashMap<>();
	private final Map<EdbEID, EdbTable> tableIds = new HashMap<>();
	private final Map<EdbEID, EdbTuple> tuples = new LinkedHashMap<>();
	private final Set<Thread> workers = ConcurrentHashMap.newKeySet();
	private ThreadPoolExecutor pool;
	private int pending;

	public static boolean EIDisValid(int eid) { return eid > 0; }

	public boolean connect() {
		String f = System.getProperty("edb.data");
		if(f == null) {
			System.err.println("EDB: system property edb.data is not set");
			return false;
		}
		try {
			Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(f)).getDocumentElement();
			for(Element e : kids(root, "table")) {
				EdbTable t = new EdbTable(e);
				tables.put(t.getXN(), t);
				tableIds.put(t.eid(), t);
			}
			for(Element e : kids(root, "tuple")) {
				String xn = e.getAttribute("table");
				EdbTable t = tables.get(xn);
				if(t == null) throw new IllegalArgumentException("unknown table " + xn);
				EdbTuple u = xn.equals("person") ? new EdbPerson() : xn.equals("organization") ? new EdbOrganization() : new EdbTuple();
				u.init(t, e);
				tuples.put(u.eid(), u);
			}
			return true;
		} catch(Exception e) {
			System.err.println("EDB: cannot read " + f + ": " + e);
			return false;
		}
	}

	static List<Element> kids(Element e, String tag) {
		List<Element> l = new ArrayList<>();
		for(Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
			if(n instanceof Element && ((Element)n).getTagName().equals(tag)) l.add((Element)n);
		return l;
	}

	static EdbEID eid(Element e, String a) {
		String s = e.getAttribute(a);
		return new EdbEID(s.isEmpty() ? 0 : Integer.parseInt(s.trim()));
	}

	public void egChooseDB(String db) {}
	public void egBegin() {}
	public void egEnd() {}
	public void egClose() {}

	public EdbTuple getTuple(EdbEID eid) { return tuples.get(eid); }
	public EdbTuple getTuple(EdbDatum d) { return tuples.get(d.eid()); }

	public EdbOrganization getOrganization(EdbEID eid) {
		EdbTuple t = tuples.get(eid);
		return t instanceof EdbOrganization ? (EdbOrganization)t : null;
	}

	public EdbCaption getCaption(EdbEID eid, int mode) {
		EdbTuple t = tuples.get(eid);
		return t != null ? t.getCaption(mode) : new EdbCaption("", "", "");
	}

	public EdbCaption getCaption(EdbDatum d, int mode) {
		EdbTuple t = getTuple(d);
		return t != null ? t.getCaption(mode) : new EdbCaption(d.ja, d.en, d.pr);
	}

	public EdbCaption getCaption(EdbPhantom p, int mode) { return getCaption(p.eid, mode); }

	public EdbCatalogue getRegularTables() {
		EdbCatalogue ca = new EdbCatalogue();
		for(EdbTable t : tables.values())
			if(t.isRegular()) ca.add(t.eid());
		return ca;
	}

	public EdbTable getTable(EdbEID eid) { return tableIds.get(eid); }
	public EdbTable getTable(String xn) { return tables.get(xn); }

	/** "XN": every tuple of table XN; "XN.{REF=\E{N}}": those with a datum referring to N. */
	public EdbCatalogue egLook(String query) {
		EdbCatalogue ca = new EdbCatalogue();
		Matcher m = LOOK.matcher(query);
		m.matches();
		EdbEID ref = m.group(2) == null ? null : new EdbEID(Integer.parseInt(m.group(2)));
		for(EdbTuple t : tuples.values())
			if(t.getXN().equals(m.group(1)) && (ref == null || refersTo(t.kids, ref)))
				ca.add(t.eid());
		return ca;
	}

	/** Whether a datum of ds or of their sub-data refers to ref. */
	private static boolean refersTo(List<EdbDatum> ds, EdbEID ref) {
		for(EdbDatum d : ds)
			if(d.eid().equals(ref) || refersTo(d.kids, ref)) return true;
		return false;
	}

	public LocalDateTime getNow() { return LocalDateTime.now(); }

	public void getPhantom(EdbEID eid, EdbPhantomListener l) { l.phantomLoaded(new EdbPhantom(eid)); }

	public void setWorkers(int n) {
		pool = new ThreadPoolExecutor(n, n, 60, TimeUnit.SECONDS, new LinkedBlockingQueue<>(), r -> {
			Thread t = new Thread(r);
			t.setDaemon(true);
			workers.add(t);
			return t;
		});
	}

	/** Idle workers stay (true) or end after a minute (false). */
	public void setWorkerKeepAlive(boolean b) { pool.allowCoreThreadTimeOut(!b); }

	public boolean currentThreadIsWorker() { return workers.contains(Thread.currentThread()); }

	public void startWorker(Runnable r, int prio) { offerTask(r, prio); }

	public void offerTask(Runnable r, int prio) {
		synchronized(workers) { pending++; }
		pool.execute(() -> {
			try {
				r.run();
			} catch(Throwable e) {
				e.printStackTrace();
			} finally {
				synchronized(workers) { if(--pending == 0) workers.notifyAll(); }
			}
		});
	}

	/** Returns when every queued task, and every task those queued, has ended. */
	public void waitForWorkers() {
		synchronized(workers) {
			try {
				while(pending > 0) workers.wait();
			} catch(InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}
}
