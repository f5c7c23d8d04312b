/*
 * Singleton answering installation-wide questions. isDemoBuild asks Wield whether the module named
 * "Demo" is enabled, with no caching here.
 */
package com.adventnet.servicedesk.server.utils;

import com.adventnet.tools.prevalent.Wield;

// Server-wide facts of the installation.
public class SDDataManager {

	private static final SDDataManager INSTANCE = new SDDataManager();

	private SDDataManager() {
	}

	public static SDDataManager getInstance() {
		return INSTANCE;
	}

	// True on the online demo set-up; answered from the licence.
	public boolean isDemoBuild() {
		return Wield.getInstance().isModuleEnabled("Demo");
	}
}
