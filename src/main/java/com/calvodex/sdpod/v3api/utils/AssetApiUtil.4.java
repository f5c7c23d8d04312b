package com.calvodex.sdpod.v3api.utils;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.common.util.CommonAssetUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.AssetBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityLocator;
import com.calvodex.sdpod.v3api.handlerimpl.DefaultEntityHandler;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class AssetApiUtil {

	private static final HashMap<String, String> WORKSTATION_REF_ENTITY = new HashMap<String, String>();
		
	/**
	 * Unions resource ids matched on unique, asset and owner information; ids found by several
	 * sources count once before the cap is applied.
	 */
	public HashSet getOptimiedAssetSearchCriteriaForAssetAPI(String searchString) throws Exception{

		int searchCountMaxLimit = getMaxCountForSearch();

		HashSet<Long> resourceIDs = new HashSet<Long>();
		resourceIDs.addAll(getAssetIDs_UniqueInfo(searchString));
		
		resourceIDs.addAll(getAssetIDs_AssetInfo(searchString));
		
		resourceIDs.addAll(getAssetIDs_OwnerInfo(searchString));
		
		// Capping keeps the first ids in the set's iteration order, so which ids survive is not
		// tied to which source matched. For example, with a limit of 100 and 130 distinct ids, 30
		// are dropped.
		if(resourceIDs.size() > searchCountMaxLimit) {
			ArrayList<Long> ids = new ArrayList(resourceIDs);
			resourceIDs = new HashSet(ids.subList(0, searchCountMaxLimit));
		}

		return resourceIDs;
	}
	
	/**
	 * Returns only those given ids that have a SystemInfo row; a null or empty result gives an
	 * empty set.
	 */
	public HashSet<Long> getWorkstationIdsForSearch(ArrayList<Long> assetIds) throws Exception{
    		
		HashSet<Long> asset_id = new HashSet<Long>();
		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("SystemInfo"));
		sql.addSelectColumn(Column.getColumn("SystemInfo","WORKSTATIONID"));
		sql.setCriteria(new Criteria(Column.getColumn("SystemInfo","WORKSTATIONID"), assetIds.toArray(),8));
		DataObject workstationDO = com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().get(sql);		
		if (workstationDO != null && !workstationDO.isEmpty() && workstationDO.containsTable("SystemInfo"))
		{
			Iterator itr = workstationDO.getRows("SystemInfo");
			while ( itr. hasNext()){
				Row r =(Row)itr.next();	
				asset_id.add(r.getLong("WORKSTATIONID"));
			}
		}
		return asset_id;
	}
	
	/**
	 * Same as the asset search but over workstation, owner and asset information, capped the same
	 * way.
	 */
	public HashSet<Long> getOptimiedWSSearchIdsForAssetAPI(String searchStr) throws Exception{

		int searchCountMaxLimit = getMaxCountForSearch();

		HashSet<Long> toReturn = new HashSet<Long>();
		toReturn.addAll(getWsIDs_WsInfo(searchStr));
		toReturn.addAll(getWsIDs_OwnerInfo(searchStr));
		toReturn.addAll(getWsIDs_AssetInfo(searchStr));
		
		if(toReturn.size() > searchCountMaxLimit) {
			ArrayList<Long> ids = new ArrayList(toReturn);
			toReturn = new HashSet(ids.subList(0, searchCountMaxLimit));
		}

		return toReturn;
	}
	
	/**
	 * Returns null when no component definition has this id.
	 */
	public static Row getComponentRow(Long componentId) throws Exception {
		Criteria c = new Criteria(Column.getColumn("ComponentDefinition", "COMPONENTID"), componentId, 0);
		DataObject dob = com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().get("ComponentDefinition", c);
		if (!dob.isEmpty()) {
			return dob.getRow("ComponentDefinition");
		}
		return null;
	}

	/**
	 * True only when the name is a key of WORKSTATION_REF_ENTITY.
	 */
	public static boolean hasRefFieldName (String refFieldName) {
		boolean criteria = false ;
		if(WORKSTATION_REF_ENTITY.containsKey(refFieldName)){
			criteria = true;
		}
	    return criteria;
	}
	
	/**
	 * Builds, without saving, the owner, state history, lease and association rows for an asset
	 * from the current request bean. A "used_by_asset" entry makes the assignment an association
	 * rather than a direct assignment.
	 */
	public static DataObject getAssetOwnerDetails(InputData inputData, Long userID, Row resourceRow) throws Exception {
		DataObject ownerDO = ResourcesUtil.getInstance().constructDataObject();
		AssetBean currentBean = (AssetBean) inputData.getCurrentBeanObject();

		String isLeased = null;
		if(!currentBean.isNull("loan_start")) {
			isLeased = "on";
		}
		boolean isLease = false;
		Long leaseStartLong = null;
		Long leaseEndLong = null;
		String assignedType = null;
		if(!currentBean.isNull("used_by_asset")) {
			assignedType = "Associate";
		}else {
			assignedType = "Assign";
		}
		String user = null;
		String department = null;
		// A user id takes precedence over a name; a name is matched against the user's first name.
		if(!currentBean.isNull("user")) {
			JSONObject userObj = currentBean.optJSONObject("user");
			if(!userObj.isNull("id")) {
				Long userId = userObj.optLong("id");
				user = userId.toString();
			}else if(!userObj.isNull("name")) {
				String userName = userObj.optString("name");
				DataObject userObject = com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().get("AaaUser", new Criteria(Column.getColumn("AaaUser", "FIRST_NAME"), userName, 0));
				if(userObject != null) {
					Row userRow = userObject.getFirstRow("AaaUser");
    				Long userId = (Long) userRow.get("USER_ID");
					user = userId.toString();
				}
			}
		}
		if(!currentBean.isNull("department")) {
			JSONObject deptObj = currentBean.optJSONObject("department");
			// A department id takes precedence over a name. A name is resolved within a site when
			// one is given, with a site id first turned into its name.
			if(!deptObj.isNull("id")) {
				Long deptId = deptObj.optLong("id");
				department = deptId.toString();
			}else if(!deptObj.isNull("name")) {
				String deptName = deptObj.optString("name");
				String siteName = null;
				if(!deptObj.isNull("site")) {
					JSONObject siteObj = deptObj.optJSONObject("site");
					if(!siteObj.isNull("id")) {
						Long siteId = siteObj.getLong("id");
						DataObject siteObject = com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().get("SDOrganization", new Criteria(Column.getColumn("SDOrganization", "ORG_ID"), siteId, 0));
						if(siteObject != null) {
							Row siteRow = siteObject.getFirstRow("SDOrganization");
    						siteName = (String) siteRow.get("NAME");
						}
					}else if(!siteObj.isNull("name")) {
						siteName = siteObj.optString("name");
					}
				}
				if(siteName != null) {
					Long deptId = AssetUtil.getInstance().getDepartmentId(deptName,siteName);
					department = deptId.toString();
				}else {
					Long deptId = AssetUtil.getInstance().getDepartmentId(deptName);
					department = deptId.toString();
				}
			}
		}
		
		Long resourceStateId = (Long) resourceRow.get("RESOURCESTATEID");

		Long ownerUserId = null;
		Long deptId = null;
		if(user != null){
			ownerUserId = new Long(user);
		}
		if(department != null){
			deptId = new Long(department);
		}
		// Lease rows are written only when "loan_start" is present; both start and end are taken
		// from their "value" field.
		if(isLeased !=null) {
			JSONObject startTime = currentBean.optJSONObject("loan_start");
			JSONObject endTime = currentBean.optJSONObject("loan_end");
			leaseStartLong = startTime.optLong("value");
			leaseEndLong = endTime.optLong("value");
			isLease = true;
		}
		String asset = null;
		if(!currentBean.isNull("used_by_asset")) {
			JSONObject assetObj = currentBean.optJSONObject("used_by_asset");
			JSONObject listInfo = new JSONObject();
			Object[] assetKeys = assetObj.keySet().toArray();

			// Look up the associated asset by the fields given for it
			for(int index = 0;index<assetKeys.length;index++) {
				String field = (String) assetKeys[index];
				Object value = assetObj.get(field);
				JSONObject searchCriteria =  new JSONObject();
				ArrayList<Object> list = new ArrayList<Object>();
				list.add(value);
				searchCriteria.put("field",field);
				searchCriteria.put("condition","is");
				searchCriteria.put("values", list);
				listInfo.put("search_criteria", searchCriteria);
			}
			APIResult apiResult = SDPAPIUtil.invokeListAPICall("asset", listInfo, null, null, true, false).result;
			JSONObject result = apiResult.getResultJSON(EntityOperation.GET);
			JSONArray assetList = result.getJSONArray("assets");
			if(assetList.length()>0) {
				Long assetID = ((JSONObject)assetList.opt(0)).getLong("id");
				asset = assetID.toString();
			}
		}

		
		// No state history, lease, owner or association rows are built unless a user, department
		// or associated asset was resolved; otherwise an empty DataObject is returned.
		if ( ownerUserId != null || deptId != null || asset != null ) {
			Long time = System.currentTimeMillis();
			Row resourceStateHistoryRow = new Row("ResourceStateHistory");
			resourceStateHistoryRow.set("RESOURCEID", resourceRow.get("RESOURCEID"));
			resourceStateHistoryRow.set("RESOURCESTATEID", resourceStateId);
			resourceStateHistoryRow.set("STARTTIME", time);
			resourceStateHistoryRow.set("USERID", userID);
			resourceStateHistoryRow.set("COMMENTS", currentBean.getStateComment());
			ownerDO.addRow(resourceStateHistoryRow);
				
			if (isLease == true)
			{
				Row rlRow = new Row("ResourceLease");
				rlRow.set("RESOURCEID", resourceRow.get("RESOURCEID"));
				rlRow.set("STARTTIME", leaseStartLong);
				rlRow.set("ENDTIME", leaseEndLong);
				ownerDO.addRow(rlRow);
			}	
			Row row = new Row("ResourceOwner");
			row.set("RESOURCEID", resourceRow.get("RESOURCEID"));
			Row assetOwnerHistoryRow = new Row("ResourceOwnerHistory");
			assetOwnerHistoryRow.set("RESOURCEID", resourceRow.get("RESOURCEID"));
			assetOwnerHistoryRow.set("STARTTIME", time);
			// Links the owner history entry to the state history entry created above through
			// STATEHISTORYID.
			assetOwnerHistoryRow.set("STATEHISTORYID", resourceStateHistoryRow.get("STATEHISTORYID"));
			assetOwnerHistoryRow.set("ISLEASED", isLease);
			assetOwnerHistoryRow.set("TASKUSERID", userID);
			assetOwnerHistoryRow.set("COMMENTS", currentBean.getStateComment());
			
			// Owner and department are set only for a plain assignment that names a user or a
			// department; an "Associate" request leaves them to the block below.
			if ( assignedType.equals("Assign") && (ownerUserId != null || deptId != null))
			{
				row.set("USERID", ownerUserId);
				row.set("DEPTID", deptId);
				assetOwnerHistoryRow.set("USERID", ownerUserId);
				assetOwnerHistoryRow.set("DEPTID", deptId);
				ownerDO.addRow(row);
				ownerDO.addRow(assetOwnerHistoryRow);
			}	
				
			if (assignedType.equals("Associate"))
			{
				Row resoAssoRow = new Row("ResourceAssociation");
				resoAssoRow.set("RESOURCEOWNERID", row.get("RESOURCEOWNERID"));
				resoAssoRow.set("RESOURCEID", resourceRow.get("RESOURCEID"));
				resoAssoRow.set("ASSTTORESOURCEID", new Long(asset));
				ownerDO.addRow(resoAssoRow);
				// The associated asset's owner and department carry over to this asset
				DataObject associatedOwnerDO = com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().get("ResourceOwner", new Criteria(Column.getColumn("ResourceOwner", "RESOURCEID"), new Long(asset), 0));
				if(!associatedOwnerDO.isEmpty()) {
					Row assoOwnerRow = associatedOwnerDO.getFirstRow("ResourceOwner");
					Long assoOwnerId = (Long) assoOwnerRow.get("USERID");
					Long assoDeptId = (Long) assoOwnerRow.get("DEPTID");
					row.set("USERID", assoOwnerId);
					row.set("DEPTID", assoDeptId);
					assetOwnerHistoryRow.set("USERID", assoOwnerId);
					assetOwnerHistoryRow.set("DEPTID", assoDeptId);
				}
				Row asOwnerHisRow = new Row("ResourceAssociationHistory");
				asOwnerHisRow.set("RESOURCEOWNERID",assetOwnerHistoryRow.get("RESOURCEOWNERID"));
				asOwnerHisRow.set("RESOURCEID", resourceRow.get("RESOURCEID"));
				asOwnerHisRow.set("ASSTTORESOURCEID", new Long(asset));
				ownerDO.addRow(asOwnerHisRow);
				ownerDO.addRow(row);
				ownerDO.addRow(assetOwnerHistoryRow);
			}
				
		}
		return ownerDO;
	}

	/**
	 * Reads from the component types DataObject supplied by AssetUtil instead of querying the
	 * tables directly; returns null when no matching resource type row is found.
	 */
	public static String getResourceTypeForComponentTypeId (Long componentTypeID) throws Exception
	{
		String returnValue = null;
		Criteria criteria = new Criteria(Column.getColumn("ComponentType", "COMPONENTTYPEID"), componentTypeID, 0);
		DataObject resourceTypeDO = com.adventnet.servicedesk.asset.util.AssetUtil.getInstance().getComponentTypes();
		Object resourceTypeID = resourceTypeDO.getValue("ComponentType", "RESOURCETYPEID", criteria);
		Criteria resTypeCri = new Criteria(Column.getColumn("ResourceType", "RESOURCETYPEID"), resourceTypeID, 0);
		DataObject resourcetypeDO = resourceTypeDO.getDataObject("ResourceType",resTypeCri);
		
		if(resourcetypeDO.containsTable("ResourceType"))
		{	
			Row resourceTypeRow = resourcetypeDO.getFirstRow("ResourceType");
			returnValue = (String) resourceTypeRow.get("TYPE");
		}
		
		return returnValue;
	}	
	
	/**
	 * Returns the state history rows for the asset together with their owner and association
	 * history.
	 */
	public static DataObject getPreviousHistory(Long assetID ) throws Exception{
		
		SelectQuery sql = new SelectQueryImpl(Table.getTable("ResourceStateHistory"));
        sql.addSelectColumn(new Column(null, "*"));
        Join owner = new Join("ResourceStateHistory","ResourceOwnerHistory", new String[] {"STATEHISTORYID"},new String[] {"STATEHISTORYID"}, 1);
        sql.addJoin(owner);
        Join asso = new Join("ResourceOwnerHistory","ResourceAssociationHistory", new String[] {"RESOURCEOWNERID"},new String[] {"RESOURCEOWNERID"}, 1);
        sql.addJoin(asso);
        // Only the open (not yet ended) state and owner history entries
        Criteria criteria = new Criteria(Column.getColumn("ResourceStateHistory","RESOURCEID"), assetID, 0); 
        criteria = criteria.and(new Criteria(Column.getColumn("ResourceStateHistory", "ENDTIME"), null, 0));
        criteria = criteria.and(new Criteria(Column.getColumn("ResourceOwnerHistory", "ENDTIME"), null, 0));

        sql.setCriteria(criteria);
        return com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().get(sql);
	}
	
	/**
	 * Returns null when no resource has this id.
	 */
	public static Long getComponentID(Long resourceID) throws Exception{
		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("Resources"));
        sql.addSelectColumn(Column.getColumn("Resources","COMPONENTID"));	        
        sql.addSelectColumn(Column.getColumn("Resources","RESOURCEID"));
        Criteria c = new Criteria(Column.getColumn("Resources", "RESOURCEID"), resourceID, 0);
        sql.setCriteria(c);
        DataObject dob = com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().get(sql);
        if(!dob.isEmpty()) {
    	  Row resourceRow = dob.getRow("Resources");
    	  return (Long) resourceRow.get("COMPONENTID");
        }
        return null;
	}

	/**
	 * Rejects moving an IT asset from "Expired" or "Disposed" back to "In Use" when no license
	 * count is available, throwing error code 7001 with the allowed workstation count. Other state
	 * changes pass.
	 */
	public static void checkLicense(AssetBean oldBean, AssetBean newBean) throws Exception {
		Long activeStateId = CommonAssetUtil.getInstance().getAssetStateId("In Use");
		Long expiredStateId = CommonAssetUtil.getInstance().getAssetStateId("Expired");
		Long disposedStateId = CommonAssetUtil.getInstance().getAssetStateId("Disposed");
		Long assetID = newBean.getId();
		boolean isITResource = AssetApiUtil.isITResource(assetID);
		Long newResourceStateId = newBean.getAssetStateId();
		DataObject historyDO = getPreviousHistory(assetID);
		Long prevStateId = (oldBean == null) ? null : oldBean.getAssetStateId() ;

		// Moving an expired or disposed IT asset back into use needs a free license slot
		if (activeStateId.equals(newResourceStateId) && historyDO.containsTable("ResourceStateHistory")) {
		                Row stHisRow = historyDO.getFirstRow("ResourceStateHistory");
		                prevStateId = (Long) stHisRow.get("RESOURCESTATEID");
			if ( (prevStateId.equals(expiredStateId) || prevStateId.equals(disposedStateId)) && isITResource ) {
				if ( AssetUtil.getInstance().isLicenseCountAvailable() == false) {
					Long allowedWSCount =  com.adventnet.servicedesk.asset.util.AssetUtil.getInstance().getWorkstationCount();
					throw new SDPAPIException("Your license type does not allow you to add or discover more than " +allowedWSCount+" IT assets.", 7001);
				}
			}
		}
	}
	
	/**
	 * True only when the resource's type is exactly "Component"; false when the resource has no
	 * resource type row.
	 */
	public static boolean isComponentByResourceId(Long resourceId) throws Exception{
		
		String[] componentId = new String[]{"COMPONENTID"};
		SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("Resources"));
		Join join = new Join("Resources", "ComponentDefinition", componentId, componentId, 1);
		sqImpl.addJoin(join);
		
		String[] componentTypeId = new String[]{"COMPONENTTYPEID"};
		Join join_componentType = new Join("ComponentDefinition", "ComponentType", componentTypeId, componentTypeId, 
				1 );
		sqImpl.addJoin(join_componentType);
		
		String[] resourceTypeId = new String[]{"RESOURCETYPEID"};
		Join join_resourceType = new Join("ComponentType", "ResourceType", resourceTypeId, resourceTypeId, 
				1);
		sqImpl.addJoin(join_resourceType);
		
		
		Criteria c = new Criteria(Column.getColumn("Resources", "RESOURCEID"), resourceId, 0);
		sqImpl.setCriteria(c);
		sqImpl.addSelectColumn(Column.getColumn("ResourceType", "*"));
		
		DataObject dO = com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().get(sqImpl);
		if(dO.containsTable("ResourceType")){
			Row resourceTypeRow = dO.getFirstRow("ResourceType");
			String resourceType = (String)resourceTypeRow.get("TYPE");
			if(resourceType.equals("Component")){
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Counts NetworkInfo rows for the workstation; returns 0 when there are none.
	 */
	public static int networkAdapterCount (long resId) throws Exception{
		SelectQuery sq = new SelectQueryImpl(Table.getTable("NetworkInfo"));
        sq.addSelectColumn(Column.getColumn("NetworkInfo", "NETWORKID"));
		sq.setCriteria( new Criteria( Column.getColumn("NetworkInfo", "WORKSTATIONID"), Long.valueOf(resId),0) );
		DataObject dObj = com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().get(sq);
		int adapterCount = 0;
		if(dObj.containsTable("NetworkInfo")) {
			Iterator it = dObj.getRows("NetworkInfo");
			while(it.hasNext()) {
				adapterCount++;
				it.next();
			}
		}
		return adapterCount;
	}  
	
	/**
	 * A null id does nothing; otherwise the costs from getAssetCosts are written back through the
	 * asset update path.
	 */
	public static void updateAssetData(Long parentId,boolean isTxn) throws Exception {
		
	
		if(parentId != null){
			
			HashMap<String,Double> cost = getAssetCosts(parentId); 
			updateAssetData(parentId, cost,false,isTxn);
		}
	}
	
	/**
	 * With deleteResourceCost set, the asset's ResourceToCost rows are deleted and no update is
	 * made. Otherwise each key of valuesToSet becomes a field of an asset update sent through the
	 * asset entity handler.
	 */
	public static void updateAssetData(Long assetId, HashMap<String, Double> valuesToSet, boolean deleteResourceCost, boolean inTxn) throws Exception {
		if ( deleteResourceCost )
		{
			Criteria crt= new Criteria(Column.getColumn("ResourceToCost","RESOURCEID"),assetId,0);
			ResourcesUtil.getInstance().delete(crt);
		}
		else
		{
			JSONObject json = new JSONObject(valuesToSet);
			json.put("id", assetId);
			JSONObject assetData = new JSONObject();
			assetData.put("asset", json);
			
			Entity e = Entity.getByName("asset");
			DefaultEntityHandler reqhandler = (DefaultEntityHandler)EntityLocator.getEntityHandler(e);
			
			InputData data = new InputData(assetData,e,assetId);
			APIRequest request = APIRequest.getInstance(data,null,true,EntityOperation.UPDATE);
			request.operation = EntityOperation.UPDATE;
			
			reqhandler.handleAPICall(request);
		}
	}
	
	/**
	 * Months are zero-based: 0 gives "Jan" and 11 gives "Dec". Any other number gives null.
	 */
	public static String getMonth(int num) throws Exception {
		
		HashMap<Integer,String> monthMapping = new HashMap<Integer,String>();
		monthMapping.put(0,"Jan");
		monthMapping.put(1,"Feb");
		monthMapping.put(2,"Mar");
		monthMapping.put(3,"Apr");
		monthMapping.put(4,"May");
		monthMapping.put(5,"Jun");
		monthMapping.put(6,"Jul");
		monthMapping.put(7,"Aug");
		monthMapping.put(8,"Sep");
		monthMapping.put(9,"Oct");
		monthMapping.put(10,"Nov");
		monthMapping.put(11,"Dec");
		
		return monthMapping.get(num);
	}

}
