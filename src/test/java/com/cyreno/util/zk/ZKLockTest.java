/*
 * Tests the ZooKeeper locks ZKLockRW (readers and writers) and ZKLockCEDU (table use with types c,
 * e, d and u). Create adds a node under a parent, WaitOnce tells whether that node may go ahead
 * now, and Finish removes it. The helper makes a persistent parent node with data true, and each
 * test uses its own parent path.
 */
package com.cyreno.util.zk;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.cyreno.MiniHost;

import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.ZooDefs;
import org.junit.Test;

public class ZKLockTest {

	private static ZKWrapper zookeeper(String parent) throws Exception {
		ZKWrapper zk = new ZKWrapper(MiniHost.zookeeper(MiniHost.util()), MiniHost.sessionTimeout);
		zk.create(parent, "true".getBytes("UTF-8"), ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT);
		return zk;
	}

	@Test
	public void readersWaitForEarlierWritersAndWritersForEveryone() throws Exception {
		String parent = "/locktest_rw";
		ZKWrapper zk = zookeeper(parent);
		String r1 = ZKLockRW.Create(zk, parent, "r", "test");
		String w2 = ZKLockRW.Create(zk, parent, "w", "test");
		String r3 = ZKLockRW.Create(zk, parent, "r", "test");
		// r1 goes first; w2 waits for r1, and r3 waits for the earlier writer w2 even though it is
		// a reader.
		assertTrue(ZKLockRW.WaitOnce(zk, parent, r1));
		assertFalse(ZKLockRW.WaitOnce(zk, parent, w2));
		assertFalse(ZKLockRW.WaitOnce(zk, parent, r3));
		ZKLockRW.Finish(zk, r1);
		assertTrue(ZKLockRW.WaitOnce(zk, parent, w2));
		ZKLockRW.Finish(zk, w2);
		assertTrue(ZKLockRW.WaitOnce(zk, parent, r3));
		zk.close();
	}

	@Test
	public void useLocksWaitOnlyForEarlierEditsAndPreCheckReadsTheTableState() throws Exception {
		ZKWrapper zk = zookeeper("/locktest");
		String table = "/locktest/table";
		// Once the table node holds c, PreCheck passes d but refuses c.
		assertFalse(ZKLockCEDU.PreCheck(zk, table, "d"));
		zk.setData(table, "c".getBytes("UTF-8"), -1);
		assertTrue(ZKLockCEDU.PreCheck(zk, table, "d"));
		assertFalse(ZKLockCEDU.PreCheck(zk, table, "c"));

		String u1 = ZKLockCEDU.Create(zk, table, "u", "test");
		String e2 = ZKLockCEDU.Create(zk, table, "e", "test");
		String u3 = ZKLockCEDU.Create(zk, table, "u", "test");
		// u3 waits for e2 but not for u1, so finishing e2 alone frees u3 while u1 is still held.
		assertTrue(ZKLockCEDU.WaitOnce(zk, table, u1));
		assertFalse(ZKLockCEDU.WaitOnce(zk, table, e2));
		assertFalse(ZKLockCEDU.WaitOnce(zk, table, u3));
		ZKLockCEDU.Finish(zk, e2);
		assertTrue(ZKLockCEDU.WaitOnce(zk, table, u3));

		// a drop under way refuses a new use, before and after its node is made
		String d4 = ZKLockCEDU.Create(zk, table, "d", "test");
		assertFalse(ZKLockCEDU.PreCheck(zk, table, "d"));
		String u5 = ZKLockCEDU.Create(zk, table, "u", "test");
		// The id is the numeric tail of the node path, after the table path and three more
		// characters.
		int u5_id = Integer.parseInt(u5.substring(table.length() + 3));
		// Check on u5's id refuses while the earlier d4 exists and passes once d4 finishes.
		assertFalse(ZKLockCEDU.Check(zk, table, u5_id, "d"));
		ZKLockCEDU.Finish(zk, d4);
		assertTrue(ZKLockCEDU.Check(zk, table, u5_id, "d"));
		zk.close();
	}
}
