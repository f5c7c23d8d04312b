/*
 * transformJSON returns nothing, so an implementation's whole effect must be made on the passed
 * entityJSON or on the other objects it receives.
 */
package com.calvodex.servicedesk.approval;

import java.util.Map;

import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;

// Module-specific final shaping of approval output; registered in MultiLevelApprovalUtil.allInstances.
public abstract class MLAModuleTransformer {

	public abstract void transformJSON(EntityBeanObject entityJSON, ListInfo listInfo, Map additionalInfo, NavigationInfo navInfo, String entityName) throws Exception;
}
