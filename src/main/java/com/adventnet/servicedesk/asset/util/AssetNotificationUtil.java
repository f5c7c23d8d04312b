/*
 * Singleton that records an in-app notice. It reads the names of the given resources with one IN
 * query, joins them into a sentence, and adds one AssetNotification row for the user through
 * DataAccessUtil.
 */
package com.adventnet.servicedesk.asset.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import java.util.Iterator;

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
		DataObject names = DataAccessUtil.getInstance().get("Resources",
				new Criteria(Column.getColumn("Resources", "RESOURCEID"), resourceIds, QueryConstants.IN));
		StringBuilder text = new StringBuilder("The following assets are assigned to you:");
		Iterator<Row> it = names.getRows("Resources");
		while (it.hasNext()) {
			// Names follow row order, with a comma after every name but the last, so A and B give
			// "...assigned to you: A, B". No rows leave only the opening sentence, and the notice
			// row is still added.
			text.append(' ').append(it.next().get("RESOURCENAME")).append(it.hasNext() ? "," : "");
		}
		DataObject dObj = DataAccessUtil.getInstance().constructDataObject();
		Row row = new Row("AssetNotification");
		row.set("USERID", userId);
		row.set("NOTIFIEDTIME", System.currentTimeMillis());
		row.set("DESCRIPTION", text.toString());
		dObj.addRow(row);
		DataAccessUtil.getInstance().add(dObj);
		// NOTIFICATIONID is never set here; it is read from the row after the add call.
		return (Long) row.get("NOTIFICATIONID");
	}
}
