/*
 * Wraps one ZooKeeper client handle and serializes all operations on it through synchronized
 * methods. The connection opens lazily: exists reconnects when needed and, on a failed call,
 * closes the session and retries up to CyrenoConstant.retry_count more times. create, getChildren,
 * getData, setData and delete first check the node through that retrying exists, then make a
 * single call whose failure is logged and rethrown.
 */
package com.cyreno.util.zk;

import com.cyreno.util.common.CyrenoConstant;

import java.util.List;

import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.Watcher;
import org.apache.zookeeper.ZooKeeper;
import org.apache.zookeeper.data.ACL;
import org.apache.zookeeper.data.Stat;
import org.cyreno.util.log.LogUtil;

public class ZKWrapper {

  String zookeeper_connectionAddress;

  int zookeeper_sessionTimeout;

  ZooKeeper zk;

  /**
   * False while there is no usable handle. close resets it, so the next exists opens a new
   * session.
   */
  boolean initialized = false;

  public ZKWrapper(String zookeeper_connectionAddress, int zookeeper_sessionTimeout) {
    this.zookeeper_connectionAddress = zookeeper_connectionAddress;
    this.zookeeper_sessionTimeout = zookeeper_sessionTimeout;
    Initialize();
  }

  private void Initialize() {
    if (!initialized) {
      try {
        // The client is created with no default watcher, so callers that want events pass their
        // own Watcher.
        zk = new ZooKeeper(zookeeper_connectionAddress, zookeeper_sessionTimeout, null);
        initialized = true;
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  public synchronized Stat exists(String path, boolean watch) throws Exception {
    Stat result = existsInner(path, watch, CyrenoConstant.retry_count);
    return result;
  }

  private Stat existsInner(String path, boolean watch, int retry_count) throws Exception {
    Initialize();
    if (!initialized) {
      throw new Exception("ZooKeeper not connected!");
    }
    Stat result = null;
    try {
      result = zk.exists(path, watch);
    } catch (Exception e) {
      LogUtil.warn("exists " + path + "\n" + e);
      // Closing ends the session before the retry reconnects, and ZooKeeper then removes any
      // ephemeral nodes that session created. With retry_count 3, up to four attempts are made
      // before the last exception is thrown.
      close();
      if (retry_count <= 0) {
        throw e;
      } else {
        result = existsInner(path, watch, retry_count - 1);
      }
    }
    return result;
  }

  public synchronized Stat exists(String path, Watcher watcher) throws Exception {
    Stat result = exists(path, watcher, CyrenoConstant.retry_count);
    return result;
  }

  /**
   * Uses the same retry scheme as existsInner, but registers the given watcher on the node.
   */
  private Stat exists(String path, Watcher watcher, int retry_count) throws Exception {
    Initialize();
    if (!initialized) {
      throw new Exception("ZooKeeper not connected!");
    }
    Stat result = null;
    try {
      result = zk.exists(path, watcher);
    } catch (Exception e) {
      LogUtil.warn("exists " + path + "\n" + e);
      close();
      if (retry_count <= 0) {
        throw e;
      } else {
        result = exists(path, watcher, retry_count - 1);
      }
    }
    return result;
  }

  public synchronized String create(String path, byte[] data, List<ACL> acl, CreateMode createMode)
      throws Exception {
    // A sequential create checks only the prefix path, which normally does not exist. The check
    // therefore passes and ZooKeeper picks the final name.
    Stat statInner = exists(path, false);
    if (statInner != null) {
      throw new Exception("path exist:" + path);
    } else {
      try {
        String result = zk.create(path, data, acl, createMode);
        return result;
      } catch (Exception e) {
        LogUtil.warn("create " + path + "\n" + e);
        throw e;
      }
    }
  }

  public synchronized List<String> getChildren(String path, boolean watch) throws Exception {
    Stat statInner = exists(path, false);
    if (statInner == null) {
      throw new Exception("path not exist:" + path);
    } else {
      try {
        List<String> result = zk.getChildren(path, watch);
        return result;
      } catch (Exception e) {
        LogUtil.warn("getChildren " + path + "\n" + e);
        throw e;
      }
    }
  }

  public synchronized byte[] getData(String path, boolean watch, Stat stat) throws Exception {
    Stat statInner = exists(path, false);
    if (statInner == null) {
      throw new Exception("path not exist:" + path);
    } else {
      try {
        byte[] result = zk.getData(path, watch, stat);
        return result;
      } catch (Exception e) {
        LogUtil.warn("getData " + path + "\n" + e);
        throw e;
      }
    }
  }

  public synchronized Stat setData(String path, byte data[], int version) throws Exception {
    Stat statInner = exists(path, false);
    if (statInner == null) {
      throw new Exception("path not exist:" + path);
    } else {
      try {
        Stat result = zk.setData(path, data, version);
        return result;
      } catch (Exception e) {
        LogUtil.warn("setData " + path + "\n" + e);
        throw e;
      }
    }
  }

  public synchronized void delete(String path, int version) throws Exception {
    Stat statInner = exists(path, false);
    if (statInner == null) {
      throw new Exception("path not exist:" + path);
    } else {
      try {
        // Version -1 matches any version. ZooKeeper refuses to delete a node that still has
        // children.
        zk.delete(path, version);
      } catch (Exception e) {
        LogUtil.warn("delete " + path + "\n" + e);
        throw e;
      }
    }
  }

  /**
   * Does nothing when not connected. initialized is cleared even if zk.close throws, so the next
   * operation reconnects.
   */
  public synchronized void close() {
    if (!initialized) {
      return;
    }
    try {
      zk.close();
    } catch (Exception e) {
      LogUtil.warn(e);
    }
    initialized = false;
  }

}
