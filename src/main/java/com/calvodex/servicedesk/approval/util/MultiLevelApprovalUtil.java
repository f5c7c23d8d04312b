/*
 * Finds which approval module the API request in progress belongs to, and finds the approval level
 * now in progress on a record by scanning its ApprovalLevel rows. It also holds the public static
 * registry of per-module handlers and transformers, and the list of supported modules.
 */
package com.calvodex.servicedesk.approval.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.entity.Entity;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MultiLevelApprovalUtil {

	private static final MultiLevelApprovalUtil INSTANCE = new MultiLevelApprovalUtil();

	// module -> {"approval_handler": MLAModuleHandler, "approval_transformer": MLAModuleTransformer}
	public static final Map<String, Map<String, Object>> allInstances = new ConcurrentHashMap<>();

	// Modules with multi-level approval, in the order an approval level is matched against them.
	public static final List<String> mla_supported_modules = List.of("request", "change", "purchase_order", "release", "purchase_request");

	// Approval status id meaning "pending clarification".
	public static final Long pending_clarification = 5L;

	// Approval status id of an approved level or approval.
	private static final Long APPROVED = 2L;

	// ApprovalLevel column holding the record of each module whose approval levels are kept.
	private static final Map<String, String> LEVEL_COLUMNS = Map.of("request", "WORKORDERID", "change", "CHANGEID");

	private MultiLevelApprovalUtil() {
	}

	public static MultiLevelApprovalUtil getInstance() {
		return INSTANCE;
	}

	// Module of the API request in progress: its first path token (/requests/...), else its parent navigation.
	public String getModule() throws Exception {
		APIRequest request = APIContext.getAPIRequest();
		if (request != null) {
			// The first path token is tried before the parent navigation, so it wins when both
			// name supported modules.
			Entity first = request.firstTokenInPath == null ? null : Entity.getByPath(request.firstTokenInPath);
			if (first != null && mla_supported_modules.contains(first.getName())) {
				return first.getName();
			}
			Entity parent = request.navigationInfo == null ? null : request.navigationInfo.getParentEntity();
			if (parent != null && mla_supported_modules.contains(parent.getName())) {
				return parent.getName();
			}
		}
		throw new IllegalStateException("The current request belongs to no approval module");
	}

	// Level in progress of the module record (within the stage, when given): the lowest level not yet approved; null when none.
	public Long getCurrentLevelId(Long moduleId, String module, Long stageId) throws Exception {
		// A null record id returns null before the module is checked, so even an unsupported
		// module does not throw here.
		if (moduleId == null) {
			return null;
		}
		String column = LEVEL_COLUMNS.get(module);
		if (column == null) {
			throw new IllegalArgumentException("No approval levels are kept for module " + module);
		}
		Criteria criteria = new Criteria(Column.getColumn("ApprovalLevel", column), moduleId, QueryConstants.EQUAL);
		if (stageId != null) {
			criteria = criteria.and(new Criteria(Column.getColumn("ApprovalLevel", "STAGEID"), stageId, QueryConstants.EQUAL));
		}
		DataObject levels = DataAccessUtil.getInstance().get("ApprovalLevel", criteria);
		Long current = null;
		int lowest = Integer.MAX_VALUE;
		// containsTable guards against a DataObject with no ApprovalLevel rows; the loop then does
		// nothing and null is returned.
		for (Iterator<Row> it = levels.containsTable("ApprovalLevel") ? levels.getRows("ApprovalLevel") : null; it != null && it.hasNext();) {
			Row level = it.next();
			int levelNo = ((Number) level.get("LEVEL_NO")).intValue();
			// Example: levels 1 (status 2), 2 (status 1, id 31) and 3 (status 1, id 32) give 31.
			// The strict < keeps the first row seen among equal level numbers, and a null LEVEL_NO
			// throws NullPointerException.
			if (!APPROVED.equals(level.get("STATUSID")) && levelNo < lowest) {
				lowest = levelNo;
				current = level.getLong("APPROVAL_LEVELID");
			}
		}
		return current;
	}
}
