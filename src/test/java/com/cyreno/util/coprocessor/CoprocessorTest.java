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
		MiniHost.agent();
		Admin admin = MiniHost.util().getHBaseAdmin();
		HTableDescriptor desc = new HTableDescriptor(TableName.valueOf("data_t"));
		desc.addFamily(new HColumnDescriptor("f"));
		admin.createTable(desc);
		assertTrue(admin.tableExists(TableName.valueOf("index_t")));

		admin.disableTable(TableName.valueOf("data_t"));
		admin.deleteTable(TableName.valueOf("data_t"));
		assertFalse(admin.tableExists(TableName.valueOf("index_t")));
	}

	@Test
	public void regionObserver1KeepsIndexRowsOfAttachedTable() throws Exception {
		assertTrue(MiniHost.agent().NDL_AddDatabase("observer1"));
		assertEquals("success", query("{'QueryType':'table_create','Database':'observer1','Datatable':'t',"
				+ "'Definition':{'table_type':null,'Key':['id'],'Columns':[{'Name':'id','Type':'String'},"
				+ "{'Name':'room','Type':'String'}],'Indexes':[{'Name':'by_room','Columns':['room']}]}}").get("Result"));
		Admin admin = MiniHost.util().getHBaseAdmin();
		TableName data = TableName.valueOf("observer1", "cyreno_data_t");
		admin.disableTable(data);
		HTableDescriptor desc = admin.getTableDescriptor(data);
		desc.addCoprocessor(RegionObserver_1.class.getName());
		admin.modifyTable(data, desc);
		admin.enableTable(data);

		byte[] row = { 1, 'a', 0 };
		byte[] index_row = { 1, 'r', '1', 0, 1, 'a', 0 };
		Table table = MiniHost.util().getConnection().getTable(data);
		Table index = MiniHost.util().getConnection().getTable(TableName.valueOf("observer1", "cyreno_index_t.by_room"));
		Put put = new Put(row);
		put.addColumn(Bytes.toBytes("f"), Bytes.toBytes("room"), Bytes.toBytes("r1"));
		table.put(put);
		Result result = index.get(new Get(index_row));
		assertArrayEquals(Bytes.toBytes("1"), result.getValue(Bytes.toBytes("f"), Bytes.toBytes("q")));

		table.delete(new Delete(row));
		assertTrue(index.get(new Get(index_row)).isEmpty());
	}
}
