/*
 * Stand-in for the platform's trace client (outside code that cannot be had): when enabled, logs
 * each trace point at FINE with the time since the thread's previous one.
 */
package com.zoho.logs.logclient;

import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Tracker {

	private static final Logger LOGGER = Logger.getLogger(Tracker.class.getName());
	private static final ThreadLocal<Long> LAST = ThreadLocal.withInitial(System::currentTimeMillis);

	public static boolean enableTracing = false;

	public static void traceTime(Object[] parts) {
		if (enableTracing) {
			long now = System.currentTimeMillis();
			LOGGER.log(Level.FINE, "{0} : {1} ms", new Object[] {String.join("", Arrays.stream(parts).map(String::valueOf).toList()), now - LAST.get()});
			LAST.set(now);
		}
	}
}
