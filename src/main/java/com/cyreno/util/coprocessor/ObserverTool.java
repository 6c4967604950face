/*
 * Holds process-wide state for the coprocessor side, reading ZooKeeper settings from an ini file
 * and giving this instance a name when the class loads. MergeHash goes through each table of a
 * schema repository under a per-table ZooKeeper lock node. It folds every pending hash piece under
 * /hash_tmp into the matching /hash_exist node and writes the resulting insert count, delete count
 * and hash code into HBase meta tables. Only after those writes does it delete the pieces it used.
 * Start launches the meta and hash background threads, at most once per loaded class.
 */
package com.cyreno.util.coprocessor;

import com.cyreno.util.common.ByteToObject;
import com.cyreno.util.common.HashObject;
import com.cyreno.util.common.HashObjectWrapper;
import com.cyreno.util.common.HashUtil;
import com.cyreno.util.table.SchemaRepository;
import com.cyreno.util.table.SchemaRepositoryContainer;
import com.cyreno.util.table.SchemaRepositoryHelper;
import com.cyreno.util.table.CyrenoTableIndex;
import com.cyreno.util.table.CyrenoTableSchema;
import com.cyreno.util.zk.ZKLockRW;
import com.cyreno.util.zk.ZKWrapper;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ConcurrentMap;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.client.HTable;
import org.apache.hadoop.hbase.client.Put;
import org.apache.zookeeper.data.Stat;
import org.cyreno.util.common.FileUtil;
import org.cyreno.util.format.FormatStaticUtil;
import org.cyreno.util.log.LogUtil;

public class ObserverTool
{
    /**
     * Shared schema container; MergeHash uses its ZooKeeper handle to list month nodes and asks it
     * for the namespace's split meta table.
     */
    public static SchemaRepositoryContainer container = new SchemaRepositoryContainer();

    /**
     * Static logging switch; MergeHash ignores it and uses its own print parameter, which shadows
     * this field inside that method.
     */
    public static boolean print = true;

    public static boolean observer = true;

    public static boolean started = false;

    /**
     * Concurrent map from a string key to a lock-free queue of hash wrappers, so several threads
     * can add entries without outside locking.
     */
    public static ConcurrentMap<String, ConcurrentLinkedQueue<HashObjectWrapper>> hash_tmpMap = new ConcurrentHashMap<String, ConcurrentLinkedQueue<HashObjectWrapper>>();

    public static String zookeeper_connectionAddress;

    public static int zookeeper_sessionTimeout;

    public static String full_name = "undefined";

    public static SchemaRepositoryHelper helper;

    static
    {
        try
        {
            // Only the two keys below are read from the ini map; any other entries are ignored.
            Map<String, String> lineMap = FileUtil.read_file_ini("/var/hbase/coprocessor.ini");

            zookeeper_connectionAddress = lineMap.get("zookeeper_connectionAddress");

            // Integer.parseInt throws NumberFormatException for a missing key (null) or
            // non-numeric text, which the empty catch below swallows, leaving the timeout at 0.
            zookeeper_sessionTimeout = Integer.parseInt(lineMap.get("zookeeper_sessionTimeout"));
        }
        catch(NumberFormatException e)
        {
        }
        catch(Exception e)
        {
            // On any other failure the stack trace is printed and both ZooKeeper settings keep
            // their defaults (null and 0).
            e.printStackTrace();
        }

        try
        {
            // host address plus a random suffix identifies this instance in the ZooKeeper locks
            Random rand = new Random();
            // The result is the host address, a colon and a number from 0 to 65535; two instances
            // on one host clash only if they draw the same number.
            full_name = InetAddress.getLocalHost().getHostAddress() + ":" + rand.nextInt(65536);
            // If the local host cannot be resolved, helper stays null and full_name keeps
            // "undefined".
            helper = new SchemaRepositoryHelper(full_name);
        }
        catch(UnknownHostException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Throws out on the first failing ZooKeeper or HBase call, leaving the remaining tables
     * unmerged for this call; the finally block still releases the current table's lock node.
     */
    public static void MergeHash(ZKWrapper zookeeper, String namespace, HTable table_meta_data, HTable table_meta_index,
            SchemaRepository repository, boolean print)
            throws Exception
    {
        String method_name = "MergeHash";
        // Every ZooKeeper path below is rooted at /cyreno/ns/<namespace>; /hash_exist holds the
        // merged hash of each table, month and index, and /hash_tmp holds the pending pieces not
        // yet folded in.
        String zkpath_namespace = "/cyreno/ns/" + namespace;
        List<String> tableNameList = repository.TableList();
        for(String tableName: tableNameList)
        {
            String parent_path_table = zkpath_namespace + "/hashlocks" + "/" + tableName;
            String lock_type_table = "w";
            // Creates a node of type "w" under the table's hashlocks path, tagged with full_name,
            // so each table is merged under its own lock.
            String node_path_table = ZKLockRW.Create(zookeeper, parent_path_table, lock_type_table, full_name);
            if(print)
                LogUtil.debug(" ********************************** " + method_name + " tablelock: WaitFor " + node_path_table);
            try
            {
                boolean wait_success = ZKLockRW.WaitOnce(zookeeper, parent_path_table, node_path_table);
                if(print)
                    LogUtil.debug(" ********************************** " + method_name + " tablelock: WaitFor " + wait_success + " " + node_path_table);

                // When WaitOnce reports false, nothing is merged for this table, but the finally
                // block still runs Finish on the node.
                if(wait_success)
                {
                    CyrenoTableSchema schema = repository.GetTable(tableName);

                    // The null check comes first so a schema without a type falls through to the
                    // plain-table branch instead of throwing.
                    if(schema.table_type != null && schema.table_type.equals("split_month"))
                    {
                        HTable table_meta_split = container.Get_table_meta_split(namespace);

                        // Month nodes are listed through the container's ZooKeeper handle, not the
                        // zookeeper parameter, and under schema.Name rather than tableName.
                        List<String> split_monthList = container.ZK
                                .getChildren(zkpath_namespace + "/hash_exist" + "/" + schema.Name, false);
                        // Sorting makes months run in ascending string order, so the table total
                        // is built and saved in a fixed order.
                        Collections.sort(split_monthList);

                        Stat stat = new Stat();
                        // The table total is read once before the month loop. It is written back
                        // before each month's pieces are deleted, so a failure in a later month
                        // loses none of them, and its meta row once after the loop.
                        byte[] hash_all = zookeeper.getData(zkpath_namespace + "/hash_exist" + "/" + tableName, false, stat);

                        boolean hash_all_change = false;

                        // merge the pending hashes of every month into the month node and into the table total
                        for(String split_month: split_monthList)
                        {
                            stat = new Stat();
                            byte[] hash = zookeeper.getData(zkpath_namespace + "/hash_exist" + "/" + tableName + "/" + split_month, false, stat);

                            List<String> children = zookeeper.getChildren(
                                    zkpath_namespace + "/hash_tmp" + "/" + tableName + "/" + split_month, false);

                            // A month with no pending pieces is skipped entirely: neither its
                            // ZooKeeper node nor its meta row is rewritten.
                            if(children.size() > 0)
                            {
                                for(String child: children)
                                {
                                    stat = new Stat();
                                    byte[] tmphash = zookeeper
                                            .getData(
                                                    zkpath_namespace + "/hash_tmp" + "/" + tableName + "/" + split_month + "/"
                                                            + child,
                                                    false, stat);

                                    // Each piece is folded into both the month hash and the table
                                    // total, so for two months with 2 and 3 pieces the total
                                    // receives all 5.
                                    hash = HashUtil.merge_hash(hash, tmphash);

                                    hash_all = HashUtil.merge_hash(hash_all, tmphash);

                                    hash_all_change = true;
                                }

                                // Version -1 makes ZooKeeper accept the write whatever the node's
                                // current version is.
                                zookeeper.setData(zkpath_namespace + "/hash_exist" + "/" + tableName + "/" + split_month, hash, -1);

                                HashObject hashObject = HashUtil.Parse(hash);

                                // The split meta row key joins table and month with an underscore;
                                // counts are stored as formatted text, the hash code as raw bytes,
                                // all in family "f".
                                Put put_table = new Put(ByteToObject.toBytes(tableName + "_" + split_month));
                                put_table.addColumn(ByteToObject.toBytes("f"), ByteToObject.toBytes("hi"),
                                        ByteToObject.toBytes(FormatStaticUtil.toString(hashObject.insert_count)));
                                put_table.addColumn(ByteToObject.toBytes("f"), ByteToObject.toBytes("hd"),
                                        ByteToObject.toBytes(FormatStaticUtil.toString(hashObject.delete_count)));
                                put_table.addColumn(ByteToObject.toBytes("f"), ByteToObject.toBytes("hc"), hashObject.hash_code);
                                table_meta_split.put(put_table);
                                table_meta_split.flushCommits();

                                zookeeper.setData(zkpath_namespace + "/hash_exist" + "/" + tableName, hash_all, -1);

                                // Pieces are deleted only after the month node, the split meta row
                                // and the table total are saved, so pieces stay under /hash_tmp if
                                // any of those writes throws.
                                for(String child: children)
                                {
                                    zookeeper.delete(
                                            zkpath_namespace + "/hash_tmp" + "/" + tableName + "/" + split_month + "/" + child, -1);
                                }
                            }
                        }

                        // Skipped when no month had pieces, so an idle table's total node and meta
                        // row are left as they were.
                        if(hash_all_change)
                        {
                            zookeeper.setData(zkpath_namespace + "/hash_exist" + "/" + tableName, hash_all, -1);

                            HashObject hashObject = HashUtil.Parse(hash_all);

                            // The table's own row uses the bare table name as key, unlike the
                            // month rows in the split meta table.
                            Put put_table = new Put(ByteToObject.toBytes(tableName));
                            put_table.addColumn(ByteToObject.toBytes("f"), ByteToObject.toBytes("hi"),
                                    ByteToObject.toBytes(FormatStaticUtil.toString(hashObject.insert_count)));
                            put_table.addColumn(ByteToObject.toBytes("f"), ByteToObject.toBytes("hd"),
                                    ByteToObject.toBytes(FormatStaticUtil.toString(hashObject.delete_count)));
                            put_table.addColumn(ByteToObject.toBytes("f"), ByteToObject.toBytes("hc"), hashObject.hash_code);
                            table_meta_data.put(put_table);
                            table_meta_data.flushCommits();
                        }
                    }
                    else
                    {
                        Stat stat = new Stat();
                        // Plain tables keep a single hash node at the table path, with pending
                        // pieces as its direct children.
                        byte[] hash = zookeeper.getData(zkpath_namespace + "/hash_exist" + "/" + tableName, false, stat);

                        List<String> children = zookeeper.getChildren(zkpath_namespace + "/hash_tmp" + "/" + tableName, false);

                        // With no pending pieces, neither ZooKeeper nor the data meta table is
                        // written.
                        if(children.size() > 0)
                        {
                            for(String child: children)
                            {
                                stat = new Stat();
                                byte[] tmphash = zookeeper.getData(zkpath_namespace + "/hash_tmp" + "/" + tableName + "/" + child, false,
                                        stat);
                                hash = HashUtil.merge_hash(hash, tmphash);
                            }

                            zookeeper.setData(zkpath_namespace + "/hash_exist" + "/" + tableName, hash, -1);

                            HashObject hashObject = HashUtil.Parse(hash);

                            Put put_table = new Put(ByteToObject.toBytes(tableName));
                            put_table.addColumn(ByteToObject.toBytes("f"), ByteToObject.toBytes("hi"),
                                    ByteToObject.toBytes(FormatStaticUtil.toString(hashObject.insert_count)));
                            put_table.addColumn(ByteToObject.toBytes("f"), ByteToObject.toBytes("hd"),
                                    ByteToObject.toBytes(FormatStaticUtil.toString(hashObject.delete_count)));
                            put_table.addColumn(ByteToObject.toBytes("f"), ByteToObject.toBytes("hc"), hashObject.hash_code);
                            table_meta_data.put(put_table);
                            table_meta_data.flushCommits();

                            // Deletion runs last, after both the ZooKeeper node and the meta row
                            // have been written.
                            for(String child: children)
                            {
                                zookeeper.delete(zkpath_namespace + "/hash_tmp" + "/" + tableName + "/" + child, -1);
                            }
                        }
                    }

                    // Indexes are merged for every table type, and unlike the table branches this
                    // runs even with no pending pieces, rewriting the index node and its meta row
                    // with the unchanged hash.
                    for(int i = 0; i < schema.Indexes.size(); i++)
                    {
                        CyrenoTableIndex index = schema.Indexes.get(i);

                        String indexName = index.Name;

                        Stat stat = new Stat();
                        // Index hashes live in sibling nodes named table.index, so with table t
                        // and index i the path ends in /hash_exist/t.i.
                        byte[] hash = zookeeper.getData(zkpath_namespace + "/hash_exist" + "/" + tableName + "." + indexName, false, stat);

                        List<String> children = zookeeper.getChildren(zkpath_namespace + "/hash_tmp" + "/" + tableName + "." + indexName,
                                false);

                        for(String child: children)
                        {
                            stat = new Stat();
                            byte[] tmphash = zookeeper
                                    .getData(zkpath_namespace + "/hash_tmp" + "/" + tableName + "." + indexName + "/" + child, false, stat);

                            hash = HashUtil.merge_hash(hash, tmphash);
                        }

                        zookeeper.setData(zkpath_namespace + "/hash_exist" + "/" + tableName + "." + indexName, hash, -1);

                        HashObject hashObject = HashUtil.Parse(hash);

                        // The index meta row key uses the same table.index form as its ZooKeeper
                        // node.
                        Put put_table = new Put(ByteToObject.toBytes(tableName + "." + indexName));
                        put_table.addColumn(ByteToObject.toBytes("f"), ByteToObject.toBytes("hi"),
                                ByteToObject.toBytes(FormatStaticUtil.toString(hashObject.insert_count)));
                        put_table.addColumn(ByteToObject.toBytes("f"), ByteToObject.toBytes("hd"),
                                ByteToObject.toBytes(FormatStaticUtil.toString(hashObject.delete_count)));
                        put_table.addColumn(ByteToObject.toBytes("f"), ByteToObject.toBytes("hc"), hashObject.hash_code);
                        table_meta_index.put(put_table);
                        table_meta_index.flushCommits();

                        for(String child: children)
                        {
                            zookeeper.delete(zkpath_namespace + "/hash_tmp" + "/" + tableName + "." + indexName + "/" + child, -1);
                        }
                    }
                }
            }
            finally
            {
                // Runs whether the wait succeeded, failed or the merge threw, so this instance's
                // lock node for the table is always handed to Finish.
                ZKLockRW.Finish(zookeeper, node_path_table);

                if(print)
                    LogUtil.debug(" ********************************** " + method_name + " tablelock: finish " + node_path_table);
            }
        }
    }

    /**
     * Synchronized together with the started flag, so concurrent callers cannot launch a second
     * pair of threads.
     */
    public static synchronized void Start(Configuration configuration)
    {
        if(!started)
        {
            LogUtil.info(" ********************************** ObserverTool\tstart");

            ObserverMetaThread meta_thread = new ObserverMetaThread(configuration);
            meta_thread.start();

            ObserverHashThread hash_thread = new ObserverHashThread();
            hash_thread.start();

            // Set only after both threads have been started.
            started = true;
        }
    }
}
