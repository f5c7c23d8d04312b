/*
 * Per-thread help desk id that MDHSettings reads to choose the help desk row and query filter.
 */
package com.calvodex.mdh;

public class MDHThreadLocal {

	private static final ThreadLocal<Long> HELPDESK = new ThreadLocal<>();

	private MDHThreadLocal() {
	}

	// Id of the helpdesk (portal) the current thread works for, null when none is set.
	public static Long getHelpdesk() {
		return HELPDESK.get();
	}
}
