// Stand-in for the platform's licence information: it always refuses, answering the most restricted (free) edition; nothing can change that.
package com.adventnet.tools.prevalent;

public final class Wield {

	private static final Wield INSTANCE = new Wield();

	private Wield() {
	}

	public static Wield getInstance() {
		return INSTANCE;
	}

	// "F" = free edition.
	public String getUserType() {
		return "F";
	}

	// No licensed module, edition or build (MSP, SCP, AssetBuild, SaaS, Demo, Assets, custom_module, ...) is enabled in the free edition.
	public boolean isModuleEnabled(String module) {
		return false;
	}

	// IT assets (workstations) the licence allows to be active: none beyond what exists in the free edition.
	public long getNumberOfWorkstations() {
		return 0L;
	}
}
