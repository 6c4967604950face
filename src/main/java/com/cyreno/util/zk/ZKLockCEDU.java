/*
 * Implements a queue lock on ZooKeeper in which each waiter owns an ephemeral sequential child
 * named "<type>-<number>" under a parent node. A caller may test PreCheck first, then Create its
 * node, then poll WaitOnce or WaitFor until nothing ahead of it blocks, and finally call Finish to
 * delete the node. A 'u' node is blocked only by earlier 'e' nodes, and any other type is blocked
 * by every earlier node. PreCheck and Check also refuse when the parent's own data equals the
 * requested type.
 */
package com.cyreno.util.zk;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.ZooDefs;
import org.apache.zookeeper.data.Stat;

public class ZKLockCEDU {
  /**
   * Returns false when a lock node of type lock_type exists or the parent's data equals
   * lock_type; otherwise true.
   */
  public static boolean PreCheck(ZKWrapper zk, String parent_path, String lock_type)
      throws Exception {
    boolean success = false;

    Stat stat = zk.exists(parent_path, false);
    if (stat == null) {
      // A failure here is ignored, for example when another client created the parent first.
      // getChildren below throws if the parent still does not exist.
      try {
        zk.create(parent_path, "d".getBytes("UTF-8"), ZooDefs.Ids.OPEN_ACL_UNSAFE,
            CreateMode.PERSISTENT);
      } catch (Exception e) {
      }
    }

    String exist = null;
    List<String> children = zk.getChildren(parent_path, false);
    for (String child : children) {
      if (child.startsWith(lock_type + "-")) {
        exist = child;
        break;
      }
    }

    if (exist != null) {
      success = false;
    } else {
      stat = new Stat();
      byte[] data_bytes = zk.getData(parent_path, false, stat);
      String data = new String(data_bytes, "UTF-8");
      // The parent's data acts as a block: if it equals lock_type, the type is refused even when
      // no child nodes exist.
      if (data.equals(lock_type)) {
        success = false;
      } else {
        success = true;
      }
    }
    return success;
  }

  public static String Create(ZKWrapper zk, String parent_path, String lock_type,
      String lock_content) throws Exception {
    SimpleDateFormat sdf_yyyyMMdd = new SimpleDateFormat("yyyyMMddHHmmss");
    byte[] data = (sdf_yyyyMMdd.format(new Date()) + "_" + lock_content).getBytes("UTF-8");
    // ZooKeeper appends a ten-digit counter to the "type-" prefix, so for parent "/l" and type "e"
    // the returned path looks like "/l/e-0000000007". The node disappears when the session ends.
    String node_path =
        zk.create(parent_path + "/" + lock_type + "-", data, ZooDefs.Ids.OPEN_ACL_UNSAFE,
            CreateMode.EPHEMERAL_SEQUENTIAL);
    return node_path;
  }

  public static boolean Check(ZKWrapper zk, String parent_path, int sequence_id, String lock_type)
      throws Exception {
    boolean success = false;

    String exist = null;
    List<String> children = zk.getChildren(parent_path, false);
    for (String child : children) {
      // Parsing from index 2 runs before the type test. Every child must therefore be named with
      // one character, a hyphen, then digits, or a NumberFormatException escapes.
      int tmp_id = Integer.parseInt(child.substring(2));
      if (child.startsWith(lock_type + "-") && tmp_id < sequence_id) {
        exist = child;
        break;
      }
    }

    if (exist != null) {
      success = false;
    } else {
      Stat stat = new Stat();
      byte[] data_bytes = zk.getData(parent_path, false, stat);
      String data = new String(data_bytes, "UTF-8");
      if (data.equals(lock_type)) {
        success = false;
      } else {
        success = true;
      }
    }

    return success;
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
    // For parent "/l" and node "/l/e-0000000007", index 3 gives 'e' and the substring from index 5
    // gives "0000000007", which parses as 7.
    char lock_type = node_path.charAt(parent_path.length() + 1);
    int sequence_id = Integer.parseInt(node_path.substring(parent_path.length() + 3));

    // 找出排在前面的node
    String exist = null;
    List<String> children = zk.getChildren(parent_path, false);
    if (lock_type == 'u') {
      for (String child : children) {
        char tmp_lock_type = child.charAt(0);
        int tmp_id = Integer.parseInt(child.substring(2));
        if ((tmp_lock_type == 'e') && (tmp_id < sequence_id)) {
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
        if (lock_type == 'u') {
          for (String child : children) {
            char tmp_lock_type = child.charAt(0);
            int tmp_id = Integer.parseInt(child.substring(2));
            if ((tmp_lock_type == 'e') && (tmp_id < sequence_id)) {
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
        // Setting the watch through exists closes the gap between the scan and the wait. If the
        // earlier node is already gone, stat is null and the scan repeats instead of waiting for
        // an event that will not arrive.
        Stat stat = zk.exists(parent_path + "/" + exist, new ZKLockWatcher(singal));
        if (stat == null) {
          status = "begin";
        } else {
          status = "wait";
        }
      } else if (status.equals("wait")) {
        // The watcher sets this flag from ZooKeeper's event thread, and this loop polls it every
        // millisecond.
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
      // Version -1 deletes the node whatever its current version is.
      zk.delete(node_path, -1);
    }
  }
}
