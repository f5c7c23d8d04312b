package com.calvodex.servicedesk.approval.util;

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

	private MultiLevelApprovalUtil() {
	}

	public static MultiLevelApprovalUtil getInstance() {
		return INSTANCE;
	}

	public String getModule() throws Exception {
		throw new UnsupportedOperationException("MultiLevelApprovalUtil.getModule");
	}

	public Long getCurrentLevelId(Long moduleId, String module, Long stageId) throws Exception {
		throw new UnsupportedOperationException("MultiLevelApprovalUtil.getCurrentLevelId");
	}
}
