/*
 * Covers split_month tables, whose rows go to one HBase table per month of data_time. The test
 * creates one, sets its region keys, and inserts rows spanning three months. It checks that
 * selects span the month tables, that a month can be queried on its own as table s_YYYYMM, and
 * that counts are kept per month. Dropping s must remove every month table and leave
 * cyreno_meta_split empty.
 */
package com.cyreno.database.agent;

import static com.cyreno.MiniHost.createMeter;
import static com.cyreno.MiniHost.query;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.cyreno.MiniHost;
import com.sagacloud.json.JSONArray;
import com.sagacloud.json.JSONObject;
import com.sagacloud.json.JSONValue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Admin;
import org.apache.hadoop.hbase.client.ResultScanner;
import org.apache.hadoop.hbase.client.Scan;
import org.junit.Test;

public class SplitMonthTest {

	/**
	 * body starts with its own comma, or is empty when the query needs no more fields.
	 */
	private static JSONObject split(String table, String type, String body) throws Exception {
		return query("{'QueryType':'" + type + "','Database':'months','Datatable':'" + table + "'" + body + "}");
	}

	private static List<String> rows(JSONObject result) {
		List<String> rows = new ArrayList<String>();
		for (Object row : (JSONArray) result.get("Content")) {
			rows.add(((JSONObject) row).get("id") + "/" + ((JSONObject) row).get("data_time"));
		}
		return rows;
	}

	@Test
	public void splitMonthTables() throws Exception {
		CyrenoAgent agent = MiniHost.agent();
		assertTrue(agent.NDL_AddDatabase("months"));
		String definition = ",'Definition':{'table_type':'split_month','Key':['id','data_time'],'Columns':[{'Name':'id','Type':'String'},"
				+ "{'Name':'data_time','Type':'String'},{'Name':'reading','Type':'Double'}]";
		// A split_month table refuses Indexes in its definition.
		assertEquals("failure", split("s", "table_create", definition + ",'Indexes':[{'Name':'by_reading','Columns':['reading']}]}").get("Result"));
		assertEquals("success", split("s", "table_create", definition + "}").get("Result"));

		JSONArray region_keys = (JSONArray) JSONValue.parse("[\"10\",\"20\"]");
		// table_detail returns the region keys exactly as set.
		assertTrue(agent.DDL_Update_region_keys("months", "s", region_keys));
		assertEquals(region_keys, ((JSONObject) split("s", "table_detail", "").get("Content")).get("region_keys"));
		assertEquals("success", createMeter("months", "m", "[]").get("Result"));
		try {
			// The same call on the ordinary table m throws.
			agent.DDL_Update_region_keys("months", "m", region_keys);
			fail();
		} catch (Exception e) {
			assertEquals("only split_month can update region_keys", e.getMessage());
		}

		// The rows arrive out of order; the first six characters of data_time pick the month, so
		// tables for 202401, 202402 and 202403 appear.
		split("s", "batch_insert", ",'InsertObjects':[{'id':'a','data_time':'20240301000000','reading':3.0},{'id':'a','data_time':'20240105000000','reading':1.0},"
				+ "{'id':'b','data_time':'20240115000000','reading':1.5},{'id':'a','data_time':'20240210000000','reading':2.0}]");
		Admin admin = MiniHost.util().getHBaseAdmin();
		for (String month : new String[] { "202401", "202402", "202403" }) {
			assertTrue(admin.tableExists(TableName.valueOf("months", "cyreno_data_s_" + month)));
		}
		assertEquals(Arrays.asList("a/20240105000000", "a/20240210000000", "a/20240301000000"), rows(split("s", "select", ",'Criteria':{'id':'a'}")));
		TableName january = TableName.valueOf("months", "cyreno_data_s_202401");
		// With January disabled, a select whose data_time lower bound falls in February still
		// answers, so months outside the range are not read.
		admin.disableTable(january);
		assertEquals(Arrays.asList("a/20240210000000", "a/20240301000000"),
				rows(split("s", "select", ",'Criteria':{'id':'a','data_time':{'$gte':'20240201000000'}}")));
		admin.enableTable(january);
		// s_202401 is one month table and can be selected directly; it holds a/20240105000000 and
		// b/20240115000000.
		assertEquals(Arrays.asList("a/20240105000000", "b/20240115000000"), rows(split("s_202401", "select", ",'Criteria':{'id':{'$gte':'a'}}")));
		// table_list shows each month table beside s, in name order.
		assertEquals("[\"m\",\"s\",\"s_202401\",\"s_202402\",\"s_202403\"]", ((JSONArray) query("{'QueryType':'table_list','Database':'months'}").get("Content")).toJSONString());

		// The count on s totals the months, 2 + 1 + 1 = 4, with a per-month breakdown in Content.
		JSONObject count = MiniHost.waitForCount("months", "s", 4);
		assertEquals(4L, count.get("Count"));
		assertEquals("[{\"Month\":\"202401\",\"Count\":2},{\"Month\":\"202402\",\"Count\":1},{\"Month\":\"202403\",\"Count\":1}]",
				((JSONArray) count.get("Content")).toJSONString());
		assertEquals(2L, split("s_202401", "table_count", "").get("Count"));
		// A month table refuses all six key calls with the same message, get and batch_get
		// included.
		for (String type : new String[] { "put", "get", "insert", "remove", "batch_put", "batch_get" }) {
			try {
				split("s_202401", type, ",'InsertObject':{'id':'c','data_time':'20240101000000'}");
				fail(type);
			} catch (Exception e) {
				assertEquals("split_table s_202401 can't put or insert", e.getMessage());
			}
		}

		assertEquals("success", split("s", "table_drop", "").get("Result"));
		for (String month : new String[] { "202401", "202402", "202403" }) {
			assertFalse(admin.tableExists(TableName.valueOf("months", "cyreno_data_s_" + month)));
		}
		// No row should be left in the namespace's cyreno_meta_split table.
		ResultScanner scanner = MiniHost.util().getConnection().getTable(TableName.valueOf("months", "cyreno_meta_split")).getScanner(new Scan());
		assertNull(scanner.next());
		scanner.close();
	}
}
