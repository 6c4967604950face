/*
 * Copies schema metadata for HBase namespaces into ZooKeeper and builds a cached SchemaRepository
 * per namespace from that copy. Initialize runs a polling state machine in which the one process
 * that creates /cyreno/initbegin calls InitializeNamespace for each namespace and then writes
 * /cyreno/initend. Every process, whether loader or waiter, then fills the shared
 * SchemaRepositoryContainer, calls ReadMeta and starts a SchemaRepositoryThread. ReadMeta walks
 * /cyreno/ns and hands each namespace to ReadMetaNamespace. That method rebuilds changed tables
 * under a read lock on the namespace's metalock node, the same parent under which
 * InitializeNamespace takes a write lock while writing.
 */
package com.cyreno.util.table;

import com.sagacloud.json.JSONArray;
import com.sagacloud.json.JSONObject;
import com.cyreno.util.common.ByteToObject;
import com.cyreno.util.common.HashObject;
import com.cyreno.util.zk.ZKLockRW;
import com.cyreno.util.zk.ZKWrapper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.NamespaceDescriptor;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Admin;
import org.apache.hadoop.hbase.client.Connection;
import org.apache.hadoop.hbase.client.ConnectionFactory;
import org.apache.hadoop.hbase.client.HTable;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.ResultScanner;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.ZooDefs;
import org.apache.zookeeper.data.Stat;
import org.cyreno.util.log.LogUtil;

public class SchemaRepositoryHelper 
{
	/**
	 * Owner label passed to every ZKLockRW.Create call; it also appears in log lines and in the
	 * observer node data.
	 */
	String full_name;
	public SchemaRepositoryHelper(String full_name)
	{
		this.full_name=full_name;
	}
	
	/**
	 * Connection, admin and ZK stay open and are handed to the container, which keeps them after
	 * return. The loop is a string state machine that runs until it reaches "ready".
	 */
	public void Initialize(SchemaRepositoryContainer container,Configuration configuration,String zookeeper_connectionAddress,int zookeeper_sessionTimeout,boolean print,boolean observer) throws Exception
	{
		Map<String,HTable> table_meta_dataMap=new HashMap<String,HTable>();
		Map<String,HTable> table_meta_indexMap=new HashMap<String,HTable>();
		
		Stat stat=null;

		LogUtil.warn(" ********************************** SchemaRepository Initialize	begin");
		
		Connection connection = ConnectionFactory.createConnection(configuration);
		Admin admin=connection.getAdmin();
		ZKWrapper ZK=new ZKWrapper(zookeeper_connectionAddress,zookeeper_sessionTimeout);
		// The root /cyreno must exist before any child node below it can be created.
		stat=ZK.exists("/cyreno", false);
		if(stat==null)
		{
			try{
				// The exception is swallowed, so a root node made by another process between
				// exists and create does not stop startup.
				ZK.create("/cyreno","true".getBytes("UTF-8"),ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT);
			}catch(Exception ignore){}
		}
		
		// the process that creates /cyreno/initbegin loads the metadata; the others wait for /cyreno/initend
		String status="begin";
		// Winner's trace: begin, check_begin_N, create succeeds, process, ready. Loser's trace:
		// begin, check_begin_Y, then check_end_N and check_begin_Y alternate until /cyreno/initend
		// appears, then check_end_Y and ready.
		while(true)
		{
			// Each state transition costs one pass, so the one-millisecond sleep paces the polling
			// of ZooKeeper.
			Thread.sleep(1);
			if(status.equals("begin"))
			{
				stat=ZK.exists("/cyreno/initbegin", false);
				if(stat!=null)
					status="check_begin_Y";
				else
					status="check_begin_N";
			}
			else if(status.equals("check_begin_Y"))
			{
				stat=ZK.exists("/cyreno/initend", false);
				if(stat!=null)
					status="check_end_Y";
				else
					status="check_end_N";
			}
			else if(status.equals("check_begin_N"))
			{
				try{
					ZK.create("/cyreno/initbegin","true".getBytes("UTF-8"), ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT);
					status="process";
				}
				catch(Exception ignore)
				{
					// Create fails when another process won the race; returning to begin finds
					// /cyreno/initbegin and moves this process into the waiting states.
					status="begin";
				}
			}
			else if(status.equals("check_end_Y"))
			{
				status="ready";
			}
			else if(status.equals("check_end_N"))
				status="check_begin_Y";
			else if(status.equals("process"))
			{
				// Only the process that won /cyreno/initbegin reaches this state, so these
				// creates meet no node left by another loader; any failure here propagates and
				// /cyreno/initend is never written, leaving the others polling.
				ZK.create("/cyreno/ns","true".getBytes("UTF-8"), ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT);
				ZK.create("/cyreno/nslock","true".getBytes("UTF-8"), ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT);
				
				NamespaceDescriptor[] namespaces=admin.listNamespaceDescriptors();
				for(NamespaceDescriptor namespace:namespaces)
				{
					String namespace_name=namespace.getName();
					// The built-in namespaces default and hbase are never copied into ZooKeeper.
					if(namespace_name.equals("default")||namespace_name.equals("hbase")) continue;
					InitializeNamespace(ZK,admin,connection,namespace_name, table_meta_dataMap,table_meta_indexMap);
				}
				
				// /cyreno/initend is written only after every namespace has been copied into
				// ZooKeeper, so a waiting process that sees it reads a complete tree.
				ZK.create("/cyreno/initend","true".getBytes("UTF-8"),ZooDefs.Ids.OPEN_ACL_UNSAFE,CreateMode.PERSISTENT);
				status="ready";
			}
			else if(status.equals("ready"))
			{
				// These fields are set before ReadMeta because ReadMeta reads container.ZK and
				// container.repositoryMap. A waiting process reaches here with both HTable maps
				// empty, since only the loader fills them.
				container.repositoryMap=new HashMap<String,SchemaRepository>();
				container.ZK=ZK;
				container.connection=connection;
				container.admin=admin;
				container.table_meta_dataMap=table_meta_dataMap;
				container.table_meta_indexMap=table_meta_indexMap;
				container.table_meta_splitMap=new HashMap<String,HTable>();
				// On both paths /cyreno/initend exists by now, so ReadMeta does not take its early
				// return. The thread is started only after this first read, and initialized is set
				// last.
				this.ReadMeta(container,print,observer);
				SchemaRepositoryThread thread=new SchemaRepositoryThread(container,print,observer,this);
				thread.start();
				container.thread=thread;
				container.initialized=true;
				LogUtil.warn(" ********************************** SchemaRepository Initialize	end");
				return;
			}
		}
	}
	
	/**
	 * Copies one namespace's schema tables (cyreno_meta_data, cyreno_meta_index and, when
	 * needed, cyreno_meta_split) into ZooKeeper under /cyreno/ns/<namespace>. A namespace
	 * without both meta tables is skipped and gets no ZooKeeper node, so ReadMeta never lists it.
	 */
	public void InitializeNamespace( ZKWrapper ZK, Admin admin,Connection connection,String namespace, Map<String,HTable> table_meta_dataMap,Map<String,HTable> table_meta_indexMap) throws Exception
	{
		String method_name="InitializeNamespace";
		
		// check namespace status
		if(!admin.tableExists(TableName.valueOf(namespace, "cyreno_meta_data")) || !admin.tableExists(TableName.valueOf(namespace, "cyreno_meta_index"))) return;
	
		// get table_meta_data content and hash
		HTable table_meta_data=(HTable)connection.getTable(TableName.valueOf(namespace, "cyreno_meta_data"));
		HTable table_meta_index=(HTable)connection.getTable(TableName.valueOf(namespace, "cyreno_meta_index"));
		
		List<String> tableNameList=new ArrayList<String>();
		List<String> tableContentList=new ArrayList<String>();
		List<HashObject> tableHashList=new ArrayList<HashObject>();
		// cyreno_meta_split is read only when at least one table has table_type "split_month".
		boolean has_split=false;
		{
			Scan scan=new Scan();
			// Column f:q holds the table's JSON definition. Columns hi and hd hold decimal insert
			// and delete counts, and hc holds the raw hash bytes.
			scan.addColumn(ByteToObject.toBytes("f"),ByteToObject.toBytes("q"));
			scan.addColumn(ByteToObject.toBytes("f"),ByteToObject.toBytes("hi"));
			scan.addColumn(ByteToObject.toBytes("f"),ByteToObject.toBytes("hd"));
			scan.addColumn(ByteToObject.toBytes("f"),ByteToObject.toBytes("hc"));

			ResultScanner scanner=table_meta_data.getScanner(scan);
			
			while(true)
			{
				Result res=scanner.next();
				if(res==null) break;
				
				String row=ByteToObject.toString(res.getRow());
				String q=ByteToObject.toString(res.getValue(ByteToObject.toBytes("f"), ByteToObject.toBytes("q")));
				HashObject hashObject=new HashObject();
				// A count that is not a decimal long makes parseLong throw NumberFormatException,
				// which aborts this namespace and Initialize.
				hashObject.insert_count=Long.parseLong(ByteToObject.toString(res.getValue(ByteToObject.toBytes("f"), ByteToObject.toBytes("hi"))));
				hashObject.delete_count=Long.parseLong(ByteToObject.toString(res.getValue(ByteToObject.toBytes("f"), ByteToObject.toBytes("hd"))));
				hashObject.hash_code=res.getValue(ByteToObject.toBytes("f"), ByteToObject.toBytes("hc"));
				
				// The three lists are filled in the same order, so index i refers to the same row
				// in each.
				tableNameList.add(row);
				tableContentList.add(q);
				tableHashList.add(hashObject);
				
				// The cast requires f:q to parse to a JSON object; anything else throws
				// ClassCastException.
				JSONObject content=(JSONObject)com.sagacloud.json.JSONValue.parse(q);
				String table_type=(String)content.get("table_type");
				if(table_type!=null && table_type.equals("split_month"))
				{
					has_split=true;
				}
			}
			
			scanner.close();
		}
		
		List<String> splitNameList=new ArrayList<String>();
		List<HashObject> splitHashList=new ArrayList<HashObject>();
		if(has_split)
		{
			// Unlike the data and index tables, this table is closed after the scan and is not
			// kept in any map.
			HTable table_meta_split=(HTable)connection.getTable(TableName.valueOf(namespace, "cyreno_meta_split"));

			{
				Scan scan=new Scan();
				scan.addColumn(ByteToObject.toBytes("f"),ByteToObject.toBytes("hi"));
				scan.addColumn(ByteToObject.toBytes("f"),ByteToObject.toBytes("hd"));
				scan.addColumn(ByteToObject.toBytes("f"),ByteToObject.toBytes("hc"));

				ResultScanner scanner=table_meta_split.getScanner(scan);
				
				while(true)
				{
					Result res=scanner.next();
					if(res==null) break;
					
					// A split row carries no f:q; only its counts and hash are copied.
					String row=ByteToObject.toString(res.getRow());
					HashObject hashObject=new HashObject();
					hashObject.insert_count=Long.parseLong(ByteToObject.toString(res.getValue(ByteToObject.toBytes("f"), ByteToObject.toBytes("hi"))));
					hashObject.delete_count=Long.parseLong(ByteToObject.toString(res.getValue(ByteToObject.toBytes("f"), ByteToObject.toBytes("hd"))));
					hashObject.hash_code=res.getValue(ByteToObject.toBytes("f"), ByteToObject.toBytes("hc"));
					
					splitNameList.add(row);
					splitHashList.add(hashObject);
				}
				
				scanner.close();
				table_meta_split.close();
			}
		}
		
		// get table_meta_index content and hash
		List<String> indexNameList=new ArrayList<String>();
		List<String> indexContentList=new ArrayList<String>();
		List<HashObject> indexHashList=new ArrayList<HashObject>();
		{
			Scan scan=new Scan();
			scan.addColumn(ByteToObject.toBytes("f"), ByteToObject.toBytes("q"));
			scan.addColumn(ByteToObject.toBytes("f"), ByteToObject.toBytes("hi"));
			scan.addColumn(ByteToObject.toBytes("f"), ByteToObject.toBytes("hd"));
			scan.addColumn(ByteToObject.toBytes("f"), ByteToObject.toBytes("hc"));
	
			ResultScanner scanner=table_meta_index.getScanner(scan);
			
			while(true)
			{
				Result res=scanner.next();
				if(res==null) break;
				
				String row=ByteToObject.toString(res.getRow());
				String q=ByteToObject.toString(res.getValue(ByteToObject.toBytes("f"), ByteToObject.toBytes("q")));
				HashObject hashObject=new HashObject();
				hashObject.insert_count=Long.parseLong(ByteToObject.toString(res.getValue(ByteToObject.toBytes("f"), ByteToObject.toBytes("hi"))));
				hashObject.delete_count=Long.parseLong(ByteToObject.toString(res.getValue(ByteToObject.toBytes("f"), ByteToObject.toBytes("hd"))));
				hashObject.hash_code=res.getValue(ByteToObject.toBytes("f"), ByteToObject.toBytes("hc"));
				
				indexNameList.add(row);
				indexContentList.add(q);
				indexHashList.add(hashObject);
			}

			scanner.close();
		}
		
		{
			// The namespace node and metalock are created before the lock, because the lock node
			// is created as a child of metalock.
			String zkpath_namespace="/cyreno/ns/"+namespace;
			ZK.create(zkpath_namespace, "true".getBytes("UTF-8"), ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT);
			ZK.create(zkpath_namespace+"/metalock", "true".getBytes("UTF-8"), ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT);
			
			String parent_path_meta=zkpath_namespace+"/metalock";
			String lock_type_meta="w";
			// Type "w" marks this as a writer; ReadMetaNamespace takes type "r" under the same
			// parent. The finally block removes the node whether the writes succeed or throw.
			String node_path_meta=ZKLockRW.Create(ZK, parent_path_meta, lock_type_meta,this.full_name);
			LogUtil.info(" ********************************** "+method_name+" metalock: begin "+node_path_meta);
			try
			{			
			

				ZK.create(zkpath_namespace+"/meta_data", "true".getBytes("UTF-8"), ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT);
				ZK.create(zkpath_namespace+"/meta_index", "true".getBytes("UTF-8"), ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT);
				ZK.create(zkpath_namespace+"/tablelocks", "true".getBytes("UTF-8"), ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT);
				ZK.create(zkpath_namespace+"/hash_exist", "true".getBytes("UTF-8"), ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT);
				ZK.create(zkpath_namespace+"/hash_tmp", "true".getBytes("UTF-8"), ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT);
				ZK.create(zkpath_namespace+"/hashlocks", "true".getBytes("UTF-8"), ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT);

				// Each table gets five nodes. The tablelocks value "c" is what ReadMetaNamespace
				// treats as a live table, and that node's version, 0 at creation, is the table
				// version it compares.
				for(int i=0;i<tableNameList.size();i++)
				{
					String tableName=tableNameList.get(i);
					String content=tableContentList.get(i);
					HashObject hashObject=tableHashList.get(i);
					byte[] hash=hashObject.toBytes();
					ZK.create(zkpath_namespace+"/meta_data"+"/"+tableName, content.getBytes("UTF-8"), ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT);
					ZK.create(zkpath_namespace+"/tablelocks"+"/"+tableName, "c".getBytes("UTF-8"), ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT);
					ZK.create(zkpath_namespace+"/hash_exist"+"/"+tableName, hash, ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT);
					ZK.create(zkpath_namespace+"/hash_tmp"+"/"+tableName, "true".getBytes("UTF-8"), ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT);
					ZK.create(zkpath_namespace+"/hashlocks"+"/"+tableName, "true".getBytes("UTF-8"), ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT);
				}

				for(int i=0;i<splitNameList.size();i++)
				{
					// split row key: table name, one separator character, six-character month
					String splitName=splitNameList.get(i);
					// Example: row "orders_202401" has length 13, so tableName is substring(0,6)
					// "orders" and split_month is "202401". A row shorter than seven characters
					// throws StringIndexOutOfBoundsException.
					String tableName=splitName.substring(0,splitName.length()-6-1);
					String split_month=splitName.substring(splitName.length()-6);
					HashObject hashObject=splitHashList.get(i);
					byte[] hash=hashObject.toBytes();
					
					// The parent hash_exist/<table> node comes from the table loop above, so split
					// rows are written after it.
					ZK.create(zkpath_namespace+"/hash_exist"+"/"+tableName+"/"+split_month, hash, ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT);
					ZK.create(zkpath_namespace+"/hash_tmp"+"/"+tableName+"/"+split_month, "true".getBytes("UTF-8"), ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT);
				}

				for(int i=0;i<indexNameList.size();i++)
				{
					String name=indexNameList.get(i);
					// Example: "orders.by_date" gives table "orders" and index "by_date". A name
					// without a dot throws on splits[1], and "a.b.c" is stored as "a.b", dropping
					// the rest.
					String [] splits=name.split("\\.");
					String tableName=splits[0];
					String indexName=splits[1];
					String content=indexContentList.get(i);
					HashObject hashObject=indexHashList.get(i);
					byte[] hash=hashObject.toBytes();
					
					ZK.create(zkpath_namespace+"/meta_index"+"/"+tableName+"."+indexName, content.getBytes("UTF-8"), ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT);
					ZK.create(zkpath_namespace+"/hash_exist"+"/"+tableName+"."+indexName, hash, ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT);
					ZK.create(zkpath_namespace+"/hash_tmp"+"/"+tableName+"."+indexName, "true".getBytes("UTF-8"), ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT);
				}
				
				// Parent for the ephemeral sequential nodes that ReadMetaNamespace creates when
				// observer is true.
				ZK.create(zkpath_namespace+"/observer", "true".getBytes("UTF-8"), ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT);
				
				// Maps are filled only after all nodes are written, so a namespace that fails
				// partway leaves no handle in them.
				table_meta_dataMap.put(namespace, table_meta_data);
				table_meta_indexMap.put(namespace, table_meta_index);
			}
			catch(Exception ex)
			{
				// Rethrown unchanged; the catch exists only alongside the finally block that
				// releases the write lock.
				throw ex;
			}
			finally
			{
				ZKLockRW.Finish(ZK, node_path_meta);
				LogUtil.info(" ********************************** "+method_name+" metalock: finish "+node_path_meta);
			}
		}
	}
	
	/**
	 * Does nothing until /cyreno/initend exists. Every namespace listed under /cyreno/ns gets a
	 * SchemaRepository, created on first sight and reused on later calls.
	 */
	public void ReadMeta(SchemaRepositoryContainer container,boolean print,boolean observer) throws Exception
	{
		// prepare namespace
		Stat stat=container.ZK.exists("/cyreno/initend",false);
		if(stat==null)
			return;
		// The namespace list is replaced on each call. Repositories for namespaces no longer
		// listed stay in repositoryMap but are not read.
		List<String> children=container.ZK.getChildren("/cyreno/ns", false);
		container.namespaceList=children;
		
		// read every namespace
		List<String> namespaceList=container.namespaceList;
		for(String namespace:namespaceList)
		{
			SchemaRepository repository=null;
			if(container.repositoryMap.containsKey(namespace))
				repository=container.repositoryMap.get(namespace);
			else
			{
				repository=new SchemaRepository();
				repository.namespace=namespace;
				container.repositoryMap.put(namespace,repository);
			}
			
			// The boolean result is ignored; a namespace whose lock wait fails is simply retried
			// on the next call.
			ReadMetaNamespace(container.ZK,namespace,repository,print,observer);
		}
	}
	
	/**
	 * Returns true only after a rebuild under the read lock. It returns false when the lock wait
	 * fails or when the namespace version is unchanged.
	 */
	private boolean ReadMetaNamespace(ZKWrapper zookeeper,String namespace,SchemaRepository repository,boolean print,boolean observer) throws Exception
	{
		String method_name=this.full_name+"	ReadMetaNamespace	"+namespace;
		
		String zkpath_namespace="/cyreno/ns/"+namespace;

		String parent_path_meta=zkpath_namespace+"/metalock";
		String lock_type_meta="r";

			
			Stat stat = new Stat();
			// The data version of the tablelocks node acts as the namespace version; only a
			// difference from the cached version triggers a reread.
			zookeeper.getData(zkpath_namespace+"/tablelocks", false, stat);
			int repo_version=stat.getVersion();
			
			int exist_repo_version=repository.GetVersion();
			
			if(exist_repo_version!=repo_version)
			{

				// Type "r" lock under metalock. If WaitOnce reports failure, nothing is read, and
				// finally still removes the lock node.
				String node_path_meta=ZKLockRW.Create(zookeeper, parent_path_meta, lock_type_meta,this.full_name);
				if(print) LogUtil.debug(" ********************************** "+method_name+" metalock: WaitFor "+node_path_meta);
				try
				{
					boolean wait_success=ZKLockRW.WaitOnce(zookeeper, parent_path_meta, node_path_meta);
					if(print) LogUtil.debug(" ********************************** "+method_name+" metalock: WaitFor "+wait_success+" "+node_path_meta);
					if(wait_success)
					{
						// tables whose lock node is still valid
						Map<String,Boolean> validMap=new HashMap<String,Boolean>();

						// read index names
						List<String> indexFullNameList=zookeeper.getChildren(zkpath_namespace+"/meta_index", false);
						
						// read tables
						List<String> tableNameList=zookeeper.getChildren(zkpath_namespace+"/tablelocks", false);
						for(String tableName:tableNameList)
						{
							String parent_path_table=zkpath_namespace+"/tablelocks"+"/"+tableName;

							int table_version=0;
							{
								stat = new Stat();
								byte[] data_bytes = zookeeper.getData(parent_path_table, false, stat);
								table_version=stat.getVersion();
								String data_String=new String(data_bytes,"UTF-8");
								// A table whose tablelocks value is not "c" stays out of validMap,
								// so the sweep below drops it from the repository if cached.
								if(data_String.equals("c"))
									validMap.put(tableName, true);
								else
									continue;
							}
							
							{
								CyrenoTableSchema exist_schema =repository.GetTable(tableName);
								// A cached schema whose version equals the node version is kept as
								// is, so unchanged tables are not reparsed.
								if(exist_schema!=null && exist_schema.version==table_version)
								{
									continue;
								}
								
								if(print) LogUtil.info(" ********************************** "+method_name+" work read "+tableName);
								stat = new Stat();
								byte[] data_bytes = zookeeper.getData(zkpath_namespace+"/meta_data"+"/"+tableName, false, stat);
								JSONObject content=(JSONObject)com.sagacloud.json.JSONValue.parse(new String(data_bytes,"UTF-8"));
								
								CyrenoTableSchema schema=new CyrenoTableSchema(namespace,tableName);
								schema.JSON=content;
								schema.version=table_version;
								SchemaParser.ParseTableSchema(schema, content);
								
								// parse indexes
								for(String indexFullName:indexFullNameList)
								{
									// The trailing dot in the prefix keeps table "orders" from
									// matching "orders2.x". substring strips "orders." to leave
									// the index name.
									if(indexFullName.startsWith(tableName+"."))
									{
										{
											Stat statInner = new Stat();
											byte[] data_bytesInner = zookeeper.getData(zkpath_namespace+"/meta_index"+"/"+indexFullName, false, statInner);
											JSONArray index_Columns=(JSONArray)com.sagacloud.json.JSONValue.parse(new String(data_bytesInner,"UTF-8"));				

											CyrenoTableIndex table_index=new CyrenoTableIndex(namespace,tableName,indexFullName.substring(tableName.length()+1));
											SchemaParser.ParseIndexSchema(table_index,schema,index_Columns);
											
											schema.AddIndex(table_index);
										}										
					
									}
								}
								
								
								// The old schema is dropped and released through unuseTable before
								// its replacement is added.
								if(exist_schema!=null)
								{
									// remove
									repository.DropTable(tableName);
									exist_schema.unuseTable(zookeeper);
								}
								
								// add
								repository.AddTable(schema);
								
								repository.SetTableVersion(tableName, table_version);
								
							}
						}
						
						
						// Cached tables that were not seen with value "c" in this pass are dropped
						// and released.
						List<String> tableList=repository.TableList();
						for(String tableName:tableList)
						{
							if(!validMap.containsKey(tableName))
							{
								// drop it
								CyrenoTableSchema schema=repository.DropTable(tableName);
								schema.unuseTable(zookeeper);
							}
						}
						

						// The namespace version is read again after the rebuild and stored, so the
						// next call compares against it.
						stat = new Stat();
						zookeeper.getData(zkpath_namespace+"/tablelocks", false, stat);
						repo_version=stat.getVersion();
						repository.SetVersion(repo_version);
						if(print) LogUtil.info(" ********************************** "+method_name+" work success ");
						
						if(observer)
						{
							SimpleDateFormat sdf=new SimpleDateFormat("yyyyMMddHHmmss");
							// Content has the form <version>_<yyyyMMddHHmmss>_<full_name>, built
							// from the version just stored.
							String observer_content=""+repository.GetVersion()+"_"+sdf.format(new Date())+"_"+this.full_name;
							if(repository.node_path==null)
							{
								// The ephemeral sequential node is created once per repository and
								// its path is remembered; later calls overwrite it with setData,
								// where version -1 matches any version.
								repository.node_path=zookeeper.create(zkpath_namespace+"/observer"+"/observer", observer_content.getBytes("UTF-8"), ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.EPHEMERAL_SEQUENTIAL);
								if(print) LogUtil.info(" ********************************** "+method_name+" "+zkpath_namespace+"/observer"+" create data "+repository.GetVersion());
							}
							else
							{
								zookeeper.setData(repository.node_path,observer_content.getBytes("UTF-8"),-1);
								if(print) LogUtil.info(" ********************************** "+method_name+" "+zkpath_namespace+"/observer"+" update data "+repository.GetVersion());
							}
						}

						return true;
					}
					else
					{
						return false;
					}
				}
				catch(Exception ex)
				{
					throw ex;
				}
				finally
				{
					ZKLockRW.Finish(zookeeper, node_path_meta);
					if(print) LogUtil.debug(" ********************************** "+method_name+" metalock: finish "+node_path_meta);
				}
			}
			else
			{
				// When versions match, timeout_unuse is called on each cached schema on every
				// poll.
				List<String> tableList=repository.TableList();
				for(String tableName:tableList)
				{
					CyrenoTableSchema schema=repository.GetTable(tableName);
					schema.timeout_unuse(zookeeper);
				}
			}

		// Reached only through the unchanged-version branch.
		return false;
	}


}
