/*
 * Deletes a ZooKeeper subtree depth first, because a node that still has children cannot be
 * deleted. recursive removes the node itself and skips a missing node, while recursiveChildren
 * removes only the descendants.
 */
package com.cyreno.util.zk;

import java.util.List;

import org.apache.zookeeper.data.Stat;

public class ZKHelper {
  public static void recursive(ZKWrapper zk, String path) throws Exception {
    Stat stat = zk.exists(path, false);
    if (stat == null) {
      return;
    }
    List<String> children = zk.getChildren(path, false);
    for (String child : children) {
      // A one-character path is treated as the root "/", so children become "/a" rather than
      // "//a".
      String parentPath = (path.length() == 1 ? "/" : (path + "/"));
      String childPath = parentPath + child;
      recursive(zk, childPath);
    }

    zk.delete(path, -1);
  }

  public static void recursiveChildren(ZKWrapper zk, String path) throws Exception {
    List<String> children = zk.getChildren(path, false);
    for (String child : children) {
      String parentPath = (path.length() == 1 ? "/" : (path + "/"));
      String childPath = parentPath + child;
      recursive(zk, childPath);
    }
  }
}
