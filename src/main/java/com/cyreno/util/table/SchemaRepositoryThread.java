package com.cyreno.util.table;

import org.cyreno.util.log.LogUtil;

/**
 * Background loop that re-reads schema metadata through the helper about once a second until
 * RequestStop is called.
 */
public class SchemaRepositoryThread extends Thread {
	volatile boolean	needStop		= false;

	public void RequestStop() {
		this.needStop = true;
	}

	SchemaRepositoryContainer	container;
	
	boolean	print			= false;
	boolean	observer		= false;

	String						node_path;
	SchemaRepositoryHelper		helper;

	public SchemaRepositoryThread(SchemaRepositoryContainer container, boolean print, boolean observer, SchemaRepositoryHelper helper) {
		this.container = container;
		this.print = print;
		this.observer=observer;
		this.helper = helper;
	}

	@Override
	public void run() {
		int cycle_count=30;
		int cycle_index=0;

		// Stop is checked only after a sleep and a read, so RequestStop takes effect within
		// roughly one cycle, not at once; needStop is volatile, so the loop sees a request made
		// on another thread.
		while (true) {
			cycle_index++;
			// cycle_index runs 1..29 then wraps to 0, so the alive line is logged once every 30
			// passes, about every 30 seconds.
			if( cycle_index >= cycle_count) cycle_index=0;

			//每30次循环打印存活一次
			if(cycle_index==0) LogUtil.warn(" ********************************** " + helper.full_name + " alive");
			
			// 线程休眠1000毫秒
			try {
				Thread.sleep(1000);
			} catch (Exception e) {
				e.printStackTrace();
			}

			// A failing ReadMeta is printed and the loop goes on, so one bad read never ends the
			// thread.
			try {
				// 循环看一下
				this.helper.ReadMeta(this.container, this.print, this.observer);
			} catch (Exception e) {
				e.printStackTrace();
			}

			// 现成停止吗？
			if (needStop) {
				break;
			}
		}
	}
}
