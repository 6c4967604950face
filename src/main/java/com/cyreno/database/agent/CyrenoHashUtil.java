/*
 * Counts and hashes the row keys of a data table or of one of its index tables, and can also fill
 * index tables from the data. ComputeHash_Table_AddIndex scans the data table and skips rows that
 * HTableUtil.valid rejects. It folds each remaining row key into a HashObject through
 * HashUtil.merge_hash_code and, when asked, writes one index row per index per data row in
 * buffered batches. ComputeHash_Index scans an index table, recovers a key from each index row key
 * by walking its encoded key columns, and folds those keys into a HashObject the same way.
 */
package com.cyreno.database.agent;

import com.sagacloud.json.JSONObject;
import com.cyreno.util.common.ByteToObject;
import com.cyreno.util.common.HashObject;
import com.cyreno.util.common.HashUtil;
import com.cyreno.util.common.CyrenoConstant;
import com.cyreno.util.table.HTableUtil;
import com.cyreno.util.table.SchemaRepositoryContainer;
import com.cyreno.util.table.CyrenoTableColumn;
import com.cyreno.util.table.CyrenoTableColumnEnum;
import com.cyreno.util.table.CyrenoTableIndex;
import com.cyreno.util.table.CyrenoTableSchema;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.hadoop.hbase.client.Connection;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.ResultScanner;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.util.Bytes;

public class CyrenoHashUtil {
	/**
	 * The result counts the valid data rows and merges their row keys whether or not add_index is
	 * set; only add_index decides whether index tables are written.
	 */
	public static HashObject ComputeHash_Table_AddIndex(SchemaRepositoryContainer container, CyrenoTableSchema schema,
			boolean add_index, List<CyrenoTableIndex> schema_indexList) throws Exception {

		HashObject result = new HashObject();

		Scan scan = new Scan();
		// Only f:v and the schema's OtherColumn qualifiers are fetched, so valid and Convert see
		// just these cells.
		scan.addColumn(ByteToObject.toBytes("f"), ByteToObject.toBytes("v"));

		for (String column_name : schema.OtherColumn) {
			scan.addColumn(ByteToObject.toBytes("f"), ByteToObject.toBytes(column_name));
		}

		ResultScanner scanner = schema.connect(container, null, false).getScanner(scan);

		List<List<Put>> batchList = new ArrayList<List<Put>>();

		// Batches line up by position with schema_indexList, so batchList.get(i) always buffers
		// puts for schema_indexList.get(i).
		for (int index_index = 0; index_index < schema_indexList.size(); index_index++) {
			batchList.add(new ArrayList<Put>());
		}

		// set put to index schema table
		try {
		while (true) {
			Result res = scanner.next();
			if (res == null) {
				break;
			}

			// whether it is valid
			if (!HTableUtil.valid(schema, res.listCells())) {
				continue;
			}

			JSONObject InsertObject = HTableUtil.Convert(schema, res.getRow(), res.listCells());
			byte[] row_key_bytes = res.getRow();
			
			// Counting and hashing happen before the add_index check, so the returned HashObject
			// is the same in both modes.
			result.insert_count += 1;
			result.hash_code = HashUtil.merge_hash_code(result.hash_code, row_key_bytes);

			if (add_index == false) {
				continue;
			}

			// put into column value map
			Map<String, byte[]> columnBytesMap = new HashMap<String, byte[]>();

			Iterator<String> iter = schema.ColumnMap.keySet().iterator();
			while (iter.hasNext()) {
				String column_name = iter.next();
				CyrenoTableColumn column = schema.ColumnMap.get(column_name);

				// get column
				if (InsertObject.containsKey(column_name)) {
					Object columnObject = InsertObject.get(column_name);

					byte[] column_bytes = HTableUtil.GenerateBytes(column, columnObject);
					columnBytesMap.put(column_name, column_bytes);
				}
			}

			for (int index_index = 0; index_index < schema_indexList.size(); index_index++) {
				CyrenoTableIndex schema_index = schema_indexList.get(index_index);
				List<Put> batch = batchList.get(index_index);

				byte[] index_row_bytes = HTableUtil.BuildKey(schema.ColumnMap, schema_index.Key, columnBytesMap);
				// A plain table's index row ends with the data row key, as batch_process writes it.
				if (schema.table_type == null) {
					index_row_bytes = Bytes.add(index_row_bytes, row_key_bytes);
				}
				// Every index row carries f:v = "1"; ComputeHash_Index scans that same column.
				Put put_index = new Put(index_row_bytes);
				put_index.addColumn(ByteToObject.toBytes("f"), ByteToObject.toBytes("v"), ByteToObject.toBytes("1"));

				if (schema.table_type != null) {

					// index_data copies OtherColumn values not already in the index key,
					// all_column copies every column that has a value, and any other table_type
					// gets only f:v.
					if (schema.table_type.equals("index_data")) {
						for (int ii = 0; ii < schema.OtherColumn.length; ii++) {
							String column_name = schema.OtherColumn[ii];

							if (schema_index.KeyMap.containsKey(column_name) == false) {
								if (columnBytesMap.containsKey(column_name)) {
									byte[] column_bytes = columnBytesMap.get(column_name);
									put_index.addColumn(ByteToObject.toBytes("f"),
											ByteToObject.toBytes(column_name), column_bytes);
								}
							}
						}
					} else if (schema.table_type.equals("all_column")) {
						String[] Columns = schema.ColumnMap.keySet().toArray(new String[0]);

						for (int ii = 0; ii < Columns.length; ii++) {
							String column_name = Columns[ii];

							if (columnBytesMap.containsKey(column_name)) {
								byte[] column_bytes = columnBytesMap.get(column_name);
								put_index.addColumn(ByteToObject.toBytes("f"),
										ByteToObject.toBytes(column_name), column_bytes);
							}
						}
					}

				}

				batch.add(put_index);

				// A batch is sent once it holds 1001 puts and is then cleared; leftovers are sent
				// after the scan.
				if (batch.size() > 1000) {
					schema_index.connect(container.connection).put(batch);

					// flushCommits is called only when CyrenoConstant.disable_AutoFlush is set.
					if (CyrenoConstant.disable_AutoFlush) {
						schema_index.connect(container.connection).flushCommits();
					}

					batch.clear();
				}
			}

		}
		} finally {
			scanner.close();
		}

		// Runs only after the scan loop finishes without throwing, sending whatever each batch
		// still holds.
		if (add_index) {
			// commit data in batch
			for (int index_index = 0; index_index < schema_indexList.size(); index_index++) {
				CyrenoTableIndex schema_index = schema_indexList.get(index_index);
				List<Put> batch = batchList.get(index_index);

				if (batch.size() > 0) {
					schema_index.connect(container.connection).put(batch);

					if (CyrenoConstant.disable_AutoFlush) {
						schema_index.connect(container.connection).flushCommits();
					}
					
					batch.clear();
				}
			}
		}

		return result;
	}

	/**
	 * Returns the count and merged hash of keys rebuilt from index rows that pass
	 * HTableUtil.valid; only f:v is read.
	 */
	public static HashObject ComputeHash_Index(Connection connection, CyrenoTableSchema schema,
			CyrenoTableIndex schema_index) throws Exception {
		HashObject result = new HashObject();

		Scan scan = new Scan();
		scan.addColumn(ByteToObject.toBytes("f"), ByteToObject.toBytes("v"));

		ResultScanner scanner = schema_index.connect(connection).getScanner(scan);

		// Keys are gathered first and hashed only after the scanner is closed, in scan order.
		List<byte[]> row_bytesList = new ArrayList<byte[]>();

		// collect the real row keys from the index table
		try {
		while (true) {
			Result res = scanner.next();
			if (res == null) {
				break;
			}

			// whether it is valid
			if (!HTableUtil.valid(schema, res.listCells())) {
				continue;
			}

			byte[] row_bytes_index = res.getRow();
			byte[] row_bytes;

			// In a plain table the index row key is the encoded index columns followed by the data
			// row key. Each column starts with a marker byte: 0 means null and takes one byte, a
			// STRING runs to a 0 terminator, and other types take lengthOfColumnEnum bytes after
			// the marker. For a STRING "ab" then a null column, offset moves 0 to 4 to 5, so the
			// key starts at byte 5.
			if (schema.table_type == null) {
				// construct real row key
				int offset = 0;
				for (int index_column = 0; index_column < schema_index.Key.length; index_column++) {
					String column_name = schema_index.Key[index_column];
					CyrenoTableColumn tableColumn = schema.ColumnMap.get(column_name);

					if (row_bytes_index[offset] == 0) {
						offset++;
						continue;
					}

					if (tableColumn.Type == CyrenoTableColumnEnum.STRING) {
						offset++;

						while (row_bytes_index[offset] != 0) {
							offset++;
						}

						offset++;
					} else {
						offset++;
						offset += ByteToObject.lengthOfColumnEnum(tableColumn.Type);
					}
				}

				// offset indicates key start
				row_bytes = new byte[row_bytes_index.length - offset];
				// The data row key is everything after the encoded index columns.
				System.arraycopy(row_bytes_index, offset, row_bytes, 0, row_bytes.length);
			} else {
				// pick the key columns' bytes out of the index row key
				Map<String, byte[]> key_bytesMap = new HashMap<String, byte[]>();
				int key_bytes_length = 0;

				int offset = 0;
				for (String column : schema_index.Key) {
					CyrenoTableColumn tableColumn = schema.ColumnMap.get(column);
					int column_offset = offset;

					if (row_bytes_index[offset] == 0) {
						offset++;
					} else if (tableColumn.Type == CyrenoTableColumnEnum.STRING) {
						offset++;

						while (row_bytes_index[offset] != 0) {
							offset++;
						}

						offset++;
					} else {
						offset++;
						offset += ByteToObject.lengthOfColumnEnum(tableColumn.Type);
					}

					int column_offset_next = offset;

					if (schema.KeyMap.containsKey(column)) {
						byte[] value = new byte[column_offset_next - column_offset];
						System.arraycopy(row_bytes_index, column_offset, value, 0, value.length);
						key_bytesMap.put(column, value);

						key_bytes_length += value.length;
					}
				}

				// build
				row_bytes = new byte[key_bytes_length];

				// The segments are joined in schema.Key order. Each schema.Key column must be
				// among schema_index.Key, or get returns null and arraycopy throws.
				int copy_length = 0;
				for (String keyInner : schema.Key) {
					byte[] column_bytes = key_bytesMap.get(keyInner);

					System.arraycopy(column_bytes, 0, row_bytes, copy_length, column_bytes.length);
					copy_length += column_bytes.length;
				}
			}

			row_bytesList.add(row_bytes);

		}
		} finally {
			scanner.close();
		}

		// Each recovered key counts once, so duplicate keys in the index raise insert_count.
		for (byte[] row_key_bytes : row_bytesList) {
			result.insert_count += 1;
			result.hash_code =  HashUtil.merge_hash_code(result.hash_code, row_key_bytes);
		}

		return result;
	}
}
