/*
 * An HBase master coprocessor that starts ObserverTool when the master loads it and manages index
 * tables alongside data tables. A table whose qualifier starts with "data_" gets a partner in the
 * same namespace, named "index_" plus the rest of the qualifier, so "ns:data_orders" pairs with
 * "ns:index_orders". The partner is created after the data table and removed before the data table
 * is deleted. Both steps use an Admin taken from ObserverTool.container.connection, which must be
 * set before these hooks run.
 */
package com.cyreno.util.coprocessor;

import java.io.IOException;

import org.apache.hadoop.hbase.CoprocessorEnvironment;
import org.apache.hadoop.hbase.HColumnDescriptor;
import org.apache.hadoop.hbase.HRegionInfo;
import org.apache.hadoop.hbase.HTableDescriptor;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Admin;
import org.apache.hadoop.hbase.coprocessor.BaseMasterObserver;
import org.apache.hadoop.hbase.coprocessor.MasterCoprocessorEnvironment;
import org.apache.hadoop.hbase.coprocessor.ObserverContext;
import org.cyreno.util.log.LogUtil;

/**
 * Starts the shared observer tooling, and keeps an index table "index_X" in step with each data
 * table "data_X".
 */
public class MasterObserver extends BaseMasterObserver {
	public static final String prefix_data = "data_";
	public static final String prefix_index = "index_";
	public static final String familyName = "f";

	@Override
	public void start(CoprocessorEnvironment ctx) throws IOException {
        LogUtil.info(" ********************************** CyrenoMasterObserver\tstart");
		ObserverTool.Start(ctx.getConfiguration());
	}

	@Override
	public void stop(CoprocessorEnvironment ctx) throws IOException {
	}

	/**
	 * When a data table is created, creates the matching index table in the same namespace.
	 */
	@Override
	public void postCreateTable(ObserverContext<MasterCoprocessorEnvironment> ctx, HTableDescriptor desc, HRegionInfo[] regions) throws IOException {
		TableName tableName = desc.getTableName();
		String tableName_string = tableName.getQualifierAsString();
		if (tableName_string.startsWith(prefix_data)) {
			try (Admin admin = ObserverTool.container.connection.getAdmin()) {

			// The index table has the single family "f" and keeps one version per cell.
			TableName tableName_index = TableName.valueOf(tableName.getNamespaceAsString(), prefix_index + tableName_string.substring(prefix_data.length()));
			HTableDescriptor desc_index = new HTableDescriptor(tableName_index);
			HColumnDescriptor coldef = new HColumnDescriptor(familyName);
			coldef.setMaxVersions(1);
			desc_index.addFamily(coldef);
			admin.createTable(desc_index);
			}
		}
	}

	@Override
	public void preDeleteTable(ObserverContext<MasterCoprocessorEnvironment> ctx, TableName tableName) throws IOException {
		String tableName_string = tableName.getQualifierAsString();
		if (tableName_string.startsWith(prefix_data)) {
			try (Admin admin = ObserverTool.container.connection.getAdmin()) {
			TableName tableName_index = TableName.valueOf(tableName.getNamespaceAsString(), prefix_index + tableName_string.substring(prefix_data.length()));
			// HBase only deletes disabled tables, so the index table is disabled first if it is
			// still enabled; an IOException from either call propagates out of this pre-delete
			// hook.
			if (admin.isTableEnabled(tableName_index)) {
				admin.disableTable(tableName_index);
			}
			admin.deleteTable(tableName_index);
			}
		}
	}

}
