/*
 * Creates, inspects and drops tables in the tables database, which both tests share. The first
 * test checks that a second create of the same name fails. It also checks that table_detail
 * reports type index_data and the index columns, and that table_drop removes the data and index
 * tables. The second test checks that table_drop_force clears the table's ZooKeeper nodes, its
 * cyreno_meta rows and its HBase tables, leaves d in its table lock, and spares f_second.
 */
package com.cyreno.database.agent;

import static com.cyreno.MiniHost.createMeter;
import static com.cyreno.MiniHost.putMeter;
import static com.cyreno.MiniHost.query;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.cyreno.MiniHost;
import com.cyreno.util.zk.ZKWrapper;
import com.sagacloud.json.JSONArray;
import com.sagacloud.json.JSONObject;

import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Admin;
import org.apache.hadoop.hbase.client.Get;
import org.apache.hadoop.hbase.client.Table;
import org.apache.hadoop.hbase.util.Bytes;
import org.junit.BeforeClass;
import org.junit.Test;

public class TableTest {

	@BeforeClass
	public static void database() throws Exception {
		assertTrue(MiniHost.agent().NDL_AddDatabase("tables"));
	}

	@Test
	public void createListDetailAndDrop() throws Exception {
		assertEquals("success", createMeter("tables", "t", "[{'Name':'by_room','Columns':['room']}]").get("Result"));
		// A second create under the same name answers failure.
		assertEquals("failure", createMeter("tables", "t", "[]").get("Result"));
		assertTrue(((JSONArray) query("{'QueryType':'table_list','Database':'tables'}").get("Content")).contains("t"));

		JSONObject detail = (JSONObject) query("{'QueryType':'table_detail','Database':'tables','Datatable':'t'}").get("Content");
		assertEquals("index_data", detail.get("table_type"));
		JSONObject index = (JSONObject) ((JSONArray) detail.get("Indexes")).get(0);
		assertEquals("by_room", index.get("Name"));
		// An index's Columns end with the key columns, so by_room over room lists room, id, time.
		assertEquals("[\"room\",\"id\",\"time\"]", ((JSONArray) index.get("Columns")).toJSONString());

		assertEquals("success", query("{'QueryType':'table_drop','Database':'tables','Datatable':'t'}").get("Result"));
		Admin admin = MiniHost.util().getHBaseAdmin();
		assertFalse(admin.tableExists(TableName.valueOf("tables", "cyreno_data_t")));
		assertFalse(admin.tableExists(TableName.valueOf("tables", "cyreno_index_t.by_room")));
		assertFalse(((JSONArray) query("{'QueryType':'table_list','Database':'tables'}").get("Content")).contains("t"));
	}

	@Test
	public void dropForceRemovesNodesRowsAndTables() throws Exception {
		assertEquals("success", createMeter("tables", "f", "[{'Name':'by_room','Columns':['room']}]").get("Result"));
		putMeter("tables", "f", "a/202401/r1/1.5");
		// a table whose name is f, an underscore and six characters is not a month of f
		assertEquals("success", createMeter("tables", "f_second", "[]").get("Result"));
		// The forced drop succeeds on a table that holds a row and an index.
		assertEquals("success", query("{'QueryType':'table_drop_force','Database':'tables','Datatable':'f'}").get("Result"));
		assertFalse(((JSONArray) query("{'QueryType':'table_list','Database':'tables'}").get("Content")).contains("f"));

		ZKWrapper zookeeper = MiniHost.agent().container.ZK;
		String ns = "/cyreno/ns/tables";
		// Every node for f or f.by_room is gone: metadata, hash_exist, hash_tmp and the hash lock.
		for (String node : new String[] { "/meta_data/f", "/meta_index/f.by_room", "/hash_exist/f", "/hash_exist/f.by_room",
				"/hash_tmp/f", "/hash_tmp/f.by_room", "/hashlocks/f" }) {
			assertNull(node, zookeeper.exists(ns + node, false));
		}
		// The table lock node stays, holding the single character d.
		assertEquals("d", Bytes.toString(zookeeper.getData(ns + "/tablelocks/f", false, null)));
		Table meta_data = MiniHost.util().getConnection().getTable(TableName.valueOf("tables", "cyreno_meta_data"));
		Table meta_index = MiniHost.util().getConnection().getTable(TableName.valueOf("tables", "cyreno_meta_index"));
		// The rows for f and f.by_room are also deleted from the namespace's cyreno_meta_data and
		// cyreno_meta_index tables.
		assertTrue(meta_data.get(new Get(Bytes.toBytes("f"))).isEmpty());
		assertTrue(meta_index.get(new Get(Bytes.toBytes("f.by_room"))).isEmpty());
		Admin admin = MiniHost.util().getHBaseAdmin();
		assertFalse(admin.tableExists(TableName.valueOf("tables", "cyreno_data_f")));
		assertFalse(admin.tableExists(TableName.valueOf("tables", "cyreno_index_f.by_room")));
		// f_second's data table survives the drop of f.
		assertTrue(admin.tableExists(TableName.valueOf("tables", "cyreno_data_f_second")));
	}
}
