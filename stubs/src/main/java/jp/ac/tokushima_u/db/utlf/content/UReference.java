// Stand-in for the UTLF data-file reader (jp.ac.tokushima_u.db.utlf): see README.md.
package jp.ac.tokushima_u.db.utlf.content;

import jp.ac.tokushima_u.db.utlf.UTLFId;

/** A &lt;reference system=".." local=".."/&gt;. */
public class UReference {
	private final String system, local;

	UReference(String system, String local) {
		this.system = system;
		this.local = local;
	}

	public boolean isUTLFId() {
		return !system.isEmpty() && !local.isEmpty();
	}

	public UTLFId toUTLFId() {
		return isUTLFId() ? new UTLFId(system, local){} : null;
	}
}
