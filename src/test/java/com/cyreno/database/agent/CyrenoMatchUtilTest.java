/*
 * Checks, with no cluster, how CyrenoMatchUtil.CriteriaMatch turns criteria on the key columns id
 * and time into whole key bytes or a scan range, and when it returns null.
 */
package com.cyreno.database.agent;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.cyreno.util.table.CyrenoTableColumn;
import com.sagacloud.json.JSONObject;
import com.sagacloud.json.JSONValue;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class CyrenoMatchUtilTest {

	/**
	 * id and time are the only known columns, and they form the key in that order; the last
	 * argument is passed as true.
	 */
	private static CyrenoCriteria match(String criteria) {
		Map<String, CyrenoTableColumn> columns = new HashMap<String, CyrenoTableColumn>();
		columns.put("id", new CyrenoTableColumn());
		columns.put("time", new CyrenoTableColumn());
		return CyrenoMatchUtil.CriteriaMatch(columns, new String[] { "id", "time" },
				(JSONObject) JSONValue.parse(criteria.replace('\'', '"')), true);
	}

	@Test
	public void matchesWholeKeysPrefixesAndRanges() {
		// Each key part is laid out here as byte 1, the value's bytes, then 0, so id a and time t
		// give 1,'a',0,1,'t',0.
		byte[] key = { 1, 'a', 0, 1, 't', 0 };
		CyrenoCriteria whole = match("{'id':'a','time':'t'}");
		assertTrue(whole.IsAll);
		assertArrayEquals(key, whole.KeyBytes);

		CyrenoCriteria prefix = match("{'id':'a'}");
		assertFalse(prefix.IsAll);
		// With id alone, the range runs from 1,'a',0,0 inclusive to 1,'a',0,2 exclusive, which
		// covers every key that starts 1,'a',0 and has a time part beginning with byte 1.
		assertArrayEquals(new byte[] { 1, 'a', 0, 0 }, prefix.bytes_gt);
		assertTrue(prefix.bytes_gt_include);
		assertArrayEquals(new byte[] { 1, 'a', 0, 2 }, prefix.bytes_lt);
		assertFalse(prefix.bytes_lt_include);

		// Equal $gte and $lte bounds on the last column give the same whole key as an equality.
		CyrenoCriteria point = match("{'id':'a','time':{'$gte':'t','$lte':'t'}}");
		assertTrue(point.IsAll);
		assertArrayEquals(key, point.KeyBytes);

		// null when a range on id comes before a fixed time, and when a column outside the map is
		// named.
		assertNull(match("{'id':{'$gt':'a'},'time':'t'}"));
		assertNull(match("{'id':'a','time':'t','room':'r'}"));
	}
}
