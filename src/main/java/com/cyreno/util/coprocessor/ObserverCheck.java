package com.cyreno.util.coprocessor;

import com.cyreno.util.common.ByteToObject;
import com.cyreno.util.common.CyrenoConstant;
import com.cyreno.util.zk.ZKWrapper;

import java.util.List;

import org.apache.zookeeper.data.Stat;

public class ObserverCheck {

	/**
	 * When checking is on, this polls every millisecond with no time limit, until the thread is
	 * interrupted. When it is off, it just waits a fixed 5 seconds.
	 */
	public static void Wait(ZKWrapper zookeeper, String namespace, int repo_version) {
		if (CyrenoConstant.ObserverCheck) {
			while (!Check(zookeeper, namespace, repo_version)) {
				try {
					Thread.sleep(1);
				} catch (InterruptedException e) {
					// the caller may cancel the wait; the interrupt stays set for it
					Thread.currentThread().interrupt();
					return;
				}
			}
		} else {
			try {
				Thread.sleep(5000);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * True when no observer node exists or every observer reports at least repo_version. Any error
	 * counts as not ready.
	 */
	public static boolean Check(ZKWrapper zookeeper, String namespace, int repo_version) {
		String zkpath_namespace = CyrenoConstant.zk_ns + "/" + namespace;
		try {
			Stat stat = zookeeper.exists(zkpath_namespace + CyrenoConstant.zk_observer, false);
			if (stat == null) {
				return true;
			}
			List<String> childList = zookeeper.getChildren(zkpath_namespace + CyrenoConstant.zk_observer, false);
			for (String child : childList) {
				byte[] data = zookeeper.getData(zkpath_namespace + CyrenoConstant.zk_observer + "/" + child, false, null);
				String data_string = ByteToObject.toString(data);
				String version_string = data_string;
				// Node data is a version optionally followed by "_" and more text; only the
				// leading number is compared.
				int index = data_string.indexOf("_");
				if (index != -1) {
					version_string = data_string.substring(0, index);
				}
				int version = Integer.parseInt(version_string);
				if (version < repo_version) {
					return false;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}
}
