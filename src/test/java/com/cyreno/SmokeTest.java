/*
 * Runs one pass through the shared mini-cluster agent. It adds the smoke database, creates a meter
 * table keyed on id and time with a by_room index, and inserts three rows. It then selects by key
 * prefix and by the indexed column, and waits for the table count to reach all three rows.
 */
package com.cyreno;

import static com.cyreno.MiniHost.query;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sagacloud.json.JSONArray;
import com.sagacloud.json.JSONObject;

import org.junit.Test;

public class SmokeTest {

	@Test
	public void createInsertSelectCount() throws Exception {
		assertTrue(MiniHost.agent().NDL_AddDatabase("smoke"));
		JSONObject result = query("{'QueryType':'table_create','Database':'smoke','Datatable':'meter',"
				+ "'Definition':{'Key':['id','time'],'Columns':[{'Name':'id','Type':'String'},{'Name':'time','Type':'String'},"
				+ "{'Name':'room','Type':'String'}],'Indexes':[{'Name':'by_room','Columns':['room']}]}}");
		assertEquals("success", result.get("Result"));
		result = query("{'QueryType':'batch_insert','Database':'smoke','Datatable':'meter','InsertObjects':["
				+ "{'id':'a','time':'1','room':'r1'},{'id':'a','time':'2','room':'r2'},{'id':'b','time':'1','room':'r1'}]}");
		assertEquals("success", result.get("Result"));

		// Criteria on the first key column alone match a/1 and a/2, and the first row returned is
		// time 1 with room r1, so rows come back in key order.
		result = query("{'QueryType':'select','Database':'smoke','Datatable':'meter','Criteria':{'id':'a'}}");
		assertEquals(2L, result.get("Count"));
		JSONObject first = (JSONObject) ((JSONArray) result.get("Content")).get(0);
		assertEquals("r1", first.get("room"));

		// room is not a key column, so this select goes through by_room; a/1 and b/1 both hold r1.
		result = query("{'QueryType':'select','Database':'smoke','Datatable':'meter','Criteria':{'room':'r1'}}");
		assertEquals(2L, result.get("Count"));

		// table_count is polled, for up to 30 seconds, until it reports 3, rather than read once.
		result = MiniHost.waitForCount("smoke", "meter", 3);
		assertEquals(3L, result.get("Count"));
	}
}
