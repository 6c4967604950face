/*
 * Keeps index tables named "cyreno_index_" + table + "." + index name in step with writes to the
 * data tables of the same namespace. The Put hooks postBatchMutate and postPut hand each Put to
 * ProcessPut. ProcessPut reads the stored row, merges the Put's cells over it, writes the new
 * index row, and deletes the old one when index values change. The delete hooks preBatchMutate and
 * preDelete hand each Delete to ProcessDelete before the row is removed, while its values can
 * still be read. Every hook skips other tables and waits for the shared ObserverTool.container,
 * whose connection and per-namespace repositories both process methods use.
 */
package com.cyreno.util.coprocessor;

import com.sagacloud.json.JSONObject;
import com.cyreno.util.common.ByteToObject;
import com.cyreno.util.table.HTableUtil;
import com.cyreno.util.table.SchemaRepository;
import com.cyreno.util.table.CyrenoTableColumn;
import com.cyreno.util.table.CyrenoTableIndex;
import com.cyreno.util.table.CyrenoTableSchema;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.hadoop.hbase.Cell;
import org.apache.hadoop.hbase.CoprocessorEnvironment;
import org.apache.hadoop.hbase.HTableDescriptor;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Delete;
import org.apache.hadoop.hbase.client.Durability;
import org.apache.hadoop.hbase.client.Get;
import org.apache.hadoop.hbase.client.Mutation;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.Table;
import org.apache.hadoop.hbase.coprocessor.BaseRegionObserver;
import org.apache.hadoop.hbase.coprocessor.ObserverContext;
import org.apache.hadoop.hbase.coprocessor.RegionCoprocessorEnvironment;
import org.apache.hadoop.hbase.regionserver.MiniBatchOperationInProgress;
import org.apache.hadoop.hbase.regionserver.wal.WALEdit;
import org.apache.hadoop.hbase.util.Bytes;
import org.cyreno.util.log.LogUtil;

/**
 * Region observer that keeps secondary index tables in step with tables whose name starts with
 * "cyreno_data_"; the part after the prefix is looked up as a schema in the namespace's
 * repository.
 */
public class IndexRegionObserver extends BaseRegionObserver {

	/**
	 * Passes the region's configuration to ObserverTool.Start; the hooks below do no indexing
	 * until ObserverTool.container reports initialized.
	 */
	@Override
	public void start(CoprocessorEnvironment e) throws IOException {
		LogUtil.info(" ********************************** CyrenoRegionObserver\tstart");
		ObserverTool.Start(e.getConfiguration());
	}

	@Override
	public void stop(CoprocessorEnvironment e) throws IOException {

	}

	/**
	 * Runs after a batch has been written and indexes only its Puts; the batch's Deletes were
	 * already handled in preBatchMutate before the batch was applied.
	 */
	@Override
	public void postBatchMutate(ObserverContext<RegionCoprocessorEnvironment> c,
			MiniBatchOperationInProgress<Mutation> miniBatchOp) throws IOException {
		// An empty batch returns before any table or schema lookup.
		int size = miniBatchOp.size();
		if (size == 0) {
			return;
		}
		RegionCoprocessorEnvironment rce = c.getEnvironment();
		HTableDescriptor desc = rce.getRegion().getTableDesc();
		String namespace = desc.getTableName().getNamespaceAsString();
		String tableName_tmp = desc.getTableName().getQualifierAsString();
		// Only data tables are indexed; index tables fail this test, so the index writes made
		// below do not start indexing again.
		if (!tableName_tmp.startsWith("cyreno_data_")) {
			return;
		}

		// Sleeps in 1 ms steps until the shared container is initialized, with no time limit; an
		// interrupted sleep is only printed and the wait continues.
		while (!ObserverTool.container.initialized) {
			try {
				Thread.sleep(1);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// Drops the prefix to get the schema name, e.g. "cyreno_data_orders" gives "orders".
		String tableName = tableName_tmp.substring("cyreno_data_".length());
		for (int i = 0; i < size; i++) {
			Mutation mutation = miniBatchOp.getOperation(i);
			if (mutation instanceof Put) {
				Put row = (Put) mutation;
				ProcessPut(namespace, tableName, row);
			}
		}
	}

	/**
	 * Single-Put path with the same table filter and initialization wait as postBatchMutate.
	 */
	@Override
	public void postPut(final ObserverContext<RegionCoprocessorEnvironment> e, final Put put, final WALEdit edit,
			final Durability durability) throws IOException {

		RegionCoprocessorEnvironment rce = e.getEnvironment();
		HTableDescriptor desc = rce.getRegion().getTableDesc();
		String namespace = desc.getTableName().getNamespaceAsString();
		String tableName_tmp = desc.getTableName().getQualifierAsString();
		if (!tableName_tmp.startsWith("cyreno_data_")) {
			return;
		}

		while (!ObserverTool.container.initialized) {
			try {
				Thread.sleep(1);
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		}
		String tableName = tableName_tmp.substring("cyreno_data_".length());
		ProcessPut(namespace, tableName, put);
	}

	/**
	 * Each index row key is the encoded index columns followed by the full data row key. With
	 * index bytes [1,'a',0] and row key [9], the index row is [1,'a',0,9], which keeps keys unique
	 * when index values repeat. Each call opens its own table handles, as handler threads write
	 * at once.
	 */
	private void ProcessPut(String namespace, String tableName, Put put) throws IOException {
		// Schemas come from the repository for this namespace, looked up by the table name without
		// its prefix.
		SchemaRepository repository = ObserverTool.container.repositoryMap.get(namespace);
		CyrenoTableSchema schema = repository.GetTable(tableName);
		if (schema.Indexes.size() == 0) {
			// ************************不需要存索引数据***********************************
			return;
		}

		byte[] row_key_bytes = put.getRow();
		// The stored row is read back: postBatchMutate runs before the Put is visible to a Get,
		// so it still sees the values the Put replaces, and postPut runs after.
		Get get = new Get(row_key_bytes);
		// Only the OtherColumn qualifiers of family "f" are fetched; key columns need no cells,
		// because Convert decodes them from row_key_bytes.
		for (String column_name : schema.OtherColumn) {
			get.addColumn(ByteToObject.toBytes("f"), ByteToObject.toBytes(column_name));
		}
		Result res;
		// The data table is read through the client connection, and try-with-resources closes its
		// handle as soon as the Get returns.
		try (Table table = ObserverTool.container.connection.getTable(TableName.valueOf(namespace, "cyreno_data_" + tableName))) {
			res = table.get(get);
		}
		// For a row not stored yet the list is empty, so StoredObject holds just the key columns
		// decoded from the row key.
		List<Cell> storedList = res.isEmpty() ? new ArrayList<Cell>() : res.listCells();
		JSONObject StoredObject = HTableUtil.Convert(schema, row_key_bytes, storedList);
		// Only cells in family "f" are decoded; a Put with no cells in that family gives null
		// here. They come first, so Convert takes them over the stored values, which fill in the
		// columns the Put leaves out.
		List<Cell> cellList = new ArrayList<Cell>(put.getFamilyCellMap().get(ByteToObject.toBytes("f")));
		cellList.addAll(storedList);
		JSONObject InsertObject = HTableUtil.Convert(schema, row_key_bytes, cellList);

		// Both maps hold encoded value bytes per column, one for the merged row and one for the
		// stored row. A column that is absent, null, or has a value type GenerateBytes does not
		// accept maps to no bytes, which BuildKey writes as a single 0 flag byte.
		Map<String, byte[]> columnBytesMap = new HashMap<String, byte[]>();
		Map<String, byte[]> columnBytesMap_stored = new HashMap<String, byte[]>();
		Iterator<String> iter = schema.ColumnMap.keySet().iterator();
		while (iter.hasNext()) {
			String column_name = iter.next();
			CyrenoTableColumn column = schema.ColumnMap.get(column_name);
			if (InsertObject.containsKey(column_name)) {
				Object columnObject = InsertObject.get(column_name);
				byte[] column_bytes = HTableUtil.GenerateBytes(column, columnObject);
				columnBytesMap.put(column_name, column_bytes);
			}
			if (StoredObject.containsKey(column_name)) {
				columnBytesMap_stored.put(column_name, HTableUtil.GenerateBytes(column, StoredObject.get(column_name)));
			}
		}
		for (int i = 0; i < schema.Indexes.size(); i++) {
			CyrenoTableIndex index = schema.Indexes.get(i);
			// New and old index keys come from the same index.Key columns, so they differ only
			// when one of those encoded values changed between the stored row and the merged row.
			byte[] row_key_bytes_index = HTableUtil.BuildKey(schema.ColumnMap, index.Key, columnBytesMap);
			byte[] row_key_bytes_index_stored = HTableUtil.BuildKey(schema.ColumnMap, index.Key, columnBytesMap_stored);

			byte[] index_row_bytes = new byte[row_key_bytes_index.length + row_key_bytes.length];
			System.arraycopy(row_key_bytes_index, 0, index_row_bytes, 0, row_key_bytes_index.length);
			System.arraycopy(row_key_bytes, 0, index_row_bytes, row_key_bytes_index.length, row_key_bytes.length);
			// The index row holds only a fixed marker cell f:q = "1"; the data row key is carried
			// in the index row key itself.
			Put put_index = new Put(index_row_bytes);
			put_index.addColumn(ByteToObject.toBytes("f"),
					ByteToObject.toBytes("q"),
					ByteToObject.toBytes("1"));
			try (Table table_index = ObserverTool.container.connection.getTable(TableName.valueOf(namespace, "cyreno_index_" + tableName + "." + index.Name))) {
				// a stored row whose index values the Put changes loses its old index row
				if (!res.isEmpty() && !Bytes.equals(row_key_bytes_index_stored, row_key_bytes_index)) {
					// The old index row key is rebuilt like the new one, as the stored index bytes
					// followed by the same data row key.
					Delete delete_index = new Delete(Bytes.add(row_key_bytes_index_stored, row_key_bytes));
					delete_index.addColumns(ByteToObject.toBytes("f"), ByteToObject.toBytes("q"));
					table_index.delete(delete_index);
				}
				// The new index row is written even when its key is unchanged, writing the marker
				// cell again.
				table_index.put(put_index);
			}
		}
	}

	/**
	 * Runs before a batch is applied, so ProcessDelete can still read each row's current values to
	 * rebuild its index keys; Puts in the batch are left to postBatchMutate.
	 */
	@Override
	public void preBatchMutate(ObserverContext<RegionCoprocessorEnvironment> c,
			MiniBatchOperationInProgress<Mutation> miniBatchOp) throws IOException {
		int size = miniBatchOp.size();
		if (size == 0) {
			return;
		}
		RegionCoprocessorEnvironment rce = c.getEnvironment();
		HTableDescriptor desc = rce.getRegion().getTableDesc();
		String namespace = desc.getTableName().getNamespaceAsString();
		String tableName_tmp = desc.getTableName().getQualifierAsString();
		if (!tableName_tmp.startsWith("cyreno_data_")) {
			return;
		}

		while (!ObserverTool.container.initialized) {
			try {
				Thread.sleep(1);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		String tableName = tableName_tmp.substring("cyreno_data_".length());
		for (int i = 0; i < size; i++) {
			Mutation mutation = miniBatchOp.getOperation(i);
			if (mutation instanceof Delete) {
				Delete row = (Delete) mutation;
				ProcessDelete(namespace, tableName, row);
			}
		}
	}

	/**
	 * Single-Delete path, also run before the delete so the row can still be read.
	 */
	@Override
	public void preDelete(final ObserverContext<RegionCoprocessorEnvironment> e, final Delete delete,
			final WALEdit edit, final Durability durability) throws IOException {

		RegionCoprocessorEnvironment rce = e.getEnvironment();
		HTableDescriptor desc = rce.getRegion().getTableDesc();
		String namespace = desc.getTableName().getNamespaceAsString();
		String tableName_string_tmp = desc.getTableName().getQualifierAsString();
		if (!tableName_string_tmp.startsWith("cyreno_data_")) {
			return;
		}
		while (!ObserverTool.container.initialized) {
			try {
				Thread.sleep(1);
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		}
		String tableName = tableName_string_tmp.substring("cyreno_data_".length());
		ProcessDelete(namespace, tableName, delete);
	}

	/**
	 * Reads the row back from the namespace's "cyreno_data_" table through a client connection,
	 * then deletes cell f:q of the matching index row for every index. A row that is not stored
	 * has no index rows to delete.
	 */
	private void ProcessDelete(String namespace, String tableName, Delete delete) throws IOException {
		SchemaRepository repository = ObserverTool.container.repositoryMap.get(namespace);
		CyrenoTableSchema schema = repository.GetTable(tableName);
		if (schema.Indexes.size() == 0) {
			// ************************不需要处理索引数据***********************************
			return;
		}

		byte[] row_key_bytes = delete.getRow();
		Table table = ObserverTool.container.connection.getTable(TableName.valueOf(namespace, "cyreno_data_" + tableName));
		Get get = new Get(row_key_bytes);
		// Same column selection as ProcessPut, so key columns are decoded from the row key and the
		// rest from these cells.
		for (String column_name : schema.OtherColumn) {
			get.addColumn(ByteToObject.toBytes("f"), ByteToObject.toBytes(column_name));
		}
		Result res = table.get(get);
		table.close();
		if (res.isEmpty()) {
			return;
		}
		// Index keys come from the stored values only; the Delete's own cells are not read, so
		// every index row for this data row is removed even if the Delete names only some columns.
		JSONObject InsertObject = HTableUtil.Convert(schema, row_key_bytes, res.listCells());

		// Columns encode as in ProcessPut; a column missing from the stored row gets no bytes and
		// a 0 flag byte in the key.
		Map<String, byte[]> columnBytesMap = new HashMap<String, byte[]>();
		Iterator<String> iter = schema.ColumnMap.keySet().iterator();
		while (iter.hasNext()) {
			String column_name = iter.next();
			CyrenoTableColumn column = schema.ColumnMap.get(column_name);
			if (InsertObject.containsKey(column_name)) {
				Object columnObject = InsertObject.get(column_name);
				byte[] column_bytes = HTableUtil.GenerateBytes(column, columnObject);
				columnBytesMap.put(column_name, column_bytes);
			}
		}
		for (int i = 0; i < schema.Indexes.size(); i++) {
			CyrenoTableIndex index = schema.Indexes.get(i);
			// This must rebuild exactly the key ProcessPut last wrote for these values, or the
			// Delete misses the index row.
			byte[] row_key_bytes_index = HTableUtil.BuildKey(schema.ColumnMap, index.Key, columnBytesMap);
			byte[] index_row_bytes = new byte[row_key_bytes_index.length + row_key_bytes.length];
			System.arraycopy(row_key_bytes_index, 0, index_row_bytes, 0, row_key_bytes_index.length);
			System.arraycopy(row_key_bytes, 0, index_row_bytes, row_key_bytes_index.length, row_key_bytes.length);
			Delete put_index = new Delete(index_row_bytes);
			// every version: each Put writes the index row twice, in postBatchMutate and postPut
			put_index.addColumns(ByteToObject.toBytes("f"),
					ByteToObject.toBytes("q"));
			try (Table table_index = ObserverTool.container.connection.getTable(TableName.valueOf(namespace, "cyreno_index_" + tableName + "." + index.Name))) {
				table_index.delete(put_index);
			}
		}
	}

}
