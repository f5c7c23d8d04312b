/*
 * Reshapes approval entity JSON for v3 API responses, sharing state between calls through
 * transient values on the current APIRequest. For "all approvals" lists, initListRendering first
 * counts clarification rows per approval and stores that map. transformEntityJSON then, for each
 * row, names the module the approval belongs to, adds that module's id to a shared id map, strips
 * the other modules' attributes and adds clarification flags. Otherwise it marks approval levels
 * as current, attaches stage data to history entries, or drops "key" from approvals of other
 * users, then hands off to the module's registered MLA transformer.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.EntityTransformer;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;
import com.calvodex.servicedesk.approval.MLAModuleHandler;
import com.calvodex.servicedesk.approval.MLAModuleTransformer;
import com.calvodex.servicedesk.approval.util.MultiLevelApprovalUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.logging.Logger;

import org.json.JSONObject;

public class ApprovalTransformer extends EntityTransformer {

	private static final Logger LOGGER = Logger.getLogger(ApprovalTransformer.class.getName());

	@Override
	public void transformEntityJSON(EntityBeanObject entityJSON, ListInfo listInfo, Map additionalInfo, NavigationInfo navInfo)  throws Exception {
		// The base transformer runs first so the approval-specific changes below act on the
		// already populated bean.
		super.transformEntityJSON(entityJSON, listInfo, additionalInfo,navInfo);
		String entityName = entity.getName();
		transformJSON(entityJSON, listInfo, additionalInfo,navInfo,entityName);
	}
	
	public ApprovalTransformer(Entity entity) {
		super(entity);
	}
	
	private void transformJSON(EntityBeanObject entityJSON, ListInfo listInfo, Map additionalInfo,NavigationInfo navInfo,String entityName)  throws Exception {
		// The module is the first non-null key of approval_level, checked in the order request,
		// change, purchase_order, release, purchase_request; comparing toString() with "null" also
		// catches JSONObject.NULL values.
		if(APIContext.getAPIRequest().getTransientValue("FOR_ALL_APPROVALS") != null) {
			JSONObject level = entityJSON.getJSONObject("approval_level");
			
			String module = null;
			if(!level.get("request").toString().equals("null")) {
				module = "request";
				// Clarification flags are added only when the list request carries a filter name,
				// and they read the count map stored by initListRendering.
				if(APIContext.getAPIRequest().inputData.getListInfo().getFilterName() != null) {
					Long approvalId = entityJSON.getId();
					Long approvalStatusId = entityJSON.getJSONObject("status").getLong("id");
					
					HashMap<Long, Integer> approvalClrCountMap = (HashMap<Long, Integer>) APIContext.getAPIRequest().getTransientValue("Approval_Clarifications_Count_Map");
					int all_clarif_count = approvalClrCountMap.get(approvalId);
					entityJSON.put("clarifications_raised", all_clarif_count > 0);
					if(approvalStatusId.equals(MultiLevelApprovalUtil.pending_clarification)) {
						int pending_clarif_count = approvalClrCountMap.get(approvalId);
						entityJSON.put("pending_clarification_count", pending_clarif_count);					
						}
					}
				
				} else if(!level.get("change").toString().equals("null")) {
				module = "change";
				} else if(!level.get("purchase_order").toString().equals("null")) {
				module = "purchase_order";
				} else if(!level.get("release").toString().equals("null")) {
				module = "release";
				} else if(!level.get("purchase_request").toString().equals("null")) {
					module = "purchase_request";
				}
			
			// When a module was found, the level, history and MLA-delegation handling below is
			// skipped for this row.
			if(module != null) {
				entityJSON.put("associated_entity", module);
				updateModuleIdMapInAPIRequest(level,module);
				removeOtherModuleAttributes(level, module);
				return;
			}
		}
		
		APIRequest apiRequest = APIContext.getAPIRequest();
		// The module comes from the "approval_module" transient value, else from
		// MultiLevelApprovalUtil; if that lookup throws, module stays null and the MLA delegation
		// at the end is skipped.
		String module = apiRequest.getTransientValue("approval_module") != null ? (String) apiRequest.getTransientValue("approval_module") : null;
		try {
				module = module == null ? MultiLevelApprovalUtil.getInstance().getModule() : module;
		}	
		catch(Exception e) {
			// module stays unresolved
		}
		if(entityName.contains("approval_level") || entityName.contains("approval_levels")){
			Long moduleId = null;
						
			// The loop overwrites module on every pass: it stops at the first supported module
			// with a non-null object here, and if none matches, module ends as the last supported
			// module while moduleId stays null.
			for(int i=0;i< MultiLevelApprovalUtil.mla_supported_modules.size();i++) {
				module=MultiLevelApprovalUtil.mla_supported_modules.get(i);
				if(entityJSON.has(module) && !entityJSON.get(module).toString().equals("null")) {
					moduleId = entityJSON.getJSONObject(module).getLong("id");
					break;
				}
			}
			List<String> fieldsRequired = null;
			if(listInfo != null) {
				fieldsRequired = listInfo.getRequiredFields();
			}
			// When all fields or "value" are requested, value is rewritten as its string form with
			// type "percent", so a stored 50 is returned as "50".
			if(fieldsRequired == null || fieldsRequired.contains("value")) {
				Object value = entityJSON.get(Entity.getByName("approval_level").getFieldByName("value"));
				entityJSON.put(Entity.getByName("approval_level").getFieldByName("value"), value.toString());
				entityJSON.put(Entity.getByName("approval_level").getFieldByName("type"), "percent");
			}			
			Long currentLevelId;
			// A level id already stored on the request is reused; otherwise it is looked up from
			// the module id, module name and the "stageid" transient value.
			if ((APIContext.getAPIRequest().getTransientValue("CURRENT_APPROVAL_LEVEL_ID")) != null) {
				currentLevelId = (Long) APIContext.getAPIRequest().getTransientValue("CURRENT_APPROVAL_LEVEL_ID");
			} else
				currentLevelId = MultiLevelApprovalUtil.getInstance().getCurrentLevelId(moduleId, module, (Long) APIContext.getAPIRequest().getTransientValue("stageid"));
			
			// Long.equals gives false when currentLevelId is null, so no level is then marked
			// current.
			entityJSON.put(Entity.getByName("approval_level").getFieldByName("is_current"), (entityJSON.getId().equals(currentLevelId)));
		}
		else if(entityName.equals("approval_history")) {
			// Stage data is attached only for modules whose handler defines a stage column; the
			// LEVEL_STAGE_MAP lookup uses optLong, which yields 0 when the level has no id.
			MLAModuleHandler mlaModuleHandler = (MLAModuleHandler) MultiLevelApprovalUtil.allInstances.get(module).get("approval_handler");
			if(mlaModuleHandler.getStageColumn()!=null) {
				HashMap<Long,JSONObject> level_stage_map = (HashMap) APIContext.getAPIRequest().getTransientValue("LEVEL_STAGE_MAP");
				JSONObject stageJSON = level_stage_map.get((entityJSON.optJSONObject("approval_level").optLong("id")));
				entityJSON.put("stage", stageJSON);
				}					
		}
		
		else {
			// For plain approvals, "key" stays only when the approver id equals the requesting
			// user's id; a missing approver id reads as 0 through optLong.
			JSONObject approverJSON = entityJSON.optJSONObject("approver");
			if (approverJSON != null) {
				Long userId = approverJSON.optLong("id");
		        if (!Objects.equals(APIContext.getAPIRequest().userId, userId)) {
		            entityJSON.remove("key");
		        }
			}
		}

		// Delegation needs both a resolved module and an entry for it in allInstances holding an
		// "approval_transformer".
		MLAModuleTransformer mlaModuleTransformer = module != null && MultiLevelApprovalUtil.allInstances.get(module)!= null ? (MLAModuleTransformer) MultiLevelApprovalUtil.allInstances.get(module).get("approval_transformer") : null;
		if(mlaModuleTransformer != null) {
			mlaModuleTransformer.transformJSON(entityJSON,listInfo,additionalInfo,navInfo,entityName);
		}
	}
	/**
	 * Removes the keys of every supported module except the given one, and change_stage unless the
	 * module is change.
	 */
	private void removeOtherModuleAttributes(JSONObject level, String module) throws Exception {
		for(int i =0;i< MultiLevelApprovalUtil.mla_supported_modules.size();i++) {
			String supported_module=MultiLevelApprovalUtil.mla_supported_modules.get(i);
			if(!supported_module.equals(module)) {
				level.remove(supported_module);
			}
		}
		if(!module.equals("change")) {
			level.remove("change_stage");
		}
		if(module.equals("request")) {
			APIRequest apiRequest = APIContext.getAPIRequest();
			// With no "service_cost_viewable" value the setting defaults to "Approvers";
			// total_cost is removed when the setting is "None" or the cost is the string "0.00".
			String usersTypeAllowed = apiRequest.getTransientValue("service_cost_viewable") != null ? (String) apiRequest.getTransientValue("service_cost_viewable") : "Approvers";
			if("None".equals(usersTypeAllowed) || (level.getJSONObject("request").has("total_cost") && "0.00".equals(level.getJSONObject("request").get("total_cost")))) {
				level.getJSONObject("request").remove("total_cost");
			}
		}
	}
	
	/**
	 * Collects module ids across rows in one transient map, so request rows with ids 5 and 7 give
	 * {"request": [5, 7]}.
	 */
	private void updateModuleIdMapInAPIRequest(JSONObject levelJSON, String module) throws Exception {
		APIRequest apiRequest = APIContext.getAPIRequest();
		HashMap<String, ArrayList<Long>> moduleIdMap = (HashMap<String, ArrayList<Long>>) apiRequest.getTransientValue("Module_Id_Map");
		if(moduleIdMap == null) {
			moduleIdMap = new HashMap<String,ArrayList<Long>>();
		}
		Long module_id = levelJSON.getJSONObject(module).getLong("id");
		moduleIdMap.computeIfAbsent(module, (k) -> {return new ArrayList<Long>();}).add(module_id);
	
		// Storing the map back is what keeps a map created on the first call for later rows.
		apiRequest.setTransientValue("Module_Id_Map", moduleIdMap);
	}
	

	@Override
	public void putRefObjectForListView(EntityBeanObject entityJSON, Field currentField, Entity refEntity,
			Field fieldInRefEntity, Object value, ListInfo listInfo) throws Exception {
		super.putRefObjectForListView(entityJSON, currentField, refEntity, fieldInRefEntity, value, listInfo);
		// For identifier references to request with a non-null value, the default output is
		// replaced by a temporary bean built from that id.
		if (refEntity.getName().equals("request") && fieldInRefEntity.isIdentifier() && value != null) {
			EntityBeanObject woBean = EntityBeanUtil.getTempObject(refEntity, (Long) value);
			entityJSON.put(currentField.getName(), woBean);
		} 
	}

	@Override
	public void initListRendering(APIRequest apiRequest, Map<Long, Object[]> resultObj) throws Exception {		
		if(apiRequest.getTransientValue("FOR_ALL_APPROVALS") != null) {
			ArrayList<Long> approvalIds = new ArrayList<Long>(resultObj.keySet());
			// With an int argument, ArrayList.remove(0) removes by index, dropping whichever key
			// comes first in the key set's iteration order.
			approvalIds.remove(0);
			HashMap<Long, Integer> approvalClrCountMap = new HashMap<Long, Integer>();
			
			SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ApprovalClarification"));
			sql.addSelectColumn(Column.getColumn("ApprovalClarification", "APPROVALID"));
			sql.addSelectColumn(Column.getColumn("Comments", "COMMENTID"));
			sql.addSelectColumn(Column.getColumn("ApprovalClarification", "COMMENTID"));
			Join approvalClarificationJoin = new Join("ApprovalClarification", "Comments", new String[] { "COMMENTID" }, new String[] { "COMMENTID" }, Join.LEFT_JOIN);
			sql.addJoin(approvalClarificationJoin);
			// Limits rows to clarifications whose joined comment has a null PARENTID and whose
			// approval is among the listed ids.
			Criteria commentCrit = new Criteria(Column.getColumn("Comments", "PARENTID"), null, QueryConstants.EQUAL);
			Criteria idCrit = new Criteria(Column.getColumn("ApprovalClarification", "APPROVALID"), approvalIds.toArray(), QueryConstants.IN);
			sql.setCriteria(commentCrit.and(idCrit));
			
			DataObject dObj = DataAccessUtil.getInstance().get(sql);
			// Counts are taken by filtering the single fetched DataObject in memory, and approvals
			// with no rows get 0, so every id in approvalIds gets an entry.
			for (int i = 0; i < approvalIds.size(); i++) {
				Criteria appCrit = new Criteria(Column.getColumn("ApprovalClarification", "APPROVALID"), approvalIds.get(i), QueryConstants.EQUAL);
				Iterator itr = dObj.getRows("ApprovalClarification", appCrit);
				Integer count = 0;
				while (itr.hasNext()) {
					
					count++;
					itr.next();
				}
				
				approvalClrCountMap.put(approvalIds.get(i), count);
			}	
			
			// transformJSON reads this map for each row when clarification flags are requested.
			apiRequest.setTransientValue("Approval_Clarifications_Count_Map", approvalClrCountMap);
		}
	}

}
