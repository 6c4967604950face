/*
 * Checks the coprocessors against HBase directly. A master observer makes and drops an index table
 * along with a data table. IndexRegionObserver keeps index rows in step with puts and deletes on a
 * data table. The second test makes a table through the query interface, attaches
 * IndexRegionObserver to its data table by hand, then writes raw cells and reads the index table.
 */
package com.cyreno.util.coprocessor;

import static com.cyreno.MiniHost.query;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.cyreno.MiniHost;

import org.apache.hadoop.hbase.HColumnDescriptor;
import org.apache.hadoop.hbase.HTableDescriptor;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Admin;
import org.apache.hadoop.hbase.client.Delete;
import org.apache.hadoop.hbase.client.Get;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.Table;
import org.apache.hadoop.hbase.util.Bytes;
import org.junit.Test;

public class CoprocessorTest {

	@Test
	public void masterObserverKeepsIndexTableWithDataTable() throws Exception {
		// Called only to start the shared host; the returned agent is not used.
		MiniHost.agent();
		Admin admin = MiniHost.util().getHBaseAdmin();
		HTableDescriptor desc = new HTableDescriptor(TableName.valueOf("data_t"));
		desc.addFamily(new HColumnDescriptor("f"));
		admin.createTable(desc);
		// Creating data_t must also make index_t.
		assertTrue(admin.tableExists(TableName.valueOf("index_t")));

		admin.disableTable(TableName.valueOf("data_t"));
		admin.deleteTable(TableName.valueOf("data_t"));
		// Deleting the data table must take its index table with it.
		assertFalse(admin.tableExists(TableName.valueOf("index_t")));
	}

	@Test
	public void indexRegionObserverKeepsIndexRowsOfAttachedTable() throws Exception {
		assertTrue(MiniHost.agent().NDL_AddDatabase("observer1"));
		assertEquals("success", query("{'QueryType':'table_create','Database':'observer1','Datatable':'t',"
				+ "'Definition':{'table_type':null,'Key':['id'],'Columns':[{'Name':'id','Type':'String'},"
				+ "{'Name':'room','Type':'String'},{'Name':'value','Type':'String'}],'Indexes':[{'Name':'by_room','Columns':['room']}]}}").get("Result"));
		Admin admin = MiniHost.util().getHBaseAdmin();
		TableName data = TableName.valueOf("observer1", "cyreno_data_t");
		// The descriptor can only be changed while the table is disabled, and enabling it again
		// opens the region with the observer loaded.
		admin.disableTable(data);
		HTableDescriptor desc = admin.getTableDescriptor(data);
		desc.addCoprocessor(IndexRegionObserver.class.getName());
		admin.modifyTable(data, desc);
		admin.enableTable(data);

		byte[] row = { 1, 'a', 0 };
		// An index row is the encoded room (1, 'r', '1', 0) followed by the encoded key id a (1,
		// 'a', 0).
		byte[] index_row = { 1, 'r', '1', 0, 1, 'a', 0 };
		byte[] index_row_r2 = { 1, 'r', '2', 0, 1, 'a', 0 };
		Table table = MiniHost.util().getConnection().getTable(data);
		Table index = MiniHost.util().getConnection().getTable(TableName.valueOf("observer1", "cyreno_index_t.by_room"));
		table.put(new Put(row).addColumn(Bytes.toBytes("f"), Bytes.toBytes("room"), Bytes.toBytes("r1")));
		Result result = index.get(new Get(index_row));
		// The index row holds the string 1 in column q of family f.
		assertArrayEquals(Bytes.toBytes("1"), result.getValue(Bytes.toBytes("f"), Bytes.toBytes("q")));

		// a new room moves the index row; a put of another column keeps it
		table.put(new Put(row).addColumn(Bytes.toBytes("f"), Bytes.toBytes("room"), Bytes.toBytes("r2")));
		table.put(new Put(row).addColumn(Bytes.toBytes("f"), Bytes.toBytes("value"), Bytes.toBytes("v")));
		// The r1 row is gone and the r2 row exists, and the put of value alone adds no row for a
		// null room (leading 0).
		assertTrue(index.get(new Get(index_row)).isEmpty());
		assertFalse(index.get(new Get(index_row_r2)).isEmpty());
		assertTrue(index.get(new Get(new byte[] { 0, 1, 'a', 0 })).isEmpty());

		table.delete(new Delete(row));
		// Deleting the data row removes its index row.
		assertTrue(index.get(new Get(index_row_r2)).isEmpty());

		// a row that was never stored has no index rows, and the region goes on serving
		table.delete(new Delete(new byte[] { 1, 'b', 0 }));
		// After deleting a row that never existed, a new put is still indexed.
		table.put(new Put(row).addColumn(Bytes.toBytes("f"), Bytes.toBytes("room"), Bytes.toBytes("r1")));
		assertFalse(index.get(new Get(index_row)).isEmpty());
	}
}
