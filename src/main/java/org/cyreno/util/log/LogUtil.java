package org.cyreno.util.log;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Static logging calls, written to the commons-logging log that HBase already uses.
 */
public class LogUtil {
	/**
	 * A single logger named after LogUtil, so every message shows this class rather than its
	 * caller.
	 */
	private static final Log log = LogFactory.getLog(LogUtil.class);

	public static void info(String message) {
		log.info(message);
	}

	/**
	 * Takes a message or an exception.
	 */
	public static void warn(Object message) {
		log.warn(message);
	}

	public static void debug(String message) {
		log.debug(message);
	}
}
