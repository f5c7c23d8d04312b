/*
 * Serves the department entity in the v3 API. It narrows list and allowed-value queries by the
 * current user's sites and by the deleted flag, and re-checks site access for a GET of a single
 * department. It also adds a "pending_associations" operation that reports and moves assets tied
 * to deleted departments. Site scoping comes from the static getSiteCriteria, which feeds both
 * applyScopingRulesForSelectQuery and isUserAllowedToViewDepartment, so list queries and
 * single-record reads use the same site filter. History entries are rewritten to show user and org
 * role names instead of ids, and child role-association adds and deletes record no history of
 * their own.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

public class DepartmentEntityHandler extends PartialDataHandler {

    public DepartmentEntityHandler(Entity entity){
        super(entity);
    }

    /**
     * Only narrows the parent's answer, never widens it: if the parent denies, false is returned,
     * and SDAdmin users keep the parent's result unchanged.
     */
    @Override
    public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception {
        boolean isAuthorized= super.isAuthorized(info, definedRoles, eob, apiRequest);
        if(isAuthorized && !ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")){
            if(eob != null){
                EntityOperation oper= info.originalEntityOperation;
                // Only a GET of one record with an id gets the site check; list reads and other
                // operations keep the parent's result.
                if(oper== EntityOperation.GET && eob.getId() != null){
                    return isUserAllowedToViewDepartment(apiRequest.userId,eob.getId());
                }
            }
        }

        return isAuthorized;
    }
	/**
	 * The site criteria is ANDed onto whatever criteria the query already has; when
	 * getSiteCriteria returns null (SDAdmin, or no "Restrict site access" role), the query is left
	 * as it is.
	 */
	@Override
	public void applyScopingRulesForSelectQuery(SelectQuery query, APIRequest apiRequest) throws Exception {
		Criteria siteCriteria=getSiteCriteria("DepartmentDefinition","SITEID");
		if(siteCriteria !=null){
			Criteria origCriteria=query.getCriteria();
			if(origCriteria !=null){
				origCriteria =origCriteria.and(siteCriteria);
			} else {
				origCriteria=siteCriteria;
			}
			query.setCriteria(origCriteria);
		}
	}

    /**
     * When the entity defines an inactive field, its name takes the third slot in place of "site",
     * so "site" is returned only when there is no inactive field.
     */
    protected String[] getFieldsForAllowedValues(){
    	Field deletedField =  APIFrameworkUtil.getInactiveField(entity);
    	if(deletedField !=null){
	    	return new String[] { "id", "name", deletedField.getName() };
    	}
        return new String[] { "id", "name", "site" };
    }

	/**
	 * The "pending_asset_associations" filter lists deleted departments that still own at least
	 * one resource. Any other list gets a deleted-flag criterion chosen from the list input and
	 * includeInactiveValue.
	 */
	@Override
	protected Criteria getFilterCriteria(SelectQuery sq,
			ListInfo input,NavigationInfo parent) throws SDPAPIException {
		Criteria cri = super.getFilterCriteria(sq, input , parent );
		Criteria newCri=null;
	    if(input !=null && "pending_asset_associations".equals(input.getFilterName())){
	    	SelectQuery subQuery = new SelectQueryImpl(Table.getTable("ResourceOwner"));
	    	subQuery.addSelectColumn(Column.getColumn("ResourceOwner","DEPTID").distinct());
	    	try {
				// Helpdesk settings narrow the subquery of owning departments; if that throws, the
				// error is printed and the subquery is used without that narrowing.
				MDHSettings.getInstance().updateHelpdeskCriteria(subQuery);
			} catch (Exception e) {
				e.printStackTrace();
			}	 
	    	// The distinct ResourceOwner.DEPTID values act as an IN list, so a deleted department
	    	// matches once no matter how many resources it owns.
	    	Column derColumn = new DerivedColumn("DEPTID",subQuery);
			newCri  =  new Criteria(Column.getColumn("DepartmentDefinition", "ISDELETED"), true, QueryConstants.EQUAL);
			newCri = newCri.and(new Criteria(Column.getColumn("DepartmentDefinition", "DEPTID"), derColumn, QueryConstants.IN));
	    } else {
        	Boolean isDeletedGet = isDeletedDeptListView(input);
        	APIRequest apiRequest = APIContext.getAPIRequest();
        	// Worked cases: a deleted-department search gives ISDELETED = true whatever the
        	// inactive setting; no such search with includeInactiveValue false gives ISDELETED =
        	// false; no such search with includeInactiveValue true leaves newCri null, so no
        	// deleted-flag filter is built.
        	if(isDeletedGet || !apiRequest.inputData.includeInactiveValue) {
        		newCri = new Criteria(Column.getColumn("DepartmentDefinition", "ISDELETED"), isDeletedGet, QueryConstants.EQUAL);
        	}
	    }
	    
		// The parent's criteria comes first and the deleted-flag criterion is ANDed onto it; when
		// the parent gives none, newCri is returned alone.
		if(cri != null){
			cri = cri.and(newCri);			
		} else {
			cri = newCri;
		}
		return cri;

    }
	 

    /**
     * Site admins and users with restricted access see only departments in their mapped sites.
     * That is ANDed with the incoming criteria, and deleted departments are then excluded unless
     * inactive values are requested.
     */
    protected Criteria getBaseCriteriaForAllowedValues(Criteria toReturn,Entity referringEntity,Field referringField,
    		Long referringEntityId, JSONObject thisEntityJSON,ArrayList<Long> currentValueInDB,APIRequest apiRequest)throws Exception{
        Criteria finalCriteria=null;
    	if(ServiceDeskUtil.getInstance().isUserContainsRole("SDSiteAdmin") || ServiceDeskUtil.getInstance().isRestrictedAccess()){
            Vector<Long> siteIDs = ServiceDeskUtil.getInstance().getUserSiteMappingCache(APIContext.getLoggedInUserId());
            // Null entries are dropped from the site list before it becomes an IN list;
            // departments without a site are admitted only through the explicit null comparison
            // below.
            siteIDs.remove(null);
            Criteria siteCri = new Criteria(Column.getColumn("DepartmentDefinition","SITEID"),siteIDs.toArray(),QueryConstants.IN);
            if(ServiceDeskUtil.getInstance().isUserContainsRole("Resources not in any site")){
            	siteCri = siteCri.or(new Criteria(Column.getColumn("DepartmentDefinition","SITEID"),null,QueryConstants.EQUAL));
            }
            finalCriteria= siteCri;
        }
        if(toReturn ==null){
        	toReturn= finalCriteria;
    	} else if(finalCriteria !=null) {
    		toReturn= toReturn.and(finalCriteria);
    	}
        // This runs even when no site or incoming criteria exist, so the result is at least
        // ISDELETED = false unless inactive values are asked for.
        if(!apiRequest.inputData.includeInactiveValue) {
        	if(toReturn != null){
        		toReturn = toReturn.and(new Criteria(Column.getColumn("DepartmentDefinition", "ISDELETED"), false, QueryConstants.EQUAL));    
    		} else{
    			toReturn =  new Criteria(Column.getColumn("DepartmentDefinition", "ISDELETED"), false, QueryConstants.EQUAL);    			
    		}
        }
    	return toReturn;    	
    }

    /**
     * Returns true when list_info asks for deleted departments, either as a boolean is_deleted in
     * search_fields or as a search_criteria entry with field "is_deleted" and value "true". When
     * search_fields is present, search_criteria is not looked at.
     */
    public Boolean isDeletedDeptListView(ListInfo input){
        Boolean toReturn=false;
        if(input!=null) {
            JSONObject jObj = input.getListInfo();
            if (jObj != null && jObj.has("search_fields")) {
                JSONObject searchJSON = jObj.getJSONObject("search_fields");
                if(searchJSON != null && searchJSON.has("is_deleted")&& searchJSON.getBoolean("is_deleted")){
                    toReturn= true;
                }
            }else if(jObj != null && jObj.has("search_criteria")){
                // search_criteria may be a single object or an array; optJSONObject returns null
                // for an array, which sends control to the array branch below.
                JSONObject searchJSON = jObj.optJSONObject("search_criteria");
                if(searchJSON != null && searchJSON.has("field")&& "is_deleted".equals(searchJSON.getString("field")) && searchJSON.has("value") && "true".equals(searchJSON.getString("value"))){
                    toReturn= true;
                }else if(searchJSON == null){
                    JSONArray searchJSONArray = jObj.optJSONArray("search_criteria");
                    // Any one matching entry makes the result true. For example
                    // [{"field":"name","value":"x"},{"field":"is_deleted","value":"true"}] gives
                    // true through the second entry.
                    for(int i=0;i<searchJSONArray.length();i++){
                        JSONObject temp = searchJSONArray.getJSONObject(i);
                        if(temp != null && temp.has("field")&& "is_deleted".equals(temp.getString("field")) && temp.has("value") && "true".equals(temp.getString("value"))){
                            toReturn= true;
                        }
                    }

                }
            }
        }
        return toReturn;
    }
    
    /**
     * Only the "pending_associations" operation is handled here; everything else goes to the
     * parent. An SDPAPIException is rethrown unchanged, and any other exception becomes
     * SDPAPIException 4004.
     */
    @Override
    public APIResult handleOperation(APIRequest apiRequest) throws Exception {
        String operationName = apiRequest.convenienceOperationName;
        EntityOperation operation = apiRequest.operation;
        try{
        	if ("pending_associations".equals(operationName)) {
        		EntityOrRelationshipResponse er = new EntityOrRelationshipResponse(operationName);
        		if(operation==EntityOperation.GET){
        			JSONObject response = new JSONObject();
        			Boolean isAssetsAssociated = true;
        			Boolean isUsedInPortalCri = true;
        			// One subquery of deleted department ids is shared by both probe queries
        			// below.
        			SelectQuery subQuery = new SelectQueryImpl(Table.getTable("DepartmentDefinition"));
        			subQuery.addSelectColumn(Column.getColumn("DepartmentDefinition","DEPTID"));
        			subQuery.setCriteria(new Criteria(Column.getColumn("DepartmentDefinition", "ISDELETED"), true, QueryConstants.EQUAL));
        			Column derColumn = new DerivedColumn("DEPTID",subQuery);

        			SelectQuery query = new SelectQueryImpl(Table.getTable("UserCriteriaDepartmentValues"));
        			query.addSelectColumn(Column.getColumn("UserCriteriaDepartmentValues","ID"));
        			query.setCriteria(new Criteria(Column.getColumn("UserCriteriaDepartmentValues","VALUEID"),derColumn, QueryConstants.IN));
        			// Range(0,1) fetches at most one row, since only whether any row exists
        			// matters.
        			query.setRange(new Range(0,1));
        			DataObject userDO = ResourcesUtil.getInstance().get(query);
        			
        			query = new SelectQueryImpl(Table.getTable("ResourceOwner"));
        			query.addSelectColumn(Column.getColumn("ResourceOwner","RESOURCEOWNERID"));
        			query.setCriteria(new Criteria(Column.getColumn("ResourceOwner","DEPTID"),derColumn, QueryConstants.IN));
        			query.setRange(new Range(0,1));
        			DataObject assetDO = ResourcesUtil.getInstance().get(query);
        			
        			// Both flags start true and are cleared when a probe returns nothing. For
        			// example, a resource owned by a deleted department with no user-criteria
        			// reference gives {"associated_assets":true,"user_criteria":false}.
        			if(userDO == null || userDO.isEmpty() || !userDO.containsTable("UserCriteriaDepartmentValues")){
        				isUsedInPortalCri = false;
        			}
        			if(assetDO == null || assetDO.isEmpty() || !assetDO.containsTable("ResourceOwner")){
        				isAssetsAssociated = false;
        			}
        			response.put("associated_assets",isAssetsAssociated);
        			response.put("user_criteria",isUsedInPortalCri);
        			
        			er.setData(response);
        		} else if(operation==EntityOperation.UPDATE){
        			JSONObject inputJSON = apiRequest.inputData.getInputJSON();
        			EntityMessages em = new EntityMessages();
        			Long[] inactiveDepts = apiRequest.inputData.getEntityIDs();
        			// optLong returns 0 for a missing key, so an absent state_id or department_id
        			// fails the > 0 checks below.
        			Long moveToState = inputJSON.optLong("state_id");
        			Long moveToDept = inputJSON.optLong("department_id");
        			Boolean changeAssetSite = inputJSON.optBoolean("change_asset_site");
        			try {
        				DataObject deptDO = ServiceDeskUtil.getInstance().getDepartmentDO();
        				Long deptId=null;
        				Long stateId=null;
        				// A state target takes precedence: when state_id is positive,
        				// department_id is never checked and deptId stays null. A state that can't
        				// be read, or that makes ownership mandatory, is rejected with a message.
        				if(moveToState > 0){
		        			JSONObject stateBean = SDPAPIUtil.getJSONObjectForEntity("asset_state", moveToState, EntityOperation.GET, null, null, true, null);
		        			if(stateBean == null ){
		        				em.addLocalizedMesasge(MessageType.FAILED,"sdp.esm.dept.move.assets.invalidstate");
		        			} else if(stateBean.optBoolean("is_ownership_mandatory")){
		        				em.addLocalizedMesasge(MessageType.FAILED,"sdp.inventory.listview.modifystate.ownermandatory");
		        			} else {
		        				stateId = moveToState;
		        			}
    					} else if(moveToDept >0 && deptDO != null && deptDO.containsTable("DepartmentDefinition")) {
	    						Criteria cri = new Criteria(Column.getColumn("DepartmentDefinition", "DEPTID"), moveToDept, QueryConstants.EQUAL);
	    					    cri = cri.and(Column.getColumn("DepartmentDefinition", "ISDELETED"), false, QueryConstants.EQUAL);
	    					    Row row = deptDO.getRow("DepartmentDefinition", cri);
	    					    if(row == null){
	    					    	em.addLocalizedMesasge(MessageType.FAILED,"sdp.esm.dept.move.assets.invaliddept");
	    					    } else {
        					    	deptId = moveToDept;	    					    	
	    					    }
    					}
        				// Nothing is moved unless one target passed validation, so a rejected
        				// target leaves just its failure message.
        				if (deptId !=null || stateId != null) {
							for (int i = 0; i < inactiveDepts.length; i++) {
								Long inactiveDept = inactiveDepts[i];
								String[] params = { ServiceDeskUtil.getInstance().getDepartmentName(inactiveDept) };
								// Each department runs in its own transaction, so a move already
								// committed for one department stands when a later one fails. Each
								// department gets its own success or error message, named by its
								// department name.
								try {
									apiRequest.beginTxn();
									// moveToState is passed as read, which is 0 when the
									// department route was taken.
									AssetUtil.getInstance().changeDeptAssociations(inactiveDept, deptId, moveToState,
													changeAssetSite, apiRequest.userId);
									em.addLocalizedMesasge(MessageType.SUCCESS, "sdp.esm.dept.move.assets.success", params);
									apiRequest.commitTxn();
								} catch (Exception e) {
									e.printStackTrace();
									em.addLocalizedMesasge(MessageType.FAILED, "sdp.esm.dept.move.assets.error", params);
								} finally {
									apiRequest.endTxn();
								}
							}
						}
        			} catch (Exception e) {
        				// Failures outside the per-department transactions, such as loading
        				// departments or the state, become a generic failure message instead of an
        				// exception.
        				em.addLocalizedMesasge(MessageType.FAILED, "sdp.admin.department.deletedepartment.failure.defaulterror");
						e.printStackTrace();
        			}
        			er.addMessages(em);
        		}
        		return new APIResult(er);
        	}
        	return super.handleOperation(apiRequest);
        } catch(Exception e){
        	if(e instanceof SDPAPIException){
        		throw e;
        	}
        	throw new SDPAPIException(4004);
        }
    }
	    
	    /**
	     * Looks up the department by id together with the current user's site criteria. The result
	     * is true only when a row with a DEPTID comes back, so a missing department or one outside
	     * the user's sites gives false.
	     */
	    public static boolean isUserAllowedToViewDepartment(Long userId,Long departmentId) throws Exception {

	        SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("DepartmentDefinition"));
	        sq.addSelectColumn(Column.getColumn("DepartmentDefinition", "DEPTID"));
	        sq.addSelectColumn(Column.getColumn("DepartmentDefinition", "DEPTNAME"));
	        sq.addSelectColumn(Column.getColumn("DepartmentDefinition", "SITEID"));
	        Criteria departmentCriteria = new Criteria(Column.getColumn("DepartmentDefinition", "DEPTID"), departmentId, QueryConstants.EQUAL);
			
			// getSiteCriteria reads the current user from ServiceDeskUtil, not the userId
			// argument.
			Criteria siteCriteria = getSiteCriteria("DepartmentDefinition", "SITEID");
			if (siteCriteria != null) {
				sq.setCriteria(departmentCriteria.and(siteCriteria));
			} else {
				sq.setCriteria(departmentCriteria);
			}

	        boolean isUserAllowed = false;
	        DataObject departmentDO = DataAccessUtil.getInstance().get(sq);
	        if (departmentDO != null) {
	            Row departmentRow = departmentDO.getFirstRow("DepartmentDefinition");
	            if(departmentRow != null && departmentRow.get("DEPTID")!=null){
	            	isUserAllowed = true;
	            }
	        }
	        
	        return isUserAllowed;
	    }
	    
		/**
		 * Returns null for SDAdmin users and for users without "Restrict site access", meaning no
		 * site filter. Otherwise it builds an IN on the user's associated sites, ORed with a
		 * null-site match when the user has "Resources not in any site". Example: sites [2,5] plus
		 * that role give SITEID IN (2,5) OR SITEID = null.
		 */
		public static Criteria getSiteCriteria(String critTableName, String critSiteColumn) throws Exception {
			Object[] siteIds = ServiceDeskUtil.getInstance().getAssociatedSites(ServiceDeskUtil.getInstance().getUserId()).toArray();
			Criteria siteCriteria = null;
			if (!ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin") && ServiceDeskUtil.getInstance().isUserContainsRole("Restrict site access")) {
				if (siteIds != null) {
					siteCriteria = new Criteria(Column.getColumn(critTableName, critSiteColumn), siteIds, QueryConstants.IN);
				}
				if (ServiceDeskUtil.getInstance().isUserContainsRole("Resources not in any site")) {
					if (siteCriteria != null) {
						siteCriteria = siteCriteria.or(new Criteria(Column.getColumn(critTableName, critSiteColumn), null, QueryConstants.EQUAL));
					} else {
						siteCriteria = new Criteria(Column.getColumn(critTableName, critSiteColumn), null, QueryConstants.EQUAL);
					}
				}
			}
			return siteCriteria;
		}


		/**
		 * After the parent's transform, add and delete entries are returned untouched. For other
		 * operations each diff entry is rewritten: user ids become user names for role
		 * associations and department_head, and the is_deleted field label becomes a localized
		 * text.
		 */
		@Override
		protected JSONObject transformHistoryJson(JSONObject historyJson, Row historyRowData) throws Exception {
		    super.transformHistoryJson(historyJson,historyRowData);
		    String operationName = historyRowData.getString("OPERATION");
		    if(operationName.equals("add") || operationName.equals("delete")){
		        return historyJson;
            }
		    JSONArray diffJSONArray =historyJson.getJSONArray("diff");
		    for(int i=0;i<diffJSONArray.length();i++) {
		        JSONObject unitJSONObject = diffJSONArray.getJSONObject(i);
		        JSONObject field = unitJSONObject.getJSONObject("field");
		        if(operationName.startsWith("department_role_association_")){
                    String previous_value = unitJSONObject.optString("previous_value");
                    String current_value = unitJSONObject.optString("current_value");
                    // An empty optString means no value was recorded on that side, so only
                    // non-empty ids are resolved to names.
                    if(!previous_value.equals("")) {
                        String previous_name = SDPAPIUtil.getRefEntityPartialData(Entity.getByName("user"), Long.parseLong(previous_value)).getString("name");
                        unitJSONObject.put("previous_value", previous_name);
                    }
                    if(!current_value.equals("")) {
                        String current_name = SDPAPIUtil.getRefEntityPartialData(Entity.getByName("user"), Long.parseLong(current_value)).getString("name");
                        unitJSONObject.put("current_value", current_name);
                    }
                    // The operation name ends with the org role id. For example,
                    // "department_role_association_17" gives orgRoleIDString "17" and
                    // operationName "department_role_association".
                    String orgRoleIDString = operationName.substring(operationName.lastIndexOf("_") + 1);
                    operationName = operationName.substring(0,operationName.lastIndexOf("_"));

                    Long orgRoleID = Long.parseLong(orgRoleIDString);
                    JSONObject partialData = SDPAPIUtil.getRefEntityPartialData(Entity.getByName("org_role"), orgRoleID);
                    // When the role no longer resolves, the data of deleted records is tried.
                    // Exceptions from that lookup are ignored, and the bare role id becomes the
                    // field name when no name is found.
                    if(partialData == null || partialData.length() == 0){
                        try{
                            partialData = getPartialDataForDeletedRecords(Entity.getByName("org_role"), orgRoleID);
                        }catch (Exception e){

                        }
                    }
                    if (partialData != null && partialData.length() != 0) {
                        Object orgRoleName = partialData.get("name");
                        field.put("name", orgRoleName);

                    } else {
                        field.put("name", orgRoleID);
                    }
                    // Role-association and department_head changes are reported to the client as
                    // an "edit".
                    historyJson.put("operation", "edit");
                }else if(field.optString("name") != null && field.optString("name").equals("department_head")){
                    String previous_value = unitJSONObject.optString("previous_value");
                    String current_value = unitJSONObject.optString("current_value");
                    if(!previous_value.equals("")) {
                        String previous_name = SDPAPIUtil.getRefEntityPartialData(Entity.getByName("user"), Long.parseLong(previous_value)).getString("name");
                        unitJSONObject.put("previous_value", previous_name);
                    }
                    if(!current_value.equals("")) {
                        String current_name = SDPAPIUtil.getRefEntityPartialData(Entity.getByName("user"), Long.parseLong(current_value)).getString("name");
                        unitJSONObject.put("current_value", current_name);
                    }
                    historyJson.put("operation", "edit");
                }else if(operationName.equals("edit") && field.has("name") && field.getString("name").equals("is_deleted")){
                    Long userId = ServiceDeskUtil.getInstance().getUserId();
                    ResourceBundle bnd = ResourcesUtil.getInstance().getResourceBundle(ResourcesUtil.getInstance().getLocale(userId));
                    field.put("name", bnd.getString("sdp.admin.listview.notfurtherusage"));
                }
            }
		    return historyJson;
		}

    /**
     * Role-association adds and deletes on child records write no history entry of their own;
     * every other child operation goes to the parent.
     */
    @Override
    protected void addHistoryForChildOperation(Long parentId, Entity childEntity, String operation, String desc, EntityBeanObject childObj, DataObject childDO, Map<String, Long> entityIDMap) throws Exception {
        String childOprName = getOperationNameForHistory(childEntity, operation, entityIDMap);
        if(childOprName.equals("department_role_association_add") || childOprName.equals("department_role_association_delete")){
            return ;
        }
        super.addHistoryForChildOperation(parentId, childEntity, operation, desc, childObj, childDO, entityIDMap);
    }

		/**
		 * In the "udf_refer_entity_fields" context, is_deleted and id are left out of the meta
		 * info; in any other context the parent decides.
		 */
		@Override
		protected boolean includeFieldInMetainfo(Field field,
												 InputData inputData, NavigationInfo parentInfo) {
			if (inputData != null && inputData.getContextParam() != null) {
				if (inputData.getContextParam().equals("udf_refer_entity_fields")) {
					if ("is_deleted".equals(field.getName())) {
						return false;
					} else if ("id".equals(field.getName())) {
						return false;
					}					
				}
			}
			return super.includeFieldInMetainfo(field, inputData, parentInfo);
		}
				
		/**
		 * For the site field, "-1" is turned into null. For EQUAL or NOT_EQUAL the single value is
		 * replaced. For other comparators each "-1" in an array is replaced in place in the
		 * caller's array, so ["3","-1"] becomes ["3",null].
		 */
		@Override
		protected Criteria getCriteriaForField(Field field, Object val, int comparator) throws Exception {
			if(field.getName().equals("site")){
				// "-1" stands for "no site"
				if(comparator == QueryConstants.EQUAL || comparator == QueryConstants.NOT_EQUAL){
					if("-1".equals(val)){
						val = null;
					}
				} else if(val != null && val.getClass().isArray()) {
					for (int i = 0; i < ((Object[]) val).length; i++) {
						if ("-1".equals(((Object[]) val)[i])) {
							((Object[]) val)[i] = null;
						}
					}
				}
			}
			return super.getCriteriaForField(field, val, comparator);
		}

    /**
     * Only for request paths starting with "/o365_users" that refer to the site entity: users with
     * restricted asset access see just the sites mapped to them. Other cases go to the parent.
     */
    @Override
    protected Criteria modifyCriteriaForReferEntityAllowedValues(Criteria baseCrit, Entity referEnt, Long id, Field referringField, Object referEntData, Object currentValueInDB, ArrayList<Join> joins, APIRequest apiRequest) throws Exception {
        Criteria finalCriteria=null;
        if(apiRequest.reqPath!=null && apiRequest.reqPath.startsWith("/o365_users")&& referEnt.getName().equals("site")){
            long userId = apiRequest != null ? apiRequest.userId : ServiceDeskUtil.getInstance().getUserId();
            boolean restrictedAccess = ServiceDeskUtil.getInstance().isRestrictedAccess("Assets", Long.valueOf(userId));
            if (restrictedAccess) {
                // The left join with a USERID match and a non-null SITEID keeps only sites that
                // have a mapping row for this user.
                joins.add(new Join("SiteDefinition", "UserSiteMapping", new String[]{"SITEID"}, new String[]{"SITEID"}, Join.LEFT_JOIN));
                finalCriteria = new Criteria(Column.getColumn("UserSiteMapping", "USERID"), Long.valueOf(userId), QueryConstants.EQUAL);
                // Only sites mapped to the user
                finalCriteria = finalCriteria.and(new Criteria(Column.getColumn("UserSiteMapping", "SITEID"), null, QueryConstants.NOT_EQUAL));
            }
            // The base criteria is merged in when present; without restriction and without base
            // criteria, null is returned.
            if(baseCrit !=null){
                finalCriteria= SDPAPIUtil.mergeCriteria(baseCrit,finalCriteria);
            }
            return finalCriteria;
        }
        return super.modifyCriteriaForReferEntityAllowedValues(baseCrit, referEnt, id, referringField, referEntData, currentValueInDB, joins, apiRequest);
    }
}
