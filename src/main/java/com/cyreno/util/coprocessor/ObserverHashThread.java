/*
 * A background thread that periodically flushes hash updates queued per table into ZooKeeper. It
 * waits until ObserverTool.container is initialized, then about once a second walks every
 * namespace, each of its tables and each table's indexes. For each it drains that table's queue
 * from ObserverTool.hash_tmpMap, adds the counts, XORs the hashes, and writes the total as a
 * sequential node under the namespace's hash_tmp path. Tables of type "split_month" get one total
 * and one node per month. After its tables are done, each namespace is passed to
 * ObserverTool.MergeHash.
 */
package com.cyreno.util.coprocessor;

import com.cyreno.util.common.HashObject;
import com.cyreno.util.common.HashObjectWrapper;
import com.cyreno.util.common.HashUtil;
import com.cyreno.util.common.CyrenoConstant;
import com.cyreno.util.table.SchemaRepository;
import com.cyreno.util.table.CyrenoTableIndex;
import com.cyreno.util.table.CyrenoTableSchema;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.apache.hadoop.hbase.client.HTable;
import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.ZooDefs;
import org.cyreno.util.common.HexToByte;
import org.cyreno.util.log.LogUtil;

public class ObserverHashThread extends Thread {

	/**
	 * Volatile, so another thread's stop request is seen on the next pass.
	 */
	volatile boolean needStop = false;

	public void RequestStop() {
		needStop = true;
	}

	@Override
	public void run() {
		// Polls every millisecond with no time limit until the shared container is ready.
		while (!ObserverTool.container.initialized) {
			try {
				Thread.sleep(1);
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		}
		// Sleeps before each pass and checks needStop only after a full pass, so a stop request
		// takes effect after up to one more sleep and pass.
		do {
			try {
				Thread.sleep(1000);
			} catch (Exception e2) {
				e2.printStackTrace();
			}
			for (String namespace : ObserverTool.container.namespaceList) {
				Process_namespace(namespace);
			}
		} while (!needStop);
	}

	/**
	 * Any exception, including one from a missing repository, is printed and ends only this
	 * namespace's pass, so the other namespaces and the thread keep going.
	 */
	private void Process_namespace(String namespace) {
		try {
			SchemaRepository repository = ObserverTool.container.repositoryMap.get(namespace);

			List<String> tableNameList = repository.TableList();
			for (String tableName : tableNameList) {
				CyrenoTableSchema schema = repository.GetTable(tableName);
				Process_table(namespace, tableName);
				for (CyrenoTableIndex schema_index : schema.Indexes) {
					String indexName = schema_index.Name;
					// Index hashes are queued under "table.index", for example "orders.by_date".
					String tableName_tmp = tableName + "." + indexName;
					Process_table(namespace, tableName_tmp);
				}
			}
			HTable table_meta_data = ObserverTool.container.Get_table_meta_data(namespace);
			HTable table_meta_index = ObserverTool.container.Get_table_meta_index(namespace);
			ObserverTool.MergeHash(ObserverTool.container.ZK, namespace, table_meta_data, table_meta_index, repository, true);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Does nothing unless a queue exists under "namespace:table" or "namespace:table.index".
	 */
	private void Process_table(String namespace, String tableName_tmp) throws Exception {
		String zkpath_namespace = CyrenoConstant.zk_ns + "/" + namespace;

		String tablename_real = namespace + ":" + tableName_tmp;
		if (ObserverTool.hash_tmpMap.containsKey(tablename_real)) {
			String tableName = tableName_tmp;
			// Strips the index part so the schema is looked up by its base table: "orders.by_date"
			// gives "orders".
			int index = tableName_tmp.indexOf('.');
			if (index != -1) {
				tableName = tableName_tmp.substring(0, index);
			}
			SchemaRepository repository = ObserverTool.container.repositoryMap.get(namespace);
			CyrenoTableSchema schema = repository.GetTable(tableName);
			ConcurrentLinkedQueue<HashObjectWrapper> queue = ObserverTool.hash_tmpMap.get(tablename_real);
			// Any other table_type, or none, takes the single-total branch below.
			if (schema.table_type != null && schema.table_type.equals("split_month")) {
				Map<String, HashObject> hashObjectMap = new HashMap<>();
				// Draining stops at the first null from poll; entries that producers add after
				// that wait for the next pass.
				while (true) {
					HashObjectWrapper wrapper = queue.poll();
					if (wrapper == null) {
						// Months are sorted so their nodes are created in ascending key order.
						String[] split_monthArray = hashObjectMap.keySet().toArray(new String[0]);
						Arrays.sort(split_monthArray);
						for (String split_month : split_monthArray) {
							HashObject hashObject = hashObjectMap.get(split_month);
							if (hashObject.insert_count > 0 || hashObject.delete_count > 0) {
								// Sequential nodes keep separate flushes from overwriting each
								// other; the parent path must already exist or create throws,
								// and then the month's hash goes back on the queue for the next
								// pass.
								try {
									ObserverTool.container.ZK.create(zkpath_namespace + CyrenoConstant.zk_hash_tmp + "/" + tableName + "/" + split_month + "/tmp-", hashObject.toBytes(), ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT_SEQUENTIAL);
								} catch (Exception e) {
									e.printStackTrace();
									HashObjectWrapper rest = new HashObjectWrapper(split_month);
									rest.hashObject = hashObject;
									queue.offer(rest);
								}
							}
						}
						break;
					}
					// Each month starts from an empty HashObject and accumulates only its own
					// entries.
					if (!hashObjectMap.containsKey(wrapper.split_month)) {
						hashObjectMap.put(wrapper.split_month, new HashObject());
					}
					HashObject hashObject = hashObjectMap.get(wrapper.split_month);

					LogUtil.debug(" **********************************  hashmerge " + tablename_real);
					LogUtil.debug(" ********************************** " + hashObject.insert_count + "\t" + hashObject.delete_count + "\t" + HexToByte.byteToHex(hashObject.hash_code));
					LogUtil.debug(" ********************************** " + wrapper.hashObject.insert_count + "\t" + wrapper.hashObject.delete_count + "\t" + HexToByte.byteToHex(wrapper.hashObject.hash_code));
					hashObject.insert_count += wrapper.hashObject.insert_count;
					hashObject.delete_count += wrapper.hashObject.delete_count;
					// merge_hash_code may return a new, longer array, so the result is stored
					// back.
					hashObject.hash_code = HashUtil.merge_hash_code(hashObject.hash_code, wrapper.hashObject.hash_code);
					LogUtil.debug(" ********************************** " + hashObject.insert_count + "\t" + hashObject.delete_count + "\t" + HexToByte.byteToHex(hashObject.hash_code));
				}
			} else {
				HashObject hashObject = new HashObject();
				while (true) {
					HashObjectWrapper wrapper = queue.poll();
					if (wrapper == null) {
						// If the summed counts are both zero, no node is written and the drained
						// entries are not kept.
						if (hashObject.insert_count > 0 || hashObject.delete_count > 0) {
							// Uses the full "table.index" name so each index has its own node
							// path. A failed create puts the hash back on the queue for the next
							// pass.
							try {
								ObserverTool.container.ZK.create(zkpath_namespace + CyrenoConstant.zk_hash_tmp + "/" + tableName_tmp + "/tmp-", hashObject.toBytes(), ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT_SEQUENTIAL);
							} catch (Exception e) {
								e.printStackTrace();
								HashObjectWrapper rest = new HashObjectWrapper();
								rest.hashObject = hashObject;
								queue.offer(rest);
							}
						}
						break;
					}
					LogUtil.debug(" **********************************  hashmerge " + tablename_real);
					LogUtil.debug(" ********************************** " + hashObject.insert_count + "\t" + hashObject.delete_count + "\t" + HexToByte.byteToHex(hashObject.hash_code));
					LogUtil.debug(" ********************************** " + wrapper.hashObject.insert_count + "\t" + wrapper.hashObject.delete_count + "\t" + HexToByte.byteToHex(wrapper.hashObject.hash_code));
					hashObject.insert_count += wrapper.hashObject.insert_count;
					hashObject.delete_count += wrapper.hashObject.delete_count;
					hashObject.hash_code = HashUtil.merge_hash_code(hashObject.hash_code, wrapper.hashObject.hash_code);
					LogUtil.debug(" ********************************** " + hashObject.insert_count + "\t" + hashObject.delete_count + "\t" + HexToByte.byteToHex(hashObject.hash_code));
				}
			}
		}
	}
}
