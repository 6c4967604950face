/*
 * Turns JSON schema descriptions into table and index definitions. ParseTableSchema fills a
 * CyrenoTableSchema from a table JSON object: optional flags, key columns, typed columns and the
 * list of non-key columns. The index overloads build a CyrenoTableIndex from an index JSON object.
 * Their key columns depend on schema.table_type and schema.Key, so the table schema must be parsed
 * before its indexes.
 */
package com.cyreno.util.table;

import com.sagacloud.json.JSONArray;
import com.sagacloud.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SchemaParser {
	/**
	 * Fills result.Key with the index columns in first-seen order, with duplicates dropped, then
	 * rebuilds result.KeyMap from that array for lookups by name. For example, Columns [b, a, b]
	 * on a typed table keyed [a, id] gives Key [b, a, id].
	 */
	public static void ParseIndexSchema(CyrenoTableIndex result, CyrenoTableSchema schema, JSONArray Columns) {
		// Shared by both loops below, so a table key column already named in Columns is not added
		// a second time.
		Map<String, Boolean> columnExistMap = new HashMap<String, Boolean>();
		List<String> keyList = new ArrayList<String>();
		for (int i = 0; i < Columns.size(); i++) {
			String key_name = (String) Columns.get(i);
			if (columnExistMap.containsKey(key_name)) {
				continue;
			} else {
				columnExistMap.put(key_name, true);
			}
			keyList.add(key_name);
		}
		// typed tables also carry the table key columns in the index
		if (schema.table_type != null) {
			for (int i = 0; i < schema.Key.length; i++) {
				String key_name = schema.Key[i];
				if (columnExistMap.containsKey(key_name)) {
					continue;
				} else {
					columnExistMap.put(key_name, true);
				}
				keyList.add(key_name);
			}
		}
		result.Key = keyList.toArray(new String[0]);
		result.KeyMap = new HashMap<String, Boolean>();
		for (String column : result.Key) {
			result.KeyMap.put(column, true);
		}
	}

	/**
	 * Reads the index name and the Columns array from index_schema; each Columns entry is cast to
	 * String, so it must be a JSON string.
	 */
	public static CyrenoTableIndex ParseIndexSchema(String namespace, String tableName, CyrenoTableSchema schema,
			JSONObject index_schema) {
		CyrenoTableIndex result = new CyrenoTableIndex(namespace, tableName, (String) index_schema.get("Name"));

		JSONArray Columns = (JSONArray) index_schema.get("Columns");
		ParseIndexSchema(result, schema, Columns);
		return result;
	}

	public static void ParseTableSchema(CyrenoTableSchema schema, JSONObject table_schema) {
		JSONArray Columns = (JSONArray) table_schema.get("Columns");
		JSONArray Key = (JSONArray) table_schema.get("Key");
		// Optional settings are assigned only when present, so otherwise schema keeps whatever
		// value it already held.
		if (table_schema.containsKey("delete_UsePutV")) {
			schema.delete_UsePutV = (Boolean) table_schema.get("delete_UsePutV");
		}
		if (table_schema.containsKey("table_type")) {
			schema.table_type = (String)table_schema.get("table_type");
		}
		if (table_schema.containsKey("split_column")) {
			schema.split_column = (String)table_schema.get("split_column");
		}
		
		// Key is required here. Its order becomes the order of schema.Key, and KeyMap gives
		// lookups by name.
		schema.Key = new String[Key.size()];
		schema.KeyMap = new HashMap<String, Boolean>();
		for (int i = 0; i < Key.size(); i++) {
			schema.Key[i] = (String) Key.get(i); 
			schema.KeyMap.put(schema.Key[i], true);
		}
		List<String> other_column = new ArrayList<String>();
		for (int i = 0; i < Columns.size(); i++) {
			JSONObject column = (JSONObject) Columns.get(i);
			String Name = (String) column.get("Name");
			String Type = (String) column.get("Type");

			CyrenoTableColumn ztc = new CyrenoTableColumn();
			ztc.Name = Name;
			if (Type.startsWith("String")) {
				ztc.Type = CyrenoTableColumnEnum.STRING;
				// "String(n)" carries the maximum length in parentheses
				if (Type.length() > "String".length()) {
					// Skips the six-letter prefix and the opening parenthesis and drops the last
					// character, so String(64) yields substring(7, 9) = 64; a bare String leaves
					// max_length untouched.
					ztc.max_length = Integer.parseInt(Type.substring("String".length() + 1, Type.length() - 1));
				}
			} else if (Type.equals("Int")) {
				ztc.Type = CyrenoTableColumnEnum.INT;
			} else if (Type.equals("Long")) {
				ztc.Type = CyrenoTableColumnEnum.LONG;
			} else if (Type.equals("Float")) {
				ztc.Type = CyrenoTableColumnEnum.FLOAT;
			} else if (Type.equals("Double")) {
				ztc.Type = CyrenoTableColumnEnum.DOUBLE;
			} else if (Type.equals("Boolean")) {
				ztc.Type = CyrenoTableColumnEnum.BOOLEAN;
			}

			// Every column is registered in ColumnMap, including one whose type string matched
			// none of the branches above and so left ztc.Type unset.
			schema.ColumnMap.put(Name, ztc);
			boolean iskey = false;
			for (int index_key = 0; index_key < schema.Key.length; index_key++) {
				String KeyItem = schema.Key[index_key];
				if (KeyItem.equals(Name)) {
					iskey = true;
					break;
				}
			}
			if (!iskey)
				other_column.add(Name);
		}
		// OtherColumn keeps the Columns order for the names not found in schema.Key.
		schema.OtherColumn = other_column.toArray(new String[0]);
	}
}
