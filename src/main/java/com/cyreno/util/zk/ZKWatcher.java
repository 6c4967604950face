/*
 * Watcher whose process method ignores every event it receives.
 */
package com.cyreno.util.zk;

import org.apache.zookeeper.WatchedEvent;
import org.apache.zookeeper.Watcher;

public class ZKWatcher implements Watcher {

  public void process(WatchedEvent event) {
  }

}
