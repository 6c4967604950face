/*
 * Converts typed column values to bytes and back for tables whose row keys are built from schema
 * columns. For each key column in order, a key holds a flag byte (0 for null, 1 for a value), then
 * the value bytes, and for strings a trailing 0. Both BuildKey overloads write this layout, and
 * ConvertInner reads it back before decoding the other columns from cells. GenerateBytes gives the
 * raw value bytes that every key builder wraps, and valid checks the "v" marker cell for schemas
 * that use it.
 */
package com.cyreno.util.table;

import com.sagacloud.json.JSONObject;
import com.cyreno.util.common.ByteToObject;

import java.util.List;
import java.util.Map;

import org.apache.hadoop.hbase.Cell;
import org.apache.hadoop.hbase.CellUtil;

public class HTableUtil {

	/**
	 * With delete_UsePutV set, a row counts only when its first "v" cell reads "1"; no "v" cell or
	 * any other value gives false, and without the flag every cell list passes.
	 */
	public static boolean valid(CyrenoTableSchema schema, List<Cell> cellList) {
		if (schema.delete_UsePutV) {
			String q = null;
			for (Cell cell : cellList) {
				byte[] column_name_bytes = CellUtil.cloneQualifier(cell);
				byte[] cell_bytes = CellUtil.cloneValue(cell);
				String column_name = ByteToObject.toString(column_name_bytes);
				if (column_name.equals("v")) {
					q = ByteToObject.toString(cell_bytes);
					break;
				}
			}
			if (q != null && q.equals("1")) {
				return true;
			} else {
				return false;
			}
		} else {
			return true;
		}
	}

	// 反向将二进制index数据目标对象JSON格式数据
	public static JSONObject Convert(CyrenoTableSchema schema, byte[] row_bytes, List<Cell> cellList) {
		JSONObject resultObject = ConvertInner(schema.ColumnMap, schema.Key, row_bytes, cellList);
		return resultObject;
	}

	// 反向将二进制data_index数据目标对象JSON格式数据
	public static JSONObject Convert_index_data(CyrenoTableSchema schema, CyrenoTableIndex schema_index,
			byte[] row_bytes, List<Cell> cellList) {
		// Decodes the key prefix in the order of the index's Key columns instead of the table key;
		// the cell part is the same.
		JSONObject resultObject = ConvertInner(schema.ColumnMap, schema_index.Key, row_bytes, cellList);
		return resultObject;
	}

	/**
	 * Reads row_bytes from the start, so it must begin with every listed column encoded in order;
	 * key values are decoded first and win over any cell with the same qualifier.
	 */
	private static JSONObject ConvertInner(Map<String, CyrenoTableColumn> ColumnMap, String[] Columns,
			byte[] row_bytes, List<Cell> cellList) {
		JSONObject resultObject = new JSONObject();
		int bytes_index = 0;
		for (int i = 0; i < Columns.length; i++) {
			String key_name = Columns[i];
			CyrenoTableColumn column = ColumnMap.get(key_name);
			// A flag byte of 0 means null and carries no value bytes, so the next column starts
			// right after it.
			byte head = row_bytes[bytes_index];
			bytes_index++;
			if (head == (byte) 0) {
				resultObject.put(key_name, null);
			} else {
				if (column.Type == CyrenoTableColumnEnum.STRING) {
					// Strings end at the first 0 byte: with bytes_index 1 on [1,x,y,0], tmp_index
					// stops at 3, the value is the 2 bytes x,y, and bytes_index moves to 4, past
					// the terminator.
					int tmp_index = bytes_index;
					while (row_bytes[tmp_index] != (byte) 0) {
						tmp_index++;
					}
					String column_value = ByteToObject.toString(row_bytes, bytes_index, tmp_index - bytes_index);
					bytes_index += tmp_index - bytes_index + 1;
					resultObject.put(key_name, column_value);
				} else if (column.Type == CyrenoTableColumnEnum.INT) {
					int column_value = ByteToObject.toInt(row_bytes, bytes_index);
					bytes_index += ByteToObject.SIZEOF_INT;
					// INT widens to Long and FLOAT to Double, the same types GenerateBytes accepts
					// when re-encoding these values.
					resultObject.put(key_name, (long) column_value);
				} else if (column.Type == CyrenoTableColumnEnum.LONG) {
					long column_value = ByteToObject.toLong(row_bytes, bytes_index);
					bytes_index += ByteToObject.SIZEOF_LONG;
					resultObject.put(key_name, column_value);
				} else if (column.Type == CyrenoTableColumnEnum.FLOAT) {
					float column_value = ByteToObject.toFloat(row_bytes, bytes_index);
					bytes_index += ByteToObject.SIZEOF_FLOAT;
					resultObject.put(key_name, (double) column_value);
				} else if (column.Type == CyrenoTableColumnEnum.DOUBLE) {
					double column_value = ByteToObject.toDouble(row_bytes, bytes_index);
					bytes_index += ByteToObject.SIZEOF_DOUBLE;
					resultObject.put(key_name, column_value);
				} else if (column.Type == CyrenoTableColumnEnum.BOOLEAN) {
					boolean column_value = (row_bytes[bytes_index] != 0);
					bytes_index++;
					resultObject.put(key_name, column_value);
				}
			}
		}
		for (Cell cell : cellList) {
			byte[] column_name_bytes = CellUtil.cloneQualifier(cell);
			String column_name = ByteToObject.toString(column_name_bytes);
			// ************************处理put事件时收集到的其他列数据，如果在索引中存在则跳过************************
			if (resultObject.containsKey(column_name)) {
				// A column already present, from the key or an earlier cell, is skipped, so the
				// first cell for each qualifier wins; ProcessPut relies on this by listing the
				// Put's cells ahead of the stored ones.
				continue;
			}
			// The "v" cell read by valid is a marker, not a data column.
			if (column_name.equals("v")) {
				continue;
			}
			byte[] cell_bytes = CellUtil.cloneValue(cell);
			CyrenoTableColumn column = ColumnMap.get(column_name);
			Object column_value = null;
			// An empty cell value keeps the column in the result with a null value.
			if (cell_bytes.length > 0) {
				// 字符串特殊处理，因为如果是空字符串，bytes就只有一个0byte
				if (column.Type == CyrenoTableColumnEnum.STRING) {
					if (cell_bytes.length == 1 && cell_bytes[0] == (byte) 0) {
						column_value = "";
					} else {
						column_value = ByteToObject.toString(cell_bytes);
					}
				} else if (column.Type == CyrenoTableColumnEnum.INT) {
					column_value = (long) ByteToObject.toInt(cell_bytes);
				} else if (column.Type == CyrenoTableColumnEnum.LONG) {
					column_value = ByteToObject.toLong(cell_bytes);
				} else if (column.Type == CyrenoTableColumnEnum.FLOAT) {
					column_value = (double) ByteToObject.toFloat(cell_bytes);
				} else if (column.Type == CyrenoTableColumnEnum.DOUBLE) {
					column_value = ByteToObject.toDouble(cell_bytes);
				} else if (column.Type == CyrenoTableColumnEnum.BOOLEAN) {
					column_value = ByteToObject.toBoolean(cell_bytes);
				}
			}
			resultObject.put(column_name, column_value);
		}
		return resultObject;
	}

	/**
	 * Builds a key from a JSON object in schema.Key order: GenerateKeyBytes wraps each column, the
	 * lengths are summed, then the parts are copied end to end. For the same values it yields the
	 * same bytes as the map overload.
	 */
	public static byte[] BuildKey(CyrenoTableSchema schema, JSONObject InsertObject) {
		byte[][] bytess = new byte[schema.Key.length][];
		for (int i = 0; i < schema.Key.length; i++) {
			String column_name = schema.Key[i];
			CyrenoTableColumn column = schema.ColumnMap.get(column_name);
			bytess[i] = GenerateKeyBytes(column, InsertObject.get(column_name));
		}

		int bytes_count = 0;
		for (int i = 0; i < schema.Key.length; i++) {
			bytes_count += bytess[i].length;
		}

		byte[] get_key = new byte[bytes_count];
		int bytes_index = 0;
		for (int i = 0; i < schema.Key.length; i++) {
			System.arraycopy(bytess[i], 0, get_key, bytes_index, bytess[i].length);
			bytes_index += bytess[i].length;
		}
		return get_key;
	}

	/**
	 * Example: Key {name STRING, age INT} with bytes only for name, one byte b. The length is
	 * 1+1+1 for name and 1 for age, 4 in all, and the key is [1,b,0,0].
	 */
	public static byte[] BuildKey(Map<String, CyrenoTableColumn> ColumnMap, String[] Key,
			Map<String, byte[]> columnBytesMap) {
		// 计算主键结果bytes的总长度
		int bytes_count = 0;
		for (int i = 0; i < Key.length; i++) {
			String column_name = Key[i];
			bytes_count++;// 这1字节用来存储此列数据是否为空的信息
			byte[] column_bytes = columnBytesMap.get(column_name);
			if (column_bytes != null) {
				bytes_count += column_bytes.length;
				CyrenoTableColumn column = ColumnMap.get(column_name);
				if (column.Type == CyrenoTableColumnEnum.STRING) {
					bytes_count++;// 这1字节用来存储字符串结尾的0
				}
			}
		}
		// 依次构建主键bytes
		byte[] row_key_bytes = new byte[bytes_count];
		int bytes_index = 0;
		for (int i = 0; i < Key.length; i++) {
			String keyItem = Key[i];
			byte[] column_bytes = columnBytesMap.get(keyItem);
			if (column_bytes != null) {
				row_key_bytes[bytes_index] = 1;// 表示不为空
				bytes_index++;
				System.arraycopy(column_bytes, 0, row_key_bytes, bytes_index, column_bytes.length);
				bytes_index += column_bytes.length;
				CyrenoTableColumn column = ColumnMap.get(keyItem);
				if (column.Type == CyrenoTableColumnEnum.STRING) {
					row_key_bytes[bytes_index] = 0;// 表示结尾
					bytes_index++;
				}
			} else {
				row_key_bytes[bytes_index] = 0;// 表示为空
				bytes_index++;
			}
		}
		return row_key_bytes;
	}

	/**
	 * Returns null for a null value and for any pairing not listed, e.g. a STRING column given a
	 * Long. INT columns take a Long and keep its low 32 bits via intValue, so 4294967301 becomes
	 * 5; FLOAT and DOUBLE take Long or Double.
	 */
	public static byte[] GenerateBytes(CyrenoTableColumn column, Object columnObject) {
		byte[] data_bytes = null;
		if (columnObject == null) {
			return data_bytes;
		}
		if (column.Type == CyrenoTableColumnEnum.STRING && (columnObject instanceof String)) {
			data_bytes = ByteToObject.toBytes((String) columnObject);
		} else if (column.Type == CyrenoTableColumnEnum.INT && (columnObject instanceof Long)) {
			data_bytes = ByteToObject.toBytes(((Long) columnObject).intValue());
		} else if (column.Type == CyrenoTableColumnEnum.LONG && (columnObject instanceof Long)) {
			data_bytes = ByteToObject.toBytes(((Long) columnObject).longValue());
		} else if (column.Type == CyrenoTableColumnEnum.FLOAT && (columnObject instanceof Long)) {
			data_bytes = ByteToObject.toBytes(((Long) columnObject).floatValue());
		} else if (column.Type == CyrenoTableColumnEnum.DOUBLE && (columnObject instanceof Long)) {
			data_bytes = ByteToObject.toBytes(((Long) columnObject).doubleValue());
		} else if (column.Type == CyrenoTableColumnEnum.FLOAT && (columnObject instanceof Double)) {
			data_bytes = ByteToObject.toBytes(((Double) columnObject).floatValue());
		} else if (column.Type == CyrenoTableColumnEnum.DOUBLE && (columnObject instanceof Double)) {
			data_bytes = ByteToObject.toBytes(((Double) columnObject).doubleValue());
		} else if (column.Type == CyrenoTableColumnEnum.BOOLEAN && (columnObject instanceof Boolean)) {
			data_bytes = ByteToObject.toBytes(((Boolean) columnObject).booleanValue());
		}
		return data_bytes;
	}

	/**
	 * Wraps one value for a key the way the map overload of BuildKey does: null gives [0], a
	 * STRING gives 1, its bytes and a 0, and any other type gives 1 then its bytes.
	 */
	public static byte[] GenerateKeyBytes(CyrenoTableColumn column, Object columnObject) {
		byte[] result = null;
		if (columnObject == null) {
			result = new byte[1];
			result[0] = (byte) 0;
		} else {
			byte[] data_bytes = GenerateBytes(column, columnObject);
			if (column.Type == CyrenoTableColumnEnum.STRING) {
				result = new byte[data_bytes.length + 2];
				result[0] = (byte) 1;
				System.arraycopy(data_bytes, 0, result, 1, data_bytes.length);
				result[result.length - 1] = (byte) 0;
			} else {
				result = new byte[data_bytes.length + 1];
				result[0] = (byte) 1;
				System.arraycopy(data_bytes, 0, result, 1, data_bytes.length);
			}
		}
		return result;
	}

}
