/*
 * Checks two table layouts through the JSON query interface in database types: an all_column table
 * with an index on c, and a table whose table_type is null and whose index table holds only keys.
 * The class setup makes the database once. Each test makes its own table, loads rows with
 * batch_put and selects them. The second test also scans the HBase index table directly to check
 * its row bytes, then adds an index after the rows are stored.
 */
package com.cyreno.database.agent;

import static com.cyreno.MiniHost.column;
import static com.cyreno.MiniHost.query;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.cyreno.MiniHost;
import com.cyreno.util.common.ByteToObject;
import com.sagacloud.json.JSONObject;

import java.util.Arrays;

import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.ResultScanner;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.util.Bytes;
import org.junit.BeforeClass;
import org.junit.Test;

public class TableTypeTest {

	@BeforeClass
	public static void database() throws Exception {
		// Every query below names database types, so this has to succeed once before either test
		// runs.
		assertTrue(MiniHost.agent().NDL_AddDatabase("types"));
	}

	@Test
	public void allColumnTableFiltersOnTheBestKeyOrIndex() throws Exception {
		assertEquals("success", query("{'QueryType':'table_create','Database':'types','Datatable':'all',"
				+ "'Definition':{'table_type':'all_column','Key':['id'],'Columns':[{'Name':'id','Type':'String'},"
				+ "{'Name':'c','Type':'String'},{'Name':'d','Type':'Int'}],'Indexes':[{'Name':'by_c','Columns':['c']}]}}").get("Result"));
		query("{'QueryType':'batch_put','Database':'types','Datatable':'all','InsertObjects':[{'id':'a','c':'red','d':10},"
				+ "{'id':'b','c':'red','d':20},{'id':'c','c':'blue','d':30},{'id':'d','c':'red','d':40}]}");

		// c red matches a, b and d, and d greater than 15 removes a, leaving b and d in key order.
		assertEquals(Arrays.asList("b", "d"), column(query("{'QueryType':'select','Database':'types','Datatable':'all','Criteria':{'c':'red','d':{'$gt':15}}}"), "id"));
		JSONObject result = query("{'QueryType':'select','Database':'types','Datatable':'all','Criteria':{'d':30}}");
		assertEquals(Arrays.asList("c"), column(result, "id"));
		// An Int column comes back as a Long, here 30L.
		assertEquals(Arrays.asList((Object) 30L), column(result, "d"));
	}

	@Test
	public void plainTableIndexHoldsKeysAndReadsDataTable() throws Exception {
		assertEquals("success", query("{'QueryType':'table_create','Database':'types','Datatable':'plain',"
				+ "'Definition':{'table_type':null,'Key':['id'],'Columns':[{'Name':'id','Type':'String'},{'Name':'floor','Type':'Int'},"
				+ "{'Name':'value','Type':'Double'}],'Indexes':[{'Name':'by_floor','Columns':['floor']}]}}").get("Result"));
		query("{'QueryType':'batch_put','Database':'types','Datatable':'plain','InsertObjects':[{'id':'a','floor':3,'value':1.5},"
				+ "{'id':'b','floor':1,'value':2.5},{'id':'c','floor':3,'value':3.5}]}");

		// The index table lives in the database's namespace as cyreno_index_ plus table and index
		// name; a scan starts at the smallest row, so floor 1 (row b) comes before floor 3.
		ResultScanner scanner = MiniHost.util().getConnection().getTable(TableName.valueOf("types", "cyreno_index_plain.by_floor")).getScanner(new Scan());
		Result first = scanner.next();
		scanner.close();
		// Row bytes: marker 1, the encoded int 1 for floor, then the key id b as 1, 'b', 0, the
		// same layout GenerateKeyBytes gives a string.
		assertArrayEquals(Bytes.add(new byte[] { 1 }, ByteToObject.toBytes(1), new byte[] { 1, 'b', 0 }), first.getRow());
		// The index row carries no value column, so the values checked below must come from the
		// data table.
		assertEquals(null, first.getValue(Bytes.toBytes("f"), Bytes.toBytes("value")));

		JSONObject result = query("{'QueryType':'select','Database':'types','Datatable':'plain','Criteria':{'floor':3}}");
		assertEquals(Arrays.asList("a", "c"), column(result, "id"));
		// Rows a and c both have floor 3, and their values 1.5 and 3.5 come back in key order.
		assertEquals(Arrays.asList((Object) 1.5, 3.5), column(result, "value"));

		// The index is added after the three rows are stored, and the select must still find b
		// with value 2.5.
		assertEquals("success", query("{'QueryType':'index_create','Database':'types','Datatable':'plain','Name':'by_value','Columns':['value']}").get("Result"));
		assertEquals(Arrays.asList("b"), column(query("{'QueryType':'select','Database':'types','Datatable':'plain','Criteria':{'value':2.5}}"), "id"));
	}
}
