/*
 * Compile-time constants are inlined into the classes that read them, so changing a value needs
 * those classes recompiled.
 */
package com.calvodex.servicedesk.utils;

// Feature switches; off unless a feature is known to be available.
public class FeatureConfigurator {

	// Asset replenishment navigation entry in the MSP / SCP editions.
	public static final boolean IS_ASSET_REPLENISHMENT_ENABLED = false;

	private FeatureConfigurator() {
	}
}
