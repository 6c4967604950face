/*
 * Serves one agent's view of an HBase-backed database whose schema is kept in ZooKeeper. Start
 * fills the shared SchemaRepositoryContainer, Query dispatches a JSON request by its QueryType,
 * and the NDL_ and DDL_ methods change namespaces, tables and indexes. Data requests resolve a
 * table schema and pass it to CyrenoQueryUtil; a monthly name such as meter_202303 maps to its
 * base table. Schema changes hold ZooKeeper locks (the namespace metalock, a per-table lock, or
 * both), write ZooKeeper nodes, HBase meta rows and tables, and release the locks in finally;
 * those that write /tablelocks then call ObserverCheck.Wait. Start must run first: Query and every
 * NDL_/DDL_ method throw while container.initialized is false.
 */
package com.cyreno.database.agent;

import com.sagacloud.json.JSONArray;
import com.sagacloud.json.JSONObject;
import com.sagacloud.json.JSONValue;
import com.cyreno.util.common.ByteToObject;
import com.cyreno.util.common.HashObject;
import com.cyreno.util.common.HashUtil;
import com.cyreno.util.common.CyrenoConstant;
import com.cyreno.util.coprocessor.ObserverCheck;
import com.cyreno.util.table.HBaseAdminUtil;
import com.cyreno.util.table.SchemaParser;
import com.cyreno.util.table.SchemaRepository;
import com.cyreno.util.table.SchemaRepositoryContainer;
import com.cyreno.util.table.SchemaRepositoryHelper;
import com.cyreno.util.table.CyrenoTableIndex;
import com.cyreno.util.table.CyrenoTableSchema;
import com.cyreno.util.zk.ZKHelper;
import com.cyreno.util.zk.ZKLockCEDU;
import com.cyreno.util.zk.ZKLockRW;
import com.cyreno.util.zk.ZKWrapper;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.NamespaceDescriptor;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Delete;
import org.apache.hadoop.hbase.client.HTable;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.ResultScanner;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.ZooDefs;
import org.apache.zookeeper.data.Stat;
import org.cyreno.util.common.HexToByte;
import org.cyreno.util.format.FormatStaticUtil;
import org.cyreno.util.json.JSONCompareUtil;
import org.cyreno.util.log.LogUtil;

/**
 * Holds the connection settings and lock-owner name of one agent, while container and helper carry
 * all live state. The NDL_ and DDL_ methods are synchronized on this instance, so one agent runs
 * them one at a time; Query is not synchronized.
 */
public class CyrenoAgent {
	Configuration configuration;
	String zookeeper_connectionAddress;
	int zookeeper_sessionTimeout;
	/**
	 * Identifies this agent as lock owner in ZKLockRW.Create, ZKLockCEDU.Create and useTable. It
	 * stays "undefined" when the local host lookup in a constructor fails. setFull_name changes
	 * the owner used by later lock calls at once, but the helper received the value that was
	 * current at Start.
	 */
	String full_name = "undefined";
	
	
	/**
	 * Builds the name from the local host address and a random number in 0..65535, for example
	 * <host address>:4711, so agents on the same host usually get different names.
	 */
	public CyrenoAgent(Configuration configuration,String zookeeper_connectionAddress,int zookeeper_sessionTimeout) {
		this.configuration = configuration;
		this.zookeeper_connectionAddress = zookeeper_connectionAddress;
		this.zookeeper_sessionTimeout = zookeeper_sessionTimeout;
		
		try {
			Random rand = new Random();
			full_name = InetAddress.getLocalHost().getHostAddress()+":"+rand.nextInt(65536);
		} catch (UnknownHostException e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Same as above, but the caller's name replaces the random suffix, giving <host
	 * address>:<name>. Two agents on one host given the same name share one owner name.
	 */
	public CyrenoAgent(Configuration configuration,String zookeeper_connectionAddress,int zookeeper_sessionTimeout,String name) {
		this.configuration = configuration;
		this.zookeeper_connectionAddress = zookeeper_connectionAddress;
		this.zookeeper_sessionTimeout = zookeeper_sessionTimeout;
		
		try {
			full_name = InetAddress.getLocalHost().getHostAddress()+":"+name;
		} catch (UnknownHostException e) {
			e.printStackTrace();
		}
	}
	
	public String getFull_name() {
		return full_name;
	}

	public void setFull_name(String full_name) {
		this.full_name = full_name;
	}

	/**
	 * Shared state for every method: the ZooKeeper client ZK, the HBase connection and admin, the
	 * namespace list, the per-namespace repositories and meta-table handles, the initialized flag,
	 * and the background thread that Stop ends.
	 */
	public SchemaRepositoryContainer container = new SchemaRepositoryContainer();
	/**
	 * Passed unchanged to helper.Initialize at Start; changing it or observer afterwards has no
	 * effect on a container that is already initialized.
	 */
	public boolean print = true;
	public boolean observer = true;
	/**
	 * Does nothing while the container reports initialized. Otherwise it creates the helper with
	 * the current full_name, and Initialize receives the container, the HBase configuration, the
	 * ZooKeeper address and timeout, and the two flags. helper must be set before NDL_AddDatabase
	 * runs, because that method calls it.
	 */
	public void Start() throws Exception {
		if (container.initialized==false) {
			helper = new SchemaRepositoryHelper(full_name);
			helper.Initialize(container,configuration,zookeeper_connectionAddress,zookeeper_sessionTimeout,print,observer);
		}
	}
	/**
	 * Asks the background thread to stop and joins it before closing the HBase connection and then
	 * ZooKeeper, so the thread has ended before its clients are closed. Any exception is only
	 * printed and leaves initialized true, so a later Start will not reinitialize.
	 */
	public void Stop() {
		if (container.initialized==true) {
			try {
				container.thread.RequestStop();
				container.thread.join();
				container.connection.close();
				container.ZK.close();
				container.initialized=false;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	
	
	/**
	 * Created by Start; NDL_AddDatabase hands each new namespace to it together with the
	 * container's clients and meta-table maps.
	 */
	SchemaRepositoryHelper helper;
    /**
     * Returns a JSON object whose Result is "success" or "failure", plus Count, Content and
     * sometimes Reason, depending on the branch. The DDL branches and table_count print and
     * swallow their exceptions, which leaves failure. database_list, table_list, table_detail and
     * the final data branch let exceptions reach the caller.
     */
    public JSONObject Query(JSONObject queryJSON) throws Exception {
    	if (container.initialized==false) {
    		throw new Exception();
    	}
    	JSONObject result =  new JSONObject();
    	result.put("Result","failure");
		// If QueryType is missing, the equals calls below throw NullPointerException. An
		// unrecognised type falls into the final data branch, which still goes through useTable
		// and usingAdd/usingDel.
		String QueryType = (String)queryJSON.get("QueryType");
		
		if (QueryType.equals("database_list")) {
			//Database list
			List<String> itemList = new ArrayList<String>();
			// Copies the cached namespace list before sorting, so the container's own list keeps
			// its order.
			itemList.addAll(container.namespaceList);
			Collections.sort(itemList);
			JSONArray content = new JSONArray();
			for (String item:itemList) {
				content.add(item);
			}
			result.remove("Result");
			result.put("Result","success");
			result.put("Count", (long)itemList.size());
			result.put("Content", content);
		} else if (QueryType.equals("table_list")) {
			//Table list
			String Database = (String)queryJSON.get("Database");
			List<String> itemList = container.repositoryMap.get(Database).TableList();
			Collections.sort(itemList);
			JSONArray content = new JSONArray();
			for (String item:itemList) {
				content.add(item);
				// if split_table , read all split month
				CyrenoTableSchema table_schema = container.repositoryMap.get(Database).GetTable(item);
				String namespace = table_schema.Namespace;
				String zkpath_namespace = "/cyreno/ns/"+namespace;
				// Each child of a table's hash_exist node adds one monthly entry. Table meter with
				// children 202301 and 202302 yields meter, meter_202301 and meter_202302, and
				// Count includes these extra entries. Index hash nodes are siblings named
				// table.index, not children, so they never appear here.
				List<String> split_monthList = container.ZK.getChildren(zkpath_namespace+"/hash_exist"+"/"+table_schema.Name,false);
				Collections.sort(split_monthList);
				for (String split_month:split_monthList) {
					content.add(item+"_"+split_month);
				}
			}
			result.remove("Result");
			result.put("Result","success");
			result.put("Count", (long)content.size());
			result.put("Content", content);
		} else if (QueryType.equals("table_detail")) {
			//Table detail
			String Database = (String)queryJSON.get("Database");
			String Datatable = (String)queryJSON.get("Datatable");
			
			// A name not found as-is may be a monthly split name. The base schema is used only
			// when the suffix after the last underscore parses as a month and the prefix names a
			// split_month table.
			String tableName = Datatable;
			CyrenoTableSchema table_schema = container.repositoryMap.get(Database).GetTable(tableName);
			if (table_schema==null) {
				// read split table
				SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
				
				int index_ = tableName.lastIndexOf("_");
				if (index_!=-1) {
					String prefix = tableName.substring(0,index_);
					String suffix = tableName.substring(index_+1);
					try {
						// Appending day 01 and time 000000 turns a yyyyMM suffix into a full
						// yyyyMMddHHmmss value. Suffix 202303 becomes 20230301000000 and parses; a
						// suffix such as abc throws ParseException, which is ignored.
						sdf.parse(suffix+"01000000");
						// tableName switches to the prefix as soon as the suffix parses, even if
						// the base table is not split_month, so GetIndex below reads the prefix's
						// indexes.
						tableName = prefix;
						CyrenoTableSchema schemaInner = container.repositoryMap.get(Database).GetTable(tableName);
						if (schemaInner!=null && schemaInner.table_type!=null && schemaInner.table_type.equals("split_month")) {
							table_schema = schemaInner;
						}
					} catch (ParseException e) {
					}
				}
			}
			List<CyrenoTableIndex> index_schemaList = container.repositoryMap.get(Database).GetIndex(tableName);
			JSONArray Indexes = new JSONArray();
			for (CyrenoTableIndex index:index_schemaList) {
				JSONObject indexJSON = new JSONObject();
				indexJSON.put("Name", index.Name);
				JSONArray indexColumns = new JSONArray();
				for (String column:index.Key) {
					indexColumns.add(column);
				}
				indexJSON.put("Columns", indexColumns);
				Indexes.add(indexJSON);
			}
			// Content is a fresh parse of the stored schema JSON, so adding Indexes to it does not
			// alter the cached CyrenoTableSchema.JSON.
			JSONObject content =(JSONObject)JSONValue.parse(table_schema.JSON.toJSONString());
			content.put("Indexes",Indexes);
			result.remove("Result");
			result.put("Result","success");
			result.put("Content", content);
			
			
			
			
		} else if (QueryType.equals("table_create")) {
			String Database = (String)queryJSON.get("Database");
			String Datatable = (String)queryJSON.get("Datatable");
			JSONObject Definition = (JSONObject)queryJSON.get("Definition");
			// Works on a copy of Definition. Indexes is taken out, so the table JSON that
			// DDL_AddTable stores holds only the table definition, and the indexes go in as a
			// separate argument.
			JSONObject table_schema = (JSONObject)JSONValue.parse(Definition.toJSONString());
			JSONArray Indexes = (JSONArray)table_schema.get("Indexes");
			table_schema.remove("Indexes");
			// A false return and an exception both leave Result as failure; exceptions are only
			// printed. The same pattern repeats in each DDL branch below.
			try {
				boolean success = DDL_AddTable(Database, Datatable, table_schema,Indexes);
				if (success) {
					result.remove("Result");
					result.put("Result","success");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (QueryType.equals("table_drop")) {
			String Database = (String)queryJSON.get("Database");
			String Datatable = (String)queryJSON.get("Datatable");
			try {
				boolean success = DDL_DropTable(Database, Datatable);
				if (success) {
					result.remove("Result");
					result.put("Result","success");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (QueryType.equals("table_drop_force")) {
			String Database = (String)queryJSON.get("Database");
			String Datatable = (String)queryJSON.get("Datatable");
			try {
				boolean success = DDL_DropTable_force(Database, Datatable);
				if (success) {
					result.remove("Result");
					result.put("Result","success");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (QueryType.equals("index_create")) {
			String Database = (String)queryJSON.get("Database");
			String Datatable = (String)queryJSON.get("Datatable");
			String Name = (String)queryJSON.get("Name");
			JSONArray Columns = (JSONArray)queryJSON.get("Columns");
			// Wraps the single Name/Columns pair in a one-element array, the same shape
			// indexs_create passes to DDL_AddIndex.
			JSONArray indexArray = new JSONArray();
			JSONObject index_schema = new JSONObject();
			index_schema.put("Name", Name);
			index_schema.put("Columns", Columns);
			indexArray.add(index_schema);
			try {
				boolean success = DDL_AddIndex(Database, Datatable, indexArray);
				if (success) {
					result.remove("Result");
					result.put("Result","success");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (QueryType.equals("index_drop")) {
			String Database = (String)queryJSON.get("Database");
			String Datatable = (String)queryJSON.get("Datatable");
			try {
				JSONArray indexArray = new JSONArray();
				String Name = (String)queryJSON.get("Name");
				// DDL_DropIndex takes an array of names, so the single Name is wrapped.
				indexArray.add(Name);
				boolean success = DDL_DropIndex(Database, Datatable, indexArray);
				if (success) {
					result.remove("Result");
					result.put("Result","success");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (QueryType.equals("indexs_create")) {
			String Database = (String)queryJSON.get("Database");
			String Datatable = (String)queryJSON.get("Datatable");
			JSONArray indexArray = (JSONArray)queryJSON.get("Indexs");
			try {
				boolean success = DDL_AddIndex(Database, Datatable, indexArray);
				if (success) {
					result.remove("Result");
					result.put("Result","success");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (QueryType.equals("indexs_drop")) {
			String Database = (String)queryJSON.get("Database");
			String Datatable = (String)queryJSON.get("Datatable");
			JSONArray Names = (JSONArray)queryJSON.get("Names");
			try {
				boolean success = DDL_DropIndex(Database, Datatable, Names);
				if (success) {
					result.remove("Result");
					result.put("Result","success");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (QueryType.equals("table_count")) {
			String Database = (String)queryJSON.get("Database");
			String Datatable = (String)queryJSON.get("Datatable");
			try {
				String namespace = Database;
				String tableName = Datatable;
				String zkpath_namespace = "/cyreno/ns/"+namespace;
				
				CyrenoTableSchema schema = container.repositoryMap.get(Database).GetTable(Datatable);
				boolean is_split_table = false;
				String query_month = null;
				// Unlike the data branch, is_split_table is set as soon as the suffix parses,
				// whatever the base table's type. Whether the month exists is then decided by its
				// hash_exist node.
				if (schema==null) {
					// read split table
					SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
					int index_ = Datatable.lastIndexOf("_");
					if (index_!=-1) {
						String prefix = Datatable.substring(0,index_);
						String suffix = Datatable.substring(index_+1);
						try {
							sdf.parse(suffix+"01000000");
							tableName = prefix;
							CyrenoTableSchema schemaInner = container.repositoryMap.get(Database).GetTable(tableName);
							if (schemaInner!=null && schemaInner.table_type!=null && schemaInner.table_type.equals("split_month")) {
								schema = schemaInner;
							}
							// check split_table
							is_split_table = true;
							query_month = suffix;
						} catch (ParseException e) {
						}
					}
				}
				Stat stat;
				if (!is_split_table) {
					stat = new Stat();
					byte[] hash = container.ZK.getData(zkpath_namespace+"/hash_exist"+"/"+tableName,false,stat);
					HashObject hashObject = HashUtil.Parse(hash);
				
					long count = hashObject.insert_count - hashObject.delete_count;
					result.remove("Result");
					result.put("Result","success");
					result.put("Count", count);
					
					
					// A split_month base table also reports one {Month, Count} entry per month
					// child, sorted by month name, next to its own total.
					if (schema.table_type!=null && schema.table_type.equals("split_month")) {
						List<String> split_monthList = container.ZK.getChildren(zkpath_namespace+"/hash_exist"+"/"+schema.Name,false);
						Collections.sort(split_monthList);
						JSONArray Content = new JSONArray();
						for (String split_month:split_monthList) {
							stat = new Stat();
							byte[] hashInner = container.ZK.getData(zkpath_namespace+"/hash_exist"+"/"+tableName+"/"+split_month,false,stat);
							HashObject hashObjectInner = HashUtil.Parse(hashInner);
							long countInner = hashObjectInner.insert_count - hashObjectInner.delete_count;
							JSONObject month = new JSONObject();
							month.put("Month", split_month);
							month.put("Count", countInner);
							Content.add(month);
						}
						result.put("Content", Content);
					}
				} else {
					// A single month is looked up at hash_exist/<table>/<yyyyMM>. A missing node
					// gives failure with Reason "split_table not exist" instead of an exception.
					String split_hash_exist = zkpath_namespace+"/hash_exist"+"/"+tableName+"/"+query_month;
					stat = container.ZK.exists(split_hash_exist, false);
					if (stat==null) {
						result.remove("Result");
						result.put("Result","failure");
						result.put("Reason", "split_table not exist");
					} else {
						stat = new Stat();
						byte[] hash = container.ZK.getData(split_hash_exist,false,stat);
						HashObject hashObject = HashUtil.Parse(hash);
						long count = hashObject.insert_count - hashObject.delete_count;
						result.remove("Result");
						result.put("Result","success");
						result.put("Count", count);
					}
				}
			} catch (Exception e) {
				// Exceptions are only printed, and the response is returned as built up to that
				// point.
				e.printStackTrace();
			}
		} else {
			String Database = (String)queryJSON.get("Database");
			String Datatable = (String)queryJSON.get("Datatable");
			
			// check split_table
			CyrenoTableSchema schema = container.repositoryMap.get(Database).GetTable(Datatable);
			
			String namespace = Database;
			String tableName = Datatable;
			String zkpath_namespace = "/cyreno/ns/"+namespace;
			
			boolean is_split_table = false;
			String query_month = null;
			// Here a split name counts only if the base table is split_month; otherwise schema
			// stays null and is_split_table stays false.
			if (schema==null) {
				// read split table
				SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
				int index_ = Datatable.lastIndexOf("_");
				if (index_!=-1) {
					String prefix = Datatable.substring(0,index_);
					String suffix = Datatable.substring(index_+1);
					try {
						sdf.parse(suffix+"01000000");
						tableName = prefix;
						CyrenoTableSchema schemaInner = container.repositoryMap.get(Database).GetTable(tableName);
						if (schemaInner!=null && schemaInner.table_type!=null && schemaInner.table_type.equals("split_month")) {
							schema = schemaInner;
							// check split_table
							is_split_table = true;
							query_month = suffix;
						}
					} catch (ParseException e) {
					}
				}
			}
			Stat stat = new Stat();
			// A month must already have its hash_exist node. Key-based reads and writes (put,
			// insert, get, remove and their batch forms) are refused on a month name.
			// Criteria-based select, delete and update run with is_split_table and query_month
			// passed through.
			if (is_split_table) {
				String split_hash_exist = zkpath_namespace+"/hash_exist"+"/"+tableName+"/"+query_month;
				stat = container.ZK.exists(split_hash_exist, false);
				if (stat==null) {
					throw new Exception("split_table "+Datatable+" not exist");
				}
				if (QueryType.equals("put") || QueryType.equals("batch_put") || QueryType.equals("insert") || QueryType.equals("batch_insert") ||
						QueryType.equals("get") || QueryType.equals("batch_get") ||
						QueryType.equals("remove") || QueryType.equals("batch_remove")) {
					throw new Exception("split_table "+Datatable+" can't put or insert");
				}
			}
			
			
			// useTable is given the ZooKeeper client and full_name; a false return ends the
			// request with the exception "useTable fail" before any work is done.
			boolean use = schema.useTable(container.ZK,full_name);
			if (use) {
				// usingAdd is matched by usingDel in the finally below, so the pair stays balanced
				// even when a query throws.
				schema.usingAdd();
				
				// content is filled only by getData and getDatas for the insert, get and remove
				// families; the other types build their own Content from the query result.
				JSONArray content = new JSONArray();
				try {
				if (QueryType.equals("select_count")) {
					JSONObject Criteria = (JSONObject)queryJSON.get("Criteria");
					// CyrenoQueryUtil.query takes the criteria, an optional Limit and an optional
					// Set. Single types pass one Criteria object. combine_ types pass the whole
					// Criterias array in one call under the base type name. batch_ types loop and
					// call once per element.
					CyrenoQueryResult query_result = CyrenoQueryUtil.query(container,schema,is_split_table,query_month,QueryType,Criteria,null,null);
					result.put("Count", query_result.count);
					result.put("Content", query_result.content);
				} else if (QueryType.equals("batch_select_count")) {
					// batch_select_count passes its own type for each criterion and keeps only
					// each Count, in criterion order; the top-level Count is the number of
					// criteria.
					JSONArray Criterias = (JSONArray)queryJSON.get("Criterias");
					JSONArray batch_results = new JSONArray();
					for (int i=0;i<Criterias.size();i++) {
						JSONObject Criteria = (JSONObject)Criterias.get(i);
						CyrenoQueryResult query_result = CyrenoQueryUtil.query(container,schema,is_split_table,query_month,QueryType,Criteria,null,null);
							
						JSONObject batch_result = new JSONObject();
						batch_result.put("Count", query_result.count);
						batch_results.add(batch_result);
					}
					result.put("Count", (long)batch_results.size());
					result.put("Content", batch_results);
				} else if (QueryType.equals("combine_select_count")) {
					JSONArray Criterias = (JSONArray)queryJSON.get("Criterias");
					CyrenoQueryResult query_result = CyrenoQueryUtil.query(container,schema,is_split_table,query_month,"select_count",Criterias,null,null);
					result.put("Count", query_result.count);
					result.put("Content", query_result.content);
				} else if (QueryType.equals("select")) {
					JSONObject Criteria = (JSONObject)queryJSON.get("Criteria");
					JSONObject Limit = null;
					if (queryJSON.containsKey("Limit")) {
						Limit = (JSONObject)queryJSON.get("Limit");
					}
					CyrenoQueryResult query_result =  CyrenoQueryUtil.query(container,schema,is_split_table,query_month,QueryType,Criteria,Limit,null);
					result.put("Count", query_result.count);
					result.put("Content", query_result.content);
				} else if (QueryType.equals("batch_select_merge")) {
					// Runs each criterion as a plain select without Limit and merges the rows,
					// skipping any row JSONCompareUtil.Contain already finds in the merged list.
					// Results {id:1},{id:2} and {id:2},{id:3} give Count 3. Each check scans the
					// merged list, so the cost grows with the square of its size.
					JSONArray Criterias = (JSONArray)queryJSON.get("Criterias");
					JSONArray batch_items = new JSONArray();
					for (int i=0;i<Criterias.size();i++) {
						JSONObject Criteria = (JSONObject)Criterias.get(i);
						JSONObject Limit = null;
						CyrenoQueryResult query_result =  CyrenoQueryUtil.query(container,schema,is_split_table,query_month,"select",Criteria,Limit,null);
						for (int ii=0;ii<query_result.content.size();ii++) {
							JSONObject item = (JSONObject)query_result.content.get(ii);
							if (!JSONCompareUtil.Instance().Contain(batch_items, item)) {
								batch_items.add(item);
							}
						}
					}
					result.put("Count", (long)batch_items.size());
					result.put("Content", batch_items);
				} else if (QueryType.equals("combine_select")) {
					JSONArray Criterias = (JSONArray)queryJSON.get("Criterias");
					JSONObject Limit = null;
					if (queryJSON.containsKey("Limit")) {
						Limit = (JSONObject)queryJSON.get("Limit");
					}
					// Limit applies to the single combined query, not to each criterion.
					CyrenoQueryResult query_result =  CyrenoQueryUtil.query(container,schema,is_split_table,query_month,"select",Criterias,Limit,null);
					result.put("Count", query_result.count);
					result.put("Content", query_result.content);
				} else if (QueryType.equals("batch_select")) {
					// No Limit is passed here, so each criterion returns all its rows, wrapped as
					// one {Count, Content} entry per criterion.
					JSONArray Criterias = (JSONArray)queryJSON.get("Criterias");
					JSONArray batch_results = new JSONArray();
					for (int i=0;i<Criterias.size();i++) {
						JSONObject Criteria = (JSONObject)Criterias.get(i);
						JSONObject Limit = null;
						CyrenoQueryResult query_result =  CyrenoQueryUtil.query(container,schema,is_split_table,query_month,"select",Criteria,Limit,null);
						JSONObject batch_result = new JSONObject();
						batch_result.put("Count", query_result.count);
						batch_result.put("Content", query_result.content);
						batch_results.add(batch_result);
					}
					result.put("Count", (long)batch_results.size());
					result.put("Content", batch_results);
				} else if (QueryType.equals("delete")) {
					JSONObject Criteria = (JSONObject)queryJSON.get("Criteria");
					CyrenoQueryResult query_result = CyrenoQueryUtil.query(container,schema,is_split_table,query_month,QueryType,Criteria,null,null);
					result.put("Count", query_result.count);
					result.put("Content", query_result.content);
				} else if (QueryType.equals("combine_delete")) {
					// combine_delete sends the whole Criterias array as one delete instead of
					// looping.
					JSONArray Criterias = (JSONArray)queryJSON.get("Criterias");
					CyrenoQueryResult query_result =  CyrenoQueryUtil.query(container,schema,is_split_table,query_month,"delete",Criterias,null,null);
					result.put("Count", query_result.count);
					result.put("Content", query_result.content);
				} else if (QueryType.equals("batch_delete")) {
					JSONArray Criterias = (JSONArray)queryJSON.get("Criterias");
					JSONArray batch_results = new JSONArray();
					for (int i=0;i<Criterias.size();i++) {
						JSONObject Criteria = (JSONObject)Criterias.get(i);
						CyrenoQueryResult query_result =  CyrenoQueryUtil.query(container,schema,is_split_table,query_month,"delete",Criteria,null,null);
						JSONObject batch_result = new JSONObject();
						batch_result.put("Count", query_result.count);
						batch_result.put("Content", query_result.content);
						batch_results.add(batch_result);
					}
					result.put("Count", (long)batch_results.size());
					result.put("Content", batch_results);
				} else if (QueryType.equals("update")) {
					// Count and Content are always set; Reason only when the query reports one.
					JSONObject Criteria = (JSONObject)queryJSON.get("Criteria");
					JSONObject Set = (JSONObject)queryJSON.get("Set");
					CyrenoQueryResult query_result = CyrenoQueryUtil.query(container,schema,is_split_table,query_month,QueryType,Criteria,null,Set);
					result.put("Count", query_result.count);
					result.put("Content", query_result.content);
					if (query_result.reason!=null) {
						result.put("Reason", query_result.reason);
					}
				} else if (QueryType.equals("combine_update")) {
					JSONArray Criterias = (JSONArray)queryJSON.get("Criterias");
					JSONObject Set = (JSONObject)queryJSON.get("Set");
					CyrenoQueryResult query_result = CyrenoQueryUtil.query(container,schema,is_split_table,query_month,"update",Criterias,null,Set);
					result.put("Count", query_result.count);
					result.put("Content", query_result.content);
					
					if (query_result.reason!=null) {
						result.put("Reason", query_result.reason);
					}
				} else if (QueryType.equals("batch_update")) {
					// Set, when present, is used for every criterion. Otherwise Sets must hold one
					// entry for each position in Criterias, so Sets[i] pairs with Criterias[i].
					JSONArray Criterias = (JSONArray)queryJSON.get("Criterias");
					JSONObject Set = null;
					JSONArray Sets = null;
					if (queryJSON.containsKey("Set")) {
						Set = (JSONObject)queryJSON.get("Set");
					}
					if (queryJSON.containsKey("Sets")) {
						Sets = (JSONArray)queryJSON.get("Sets");
					}
					JSONArray batch_results = new JSONArray();
					for (int i=0;i<Criterias.size();i++) {
						JSONObject Criteria = (JSONObject)Criterias.get(i);
						JSONObject SetInner = null;
						if (Set!=null) {
							SetInner = Set;
						} else {
							SetInner = (JSONObject)Sets.get(i);
						}
						CyrenoQueryResult query_result =  CyrenoQueryUtil.query(container,schema,is_split_table,query_month,"update",Criteria,null,SetInner);
						JSONObject batch_result = new JSONObject();
						batch_result.put("Count", query_result.count);
						batch_result.put("Content", query_result.content);
						if (query_result.reason!=null) {
							batch_result.put("Reason", query_result.reason);
						}
						batch_results.add(batch_result);
					}
					result.put("Count", (long)batch_results.size());
					result.put("Content", batch_results);
				} else if (QueryType.equals("put")) {
					// put writes without any prior lookup, wrapping the one object for
					// batch_insert.
					JSONObject InsertObject = (JSONObject)queryJSON.get("InsertObject");
					
					JSONArray InsertObjects = new JSONArray();
					InsertObjects.add(InsertObject);
					
					CyrenoQueryUtil.batch_insert(container,schema,InsertObjects);
				} else if (QueryType.equals("batch_put")) {
					JSONArray InsertObjects = (JSONArray)queryJSON.get("InsertObjects");
					CyrenoQueryUtil.batch_insert(container,schema,InsertObjects);
				} else if (QueryType.equals("insert")) {
					JSONObject InsertObject = (JSONObject)queryJSON.get("InsertObject");
					
					// getData adds any rows it collects to content and returns the object to
					// write, or null. Only a non-null return is written. Rows left in content turn
					// the response into failure further down.
					JSONObject InsertObject_real =  CyrenoQueryUtil.getData(container,schema,InsertObject,content);
					
					if (InsertObject_real!=null) {
						JSONArray InsertObjects_real = new JSONArray();
						InsertObjects_real.add(InsertObject_real);
						CyrenoQueryUtil.batch_insert(container,schema,InsertObjects_real);
					}
				} else if (QueryType.equals("batch_insert")) {
					JSONArray InsertObjects = (JSONArray)queryJSON.get("InsertObjects");
					// Only the objects getDatas returns are written; an empty result skips
					// batch_insert.
					JSONArray InsertObjects_real =  CyrenoQueryUtil.getDatas(container,schema,InsertObjects,content);
					
					if (InsertObjects_real.size()>0) {
						CyrenoQueryUtil.batch_insert(container,schema,InsertObjects_real);
					}
				} else if (QueryType.equals("get")) {
					JSONObject InsertObject = (JSONObject)queryJSON.get("Key");
					CyrenoQueryUtil.getData(container,schema,InsertObject,content);
				} else if (QueryType.equals("batch_get")) {
					JSONArray InsertObjects = (JSONArray)queryJSON.get("Keys");
					CyrenoQueryUtil.getDatas(container,schema,InsertObjects,content);
				} else if (QueryType.equals("remove")) {
					// remove deletes exactly the rows getData collected into content, and those
					// rows are also returned as Content.
					JSONObject InsertObject = (JSONObject)queryJSON.get("Key");
					CyrenoQueryUtil.getData(container,schema,InsertObject,content);
					CyrenoQueryUtil.batch_remove(container,schema,content);
				} else if (QueryType.equals("batch_remove")) {
					JSONArray InsertObjects = (JSONArray)queryJSON.get("Keys");
					CyrenoQueryUtil.getDatas(container,schema,InsertObjects,content);
					
					
					CyrenoQueryUtil.batch_remove(container,schema,content);
				}
				
				} finally {
					schema.usingDel();
				}
				
				// Success is set only after the finally block, so an exception from the dispatch
				// skips it and propagates out of Query.
				result.remove("Result");
				result.put("Result","success");
				// For the key-based types, Count is the size of content. For insert and
				// batch_insert, a non-empty content reports failure, even though batch_insert may
				// already have written the other objects.
				if (QueryType.equals("insert") || QueryType.equals("batch_insert") ||
						QueryType.equals("get") || QueryType.equals("batch_get") ||
						QueryType.equals("remove") || QueryType.equals("batch_remove")) {
					result.put("Count", (long)content.size());
					result.put("Content", content);
					
					if (QueryType.equals("insert") || QueryType.equals("batch_insert")) {
						if (content.size()>0) {
							result.remove("Result");
							result.put("Result","failure");
						}
					}
				}
			} else {
				throw new Exception("useTable fail");
			}
		}
    	
        return result;
    }
    
    
    
	/**
	 * Creates the namespace and its cyreno_meta_data and cyreno_meta_index tables under the
	 * /cyreno/nslock write lock. Returns false for HBase's reserved default and hbase namespaces,
	 * for names already cached, and when the lock wait times out. Throws if HBase already lists
	 * the namespace.
	 */
	public synchronized boolean NDL_AddDatabase(String namespace) throws Exception {
		// Index 1 of the current thread's stack trace is the running method, so method_name labels
		// the log lines without a literal.
		String method_name = Thread.currentThread().getStackTrace()[1].getMethodName();
		boolean result = false;
		if (container.initialized==false) {
			throw new Exception();
		}
		if (namespace.equals("default")) {
			return false;
		} else if (namespace.equals("hbase")) {
			return false;
		} else {
			boolean exist = false;
			// The loop keeps scanning after a match; only the final flag matters.
			for (String namespaceInner:container.namespaceList) {
				if (namespaceInner.equals(namespace)) {
					exist = true;
				}
			}
			if (exist) {
				return false;
			} else {
				// Create
				ZKWrapper zookeeper = container.ZK; 
				
				String parent_path_ns = "/cyreno/nslock";
				String lock_type_ns = "w";
				// Namespace creation and drop are serialized across agents by a write lock under
				// /cyreno/nslock.
				String node_path_me = ZKLockRW.Create(zookeeper,parent_path_ns,lock_type_ns,full_name);
				try {
					LogUtil.info(" ********************************** "+method_name+" nslock: WaitFor "+node_path_me);
					// WaitFor gives up after CyrenoConstant.WaitFor_seconds. A timeout returns
					// false, and the finally still releases the node created above.
					boolean wait_success = ZKLockRW.WaitFor(zookeeper,parent_path_ns,node_path_me,CyrenoConstant.WaitFor_seconds);
					LogUtil.info(" ********************************** "+method_name+" nslock: WaitFor "+wait_success+" "+node_path_me);
					if (wait_success == false) {
						return false;
					}

					//check exist
					NamespaceDescriptor[] namespaces = container.admin.listNamespaceDescriptors();
					for (NamespaceDescriptor namespace_exist:namespaces) {
						String namespace_name = namespace_exist.getName();
						if (namespace_name.equals(namespace)) {
							throw new Exception("namespace already exist:"+namespace);
						}
					}
					
					HBaseAdminUtil.CreateNamespace(container.admin, namespace);
					
					HBaseAdminUtil.createTable(container.admin,TableName.valueOf(namespace,"cyreno_meta_data"),CyrenoConstant.familyNames,null);
					HBaseAdminUtil.createTable(container.admin,TableName.valueOf(namespace,"cyreno_meta_index"),CyrenoConstant.familyNames,null);
					
					helper.InitializeNamespace(container.ZK,container.admin,container.connection,namespace,container.table_meta_dataMap,container.table_meta_indexMap);
					
					result = true;
				} catch (Exception e) {
					throw e;
				} finally {
					//18. Release lock
					ZKLockRW.Finish(zookeeper,node_path_me);
					LogUtil.info(" ********************************** "+method_name+" nslock: finish "+node_path_me);
				}
				// Reached only when the locked part finished without returning early or throwing;
				// it adds a 3000 ms pause after the lock is released and before the result is
				// returned.
				Thread.sleep(3000);
			}
			
		}

		return result;
	}
    /**
     * Removes an empty namespace. Returns false for default, hbase, unknown names, a repository
     * that still lists tables, or a lock wait timeout. The nslock is taken first and the namespace
     * metalock inside it, and the emptiness test is repeated under both locks. The inner lock is
     * released before the outer one.
     */
    public synchronized boolean NDL_DropDatabase(String namespace) throws Exception {
		String method_name = Thread.currentThread().getStackTrace()[1].getMethodName();
		boolean result = false;
		
		if (container.initialized==false) {
			throw new Exception();
		}
		
		if (namespace.equals("default")) {
			return false;
		} else if (namespace.equals("hbase")) {
			return false;
		} else {
			boolean exist = false;
			for (String namespaceInner:container.namespaceList) {
				if (namespaceInner.equals(namespace)) {
					exist = true;
				}
			}
			if (exist==false) {
				return false;
			} else {
				// Check Empty
				SchemaRepository repository = container.repositoryMap.get(namespace);
				if (repository.TableList().size()>0) {
					return false;
				}
				
				// Drop
				ZKWrapper zookeeper = container.ZK; 
				
				String parent_path_ns = "/cyreno/nslock";
				String lock_type_ns = "w";
				String node_path_me = ZKLockRW.Create(zookeeper,parent_path_ns,lock_type_ns,full_name);
				try {
					LogUtil.info(" ********************************** "+method_name+" nslock: WaitFor "+node_path_me);
					boolean wait_success = ZKLockRW.WaitFor(zookeeper,parent_path_ns,node_path_me,CyrenoConstant.WaitFor_seconds);
					LogUtil.info(" ********************************** "+method_name+" nslock: WaitFor "+wait_success+" "+node_path_me);
					if (wait_success == false) {
						return false;
					}
					
					String zkpath_namespace = "/cyreno/ns/"+namespace;
					{
						String parent_path_meta = zkpath_namespace+"/metalock";
						String lock_type_meta = "w";
						String node_path_meta = ZKLockRW.Create(zookeeper,parent_path_meta,lock_type_meta,full_name);
						try {
							LogUtil.info(" ********************************** "+method_name+" metalock: WaitFor "+node_path_meta);
							wait_success = ZKLockRW.WaitFor(zookeeper,parent_path_meta,node_path_meta,CyrenoConstant.WaitFor_seconds);
							LogUtil.info(" ********************************** "+method_name+" metalock: WaitFor "+wait_success+" "+node_path_meta);
							if (wait_success == false) {
								return false;
							}
							if (repository.TableList().size()==0) {
								// The ZooKeeper subtree goes first. Then come meta_split if
								// present, meta_index, meta_data and finally the namespace,
								// because HBase deletes a namespace only once it holds no tables.
								ZKHelper.recursive(zookeeper,zkpath_namespace);
								
								// cyreno_meta_split exists only if a split_month table was ever
								// created, so it is checked before being deleted.
								if (container.admin.tableExists(TableName.valueOf(namespace,"cyreno_meta_split"))) {
									HBaseAdminUtil.deleteTable(container.admin, TableName.valueOf(namespace,"cyreno_meta_split"));
								}
								
								HBaseAdminUtil.deleteTable(container.admin, TableName.valueOf(namespace,"cyreno_meta_index"));
								HBaseAdminUtil.deleteTable(container.admin, TableName.valueOf(namespace,"cyreno_meta_data"));
								HBaseAdminUtil.DeleteNamespace(container.admin, namespace);
								
								result = true;
							}
						} catch (Exception e) {
							throw e;
						} finally {
							// 18. Release lock
							ZKLockRW.Finish(zookeeper,node_path_meta);
							LogUtil.info(" ********************************** "+method_name+" metalock: finish "+node_path_meta);
						}
					}
					
				} catch (Exception e) {
					throw e;
				} finally {
					// 18. Release lock
					ZKLockRW.Finish(zookeeper,node_path_me);
					LogUtil.info(" ********************************** "+method_name+" nslock: finish "+node_path_me);
				}
				
				// The same 3000 ms pause as in NDL_AddDatabase; it also runs when result stayed
				// false because tables appeared under the lock.
				Thread.sleep(3000);
			}
		}
    	
    	return result;
    }
    
    /**
     * Creates a table: its ZooKeeper nodes under /cyreno/ns/<namespace>, a row in
     * cyreno_meta_data, the data table (only cyreno_meta_split for split_month) and each index.
     * Returns false when a lock wait times out or the table lock PreCheck or Check refuses. Throws
     * if the name is already cached or a split_month table comes with indexes. content is changed
     * in place with defaults before it is stored.
     */
    public synchronized boolean DDL_AddTable(String namespace,String tableName,
    		JSONObject content,JSONArray indexes) throws Exception {
    	String method_name = Thread.currentThread().getStackTrace()[1].getMethodName();
    	String zkpath_namespace = "/cyreno/ns/"+namespace;
    	
    	boolean result = false;
    	// Stays -1 until the tablelocks node's version is read after a successful change; it is
    	// used only when result is true.
    	int repo_version_new = - 1;
    	
    	if (container.initialized==false) {
    		throw new Exception();
    	}
    	
    	HTable table_meta_data = container.Get_table_meta_data(namespace);
    	HTable table_meta_index = container.Get_table_meta_index(namespace);
    	SchemaRepository repository = container.repositoryMap.get(namespace);
    	
    	{
			// Validation happens before any lock, against this agent's cached repository only.
			CyrenoTableSchema schema_exist = repository.GetTable(tableName);
			if (schema_exist!=null) {
				throw new Exception();
			}
		}
    	

		if (content.containsKey("table_type")) {
			String table_type = (String)content.get("table_type");
			if (table_type!=null && table_type.equals("split_month")) {
				if (indexes!=null && indexes.size()>0) {
					throw new Exception("split_month can't add index");
				}
			}
		}
    	
		
    	
    	ZKWrapper zookeeper = container.ZK; 
    	
    	String parent_path_meta = zkpath_namespace+"/metalock";
    	String lock_type_meta = "w";
    	
    	
    	
    	String parent_path_table = zkpath_namespace+"/tablelocks"+"/"+tableName;
    	// Creation uses lock type c with check c. DDL_DropTable uses d with d. Region keys, index
    	// changes, hash refresh, index check and repair use e with check d.
    	String lock_type_table = "c"; String check_type_table = "c";
    	
    	//1. Create metalock & wait
    	String node_path_meta = ZKLockRW.Create(zookeeper,parent_path_meta,lock_type_meta,full_name);
    	try {
    		//2. Wait for Metalock
        	LogUtil.info(" ********************************** "+method_name+" metalock: WaitFor "+node_path_meta);
    		boolean wait_success = ZKLockRW.WaitFor(zookeeper,parent_path_meta,node_path_meta,CyrenoConstant.WaitFor_seconds);
    		LogUtil.info(" ********************************** "+method_name+" metalock: WaitFor "+wait_success+" "+node_path_meta);
        	if (wait_success == false) {
        		// 2.1 Metalock Failed
        		return false;
        	}
        	
			//3. PreCheck
    		boolean success = ZKLockCEDU.PreCheck(zookeeper,parent_path_table,check_type_table);
    		if (success) {
				//4. Create
				String node_path_table = ZKLockCEDU.Create(zookeeper,parent_path_table,lock_type_table,full_name);
				try {
					//5. Check
					int sequence_id = Integer.parseInt(node_path_table.substring(parent_path_table.length()+3));
					success = ZKLockCEDU.Check(zookeeper,parent_path_table,sequence_id,check_type_table);
					if (success == false) {
						//5.1 Check Failed
						LogUtil.info(" ********************************** "+method_name+" tablelock: Check fail "+node_path_table);
					} else {
						//6. WaitFor
			        	LogUtil.info(" ********************************** "+method_name+" tablelock: WaitFor "+node_path_table);
			    		wait_success = ZKLockCEDU.WaitFor(zookeeper,parent_path_table,node_path_table,CyrenoConstant.WaitFor_seconds);
			    		LogUtil.info(" ********************************** "+method_name+" tablelock: WaitFor "+wait_success+" "+node_path_table);
			        	if (wait_success == false) {
			        		// 6.1 WaitFor Failed
			        		return false;
			        	}
						
			        	
			        	String table_type;
				    	// Defaults are written into content itself, so the stored JSON records
				    	// them. A missing table_type becomes index_data. all_column and
				    	// split_month get delete_UsePutV false when it is absent. split_month also
				    	// gets split_column data_time, and its index list is replaced by an empty
				    	// array. A null table_type is left as is.
				    	if (content.containsKey("table_type")==false) {
				    		table_type = "index_data";
							content.put("table_type", table_type);
				    	} else {
				    		table_type = (String)content.get("table_type");
							if (table_type==null || table_type.equals("index_data")) {
							} else if (table_type.equals("all_column")) {
								if (content.containsKey("delete_UsePutV")==false) {
									content.put("delete_UsePutV", false);
								}
							} else if (table_type.equals("split_month")) {
								if (content.containsKey("delete_UsePutV")==false) {
									content.put("delete_UsePutV", false);
								}
								if (content.containsKey("split_column")==false) {
									content.put("split_column", "data_time");
								}
								indexes = new JSONArray();
							}
				    	}
			        	
			        	
			        	
			        	//7. Create meta_data
			        	zookeeper.create(zkpath_namespace+"/meta_data"+"/"+tableName
			        			,ByteToObject.toBytes(content.toJSONString())
			        			,ZooDefs.Ids.OPEN_ACL_UNSAFE,CreateMode.PERSISTENT);
			        	
			        	//8. Create hash_exist
			        	HashObject hashObject = new HashObject();
			        	byte[] hash = hashObject.toBytes();
			        	zookeeper.create(zkpath_namespace+"/hash_exist"+"/"+tableName
			        			,hash
			        			,ZooDefs.Ids.OPEN_ACL_UNSAFE,CreateMode.PERSISTENT);
			        	
			        	//9. Create hash_tmp
			        	zookeeper.create(zkpath_namespace+"/hash_tmp"+"/"+tableName
			        			,"true".getBytes("UTF-8")
			        			,ZooDefs.Ids.OPEN_ACL_UNSAFE,CreateMode.PERSISTENT);
			        	
			        	//10.Create hashlocks
			        	zookeeper.create(zkpath_namespace+"/hashlocks"+"/"+tableName
			        			,"true".getBytes("UTF-8")
			        			,ZooDefs.Ids.OPEN_ACL_UNSAFE,CreateMode.PERSISTENT);
			        	
			        	//11.Put table_data
			        	Put put_table = new Put(ByteToObject.toBytes(tableName));
			        	// The HBase meta row mirrors the ZooKeeper state: q holds the table JSON,
			        	// hi and hd hold the insert and delete counts as decimal text, and hc
			        	// holds the hash code bytes.
			        	put_table.addColumn(ByteToObject.toBytes("f"),ByteToObject.toBytes("q"),ByteToObject.toBytes(content.toJSONString()));
			        	put_table.addColumn(ByteToObject.toBytes("f"),ByteToObject.toBytes("hi"),ByteToObject.toBytes(FormatStaticUtil.toString(hashObject.insert_count)));
			        	put_table.addColumn(ByteToObject.toBytes("f"),ByteToObject.toBytes("hd"),ByteToObject.toBytes(FormatStaticUtil.toString(hashObject.delete_count)));
			        	put_table.addColumn(ByteToObject.toBytes("f"),ByteToObject.toBytes("hc"),hashObject.hash_code);
			        	table_meta_data.put(put_table);
				
			        	//12.Create data table
			        	if (table_type!=null && table_type.equals("split_month")) {
			        		// A split_month table gets no cyreno_data_ table here; only the shared
			        		// cyreno_meta_split table is created, if the namespace lacks it.
			        		TableName cyreno_meta_split = TableName.valueOf(namespace,"cyreno_meta_split");
			        		if (HBaseAdminUtil.tableExists(container.admin, cyreno_meta_split)==false) {
				    			HBaseAdminUtil.createTable(container.admin,cyreno_meta_split,CyrenoConstant.familyNames,null);
				    		}
			        	} else {
			        		byte[][] splitKeys = null;
			        		// region_keys are hex strings that HexToByte turns into HBase split
			        		// keys; n keys pre-split the new table into n+1 regions. Without them,
			        		// splitKeys stays null and the table starts with one region.
			        		if (content.containsKey("region_keys")) {
			        			JSONArray region_keys = (JSONArray)content.get("region_keys");
			        			splitKeys = new byte[region_keys.size()][];
			    				for (int index_key=0;index_key<region_keys.size();index_key++) {
			    					String region_key = (String)region_keys.get(index_key);
			    					splitKeys[index_key] = HexToByte.hexToByte(region_key);
			    				}
			    			}
			        		HBaseAdminUtil.createTable(container.admin,TableName.valueOf(namespace,"cyreno_data_"+tableName),CyrenoConstant.familyNames,splitKeys);
			        	}
			        	
			        	//13.ParseTableSchema
			        	CyrenoTableSchema schema = new CyrenoTableSchema(namespace,tableName);
			        	schema.JSON = content;
			    		SchemaParser.ParseTableSchema(schema,content);
			        	
			    		//14. indexes
			    		if (indexes!=null) {
				    		// Each index gets a meta_index node with its column list, a hash_exist
				    		// node with the table's initial hash bytes, a hash_tmp node and a
				    		// meta_index row. It also gets its own table, named
				    		// cyreno_index_<table>.<index>.
				    		for (int i=0;i<indexes.size();i++) {
				    			JSONObject indexJSON = (JSONObject)indexes.get(i);
				    			
				    			String indexName = (String)indexJSON.get("Name");
				    			JSONArray indexColumns = (JSONArray)indexJSON.get("Columns");
				    			
				    			//15.1 Create meta_index
				    			zookeeper.create(zkpath_namespace+"/meta_index"+"/"+tableName+"."+indexName
					        			,indexColumns.toJSONString().getBytes("UTF-8")
					        			,ZooDefs.Ids.OPEN_ACL_UNSAFE,CreateMode.PERSISTENT);
				    			
				    			//15.2 Create hash_exist
			    				zookeeper.create(zkpath_namespace+"/hash_exist"+"/"+tableName+"."+indexName
					        			,hash
					        			,ZooDefs.Ids.OPEN_ACL_UNSAFE,CreateMode.PERSISTENT);
			    				
			    				//15.3 Create hash_tmp
				    			zookeeper.create(zkpath_namespace+"/hash_tmp"+"/"+tableName+"."+indexName
					        			,"true".getBytes("UTF-8")
					        			,ZooDefs.Ids.OPEN_ACL_UNSAFE,CreateMode.PERSISTENT);
				    			
				    			//15.4 Put index_data
				    			Put put_index = new Put(ByteToObject.toBytes(tableName+"."+indexName));
				    			put_index.addColumn(ByteToObject.toBytes("f"),ByteToObject.toBytes("q"),ByteToObject.toBytes(indexColumns.toJSONString()));
				    			put_index.addColumn(ByteToObject.toBytes("f"),ByteToObject.toBytes("hi"),ByteToObject.toBytes(FormatStaticUtil.toString(hashObject.insert_count)));
				    			put_index.addColumn(ByteToObject.toBytes("f"),ByteToObject.toBytes("hd"),ByteToObject.toBytes(FormatStaticUtil.toString(hashObject.delete_count)));
				    			put_index.addColumn(ByteToObject.toBytes("f"),ByteToObject.toBytes("hc"),hashObject.hash_code);
					        	table_meta_index.put(put_index);
				    			
			    				//16. Create index table
			    				HBaseAdminUtil.createTable(container.admin,TableName.valueOf(namespace,"cyreno_index_"+tableName+"."+indexName),CyrenoConstant.familyNames,null);
			
					        	//15.5 ParseIndexSchema
					        	CyrenoTableIndex schema_index = SchemaParser.ParseIndexSchema(namespace,tableName,schema,indexJSON);
					        	schema.AddIndex(schema_index);
				    		}
			    		}
			    		
			    		//17. set type
			        	if (lock_type_table.equals("c") || lock_type_table.equals("e")) {
			    			zookeeper.setData(parent_path_table,"c".getBytes("UTF-8"),-1);
			    			zookeeper.setData(zkpath_namespace+"/tablelocks"
				        			,"true".getBytes("UTF-8")
				        			,-1);
			    		} else if (lock_type_table.equals("d")) {
			    			zookeeper.setData(parent_path_table,lock_type_table.getBytes("UTF-8"),-1);
			    			zookeeper.setData(zkpath_namespace+"/tablelocks"
				        			,"true".getBytes("UTF-8")
				        			,-1);
			    		}
			        	
			        	// repo_version_new is the parent's version after this agent's write;
			        	// ObserverCheck.Wait receives it once both locks are released.
			        	Stat stat = new Stat();
			    		zookeeper.getData(zkpath_namespace+"/tablelocks",false,stat);
			    		repo_version_new = stat.getVersion();
			        			        	
			        	LogUtil.info(" ********************************** "+method_name+" work success ");
			        	
			        	
			        	result = true;
						
					}
    			}catch (Exception e) {
					// Exceptions are rethrown unchanged. The finally blocks release the table lock
					// first and then the metalock.
					throw e;
				} finally {
					// 18. Release lock
					ZKLockCEDU.Finish(zookeeper,node_path_table);
					LogUtil.info(" ********************************** "+method_name+" tablelock: finish "+node_path_table);
				}
			} else {
				//4.1 PreCheck Failed
				LogUtil.info(" ********************************** "+method_name+" tablelock: PreCheck fail ");
			}
    	} catch (Exception e) {
			throw e;
		} finally {
			// 18. Release lock
			ZKLockRW.Finish(zookeeper,node_path_meta);
			LogUtil.info(" ********************************** "+method_name+" metalock: finish "+node_path_meta);
		}
    	
    	// Runs only after a successful change and outside both locks, so other agents can take the
    	// locks while this one waits.
    	if (result) {
			ObserverCheck.Wait(zookeeper,namespace,repo_version_new);
		}
    	return result;
    }
    
    /**
     * Replaces region_keys in the stored definition of a split_month table, or removes them when
     * region_keys is null. Only the ZooKeeper meta_data node and the q column of the meta row
     * change; no HBase table is created or split here.
     */
    public synchronized boolean DDL_Update_region_keys(String namespace,String tableName,JSONArray region_keys) throws Exception {
    	String method_name = Thread.currentThread().getStackTrace()[1].getMethodName();
    	String zkpath_namespace = "/cyreno/ns/"+namespace;
    	
    	boolean result = false;
    	
    	int repo_version_new = - 1;
    	
    	if (container.initialized==false) {
    		throw new Exception();
    	}
    	
    	HTable table_meta_data = container.Get_table_meta_data(namespace);
    	SchemaRepository repository = container.repositoryMap.get(namespace);
    	CyrenoTableSchema schema_exist;
    	{
			schema_exist = repository.GetTable(tableName);
			if (schema_exist==null) {
				throw new Exception();
			}
		}
    	// The empty then-branch lets split_month through; every other type, null included, throws
    	// before any lock is taken.
    	if (schema_exist.table_type!=null && schema_exist.table_type.equals("split_month")) {
    	} else {
    		throw new Exception("only split_month can update region_keys");
    	}
    	
		
    	
    	ZKWrapper zookeeper = container.ZK; 
    	
    	String parent_path_meta = zkpath_namespace+"/metalock";
    	String lock_type_meta = "w";
    	
    	
    	
    	String parent_path_table = zkpath_namespace+"/tablelocks"+"/"+tableName;
    	// Lock type e with check d, the pairing used for changes to an existing table.
    	String lock_type_table = "e";String check_type_table = "d";
    	
    	//1. Create metalock & wait
    	String node_path_meta = ZKLockRW.Create(zookeeper,parent_path_meta,lock_type_meta,full_name);
    	try {
    		//2. Wait for Metalock
        	LogUtil.info(" ********************************** "+method_name+" metalock: WaitFor "+node_path_meta);
    		boolean wait_success = ZKLockRW.WaitFor(zookeeper,parent_path_meta,node_path_meta,CyrenoConstant.WaitFor_seconds);
    		LogUtil.info(" ********************************** "+method_name+" metalock: WaitFor "+wait_success+" "+node_path_meta);
        	if (wait_success == false) {
        		// 2.1 Metalock Failed
        		return false;
        	}
        	
			//3. PreCheck
    		boolean success = ZKLockCEDU.PreCheck(zookeeper,parent_path_table,check_type_table);
    		if (success) {
				//4. Create
				String node_path_table = ZKLockCEDU.Create(zookeeper,parent_path_table,lock_type_table,full_name);
				try {
					//5. Check
					int sequence_id = Integer.parseInt(node_path_table.substring(parent_path_table.length()+3));
					success = ZKLockCEDU.Check(zookeeper,parent_path_table,sequence_id,check_type_table);
					if (success == false) {
						//5.1 Check Failed
						LogUtil.info(" ********************************** "+method_name+" tablelock: Check fail "+node_path_table);
					} else {
						//6. WaitFor
			        	LogUtil.info(" ********************************** "+method_name+" tablelock: WaitFor "+node_path_table);
			    		wait_success = ZKLockCEDU.WaitFor(zookeeper,parent_path_table,node_path_table,CyrenoConstant.WaitFor_seconds);
			    		LogUtil.info(" ********************************** "+method_name+" tablelock: WaitFor "+wait_success+" "+node_path_table);
			        	if (wait_success == false) {
			        		// 6.1 WaitFor Failed
			        		return false;
			        	}
						
			        	
			        	// get data
			        	Stat stat = new Stat();
			        	// The definition is read back from ZooKeeper under the lock rather than
			        	// from the cached schema, so the edit starts from the latest stored value.
			        	byte[] data_bytes = zookeeper.getData(zkpath_namespace+"/meta_data"+"/"+tableName, false, stat);
			        	JSONObject content = (JSONObject)JSONValue.parse(new String(data_bytes,"UTF-8"));
			        	
			        	// Removing first and then putting lets a null argument clear the key:
			        	// ["10"] replaces any old list, while null leaves none.
			        	if (content.containsKey("region_keys")) {
			    			content.remove("region_keys");
			    		}
			    		if (region_keys!=null) {
			    			content.put("region_keys", region_keys);
			    		}
			        	
			        	//7. Update meta_data
			        	zookeeper.setData(zkpath_namespace+"/meta_data"+"/"+tableName
			        			,ByteToObject.toBytes(content.toJSONString())
			        			,-1);
			        	
				
			        	//11.Put table_data
			        	Put put_table = new Put(ByteToObject.toBytes(tableName));
			        	// Only q is written, so hi, hd and hc in the meta row keep their values.
			        	put_table.addColumn(ByteToObject.toBytes("f"),ByteToObject.toBytes("q"),ByteToObject.toBytes(content.toJSONString()));
			        	table_meta_data.put(put_table);
				
			        	
			        	
			        	
			        	//17. set type
			        	if (lock_type_table.equals("c") || lock_type_table.equals("e")) {
			    			zookeeper.setData(parent_path_table,"c".getBytes("UTF-8"),-1);
			    			zookeeper.setData(zkpath_namespace+"/tablelocks"
				        			,"true".getBytes("UTF-8")
				        			,-1);
			    		} else if (lock_type_table.equals("d")) {
			    			zookeeper.setData(parent_path_table,lock_type_table.getBytes("UTF-8"),-1);
			    			zookeeper.setData(zkpath_namespace+"/tablelocks"
				        			,"true".getBytes("UTF-8")
				        			,-1);
			    		}
			        	
			        	stat = new Stat();
			    		zookeeper.getData(zkpath_namespace+"/tablelocks",false,stat);
			    		repo_version_new = stat.getVersion();
			        			        	
			        	LogUtil.info(" ********************************** "+method_name+" work success ");
			        	
			        	
			        	result = true;
						
					}
    			}catch (Exception e) {
					throw e;
				} finally {
					// 18. Release lock
					ZKLockCEDU.Finish(zookeeper,node_path_table);
					LogUtil.info(" ********************************** "+method_name+" tablelock: finish "+node_path_table);
				}
			} else {
				//4.1 PreCheck Failed
				LogUtil.info(" ********************************** "+method_name+" tablelock: PreCheck fail ");
			}
    	} catch (Exception e) {
			throw e;
		} finally {
			// 18. Release lock
			ZKLockRW.Finish(zookeeper,node_path_meta);
			LogUtil.info(" ********************************** "+method_name+" metalock: finish "+node_path_meta);
		}
    	
    	if (result) {
			ObserverCheck.Wait(zookeeper,namespace,repo_version_new);
		}
    	return result;
    }
    
    
    /**
     * Drops a cached table with its indexes and, for split_month, every month: ZooKeeper nodes,
     * meta rows and HBase tables. Index data goes first, then the months, then the table's own
     * nodes, meta row and data table. Returns false when a lock wait or check fails; throws if the
     * table is not cached.
     */
    public synchronized boolean DDL_DropTable(String namespace,String tableName) throws Exception {
    	String method_name = Thread.currentThread().getStackTrace()[1].getMethodName();
    	String zkpath_namespace = "/cyreno/ns/"+namespace;
    	
    	boolean result = false;
    	
    	int repo_version_new = - 1;
    	
    	if (container.initialized==false) {
    		throw new Exception();
    	}
    	
    	HTable table_meta_data = container.Get_table_meta_data(namespace);
    	HTable table_meta_index = container.Get_table_meta_index(namespace);
    	SchemaRepository repository = container.repositoryMap.get(namespace);
    	CyrenoTableSchema schema_exist;
    	{
			schema_exist = repository.GetTable(tableName);
			if (schema_exist==null) {
				throw new Exception();
			}
		}
    	
		
    	
    	ZKWrapper zookeeper = container.ZK; 
    	
    	String parent_path_meta = zkpath_namespace+"/metalock";
    	String lock_type_meta = "w";
    	
    	
    	
    	String parent_path_table = zkpath_namespace+"/tablelocks"+"/"+tableName;
    	String lock_type_table = "d";String check_type_table = "d";
    	
    	//1. Create metalock & wait
    	String node_path_meta = ZKLockRW.Create(zookeeper,parent_path_meta,lock_type_meta,full_name);
    	try {
    		//2. Wait for Metalock
        	LogUtil.info(" ********************************** "+method_name+" metalock: WaitFor "+node_path_meta);
    		boolean wait_success = ZKLockRW.WaitFor(zookeeper,parent_path_meta,node_path_meta,CyrenoConstant.WaitFor_seconds);
    		LogUtil.info(" ********************************** "+method_name+" metalock: WaitFor "+wait_success+" "+node_path_meta);
        	if (wait_success == false) {
        		// 2.1 Metalock Failed
        		return false;
        	}
        	
			//3. PreCheck
    		boolean success = ZKLockCEDU.PreCheck(zookeeper,parent_path_table,check_type_table);
    		if (success) {
				//4. Create
				String node_path_table = ZKLockCEDU.Create(zookeeper,parent_path_table,lock_type_table,full_name);
				try {
					//5. Check
					int sequence_id = Integer.parseInt(node_path_table.substring(parent_path_table.length()+3));
					success = ZKLockCEDU.Check(zookeeper,parent_path_table,sequence_id,check_type_table);
					if (success == false) {
						//5.1 Check Failed
						LogUtil.info(" ********************************** "+method_name+" tablelock: Check fail "+node_path_table);
					} else {
						//6. WaitFor
			        	LogUtil.info(" ********************************** "+method_name+" tablelock: WaitFor "+node_path_table);
			    		wait_success = ZKLockCEDU.WaitFor(zookeeper,parent_path_table,node_path_table,CyrenoConstant.WaitFor_seconds);
			    		LogUtil.info(" ********************************** "+method_name+" tablelock: WaitFor "+wait_success+" "+node_path_table);
			        	if (wait_success == false) {
			        		// 6.1 WaitFor Failed
			        		return false;
			        	}
						
			        	// delete index
			        	for (CyrenoTableIndex schema_index:schema_exist.Indexes) {
			    			// Indexes come from the cached schema, so an index the cache does not
			    			// list is not touched here; DDL_DropTable_force matches by stored name
			    			// instead.
			    			String indexName = schema_index.Name;
			    			
			    			//1 Del meta_index
			    			zookeeper.delete(zkpath_namespace+"/meta_index"+"/"+tableName+"."+indexName
				        			,-1);
			    			
			    			//2 Del hash_exist
		    				zookeeper.delete(zkpath_namespace+"/hash_exist"+"/"+tableName+"."+indexName
				        			,-1);
		    				
		    				//3 Del hash_tmp
			    			ZKHelper.recursive(zookeeper,zkpath_namespace+"/hash_tmp"+"/"+tableName+"."+indexName);
			    			
			    			//4 Del index_data
			    			Delete delete_index = new Delete(ByteToObject.toBytes(tableName+"."+indexName));
			    			delete_index.addFamily(ByteToObject.toBytes("f"));
			    			table_meta_index.delete(delete_index);
			    			
			    			//5. close Index Table
			        		schema_index.close();
		    				
		    				//6. Drop index table
		    				HBaseAdminUtil.deleteTable(container.admin,TableName.valueOf(namespace,"cyreno_index_"+tableName+"."+indexName));
			    		}
			        	
			        	//del split
			        	if (schema_exist.table_type!=null && schema_exist.table_type.equals("split_month")) {
			        		
			        		// The children of hash_exist/<table> are the month names. For each
			        		// month, its hash_exist node, its hash_tmp and hashlocks subtrees, its
			        		// cyreno_data_<table>_<month> table and its <table>_<month> row in
			        		// cyreno_meta_split are removed. All of this happens before the
			        		// table's own hash_exist subtree is removed.
			        		HTable table_meta_split = container.Get_table_meta_split(namespace);
			        		
			        		
			        		List<String> split_monthList = container.ZK.getChildren(zkpath_namespace+"/hash_exist"+"/"+schema_exist.Name,false);
							Collections.sort(split_monthList);
							for (String split_month:split_monthList) {
			        			zookeeper.delete(zkpath_namespace+"/hash_exist"+"/"+tableName+"/"+split_month, -1);
			        			ZKHelper.recursive(zookeeper,zkpath_namespace+"/hash_tmp"+"/"+tableName+"/"+split_month);
			        			ZKHelper.recursive(zookeeper,zkpath_namespace+"/hashlocks"+"/"+tableName+"/"+split_month);
			        			
			        			String tableNameString = "cyreno_data_"+tableName+"_"+split_month;
			        			TableName tableNameObject = TableName.valueOf(namespace,tableNameString);
			        			HBaseAdminUtil.deleteTable(container.admin,tableNameObject);
			        			
			        			Delete delete_table = new Delete(ByteToObject.toBytes(tableName+"_"+split_month));
				    			delete_table.addFamily(ByteToObject.toBytes("f"));
				    			table_meta_split.delete(delete_table);
							}
			        	}
			        	
			        	
			        	//7. Del meta_data
			        	zookeeper.delete(zkpath_namespace+"/meta_data"+"/"+tableName
			        			,-1);
			        	
			        	//8. Del hash_exist
			        	ZKHelper.recursive(zookeeper,zkpath_namespace+"/hash_exist"+"/"+tableName);
			        	
			        	//9. Del hash_tmp
			        	ZKHelper.recursive(zookeeper,zkpath_namespace+"/hash_tmp"+"/"+tableName);
			        	
			        	//10.Del hashlocks
			        	ZKHelper.recursive(zookeeper,zkpath_namespace+"/hashlocks"+"/"+tableName);
			        	
			        	
			    		
			        	//11.Del table_data
			    		Delete delete_table = new Delete(ByteToObject.toBytes(tableName));
			    		delete_table.addFamily(ByteToObject.toBytes("f"));
			    		table_meta_data.delete(delete_table);
			    		
			        	//13. close Table
			        	schema_exist.close();
			        	
			    		//14.Del data table
			        	HBaseAdminUtil.deleteTable(container.admin,TableName.valueOf(namespace,"cyreno_data_"+tableName));
			        	
			        	
			    		//17. set type
			        	if (lock_type_table.equals("c") || lock_type_table.equals("e")) {
			    			zookeeper.setData(parent_path_table,"c".getBytes("UTF-8"),-1);
			    			zookeeper.setData(zkpath_namespace+"/tablelocks"
				        			,"true".getBytes("UTF-8")
				        			,-1);
			    		} else if (lock_type_table.equals("d")) {
			    			zookeeper.setData(parent_path_table,lock_type_table.getBytes("UTF-8"),-1);
			    			zookeeper.setData(zkpath_namespace+"/tablelocks"
				        			,"true".getBytes("UTF-8")
				        			,-1);
			    		}
			        	
			        	Stat stat = new Stat();
			    		zookeeper.getData(zkpath_namespace+"/tablelocks",false,stat);
			    		repo_version_new = stat.getVersion();
			        	
			        	
			        	LogUtil.info(" ********************************** "+method_name+" work success ");
			        	
			        	
			        	result = true;
						
					}
    			}catch (Exception e) {
					throw e;
				} finally {
					// 18. Release lock
					ZKLockCEDU.Finish(zookeeper,node_path_table);
					LogUtil.info(" ********************************** "+method_name+" tablelock: finish "+node_path_table);
				}
			} else {
				//4.1 PreCheck Failed
				LogUtil.info(" ********************************** "+method_name+" tablelock: PreCheck fail ");
			}
    	} catch (Exception e) {
			throw e;
		} finally {
			// 18. Release lock
			ZKLockRW.Finish(zookeeper,node_path_meta);
			LogUtil.info(" ********************************** "+method_name+" metalock: finish "+node_path_meta);
		}
    	
    	if (result) {
			ObserverCheck.Wait(zookeeper,namespace,repo_version_new);
		}
    	return result;
    }
	
	
	/**
	 * Removes every stored trace of datatable by name. It does not consult the cached schema or
	 * take the per-table lock, so it works even when the cache and the stored state disagree.
	 * Under the metalock it deletes index nodes, rows and tables, stray monthly data tables,
	 * meta_split rows, and the table's own nodes, row and data table, then marks the table lock d.
	 * Items that are absent are simply not matched, so it returns true even if little existed.
	 */
	public synchronized boolean DDL_DropTable_force(String namespace,String datatable) throws Exception {
		String method_name = Thread.currentThread().getStackTrace()[1].getMethodName();
		String zkpath_namespace = "/cyreno/ns/"+namespace;
    	
    	boolean result = false;
    	int repo_version_new = - 1;
    	
    	if (container.initialized==false) {
    		throw new Exception();
    	}

		HTable table_meta_data = container.Get_table_meta_data(namespace);
		HTable table_meta_index = container.Get_table_meta_index(namespace);
		// This handle may be null; the split scan below checks for that and is skipped when there
		// is no meta_split table.
		HTable table_meta_split = container.Get_table_meta_split(namespace);
		
		ZKWrapper zookeeper = container.ZK; 

		String parent_path_meta = zkpath_namespace+"/metalock";
		String lock_type_meta = "w";



		//1. Create metalock & wait
		String node_path_meta = ZKLockRW.Create(zookeeper,parent_path_meta,lock_type_meta,full_name);
		try {
			//2. Wait for Metalock
			LogUtil.info(" ********************************** "+method_name+" metalock: WaitFor "+node_path_meta);
			boolean wait_success = ZKLockRW.WaitFor(zookeeper,parent_path_meta,node_path_meta,CyrenoConstant.WaitFor_seconds);
			LogUtil.info(" ********************************** "+method_name+" metalock: WaitFor "+wait_success+" "+node_path_meta);
			if (wait_success == false) {
				// 2.1 Metalock Failed
				return false;
			}
			
			
			{
				// 1. meta_index 
				List<String> indexList = container.ZK.getChildren(zkpath_namespace+"/meta_index",false);
				for (String indexName:indexList) {
					// The dot in the prefix keeps other tables out: for datatable t, t.idx matches
					// but t2.idx does not.
					if (indexName.startsWith(datatable+".")) {
						LogUtil.info("ZK.delete:"+zkpath_namespace+"/meta_index"+"/"+indexName);
						container.ZK.delete(zkpath_namespace+"/meta_index"+"/"+indexName,-1);
					}
				}
				// 2. hash_exist 
				List<String> hash_existList = container.ZK.getChildren(zkpath_namespace+"/hash_exist",false);
				for (String indexName:hash_existList) {
					if (indexName.startsWith(datatable+".")) {
						LogUtil.info("ZK.delete:"+zkpath_namespace+"/hash_exist"+"/"+indexName);
						container.ZK.delete(zkpath_namespace+"/hash_exist"+"/"+indexName,-1);
					}
				}
				// 3. hash_tmp 
				List<String> hash_tmpList = container.ZK.getChildren(zkpath_namespace+"/hash_tmp",false);
				for (String indexName:hash_tmpList) {
					if (indexName.startsWith(datatable+".")) {
						LogUtil.info("ZK.delete:"+zkpath_namespace+"/hash_tmp"+"/"+indexName);
						ZKHelper.recursive(container.ZK,zkpath_namespace+"/hash_tmp"+"/"+indexName);
					}
				}
				
			}
		
			// cyreno_meta_data and cyreno_meta_index are read in full. Each row's hi and hd must
			// be present as decimal text for Long.parseLong, otherwise the scan throws and the
			// metalock is released by the finally.
			List<String> tableNameList = new ArrayList<String>();
			List<String> tableContentList = new ArrayList<String>();
			List<HashObject> tableHashList = new ArrayList<HashObject>();
			{
				Scan scan = new Scan();
				scan.addColumn(ByteToObject.toBytes("f"),ByteToObject.toBytes("q"));
				scan.addColumn(ByteToObject.toBytes("f"),ByteToObject.toBytes("hi"));
				scan.addColumn(ByteToObject.toBytes("f"),ByteToObject.toBytes("hd"));
				scan.addColumn(ByteToObject.toBytes("f"),ByteToObject.toBytes("hc"));
				ResultScanner scanner = table_meta_data.getScanner(scan);
				while (true) {
					Result res = scanner.next();
					if (res==null) {
						break;
					} else {
						String row = ByteToObject.toString(res.getRow());
						String q = ByteToObject.toString(res.getValue(ByteToObject.toBytes("f"),ByteToObject.toBytes("q")));
						
						HashObject hashObject = new HashObject();
						hashObject.insert_count = Long.parseLong(ByteToObject.toString(res.getValue(ByteToObject.toBytes("f"),ByteToObject.toBytes("hi"))));
						hashObject.delete_count = Long.parseLong(ByteToObject.toString(res.getValue(ByteToObject.toBytes("f"),ByteToObject.toBytes("hd"))));
						hashObject.hash_code = res.getValue(ByteToObject.toBytes("f"),ByteToObject.toBytes("hc"));
						
						tableNameList.add(row);
						tableContentList.add(q);
						tableHashList.add(hashObject);
					}
				}
				scanner.close();
			}
			
			// read split tables from meta_split
			List<String> splitNameList = new ArrayList<String>();
			List<HashObject> splitHashList = new ArrayList<HashObject>();
			// cyreno_meta_split rows are read only for their keys, which the month sweep below
			// matches.
			if (table_meta_split!=null) {
				Scan scan = new Scan();
				scan.addColumn(ByteToObject.toBytes("f"),ByteToObject.toBytes("hi"));
				scan.addColumn(ByteToObject.toBytes("f"),ByteToObject.toBytes("hd"));
				scan.addColumn(ByteToObject.toBytes("f"),ByteToObject.toBytes("hc"));
				ResultScanner scanner = table_meta_split.getScanner(scan);
				while (true) {
					Result res = scanner.next();
					if (res==null) {
						break;
					} else {
						String row = ByteToObject.toString(res.getRow());
						
						HashObject hashObject = new HashObject();
						hashObject.insert_count = Long.parseLong(ByteToObject.toString(res.getValue(ByteToObject.toBytes("f"),ByteToObject.toBytes("hi"))));
						hashObject.delete_count = Long.parseLong(ByteToObject.toString(res.getValue(ByteToObject.toBytes("f"),ByteToObject.toBytes("hd"))));
						hashObject.hash_code = res.getValue(ByteToObject.toBytes("f"),ByteToObject.toBytes("hc"));
						
						splitNameList.add(row);
						splitHashList.add(hashObject);
					}
				}
				scanner.close();
			}
			
			List<String> indexNameList = new ArrayList<String>();
			List<String> indexContentList = new ArrayList<String>();
			List<HashObject> indexHashList = new ArrayList<HashObject>();
			{
				Scan scan = new Scan();
				scan.addColumn(ByteToObject.toBytes("f"),ByteToObject.toBytes("q"));
				scan.addColumn(ByteToObject.toBytes("f"),ByteToObject.toBytes("hi"));
				scan.addColumn(ByteToObject.toBytes("f"),ByteToObject.toBytes("hd"));
				scan.addColumn(ByteToObject.toBytes("f"),ByteToObject.toBytes("hc"));
				ResultScanner scanner = table_meta_index.getScanner(scan);
				while (true) {
					Result res = scanner.next();
					if (res==null) {
						break;
					} else {
						String row = ByteToObject.toString(res.getRow());
						String q = ByteToObject.toString(res.getValue(ByteToObject.toBytes("f"),ByteToObject.toBytes("q")));
						
						HashObject hashObject = new HashObject();
						hashObject.insert_count = Long.parseLong(ByteToObject.toString(res.getValue(ByteToObject.toBytes("f"),ByteToObject.toBytes("hi"))));
						hashObject.delete_count = Long.parseLong(ByteToObject.toString(res.getValue(ByteToObject.toBytes("f"),ByteToObject.toBytes("hd"))));
						hashObject.hash_code = res.getValue(ByteToObject.toBytes("f"),ByteToObject.toBytes("hc"));
						
						indexNameList.add(row);
						indexContentList.add(q);
						indexHashList.add(hashObject);
					}
				}
				scanner.close();
			
				// Only rows whose key begins with datatable and a dot are deleted; other tables'
				// index rows stay.
				for (String indexName:indexNameList) {
					if (indexName.startsWith(datatable+".")) {
						LogUtil.info("delete from table_meta_index :"+indexName);
						Delete delete_index = new Delete(ByteToObject.toBytes(indexName));
						delete_index.addFamily(ByteToObject.toBytes("f"));
						table_meta_index.delete(delete_index);
					}
				}
			
				
				// read all table
				TableName[] tableNameArray = container.admin.listTableNamesByNamespace(namespace);
				
				
				
				// One listing of the namespace's tables feeds the three sweeps: index tables here,
				// then monthly data tables, then the base data table.
				for (TableName tableName:tableNameArray) {
					// HBase returns "namespace:table". Skipping namespace.length()+1 drops the
					// namespace and the colon, so "ns:cyreno_data_t" becomes "cyreno_data_t".
					String tableNameString = tableName.getNameAsString().substring(namespace.length()+1);
					if (tableNameString.startsWith("cyreno_index_"+datatable+".")) {
						LogUtil.info("delete index table :"+tableNameString);
						HBaseAdminUtil.deleteTable(container.admin,tableName);
					} 
				}
				
				
				for (TableName tableName:tableNameArray) {
					
					String tableNameString = tableName.getNameAsString().substring(namespace.length()+1);
					// A split data table is "cyreno_data_" + datatable + "_" + six month digits.
					// The length check accepts exactly seven extra characters: for datatable "t",
					// "cyreno_data_t_202301" is 14 + 7 = 21 characters. This stops a table named
					// e.g. "t_abc" from being swept up by the prefix test.
					if (tableNameString.startsWith("cyreno_data_"+datatable+"_") && tableNameString.length()==("cyreno_data_"+datatable).length()+7) {
						// check exist in repository, which keys tables by the name without the prefix
						CyrenoTableSchema schemaInner = container.repositoryMap.get(namespace).GetTable(tableNameString.substring("cyreno_data_".length()));
						// The lookup keeps a registered table whose name only looks like
						// datatable_<six characters> from being dropped; only unregistered matches
						// are deleted.
						if (schemaInner==null) {
							LogUtil.info("delete split table :"+tableNameString);
							HBaseAdminUtil.deleteTable(container.admin,tableName);
						}
						
					}
				}
				
				
				for (String sName:splitNameList) {
					// Rows in cyreno_meta_split are keyed as datatable + "_" + yyyyMM, which is
					// the same seven-character rule used for the HBase table names above.
					if (sName.startsWith(datatable+"_") && sName.length()==datatable.length()+7) {
						LogUtil.info("delete from table_meta_split :"+sName);
						Delete delete_table = new Delete(ByteToObject.toBytes(sName));
						delete_table.addFamily(ByteToObject.toBytes("f"));
						// table_meta_split is non-null here, because splitNameList is filled only
						// when that table was scanned.
						table_meta_split.delete(delete_table);
					}
				}
				
			
			
				{
					
					
					{
						
						// 1. meta_data 
						List<String> indexList = container.ZK.getChildren(zkpath_namespace+"/meta_data",false);
						// The table's own nodes are matched by exact name, so index nodes such as
						// t.idx are not hit again. hash_exist, hash_tmp and hashlocks are removed
						// with their children, which include any month nodes.
						for (String indexName:indexList) {
							if (indexName.equals(datatable)) {
								LogUtil.info("ZK.delete:"+zkpath_namespace+"/meta_data"+"/"+indexName);
								container.ZK.delete(zkpath_namespace+"/meta_data"+"/"+indexName,-1);
							}
						}
					}
					
					
					{
						
						// 2. hash_exist 
						List<String> indexList = container.ZK.getChildren(zkpath_namespace+"/hash_exist",false);
						for (String indexName:indexList) {
							if (indexName.equals(datatable)) {
								LogUtil.info("ZK.delete:"+zkpath_namespace+"/hash_exist"+"/"+indexName);
								ZKHelper.recursive(container.ZK,zkpath_namespace+"/hash_exist"+"/"+indexName);
							}
						}
					}
					
					{
						// 3. hash_tmp 
						List<String> indexList = container.ZK.getChildren(zkpath_namespace+"/hash_tmp",false);
						for (String indexName:indexList) {
							if (indexName.equals(datatable)) {
								LogUtil.info("ZK.delete:"+zkpath_namespace+"/hash_tmp"+"/"+indexName);
								ZKHelper.recursive(container.ZK,zkpath_namespace+"/hash_tmp"+"/"+indexName);
							}
						}
						
					}
					
					
					
					{
						// 4. hashlocks 
						List<String> indexList = container.ZK.getChildren(zkpath_namespace+"/hashlocks",false);
						for (String indexName:indexList) {
							if (indexName.equals(datatable)) {
								LogUtil.info("ZK.delete:"+zkpath_namespace+"/hashlocks"+"/"+indexName);
								ZKHelper.recursive(container.ZK,zkpath_namespace+"/hashlocks"+"/"+indexName);
							}
						}
					}
					
					// Only the row keyed exactly datatable is removed from cyreno_meta_data.
					for (String tableName:tableNameList) {
						
						// Del meta_data row
						if (tableName.equals(datatable)) {
							LogUtil.info("delete from table_meta_data :"+tableName);
			    			Delete delete_table = new Delete(ByteToObject.toBytes(tableName));
				    		delete_table.addFamily(ByteToObject.toBytes("f"));
				    		table_meta_data.delete(delete_table);
						}
						
					}
					
					
					for (TableName tableName:tableNameArray) {
						
						
						String tableNameString = tableName.getNameAsString().substring(namespace.length()+1);
						if (tableNameString.equals("cyreno_data_"+datatable)) {
							LogUtil.info("delete table :"+tableNameString);
			        		HBaseAdminUtil.deleteTable(container.admin,tableName);
						}
					}
					
					String lock_type_table = "d";
					// set lock
					{
						// The table lock node is set to d only if it exists. The tablelocks parent
						// is written unconditionally, so its version always advances before
						// ObserverCheck.Wait.
						List<String> indexList = container.ZK.getChildren(zkpath_namespace+"/tablelocks",false);
						for (String indexName:indexList) {
							if (indexName.equals(datatable)) {
								LogUtil.info("ZK.setData:"+zkpath_namespace+"/tablelocks"+"/"+indexName);
								container.ZK.setData(zkpath_namespace+"/tablelocks"+"/"+indexName,lock_type_table.getBytes("UTF-8"),-1);
							}
						}
					}
					
					
					
					container.ZK.setData(zkpath_namespace+"/tablelocks"
							,"true".getBytes("UTF-8")
							,-1);
					
					Stat stat = new Stat();
					zookeeper.getData(zkpath_namespace+"/tablelocks",false,stat);
					repo_version_new = stat.getVersion();
					
					result = true;
					
					
				}
			}
			
			
		} catch (Exception e) {
			throw e;
		} finally {
			// 18. Release lock
			ZKLockRW.Finish(zookeeper,node_path_meta);
			LogUtil.info(" ********************************** "+method_name+" metalock: finish "+node_path_meta);
		}
		
		if (result) {
			ObserverCheck.Wait(zookeeper,namespace,repo_version_new);
		}
		
		return result;

	}
    
    
    /**
     * Adds indexes to a cached, non-split table. Every name is checked against the cache before
     * locking, and one existing name aborts the whole call. Under the locks it first creates each
     * index's meta_index node and HBase table and parses its schema. It then computes one
     * HashObject for all new indexes together and stores it in each index's meta row and
     * hash_exist node.
     */
    public synchronized boolean DDL_AddIndex(String namespace,String tableName,JSONArray index_schemaArray) throws Exception {
    	String method_name = Thread.currentThread().getStackTrace()[1].getMethodName();
    	String zkpath_namespace = "/cyreno/ns/"+namespace;
    	
    	boolean result = false;
    	int repo_version_new = - 1;
    	
    	if (container.initialized==false) {
    		throw new Exception();
    	}
    	
    	HTable table_meta_index = container.Get_table_meta_index(namespace);
    	SchemaRepository repository = container.repositoryMap.get(namespace);
		
    	CyrenoTableSchema schema_exist;
    	{
			schema_exist = repository.GetTable(tableName);
			if (schema_exist==null) {
				throw new Exception();
			}
			
			// split_month tables reject indexes both here and at creation in DDL_AddTable.
			if (schema_exist.table_type!=null && schema_exist.table_type.equals("split_month")) {
				throw new Exception("split_month can't add index");
			}
			
		}
    	for (int index_index=0;index_index<index_schemaArray.size();index_index++) {
    		JSONObject index_schema = (JSONObject)index_schemaArray.get(index_index);
    		String indexName = (String)index_schema.get("Name");
    		CyrenoTableIndex schema_index_exist = repository.GetIndex(tableName, indexName);
	    	if (schema_index_exist!=null) {
				throw new Exception();
			}
    	}

    	
    	ZKWrapper zookeeper = container.ZK; 
    	
    	String parent_path_meta = zkpath_namespace+"/metalock";
    	String lock_type_meta = "w";
    	
    	
    	
    	String parent_path_table = zkpath_namespace+"/tablelocks"+"/"+tableName;
    	String lock_type_table = "e";String check_type_table = "d";

    	//1. Create metalock & wait
    	String node_path_meta = ZKLockRW.Create(zookeeper,parent_path_meta,lock_type_meta,full_name);
    	try {
    		//2. Wait for Metalock
        	LogUtil.info(" ********************************** "+method_name+" metalock: WaitFor "+node_path_meta);
    		boolean wait_success = ZKLockRW.WaitFor(zookeeper,parent_path_meta,node_path_meta,CyrenoConstant.WaitFor_seconds);
    		LogUtil.info(" ********************************** "+method_name+" metalock: WaitFor "+wait_success+" "+node_path_meta);
        	if (wait_success == false) {
        		// 2.1 Metalock Failed
        		return false;
        	}
        	
			//3. PreCheck
    		boolean success = ZKLockCEDU.PreCheck(zookeeper,parent_path_table,check_type_table);
    		if (success) {
				//4. Create
				String node_path_table = ZKLockCEDU.Create(zookeeper,parent_path_table,lock_type_table,full_name);
				try {
					//5. Check
					int sequence_id = Integer.parseInt(node_path_table.substring(parent_path_table.length()+3));
					success = ZKLockCEDU.Check(zookeeper,parent_path_table,sequence_id,check_type_table);
					if (success == false) {
						//5.1 Check Failed
						LogUtil.info(" ********************************** "+method_name+" tablelock: Check fail "+node_path_table);
					} else {
						//6. WaitFor
			        	LogUtil.info(" ********************************** "+method_name+" tablelock: WaitFor "+node_path_table);
			    		wait_success = ZKLockCEDU.WaitFor(zookeeper,parent_path_table,node_path_table,CyrenoConstant.WaitFor_seconds);
			    		LogUtil.info(" ********************************** "+method_name+" tablelock: WaitFor "+wait_success+" "+node_path_table);
			        	if (wait_success == false) {
			        		// 6.1 WaitFor Failed
			        		return false;
			        	}
			        	
			        	List<CyrenoTableIndex> schema_indexList = new ArrayList<CyrenoTableIndex>();
			        	for (int index_index=0;index_index<index_schemaArray.size();index_index++) {
				        	JSONObject index_schema = (JSONObject)index_schemaArray.get(index_index);
				        	String indexName = (String)index_schema.get("Name");
				        	JSONArray indexColumns = (JSONArray)index_schema.get("Columns");
				        	
				        	//2. Create meta_index
			    			zookeeper.create(zkpath_namespace+"/meta_index"+"/"+tableName+"."+indexName
				        			,indexColumns.toJSONString().getBytes("UTF-8")
				        			,ZooDefs.Ids.OPEN_ACL_UNSAFE,CreateMode.PERSISTENT);
			    			
			    			//3. Create index table
				    		HBaseAdminUtil.createTable(container.admin,TableName.valueOf(namespace,"cyreno_index_"+tableName+"."+indexName),CyrenoConstant.familyNames,null);
		    				
		    				//4. ParseIndexSchema
					        CyrenoTableIndex schema_index = SchemaParser.ParseIndexSchema(namespace,tableName,schema_exist,index_schema);
			    			schema_indexList.add(schema_index);
			        	}
			        	
			        	
			        	
			        	// 5. ComputeHash
			        	HashObject hashObject = CyrenoHashUtil.ComputeHash_Table_AddIndex(container,schema_exist,true,schema_indexList);
			        	
						
			        	// ComputeHash_Table_AddIndex received the table schema, the flag true and
			        	// all new index schemas at once. Its single result becomes the starting
			        	// hash of every new index, so two indexes added together get identical hi,
			        	// hd and hc.
			        	for (int index_index=0;index_index<index_schemaArray.size();index_index++) {
				        	JSONObject index_schema = (JSONObject)index_schemaArray.get(index_index);
				        	String indexName = (String)index_schema.get("Name");
				        	JSONArray indexColumns = (JSONArray)index_schema.get("Columns");
				        	
				        	//6. Put index_data
				        	Put put_index = new Put(ByteToObject.toBytes(tableName+"."+indexName));
				        	put_index.addColumn(ByteToObject.toBytes("f"),ByteToObject.toBytes("q")
				        			,ByteToObject.toBytes(indexColumns.toJSONString()));
				        	put_index.addColumn(ByteToObject.toBytes("f"),ByteToObject.toBytes("hi")
			        			,ByteToObject.toBytes(FormatStaticUtil.toString(hashObject.insert_count)));
			    			put_index.addColumn(ByteToObject.toBytes("f"),ByteToObject.toBytes("hd")
			        			,ByteToObject.toBytes(FormatStaticUtil.toString(hashObject.delete_count)));
			    			put_index.addColumn(ByteToObject.toBytes("f"),ByteToObject.toBytes("hc")
			        			,hashObject.hash_code);
				        	table_meta_index.put(put_index);
				    					    			
			    			//7. Create hash_exist
				        	byte[] hash = hashObject.toBytes();
				    		
			    			zookeeper.create(zkpath_namespace+"/hash_exist"+"/"+tableName+"."+indexName
				        			,hash
				        			,ZooDefs.Ids.OPEN_ACL_UNSAFE,CreateMode.PERSISTENT);
			    			
			    			//8. Create hash_tmp
				    		zookeeper.create(zkpath_namespace+"/hash_tmp"+"/"+tableName+"."+indexName
					        			,"true".getBytes("UTF-8")
					        			,ZooDefs.Ids.OPEN_ACL_UNSAFE,CreateMode.PERSISTENT);
			    		}
			        	
			        	
			        	//17. set type
			        	if (lock_type_table.equals("c") || lock_type_table.equals("e")) {
			    			zookeeper.setData(parent_path_table,"c".getBytes("UTF-8"),-1);
			    			zookeeper.setData(zkpath_namespace+"/tablelocks"
				        			,"true".getBytes("UTF-8")
				        			,-1);
			    		} else if (lock_type_table.equals("d")) {
			    			zookeeper.setData(parent_path_table,lock_type_table.getBytes("UTF-8"),-1);
			    			zookeeper.setData(zkpath_namespace+"/tablelocks"
				        			,"true".getBytes("UTF-8")
				        			,-1);
			    		}
			        	
			    		Stat stat = new Stat();
			    		zookeeper.getData(zkpath_namespace+"/tablelocks",false,stat);
			    		repo_version_new = stat.getVersion();
			        	
			        	LogUtil.info(" ********************************** "+method_name+" work success ");
			        	
			        	
			        	result = true;
						
					}
    			}catch (Exception e) {
					throw e;
				} finally {
					// 18. Release lock
					ZKLockCEDU.Finish(zookeeper,node_path_table);
					LogUtil.info(" ********************************** "+method_name+" tablelock: finish "+node_path_table);
				}
			} else {
				//4.1 PreCheck Failed
				LogUtil.info(" ********************************** "+method_name+" tablelock: PreCheck fail ");
			}
    	} catch (Exception e) {
			throw e;
		} finally {
			// 18. Release lock
			ZKLockRW.Finish(zookeeper,node_path_meta);
			LogUtil.info(" ********************************** "+method_name+" metalock: finish "+node_path_meta);
		}
    	
    	if (result) {
			ObserverCheck.Wait(zookeeper,namespace,repo_version_new);
		}
    	
    	return result;
    }
    
    /**
     * Drops named indexes of a cached table. All names must exist in the cache, and this is
     * checked before any lock, so one unknown name throws and nothing is removed. Each index loses
     * its meta_index and hash_exist nodes, its hash_tmp subtree, its meta row and its table.
     */
    public synchronized boolean DDL_DropIndex(String namespace,String tableName,JSONArray indexNameArray) throws Exception {
    	String method_name = Thread.currentThread().getStackTrace()[1].getMethodName();
    	String zkpath_namespace = "/cyreno/ns/"+namespace;
    	
    	boolean result = false;
    	int repo_version_new = - 1;
    	
    	if (container.initialized==false) {
    		throw new Exception();
    	}
    	
    	HTable table_meta_index = container.Get_table_meta_index(namespace);
    	SchemaRepository repository = container.repositoryMap.get(namespace);
		
    	CyrenoTableSchema schema_exist;
    	{
			schema_exist = repository.GetTable(tableName);
			if (schema_exist==null) {
				throw new Exception();
			}
			
		}
    	for (int index_index=0;index_index<indexNameArray.size();index_index++) {
    		String indexName = (String)indexNameArray.get(index_index);
    		CyrenoTableIndex schema_index_exist = repository.GetIndex(tableName, indexName);
	    	if (schema_index_exist==null) {
				throw new Exception();
			}
    	}

    	
    	ZKWrapper zookeeper = container.ZK; 
    	
    	String parent_path_meta = zkpath_namespace+"/metalock";
    	String lock_type_meta = "w";
    	
    	
    	
    	String parent_path_table = zkpath_namespace+"/tablelocks"+"/"+tableName;
    	String lock_type_table = "e";String check_type_table = "d";

    	//1. Create metalock & wait
    	String node_path_meta = ZKLockRW.Create(zookeeper,parent_path_meta,lock_type_meta,full_name);
    	try {
    		//2. Wait for Metalock
        	LogUtil.info(" ********************************** "+method_name+" metalock: WaitFor "+node_path_meta);
    		boolean wait_success = ZKLockRW.WaitFor(zookeeper,parent_path_meta,node_path_meta,CyrenoConstant.WaitFor_seconds);
    		LogUtil.info(" ********************************** "+method_name+" metalock: WaitFor "+wait_success+" "+node_path_meta);
        	if (wait_success == false) {
        		// 2.1 Metalock Failed
        		return false;
        	}
        	
			//3. PreCheck
    		boolean success = ZKLockCEDU.PreCheck(zookeeper,parent_path_table,check_type_table);
    		if (success) {
				//4. Create
				String node_path_table = ZKLockCEDU.Create(zookeeper,parent_path_table,lock_type_table,full_name);
				try {
					//5. Check
					int sequence_id = Integer.parseInt(node_path_table.substring(parent_path_table.length()+3));
					success = ZKLockCEDU.Check(zookeeper,parent_path_table,sequence_id,check_type_table);
					if (success == false) {
						//5.1 Check Failed
						LogUtil.info(" ********************************** "+method_name+" tablelock: Check fail "+node_path_table);
					} else {
						//6. WaitFor
			        	LogUtil.info(" ********************************** "+method_name+" tablelock: WaitFor "+node_path_table);
			    		wait_success = ZKLockCEDU.WaitFor(zookeeper,parent_path_table,node_path_table,CyrenoConstant.WaitFor_seconds);
			    		LogUtil.info(" ********************************** "+method_name+" tablelock: WaitFor "+wait_success+" "+node_path_table);
			        	if (wait_success == false) {
			        		// 6.1 WaitFor Failed
			        		return false;
			        	}
			        	
			        	
			        	for (int index_index=0;index_index<indexNameArray.size();index_index++) {
			        		String indexName = (String)indexNameArray.get(index_index);
			        		// The index schema is fetched again under the lock and closed before
			        		// its HBase table is deleted.
			        		CyrenoTableIndex schema_index_exist = repository.GetIndex(tableName, indexName);
			        		
			        		//del meta_index
	    					zookeeper.delete(zkpath_namespace+"/meta_index"+"/"+tableName+"."+indexName
		        			,-1);
			    			
	    					
			    			//del hash_exist
		    				zookeeper.delete(zkpath_namespace+"/hash_exist"+"/"+tableName+"."+indexName
				        			,-1);
		    				
		    				//del hash_tmp
	    					ZKHelper.recursive(zookeeper,zkpath_namespace+"/hash_tmp"+"/"+tableName+"."+indexName);
		    				
		    				
		    				//del index_data
		    				Delete delete_index = new Delete(ByteToObject.toBytes(tableName+"."+indexName));
			    			delete_index.addFamily(ByteToObject.toBytes("f"));
			    			table_meta_index.delete(delete_index);
			    			
			    			//close Index
			    			schema_index_exist.close();
			    			
			    			//drop index table
				    		HBaseAdminUtil.deleteTable(container.admin,TableName.valueOf(namespace,"cyreno_index_"+tableName+"."+indexName));
			        	}
			        	
			        	
			        	//17. set type
			        	if (lock_type_table.equals("c") || lock_type_table.equals("e")) {
			    			zookeeper.setData(parent_path_table,"c".getBytes("UTF-8"),-1);
			    			zookeeper.setData(zkpath_namespace+"/tablelocks"
				        			,"true".getBytes("UTF-8")
				        			,-1);
			    		} else if (lock_type_table.equals("d")) {
			    			zookeeper.setData(parent_path_table,lock_type_table.getBytes("UTF-8"),-1);
			    			zookeeper.setData(zkpath_namespace+"/tablelocks"
				        			,"true".getBytes("UTF-8")
				        			,-1);
			    		}
			        	
			    		Stat stat = new Stat();
			    		zookeeper.getData(zkpath_namespace+"/tablelocks",false,stat);
			    		repo_version_new = stat.getVersion();
			        	
			        	LogUtil.info(" ********************************** "+method_name+" work success ");
			        	
			        	
			        	result = true;
						
					}
    			}catch (Exception e) {
					throw e;
				} finally {
					// 18. Release lock
					ZKLockCEDU.Finish(zookeeper,node_path_table);
					LogUtil.info(" ********************************** "+method_name+" tablelock: finish "+node_path_table);
				}
			} else {
				//4.1 PreCheck Failed
				LogUtil.info(" ********************************** "+method_name+" tablelock: PreCheck fail ");
			}
    	} catch (Exception e) {
			throw e;
		} finally {
			// 18. Release lock
			ZKLockRW.Finish(zookeeper,node_path_meta);
			LogUtil.info(" ********************************** "+method_name+" metalock: finish "+node_path_meta);
		}
    	
    	if (result) {
			ObserverCheck.Wait(zookeeper,namespace,repo_version_new);
		}
    	
    	return result;
    }
    
    
    
    /**
     * Recomputes the table's hash and writes it to its hash_exist node and to the hi, hd and hc
     * columns of its meta row. Only the table lock (e, checked d) is taken, not the metalock. The
     * tablelocks parent is not written, so no ObserverCheck.Wait follows. Returns false when the
     * lock cannot be had.
     */
    public synchronized boolean DDL_RefreshHash_table(String namespace,String tableName) throws Exception {
    	String method_name = Thread.currentThread().getStackTrace()[1].getMethodName();
    	String zkpath_namespace = "/cyreno/ns/"+namespace;
    	
    	boolean result = false;
    	
    	if (container.initialized==false) {
    		throw new Exception();
    	}
    	
    	HTable table_meta_data = container.Get_table_meta_data(namespace);
		SchemaRepository repository = container.repositoryMap.get(namespace);
		
    	CyrenoTableSchema schema_exist;
    	{
			schema_exist = repository.GetTable(tableName);
			if (schema_exist==null) {
				throw new Exception();
			}
			
		}
		
    	
    	ZKWrapper zookeeper = container.ZK; 
    	
    	String parent_path_table = zkpath_namespace+"/tablelocks"+"/"+tableName;
    	String lock_type_table = "e";String check_type_table = "d";

    	//3. PreCheck
		boolean success = ZKLockCEDU.PreCheck(zookeeper,parent_path_table,check_type_table);
		if (success) {
			//4. Create
			String node_path_table = ZKLockCEDU.Create(zookeeper,parent_path_table,lock_type_table,full_name);
			try {
				//5. Check
				int sequence_id = Integer.parseInt(node_path_table.substring(parent_path_table.length()+3));
				success = ZKLockCEDU.Check(zookeeper,parent_path_table,sequence_id,check_type_table);
				if (success == false) {
					//5.1 Check Failed
					LogUtil.info(" ********************************** "+method_name+" tablelock: Check fail "+node_path_table);
				} else {
					//6. WaitFor
		        	LogUtil.info(" ********************************** "+method_name+" tablelock: WaitFor "+node_path_table);
		    		boolean wait_success = ZKLockCEDU.WaitFor(zookeeper,parent_path_table,node_path_table,CyrenoConstant.WaitFor_seconds);
		    		LogUtil.info(" ********************************** "+method_name+" tablelock: WaitFor "+wait_success+" "+node_path_table);
		        	if (wait_success == false) {
		        		// 6.1 WaitFor Failed
		        		return false;
		        	}
		        	
		        	
		        	// Called with flag false and an empty index list, unlike the index-adding
		        	// paths, which pass true and the new indexes.
		        	List<CyrenoTableIndex> schema_indexList = new ArrayList<CyrenoTableIndex>();
		        	//5. ComputeHash
		        	HashObject hashObject = CyrenoHashUtil.ComputeHash_Table_AddIndex(container,schema_exist,false,schema_indexList);
		        		
					
		        	//6. Update hash_exist
		        	byte[] hash = hashObject.toBytes();
		    		zookeeper.setData(zkpath_namespace+"/hash_exist"+"/"+tableName
		        			,hash
		        			,-1);
					
		        	
		        	//2. Put table_data
		        	Put put_table = new Put(ByteToObject.toBytes(tableName));
		        	put_table.addColumn(ByteToObject.toBytes("f"),ByteToObject.toBytes("hi")
        			,ByteToObject.toBytes(FormatStaticUtil.toString(hashObject.insert_count)));
	    			put_table.addColumn(ByteToObject.toBytes("f"),ByteToObject.toBytes("hd")
        			,ByteToObject.toBytes(FormatStaticUtil.toString(hashObject.delete_count)));
	    			put_table.addColumn(ByteToObject.toBytes("f"),ByteToObject.toBytes("hc")
        			,hashObject.hash_code);
		        	table_meta_data.put(put_table);
				   	
		        	
		        	
		        	result = true;
		        	
					
				}
			}catch (Exception e) {
				throw e;
			} finally {
				// 18. Release lock
				ZKLockCEDU.Finish(zookeeper,node_path_table);
				LogUtil.info(" ********************************** "+method_name+" tablelock: finish "+node_path_table);
			}
		} else {
			//4.1 PreCheck Failed
			LogUtil.info(" ********************************** "+method_name+" tablelock: PreCheck fail ");
		}
    	
    	return result;
    }
    
    /**
     * Recomputes one index's hash from the HBase connection with the table and index schemas, then
     * stores it in the index's meta row and hash_exist node. Both table and index must be cached.
     * Only the table lock is held, and no ObserverCheck.Wait follows.
     */
    public synchronized boolean DDL_RefreshHash_index(String namespace,String tableName,String indexName) throws Exception {
    	String method_name = Thread.currentThread().getStackTrace()[1].getMethodName();
    	String zkpath_namespace = "/cyreno/ns/"+namespace;
    	
    	boolean result = false;
    	
    	if (container.initialized==false) {
    		throw new Exception();
    	}
    	
    	HTable table_meta_index = container.Get_table_meta_index(namespace);
    	SchemaRepository repository = container.repositoryMap.get(namespace);
		
    	CyrenoTableSchema schema_exist;
    	{
			schema_exist = repository.GetTable(tableName);
			if (schema_exist==null) {
				throw new Exception();
			}
			
		}
    	
    	CyrenoTableIndex schema_index_exist = repository.GetIndex(tableName, indexName);
    	if (schema_index_exist==null) {
			throw new Exception();
		}
		
    	
    	ZKWrapper zookeeper = container.ZK; 
    	
    	String parent_path_table = zkpath_namespace+"/tablelocks"+"/"+tableName;
    	String lock_type_table = "e";String check_type_table = "d";

    	//3. PreCheck
		boolean success = ZKLockCEDU.PreCheck(zookeeper,parent_path_table,check_type_table);
		if (success) {
			//4. Create
			String node_path_table = ZKLockCEDU.Create(zookeeper,parent_path_table,lock_type_table,full_name);
			try {
				//5. Check
				int sequence_id = Integer.parseInt(node_path_table.substring(parent_path_table.length()+3));
				success = ZKLockCEDU.Check(zookeeper,parent_path_table,sequence_id,check_type_table);
				if (success == false) {
					//5.1 Check Failed
					LogUtil.info(" ********************************** "+method_name+" tablelock: Check fail "+node_path_table);
				} else {
					//6. WaitFor
		        	LogUtil.info(" ********************************** "+method_name+" tablelock: WaitFor "+node_path_table);
		    		boolean wait_success = ZKLockCEDU.WaitFor(zookeeper,parent_path_table,node_path_table,CyrenoConstant.WaitFor_seconds);
		    		LogUtil.info(" ********************************** "+method_name+" tablelock: WaitFor "+wait_success+" "+node_path_table);
		        	if (wait_success == false) {
		        		// 6.1 WaitFor Failed
		        		return false;
		        	}
		        	
		        	
		        	
		        	//1. ComputeHash
		        	HashObject hashObject = CyrenoHashUtil.ComputeHash_Index(container.connection,schema_exist,schema_index_exist);
		        	
		        	
					
		        	//2. Put index_data
		        	Put put_index = new Put(ByteToObject.toBytes(tableName+"."+indexName));
		        	put_index.addColumn(ByteToObject.toBytes("f"),ByteToObject.toBytes("hi")
        			,ByteToObject.toBytes(FormatStaticUtil.toString(hashObject.insert_count)));
	    			put_index.addColumn(ByteToObject.toBytes("f"),ByteToObject.toBytes("hd")
        			,ByteToObject.toBytes(FormatStaticUtil.toString(hashObject.delete_count)));
	    			put_index.addColumn(ByteToObject.toBytes("f"),ByteToObject.toBytes("hc")
        			,hashObject.hash_code);
		        	table_meta_index.put(put_index);
		    					    			
	    			//4. set hash_exist
		        	byte[] hash = hashObject.toBytes();
		    		
	    			zookeeper.setData(zkpath_namespace+"/hash_exist"+"/"+tableName+"."+indexName
		        			,hash
		        			,-1);
		    		
		        	
		        	result = true;
		        	
					
				}
			}catch (Exception e) {
				throw e;
			} finally {
				// 18. Release lock
				ZKLockCEDU.Finish(zookeeper,node_path_table);
				LogUtil.info(" ********************************** "+method_name+" tablelock: finish "+node_path_table);
			}
		} else {
			//4.1 PreCheck Failed
			LogUtil.info(" ********************************** "+method_name+" tablelock: PreCheck fail ");
		}
    	
    	return result;
    }
    
    
    /**
     * Compares each index's live count with the table's; both are insert_count minus delete_count
     * from their hash_exist nodes. A table with 500 inserted and 20 deleted gives 480; index a at
     * 480 and index b at 470 make Result failure. The return value is true whenever the check ran,
     * so callers read Result for the outcome; false means the table lock was not obtained.
     */
    public synchronized boolean DDL_IndexCheck(String namespace,String tableName,JSONObject returnJSON) throws Exception {
    	String method_name = Thread.currentThread().getStackTrace()[1].getMethodName();
    	String zkpath_namespace = "/cyreno/ns/"+namespace;
    	
    	boolean result = false;
    	
    	if (container.initialized==false) {
    		throw new Exception();
    	}
    	
    	SchemaRepository repository = container.repositoryMap.get(namespace);
		
    	CyrenoTableSchema schema_exist;
    	{
			schema_exist = repository.GetTable(tableName);
			if (schema_exist==null) {
				throw new Exception();
			}
			
		}
    	
    	ZKWrapper zookeeper = container.ZK; 
    	
    	String parent_path_table = zkpath_namespace+"/tablelocks"+"/"+tableName;
    	String lock_type_table = "e";String check_type_table = "d";

    	//3. PreCheck
		boolean success = ZKLockCEDU.PreCheck(zookeeper,parent_path_table,check_type_table);
		if (success) {
			//4. Create
			String node_path_table = ZKLockCEDU.Create(zookeeper,parent_path_table,lock_type_table,full_name);
			try {
				//5. Check
				int sequence_id = Integer.parseInt(node_path_table.substring(parent_path_table.length()+3));
				success = ZKLockCEDU.Check(zookeeper,parent_path_table,sequence_id,check_type_table);
				if (success == false) {
					//5.1 Check Failed
					LogUtil.info(" ********************************** "+method_name+" tablelock: Check fail "+node_path_table);
				} else {
					//6. WaitFor
		        	LogUtil.info(" ********************************** "+method_name+" tablelock: WaitFor "+node_path_table);
		    		boolean wait_success = ZKLockCEDU.WaitFor(zookeeper,parent_path_table,node_path_table,CyrenoConstant.WaitFor_seconds);
		    		LogUtil.info(" ********************************** "+method_name+" tablelock: WaitFor "+wait_success+" "+node_path_table);
		        	if (wait_success == false) {
		        		// 6.1 WaitFor Failed
		        		return false;
		        	}
		        	
		        	
		        	if (schema_exist.Indexes.size()>0) {
		        		// One Stat object is reused for every read below; its contents are never
		        		// used.
		        		Stat stat = new Stat();
			        	byte[] hash_table = container.ZK.getData(zkpath_namespace+"/hash_exist"+"/"+tableName,false,stat);
		    			HashObject hashObject_table = HashUtil.Parse(hash_table);
		    			long count_table = hashObject_table.insert_count - hashObject_table.delete_count;
		    			
		    			returnJSON.put("DataCount", count_table);
		    			
		    			boolean all_equal = true;
		    			JSONArray content = new JSONArray();
		    			for (CyrenoTableIndex schema_index:schema_exist.Indexes) {
			    			String indexName = schema_index.Name;
			    			
		    				
		    				byte[] hash_index = zookeeper.getData(zkpath_namespace+"/hash_exist"+"/"+tableName+"."+indexName
				        			,false,stat);
		    				HashObject hashObject_index = HashUtil.Parse(hash_index);
		    				long count_index = hashObject_index.insert_count - hashObject_index.delete_count;
		    				
		    				JSONObject compareJSON = new JSONObject();
		    				compareJSON.put("Index", indexName);
		    				compareJSON.put("DataCount", count_index);
		    				if (count_index != count_table) {
		    					all_equal = false;
		    				}
		    				
				    		
		    				content.add(compareJSON);
		    			}
		    			returnJSON.put("Content", content);
		    			if (all_equal) {
		    				result = true;
		    				returnJSON.put("Result", "success");
		    			} else {
		    				returnJSON.put("Result", "failure");
		    			}
		        	} else {
		        		// A table without indexes gets only Result success, with no DataCount or
		        		// Content.
		        		returnJSON.put("Result", "success");
		        	}
		        	
		        	result = true;
		        	
					
				}
			}catch (Exception e) {
				throw e;
			} finally {
				// 18. Release lock
				ZKLockCEDU.Finish(zookeeper,node_path_table);
				LogUtil.info(" ********************************** "+method_name+" tablelock: finish "+node_path_table);
			}
		} else {
			//4.1 PreCheck Failed
			LogUtil.info(" ********************************** "+method_name+" tablelock: PreCheck fail ");
		}
    	
    	return result;
    }
    
    
    
    /**
     * Finds indexes whose count differs from the table's and rebuilds them. Each one gets a fresh
     * HashObject in its meta row and hash_exist node, and clearTable is called on its index table.
     * One ComputeHash_Table_AddIndex call with flag true over those indexes then produces a hash
     * for the table. Content lists the counts found before repair, and Result is success whenever
     * the lock was obtained.
     */
    public synchronized boolean DDL_IndexRepair(String namespace,String tableName,JSONObject returnJSON) throws Exception {
    	String method_name = Thread.currentThread().getStackTrace()[1].getMethodName();
    	String zkpath_namespace = "/cyreno/ns/"+namespace;
    	
    	boolean result = false;
    	
    	if (container.initialized==false) {
    		throw new Exception();
    	}
    	
    	HTable table_meta_data = container.Get_table_meta_data(namespace);
		HTable table_meta_index = container.Get_table_meta_index(namespace);
		SchemaRepository repository = container.repositoryMap.get(namespace);
		
    	CyrenoTableSchema schema_exist;
    	{
			schema_exist = repository.GetTable(tableName);
			if (schema_exist==null) {
				throw new Exception();
			}
			
		}
    	
    	ZKWrapper zookeeper = container.ZK; 
    	
    	String parent_path_table = zkpath_namespace+"/tablelocks"+"/"+tableName;
    	String lock_type_table = "e";String check_type_table = "d";

    	//3. PreCheck
		boolean success = ZKLockCEDU.PreCheck(zookeeper,parent_path_table,check_type_table);
		if (success) {
			//4. Create
			String node_path_table = ZKLockCEDU.Create(zookeeper,parent_path_table,lock_type_table,full_name);
			try {
				//5. Check
				int sequence_id = Integer.parseInt(node_path_table.substring(parent_path_table.length()+3));
				success = ZKLockCEDU.Check(zookeeper,parent_path_table,sequence_id,check_type_table);
				if (success == false) {
					//5.1 Check Failed
					LogUtil.info(" ********************************** "+method_name+" tablelock: Check fail "+node_path_table);
				} else {
					//6. WaitFor
		        	LogUtil.info(" ********************************** "+method_name+" tablelock: WaitFor "+node_path_table);
		    		boolean wait_success = ZKLockCEDU.WaitFor(zookeeper,parent_path_table,node_path_table,CyrenoConstant.WaitFor_seconds);
		    		LogUtil.info(" ********************************** "+method_name+" tablelock: WaitFor "+wait_success+" "+node_path_table);
		        	if (wait_success == false) {
		        		// 6.1 WaitFor Failed
		        		return false;
		        	}
		        	
		        	
		        	if (schema_exist.Indexes.size()>0) {
		        		Stat stat = new Stat();
			        	// Counts are read exactly as in DDL_IndexCheck, from the table's and each
			        	// index's hash_exist node.
			        	byte[] hash_table = container.ZK.getData(zkpath_namespace+"/hash_exist"+"/"+tableName,false,stat);
		    			HashObject hashObject_table = HashUtil.Parse(hash_table);
		    			long count_table = hashObject_table.insert_count - hashObject_table.delete_count;
		    			
		    			returnJSON.put("DataCount", count_table);
		    			
		    			
		    			JSONArray content = new JSONArray();
		    			
		    			List<CyrenoTableIndex> schema_indexList = new ArrayList<CyrenoTableIndex>();
		    			
		    			for (CyrenoTableIndex schema_index:schema_exist.Indexes) {
			    			String indexName = schema_index.Name;
			    			
		    				byte[] hash_index = zookeeper.getData(zkpath_namespace+"/hash_exist"+"/"+tableName+"."+indexName
				        			,false,stat);
		    				HashObject hashObject_index = HashUtil.Parse(hash_index);
		    				long count_index = hashObject_index.insert_count - hashObject_index.delete_count;
		    				
		    				JSONObject compareJSON = new JSONObject();
		    				compareJSON.put("Index", indexName);
		    				compareJSON.put("DataCount", count_index);
		    				// With table 480, index a at 480 and index b at 470, only b is
		    				// collected for repair.
		    				if (count_index != count_table) {
		    					schema_indexList.add(schema_index);
		    				}
		    				
				    		
		    				content.add(compareJSON);
		    			}
		    			
		    			// Each mismatched index's hash is reset and clearTable is called before
		    			// the recomputation, so ComputeHash_Table_AddIndex runs against those
		    			// reset indexes.
		    			if (schema_indexList.size()>0) {
		    				HashObject hashObject = new HashObject();
		    				byte[] hash = hashObject.toBytes();
		    				
		    				for (int index_index=0;index_index<schema_indexList.size();index_index++) {
		    					CyrenoTableIndex schema_index = schema_indexList.get(index_index);
		    					String indexName = schema_index.Name;
		    					Put put_index = new Put(ByteToObject.toBytes(tableName+"."+indexName));
				    			put_index.addColumn(ByteToObject.toBytes("f"),ByteToObject.toBytes("hi")
		        				,ByteToObject.toBytes(FormatStaticUtil.toString(hashObject.insert_count)));
				    			put_index.addColumn(ByteToObject.toBytes("f"),ByteToObject.toBytes("hd")
		        				,ByteToObject.toBytes(FormatStaticUtil.toString(hashObject.delete_count)));
				    			put_index.addColumn(ByteToObject.toBytes("f"),ByteToObject.toBytes("hc")
		        				,hashObject.hash_code);
					        	table_meta_index.put(put_index);
		    					
					        	//4. set hash_exist
		    					zookeeper.setData(zkpath_namespace+"/hash_exist"+"/"+tableName+"."+indexName
		    							,hash
		    				        	,-1);
					        	HBaseAdminUtil.clearTable(container.admin,TableName.valueOf(namespace,"cyreno_index_"+tableName+"."+indexName));
		    				}
		    				
		    				//5. ComputeHash
		    				hashObject = CyrenoHashUtil.ComputeHash_Table_AddIndex(container,schema_exist,true,schema_indexList);
				    		
							
				        	//6. Update hash_exist
				        	hash = hashObject.toBytes();
				    		// Unlike DDL_AddIndex, the computed hash is written to the table's
				    		// hash_exist node and meta row, not to the repaired indexes.
				    		zookeeper.setData(zkpath_namespace+"/hash_exist"+"/"+tableName
				        			,hash
				        			,-1);
							
				        	
				        	//7. Put table_data
				        	Put put_table = new Put(ByteToObject.toBytes(tableName));
				        	put_table.addColumn(ByteToObject.toBytes("f"),ByteToObject.toBytes("hi")
		        			,ByteToObject.toBytes(FormatStaticUtil.toString(hashObject.insert_count)));
			    			put_table.addColumn(ByteToObject.toBytes("f"),ByteToObject.toBytes("hd")
		        			,ByteToObject.toBytes(FormatStaticUtil.toString(hashObject.delete_count)));
			    			put_table.addColumn(ByteToObject.toBytes("f"),ByteToObject.toBytes("hc")
		        			,hashObject.hash_code);
				        	table_meta_data.put(put_table);
				        	
		    			}
		    			
		    			returnJSON.put("Content", content);
		    			returnJSON.put("Result", "success");
		        	} else {
		        		returnJSON.put("Result", "success");
		        	}
		        	
		        	result = true;
		        	
					
				}
			}catch (Exception e) {
				throw e;
			} finally {
				// 18. Release lock
				ZKLockCEDU.Finish(zookeeper,node_path_table);
				LogUtil.info(" ********************************** "+method_name+" tablelock: finish "+node_path_table);
			}
		} else {
			//4.1 PreCheck Failed
			LogUtil.info(" ********************************** "+method_name+" tablelock: PreCheck fail ");
		}
    	
    	return result;
    }
    
}
