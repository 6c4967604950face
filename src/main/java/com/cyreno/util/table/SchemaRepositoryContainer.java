/*
 * Holds the shared HBase connection, the admin handle and the schema repositories for each
 * namespace, and hands out HTable handles for the three metadata tables of each namespace. Each
 * getter returns null for a namespace absent from repositoryMap. Otherwise it opens the handle on
 * the first request and caches it in its map. The connection, admin and maps are assigned outside
 * this class and must be set before any getter runs.
 */
package com.cyreno.util.table;

import com.cyreno.util.zk.ZKWrapper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Admin;
import org.apache.hadoop.hbase.client.Connection;
import org.apache.hadoop.hbase.client.HTable;

public class SchemaRepositoryContainer {
	public boolean initialized = false;
	public ZKWrapper ZK;
	public Connection connection;
	public Admin admin;
	public List<String> namespaceList = new ArrayList<String>();
	public Map<String, HTable> table_meta_dataMap;
	public Map<String, HTable> table_meta_splitMap;
	public Map<String, HTable> table_meta_indexMap;
	public Map<String, SchemaRepository> repositoryMap;
	public SchemaRepositoryThread thread;

	public HTable Get_table_meta_data(String namespace) throws Exception{
		if(!repositoryMap.containsKey(namespace)){
			return null;
		}
		if(!this.table_meta_dataMap.containsKey(namespace)){
            HTable table_meta_data = (HTable)connection.getTable(TableName.valueOf(namespace,"cyreno_meta_data"));
			table_meta_dataMap.put(namespace, table_meta_data);
		}
		return this.table_meta_dataMap.get(namespace);
	}
	
	public HTable Get_table_meta_split(String namespace) throws Exception{
		if(!repositoryMap.containsKey(namespace)){
			return null;
		}
		if(!this.table_meta_splitMap.containsKey(namespace)){
			// Only the split table is checked for existence first. When it is missing, null is
			// returned and nothing is cached, so a later call checks again and can pick the table
			// up once it exists.
			if(admin.tableExists(TableName.valueOf(namespace,"cyreno_meta_split"))){
	            HTable table_meta_split = (HTable)connection.getTable(TableName.valueOf(namespace,"cyreno_meta_split"));
				table_meta_splitMap.put(namespace, table_meta_split);
			}
			else{
				return null;
			}
		}
		return this.table_meta_splitMap.get(namespace);
	}

	/**
	 * Like the data table, the index table is opened and cached without an existence check.
	 */
	public HTable Get_table_meta_index(String namespace) throws Exception{
		if(!repositoryMap.containsKey(namespace)){
			return null;
		}
		if(!this.table_meta_indexMap.containsKey(namespace)){
			HTable table_meta_index = (HTable)connection.getTable(TableName.valueOf(namespace,"cyreno_meta_index"));
			table_meta_indexMap.put(namespace, table_meta_index);
		}
		return this.table_meta_indexMap.get(namespace);
	}
}
