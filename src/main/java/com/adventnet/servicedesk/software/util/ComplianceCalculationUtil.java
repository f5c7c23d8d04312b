package com.adventnet.servicedesk.software.util;

// Software licence compliance settings.
public class ComplianceCalculationUtil {

	private static final ComplianceCalculationUtil INSTANCE = new ComplianceCalculationUtil();

	private ComplianceCalculationUtil() {
	}

	public static ComplianceCalculationUtil getInstance() {
		return INSTANCE;
	}

	// Is automatic compliance calculation switched on.
	public boolean getComplianceCalculationStatus() throws Exception {
		throw new UnsupportedOperationException("ComplianceCalculationUtil.getComplianceCalculationStatus");
	}
}
