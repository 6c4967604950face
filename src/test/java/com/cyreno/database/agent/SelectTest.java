/*
 * Runs each select form against five meter rows shared by every test in the class. It covers key
 * prefixes and key ranges, the by_value and by_room indexes with Limit, and batch selects that
 * answer once per criteria. It also covers combine selects that join several criteria of one kind,
 * and a merge that unions results. The rows are put once before the tests, and no test writes.
 */
package com.cyreno.database.agent;

import static com.cyreno.MiniHost.createMeter;
import static com.cyreno.MiniHost.keys;
import static com.cyreno.MiniHost.putMeter;
import static com.cyreno.MiniHost.query;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.cyreno.MiniHost;
import com.sagacloud.json.JSONArray;
import com.sagacloud.json.JSONObject;

import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

public class SelectTest {

	@BeforeClass
	public static void rows() throws Exception {
		assertTrue(MiniHost.agent().NDL_AddDatabase("selects"));
		assertEquals("success", createMeter("selects", "t", "[{'Name':'by_value','Columns':['value']},{'Name':'by_room','Columns':['room']}]").get("Result"));
		// In key order: a/202401 r1 1.5, a/202402 r2 2.5, a/202403 r1 3.5, b/202401 r2 4.5,
		// c/202401 r1 5.5.
		putMeter("selects", "t", "a/202401/r1/1.5", "a/202402/r2/2.5", "a/202403/r1/3.5", "b/202401/r2/4.5", "c/202401/r1/5.5");
	}

	private static JSONObject select(String type, String body) throws Exception {
		return query("{'QueryType':'" + type + "','Database':'selects','Datatable':'t'," + body + "}");
	}

	private static List<String> selectKeys(String criteria) throws Exception {
		return keys(select("select", "'Criteria':" + criteria));
	}

	@Test
	public void selectByKeyPrefixAndKeyRange() throws Exception {
		assertEquals(Arrays.asList("a/202401", "a/202402", "a/202403"), selectKeys("{'id':'a'}"));
		assertEquals(Arrays.asList("a/202402"), selectKeys("{'id':'a','time':'202402'}"));
		// A range on time after a fixed id: $gt 202401 leaves 202402 and 202403.
		assertEquals(Arrays.asList("a/202402", "a/202403"), selectKeys("{'id':'a','time':{'$gt':'202401'}}"));
		assertEquals(Arrays.asList("a/202401", "a/202402"), selectKeys("{'id':'a','time':{'$gte':'202401','$lte':'202402'}}"));
		assertEquals(Arrays.asList("a/202401"), selectKeys("{'id':'a','time':{'$lt':'202402'}}"));
		// A range on id alone: $gt a skips all of a's rows, and $lte b keeps b's row.
		assertEquals(Arrays.asList("b/202401", "c/202401"), selectKeys("{'id':{'$gt':'a'}}"));
		assertEquals(Arrays.asList("a/202401", "a/202402", "a/202403", "b/202401"), selectKeys("{'id':{'$lte':'b'}}"));
	}

	@Test
	public void selectThroughIndexRangeWithLimitAndCount() throws Exception {
		// A range on value through by_value: 2.5 up to below 5.0 keeps 2.5, 3.5 and 4.5, which
		// here also follow key order.
		assertEquals(Arrays.asList("a/202402", "a/202403", "b/202401"), selectKeys("{'value':{'$gte':2.5,'$lt':5.0}}"));
		// room r1 through by_room with id above a leaves only c.
		assertEquals(Arrays.asList("c/202401"), selectKeys("{'room':'r1','id':{'$gt':'a'}}"));
		// Limit skips first and then counts: of a's three rows, skip 1 and take 2 gives 202402 and
		// 202403.
		assertEquals(Arrays.asList("a/202402", "a/202403"), keys(select("select", "'Criteria':{'id':'a'},'Limit':{'Skip':1,'Count':2}")));
		// value above 2.0 matches 2.5, 3.5, 4.5 and 5.5; skip 2 and take 1 gives 4.5, which is
		// b/202401.
		assertEquals(Arrays.asList("b/202401"), keys(select("select", "'Criteria':{'value':{'$gt':2.0}},'Limit':{'Skip':2,'Count':1}")));
		assertEquals(3L, select("select_count", "'Criteria':{'room':'r1'}").get("Count"));
	}

	@Test
	public void batchCombineAndMergeSelects() throws Exception {
		// batch_select answers one result per criteria, and Count is the number of criteria, 2,
		// not the number of rows.
		JSONObject result = select("batch_select", "'Criterias':[{'id':'a'},{'room':'r2'}]");
		assertEquals(2L, result.get("Count"));
		JSONArray batch = (JSONArray) result.get("Content");
		assertEquals(Arrays.asList("a/202401", "a/202402", "a/202403"), keys((JSONObject) batch.get(0)));
		assertEquals(Arrays.asList("a/202402", "b/202401"), keys((JSONObject) batch.get(1)));
		// A criteria with no match still gets its own entry, Count 0.
		result = select("batch_select_count", "'Criterias':[{'id':'a'},{'room':'r2'},{'id':'z'}]");
		assertEquals("[{\"Count\":3},{\"Count\":2},{\"Count\":0}]", ((JSONArray) result.get("Content")).toJSONString());

		// combine_select joins the rows of key criteria in key order.
		assertEquals(Arrays.asList("a/202401", "a/202402", "a/202403", "c/202401"), keys(select("combine_select", "'Criterias':[{'id':'a'},{'id':'c'}]")));
		// Both criteria use room r2 with an id, so they combine, giving a/202402 and b/202401.
		assertEquals(Arrays.asList("a/202402", "b/202401"), keys(select("combine_select", "'Criterias':[{'room':'r2','id':'a'},{'room':'r2','id':'b'}]")));
		// Three rows for a plus one for b make 4.
		assertEquals(4L, select("combine_select_count", "'Criterias':[{'id':'a'},{'id':'b'}]").get("Count"));
		try {
			// Mixing a key criterion with an index criterion is refused.
			select("combine_select", "'Criterias':[{'id':'a'},{'room':'r1'}]");
			fail();
		} catch (Exception e) {
			assertEquals("2 Criteria must follow key's rule!", e.getMessage());
		}

		// batch_select_merge unions the results without repeats: a's three rows plus r1's
		// a/202401, a/202403 and c/202401 give four keys.
		result = select("batch_select_merge", "'Criterias':[{'id':'a'},{'room':'r1'}]");
		assertEquals(Arrays.asList("a/202401", "a/202402", "a/202403", "c/202401"), keys(result));
		assertEquals(4L, result.get("Count"));

		try {
			// time alone is neither a key prefix nor indexed, so the select throws an exception
			// that carries no message.
			selectKeys("{'time':'202401'}");
			fail();
		} catch (Exception e) {
			assertEquals(null, e.getMessage());
		}
	}
}
