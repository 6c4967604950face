package com.cyreno;

import com.cyreno.database.agent.CyrenoAgent;
import com.cyreno.util.common.CyrenoConstant;
import com.sagacloud.json.JSONObject;
import com.sagacloud.json.JSONValue;

import java.io.File;
import java.io.FileWriter;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HBaseTestingUtility;

/**
 * The host: HBase's mini cluster (ZooKeeper, master and region server in this JVM, on the local
 * file system) with the project's coprocessors loaded, and one CyrenoAgent on it that every test
 * shares. Started once per JVM.
 */
public class MiniHost {
	public static final int sessionTimeout = 30000;

	private static HBaseTestingUtility util;
	private static CyrenoAgent agent;

	/**
	 * Starts ZooKeeper, writes /var/hbase/coprocessor.ini for it (ObserverTool reads it when its
	 * class loads), then starts HBase with MasterObserver and RegionObserver.
	 */
	public static HBaseTestingUtility startCluster() throws Exception {
		HBaseTestingUtility result = new HBaseTestingUtility();
		Configuration configuration = result.getConfiguration();
		configuration.set("hbase.coprocessor.master.classes", "com.cyreno.util.coprocessor.MasterObserver");
		configuration.set("hbase.coprocessor.region.classes", "com.cyreno.util.coprocessor.RegionObserver");
		result.startMiniZKCluster();
		File ini = new File("/var/hbase/coprocessor.ini");
		ini.getParentFile().mkdirs();
		FileWriter writer = new FileWriter(ini);
		writer.write("zookeeper_connectionAddress=" + zookeeper(result) + "\n");
		writer.write("zookeeper_sessionTimeout=" + sessionTimeout + "\n");
		writer.close();
		result.startMiniHBaseCluster(1, 1);
		return result;
	}

	public static String zookeeper(HBaseTestingUtility util) {
		return "localhost:" + util.getZkCluster().getClientPort();
	}

	public static synchronized HBaseTestingUtility util() throws Exception {
		if (util == null) {
			// a DDL call waits for the observers instead of sleeping; a table in use is released
			// a second after its last query
			CyrenoConstant.ObserverCheck = true;
			CyrenoConstant.table_timeout = 1000;
			util = startCluster();
		}
		return util;
	}

	public static synchronized CyrenoAgent agent() throws Exception {
		if (agent == null) {
			agent = new CyrenoAgent(util().getConfiguration(), zookeeper(util()), sessionTimeout);
			agent.Start();
		}
		return agent;
	}

	/**
	 * Sends one JSON query, written with ' for ", to the shared agent.
	 */
	public static JSONObject query(String json) throws Exception {
		return agent().Query((JSONObject) JSONValue.parse(json.replace('\'', '"')));
	}
}
