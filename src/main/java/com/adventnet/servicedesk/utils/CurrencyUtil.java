package com.adventnet.servicedesk.utils;

// Currency settings.
public class CurrencyUtil {

	public CurrencyUtil() {
	}

	public String getBaseCurrencySymbol() throws Exception {
		throw new UnsupportedOperationException("CurrencyUtil.getBaseCurrencySymbol");
	}
}
