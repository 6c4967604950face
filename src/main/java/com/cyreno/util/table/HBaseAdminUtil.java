/*
 * Static wrappers over an HBase Admin for namespace and table creation, deletion and truncation;
 * callers supply the Admin and keep ownership of it.
 */
package com.cyreno.util.table;

import org.apache.hadoop.hbase.HColumnDescriptor;
import org.apache.hadoop.hbase.HTableDescriptor;
import org.apache.hadoop.hbase.NamespaceDescriptor;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Admin;

public class HBaseAdminUtil {

	public static void CreateNamespace(Admin admin, String namespace) throws Exception {
		NamespaceDescriptor namespaceDesc = NamespaceDescriptor.create(namespace).build();
		admin.createNamespace(namespaceDesc);
	}

	public static void DeleteNamespace(Admin admin, String namespace) throws Exception {
		admin.deleteNamespace(namespace);
	}

	public static boolean tableExists(Admin admin, TableName tableName) throws Exception {
		return admin.tableExists(tableName);
	}

	/**
	 * Adds one column family per name, each keeping at most the version count at the same position
	 * of maxVersions_array, which holds a single 1. With splitKeys the table starts pre-split at
	 * those keys, otherwise as one region.
	 */
	public static void createTable(Admin admin, TableName tableName, String[] familyNames, byte[][] splitKeys)
			throws Exception {
		int[] maxVersions_array = { 1 };
		HTableDescriptor desc = new HTableDescriptor(tableName);
		int i;
		for (i = 0; i < familyNames.length; i++) {
			String familyName = familyNames[i];
			int maxVersions = maxVersions_array[i];
			HColumnDescriptor coldef = new HColumnDescriptor(familyName);
			coldef.setMaxVersions(maxVersions);
			desc.addFamily(coldef);
		}
		if (splitKeys != null) {
			admin.createTable(desc, splitKeys);
		} else {
			admin.createTable(desc);
		}
	}

	/**
	 * HBase deletes only disabled tables, so an enabled table is disabled first; a table that does
	 * not exist is left alone.
	 */
	public static void deleteTable(Admin admin, TableName tableName) throws Exception {
		if (admin.tableExists(tableName)) {
			if (admin.isTableEnabled(tableName)) {
				admin.disableTable(tableName);
			}
			admin.deleteTable(tableName);
		}
	}

	/**
	 * Truncation needs a disabled table, so an enabled table is disabled and then truncated with
	 * preserveSplits false, dropping its region boundaries; a missing or already disabled table is
	 * not touched.
	 */
	public static void clearTable(Admin admin, TableName tableName) throws Exception {
		if (admin.tableExists(tableName)) {
			if (admin.isTableEnabled(tableName)) {
				admin.disableTable(tableName);
				admin.truncateTable(tableName, false);
			}
		}
	}

}
