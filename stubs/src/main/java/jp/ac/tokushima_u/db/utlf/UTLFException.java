// Stand-in for the UTLF data-file reader (jp.ac.tokushima_u.db.utlf): see README.md.
package jp.ac.tokushima_u.db.utlf;

/** The file is not UTLF XML. */
public class UTLFException extends Exception {
	UTLFException(String msg, Throwable cause) {
		super(msg, cause);
	}
}
