package com.adventnet.servicedesk.asset.util;

// Notifications sent about assets.
public class AssetNotificationUtil {

	private static final AssetNotificationUtil INSTANCE = new AssetNotificationUtil();

	private AssetNotificationUtil() {
	}

	public static AssetNotificationUtil getInstance() {
		return INSTANCE;
	}

	// Tells the new owner about the assigned resources; returns the notification id.
	public Long notifyAssignOwnerInfo(Long[] resourceIds, Long userId) throws Exception {
		throw new UnsupportedOperationException("AssetNotificationUtil.notifyAssignOwnerInfo");
	}
}
