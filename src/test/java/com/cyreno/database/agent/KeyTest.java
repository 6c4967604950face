/*
 * Walks the single-row and batch key operations on one meter table. put and batch_put overwrite,
 * while insert and batch_insert refuse keys that exist and return the rows they clashed with. get
 * and batch_get leave out missing keys, and remove and batch_remove return the rows they deleted.
 */
package com.cyreno.database.agent;

import static com.cyreno.MiniHost.createMeter;
import static com.cyreno.MiniHost.keys;
import static com.cyreno.MiniHost.query;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.cyreno.MiniHost;
import com.sagacloud.json.JSONArray;
import com.sagacloud.json.JSONObject;

import java.util.Arrays;

import org.junit.Test;

public class KeyTest {

	/**
	 * body is inserted after the Datatable field and carries the operation's own fields.
	 */
	private static JSONObject key(String type, String body) throws Exception {
		return query("{'QueryType':'" + type + "','Database':'keys','Datatable':'t'," + body + "}");
	}

	/**
	 * Room of the first row in Content.
	 */
	private static Object room(JSONObject result) {
		return ((JSONObject) ((JSONArray) result.get("Content")).get(0)).get("room");
	}

	@Test
	public void putInsertGetAndRemoveByKey() throws Exception {
		assertTrue(MiniHost.agent().NDL_AddDatabase("keys"));
		assertEquals("success", createMeter("keys", "t", "[]").get("Result"));

		assertEquals("success", key("put", "'InsertObject':{'id':'a','time':'1','room':'r1','value':1.0}").get("Result"));
		// batch_put overwrites a/1 with room r2, so the get below reads r2.
		assertEquals("success", key("batch_put", "'InsertObjects':[{'id':'a','time':'1','room':'r2','value':1.0},{'id':'b','time':'1','room':'r1','value':2.0}]").get("Result"));
		assertEquals("r2", room(key("get", "'Key':{'id':'a','time':'1'}")));

		// insert on an existing key answers failure and returns the stored row, still room r2.
		JSONObject result = key("insert", "'InsertObject':{'id':'a','time':'1','room':'r3','value':1.0}");
		assertEquals("failure", result.get("Result"));
		assertEquals("r2", room(result));
		assertEquals("success", key("insert", "'InsertObject':{'id':'c','time':'1','room':'r3','value':3.0}").get("Result"));
		// b/1 exists, so the batch answers failure and Content holds only b/1, still r1; d/1 is
		// written all the same, as the batch_get below finds it.
		result = key("batch_insert", "'InsertObjects':[{'id':'b','time':'1','room':'r9','value':9.0},{'id':'d','time':'1','room':'r4','value':4.0}]");
		assertEquals("failure", result.get("Result"));
		assertEquals(Arrays.asList("b/1"), keys(result));
		assertEquals("r1", room(result));

		// The missing key x is left out of Content, so Count is 2.
		result = key("batch_get", "'Keys':[{'id':'a','time':'1'},{'id':'x','time':'1'},{'id':'d','time':'1'}]");
		assertEquals(Arrays.asList("a/1", "d/1"), keys(result));
		assertEquals(2L, result.get("Count"));

		assertEquals(Arrays.asList("a/1"), keys(key("remove", "'Key':{'id':'a','time':'1'}")));
		// batch_remove returns only the keys it found, so x is not listed.
		assertEquals(Arrays.asList("b/1", "c/1"), keys(key("batch_remove", "'Keys':[{'id':'b','time':'1'},{'id':'c','time':'1'},{'id':'x','time':'1'}]")));
		assertEquals(Arrays.asList("d/1"), keys(key("batch_get", "'Keys':[{'id':'a','time':'1'},{'id':'b','time':'1'},{'id':'c','time':'1'},{'id':'d','time':'1'}]")));
		// A get on a removed key answers Count 0.
		assertEquals(0L, key("get", "'Key':{'id':'a','time':'1'}").get("Count"));
	}
}
