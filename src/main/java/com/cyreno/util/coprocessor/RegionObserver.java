/*
 * Counts and fingerprints row changes made to tracked HBase tables from inside a region
 * coprocessor. Depending on CyrenoConstant.batch, either the batch hook or the per-row put and
 * delete hooks filter the table by namespace and name prefix. They then wait until start has let
 * ObserverTool initialize its container, and pass the mutations to Process. Process looks up the
 * schema in the namespace's SchemaRepository, counts inserts and deletes, and merges each row key
 * into a running hash. For index tables it uses ProcessIndex to recover the data row key first;
 * results with any counts are queued per table in the shared ObserverTool.hash_tmpMap.
 */
package com.cyreno.util.coprocessor;

import com.cyreno.util.common.ByteToObject;
import com.cyreno.util.common.HashObjectWrapper;
import com.cyreno.util.common.HashUtil;
import com.cyreno.util.common.CyrenoConstant;
import com.cyreno.util.table.HTableUtil;
import com.cyreno.util.table.SchemaRepository;
import com.cyreno.util.table.CyrenoTableColumn;
import com.cyreno.util.table.CyrenoTableColumnEnum;
import com.cyreno.util.table.CyrenoTableIndex;
import com.cyreno.util.table.CyrenoTableSchema;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.apache.hadoop.hbase.Cell;
import org.apache.hadoop.hbase.CellUtil;
import org.apache.hadoop.hbase.CoprocessorEnvironment;
import org.apache.hadoop.hbase.HTableDescriptor;
import org.apache.hadoop.hbase.client.Delete;
import org.apache.hadoop.hbase.client.Durability;
import org.apache.hadoop.hbase.client.Mutation;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Row;
import org.apache.hadoop.hbase.coprocessor.BaseRegionObserver;
import org.apache.hadoop.hbase.coprocessor.ObserverContext;
import org.apache.hadoop.hbase.coprocessor.RegionCoprocessorEnvironment;
import org.apache.hadoop.hbase.regionserver.MiniBatchOperationInProgress;
import org.apache.hadoop.hbase.regionserver.wal.WALEdit;
import org.cyreno.util.common.HexToByte;
import org.cyreno.util.log.LogUtil;

public class RegionObserver extends BaseRegionObserver {
	public RegionObserver(){

	}

	@Override
	public void start(CoprocessorEnvironment e) throws IOException {
		// Initializes ObserverTool from the region server configuration; the hooks below poll
		// ObserverTool.container.initialized before using the repository map it holds.
		ObserverTool.Start(e.getConfiguration());
	}
	@Override
	public void stop(CoprocessorEnvironment e) throws IOException {

	}
	
	/**
	 * The batch hook and the per-row postPut/postDelete hooks are mutually exclusive through
	 * CyrenoConstant.batch, so each mutation is counted exactly once.
	 */
	public void postBatchMutate(ObserverContext<RegionCoprocessorEnvironment> c, MiniBatchOperationInProgress<Mutation> miniBatchOp) throws IOException {
		// When batching is off, this hook does nothing and postPut/postDelete do the counting
		// instead.
		if(!CyrenoConstant.batch)
			return;

		int size = miniBatchOp.size();
		if(size == 0)
			return;

		RegionCoprocessorEnvironment rce = c.getEnvironment();
		HTableDescriptor desc = rce.getRegion().getTableDesc();
		String namespace = desc.getTableName().getNamespaceAsString();
		// Only tables outside the default and system namespaces whose qualifier starts with
		// cyreno_data_ or cyreno_index_ are tracked. The substring drops "namespace:" from the
		// full name.
		if(namespace.equals("default") || namespace.equals("hbase"))
			return;
		
		final String CYRENO_DATA_ = "cyreno_data_";
		final String CYRENO_INDEX_ = "cyreno_index_";
		// For example, a full name "ns:cyreno_data_orders" yields "cyreno_data_orders".
		String tableName_tmp = desc.getTableName().getNameAsString().substring(namespace.length() + 1);
		if(tableName_tmp.startsWith(CYRENO_DATA_) || tableName_tmp.startsWith(CYRENO_INDEX_)){

		}else{
			return;
		}

		// Blocks the write path, polling every millisecond, until ObserverTool has loaded the
		// schema repositories; Process reads them and would find no repository before then.
		while (!ObserverTool.container.initialized){
			try {
				Thread.sleep(1);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		LogUtil.debug(" ********************************** postBatchMutate");

		Process(namespace, tableName_tmp, miniBatchOp, null);
	}
	
	@Override
	public void postPut(final ObserverContext<RegionCoprocessorEnvironment> e, final Put put, final WALEdit edit, final Durability durability) throws IOException {
		// Runs only when batching is off, mirroring the guard in postBatchMutate.
		if(CyrenoConstant.batch)
			return;
		RegionCoprocessorEnvironment rce = e.getEnvironment();
		HTableDescriptor desc = rce.getRegion().getTableDesc();
		String namespace = desc.getTableName().getNamespaceAsString();
		if(namespace.equals("default") || namespace.equals("hbase"))
			return;
		
		final String CYRENO_DATA_ = "cyreno_data_";
		final String CYRENO_INDEX_ = "cyreno_index_";
		String tableName_tmp = desc.getTableName().getNameAsString().substring(namespace.length() + 1);
		if(tableName_tmp.startsWith(CYRENO_DATA_) || tableName_tmp.startsWith(CYRENO_INDEX_)){

		}else{
			return;
		}
		
		while (!ObserverTool.container.initialized){
			try {
				Thread.sleep(1);
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		}

		LogUtil.debug(" ********************************** postPut");

		// A null miniBatchOp tells Process to count the single row instead of iterating a batch.
		Process(namespace, tableName_tmp,null, put);
	}

	@Override
	public void postDelete(final ObserverContext<RegionCoprocessorEnvironment> e, final Delete delete, final WALEdit edit, final Durability durability) throws IOException {
		if(CyrenoConstant.batch)
			return;
		RegionCoprocessorEnvironment rce = e.getEnvironment();
		HTableDescriptor desc = rce.getRegion().getTableDesc();
		String namespace = desc.getTableName().getNamespaceAsString();
		if(namespace.equals("default") || namespace.equals("hbase"))
			return;
		
		final String CYRENO_DATA_ = "cyreno_data_";
		final String CYRENO_INDEX_ = "cyreno_index_";
		String tableName_tmp = desc.getTableName().getNameAsString().substring(namespace.length() + 1);
		if(tableName_tmp.startsWith(CYRENO_DATA_) || tableName_tmp.startsWith(CYRENO_INDEX_)){
			
		}else{
			return;
		}
		
		while (!ObserverTool.container.initialized){
			try {
				Thread.sleep(1);
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		}

		LogUtil.debug(" ********************************** postDelete");

		Process(namespace, tableName_tmp, null, delete);
	}

	/**
	 * Exactly one of miniBatchOp and row is non-null. Data tables are counted by their own row
	 * keys; index tables are counted by the data row key recovered from each index row. A wrapper
	 * is queued only if at least one insert or delete was counted, so a batch made only of updates
	 * produces nothing.
	 */
	private void Process(String namespace, String tableName_tmp, MiniBatchOperationInProgress<Mutation> miniBatchOp, Row row){
		HashObjectWrapper hashWrapper;
		SchemaRepository repository = ObserverTool.container.repositoryMap.get(namespace);
		final String CYRENO_DATA_ = "cyreno_data_";
		final String CYRENO_INDEX_ = "cyreno_index_";
		String tableName_inner;
		if(tableName_tmp.startsWith(CYRENO_DATA_)){
			String split_month = null;
			tableName_inner = tableName_tmp.substring(CYRENO_DATA_.length());
			CyrenoTableSchema schema = repository.GetTable(tableName_inner);
			// No schema under the full name: try reading a trailing "_yyyyMM" as a month
			// partition. For "orders_202401", parsing "20240101000000" succeeds, so the schema of
			// "orders" is used, but only if its table_type is "split_month".
			if(schema == null){
				SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
				int index_ = tableName_inner.lastIndexOf("_");
				if(index_!= -1) {
					String prefix = tableName_inner.substring(0, index_);
					String suffix = tableName_inner.substring(index_ + 1);
					try {
						sdf.parse(suffix + "01000000");
						tableName_inner = prefix;
						split_month = suffix;
						CyrenoTableSchema schemaInner = repository.GetTable(tableName_inner);
						if (schemaInner != null) {
							if (schemaInner.table_type != null && schemaInner.table_type.equals("split_month"))
								schema = schemaInner;
						}
					}catch (ParseException e){

					}
				}
			}
			// Unknown tables leave hashWrapper null, so nothing is queued for them.
			if(schema != null) {
				if(split_month != null)
					hashWrapper = new HashObjectWrapper(split_month);
				else
					hashWrapper = new HashObjectWrapper();

				if(miniBatchOp!= null){
					int size = miniBatchOp.size();
					for (int i = 0; i < size; i++) {
						Mutation mutation = miniBatchOp.getOperation(i);
						if (mutation instanceof Put) {
							Put put = (Put) mutation;
							// Puts that is_update marks as updates are skipped, so they change
							// neither the counts nor the hash.
							if(is_update(put))
								continue;

							// A put whose "f" cells HTableUtil.valid rejects is counted as a
							// delete rather than an insert.
							if(HTableUtil.valid(schema, put.getFamilyCellMap().get(ByteToObject.toBytes("f")))){
								hashWrapper.hashObject.insert_count ++;
							}else{
								hashWrapper.hashObject.delete_count ++;
							}
							hashWrapper.hashObject.hash_code = HashUtil.merge_hash_code(hashWrapper.hashObject.hash_code, put.getRow());
						}else if (mutation instanceof Delete){
							Delete delete = (Delete) mutation;
							hashWrapper.hashObject.delete_count ++;
							hashWrapper.hashObject.hash_code = HashUtil.merge_hash_code(hashWrapper.hashObject.hash_code, delete.getRow());
						}
					}
				}else{
					if(row instanceof Put){
						Put put = (Put) row;
						if(is_update(put))
							return;

						if(HTableUtil.valid(schema, put.getFamilyCellMap().get(ByteToObject.toBytes("f")))){
							hashWrapper.hashObject.insert_count ++;
						}else{
							hashWrapper.hashObject.delete_count ++;
						}
						hashWrapper.hashObject.hash_code = HashUtil.merge_hash_code(hashWrapper.hashObject.hash_code, put.getRow());
					}else if(row instanceof Delete){
						Delete delete = (Delete) row;
						hashWrapper.hashObject.delete_count ++;
						hashWrapper.hashObject.hash_code = HashUtil.merge_hash_code(hashWrapper.hashObject.hash_code, delete.getRow());
					}
				}
			}else{
				hashWrapper = null;
			}
		}else{
			// The index name is everything after the first dot, so "orders.by_name" gives table
			// "orders" and index "by_name".
			tableName_inner = tableName_tmp.substring(CYRENO_INDEX_.length());
			int index = tableName_inner.indexOf('.');
			String tableName = tableName_inner.substring(0, index);
			String indexName = tableName_inner.substring(index+1);
			//index table names have the form <table>.<index>
			CyrenoTableSchema schema = repository.GetTable(tableName);
			CyrenoTableIndex schema_index = repository.GetIndex(tableName, indexName);
			// The index is counted only when both the data table and the named index are
			// registered.
			if(schema != null && schema_index != null) {
				hashWrapper = new HashObjectWrapper();
				if(miniBatchOp!= null){
					int size = miniBatchOp.size();
					for (int i = 0; i < size; i++) {
						Mutation mutation = miniBatchOp.getOperation(i);
						ProcessIndex(schema, schema_index, mutation, hashWrapper);
					}
				}else{
					ProcessIndex(schema, schema_index, row, hashWrapper);
				}
			}else{
				hashWrapper = null;
			}
		}

		if(hashWrapper != null && (hashWrapper.hashObject.insert_count > 0 || hashWrapper.hashObject.delete_count > 0)) {
			// Split-month tables are queued under the base name without the month suffix, and
			// index tables under "<table>.<index>".
			String tablename_real = namespace + ":" + tableName_inner;
			LogUtil.debug(" **********************************  hash " + "\t" + tablename_real + "\t" + hashWrapper.hashObject.insert_count + "\t" + hashWrapper.hashObject.delete_count + "\t" + HexToByte.byteToHex(hashWrapper.hashObject.hash_code));
			// containsKey followed by putIfAbsent means that concurrent callers end up sharing a
			// single queue for the table.
			if (!ObserverTool.hash_tmpMap.containsKey(tablename_real)) {
				ObserverTool.hash_tmpMap.putIfAbsent(tablename_real, new ConcurrentLinkedQueue<HashObjectWrapper>());
			}
			ObserverTool.hash_tmpMap.get(tablename_real).offer(hashWrapper);
		}
	}

	/**
	 * Walks the index row key one segment per index key column. A zero leading byte marks a
	 * one-byte segment. Otherwise the segment is a marker byte plus either a zero-terminated
	 * string or a fixed-length value, whose length comes from lengthOfColumnEnum. The data row key
	 * is then extracted, and the row is counted and hashed under that key.
	 */
	private void ProcessIndex(CyrenoTableSchema schema, CyrenoTableIndex schema_index, Row row, HashObjectWrapper hashWrapper){
		byte[] row_bytes_index = row.getRow();
		int offset;
		byte[] row_bytes;
		if(schema.table_type == null){
			offset = 0;
			for (String column : schema_index.Key) {
				CyrenoTableColumn columnInfo = schema.ColumnMap.get(column);
				// Example: a non-zero marker followed by 'a','b' and a terminating 0 moves offset
				// by 4 for a STRING column.
				if(row_bytes_index[offset] == 0){
					offset ++;
				}else{
					if(columnInfo.Type == CyrenoTableColumnEnum.STRING){
						offset ++;
						while(row_bytes_index[offset]!=0)
							offset ++;
						offset ++;
					}else{
						offset ++;
						offset += ByteToObject.lengthOfColumnEnum(columnInfo.Type);
					}
				}
			}
			// For tables without a table_type, the bytes left after all index columns are taken to
			// be the data row key.
			row_bytes = new byte[row_bytes_index.length - offset];
			System.arraycopy(row_bytes_index, offset, row_bytes, 0, row_bytes.length);
		}else{
			// Otherwise the data row key is rebuilt from those index segments whose column appears
			// in schema.KeyMap, with their marker bytes kept.
			Map<String, byte[]> key_bytesMap = new HashMap<>();
			int key_bytes_length = 0;
			offset = 0;
			for (String column : schema_index.Key) {
				CyrenoTableColumn columnInfo = schema.ColumnMap.get(column);
				int column_offset = offset;

				if(row_bytes_index[offset] == 0){
					offset ++;
				}else{
					if(columnInfo.Type == CyrenoTableColumnEnum.STRING){
						offset ++;
						while(row_bytes_index[offset]!=0)
							offset ++;
						offset ++;
					}else{
						offset ++;
						offset += ByteToObject.lengthOfColumnEnum(columnInfo.Type);
					}
				}

				int column_offset_next = offset;
				if (schema.KeyMap.containsKey(column)) {
					byte[] value = new byte[column_offset_next - column_offset];
					System.arraycopy(row_bytes_index, column_offset, value, 0, value.length);
					key_bytesMap.put(column, value);
					key_bytes_length += value.length;
				}
			}

			row_bytes = new byte[key_bytes_length];
			int copy_length = 0;
			// Segments are joined in schema.Key order, not index order. Every column in schema.Key
			// must therefore appear among the index key columns, or key_bytesMap.get returns null
			// here.
			for (String keyInner : schema.Key) {
				byte[] column_bytes = key_bytesMap.get(keyInner);
				System.arraycopy(column_bytes, 0, row_bytes, copy_length, column_bytes.length);
				copy_length += column_bytes.length;
			}
		}

		// Same counting rules as for data rows, but the hash uses the recovered data row key, so
		// index changes and data changes hash the same key.
		if(row instanceof Put){
			Put put = (Put) row;
			if(is_update(put))
				return;

			if(HTableUtil.valid(schema, put.getFamilyCellMap().get(ByteToObject.toBytes("f")))){
				hashWrapper.hashObject.insert_count ++;
			}else{
				hashWrapper.hashObject.delete_count ++;
			}
			hashWrapper.hashObject.hash_code = HashUtil.merge_hash_code(hashWrapper.hashObject.hash_code, row_bytes);
		}else if(row instanceof Delete){
			hashWrapper.hashObject.delete_count ++;
			hashWrapper.hashObject.hash_code = HashUtil.merge_hash_code(hashWrapper.hashObject.hash_code, row_bytes);
		}
	}
	/**
	 * Treats a put as an update when its "f" family holds a qualifier "u" whose value is the
	 * string "1". Any other value, or no such cell, means it is not an update. Only the first "u"
	 * cell found is read.
	 */
	private boolean is_update(Put put){
		List<Cell> cellList = put.getFamilyCellMap().get(ByteToObject.toBytes("f"));
		byte[] column_name_bytes;
		byte[] cell_bytes;
		String column_name;
		String q = null;
		for (Cell cell : cellList) {
			column_name_bytes = CellUtil.cloneQualifier(cell);
			cell_bytes = CellUtil.cloneValue(cell);
			column_name = ByteToObject.toString(column_name_bytes);
			if(column_name.equals("u")){
				q = ByteToObject.toString(cell_bytes);
				break;
			}
		}
		if(q != null && q.equals("1"))
			return true;
		return false;
	}
}
