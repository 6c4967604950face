/*
 * Opens and caches the HBase table behind one named index of a data table, in the same namespace,
 * and closes it on request. connect and close share the instance lock, so after close the next
 * connect opens a fresh table.
 */
package com.cyreno.util.table;

import com.cyreno.util.common.CyrenoConstant;

import java.io.IOException;
import java.util.Map;

import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Connection;
import org.apache.hadoop.hbase.client.HTable;

public class CyrenoTableIndex {
	public String					namespace		= null;
	public String					tableName		= null;
	public String					Name			= null;

	public String[]					Key				= null;
	public Map<String, Boolean>		KeyMap			= null;

	private HTable					table			= null;

	public CyrenoTableIndex(String namespace, String tableName, String Name) {
		this.namespace = namespace;
		this.tableName = tableName;
		this.Name = Name;
	}
	
	/**
	 * Returns the cached table when present; otherwise opens cyreno_index_<tableName>.<Name>,
	 * e.g. table t and index i give cyreno_index_t.i.
	 */
	public synchronized HTable connect(Connection connection) throws IOException {
		if(table!=null) return table;//没有线程安全问题

		try {
			if ( table == null ) {
				table = (HTable) connection.getTable(TableName.valueOf(namespace, "cyreno_index_" + tableName + "." + Name));
				// With auto-flush off, puts are buffered on the client until flushed; the second
				// argument clears that buffer when a flush fails.
				if ( CyrenoConstant.disable_AutoFlush ) table.setAutoFlush(false, true);
			}
		} catch (IOException e) {
			throw e;
		}
		
		return table;
	}
	
	public synchronized void close() throws Exception {
		if(table==null) return;//没有线程安全问题

		try {
			if(table!=null){
				table.close();
				// Nulling the field lets a later connect reopen the table.
				table=null;
			}
		} catch (Exception e) {
			throw e;
		}
	}

}
