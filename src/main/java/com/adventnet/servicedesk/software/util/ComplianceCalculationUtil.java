/*
 * Singleton that reads the automatic compliance calculation switch from the global configuration
 * on every call.
 */
package com.adventnet.servicedesk.software.util;

import com.adventnet.servicedesk.utils.GlobalConfigUtil;

// Software licence compliance settings.
public class ComplianceCalculationUtil {

	private static final ComplianceCalculationUtil INSTANCE = new ComplianceCalculationUtil();

	private ComplianceCalculationUtil() {
	}

	public static ComplianceCalculationUtil getInstance() {
		return INSTANCE;
	}

	// Is automatic compliance calculation switched on: setting SoftwareCompliance / AUTOMATIC_CALCULATION, on unless "false".
	public boolean getComplianceCalculationStatus() throws Exception {
		// Only the exact text "false" switches the setting off, so "False" and a missing setting
		// both count as on.
		return !"false".equals(GlobalConfigUtil.getInstance().getGlobalConfigValue("SoftwareCompliance", "AUTOMATIC_CALCULATION"));
	}
}
