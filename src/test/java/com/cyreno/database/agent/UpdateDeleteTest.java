/*
 * Exercises the update and delete query types on meter tables in database changes that are built
 * by MiniHost.createMeter and putMeter, each with a by_room index. Rows are slash-separated
 * strings whose parts line up with id, time, room and value, as the later checks read them. Each
 * check reads rows back both by key and through the room index, so a change that skips the index
 * shows up as a stale or missing key.
 */
package com.cyreno.database.agent;

import static com.cyreno.MiniHost.column;
import static com.cyreno.MiniHost.createMeter;
import static com.cyreno.MiniHost.keys;
import static com.cyreno.MiniHost.putMeter;
import static com.cyreno.MiniHost.query;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.cyreno.MiniHost;
import com.sagacloud.json.JSONObject;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

public class UpdateDeleteTest {

	@BeforeClass
	public static void database() throws Exception {
		assertTrue(MiniHost.agent().NDL_AddDatabase("changes"));
	}

	/**
	 * Splices table, query type and the raw JSON members of body into one query; body must be
	 * members without the outer braces.
	 */
	private static JSONObject change(String table, String type, String body) throws Exception {
		return query("{'QueryType':'" + type + "','Database':'changes','Datatable':'" + table + "'," + body + "}");
	}

	/**
	 * Returns the keys that MiniHost.keys takes from the select answer, such as a/1.
	 */
	private static List<String> selectKeys(String table, String criteria) throws Exception {
		return keys(change(table, "select", "'Criteria':" + criteria));
	}

	@Test
	public void updatesChangeRowsAndIndexes() throws Exception {
		assertEquals("success", createMeter("changes", "u", "[{'Name':'by_room','Columns':['room']}]").get("Result"));
		putMeter("changes", "u", "a/1/r1/1.0", "a/2/r1/2.0", "b/1/r2/3.0", "c/1/r3/4.0");

		// Only a/1 moves to r9, so its old r1 index entry must be gone and r1 now finds just a/2.
		assertEquals("success", change("u", "update", "'Criteria':{'id':'a','time':'1'},'Set':{'room':'r9'}").get("Result"));
		assertEquals(Arrays.asList("a/1"), selectKeys("u", "{'room':'r9'}"));
		assertEquals(Arrays.asList("a/2"), selectKeys("u", "{'room':'r1'}"));

		// Setting the key column id refuses the whole update: Count is 0, and room r2 stays with
		// b/1 even though r0 was asked too.
		JSONObject result = change("u", "update", "'Criteria':{'id':'b'},'Set':{'id':'z','room':'r0'}");
		assertEquals("you can't update key:id", result.get("Reason"));
		assertEquals(0L, result.get("Count"));
		assertEquals(Arrays.asList("b/1"), selectKeys("u", "{'room':'r2'}"));

		// One Set goes to rows matching any criteria: r1 now holds only a/2 and r2 holds b/1, so
		// values in key order are 1.0, 7.0, 7.0, 4.0.
		change("u", "combine_update", "'Criterias':[{'room':'r1'},{'room':'r2'}],'Set':{'value':7.0}");
		assertEquals(Arrays.asList((Object) 1.0, 7.0, 7.0, 4.0), column(change("u", "select", "'Criteria':{'id':{'$gte':'a'}}"), "value"));

		result = change("u", "batch_update", "'Criterias':[{'id':'a'},{'id':'c'}],'Set':{'room':'r5'}");
		// Count is 2 although three rows change (a/1, a/2, c/1), so here it does not count rows.
		assertEquals(2L, result.get("Count"));
		assertEquals(Arrays.asList("a/1", "a/2", "c/1"), selectKeys("u", "{'room':'r5'}"));
		// Sets pair with Criterias by position: id a gets r6 and id b gets r7.
		change("u", "batch_update", "'Criterias':[{'id':'a'},{'id':'b'}],'Sets':[{'room':'r6'},{'room':'r7'}]");
		assertEquals(Arrays.asList("a/1", "a/2"), selectKeys("u", "{'room':'r6'}"));
		assertEquals(Arrays.asList("b/1"), selectKeys("u", "{'room':'r7'}"));
		// The r5 index entries of the a rows must be gone, so room r5 with id a matches nothing.
		assertEquals(Collections.emptyList(), selectKeys("u", "{'room':'r5','id':'a'}"));
	}

	@Test
	public void deletesRemoveRowsFromKeyAndIndex() throws Exception {
		assertEquals("success", createMeter("changes", "d", "[{'Name':'by_room','Columns':['room']}]").get("Result"));
		putMeter("changes", "d", "a/1/r1/1.0", "a/2/r2/2.0", "b/1/r1/3.0", "c/1/r3/4.0", "d/1/r4/5.0", "e/1/r5/6.0");

		// Removes a/1 and b/1; the combine_delete below then removes c/1 and d/1.
		change("d", "delete", "'Criteria':{'room':'r1'}");
		change("d", "combine_delete", "'Criterias':[{'id':'c'},{'id':'d'}]");
		// What is left to match is a/2 for id a and e/1 for room r5, which gives the Count of 2.
		JSONObject result = change("d", "batch_delete", "'Criterias':[{'id':'a'},{'room':'r5'}]");
		assertEquals(2L, result.get("Count"));

		// Each id goes through the key and each room through the index; the criteria string
		// becomes the failure message.
		for (String criteria : new String[] { "{'id':'a'}", "{'id':'b'}", "{'id':'c'}", "{'id':'d'}", "{'id':'e'}",
				"{'room':'r1'}", "{'room':'r2'}", "{'room':'r3'}", "{'room':'r4'}", "{'room':'r5'}" }) {
			assertEquals(criteria, Collections.emptyList(), selectKeys("d", criteria));
		}
		// Counting every id from a upward confirms no rows are left.
		assertEquals(0L, change("d", "select_count", "'Criteria':{'id':{'$gte':'a'}}").get("Count"));
	}
}
