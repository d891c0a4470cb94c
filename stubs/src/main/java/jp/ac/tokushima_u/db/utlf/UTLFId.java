// Stand-in for the UTLF data-file reader (jp.ac.tokushima_u.db.utlf): see README.md.
package jp.ac.tokushima_u.db.utlf;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** A reference id: system and local part. */
public class UTLFId {
	private final String system, local;

	protected UTLFId(String system, String local) {
		this.system = system;
		this.local = local;
	}

	public String getSystemId() {
		return system;
	}

	/** The group of regex matching the whole local id, null if it does not match. */
	public String getLocalId(String regex, int group) {
		Matcher m = Pattern.compile(regex).matcher(local);
		return m.matches() ? m.group(group) : null;
	}
}
