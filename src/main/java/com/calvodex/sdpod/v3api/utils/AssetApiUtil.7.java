package com.calvodex.sdpod.v3api.utils;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.cmdb.util.CMDBUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.integrations.IntegrationUtil;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.servicedesk.utils.FeatureConfigurator;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class AssetApiUtil {
	

	protected static final Logger LOGGER = Logger.getLogger(AssetApiUtil.class.getName());

	/**
	 * site.id is optional, and -1 means none. product_type is required. product.id is optional.
	 * The current user must be allowed to view the site.
	 */
	public APIResult fetchReplenishmentInventoryCount(JSONObject inputJSON) throws Exception {
		EntityMessages em = new EntityMessages();
		EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("inventory_count",false);
	
		try {
			JSONObject siteObj = inputJSON.optJSONObject("site");
			Long siteId = null;
			if(siteObj != null){
				// optLong returns 0, not null, when "id" is absent, so siteId is null only when
				// the whole "site" object is missing.
				siteId = siteObj.optLong("id");
			}
			// A site id of -1 is treated the same as no site before the permission check.
			if(siteId != null && siteId == -1) {
				siteId = null;
			}
			Long userId = ServiceDeskUtil.getInstance().getUserId();
			Boolean isUserAllowedToViewSite = isUserAllowedForSite(userId, siteId);
			if(!isUserAllowedToViewSite) {
				LOGGER.log(Level.SEVERE, "userID: "+userId.toString()+" can't view site with siteId: "+(siteId != null ? siteId.toString() : "null"));
				throw new SDPAPIException(4001, "site.id");
			}
			
			JSONObject productTypeObj = inputJSON.optJSONObject("product_type");
			JSONObject productObj = inputJSON.optJSONObject("product");
			Long productTypeId = null;
			Long productId = null;
			if(productTypeObj != null){
				productTypeId = productTypeObj.optLong("id");
			}
			if(productObj != null){
				productId = productObj.optLong("id");
			}
			// Only a missing product_type object reaches this throw, because an object without an
			// "id" yields 0 from optLong.
			if(productTypeId == null) {
				throw new SDPAPIException(4012, "product_type.id");
			}
			Long count = fetchCurrentInventoryCount(siteId, productTypeId, productId);
			er.setData(new JSONObject().put("assets_count", count));
			
			em.addLocalizedSuccessMessage("sdp.inventory.wsDetails.auditHistory.success");
			er.addMessages(em);
		} catch (Exception e) {
			em.addFailure(e);
			er.addMessages(em);
		}
		return new APIResult(er);
	}
	
	public void getLinksForReplenishments(APIResult linksObj, APIRequest req) throws Exception {
		// The existing links data must already be a JSONObject[].
		JSONObject[] linksArr = (JSONObject[]) linksObj.er.getData();
		if (ServiceDeskUtil.getInstance().isUserContainsRole( "SDAdmin", req.userId)) {
			JSONObject repStateObj = new JSONObject();
			repStateObj.put("method", "get");
			repStateObj.put("name", "asset_state_for_replenishment");
			repStateObj.put("href", "/asset_replenishment_states");
			// For SDAdmin users the array is grown by one, and the replenishment-state link is
			// placed last.
			JSONObject[] linksArray = new JSONObject[linksArr.length+1];
			for (int ind = 0; ind < linksArr.length; ind++) {
				linksArray[ind] = linksArr[ind];	
			}
			linksArray[linksArr.length] = repStateObj;
			linksObj.er.setData(linksArray);
		}
	
	}
	
	/**
	 * Unlike the other builders, this method rethrows failures. The finally block still attaches
	 * the messages to the response first.
	 */
	public APIResult getProductsAsJson() throws Exception {
		EntityMessages em=new EntityMessages();
		EntityOrRelationshipResponse er=new EntityOrRelationshipResponse("asset_left_nav",false);
		try {
			JSONObject data = getProductTypesForLeftNav();
			er.setData(data);
		}
		catch (Exception exception) {
			em.addFailure(exception);
			throw exception;
		}
		finally {
			er.addMessages(em);
		}
		return new APIResult(er);
	}
	
	public JSONArray getLinksForWorkstations(APIRequest apiRequest) throws Exception{
		JSONArray actions = new JSONArray();
		JSONArray links = new JSONArray();
		actions = getActions(apiRequest);
		
		Boolean isServer = null;
		Boolean isWorkstation = null;
		Boolean isDisposedORExpired = null;
		Long componentId = null ;
		Boolean isAgentInstalled = null ;
		
		if(apiRequest.entityId != null){
			Long entityId = apiRequest.entityId ;
			if(apiRequest.entity.getName().equals("workstationci")) {
				// Workstation CI ids are mapped to their resource id before the access check and
				// the workstation lookup.
				entityId  = CMDBUtil.getInstance().getResourceID(entityId);
			}
			if(!AssetUtil.getInstance().isUserAllowed(apiRequest.userId, entityId))
			{
				throw new SDPAPIException("Unauthorized asset access", 4002);
			}	
			Boolean add = true;
			JSONObject workstationInfo = workstationInfo(entityId);
			isServer = workstationInfo.getBoolean("isServer");
			isWorkstation = workstationInfo.getBoolean("isWorkstation");
			isDisposedORExpired =  workstationInfo.getBoolean("isDisposedORExpired");
			componentId = (Long) workstationInfo.get("componentId");
			isAgentInstalled = workstationInfo.getBoolean("isAgentInstalled");
			
			//Filter asset links based on conditions
			for(int i =0; i<actions.length(); i++){
				// For remote_control_links, add stays true, so every action is kept unfiltered.
				if(!apiRequest.convenienceOperationName.equalsIgnoreCase("remote_control_links")) {
					add =  modifyActionByConditions(apiRequest,actions.getJSONObject(i), isServer, isWorkstation, isDisposedORExpired, isAgentInstalled, componentId);
				}		
				if(add){
					links.put(actions.getJSONObject(i));
				}
			}
			
			// The tools link is added last, only in UEM-integrated mode, and never for
			// remote_control_links.
			boolean isDCIntegratedMode = IntegrationUtil.getInstance().isMEAppIntegrated("UEM Products");
			if(isDCIntegratedMode && 
					!apiRequest.convenienceOperationName.equalsIgnoreCase("remote_control_links") && 
					AssetUtil.getInstance().isToolsAllowedForResource(apiRequest.entityId))
			{
				String displayName = new com.adventnet.servicedesk.utils.SDResourceBundle (ServiceDeskUtil.getInstance().getUserId()).getString("sdp.dc.dcmenus.tools");
				JSONObject jObj= new JSONObject()
							.put("method","get")
							.put("name",displayName)
							.put("key","tools");
				links.put(jObj);
			}
		}
		else{
			int len = actions.length();
			for(int i =0; i<len; i++){
				// Without an entity, all the workstation flags and componentId are passed as null.
				Boolean add =  modifyActionByConditions(apiRequest,actions.getJSONObject(i), isServer, isWorkstation, isDisposedORExpired, isAgentInstalled, componentId);
				if(add){
					links.put(actions.getJSONObject(i));
				}
			}
		}
	
		return links;
	}
	
	//--------------------------------------HELPER FUNCTIONS-----------------------------------------//
	public JSONObject workstationInfo(Long resourceId) throws Exception {
		JSONObject workstationDetails = new JSONObject();
		SelectQueryImpl sql = new SelectQueryImpl( Table.getTable( "Resources" ) );
		sql.addJoin(new Join("Resources", "SystemInfo", new String[] {"RESOURCEID" }, new String[] {"WORKSTATIONID" }, 1));
		sql.addJoin(new Join("Resources", "ResourceState", new String[] {"RESOURCESTATEID" }, new String[] {"RESOURCESTATEID" }, 1));
		sql.addSelectColumn(Column.getColumn("Resources", "RESOURCEID"));
		sql.addSelectColumn(Column.getColumn("Resources", "COMPONENTID"));
		sql.addSelectColumn(Column.getColumn("SystemInfo", "*"));
		sql.addSelectColumn(Column.getColumn("ResourceState", "RESOURCESTATEID"));
		sql.addSelectColumn(Column.getColumn("ResourceState", "DISPLAYSTATE"));
		sql.setCriteria(new Criteria(Column.getColumn("Resources", "RESOURCEID"), resourceId, 0));
		DataObject workStationInfoDO = com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().get(sql);
		
		Boolean isWorkstation = null;
		Boolean isAgent =null;
		Boolean isDisposedORExpired =null;
		Long componentId = null;
		Boolean isServer =null;
		if(workStationInfoDO != null){
			Row resourceRow = workStationInfoDO.getFirstRow("Resources");
			componentId =  resourceRow.getLong("COMPONENTID");
			isWorkstation = false;
			isServer = false; 
			isAgent = false;
			// Whether a SystemInfo row is present is what marks the resource as a workstation.
			// ISSERVER and AGENTID are read only from that row.
			if(workStationInfoDO.containsTable("SystemInfo")) {
				isWorkstation = true;
				Row workstationRow = workStationInfoDO.getFirstRow("SystemInfo");
				isServer = workstationRow.getBoolean("ISSERVER");
				String agentId = (String) workstationRow.get("AGENTID");
				// An AGENTID that is blank or only whitespace counts as no agent.
				if((null != agentId) && (!"".equals(agentId.trim())) ) {
					isAgent = true;
				}
			}
			isDisposedORExpired =  false;
			if(workStationInfoDO.containsTable("ResourceState")) {
				Row resourceStateRow = workStationInfoDO.getFirstRow("ResourceState");
				String state = resourceStateRow.getString("DISPLAYSTATE");
				// The match is exact and case-sensitive against the display state text.
				if(state.equals("Expired") || state.equals("Disposed")) {
					isDisposedORExpired = true;
				} 
			}
		}
		workstationDetails.put("isServer", isServer);
		workstationDetails.put("isWorkstation", isWorkstation);
		workstationDetails.put("componentId", componentId);
		workstationDetails.put("isAgentInstalled", isAgent);
		workstationDetails.put("isDisposedORExpired",isDisposedORExpired );
		return workstationDetails;
	}
	
	
	public APIResult getLinksResponse(APIRequest apiRequest,JSONArray links) 
	{ 
		EntityOrRelationshipResponse er= new EntityOrRelationshipResponse("_links");
		
		EntityMessages messages = null;
		try 
		{ 
			messages = new EntityMessages();
			JSONObject result = new JSONObject();
			APIResult apiResult = new APIResult(er);
			// The result shape depends on entityId. With an id it is an object {id, links};
			// without one it is a JSONObject[]. getMergedLinksResponse reads the same two shapes.
			if(apiRequest.entityId != null ) 
			{
				result.put("id", apiRequest.entityId);
				result.put("links",links);
				er.setData(result);
			}
			else 
			{
				JSONObject[] modifiedLinks = new JSONObject[links.length()];
				for(int i = 0; i< links.length();i++)
				{
					modifiedLinks[i] = (JSONObject) links.getJSONObject(i);  			
				}
				apiResult.er.setData(modifiedLinks);
			}
		}
		catch(Exception apiex) 
		{
			messages.addFailure(apiex);
			// On failure the response still carries an empty links list, so consumers always find
			// "links".
			JSONObject data=new JSONObject();
			JSONArray emptyLinksArray = new JSONArray();
			data.put("links", emptyLinksArray);
			er.setData(data);
			LOGGER.log(Level.SEVERE, apiex.getMessage(),apiex);
		} 
		finally 
		{
			er.addMessages(messages);
			
		}
		return new APIResult(er);	
		
	}
	
	public APIResult getMergedLinksResponse(Long entityId,APIResult  result, JSONArray links)
	{
		if(entityId != null) 
		{
			JSONObject data=(JSONObject)result.getResultJSON(EntityOperation.GET).opt("_links");
			JSONArray operations= (JSONArray) data.getJSONArray("links"); 
			// The caller's links come first and the existing links are appended after them. The
			// passed links array is modified in place.
			for (int i=0;i<operations.length();i++) 
			{	
				links.put(operations.get(i));
			}
			data.put("links", links);
		}
		else 
		{		
			JSONObject[] data=(JSONObject[])result.er.getResultJSON(EntityOperation.GET).opt("_links");
			for(int i=0;i<data.length;i++) 
			{
				links.put(data[i]);		   
			}
			// The merged list is converted back to JSONObject[] to keep the no-entity shape
			// produced by getLinksResponse.
			JSONObject[] modifiedLinks = new JSONObject[links.length()];
			for(int i = 0; i< links.length();i++)
			{
				modifiedLinks[i] = (JSONObject) links.getJSONObject(i);  			
			}
			result.er.setData(modifiedLinks);	
		}
		return result;
	}
	
	/**
	 * This builds the asset left navigation, with it_assets, non_it_assets, components and the
	 * other categories filtered by edition and remote mode.
	 */
	private JSONObject getProductTypesForLeftNav() throws Exception {
		com.adventnet.servicedesk.utils.SDResourceBundle bnd =new com.adventnet.servicedesk.utils.SDResourceBundle (ServiceDeskUtil.getInstance().getUserId());
		DataObject producDOB = getSortedComponentTypes();
		
		JSONArray itAssets = new JSONArray();
		JSONArray nonItAssets = new JSONArray();
		JSONArray components = new JSONArray();
		JSONObject data = new JSONObject();
		LinkedHashMap<String, JSONObject> internalComponentType = AssetConstants.INTERNAL_COMPONENTTYPE;
		
		Iterator iterator = producDOB.getRows("ComponentType");
		while (iterator.hasNext()) 
		{
	        Row row = (Row)iterator.next();
	        String name = (String) row.get("COMPONENTTYPENAME");
	        Long typeid = (Long) row.get("COMPONENTTYPEID");
	        Row internalComponentTypeRow = producDOB.getRow("InternalComponentType",new Criteria(new Column("InternalComponentType", "COMPONENTTYPEID"),typeid, 0));
	        Row resourceType = producDOB.getRow("ResourceType",new Criteria(new Column("ResourceType", "RESOURCETYPEID"),row.get("RESOURCETYPEID"), 0));
	        Row resourceCategory = producDOB.getRow("ResourceCategory",new Criteria(new Column("ResourceCategory", "RESOURCECATEGORYID"),row.get("RESOURCECATEGORYID"), 0));
	        
	        JSONObject componentObject = new JSONObject();
	        componentObject.put("display_name", name);
	        componentObject.put("id", typeid);
	       
	        if(internalComponentTypeRow != null) {
	        	String internalTypeName = (String) internalComponentTypeRow.getString("COMPONENTTYPENAME");
	        	if(internalComponentType.containsKey(internalTypeName)) {
	        		//put the children
	        		JSONObject productDetails = internalComponentType.get(internalTypeName);
	        		if(productDetails.has("children")){
	        			JSONArray childrenArray = new JSONArray();
	        			for(int i =0 ; i<productDetails.getJSONArray("children").length(); i++ ) {
	        				JSONObject childObject = productDetails.getJSONArray("children").getJSONObject(i);
	        				JSONObject child = new JSONObject();
	        				Iterator itr = childObject.keys();
	        				while(itr.hasNext()){
	        					String key = (String) itr.next();
	        					String value = childObject.getString(key);
	        					if(key.equalsIgnoreCase("href")) {
	        						// The TypeID is appended with &, so a configured child href
	        						// must already contain a query string. For example, "/x?a=1"
	        						// with type 7 becomes "/x?a=1&TypeID=7". Every child value
	        						// must be a string, since it is read with getString.
	        						child.put(key,value+"&TypeID="+typeid);
	        						continue;
	        					}
	        					child.put(key,value);
	        				}
	        				childrenArray.put(child);
	        			}
	        			componentObject.put("children", childrenArray);
	        		}
	        		//set the order
	        		componentObject.put("order", productDetails.get("order"));
	        	}
	        	// Workstation and Server types get a workstations-module href. For example, Server
	        	// with type 3 gives "/Assets.do?module=workstations&TypeID=3&is_server=true".
	        	if(internalTypeName.equals("Workstation") || internalTypeName.equals("Server")) {
	        		String href = "/Assets.do?module=workstations&TypeID="+typeid+"&is_server=";
	        		href += internalTypeName.equals("Server") ? "true" : "false";
	        		componentObject.put("href", href);
	        	}
	        }
	        if(!componentObject.has("href")) {
	        	componentObject.put("href", "/Assets.do?module=assets&TypeID="+typeid);
	        }
	        // resourceType and resourceCategory are dereferenced without a null check, so every
	        // ComponentType row needs matching rows in the data object. Types matching none of the
	        // three branches are left out of the nav.
	        if(((String) resourceType.get("TYPE")).equals("Asset") && resourceCategory.get("CATEGORY").equals("IT")) {
	        	itAssets.put(componentObject);
	        }
	        else if(((String) resourceType.get("TYPE")).equals("Asset") && resourceCategory.get("CATEGORY").equals("Non-IT")) {
	        	nonItAssets.put(componentObject);
	        }
	        else if(((String) resourceType.get("TYPE")).equals("Component")) {
	        	components.put(componentObject);
	        }
		}
		//IT assets are listed only for IT helpdesk or asset builds
		if(MDHSettings.getInstance().isITHelpdesk() || com.adventnet.servicedesk.utils.ServiceDeskUtil.getInstance().isAssetBuild()){
			data.put("it_assets", itAssets);
		}
		// Remote asset mode shows neither non-IT assets nor components.
		if(!AssetUtil.isRemote) {
			data.put("non_it_assets", nonItAssets);
			data.put("components", components);
		}
		JSONObject others = AssetConstants.LEFT_NAV_OTHER_CATEEGORIES;
		Iterator keys = others.keys();
		while(keys.hasNext()) {
			String key = (String) keys.next();
			//Summary is not displayed for DC Remote Assets
			if(key.equals("summary")){
				if(MDHSettings.getInstance().isITHelpdesk() && !AssetUtil.isRemote){
					data.put(key, others.optJSONObject(key));
				}
				// summary is handled entirely here and never goes through the generic filtering
				// below.
				continue;
			}
			if((AssetUtil.isRemote && isKeyExcluded(key, null)) || (key.equals("asset_replenishment") && ServiceDeskUtil.isMSPLicense() && ServiceDeskUtil.getInstance().isUserContainsRole("SDAccountManager")) || (key.equals("asset_replenishment") && ServiceDeskUtil.isMSPOrSCP() && !FeatureConfigurator.IS_ASSET_REPLENISHMENT_ENABLED)) {
				continue;
			}
			// Reparsing from the string gives a private copy, so the display_name rewrites and
			// child filtering below never alter the shared
			// AssetConstants.LEFT_NAV_OTHER_CATEEGORIES entries.
			JSONArray value = new JSONArray(others.optJSONArray(key).toString());
			JSONArray personalizeValue = new JSONArray();
			
			//Skip entries that do not apply to the current edition or are excluded
			for(int i=0;i<value.length();i++)
			{							
				JSONObject obj = (JSONObject) value.opt(i);
				// && binds tighter than ||, so the virtual_hosts_VMs/software clause reads (key is
				// either) && not IT helpdesk && not asset build. asset_loan is always skipped here
				// because the block below handles it.
				if((ServiceDeskUtil.isMSPLicense() && obj.has("href") && obj.get("href").equals("/ui/software/office365"))||
						(  key.equals("software") && 
								ServiceDeskUtil.getInstance().isAssetBuild() && 
								  isKeyExcluded(key, obj))||
						(key.equals("virtual_hosts_VMs") || key.equals("software")) && !MDHSettings.getInstance().isITHelpdesk() && 
								!ServiceDeskUtil.getInstance().isAssetBuild() || 
						(AssetUtil.isRemote && key.equals("software") && isKeyExcluded(key, obj))||
						((key.equals("barcode") || key.equals("groups")) && isKeyExcluded(key, obj))||
						key.equals("asset_loan")){
					continue;
				}
				// The configured display_name is a resource bundle key, and it is replaced with
				// the localized text.
				obj.put("display_name", bnd.getString((String) obj.get("display_name")));
				personalizeValue.put(obj);
			}
			if(key.equals("asset_loan")) {
				int len = value.length();
				boolean isBookingDisabled = false;
				for(int i=0;i<len;i++) {
					boolean ignoreElement = false;
					JSONObject obj = (JSONObject) value.opt(i);
					if(!isKeyExcluded(key,obj)) {
						if(obj.has("children")) {
							JSONArray grandChildren = obj.optJSONArray("children");
							JSONArray grandChildrenList = new JSONArray();
							int count = grandChildren.length();
							for(int j=0; j<count;j++) {
								JSONObject grandChild = grandChildren.optJSONObject(j);
								if(!isKeyExcluded(grandChild.optString("key"),grandChild)) {
									grandChild.put("display_name",bnd.getString(grandChild.optString("key"))); 
									grandChildrenList.put(grandChild);
								}
							}
							// An asset_loan entry whose children are all excluded is dropped, and
							// booking is marked disabled.
							if(grandChildrenList.length() == 0) {
								ignoreElement = true;
								isBookingDisabled = true;
							}
							else {
								obj.put("children", grandChildrenList);
							}
						}
						if(!ignoreElement) {
							if(obj.optString("key") != null) {
								obj.put("display_name", bnd.getString(obj.optString("key")));
							}
							personalizeValue.put(obj);
							data.put(key, personalizeValue);
						}
					}
				}
				// When booking is disabled, the list is replaced by the children of the first
				// surviving entry, so that entry must exist and have children.
				if(isBookingDisabled) {
					personalizeValue = personalizeValue.optJSONObject(0).optJSONArray("children");
				}
				data.put(key, personalizeValue);
			}
			// The configured group entries come first, followed by every asset group fetched from
			// the list API.
			if(key.equalsIgnoreCase("groups")){
				personalizeValue = leftNavGroups(personalizeValue);
			}
			data.put(key, personalizeValue);
		}
		return data;	
	}
	/**
	 * This appends one link entry per asset group to the given array and returns that same array.
	 */
	private JSONArray leftNavGroups(JSONArray groups) throws Exception {
		new com.adventnet.servicedesk.utils.SDResourceBundle (ServiceDeskUtil.getInstance().getUserId());
		ServiceDeskUtil.getInstance().getUserId();
		APIRequest apiRequest = null;
		// Pages are fetched 100 at a time from a 1-based start index (1, 101, 201, ...) until
		// has_more_rows is false.
		long startIndex = 1, rowCount = 100;
		do {
			apiRequest = SDPAPIUtil.invokeListAPICall("asset_group", new JSONObject().put("row_count", rowCount).put("start_index", startIndex), null, null, false, false);
			JSONArray groupList = apiRequest.er.getResultJSON(EntityOperation.GET).optJSONArray("asset_groups");
			for (int i=0;i<groupList.length();i++)
		    {
		    	JSONObject obj = groupList.getJSONObject(i);
	    		JSONObject gObj = new JSONObject();
	    		gObj.put("id", obj.get("id"));
	    		gObj.put("display_name", (String) obj.get("name"));
	    		gObj.put("href", "/GroupListView.do?mode=get&Group="+ obj.get("id"));
		    	groups.put(gObj);
			}	
			startIndex += rowCount;
		} while ((Boolean) apiRequest.inputData.listInfoObj.getListInfo().get("has_more_rows"));
		return groups;
	}
}
