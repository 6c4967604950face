/*
 * Shared ZooKeeper paths, table-name prefixes, the column family name and run-time settings.
 */
package com.cyreno.util.common;

public class CyrenoConstant {
	static public final String zk_root = "/cyreno";
	static public final String zk_ns = zk_root + "/ns";
	static public final String zk_nslock = zk_root + "/nslock";
	static public final String zk_initbegin = zk_root + "/initbegin";
	static public final String zk_initend = zk_root + "/initend";
	/**
	 * These entries start with a slash and are appended to a namespace path built as zk_ns + "/" +
	 * namespace, giving for example "/cyreno/ns/<namespace>/observer".
	 */
	static public final String zk_meta_data = "/meta_data";
	static public final String zk_meta_index = "/meta_index";
	static public final String zk_metalock = "/metalock";
	static public final String zk_tablelocks = "/tablelocks";
	static public final String zk_hash_exist = "/hash_exist";
	static public final String zk_hash_tmp = "/hash_tmp";
	static public final String zk_hashlocks = "/hashlocks";
	static public final String zk_observer = "/observer";
	static public final String zk_splitlocks = "/splitlocks";

	static public final String prefix_data = "cyreno_data_";
	static public final String prefix_index = "cyreno_index_";

	static public final String[] familyNames = new String[] { "f" };
	static public final String familyName = "f";

	/**
	 * These settings are not final, so any code may change them at run time; ObserverCheck, for
	 * instance, makes ObserverCheck.Wait poll instead of sleeping for a fixed time.
	 */
	static public boolean disable_AutoFlush = false;
	static public boolean batch = true;
	static public long table_timeout = 30 * 1000;

	static public long query_group_size = 10000;

	static public boolean ObserverCheck = false;

	static public boolean UpdateKeyAllowed = false;

	static public int WaitFor_seconds = 5;

	static public int retry_count = 2;

}
