// Stand-in for the EDB library's progress counter (jp.ac.tokushima_u.db.common): see README.md.
package jp.ac.tokushima_u.db.common;

import java.io.PrintStream;

/** Prints '.' every step counts and the count every line counts. */
public class TextProgress {
	private final PrintStream out;
	private final int step, line;
	private int count;

	public TextProgress(PrintStream out, int step, int line) {
		this.out = out;
		this.step = step;
		this.line = line;
	}

	public synchronized void begin() { count = 0; }

	public synchronized int incrementAndGet() {
		count++;
		if(count % step == 0) out.print('.');
		if(count % line == 0) out.println(" " + count);
		out.flush();
		return count;
	}

	public synchronized void end() {
		if(count > 0) out.println(" " + count);
	}
}
