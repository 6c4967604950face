/*
 * Adds, lists and drops databases through the shared agent. Afterwards it checks in HBase that the
 * dropped database left no namespace and no cyreno_meta_data table.
 */
package com.cyreno.database.agent;

import static com.cyreno.MiniHost.createMeter;
import static com.cyreno.MiniHost.query;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.cyreno.MiniHost;
import com.sagacloud.json.JSONArray;

import org.apache.hadoop.hbase.NamespaceDescriptor;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Admin;
import org.junit.Test;

public class DatabaseTest {

	@Test
	public void addListAndDropDatabases() throws Exception {
		CyrenoAgent agent = MiniHost.agent();
		assertTrue(agent.NDL_AddDatabase("db_second"));
		assertTrue(agent.NDL_AddDatabase("db_first"));
		// A repeated name and the names default and hbase are all refused.
		assertFalse(agent.NDL_AddDatabase("db_first"));
		assertFalse(agent.NDL_AddDatabase("default"));
		assertFalse(agent.NDL_AddDatabase("hbase"));
		JSONArray list = (JSONArray) query("{'QueryType':'database_list'}").get("Content");
		// database_list is expected in name order, so db_first, though added second, comes before
		// db_second.
		assertTrue(list.indexOf("db_first") >= 0 && list.indexOf("db_first") < list.indexOf("db_second"));

		assertEquals("success", createMeter("db_first", "t", "[]").get("Result"));
		// A database that still holds table t can't be dropped; it can be dropped once the table
		// is gone.
		assertFalse(agent.NDL_DropDatabase("db_first"));
		assertEquals("success", query("{'QueryType':'table_drop','Database':'db_first','Datatable':'t'}").get("Result"));
		assertTrue(agent.NDL_DropDatabase("db_first"));

		Admin admin = MiniHost.util().getHBaseAdmin();
		for (NamespaceDescriptor namespace : admin.listNamespaceDescriptors()) {
			assertFalse(namespace.getName().equals("db_first"));
		}
		assertFalse(admin.tableExists(TableName.valueOf("db_first", "cyreno_meta_data")));
		assertFalse(((JSONArray) query("{'QueryType':'database_list'}").get("Content")).contains("db_first"));
		// Dropping a database that is already gone answers false.
		assertFalse(agent.NDL_DropDatabase("db_first"));
	}
}
