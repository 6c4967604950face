/*
 * Tests schema parsing and key encoding. SchemaParser fills a CyrenoTableSchema from a JSON
 * definition. HTableUtil encodes key columns into row bytes, turns a row key and its cells back
 * into JSON, and decides through valid whether the cells mark a live row. The schema helper builds
 * a table keyed on name and n, with x and ok as other columns, and splices table_type in raw so a
 * test can pass a quoted string or null.
 */
package com.cyreno.util.table;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.cyreno.util.common.ByteToObject;
import com.sagacloud.json.JSONArray;
import com.sagacloud.json.JSONObject;
import com.sagacloud.json.JSONValue;

import java.util.Arrays;
import java.util.List;

import org.apache.hadoop.hbase.Cell;
import org.apache.hadoop.hbase.KeyValue;
import org.apache.hadoop.hbase.util.Bytes;
import org.junit.Test;

public class SchemaTest {

	static CyrenoTableSchema schema(String table_type) {
		CyrenoTableSchema schema = new CyrenoTableSchema("ns", "t");
		SchemaParser.ParseTableSchema(schema, (JSONObject) JSONValue.parse("{\"table_type\":" + table_type
				+ ",\"Key\":[\"name\",\"n\"],\"Columns\":[{\"Name\":\"name\",\"Type\":\"String(20)\"},{\"Name\":\"n\",\"Type\":\"Int\"},"
				+ "{\"Name\":\"x\",\"Type\":\"Double\"},{\"Name\":\"ok\",\"Type\":\"Boolean\"}]}"));
		return schema;
	}

	private static Cell cell(byte[] row, String column, byte[] value) {
		return new KeyValue(row, Bytes.toBytes("f"), Bytes.toBytes(column), value);
	}

	@Test
	public void parsesColumnsKeysAndIndexes() {
		CyrenoTableSchema typed = schema("\"index_data\"");
		// The type String(20) parses to STRING with max_length 20.
		assertEquals(20, typed.ColumnMap.get("name").max_length);
		assertEquals(CyrenoTableColumnEnum.STRING, typed.ColumnMap.get("name").Type);
		assertEquals(CyrenoTableColumnEnum.INT, typed.ColumnMap.get("n").Type);
		// Non-key columns are kept in definition order.
		assertArrayEquals(new String[] { "x", "ok" }, typed.OtherColumn);

		JSONArray columns = (JSONArray) JSONValue.parse("[\"x\",\"name\",\"x\"]");
		CyrenoTableIndex index = new CyrenoTableIndex("ns", "t", "i");
		// From x, name, x the repeated x is dropped, and for index_data any table key column not
		// listed (n) is appended, giving x, name, n; with table_type null nothing is appended.
		SchemaParser.ParseIndexSchema(index, typed, columns);
		assertArrayEquals(new String[] { "x", "name", "n" }, index.Key);
		SchemaParser.ParseIndexSchema(index, schema("null"), columns);
		assertArrayEquals(new String[] { "x", "name" }, index.Key);
	}

	@Test
	public void keyBytesLayoutAndConvertBack() {
		CyrenoTableSchema schema = schema("\"index_data\"");
		// Null is the single byte 0, a string is 1 plus its bytes plus 0, and the Long 5 becomes 1
		// plus the Int encoding of 5 because column n is Int.
		assertArrayEquals(new byte[] { 0 }, HTableUtil.GenerateKeyBytes(schema.ColumnMap.get("n"), null));
		assertArrayEquals(new byte[] { 1, 'a', 'b', 0 }, HTableUtil.GenerateKeyBytes(schema.ColumnMap.get("name"), "ab"));
		assertArrayEquals(Bytes.add(new byte[] { 1 }, ByteToObject.toBytes(5)), HTableUtil.GenerateKeyBytes(schema.ColumnMap.get("n"), 5L));

		JSONObject row = (JSONObject) JSONValue.parse("{\"name\":\"ab\",\"n\":null}");
		byte[] key = HTableUtil.BuildKey(schema, row);
		// Key parts follow the Key order: name ab gives 1, 'a', 'b', 0 and the null n gives 0.
		assertArrayEquals(new byte[] { 1, 'a', 'b', 0, 0 }, key);
		List<Cell> cells = Arrays.asList(cell(key, "v", Bytes.toBytes("1")), cell(key, "x", ByteToObject.toBytes(2.5)),
				cell(key, "ok", ByteToObject.toBytes(true)));
		// Key columns are decoded from the row bytes and the others from typed cells; the v cell
		// is not a column and is left out.
		JSONObject converted = HTableUtil.Convert(schema, key, cells);
		assertEquals(JSONValue.parse("{\"name\":\"ab\",\"n\":null,\"x\":2.5,\"ok\":true}"), converted);
		key = HTableUtil.BuildKey(schema, (JSONObject) JSONValue.parse("{\"name\":\"c\",\"n\":-7}"));
		// With no cells only the key columns come back, and -7 survives the round trip.
		assertEquals(JSONValue.parse("{\"name\":\"c\",\"n\":-7}"), HTableUtil.Convert(schema, key, Arrays.<Cell>asList()));

		// While delete_UsePutV is true a v cell of 1 means a live row and 0 does not; with it
		// false the 0 cell no longer counts.
		assertTrue(HTableUtil.valid(schema, cells));
		List<Cell> deleted = Arrays.asList(cell(key, "v", Bytes.toBytes("0")));
		assertFalse(HTableUtil.valid(schema, deleted));
		schema.delete_UsePutV = false;
		assertTrue(HTableUtil.valid(schema, deleted));
	}
}
