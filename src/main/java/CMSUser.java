/*
 * Builds static user-credential and identity-link tables from a tab-separated user file and two
 * UTLF files, then computes sets of EDB entity IDs reachable from one entity as its authorized
 * users, members or observers. The static edb field must be set and cms_user_initialize run before
 * lookups, since it fills the four shared maps the other methods read. The set-building methods
 * walk the EDB graph recursively and add each visited EID to the result before descending, so the
 * result set also acts as the visited marker that stops cycles. Creating a Credential registers it
 * in m_uid2credential as a side effect.
 */
import static jp.ac.tokushima_u.db.common.TextUtility.textIsValid;
import static jp.ac.tokushima_u.db.common.TextUtility.textToInteger;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import jp.ac.tokushima_u.db.utlf.UTLF;
import jp.ac.tokushima_u.db.utlf.UTLFException;
import jp.ac.tokushima_u.db.utlf.content.UDict;
import jp.ac.tokushima_u.db.utlf.content.UPath;
import jp.ac.tokushima_u.db.utlf.content.UString;
import jp.ac.tokushima_u.edb.EDB;
import jp.ac.tokushima_u.edb.EdbDatum;
import jp.ac.tokushima_u.edb.EdbEID;
import jp.ac.tokushima_u.edb.EdbFile;
import jp.ac.tokushima_u.edb.EdbTC;
import jp.ac.tokushima_u.edb.EdbTuple;

/**
 * The object is itself the result: an insertion-ordered set of EIDs, while the static maps are
 * shared by every instance.
 */
class CMSUser extends LinkedHashSet<EdbEID> {
	static Map<EdbEID,Credential> hm_cms_users = new LinkedHashMap<>();
	/**
	 * Keys are "S" plus the EID, the X.509 DN and any linked AIT ids; a later credential with the
	 * same key replaces the earlier one.
	 */
	static Map<UID,Credential> m_uid2credential = new LinkedHashMap<>();
	/**
	 * Links run both ways: each "S" id maps to its AIT ids and each AIT id back to its "S" ids.
	 */
	static Map<UID,Set<UID>> hm_uid_expand = new HashMap<>();
	static Map<UID,String> m_aitusers_uid2name = new HashMap<>();
	static EDB edb;
	CMSUser() {}
	CMSUser(CMSUser cu){	super(cu); }

	static class UID {
		String uid;
		UID(String s){ uid = s; }
		public String get(){ return uid; }
		/**
		 * Lowercasing here keeps hashCode consistent with the case-insensitive equals; otherwise
		 * ids differing only in case could fall into different buckets and miss.
		 */
		@Override public int hashCode(){ return uid.toLowerCase().hashCode(); }
		@Override public boolean equals(Object o){
			if(o == null) return false;
			if(!(o instanceof UID)) return false;
			return uid.equalsIgnoreCase(((UID)o).uid);
		}
	}
	static class Credential {
		EdbEID eid = EdbEID.NULL;
		String lifename,sha,x509dn;
		Set<UID> aituser;
		/**
		 * Blank arguments are stored as null, so later checks need only textIsValid; for EID 123
		 * the constructor registers the key "S123".
		 */
		Credential(EdbEID e,String ln,String s,String x){
			eid = e;
			lifename = (textIsValid(ln) ? ln : null);
			sha = (textIsValid(s) ? s : null);
			x509dn = (textIsValid(x) ? x : null);
			if(e.isValid()) m_uid2credential.put(new UID("S" + e),this);
			if(textIsValid(x509dn)) m_uid2credential.put(new UID(x509dn),this);
		}
		boolean isEnabled(){ return (textIsValid(sha) || textIsValid(x509dn) || (aituser != null && aituser.size() > 0)); }
		/**
		 * Flags are appended as S for a hash, X for a DN and c for AIT links, so a user with hash
		 * and DN reads "name [SX]"; with no flags the plain name is returned.
		 */
		String getLifeName(){
			String s = "";
			if(textIsValid(sha))	s += "S";
			if(textIsValid(x509dn)) s += "X";
			if(aituser != null && aituser.size() > 0) s += "c";
			if(textIsValid(s))	return (lifename + " [" + s + "]");
			return lifename;
		}
	}

	static boolean cms_user_initialize(String file,String uid_union,String aitusers){
		String[] lines = EdbFile.loadStringArray(edb,new File(file));
		if(lines == null || lines.length == 0) return false;
		// key EDB,lifename,sha,x509dn
		for(String line : lines){
			// Lines starting with # are skipped, and lines with fewer than two tab fields create
			// nothing.
			if(line.startsWith("#")) continue;
			String ss[] = line.split("\t");
			if(ss.length >= 2){
				// Missing trailing fields become null.
				Credential cu = new Credential(new EdbEID(textToInteger(ss[0])),((ss.length >= 2) ? ss[1] : null),((ss.length >= 3) ? ss[2] : null),((ss.length >= 4)? ss[3] : null));
				if(cu.eid.isValid()) hm_cms_users.put(cu.eid,cu);
			}
		}
		if(uid_union != null){
			try {
				UTLF edbait = new UTLF(new File(uid_union));
				if(edbait != null){
					UDict dict = edbait.getContentDict();
					if(dict != null){
						for(String euid : dict.getKeySet()){
							// Only keys made of "S" plus at least one more character are read as
							// EDB ids.
							if(!textIsValid(euid) || euid.charAt(0) != 'S' || euid.length() < 2) continue;
							UID uid_edb = new UID(euid);
							EdbEID eid = new EdbEID(textToInteger(euid.substring(1)));
							Credential cred = null;
							// A credential is attached only when isUser is true and the EID was
							// loaded from the user file.
							if(dict.getBoolean(new UPath(euid,"isUser"),false)) cred = hm_cms_users.get(eid);
							for(UString uo : dict.getNodeObjectList(UString.class,new UPath(euid,"AIT"))){
								String auid = uo.getText(); if(!textIsValid(auid)) continue;
								UID uid_ait = new UID(auid);
								Set<UID> uid_set = hm_uid_expand.get(uid_edb);
								if(uid_set == null) hm_uid_expand.put(uid_edb,(uid_set = new HashSet<UID>()));
								// The credential shares the same set object as hm_uid_expand, so
								// AIT ids added afterwards appear in both.
								if(cred != null && cred.aituser == null) cred.aituser = uid_set;
								uid_set.add(uid_ait);
								uid_set = hm_uid_expand.get(uid_ait);
								if(uid_set == null) hm_uid_expand.put(uid_ait,(uid_set = new HashSet<UID>()));
								uid_set.add(uid_edb);
							}
							// Each linked AIT id then resolves to this credential.
							if(cred != null && cred.aituser != null) for(UID uid : cred.aituser) m_uid2credential.put(uid,cred);
						}
					}
				}
			}
			catch(UTLFException e){ System.err.println(e); }
			catch(IOException e){ System.err.println(e); }
		}
		if(aitusers != null){
			try {
				UTLF utlf = new UTLF(new File(aitusers));
				if(utlf != null){
					for(UDict dict : utlf.getObjectList(UDict.class)){
						String uid = dict.getText("UID",null);
						String name = dict.getText("NAME",null);
						// Entries lacking either UID or NAME are skipped.
						if(textIsValid(uid) && textIsValid(name)) m_aitusers_uid2name.put(new UID(uid),name);
					}
				}
			}
			catch(UTLFException e){ System.err.println(e); }
			catch(IOException e){ System.err.println(e); }
		}
		// False is returned only when the user file yields no lines.
		return true;
	}

	static boolean isExist(EdbEID eid){ return hm_cms_users.containsKey(eid); }

	private static class AuthorizedCB extends EdbTuple.TCDCallbackListener<CMSUser> {
		AuthorizedCB(CMSUser ca){	super(ca); }
		/**
		 * Always returns true, so every datum of the tuple is visited.
		 */
		@Override public boolean callback(EdbDatum datum){
			CMSUser cu_authorized = getContext();
			if(datum == null) return true;
			EdbEID eid = datum.eid();
			if(!eid.isValid()) return true;
			EdbTuple tuple = datum.getTuple();
			EdbTC tc = datum.getParent();
			// organization.upper と personification.affiliation は辿らない
			if(tuple.isOrganization()){ if("organization.upper".equals(tc.getXN())) return true; }
			if(tuple.isPersonification()){ if("personification.affiliation".equals(tc.getXN())) return true; }
			// さらに上に展開していくので，相互リンクを防ぐためchk + addは後に
			if(cu_authorized.contains(eid)) return true;
			// Only current data in authorizing columns are followed.
			if(tc.getColumn().isAuthorize() && datum.atPresent()){
				EdbTuple rtuple = edb.getTuple(eid);
				if(rtuple != null) cms_user_get_authorized_func(rtuple,cu_authorized);
			}
			return true;
		}	
	}

	/**
	 * The EID is added before any recursion, so a tuple reached again returns at the contains
	 * check; persons end the walk.
	 */
	private static void cms_user_get_authorized_func(EdbTuple tuple,CMSUser cu_authorized) {
		if(tuple == null) return;
		if(cu_authorized.contains(tuple.eid())) return;
		cu_authorized.add(tuple.eid());
		if(tuple.isPerson()) return;
		if(!tuple.isPersonification()){
			if(tuple.owner().isValid()){
				EdbTuple rtuple = edb.getTuple(tuple.owner());
				if(rtuple != null) cms_user_get_authorized_func(rtuple,cu_authorized);
			}
		}
		tuple.TCDCallback(new AuthorizedCB(cu_authorized));
		if(tuple.mapto().isValid()){
			EdbTuple rtuple = edb.getTuple(tuple.mapto());
			if(rtuple != null && (tuple.isPerson() || tuple.isPersonification())) cms_user_get_authorized_func(rtuple,cu_authorized);
		}
	}

	/**
	 * cxn names the column read at the top level only; nested organizations always read
	 * "@.member", and when alltime is false, data not current are skipped.
	 */
	private static void cms_user_get_member_func(EdbTuple tuple,CMSUser cu_member,String cxn,boolean alltime){
		if(tuple == null) return;
		if(cu_member.contains(tuple.eid())) return;
		cu_member.add(tuple.eid());
		if(tuple.isPerson()) return;
		for(EdbDatum datum : tuple.iterable(cxn)){
			if(!datum.eidIsValid()) continue;
			if(!alltime && !datum.atPresent()) continue;
			EdbTuple rtuple = edb.getTuple(datum); if(rtuple == null) continue;
			if(rtuple.isOrganization())	cms_user_get_member_func(rtuple,cu_member,"@.member",alltime);
			else if(rtuple.isPerson() || rtuple.isPersonification()) cms_user_get_authorized_func(rtuple,cu_member);
		}
	}

	/**
	 * For an organization, supporters from any time are merged into the authorized set.
	 */
	static CMSUser cms_user_get_authorized(EdbEID eid){
		CMSUser cu_authorized = new CMSUser();
		EdbTuple tuple = edb.getTuple(eid);
		if(tuple == null) return cu_authorized;
		cms_user_get_authorized_func(tuple,cu_authorized);
		if(tuple.isOrganization()){
			CMSUser cu_supporter = new CMSUser();
			cms_user_get_member_func(tuple,cu_supporter,"@.supporter",true);
			cu_authorized.addAll(cu_supporter);
		}
		return cu_authorized;
	}

	/**
	 * The kind of tuple decides the walk: a person yields only itself, and a syllabus also gathers
	 * members of each affiliate.
	 */
	static CMSUser getMembers(EdbEID eid){
		CMSUser cu_member = new CMSUser();
		EdbTuple tuple = edb.getTuple(eid);
		if(tuple == null) return cu_member;
		if(tuple.isPerson()) cu_member.add(tuple.eid());
		else if(tuple.isPersonification()) cms_user_get_authorized_func(tuple,cu_member);
		else if(tuple.isOrganization()) cms_user_get_member_func(tuple,cu_member,"@.member",false);
		else if("syllabus".equals(tuple.getXN())){
			cms_user_get_member_func(tuple,cu_member,"@.member",false);
			for(EdbDatum datum : tuple.iterable("@.affiliate")){
				EdbTuple otuple;
				if(datum.eidIsValid() && (otuple = edb.getTuple(datum)) != null) cms_user_get_member_func(otuple,cu_member,"@.member",false);
			}
		}
		else cms_user_get_authorized_func(tuple,cu_member);
		return cu_member;
	}

	static CMSUser getObservers(EdbEID eid){
		CMSUser cu_observer = new CMSUser();
		EdbTuple tuple = edb.getTuple(eid);
		if(tuple == null) return cu_observer;
		// Persons and personifications get an empty observer set.
		if(tuple.isPerson() || tuple.isPersonification()){}
		else if(tuple.isOrganization()) cms_user_get_member_func(tuple,cu_observer,"@.observer",true);
		return cu_observer;
	}

	/**
	 * An unknown id returns a new empty set, so changing it does not touch the shared map.
	 */
	static Set<UID> getExpand(UID uid){
		Set<UID> e = hm_uid_expand.get(uid);
		if(e != null) return e;
		return new HashSet<>();
	}
}
