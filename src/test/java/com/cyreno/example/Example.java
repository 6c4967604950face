package com.cyreno.example;

import com.cyreno.MiniHost;
import com.cyreno.database.agent.CyrenoAgent;
import com.sagacloud.json.JSONObject;
import com.sagacloud.json.JSONValue;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.apache.hadoop.hbase.HBaseTestingUtility;

/**
 * Runs HBase with the coprocessors and drives a CyrenoAgent: makes the database named by the first
 * argument (default demo), then sends each non-blank line of standard input to Query as one JSON
 * object and prints the answer on one line.
 */
public class Example {
	public static void main(String[] args) throws Exception {
		String database = args.length > 0 ? args[0] : "demo";
		HBaseTestingUtility util = MiniHost.startCluster();
		// Built on the test cluster's configuration and ZooKeeper, the same as the tests.
		CyrenoAgent agent = new CyrenoAgent(util.getConfiguration(), MiniHost.zookeeper(util), MiniHost.sessionTimeout);
		agent.Start();
		agent.NDL_AddDatabase(database);

		BufferedReader reader = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
		String line;
		while ((line = reader.readLine()) != null) {
			if (line.trim().isEmpty()) {
				continue;
			}
			try {
				// A failure for one line, including a line that is not a JSON object, is printed
				// and the loop goes on.
				System.out.println(agent.Query((JSONObject) JSONValue.parse(line)).toJSONString());
			} catch (Exception e) {
				System.out.println("Query failed: " + e);
			}
		}

		// Reached only at end of input; the agent stops before the cluster shuts down.
		agent.Stop();
		util.shutdownMiniCluster();
		// the coprocessors' background threads never end, so the program ends itself
		System.exit(0);
	}
}
