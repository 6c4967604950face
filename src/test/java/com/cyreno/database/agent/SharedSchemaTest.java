/*
 * Starts a second CyrenoAgent on the same cluster and ZooKeeper. It checks that a database and
 * table created through the shared agent reach the second agent, and that the second agent can
 * list and query them. After Stop, it checks that the second agent's thread has ended and that it
 * refuses queries.
 */
package com.cyreno.database.agent;

import static com.cyreno.MiniHost.createMeter;
import static com.cyreno.MiniHost.keys;
import static com.cyreno.MiniHost.putMeter;
import static com.cyreno.MiniHost.query;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.cyreno.MiniHost;
import com.sagacloud.json.JSONArray;

import java.util.Arrays;

import org.junit.Test;

public class SharedSchemaTest {

	@Test
	public void secondAgentSeesAndQueriesTheFirstAgentsTable() throws Exception {
		CyrenoAgent second = new CyrenoAgent(MiniHost.util().getConfiguration(), MiniHost.zookeeper(MiniHost.util()), MiniHost.sessionTimeout);
		second.Start();
		assertTrue(MiniHost.agent().NDL_AddDatabase("shared"));
		assertEquals("success", createMeter("shared", "t", "[{'Name':'by_room','Columns':['room']}]").get("Result"));
		putMeter("shared", "t", "a/1/r1/1.0", "b/1/r2/2.0");

		// The table shows up in the second agent's repositoryMap only after a delay, so it is
		// polled every 100 ms for up to ten seconds; the asserts below fail if it never appears.
		long deadline = System.currentTimeMillis() + 10000;
		while ((!second.container.repositoryMap.containsKey("shared") || second.container.repositoryMap.get("shared").GetTable("t") == null)
				&& System.currentTimeMillis() < deadline) {
			Thread.sleep(100);
		}
		assertTrue(((JSONArray) query(second, "{'QueryType':'table_list','Database':'shared'}").get("Content")).contains("t"));
		// The room select works on the second agent, through the by_room index it learned of.
		assertEquals(Arrays.asList("b/1"), keys(query(second, "{'QueryType':'select','Database':'shared','Datatable':'t','Criteria':{'room':'r2'}}")));

		second.Stop();
		// Stop is expected to end the container's thread before it returns.
		assertFalse(second.container.thread.isAlive());
		try {
			// Any exception passes; only a normal answer fails the test.
			query(second, "{'QueryType':'database_list'}");
			fail();
		} catch (Exception e) {
		}
	}
}
