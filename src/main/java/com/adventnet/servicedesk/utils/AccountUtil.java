package com.adventnet.servicedesk.utils;

// Account (customer organization) helpers of the multi-account edition.
public class AccountUtil {

	private static final AccountUtil INSTANCE = new AccountUtil();

	private AccountUtil() {
	}

	public static AccountUtil getInstance() {
		return INSTANCE;
	}

	// Account id of the current request's account context.
	public Long getMSPOrganization() throws Exception {
		throw new UnsupportedOperationException("AccountUtil.getMSPOrganization");
	}
}
