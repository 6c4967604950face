/*
 * Implements a read/write lock on ZooKeeper in which each holder owns an ephemeral sequential
 * child named "<type>-<number>" under parent_path. Create adds the node, WaitOnce or WaitFor poll
 * until no earlier node blocks it, and Finish deletes it. An 'r' node is blocked only by earlier
 * 'w' nodes, so reads can share the lock, while any other type waits for every earlier node.
 */
package com.cyreno.util.zk;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.ZooDefs;
import org.apache.zookeeper.data.Stat;

public class ZKLockRW {
  public static String Create(ZKWrapper zk, String parent_path, String lock_type,
      String lock_content) throws Exception {
    SimpleDateFormat sdf_yyyyMMdd = new SimpleDateFormat("yyyyMMddHHmmss");
    byte[] data = (sdf_yyyyMMdd.format(new Date()) + "_" + lock_content).getBytes("UTF-8");
    // The parent must already exist. ZooKeeper appends a ten-digit counter, giving paths such as
    // "/l/r-0000000012", and removes the node when the session ends.
    String node_path =
        zk.create(parent_path + "/" + lock_type + "-", data, ZooDefs.Ids.OPEN_ACL_UNSAFE,
            CreateMode.EPHEMERAL_SEQUENTIAL);
    return node_path;
  }

  public static boolean WaitFor(ZKWrapper zk, String parent_path, String node_path, int seconds)
      throws Exception {
    boolean result = false;

    Date time_from = new Date();
    Date currentTime = null;
    do {
      boolean wait_success = WaitOnce(zk, parent_path, node_path);
      if (wait_success) {
        result = true;
        break;
      }
      Thread.sleep(1000);
      currentTime = new Date();
    } while (currentTime.getTime() - time_from.getTime() <= 1000L * seconds);
    return result;
  }

  public static boolean WaitOnce(ZKWrapper zk, String parent_path, String node_path)
      throws Exception {
    char lock_type = node_path.charAt(parent_path.length() + 1);
    // The index math skips the separator and the hyphen, so "/l/w-0000000004" with parent "/l"
    // yields type 'w' and sequence 4.
    int sequence_id = Integer.parseInt(node_path.substring(parent_path.length() + 3));

    // 找出排在前面的node
    String exist = null;
    List<String> children = zk.getChildren(parent_path, false);
    if (lock_type == 'r') {
      for (String child : children) {
        char tmp_lock_type = child.charAt(0);
        int tmp_id = Integer.parseInt(child.substring(2));
        if ((tmp_lock_type == 'w') && (tmp_id < sequence_id)) {
          exist = child;
          break;
        }
      }
    } else {
      for (String child : children) {
        // Every child name is parsed from index 2, so all children must follow the pattern of a
        // one-character type, a hyphen, then digits.
        int tmp_id = Integer.parseInt(child.substring(2));
        if (tmp_id < sequence_id) {
          exist = child;
          break;
        }
      }
    }
    if (exist != null) {
      return false;
    } else {
      return true;
    }
  }

  private static void Wait(ZKWrapper zk, String parent_path, String node_path) throws Exception {
    char lock_type = node_path.charAt(parent_path.length() + 1);
    int sequence_id = Integer.parseInt(node_path.substring(parent_path.length() + 3));

    String status = "begin";
    String exist = null;
    ZKLockSingal singal = null;

    while (true) {
      Thread.sleep(1);
      if (status.equals("begin")) {

        // 找出排在前面的node
        exist = null;
        List<String> children = zk.getChildren(parent_path, false);
        if (lock_type == 'r') {
          for (String child : children) {
            char tmp_lock_type = child.charAt(0);
            int tmp_id = Integer.parseInt(child.substring(2));
            if ((tmp_lock_type == 'w') && (tmp_id < sequence_id)) {
              exist = child;
              break;
            }
          }
        } else {
          for (String child : children) {
            int tmp_id = Integer.parseInt(child.substring(2));
            if (tmp_id < sequence_id) {
              exist = child;
              break;
            }
          }
        }

        if (exist != null) {
          status = "exist_Y";
        } else {
          status = "exist_N";
        }
      } else if (status.equals("exist_Y")) {
        singal = new ZKLockSingal();
        // If the earlier node was removed before the watch was set, stat is null and the scan is
        // redone.
        Stat stat = zk.exists(parent_path + "/" + exist, new ZKLockWatcher(singal));
        if (stat == null) {
          status = "begin";
        } else {
          status = "wait";
        }
      } else if (status.equals("wait")) {
        // ZKLockWatcher sets this flag on NodeDeleted, and this loop polls it every millisecond.
        if (singal.deleted) {
          status = "begin";
        }
      } else if (status.equals("exist_N")) {
        status = "success";
      } else if (status.equals("success")) {
        break;
      }
    }
  }

  public static void Finish(ZKWrapper zk, String node_path) throws Exception {
    Stat stat = zk.exists(node_path, false);
    if (stat != null) {
      zk.delete(node_path, -1);
    }
  }
}
