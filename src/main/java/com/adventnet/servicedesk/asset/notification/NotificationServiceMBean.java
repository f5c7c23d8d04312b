/*
 * Declares the service's life-cycle calls: create receives serviceDO, while start and stop take
 * nothing. Teardown is declared twice, as destory and destroy, and only destroy declares a checked
 * exception.
 */
package com.adventnet.servicedesk.asset.notification;

import com.adventnet.persistence.DataObject;

// Life cycle of the notification service as the service container drives it.
public interface NotificationServiceMBean {

	void create(DataObject serviceDO);

	void start();

	void stop();

	// Misspelt name kept: the service implements it under this name.
	void destory();

	void destroy() throws Exception;
}
