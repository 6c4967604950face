/*
 * Watcher that sets its shared ZKLockSingal's deleted flag on a NodeDeleted event and ignores
 * every other event type, so a polling waiter sees the deletion.
 */
package com.cyreno.util.zk;

import org.apache.zookeeper.WatchedEvent;
import org.apache.zookeeper.Watcher;

public class ZKLockWatcher implements Watcher {
  ZKLockSingal singal;

  public ZKLockWatcher(ZKLockSingal singal) {
    this.singal = singal;
  }

  public void process(WatchedEvent event) {
    if (event.getType() == Watcher.Event.EventType.NodeDeleted) {
      singal.deleted = true;
    }
  }
}
