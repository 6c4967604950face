package com.cyreno;

import com.cyreno.database.agent.CyrenoAgent;
import com.cyreno.util.common.CyrenoConstant;
import com.sagacloud.json.JSONArray;
import com.sagacloud.json.JSONObject;
import com.sagacloud.json.JSONValue;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HBaseTestingUtility;

/**
 * The host: HBase's mini cluster (ZooKeeper, master and region server in this JVM, on the local
 * file system) with the project's coprocessors loaded, and one CyrenoAgent on it that every test
 * shares. Started once per JVM.
 */
public class MiniHost {
	/**
	 * In milliseconds: 30000 is 30 seconds. It is written to the ini file and also passed to the
	 * agent.
	 */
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
		// An absolute path, so the test JVM needs write access to /var/hbase; any existing file is
		// overwritten.
		File ini = new File("/var/hbase/coprocessor.ini");
		ini.getParentFile().mkdirs();
		FileWriter writer = new FileWriter(ini);
		writer.write("zookeeper_connectionAddress=" + zookeeper(result) + "\n");
		writer.write("zookeeper_sessionTimeout=" + sessionTimeout + "\n");
		writer.close();
		// One master and one region server.
		result.startMiniHBaseCluster(1, 1);
		return result;
	}

	public static String zookeeper(HBaseTestingUtility util) {
		// The mini cluster picks the port, so this is only valid after startMiniZKCluster.
		return "localhost:" + util.getZkCluster().getClientPort();
	}

	/**
	 * Synchronized so that test classes sharing the JVM start only one cluster.
	 */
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
			// util() runs first, so the cluster is up before the agent connects to its ZooKeeper.
			agent = new CyrenoAgent(util().getConfiguration(), zookeeper(util()), sessionTimeout);
			agent.Start();
		}
		return agent;
	}

	/**
	 * The meter table: key id and time, columns room and value; indexes is the "Indexes" JSON.
	 */
	public static JSONObject createMeter(String database, String table, String indexes) throws Exception {
		return query("{'QueryType':'table_create','Database':'" + database + "','Datatable':'" + table + "',"
				+ "'Definition':{'Key':['id','time'],'Columns':[{'Name':'id','Type':'String'},{'Name':'time','Type':'String'},"
				+ "{'Name':'room','Type':'String'},{'Name':'value','Type':'Double'}],'Indexes':" + indexes + "}}");
	}

	/**
	 * Puts rows "id/time/room/value" into the meter table.
	 */
	public static void putMeter(String database, String table, String... rows) throws Exception {
		StringBuilder objects = new StringBuilder();
		for (String row : rows) {
			String[] fields = row.split("/");
			// Fields go by position and value is left unquoted. "a/1/r1/1.0" gives
			// {'id':'a','time':'1','room':'r1','value':1.0}. A row with fewer than four fields
			// throws.
			objects.append(objects.length() > 0 ? "," : "").append("{'id':'" + fields[0] + "','time':'" + fields[1]
					+ "','room':'" + fields[2] + "','value':" + fields[3] + "}");
		}
		query("{'QueryType':'batch_put','Database':'" + database + "','Datatable':'" + table + "','InsertObjects':[" + objects + "]}");
	}

	/**
	 * The "id/time" of each row in a result's Content, in order.
	 */
	public static List<String> keys(JSONObject result) {
		List<String> keys = new ArrayList<String>();
		for (Object row : (JSONArray) result.get("Content")) {
			keys.add(((JSONObject) row).get("id") + "/" + ((JSONObject) row).get("time"));
		}
		return keys;
	}

	/**
	 * The value of one column in each row of a result's Content, in order.
	 */
	public static List<Object> column(JSONObject result, String name) {
		List<Object> values = new ArrayList<Object>();
		for (Object row : (JSONArray) result.get("Content")) {
			values.add(((JSONObject) row).get(name));
		}
		return values;
	}

	/**
	 * Polls table_count until it gives count, for at most 30 seconds; returns the last answer.
	 */
	public static JSONObject waitForCount(String database, String table, long count) throws Exception {
		return waitFor("{'QueryType':'table_count','Database':'" + database + "','Datatable':'" + table + "'}", "Count", count);
	}

	/**
	 * Sends one query until its answer's field equals value, for at most 30 seconds; returns the
	 * last answer.
	 */
	public static JSONObject waitFor(String json, String field, Object value) throws Exception {
		JSONObject result;
		long deadline = System.currentTimeMillis() + 30000;
		do {
			// Sleeps before the first query, so every call takes at least 300 ms.
			Thread.sleep(300);
			result = query(json);
		} while (!value.equals(result.get(field)) && System.currentTimeMillis() < deadline);
		return result;
	}

	/**
	 * Sends one JSON query, written with ' for ", to the shared agent.
	 */
	public static JSONObject query(String json) throws Exception {
		return query(agent(), json);
	}

	public static JSONObject query(CyrenoAgent agent, String json) throws Exception {
		// Every single quote is replaced, so a value cannot contain one.
		return agent.Query((JSONObject) JSONValue.parse(json.replace('\'', '"')));
	}
}
