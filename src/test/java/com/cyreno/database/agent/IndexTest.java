/*
 * Covers index DDL on a live table: building indexes over rows already stored, refusing a name
 * already taken, and creating and dropping several indexes in one call. It also checks that DDL
 * succeeds again after a refused query has touched the table.
 */
package com.cyreno.database.agent;

import static com.cyreno.MiniHost.createMeter;
import static com.cyreno.MiniHost.keys;
import static com.cyreno.MiniHost.putMeter;
import static com.cyreno.MiniHost.query;
import static com.cyreno.MiniHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.cyreno.MiniHost;
import com.sagacloud.json.JSONArray;

import java.util.Arrays;

import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Admin;
import org.junit.Test;

public class IndexTest {

	@Test
	public void createAndDropIndexes() throws Exception {
		assertTrue(MiniHost.agent().NDL_AddDatabase("indexes"));
		assertEquals("success", createMeter("indexes", "t", "[]").get("Result"));
		putMeter("indexes", "t", "a/202401/r1/1.5", "b/202401/r2/2.5", "c/202401/r1/3.5");

		// The index is built after the three puts, so finding a and c for room r1 shows that
		// existing rows were indexed.
		assertEquals("success", query("{'QueryType':'index_create','Database':'indexes','Datatable':'t','Name':'by_room','Columns':['room']}").get("Result"));
		assertEquals(Arrays.asList("a/202401", "c/202401"), keys(query("{'QueryType':'select','Database':'indexes','Datatable':'t','Criteria':{'room':'r1'}}")));
		// A second by_room answers failure, even over another column.
		assertEquals("failure", query("{'QueryType':'index_create','Database':'indexes','Datatable':'t','Name':'by_room','Columns':['value']}").get("Result"));

		// indexs_create takes its list under Indexs, and by_time indexes a key column; each index
		// gets its own HBase table named cyreno_index_, the table, a dot and the index name.
		assertEquals("success", query("{'QueryType':'indexs_create','Database':'indexes','Datatable':'t','Indexs':["
				+ "{'Name':'by_value','Columns':['value']},{'Name':'by_time','Columns':['time']}]}").get("Result"));
		// The Double criterion 2.5 matches only b, through by_value.
		assertEquals(Arrays.asList("b/202401"), keys(query("{'QueryType':'select','Database':'indexes','Datatable':'t','Criteria':{'value':2.5}}")));
		Admin admin = MiniHost.util().getHBaseAdmin();
		assertTrue(admin.tableExists(TableName.valueOf("indexes", "cyreno_index_t.by_time")));

		// indexs_drop takes the names under Names; after this call and index_drop, no index table
		// remains and table_detail lists no Indexes.
		assertEquals("success", query("{'QueryType':'indexs_drop','Database':'indexes','Datatable':'t','Names':['by_value','by_time']}").get("Result"));
		assertEquals("success", query("{'QueryType':'index_drop','Database':'indexes','Datatable':'t','Name':'by_room'}").get("Result"));
		for (String index : new String[] { "by_room", "by_value", "by_time" }) {
			assertFalse(admin.tableExists(TableName.valueOf("indexes", "cyreno_index_t." + index)));
		}
		JSONArray Indexes = (JSONArray) ((com.sagacloud.json.JSONObject) query("{'QueryType':'table_detail','Database':'indexes','Datatable':'t'}").get("Content")).get("Indexes");
		assertEquals(0, Indexes.size());
	}

	@Test
	public void refusedQueryStillReleasesTable() throws Exception {
		assertTrue(MiniHost.agent().NDL_AddDatabase("inuse"));
		assertEquals("success", createMeter("inuse", "t", "[]").get("Result"));
		try {
			// combine_select with one key criterion and one index criterion throws, yet the table
			// still counts as queried.
			query("{'QueryType':'combine_select','Database':'inuse','Datatable':'t','Criterias':[{'id':'a'},{'room':'r1'}]}");
			fail();
		} catch (Exception e) {
			assertEquals("2 Criteria must follow key's rule!", e.getMessage());
		}
		// DDL answers failure until table_timeout after the table's last query, refused or not
		assertEquals("success", waitFor("{'QueryType':'index_create','Database':'inuse','Datatable':'t','Name':'by_room','Columns':['room']}",
				"Result", "success").get("Result"));
	}
}
