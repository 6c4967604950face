/*
 * A one-shot thread that initializes the shared ObserverTool.container with its Configuration and
 * ObserverTool's ZooKeeper settings, unless it is already initialized; ObserverHashThread waits on
 * that initialized flag before its first pass.
 */
package com.cyreno.util.coprocessor;

import org.apache.hadoop.conf.Configuration;

public class ObserverMetaThread extends Thread {

	Configuration configuration;

	public ObserverMetaThread(Configuration configuration) {
		this.configuration = configuration;
	}


	boolean needStop = false;

	public void RequestStop() {
		needStop = true;
	}

	@Override
	public void run() {
		try {
			if (!ObserverTool.container.initialized) {
				ObserverTool.helper.Initialize(ObserverTool.container, configuration, ObserverTool.zookeeper_connectionAddress, ObserverTool.zookeeper_sessionTimeout, ObserverTool.print, ObserverTool.observer);
			}
		} catch (Exception exp) {
			exp.printStackTrace();
		}
	}
}
