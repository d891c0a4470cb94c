// Stand-in for the EDB library's record-load callback (jp.ac.tokushima_u.edb): see README.md.
package jp.ac.tokushima_u.edb;

public interface EdbPhantomListener {
	void phantomLoaded(EdbPhantom phantom);
}
