/*
 * Reads, scans and writes rows of schema-described HBase tables together with their secondary
 * index tables. getData and getDatas look rows up by their built key, append the rows found to a
 * caller-supplied content array, and hand back the inputs that were not found. query turns
 * criteria into a scan plan: row ranges and filters on the data table when the criteria fit the
 * key, otherwise on an index table. For delete and update it passes matched rows to batch_process,
 * which is also the write path for batch_insert and batch_remove and keeps data rows and index
 * rows in step. For split_month tables, objects are grouped by month and the groups are handled in
 * ascending month order.
 */
package com.cyreno.database.agent;

import com.sagacloud.json.JSONArray;
import com.sagacloud.json.JSONObject;
import com.cyreno.util.common.ByteToObject;
import com.cyreno.util.common.CyrenoConstant;
import com.cyreno.util.table.HTableUtil;
import com.cyreno.util.table.SchemaRepositoryContainer;
import com.cyreno.util.table.CyrenoTableColumn;
import com.cyreno.util.table.CyrenoTableColumnEnum;
import com.cyreno.util.table.CyrenoTableIndex;
import com.cyreno.util.table.CyrenoTableSchema;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.hadoop.hbase.client.Connection;
import org.apache.hadoop.hbase.client.Delete;
import org.apache.hadoop.hbase.client.Get;
import org.apache.hadoop.hbase.client.HTable;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.ResultScanner;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.filter.Filter;
import org.apache.hadoop.hbase.filter.FilterList;
import org.apache.hadoop.hbase.filter.MultiRowRangeFilter;
import org.apache.hadoop.hbase.filter.MultiRowRangeFilter.RowRange;
import org.apache.hadoop.hbase.util.Bytes;
import org.cyreno.util.common.ListUtil;

/**
 * Row access for Cyreno tables. Data rows keep a "v" marker and the schema's other columns in
 * family "f"; secondary indexes live in separate tables. Tables of type "split_month" are split
 * into one table per six-character month prefix of the split column.
 */
public class CyrenoQueryUtil {
	/**
	 * The row key comes from HTableUtil.BuildKey over the object, and the Get asks for the "v"
	 * marker plus every non-key column. The return value signals the outcome: null when the row
	 * exists (it is then converted and appended to content), or the same InsertObject when the row
	 * is absent or invalid.
	 */
	public static JSONObject getData(SchemaRepositoryContainer container,
			CyrenoTableSchema schema, JSONObject InsertObject,
			JSONArray content) throws Exception {
		byte[] row_bytes = HTableUtil.BuildKey(schema, InsertObject);
		Get get = new Get(row_bytes);
		get.addColumn(ByteToObject.toBytes("f"), ByteToObject.toBytes("v"));
		for (String column_name : schema.OtherColumn) {
			get.addColumn(ByteToObject.toBytes("f"),
					ByteToObject.toBytes(column_name));
		}
		Result res;
		if (schema.table_type != null && schema.table_type.equals("split_month")) {
			// The split column must hold a String of at least six characters; a null, a non-String
			// or a shorter value makes the cast or the substring throw before any table is
			// touched.
			String split_value = (String) InsertObject.get(schema.split_column);
			String split_month = split_value.substring(0,6);
			// The false argument asks for no table creation. A null table, meaning that month has
			// no table, is treated as a miss rather than an error.
			HTable table = schema.connect(container, split_month, false);
			if (table != null) {
				res = table.get(get);
			} else {
				res = null;
			}
		} else {
			res = schema.connect(container, null, false).get(get);
		}
		JSONObject resultObject = null;
		// An empty Result has a null row. A row whose cells fail HTableUtil.valid counts as
		// missing too, so the caller gets the object back for it.
		if (res != null && res.getRow() != null
				&& HTableUtil.valid(schema, res.listCells())) {
			resultObject = HTableUtil.Convert(schema, res.getRow(),
					res.listCells());
		}
		// Found rows go into content and yield null; missing rows yield the input so the caller
		// can insert it.
		JSONObject InsertObject_real = null;
		if (resultObject != null) {
			content.add(resultObject);
		} else {
			InsertObject_real = InsertObject;
		}
		return InsertObject_real;
	}

	/**
	 * Batch form of getData. For split_month tables the objects are grouped by the first six
	 * characters of the split column and each group is read from its own month table. The misses
	 * and the content entries therefore come out grouped by month, not in input order.
	 */
	public static JSONArray getDatas(SchemaRepositoryContainer container,
			CyrenoTableSchema schema, JSONArray InsertObjects, JSONArray content)
			throws Exception {
		if (schema.table_type != null && schema.table_type.equals("split_month")) {
			Map<String, JSONArray> InsertObjectsMap = new HashMap<String, JSONArray>();
			for(int i=0;i<InsertObjects.size();i++){
				JSONObject InsertObject = (JSONObject)InsertObjects.get(i);
				String split_value = (String) InsertObject.get(schema.split_column);
				String split_month = split_value.substring(0,6);
				if(!InsertObjectsMap.containsKey(split_month)){
					InsertObjectsMap.put(split_month, new JSONArray());
				}
				InsertObjectsMap.get(split_month).add(InsertObject);
			}
			JSONArray InsertObjects_real = new JSONArray();
			// Months are sorted as strings so the groups are always visited in ascending order,
			// whatever order the HashMap keys come in.
			String[] split_monthArray = InsertObjectsMap.keySet().toArray(new String[0]);
			Arrays.sort(split_monthArray);
			for(String split_month : split_monthArray){
				JSONArray InsertObjectsInner = InsertObjectsMap.get(split_month);
				JSONArray InsertObjects_realInner = getDatasInner(
						container, schema, split_month, InsertObjectsInner, content);
				InsertObjects_real.addAll(InsertObjects_realInner);
			}
			return InsertObjects_real;
		} else {
			JSONArray InsertObjects_real = getDatasInner(
					container, schema, null, InsertObjects, content);
			return InsertObjects_real;
		}
	}

	/**
	 * Issues one batched get for all objects against a single table, picked by split_month (null
	 * for unsplit tables). It returns, in input order, the objects whose key was not among the
	 * valid rows.
	 */
	private static JSONArray getDatasInner(
			SchemaRepositoryContainer container, CyrenoTableSchema schema,
			String split_month, JSONArray InsertObjects, JSONArray content)
			throws Exception {
		// The keys are kept by position so the second pass can check each object without
		// rebuilding its key.
		byte[][] row_bytes_array = new byte[InsertObjects.size()][];
		List<Get> batch = new ArrayList<Get>();
		for (int i = 0; i < InsertObjects.size(); i++) {
			JSONObject InsertObject = (JSONObject) InsertObjects.get(i);
			byte[] row_bytes = HTableUtil.BuildKey(schema, InsertObject);
			row_bytes_array[i] = row_bytes;
			Get get = new Get(row_bytes);
			get.addColumn(ByteToObject.toBytes("f"), ByteToObject.toBytes("v"));
			for (String column_name : schema.OtherColumn) {
				get.addColumn(ByteToObject.toBytes("f"),
						ByteToObject.toBytes(column_name));
			}
			batch.add(get);
		}
		List<byte[]> exist_row_bytesList = new ArrayList<byte[]>();
		// When the month table does not exist, nothing is found and every input object is
		// returned.
		HTable table = schema.connect(container, split_month, false);
		if (table != null) {
			// The batch returns one Result per Get, so two inputs with the same key both add that
			// row to content.
			Result[] results = table.get(batch);
			for (Result res : results) {
				if (res != null && res.getRow() != null
						&& HTableUtil.valid(schema, res.listCells())) {
					exist_row_bytesList.add(res.getRow());
					JSONObject resultObject = HTableUtil.Convert(schema,
							res.getRow(), res.listCells());
					content.add(resultObject);
				}
			}
		}
		JSONArray InsertObjects_real = new JSONArray();
		// The check is a linear byte comparison against every found key. byte[] has no value
		// equality, hence Bytes.compareTo.
		for (int i = 0; i < InsertObjects.size(); i++) {
			JSONObject InsertObject = (JSONObject) InsertObjects.get(i);
			byte[] row_bytes = row_bytes_array[i];
			boolean exist = false;
			for (byte[] exist_row_bytes : exist_row_bytesList) {
				if (Bytes.compareTo(exist_row_bytes, row_bytes) == 0) {
					exist = true;
					break;
				}
			}
			if (!exist) {
				InsertObjects_real.add(InsertObject);
			}
		}
		return InsertObjects_real;
	}

	/**
	 * Single-criteria entry point. It delegates with no criteria list, so is_combine stays false.
	 */
	public static CyrenoQueryResult query(
			SchemaRepositoryContainer container, CyrenoTableSchema schema,
			boolean is_split_table, String query_month, String QueryType,
			JSONObject Criteria, JSONObject Limit, JSONObject Set)
			throws Exception {
		CyrenoQueryResult result = query(container, schema, is_split_table, query_month,
				QueryType, Criteria, null, Limit, Set);
		return result;
	}

	/**
	 * Multi-criteria entry point. The first element decides whether the key or an index is used,
	 * and every other element must fit that same key or index.
	 */
	public static CyrenoQueryResult query(
			SchemaRepositoryContainer container, CyrenoTableSchema schema,
			boolean is_split_table, String query_month, String QueryType,
			JSONArray Criterias, JSONObject Limit, JSONObject Set)
			throws Exception {
		CyrenoQueryResult result = query(container, schema, is_split_table, query_month,
				QueryType, null, Criterias, Limit, Set);
		return result;
	}

	/**
	 * Plans and runs a select, select_count, delete or update. Criteria are matched first against
	 * the key, then against each index, then (for all_column tables) by a best-match helper. The
	 * chosen ranges and filters drive a scan of either the data tables or one index table. Skip
	 * and Count are applied over valid rows in scan order. Rows are converted into content, or,
	 * for delete and update, handed to batch_process in groups.
	 */
	public static CyrenoQueryResult query(
			SchemaRepositoryContainer container, CyrenoTableSchema schema,
			boolean is_split_table, String query_month, String QueryType,
			JSONObject Criteria, JSONArray Criterias, JSONObject Limit,
			JSONObject Set) throws Exception {
		// When no single Criteria is given, the list must be non-null and hold at least one
		// object, and its first element is used for matching.
		boolean is_combine = false;
		if (Criteria == null) {
			is_combine = true;
			Criteria = (JSONObject) Criterias.get(0);
		}
		CyrenoQueryResult result = new CyrenoQueryResult();
		JSONArray content = new JSONArray();
		// Update rejects a Set that names any key column before any table is read. For example,
		// Set {a, b} with both a and b in the key returns count 0 and the reason "you can't update
		// key:a b", with the names in keySet iteration order.
		if (QueryType.equals("update")) {
			boolean contain_key = false;
			StringBuffer key_sb = new StringBuffer();
			Iterator<String> iter = Set.keySet().iterator();
			while (iter.hasNext()) {
				String column = iter.next();
				if (schema.KeyMap.containsKey(column)) {
					contain_key = true;
					if (key_sb.length() > 0) {
						key_sb.append(" ");
					}
					key_sb.append(column);
				}
			}
			if (contain_key) {
				result.count = 0;
				result.content = content;
				result.reason = "you can't update key:" + key_sb.toString();
				return result;
			}
		}
		// scanned_count counts only valid rows, across every table scanned. Rows 1..Skip are
		// passed over, and the scan stops at the first valid row past Skip+Count. For example,
		// Skip 10 and Count 5 return rows 11 to 15.
		int scanned_count = 0;
		long Limit_Skip = 0;
		long Limit_Count = Long.MAX_VALUE;
		// Limit is honoured only for select; delete, update and select_count process every
		// matching row. Skip and Count must arrive as Long objects because of the casts.
		if (QueryType.equals("select") && Limit != null) {
			if (Limit.containsKey("Skip")) {
				Limit_Skip = (Long) Limit.get("Skip");
			}
			if (Limit.containsKey("Count")) {
				Limit_Count = (Long) Limit.get("Count");
			}
		}
		/**
		 * 首先找Criteria和key完全匹配的
		 */
		CyrenoCriteria criteria_key = CyrenoMatchUtil.CriteriaMatch(
				schema.ColumnMap, schema.Key, Criteria, true);
		// One key criteria per input criterion; it is filled only on the key path or by the
		// all_column fallback.
		List<CyrenoCriteria> criteria_keyList = new ArrayList<CyrenoCriteria>();
		CyrenoTableIndex schema_index = null;
		CyrenoCriteria criteria_index = null;
		List<CyrenoCriteria> criteria_indexList = new ArrayList<CyrenoCriteria>();
		if (criteria_key == null) {
			/**
			 * 如果不存在，那找Criteria和某一个索引匹配的
			 */
			boolean isKey = false;
			if (schema.table_type != null) {
				isKey = true;
			}
			// Indexes are tried in schema order and the first one that matches wins, even if a
			// later index would match more columns.
			for (int i = 0; i < schema.Indexes.size(); i++) {
				CyrenoTableIndex index_tmp = schema.Indexes.get(i);
				CyrenoCriteria criteria_tmp = CyrenoMatchUtil.CriteriaMatch(
						schema.ColumnMap, index_tmp.Key, Criteria, isKey);
				if (criteria_tmp != null) {
					schema_index = index_tmp;
					criteria_index = criteria_tmp;
					break;
				}
			}
			if (criteria_index != null) {
				criteria_indexList.add(criteria_index);
				// Every further criterion must match the index chosen for the first one. The
				// exception numbers the failing criterion from 1, so a failing second element
				// reports "2 Criteria must follow index ...".
				if (is_combine) {
					for (int i = 1; i < Criterias.size(); i++) {
						JSONObject CriteriaInner = (JSONObject) Criterias.get(i);
						CyrenoCriteria criteria_tmp = CyrenoMatchUtil
								.CriteriaMatch(schema.ColumnMap,
										schema_index.Key, CriteriaInner, isKey);
						if (criteria_tmp == null) {
							throw new Exception((i + 1)
									+ " Criteria must follow index "
									+ schema_index.Name + "'s rule!");
						}
						criteria_indexList.add(criteria_tmp);
					}
				}
			} else {
				/**
				 * 如果还不存在，那看是不是所有字段作为key
				 */
				if (schema.table_type != null
						&& schema.table_type.equals("all_column")) {
					// The all_column fallback handles only one criterion, and it may resolve to
					// either the key or the index at index_index.
					if(is_combine){
						throw new Exception("table of type all_column Criterias must follow rule!");
					}
					CyrenoCriteria_all_column criteria_all_column = CyrenoMatchUtil
							.CriteriaMatch_all_column_best(schema, Criteria);
					if (criteria_all_column.isKey) {
						criteria_key = criteria_all_column.criteria;
						criteria_keyList.add(criteria_key);
					} else {
						schema_index = schema.Indexes
								.get(criteria_all_column.index_index);
						criteria_index = criteria_all_column.criteria;
						criteria_indexList.add(criteria_index);
					}
				}
			}
		} else {
			criteria_keyList.add(criteria_key);
			if (is_combine) {
				for (int i = 1; i < Criterias.size(); i++) {
					JSONObject CriteriaInner = (JSONObject) Criterias.get(i);
					CyrenoCriteria criteria_tmp = CyrenoMatchUtil
							.CriteriaMatch(schema.ColumnMap, schema.Key,
									CriteriaInner, true);
					if (criteria_tmp == null) {
						throw new Exception((i + 1)
								+ " Criteria must follow key's rule!");
					}
					criteria_keyList.add(criteria_tmp);
				}
			}
		}
		// Reaching here with neither a key nor an index match means the criteria fit nothing, and
		// a message-less Exception is thrown.
		if (criteria_key == null) {
			if (criteria_index == null) {
				throw new Exception();
			} else {
				/**
				 * 索引表的那边进行范围查询，附上key
				 */
				Scan scan = new Scan();
				// Which columns are fetched depends on the table type. Untyped, index_data and
				// split_month fetch "v" plus the non-key columns; all_column fetches "v" plus
				// every schema column.
				scan.addColumn(ByteToObject.toBytes("f"),
						ByteToObject.toBytes("v"));
				if (schema.table_type == null
						|| schema.table_type.equals("index_data")
						|| schema.table_type.equals("split_month")) {
					for (int i = 0; i < schema.OtherColumn.length; i++) {
						String column_name = schema.OtherColumn[i];
						scan.addColumn(ByteToObject.toBytes("f"),
								ByteToObject.toBytes(column_name));
					}
				} else if (schema.table_type.equals("all_column")) {
					String[] Columns = schema.ColumnMap.keySet().toArray(
							new String[0]);
					for (int ii = 0; ii < Columns.length; ii++) {
						String column_name = Columns[ii];
						scan.addColumn(ByteToObject.toBytes("f"),
								ByteToObject.toBytes(column_name));
					}
				}
				// Each criterion becomes one RowRange. IsAll gives the single row [KeyBytes,
				// KeyBytes]; otherwise the bounds are bytes_gt and bytes_lt with their include
				// flags. A criterion with matched == 0 drops range filtering altogether.
				boolean exist_match_all = false;
				List<RowRange> rangeList = new ArrayList<RowRange>();
				for (CyrenoCriteria criteria_tmp : criteria_indexList) {
					if (criteria_tmp.matched == 0) {
						exist_match_all = true;
						break;
					}
					if (criteria_tmp.IsAll) {
						rangeList.add(new RowRange(criteria_tmp.KeyBytes, true,
								criteria_tmp.KeyBytes, true));
					} else {
						// A range whose lower and upper bounds are equal is rejected when the
						// upper bound is inclusive.
						if (criteria_tmp.bytes_lt_include) {
							if (Bytes.compareTo(criteria_tmp.bytes_gt,
									criteria_tmp.bytes_lt) == 0) {
								throw new Exception(
										"criteria_key lt_include & gt is equal to lt!!!");
							}
						}
						rangeList
								.add(new RowRange(criteria_tmp.bytes_gt,
										criteria_tmp.bytes_gt_include,
										criteria_tmp.bytes_lt,
										criteria_tmp.bytes_lt_include));
					}
				}
				if (exist_match_all) {
					// Only the first criterion's filterList is applied, even when several criteria
					// are combined. One filter is set directly; several are ANDed with
					// MUST_PASS_ALL.
					if (criteria_index.filterList.size() > 0) {
						if (criteria_index.filterList.size() == 1) {
							scan.setFilter(criteria_index.filterList.get(0));
						} else {
							FilterList filterList = new FilterList(
									FilterList.Operator.MUST_PASS_ALL);
							for (Filter filter : criteria_index.filterList) {
								filterList.addFilter(filter);
							}
							scan.setFilter(filterList);
						}
					}
				} else {
					// The row ranges and the column filters must all pass, so a row has to fall in
					// some range and satisfy every filter.
					Filter rowFilter = new MultiRowRangeFilter(rangeList);
					if (criteria_index.filterList.size() > 0) {
						FilterList filterList = new FilterList(
								FilterList.Operator.MUST_PASS_ALL);
						filterList.addFilter(rowFilter);
						for (Filter filter : criteria_index.filterList) {
							filterList.addFilter(filter);
						}
						scan.setFilter(filterList);
					} else {
						scan.setFilter(rowFilter);
					}
				}
				// On untyped tables an index row key is the index key followed by the data row
				// key, and the index row carries no data. Each hit is therefore stripped to its
				// data key and the data rows are fetched in batches.
				if (schema.table_type == null) {
					List<byte[]> row_bytesList = new ArrayList<byte[]>();
					ResultScanner scanner = schema_index.connect(
							container.connection).getScanner(scan);
					try {
					while (true) {
						Result res = scanner.next();
						if (res == null) {
							break;
						}
						if (HTableUtil.valid(schema, res.listCells())) {
							scanned_count++;
							if (scanned_count <= Limit_Skip) {
								// skip
								continue;
							}
							if (scanned_count > Limit_Skip + Limit_Count) {
								// finish
								break;
							}
						} else {
							continue;
						}
						// count includes every row that passed the limits, including for
						// select_count, where no content is built.
						result.count++;
						if (!QueryType.equals("select_count")) {
							// Each index column is walked in the same encoding BuildKey produced.
							// A zero byte is a null (one byte). A STRING has a non-zero lead byte,
							// then its bytes up to a terminating zero. Other types have a lead
							// byte plus lengthOfColumnEnum bytes. Example: one STRING column with
							// "ab" occupies bytes 0..3, so offset ends at 4 and the data key
							// starts there.
							byte[] row_bytes_index = res.getRow();
							int offset = 0;
							for (int index_column = 0; index_column < schema_index.Key.length; index_column++) {
								String column_name = schema_index.Key[index_column];
								CyrenoTableColumn tableColumn = schema.ColumnMap
										.get(column_name);
								if (row_bytes_index[offset] == 0) {// null
									offset++;
								} else {
									if (tableColumn.Type == CyrenoTableColumnEnum.STRING) {
										offset++;
										while (row_bytes_index[offset] != 0) {
											offset++;
										}
										offset++;
									} else {
										offset++;
										offset += ByteToObject
												.lengthOfColumnEnum(tableColumn.Type);
									}
								}
							}
							byte[] row_bytes = new byte[row_bytes_index.length
									- offset];
							System.arraycopy(row_bytes_index, offset, row_bytes,
									0, row_bytes.length);
							row_bytesList.add(row_bytes);
							// Data rows are fetched query_group_size keys at a time so the key
							// buffer stays bounded. The Gets ask only for the non-key columns.
							if (row_bytesList.size() >= CyrenoConstant.query_group_size) {
								List<Get> batch_inner = new ArrayList<Get>();
								for (byte[] row_bytes_inner : row_bytesList) {
									Get get = new Get(row_bytes_inner);
									for (String column_name : schema.OtherColumn) {
										get.addColumn(ByteToObject
												.toBytes("f"), ByteToObject
												.toBytes(column_name));
									}
									batch_inner.add(get);
								}
								Result[] results_inner = schema.connect(
										container, null, false).get(
										batch_inner);
								for (Result res_inner : results_inner) {
									JSONObject resultObject = HTableUtil
											.Convert(schema,
													res_inner.getRow(),
													res_inner.listCells());
									content.add(resultObject);
								}
								row_bytesList.clear();
							}
						}
						// Deletes are applied in groups while the scanner is still open, keeping
						// content bounded. Updates are not flushed here, so every matched row is
						// held until the scan ends.
						if (QueryType.equals("delete")) {
							if (content.size() >= CyrenoConstant.query_group_size) {
								batch_process(container.connection, schema,
										schema.connect(container, null, false),
										QueryType, content, Set);
								content.clear();
							}
						}
					}
					} finally {
						scanner.close();
					}
					// Fetches the data rows for keys left over from the last partial group.
					if (row_bytesList.size() > 0) {
						List<Get> batch_inner = new ArrayList<Get>();
						for (byte[] row_bytes_inner : row_bytesList) {
							Get get = new Get(row_bytes_inner);
							for (String column_name : schema.OtherColumn) {
								get.addColumn(ByteToObject.toBytes("f"),
										ByteToObject.toBytes(column_name));
							}
							batch_inner.add(get);
						}
						Result[] results_inner = schema.connect(container,
								null, false).get(batch_inner);
						for (Result res_inner : results_inner) {
							JSONObject resultObject = HTableUtil.Convert(
									schema, res_inner.getRow(),
									res_inner.listCells());
							content.add(resultObject);
						}
						row_bytesList.clear();
					}
					// After batch_process runs, content is cleared, so delete and update return an
					// empty content and only count reports how many rows were affected.
					if (QueryType.equals("delete") || QueryType.equals("update")) {
						if (content.size() > 0) {
							batch_process(container.connection, schema,
									schema.connect(container, null, false),
									QueryType, content, Set);
							content.clear();
						}
					}
				} else {
					// On typed tables the index row holds the needed columns itself (see
					// build_index_insert), so results are built straight from the index rows
					// without reading the data table.
					ResultScanner scanner = schema_index.connect(
							container.connection).getScanner(scan);
					try {
					while (true) {
						Result res = scanner.next();
						if (res == null) {
							break;
						}
						if (HTableUtil.valid(schema, res.listCells())) {
							scanned_count++;
							if (scanned_count <= Limit_Skip) {
								// skip
								continue;
							}
							if (scanned_count > Limit_Skip + Limit_Count) {
								// finish
								break;
							}
						} else {
							continue;
						}
						result.count++;
						byte[] row_bytes_index = res.getRow();
						JSONObject resultObject = HTableUtil.Convert_index_data(
								schema, schema_index, row_bytes_index,
								res.listCells());
						content.add(resultObject);
						if (QueryType.equals("delete")) {
							if (content.size() >= CyrenoConstant.query_group_size) {
								batch_process(container.connection, schema,
										schema.connect(container, null, false),
										QueryType, content, Set);
								content.clear();
							}
						}
					}
					} finally {
						scanner.close();
					}
					if (QueryType.equals("delete") || QueryType.equals("update")) {
						if (content.size() > 0) {
							batch_process(container.connection, schema,
									schema.connect(container, null, false),
									QueryType, content, Set);
							content.clear();
						}
					}
				}
			}
		} else {
			// Key path. It first collects the data tables to scan. For split_month this is one
			// table per needed month, or the single query_month table when the caller already
			// names it through is_split_table.
			boolean create_split_table = false;
			List<HTable> tableList = new ArrayList<HTable>();
			if (schema.table_type != null && schema.table_type.equals("split_month")) {
				if (!is_split_table) {
					List<JSONObject> CriteriaList = new ArrayList<JSONObject>();
					if (is_combine) {
						for(int i=0;i<Criterias.size();i++)
						{
							JSONObject CriteriaInner = (JSONObject) Criterias.get(i);
							CriteriaList.add(CriteriaInner);
						}
					}else{
						CriteriaList.add(Criteria);
					}
					// The months that have tables are the children of this ZooKeeper path; month
					// bounds below are filtered from that list.
					String zkpath_namespace = "/cyreno/ns/" + schema.Namespace;
					List<String> split_monthList = container.ZK.getChildren(
							zkpath_namespace + "/hash_exist" + "/"
									+ schema.Name, false);
					List<String> split_monthNeed = new ArrayList<String>();
					// The labelled block lets a criterion without the split column end the month
					// search early, since it already needs every month.
					split_monthNeed: {
						for(JSONObject CriteriaInner : CriteriaList){
							if(CriteriaInner.containsKey(schema.split_column)){
								Object split_valueObject = CriteriaInner.get(schema.split_column);
								if(split_valueObject == null){
									throw new Exception("split_column:"+schema.split_column + " can't be null");
								}
								if(split_valueObject instanceof String){
									String split_value = (String)split_valueObject;
									String split_month = split_value.substring(0,6);
									ListUtil.Merge(split_monthNeed, split_month);
								}else if (split_valueObject instanceof JSONObject){
									JSONObject split_value = (JSONObject)split_valueObject;
									List<String> monthListInner = new ArrayList<String>();
									monthListInner.addAll(split_monthList);
									// A lower bound drops every month earlier than the bound's own
									// six-character month; the bound's month itself stays because
									// it may hold later rows.
									if(split_value.containsKey("$gt")){
										String value = (String) split_value.get("$gt");
										String split_month = value.substring(0,6);
										for(int i=monthListInner.size()-1;i>=0;i--){
											String month = monthListInner.get(i);
											if(month.compareTo(split_month)<0){
												monthListInner.remove(i);
											}
										}
									}
									if(split_value.containsKey("$gte")){
										String value = (String) split_value.get("$gte");
										String split_month = value.substring(0,6);
										for(int i=monthListInner.size()-1;i>=0;i--){
											String month = monthListInner.get(i);
											if(month.compareTo(split_month)<0){
												monthListInner.remove(i);
											}
										}
									}
									// A month M survives $lt v only when M + "01000000" sorts
									// below v. So a bound equal to M + "01000000" excludes M,
									// while anything above it keeps M.
									if(split_value.containsKey("$lt")){
										String value = (String) split_value.get("$lt");
										for(int i=monthListInner.size()-1;i>=0;i--){
											String month = monthListInner.get(i);
											if((month+"01000000").compareTo(value)>=0){
												monthListInner.remove(i);
											}
										}
									}
									// Same as $lt but inclusive: M is excluded only when M +
									// "01000000" sorts strictly after v.
									if(split_value.containsKey("$lte")){
										String value = (String) split_value.get("$lte");
										for(int i=monthListInner.size()-1;i>=0;i--){
											String month = monthListInner.get(i);
											if((month+"01000000").compareTo(value)>0){
												monthListInner.remove(i);
											}
										}
									}
									ListUtil.MergeList(split_monthNeed, monthListInner);
								}else{
									// Split values must be a String or a range object; any other
									// type is rejected by class name.
									throw new Exception("split_column:"+schema.split_column + " can't be " + split_valueObject.getClass().getName());
								}
							}else{
								// A criterion that does not constrain the split column needs all
								// existing months, so the remaining criteria are not examined.
								ListUtil.MergeList(split_monthNeed, split_monthList);
								break split_monthNeed;
							}
						}
					}
					// Months are scanned in ascending order so Skip and Count run over rows in
					// month order; months whose table does not exist are left out.
					Collections.sort(split_monthNeed);
					for(String split_month : split_monthNeed){
						HTable table = schema.connect(container, split_month, create_split_table);
						if(table != null){
							tableList.add(table);
						}
					}
				}else{
					HTable table = schema.connect(container, query_month, create_split_table);
					if(table != null){
						tableList.add(table);
					}
				}
			}else{
				// Unsplit tables have a single data table, connected without creation.
				HTable table = schema.connect(container, null, create_split_table);
				tableList.add(table);
			}
			// Set once Count is reached so later month tables are not scanned at all.
			boolean scanned_finish = false;
			for(HTable table : tableList){
				Scan scan = new Scan();
				scan.addColumn(ByteToObject.toBytes("f"),
						ByteToObject.toBytes("v"));
				if (schema.table_type == null
						|| schema.table_type.equals("index_data")
						|| schema.table_type.equals("split_month")) {
					for (int i = 0; i < schema.OtherColumn.length; i++) {
						String column_name = schema.OtherColumn[i];
						scan.addColumn(ByteToObject.toBytes("f"),
								ByteToObject.toBytes(column_name));
					}
				} else if (schema.table_type.equals("all_column")) {
					String[] Columns = schema.ColumnMap.keySet().toArray(
							new String[0]);
					for (int ii = 0; ii < Columns.length; ii++) {
						String column_name = Columns[ii];
						scan.addColumn(ByteToObject.toBytes("f"),
								ByteToObject.toBytes(column_name));
					}
				}
				boolean exist_match_all = false;
				List<RowRange> rangeList = new ArrayList<RowRange>();
				// Ranges are rebuilt for each table from the same key criteria, with the same
				// rules as on the index path.
				for (CyrenoCriteria criteria_tmp : criteria_keyList) {
					if (criteria_tmp.matched == 0) {
						exist_match_all = true;
						break;
					}
					if (criteria_tmp.IsAll) {
						rangeList.add(new RowRange(criteria_tmp.KeyBytes, true,
								criteria_tmp.KeyBytes, true));
					} else {
						if (criteria_tmp.bytes_lt_include) {
							if (Bytes.compareTo(criteria_tmp.bytes_gt,
									criteria_tmp.bytes_lt) == 0) {
								throw new Exception(
										"criteria_key lt_include & gt is equal to lt!!!");
							}
						}
						rangeList
								.add(new RowRange(criteria_tmp.bytes_gt,
										criteria_tmp.bytes_gt_include,
										criteria_tmp.bytes_lt,
										criteria_tmp.bytes_lt_include));
					}
				}
				if (exist_match_all) {
					if (criteria_key.filterList.size() > 0) {
						if (criteria_key.filterList.size() == 1) {
							scan.setFilter(criteria_key.filterList.get(0));
						} else {
							FilterList filterList = new FilterList(
									FilterList.Operator.MUST_PASS_ALL);
							for (Filter filter : criteria_key.filterList) {
								filterList.addFilter(filter);
							}
							scan.setFilter(filterList);
						}
					}
				} else {
					Filter rowFilter = new MultiRowRangeFilter(rangeList);
					if (criteria_key.filterList.size() > 0) {
						FilterList filterList = new FilterList(
								FilterList.Operator.MUST_PASS_ALL);
						filterList.addFilter(rowFilter);
						for (Filter filter : criteria_key.filterList) {
							filterList.addFilter(filter);
						}
						scan.setFilter(filterList);
					} else {
						scan.setFilter(rowFilter);
					}
				}
				ResultScanner scanner = table.getScanner(scan);
				try {
				while (true) {
					Result res = scanner.next();
					if (res == null) {
						break;
					}
					if (HTableUtil.valid(schema, res.listCells())) {
						scanned_count++;
						if (scanned_count <= Limit_Skip) {
							// skip
							continue;
						}
						// Reaching past Skip+Count ends this table's scan and, through
						// scanned_finish, the whole query.
						if (scanned_count > Limit_Skip + Limit_Count) {
							// finish
							scanned_finish = true;
							break;
						}
					} else {
						continue;
					}
					result.count++;
					if (!QueryType.equals("select_count")) {
						JSONObject resultObject = HTableUtil.Convert(schema,
								res.getRow(), res.listCells());
						content.add(resultObject);
					}
					if (QueryType.equals("delete")) {
						if (content.size() >= CyrenoConstant.query_group_size) {
							// Deletes go to the table being scanned, so each month's rows are
							// removed from their own month table.
							batch_process(container.connection, schema, table,
									QueryType, content, Set);
							content.clear();
						}
					}
				}
				} finally {
					scanner.close();
				}
				if (QueryType.equals("delete") || QueryType.equals("update")) {
					if (content.size() > 0) {
						batch_process(container.connection, schema, table,
								QueryType, content, Set);
						content.clear();
					}
				}
				// Pending delete or update rows for this table were flushed just above, before the
				// loop moves on or stops.
				if(scanned_finish){
					break;
				}
			}
		}
		// For select this holds every returned row; for delete and update it is empty, because
		// each batch was cleared after processing.
		result.content = content;
		return result;
	}

	/**
	 * Writes new rows and their index rows. Split_month objects are grouped by month, and each
	 * month table is connected with creation enabled, so inserting into a new month makes its
	 * table.
	 */
	public static void batch_insert(SchemaRepositoryContainer container,
			CyrenoTableSchema schema, JSONArray InsertObjects) throws Exception {
		if (schema.table_type != null && schema.table_type.equals("split_month")) {
			Map<String, JSONArray> InsertObjectsMap = new HashMap<String, JSONArray>();
			for(int i=0;i<InsertObjects.size();i++){
				JSONObject InsertObject = (JSONObject)InsertObjects.get(i);
				String split_value = (String) InsertObject.get(schema.split_column);
				String split_month = split_value.substring(0,6);
				if(!InsertObjectsMap.containsKey(split_month)){
					InsertObjectsMap.put(split_month, new JSONArray());
				}
				InsertObjectsMap.get(split_month).add(InsertObject);
			}
			String[] split_monthArray = InsertObjectsMap.keySet().toArray(new String[0]);
			Arrays.sort(split_monthArray);
			for(String split_month : split_monthArray){
				JSONArray InsertObjectsInner = InsertObjectsMap.get(split_month);
				// Months are handled in ascending order; each group's batch_process call writes
				// that month's data rows into the month table.
				HTable table = schema.connect(container, split_month, true);
				batch_process(container.connection, schema, table, "insert",
						InsertObjectsInner, null);
			}
		} else {
			batch_process(container.connection, schema,
					schema.connect(container, null, false), "insert", InsertObjects, null);
		}
	}

	/**
	 * Removes rows by the key built from each object, along with their index rows. Split_month
	 * objects are grouped by month as in batch_insert.
	 */
	public static void batch_remove(SchemaRepositoryContainer container,
			CyrenoTableSchema schema, JSONArray InsertObjects) throws Exception {
		if (schema.table_type != null && schema.table_type.equals("split_month")) {
			Map<String, JSONArray> InsertObjectsMap = new HashMap<String, JSONArray>();
			for(int i=0;i<InsertObjects.size();i++){
				JSONObject InsertObject = (JSONObject)InsertObjects.get(i);
				String split_value = (String) InsertObject.get(schema.split_column);
				String split_month = split_value.substring(0,6);
				if(!InsertObjectsMap.containsKey(split_month)){
					InsertObjectsMap.put(split_month, new JSONArray());
				}
				InsertObjectsMap.get(split_month).add(InsertObject);
			}
			String[] split_monthArray = InsertObjectsMap.keySet().toArray(new String[0]);
			Arrays.sort(split_monthArray);
			for(String split_month : split_monthArray){
				JSONArray InsertObjectsInner = InsertObjectsMap.get(split_month);
				// Connection here does not create tables; a month with no table holds none of
				// these rows and is skipped.
				HTable table = schema.connect(container, split_month, false);
				if(table != null){
					batch_process(container.connection, schema, table, "delete",
							InsertObjectsInner, null);
				}
			}
		} else {
			batch_process(container.connection, schema,
					schema.connect(container, null, false), "delete", InsertObjects, null);
		}
	}

	/**
	 * Builds every mutation for one batch and then writes them. Any QueryType other than insert,
	 * delete or update, or an empty input, returns without writing. Each object is encoded column
	 * by column; for update, Set values are laid over it. Comparing the old and new keys decides
	 * between an in-place put and a delete plus insert, for the data row and for each index row.
	 */
	public static void batch_process(Connection connection,
			CyrenoTableSchema schema, HTable table, String QueryType,
			JSONArray InsertObjects, JSONObject Set) throws Exception {
		if (!QueryType.equals("insert") && !QueryType.equals("delete")
				&& !QueryType.equals("update")) {
			return;
		}
		if (InsertObjects.size() == 0) {
			return;
		}
		// Encoded Set values, computed once and reused for every object in the batch.
		Map<String, byte[]> columnBytesMap_new = new HashMap<String, byte[]>();
		if (QueryType.equals("update")) {
			// When key updates are allowed, any schema column in Set may change. Otherwise only
			// the other columns are taken from Set, and key columns in Set are ignored.
			if (CyrenoConstant.UpdateKeyAllowed) {
				String[] Columns = schema.ColumnMap.keySet().toArray(
						new String[0]);
				for (int ii = 0; ii < Columns.length; ii++) {
					String column_name = Columns[ii];
					CyrenoTableColumn column = schema.ColumnMap
							.get(column_name);
					if (Set.containsKey(column_name)) {
						Object columnObject = Set.get(column_name);
						byte[] column_bytes = HTableUtil.GenerateBytes(column,
								columnObject);
						columnBytesMap_new.put(column_name, column_bytes);
					}
				}
			} else {
				for (int i = 0; i < schema.OtherColumn.length; i++) {
					String column_name = schema.OtherColumn[i];
					CyrenoTableColumn column = schema.ColumnMap
							.get(column_name);
					if (Set.containsKey(column_name)) {
						Object columnObject = Set.get(column_name);
						byte[] column_bytes = HTableUtil.GenerateBytes(column,
								columnObject);
						columnBytesMap_new.put(column_name, column_bytes);
					}
				}
			}
		}
		// Mutations are collected per kind, and per index for index tables, so each kind goes out
		// in one call after the loop.
		List<Delete> batch_delete = new ArrayList<Delete>();
		List<Put> batch_delete_UsePutV = new ArrayList<Put>();
		List<Put> batch_insert = new ArrayList<Put>();
		List<List<Delete>> index_deleteListList = new ArrayList<List<Delete>>();
		List<List<Put>> index_deleteListList_UsePutV = new ArrayList<List<Put>>();
		List<List<Put>> index_insertListList = new ArrayList<List<Put>>();
		for (int i = 0; i < schema.Indexes.size(); i++) {
			index_deleteListList.add(new ArrayList<Delete>());
			index_deleteListList_UsePutV.add(new ArrayList<Put>());
			index_insertListList.add(new ArrayList<Put>());
		}

		for (int index_object = 0; index_object < InsertObjects.size(); index_object++) {
			JSONObject InsertObject = (JSONObject) InsertObjects
					.get(index_object);
			// Only columns present in the object are encoded; absent ones stay out of the map and
			// are written as null values by the builders.
			Map<String, byte[]> columnBytesMap = new HashMap<String, byte[]>();
			Iterator<String> iter = schema.ColumnMap.keySet().iterator();
			while (iter.hasNext()) {
				String column_name = iter.next();
				CyrenoTableColumn column = schema.ColumnMap.get(column_name);
				if (InsertObject.containsKey(column_name)) {
					Object columnObject = InsertObject.get(column_name);
					byte[] column_bytes = HTableUtil.GenerateBytes(column,
							columnObject);
					columnBytesMap.put(column_name, column_bytes);
				}
			}
			// For update, the old key comes from the unmodified map and the new key from a copy
			// with the Set values laid over it. The original map must stay untouched for the old
			// key to be right.
			Map<String, byte[]> columnBytesMap_tmp;
			if (QueryType.equals("update")) {
				columnBytesMap_tmp = new HashMap<String, byte[]>();
				columnBytesMap_tmp.putAll(columnBytesMap);
				Iterator<String> keyIter = columnBytesMap_new.keySet()
						.iterator();
				while (keyIter.hasNext()) {
					String key = keyIter.next();
					columnBytesMap_tmp.remove(key);
					columnBytesMap_tmp.put(key, columnBytesMap_new.get(key));
				}
			} else {
				columnBytesMap_tmp = columnBytesMap;
			}
			byte[] row_key_bytes = HTableUtil.BuildKey(schema.ColumnMap,
					schema.Key, columnBytesMap);
			byte[] row_key_bytes_new = HTableUtil.BuildKey(schema.ColumnMap,
					schema.Key, columnBytesMap_tmp);
			// With delete_UsePutV the row is not deleted but rewritten with "v" = "0" and null
			// columns; otherwise the whole "f" family is deleted.
			if (QueryType.equals("delete")) {
				if (schema.delete_UsePutV) {
					Put delete_UsePutV = build_data_delete_UsePutV(schema,
							row_key_bytes);
					batch_delete_UsePutV.add(delete_UsePutV);
				} else {
					Delete delete = new Delete(row_key_bytes);
					delete.addFamily(ByteToObject.toBytes("f"));
					batch_delete.add(delete);
				}
			} else if (QueryType.equals("insert")) {
				Put put = build_data_insert(schema, row_key_bytes,
						columnBytesMap_tmp, false);
				batch_insert.add(put);
			} else if (QueryType.equals("update")) {
				// An unchanged key updates the row in place with the "u" marker. A changed key
				// deletes the old row and inserts a complete new one.
				int compare = Bytes.compareTo(row_key_bytes, row_key_bytes_new);
				if (compare == 0) {
					Put put = build_data_insert(schema, row_key_bytes_new,
							columnBytesMap_tmp, true);
					batch_insert.add(put);
				} else {
					if (schema.delete_UsePutV) {
						Put delete_UsePutV = build_data_delete_UsePutV(schema,
								row_key_bytes);
						batch_delete_UsePutV.add(delete_UsePutV);
					} else {
						Delete delete = new Delete(row_key_bytes);
						delete.addFamily(ByteToObject.toBytes("f"));
						batch_delete.add(delete);
					}
					Put put = build_data_insert(schema, row_key_bytes_new,
							columnBytesMap_tmp, false);
					batch_insert.add(put);
				}
			}
			for (int i = 0; i < schema.Indexes.size(); i++) {
				CyrenoTableIndex index = schema.Indexes.get(i);
				List<Delete> index_deleteList = index_deleteListList.get(i);
				List<Put> index_deleteList_UsePutV = index_deleteListList_UsePutV
						.get(i);
				List<Put> index_insertList = index_insertListList.get(i);
				byte[] index_row_bytes;
				// Untyped index rows are the index key followed by the data row key, so many data
				// rows can share index values. Example: a 4-byte index key and a 6-byte row key
				// give a 10-byte index row. Typed tables use the index key alone.
				if (schema.table_type == null) {
					byte[] row_key_bytes_index = HTableUtil.BuildKey(
							schema.ColumnMap, index.Key, columnBytesMap);
					index_row_bytes = new byte[row_key_bytes_index.length
							+ row_key_bytes.length];
					System.arraycopy(row_key_bytes_index, 0, index_row_bytes, 0,
							row_key_bytes_index.length);
					System.arraycopy(row_key_bytes, 0, index_row_bytes,
							row_key_bytes_index.length, row_key_bytes.length);
				} else {
					index_row_bytes = HTableUtil.BuildKey(schema.ColumnMap,
							index.Key, columnBytesMap);
				}
				if (QueryType.equals("delete")) {
					if (schema.delete_UsePutV) {
						Put delete_UsePutV = build_index_delete_UsePutV(schema,
								index, index_row_bytes);
						index_deleteList_UsePutV.add(delete_UsePutV);
					} else {
						Delete delete_index = new Delete(index_row_bytes);
						delete_index.addFamily(ByteToObject.toBytes("f"));
						index_deleteList.add(delete_index);
					}
				} else if (QueryType.equals("insert")) {
					Put put_index = build_index_insert(schema, index,
							index_row_bytes, columnBytesMap_tmp, false);
					index_insertList.add(put_index);
				} else if (QueryType.equals("update")) {
					byte[] index_row_bytes_new;
					if (schema.table_type == null) {
						byte[] row_key_bytes_index = HTableUtil.BuildKey(
								schema.ColumnMap, index.Key, columnBytesMap_tmp);
						index_row_bytes_new = new byte[row_key_bytes_index.length
								+ row_key_bytes_new.length];
						System.arraycopy(row_key_bytes_index, 0,
								index_row_bytes_new, 0,
								row_key_bytes_index.length);
						System.arraycopy(row_key_bytes_new, 0,
								index_row_bytes_new,
								row_key_bytes_index.length,
								row_key_bytes_new.length);
					} else {
						index_row_bytes_new = HTableUtil.BuildKey(
								schema.ColumnMap, index.Key, columnBytesMap_tmp);
					}
					// An index row is rewritten in place only when its key is unchanged; otherwise
					// the old index row is removed and a new one is written.
					int compare = Bytes.compareTo(index_row_bytes,
							index_row_bytes_new);
					if (compare == 0) {
						Put put_index = build_index_insert(schema, index,
								index_row_bytes_new, columnBytesMap_tmp, true);
						index_insertList.add(put_index);
					} else {
						if (schema.delete_UsePutV) {
							Put delete_UsePutV = build_index_delete_UsePutV(
									schema, index, index_row_bytes);
							index_deleteList_UsePutV.add(delete_UsePutV);
						} else {
							Delete delete_index = new Delete(index_row_bytes);
							delete_index.addFamily(ByteToObject.toBytes("f"));
							index_deleteList.add(delete_index);
						}
						Put put_index = build_index_insert(schema, index,
								index_row_bytes_new, columnBytesMap_tmp, false);
						index_insertList.add(put_index);
					}
				}
			}
		}
		// All data mutations are written before any index mutation, and deletes before puts in
		// each table, matching the order in which the lists were filled.
		if (schema.delete_UsePutV) {
			if (batch_delete_UsePutV.size() > 0) {
				table.put(batch_delete_UsePutV);
				// With auto-flush disabled, each write is flushed at once so it is not left
				// buffered in the client.
				if (CyrenoConstant.disable_AutoFlush) {
					table.flushCommits();
				}
			}
		} else {
			if (batch_delete.size() > 0) {
				table.delete(batch_delete);
				if (CyrenoConstant.disable_AutoFlush) {
					table.flushCommits();
				}
			}
		}
		if (batch_insert.size() > 0) {
			table.put(batch_insert);
			if (CyrenoConstant.disable_AutoFlush) {
				table.flushCommits();
			}
		}
		if (schema.delete_UsePutV) {
			for (int i = 0; i < schema.Indexes.size(); i++) {
				CyrenoTableIndex index = schema.Indexes.get(i);
				List<Put> index_deleteList_UsePutV = index_deleteListList_UsePutV
						.get(i);
				if (index_deleteList_UsePutV.size() > 0) {
					index.connect(connection).put(index_deleteList_UsePutV);
					if (CyrenoConstant.disable_AutoFlush) {
						index.connect(connection).flushCommits();
					}
				}
			}
		} else {
			for (int i = 0; i < schema.Indexes.size(); i++) {
				CyrenoTableIndex index = schema.Indexes.get(i);
				List<Delete> index_deleteList = index_deleteListList.get(i);
				if (index_deleteList.size() > 0) {
					index.connect(connection).delete(index_deleteList);
					if (CyrenoConstant.disable_AutoFlush) {
						index.connect(connection).flushCommits();
					}
				}
			}
		}
		for (int i = 0; i < schema.Indexes.size(); i++) {
			CyrenoTableIndex index = schema.Indexes.get(i);
			List<Put> index_insertList = index_insertListList.get(i);
			if (index_insertList.size() > 0) {
				index.connect(connection).put(index_insertList);
				if (CyrenoConstant.disable_AutoFlush) {
					index.connect(connection).flushCommits();
				}
			}
		}
	}

	/**
	 * Soft-delete form of a data row: "v" becomes "0", and the non-key columns (all columns for
	 * all_column) are written with null values.
	 */
	private static Put build_data_delete_UsePutV(CyrenoTableSchema schema,
			byte[] row_key_bytes) {
		Put delete_UsePutV = new Put(row_key_bytes);
		delete_UsePutV.addColumn(ByteToObject.toBytes("f"),
				ByteToObject.toBytes("v"), ByteToObject.toBytes("0"));
		if (schema.table_type == null || schema.table_type.equals("index_data")
				|| schema.table_type.equals("split_month")) {
			for (int i = 0; i < schema.OtherColumn.length; i++) {
				String column_name = schema.OtherColumn[i];
				delete_UsePutV.addColumn(ByteToObject.toBytes("f"),
						ByteToObject.toBytes(column_name), null);
			}
		} else if (schema.table_type.equals("all_column")) {
			String[] Columns = schema.ColumnMap.keySet()
					.toArray(new String[0]);
			for (int ii = 0; ii < Columns.length; ii++) {
				String column_name = Columns[ii];
				delete_UsePutV.addColumn(ByteToObject.toBytes("f"),
						ByteToObject.toBytes(column_name), null);
			}
		}
		return delete_UsePutV;
	}

	/**
	 * The "v" marker is set to "1", and "u" to "1" on in-place updates. The column set depends on
	 * the table type: non-key columns for untyped, index_data and split_month; every column for
	 * all_column.
	 */
	private static Put build_data_insert(CyrenoTableSchema schema,
			byte[] row_key_bytes_new, Map<String, byte[]> columnBytesMap_tmp,
			boolean is_update) {
		Put put = new Put(row_key_bytes_new);
		if (is_update) {
			put.addColumn(ByteToObject.toBytes("f"),
					ByteToObject.toBytes("u"), ByteToObject.toBytes("1"));
		}
		put.addColumn(ByteToObject.toBytes("f"), ByteToObject.toBytes("v"),
				ByteToObject.toBytes("1"));
		if (schema.table_type == null || schema.table_type.equals("index_data")
				|| schema.table_type.equals("split_month")) {
			for (int ii = 0; ii < schema.OtherColumn.length; ii++) {
				String column_name = schema.OtherColumn[ii];
				byte[] column_bytes = columnBytesMap_tmp.get(column_name);
				// A STRING column whose encoded value is zero-length is stored as one zero byte
				// instead; null values are passed through unchanged.
				if (schema.ColumnMap.get(column_name).Type == CyrenoTableColumnEnum.STRING
						&& column_bytes != null) {
					if (column_bytes.length == 0) {
						byte[] column_bytesInner = new byte[1];
						column_bytesInner[0] = 0;
						column_bytes = column_bytesInner;
					}
				}
				put.addColumn(ByteToObject.toBytes("f"),
						ByteToObject.toBytes(column_name), column_bytes);
			}
		} else if (schema.table_type.equals("all_column")) {
			String[] Columns = schema.ColumnMap.keySet()
					.toArray(new String[0]);
			for (int ii = 0; ii < Columns.length; ii++) {
				String column_name = Columns[ii];
				byte[] column_bytes = columnBytesMap_tmp.get(column_name);
				if (schema.ColumnMap.get(column_name).Type == CyrenoTableColumnEnum.STRING
						&& column_bytes != null) {
					if (column_bytes.length == 0) {
						byte[] column_bytesInner = new byte[1];
						column_bytesInner[0] = 0;
						column_bytes = column_bytesInner;
					}
				}
				put.addColumn(ByteToObject.toBytes("f"),
						ByteToObject.toBytes(column_name), column_bytes);
			}
		}
		return put;
	}

	/**
	 * Soft-delete form of an index row. Untyped index rows get only "v" = "0". index_data and
	 * split_month also null the non-key columns that are not in this index. all_column nulls every
	 * column.
	 */
	private static Put build_index_delete_UsePutV(CyrenoTableSchema schema,
			CyrenoTableIndex index, byte[] index_row_bytes) {
		Put delete_UsePutV = new Put(index_row_bytes);
		delete_UsePutV.addColumn(ByteToObject.toBytes("f"),
				ByteToObject.toBytes("v"), ByteToObject.toBytes("0"));
		if (schema.table_type != null) {
			if (schema.table_type.equals("index_data")
					|| schema.table_type.equals("split_month")) {
				for (int ii = 0; ii < schema.OtherColumn.length; ii++) {
					String column_name = schema.OtherColumn[ii];
					if (!index.KeyMap.containsKey(column_name)) {
						delete_UsePutV.addColumn(ByteToObject.toBytes("f"),
								ByteToObject.toBytes(column_name), null);
					}
				}
			} else if (schema.table_type.equals("all_column")) {
				String[] Columns = schema.ColumnMap.keySet().toArray(
						new String[0]);
				for (int ii = 0; ii < Columns.length; ii++) {
					String column_name = Columns[ii];
					delete_UsePutV.addColumn(ByteToObject.toBytes("f"),
							ByteToObject.toBytes(column_name), null);
				}
			}
		}
		return delete_UsePutV;
	}

	/**
	 * Untyped index rows carry only the markers, because queries fetch their data through the
	 * embedded row key. Typed tables copy the non-key columns not in this index, or every column
	 * for all_column, so the typed query path can build results from the index row alone.
	 */
	private static Put build_index_insert(CyrenoTableSchema schema,
			CyrenoTableIndex index, byte[] index_row_bytes_new,
			Map<String, byte[]> columnBytesMap_tmp, boolean is_update) {
		Put put_index = new Put(index_row_bytes_new);
		if (is_update) {
			put_index.addColumn(ByteToObject.toBytes("f"),
					ByteToObject.toBytes("u"), ByteToObject.toBytes("1"));
		}
		put_index.addColumn(ByteToObject.toBytes("f"),
				ByteToObject.toBytes("v"), ByteToObject.toBytes("1"));
		if (schema.table_type != null) {
			if (schema.table_type.equals("index_data")
					|| schema.table_type.equals("split_month")) {
				for (int ii = 0; ii < schema.OtherColumn.length; ii++) {
					String column_name = schema.OtherColumn[ii];
					if (!index.KeyMap.containsKey(column_name)) {
						byte[] column_bytes = columnBytesMap_tmp
								.get(column_name);
						if (schema.ColumnMap.get(column_name).Type == CyrenoTableColumnEnum.STRING
								&& column_bytes != null) {
							if (column_bytes.length == 0) {
								byte[] column_bytesInner = new byte[1];
								column_bytesInner[0] = 0;
								column_bytes = column_bytesInner;
							}
						}
						put_index.addColumn(ByteToObject.toBytes("f"),
								ByteToObject.toBytes(column_name), column_bytes);
					}
				}
			} else if (schema.table_type.equals("all_column")) {
				String[] Columns = schema.ColumnMap.keySet().toArray(
						new String[0]);
				for (int ii = 0; ii < Columns.length; ii++) {
					String column_name = Columns[ii];
					byte[] column_bytes = columnBytesMap_tmp.get(column_name);
					if (schema.ColumnMap.get(column_name).Type == CyrenoTableColumnEnum.STRING
							&& column_bytes != null) {
						if (column_bytes.length == 0) {
							byte[] column_bytesInner = new byte[1];
							column_bytesInner[0] = 0;
							column_bytes = column_bytesInner;
						}
					}
					put_index.addColumn(ByteToObject.toBytes("f"),
							ByteToObject.toBytes(column_name), column_bytes);
				}
			}
		}
		return put_index;
	}
}
