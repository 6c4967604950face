/*
 * Checks that row counts follow puts and deletes. It also checks that DDL_IndexCheck reports each
 * index's DataCount and answers failure once an index no longer matches its table. The test writes
 * three rows, deletes one, then deletes an entry straight from the HBase index table and expects
 * the mismatch to be reported and then repaired. Finally it overwrites the ZooKeeper hash_exist
 * nodes with empty HashObjects and rebuilds them with the refresh calls.
 */
package com.cyreno.database.agent;

import static com.cyreno.MiniHost.createMeter;
import static com.cyreno.MiniHost.keys;
import static com.cyreno.MiniHost.putMeter;
import static com.cyreno.MiniHost.query;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.cyreno.MiniHost;
import com.cyreno.util.common.HashObject;
import com.cyreno.util.zk.ZKWrapper;
import com.sagacloud.json.JSONObject;

import java.util.Arrays;

import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Delete;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.ResultScanner;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.client.Table;
import org.junit.Test;

public class CountRepairTest {

	/**
	 * Runs DDL_IndexCheck until its Result is result, for at most 30 seconds; counts reach
	 * ZooKeeper through the observers a second or two after the writes.
	 */
	private static JSONObject check(String result) throws Exception {
		JSONObject returnJSON;
		long deadline = System.currentTimeMillis() + 30000;
		do {
			// A fresh returnJSON on each pass, so a Result from an earlier attempt can't end the
			// loop.
			returnJSON = new JSONObject();
			assertTrue(MiniHost.agent().DDL_IndexCheck("counts", "t", returnJSON));
		} while (!result.equals(returnJSON.get("Result")) && System.currentTimeMillis() < deadline);
		// Asserted again because the loop also ends when the deadline passes.
		assertEquals(result, returnJSON.get("Result"));
		return returnJSON;
	}

	@Test
	public void countsFollowWritesAndIndexesAreCheckedAndRepaired() throws Exception {
		CyrenoAgent agent = MiniHost.agent();
		assertTrue(agent.NDL_AddDatabase("counts"));
		assertEquals("success", createMeter("counts", "t", "[{'Name':'by_room','Columns':['room']}]").get("Result"));
		putMeter("counts", "t", "a/1/r1/1.0", "b/1/r1/2.0", "c/1/r1/3.0");
		assertEquals(3L, MiniHost.waitForCount("counts", "t", 3).get("Count"));
		query("{'QueryType':'delete','Database':'counts','Datatable':'t','Criteria':{'id':'a'}}");
		assertEquals(2L, MiniHost.waitForCount("counts", "t", 2).get("Count"));
		// After a is deleted, by_room holds the entries for b and c only.
		assertEquals("[{\"DataCount\":2,\"Index\":\"by_room\"}]", check("success").get("Content").toString());

		Table index = MiniHost.util().getConnection().getTable(TableName.valueOf("counts", "cyreno_index_t.by_room"));
		ResultScanner scanner = index.getScanner(new Scan());
		byte[] row = null;
		for (Result result : scanner) {
			// Keeps the row of the last scanned entry whose f:v cell begins with the character
			// '1'.
			if (result.getValue("f".getBytes(), "v".getBytes())[0] == '1') {
				row = result.getRow();
			}
		}
		scanner.close();
		// The entry is deleted in HBase directly, not through the agent, so only the index loses a
		// row: by_room now counts 1 against the table's 2.
		index.delete(new Delete(row));
		assertEquals("[{\"DataCount\":1,\"Index\":\"by_room\"}]", check("failure").get("Content").toString());

		// After the repair the check passes again, and the select by room finds b/1 and c/1
		// through the index.
		assertTrue(agent.DDL_IndexRepair("counts", "t", new JSONObject()));
		check("success");
		assertEquals(Arrays.asList("b/1", "c/1"), keys(query("{'QueryType':'select','Database':'counts','Datatable':'t','Criteria':{'room':'r1'}}")));

		ZKWrapper zookeeper = agent.container.ZK;
		// Empty HashObjects replace the table's and the index's hash_exist nodes; table_count then
		// answers 0, so the count is read from that node and not from the rows.
		zookeeper.setData("/cyreno/ns/counts/hash_exist/t", new HashObject().toBytes(), -1);
		zookeeper.setData("/cyreno/ns/counts/hash_exist/t.by_room", new HashObject().toBytes(), -1);
		assertEquals(0L, query("{'QueryType':'table_count','Database':'counts','Datatable':'t'}").get("Count"));
		// Refreshing both nodes brings the count back to 2 and makes the index check pass with
		// DataCount 2.
		assertTrue(agent.DDL_RefreshHash_table("counts", "t"));
		assertTrue(agent.DDL_RefreshHash_index("counts", "t", "by_room"));
		assertEquals(2L, query("{'QueryType':'table_count','Database':'counts','Datatable':'t'}").get("Count"));
		assertEquals("[{\"DataCount\":2,\"Index\":\"by_room\"}]", check("success").get("Content").toString());
	}
}
