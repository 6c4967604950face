package com.cyreno.util.coprocessor;

import java.io.IOException;

import org.apache.hadoop.hbase.CoprocessorEnvironment;
import org.apache.hadoop.hbase.coprocessor.BaseMasterObserver;

/**
 * Only starts the shared observer tooling; it makes no table hooks.
 */
public class MasterObserver extends BaseMasterObserver {
	public static final String prefix_data = "data_";
	public static final String prefix_index = "index_";
	public static final String familyName = "f";

	@Override
	public void start(CoprocessorEnvironment ctx) throws IOException {
		// Runs on master start; an IOException thrown here fails the coprocessor load.
		ObserverTool.Start(ctx.getConfiguration());
	}

	@Override
	public void stop(CoprocessorEnvironment ctx) throws IOException {
	}

}
