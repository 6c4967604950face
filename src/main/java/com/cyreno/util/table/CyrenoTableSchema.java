/*
 * Holds a data table's schema metadata (columns, key, indexes, JSON definition) and manages the
 * HBase tables that store its rows: one cached cyreno_data_<Name> table, or one table per month
 * when table_type is "split_month". A missing month table is created on request under a ZooKeeper
 * write lock, after its hash nodes and meta split row are written. useTable takes a ZooKeeper
 * table lock kept in table_lock, and unuseTable closes the index and data tables and releases it.
 * usingAdd and usingDel count callers so that timeout_unuse can call unuseTable once the table is
 * idle.
 */
package com.cyreno.util.table;

import com.sagacloud.json.JSONArray;
import com.sagacloud.json.JSONObject;
import com.cyreno.util.common.ByteToObject;
import com.cyreno.util.common.HashObject;
import com.cyreno.util.common.CyrenoConstant;
import com.cyreno.util.zk.ZKLockCEDU;
import com.cyreno.util.zk.ZKLockRW;
import com.cyreno.util.zk.ZKWrapper;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.HTable;
import org.apache.hadoop.hbase.client.Put;
import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.ZooDefs;
import org.apache.zookeeper.data.Stat;
import org.cyreno.util.common.HexToByte;
import org.cyreno.util.format.FormatStaticUtil;
import org.cyreno.util.log.LogUtil;

/**
 * table的schema元信息
 *
 */
public class CyrenoTableSchema {
	public String		Namespace		;
	public String		Name			;
	public JSONObject	JSON;

	public Map<String, CyrenoTableColumn>	ColumnMap		= new HashMap<String, CyrenoTableColumn>();//没有线程安全问题

	public String[]						Key				;
	
	public Map<String, Boolean>				KeyMap			;

	public String[]						OtherColumn		;

	/**
	 * Indexes whose tables unuseTable closes; AddIndex and RemoveIndex change the list under the
	 * instance lock.
	 */
	public List<CyrenoTableIndex>				Indexes			= new ArrayList<CyrenoTableIndex>();//没有线程安全问题

	public int							version			;

	public boolean						delete_UsePutV	= true;


	/**
	 * Only the value "split_month" switches connect and close to per-month tables; null or any
	 * other value uses the single table.
	 */
	public String	table_type=null;
	public String	split_column=null;

	private HTable						table			= null;
	/**
	 * Per-month tables opened so far, found again by the "_<split_month>" ending of their names;
	 * close empties it.
	 */
	private List<HTable>					split_tableList	= new ArrayList<HTable>();
	
	String			table_lock		= null;
	private CyrenoTableUsing using = new CyrenoTableUsing();

	public CyrenoTableSchema(String Namespace, String Name) {
		this.Namespace = Namespace;
		this.Name = Name;
	}
	
	public synchronized void AddIndex(CyrenoTableIndex index) throws Exception {
		this.Indexes.add(index);//没有线程安全问题
	}

	/**
	 * Removes only the first index whose Name equals indexName and returns it; returns null and
	 * leaves the list unchanged when none matches.
	 */
	public synchronized CyrenoTableIndex RemoveIndex(String indexName) throws Exception {
		CyrenoTableIndex result=null;

		for ( int i = 0; i < this.Indexes.size() ; i++) {
			CyrenoTableIndex index = this.Indexes.get(i);
			if(index.Name.equals(indexName)){
				result=this.Indexes.remove(i);//没有线程安全问题
				break;
			}
		}

		return result;
	}
	
	/**
	 * For split_month tables, returns the per-month table cyreno_data_<Name>_<split_month>,
	 * opening it if it exists or, when create_split_table is true, creating it under a ZooKeeper
	 * write lock. Returns null if it is missing and creation is not requested. Other tables share
	 * one cached cyreno_data_<Name>.
	 */
	public synchronized HTable connect(SchemaRepositoryContainer container, String split_month, boolean create_split_table) throws Exception {//没有线程安全问题
		//按月分表，根据split月
		if ( this.table_type!=null && this.table_type.equals("split_month")) {
			HTable table_of_month=null;

			for (HTable split_table : this.split_tableList) {
				// getNameAsString includes the namespace, so the name is matched on its end: for
				// table t and month m1, cyreno_data_t_m1 ends with "_m1".
				if(split_table.getName().getNameAsString().endsWith("_"+split_month)){
					table_of_month=split_table;
					break;
				}
			}
			
			if(table_of_month!=null) return table_of_month;//没有线程安全问题
			
			String tableName="cyreno_data_" + Name + "_"+ split_month;
			TableName tableNameObject= TableName.valueOf(Namespace, tableName);
			boolean exists=HBaseAdminUtil.tableExists(container.admin, tableNameObject);

			if(exists==true){//表已经存在，直接开
				table_of_month = (HTable) container.connection.getTable(tableNameObject);
				if (CyrenoConstant.disable_AutoFlush) table_of_month.setAutoFlush(false, true);//没有线程安全问题
				this.split_tableList.add(table_of_month);
			}else if(create_split_table==true){//不存在并且需要创建
				//start 加锁控制建表过程
				String method_name=Thread.currentThread().getStackTrace()[1].getMethodName();

			    String zkpath_namespace = "/cyreno/ns/"+this.Namespace;
				// ZooKeeper create does not make missing parents, so /splitlocks and then
				// /splitlocks/<Name> are made first; a create error, such as another process
				// having made the node in the meantime, is only printed.
				Stat stat = container.ZK.exists(zkpath_namespace+"/splitlocks", false);
				if (stat == null) {
					try {
						container.ZK.create(zkpath_namespace+"/splitlocks", "true".getBytes("UTF-8"), ZooDefs.Ids.OPEN_ACL_UNSAFE
								, CreateMode.PERSISTENT);
					} catch(Exception e){
						e.printStackTrace();
					}
				}

				String parent_path_meta = zkpath_namespace+"/splitlocks"+"/"+this.Name;
				String lock_type_meta = "w";

				stat = container.ZK.exists(parent_path_meta, false);
				if (stat == null) {
					try {
						container.ZK.create(parent_path_meta, "true".getBytes("UTF-8"), ZooDefs.Ids.OPEN_ACL_UNSAFE
								, CreateMode.PERSISTENT);
					} catch(Exception e){
						e.printStackTrace();
					}
				}

				String node_path_meta = ZKLockRW.Create(container.ZK, parent_path_meta, lock_type_meta, "create_split_table");

				try {
					LogUtil.info(" ********************************** " + method_name + " metalock: WaitFor " + node_path_meta );
					// Waits at most CyrenoConstant.WaitFor_seconds for the write lock created just
					// above; a timeout throws, and the finally block still removes the lock node.
					boolean wait_success=ZKLockRW.WaitFor(container.ZK, parent_path_meta, node_path_meta, CyrenoConstant.WaitFor_seconds);
					LogUtil.info(" ********************************** " + method_name + " metalock: WaitFor " + wait_success+" "+node_path_meta);
					if ( !wait_success ) throw new Exception("WaitFor false "+parent_path_meta);
					// another process may have made the month's table while this one waited
					if (HBaseAdminUtil.tableExists(container.admin, tableNameObject)) return connect(container, split_month, false);

					//初始化hash
			    	HashObject hashObject=new HashObject();
			    	// A new HashObject's bytes seed /hash_exist/<Name>/<month>. This create and
			    	// the /hash_tmp one both need their parent nodes to exist, and they throw if
			    	// the month's node is already there, which ends the creation and releases the
			    	// lock.
			    	byte[] hash=hashObject.toBytes();
					container.ZK.create(zkpath_namespace+"/hash_exist"+"/"+Name+"/"+split_month, hash,
							ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT );

					//更新split月的状态
					container.ZK.create(zkpath_namespace+"/hash_tmp"+"/"+Name+"/"+split_month, "true".getBytes("UTF-8"),
							ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT );
					
			    	// the meta split row is "<table>_<month>", the key MergeHash and InitializeNamespace use
			    	Put put_table = new Put(ByteToObject.toBytes(Name + "_" + split_month));
			    	// Stores the new hash's insert count (hi) and delete count (hd) as formatted
			    	// strings, and its raw hash_code (hc), in family f.
			    	put_table.addColumn(ByteToObject.toBytes("f"),ByteToObject.toBytes("hi"),ByteToObject.toBytes(FormatStaticUtil.toString(Long.valueOf(hashObject.insert_count))));
			    	put_table.addColumn(ByteToObject.toBytes("f"),ByteToObject.toBytes("hd"),ByteToObject.toBytes(FormatStaticUtil.toString(Long.valueOf(hashObject.delete_count))));
			    	put_table.addColumn(ByteToObject.toBytes("f"),ByteToObject.toBytes("hc"),hashObject.hash_code);
		            HTable table_meta_split = container.Get_table_meta_split(this.Namespace);
		            table_meta_split.put(put_table);
					

				    //建表需要切分区
				    byte[][] splitKeys=null;
				    // JSON must be set here. Each region_keys entry is a hex string turned into
				    // one split key, so n keys pre-split the new table into n+1 regions; without
				    // region_keys, splitKeys stays null.
				    if(JSON.containsKey("region_keys")==true){
						JSONArray region_keys = (JSONArray)JSON.get("region_keys");
						splitKeys=new byte[region_keys.size()][];
						for(int index_key=0;index_key<region_keys.size();index_key++){
							String region_key=(String)region_keys.get(index_key);
							splitKeys[index_key]=HexToByte.hexToByte(region_key);
						}
				    }

					//成功了就建表
					HBaseAdminUtil.createTable(container.admin, tableNameObject, CyrenoConstant.familyNames, splitKeys);
					table_of_month = (HTable) container.connection.getTable(tableNameObject);
					if (CyrenoConstant.disable_AutoFlush) table_of_month.setAutoFlush(false, true);//没有线程安全问题
					this.split_tableList.add(table_of_month);
					
				} catch(Exception e){
					throw e;
				} finally {
					// Runs on success, on any exception and on the early return after the table is
					// found, so every path out of the try removes the lock node.
					ZKLockRW.Finish(container.ZK, node_path_meta);
					LogUtil.info(" ********************************** " + method_name + " metalock: finish " + node_path_meta );
				}
			}

			return table_of_month;
		} else {
			// container, split_month and create_split_table are ignored here; the table is opened
			// once and reused until close.
			if(table==null){
				table = (HTable) container.connection.getTable(TableName.valueOf(Namespace, "cyreno_data_" + Name));
				if (CyrenoConstant.disable_AutoFlush) table.setAutoFlush(false, true);//没有线程安全问题
			}
			
			return table;
		}
	}
	
	/**
	 * Closes only the tables of the current table_type. A close error is printed and the remaining
	 * tables are still closed; index tables and table_lock are left to unuseTable.
	 */
	public synchronized void close(){
		if ( this.table_type!=null && this.table_type.equals("split_month")) {
			for (HTable split_table : this.split_tableList) {
				try {
					split_table.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			this.split_tableList.clear();//没有线程安全问题
		} else {
			if(table==null)return;//没有线程安全问题
			try {
				table.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
			table=null;//没有线程安全问题
		}
	}

	public synchronized void usingAdd() {
		using.Count++;
	}
	
	/**
	 * Stamps EndTime on every release, marking the start of the idle period that timeout_unuse
	 * measures.
	 */
	public synchronized void usingDel() {
		using.Count--;
		using.EndTime=new Date();
	}
	
	/**
	 * Calls unuseTable only when Count is 0 and more than table_timeout milliseconds have passed
	 * since the last usingDel. With a 60000 timeout, a release 70000 ms ago qualifies and one
	 * 50000 ms ago does not; while EndTime is null it never fires.
	 */
	public synchronized void timeout_unuse(ZKWrapper zookeeper) throws Exception {
		Date currentTime=new Date();
		
		if ( using.Count == 0 && using.EndTime!=null
				&& currentTime.getTime()-using.EndTime.getTime() > CyrenoConstant.table_timeout ) {
			this.unuseTable(zookeeper);
		}
	}

	/**
	 * Returns true at once if the lock is already held, without making a second node. Otherwise a
	 * "u" node is kept only if no "d" lock blocks it, checked both before the node is created
	 * (PreCheck) and against its own sequence id after (Check), and only if the wait then
	 * succeeds.
	 */
	public synchronized boolean useTable(ZKWrapper zookeeper, String lock_content) throws Exception {
		//先加表锁
		if(this.table_lock!=null) return true;

	    String zkpath_namespace = "/cyreno/ns/"+this.Namespace;
		String parent_path_table = zkpath_namespace+"/tablelocks"+"/"+this.Name;
		String lock_type_table = "u";
		String check_type_table = "d";
		boolean success = ZKLockCEDU.PreCheck(zookeeper, parent_path_table, check_type_table);
		if ( success ) {
			String node_path_table = ZKLockCEDU.Create(zookeeper, parent_path_table, lock_type_table, lock_content);

			// Skips the parent path and the next three characters of the node path and parses the
			// rest as the sequence id; a non-numeric rest throws NumberFormatException.
			int sequence_id_table = Integer.parseInt(node_path_table.substring(parent_path_table.length()+3));
			success = ZKLockCEDU.Check(zookeeper, parent_path_table, sequence_id_table, check_type_table);
			if (success) {
				LogUtil.info(" **********************************  tablelock: WaitOnce " + node_path_table );
				boolean wait_success=ZKLockCEDU.WaitFor(zookeeper, parent_path_table, node_path_table, CyrenoConstant.WaitFor_seconds);
				LogUtil.info(" **********************************  tablelock: WaitOnce " + wait_success+" "+node_path_table );
				
				// Only a successful wait keeps the node and records its path in table_lock;
				// otherwise the node is removed, so it stops blocking other lockers, and false is
				// returned.
				if ( wait_success ) { 
					this.table_lock=node_path_table;
					return true;
				} else {
					// 抢锁失败释放锁
					ZKLockCEDU.Finish(zookeeper, node_path_table);
					return false;
				}
			} else {
				// 抢锁失败释放锁
				ZKLockCEDU.Finish(zookeeper, node_path_table);
				LogUtil.info(" **********************************  tablelock: Check fail " + node_path_table);
				return false;
			}
		} else {
			LogUtil.info(" **********************************  tablelock: PreCheck fail " );
			return false;
		}
	}

	/**
	 * Does nothing unless a lock is held. It then closes every index table and the data tables
	 * before removing the lock node, and clears table_lock so that a later useTable locks again.
	 */
	public synchronized void unuseTable(ZKWrapper zookeeper) throws Exception {
		//未持有表锁则直接返回
		if(this.table_lock==null) return;

		for (CyrenoTableIndex schema_index : this.Indexes) {
			schema_index.close();
		}
		
		this.close();

		//解锁
		String node_path_table = this.table_lock;
		ZKLockCEDU.Finish(zookeeper, node_path_table);
		this.table_lock=null;
		LogUtil.info(" **********************************  tablelock: finish " + node_path_table);
	}

}
