/*
 * Flag that ZKLockWatcher sets when a watched node is deleted and that the Wait loops poll.
 */
package com.cyreno.util.zk;

public class ZKLockSingal {

  public boolean deleted;

  public ZKLockSingal() {
    deleted = false;
  }
}
