package com.calvodex.sdpod.v3api.utils;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.cmdb.util.CMDBUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class AssetApiUtil
{
	protected static final Logger LOGGER = Logger.getLogger(AssetApiUtil.class.getName());

	
	/**
	 * Returns an empty map when the resource has no row; otherwise one entry keyed by the given
	 * id.
	 */
	public static HashMap<Long,String> getResourceStateAsMap(Long resourceid) throws Exception {
		HashMap<Long,String> resState = new HashMap<Long,String>();
		SelectQuery sql = new SelectQueryImpl(Table.getTable("Resources"));
		sql.addSelectColumn( Column.getColumn("Resources","RESOURCEID"));
		sql.addSelectColumn( Column.getColumn("Resources","RESOURCESTATEID"));
		sql.addSelectColumn( Column.getColumn("ResourceState","RESOURCESTATEID"));
		sql.addSelectColumn( Column.getColumn("ResourceState","STATEDESC"));
		sql.setCriteria(new Criteria(Column.getColumn("Resources","RESOURCEID"), resourceid, 0));
		
		Join  join = new Join("Resources","ResourceState",new String[]{"RESOURCESTATEID"},new String[]{"RESOURCESTATEID"},2);
		sql.addJoin(join);
		DataObject dob = DataAccessUtil.getInstance().get(sql);
		
		if( dob != null && !dob.isEmpty() )
		{
			Row resRow = dob.getRow("ResourceState");
			resState.put(resourceid, (String) resRow.get("STATEDESC"));
		}
		return resState;
	}
	/**
	 * Deletes every AuditHistory row for the given workstations, in batches.
	 */
	public static void removeAuditHistory(ArrayList<Long> workstationIds) throws Exception { 
		//Remove  Audit History
		SelectQuery sq = new SelectQueryImpl(Table.getTable("AuditHistory"));
		sq.addSelectColumn(Column.getColumn("AuditHistory","AUDITID"));
		sq.setCriteria(new Criteria(Column.getColumn("AuditHistory","WORKSTATIONID"), workstationIds.toArray(), 0));
		sq.setRange(new Range(1,100));
		// Each pass reads at most the first 100 matching rows and deletes them, so the next pass
		// sees the next batch. The loop ends only when a read returns no AuditHistory table, which
		// relies on every pass deleting what it read.
		while(true){
			DataObject dObj = DataAccessUtil.getInstance().get(sq);
			List auditList = new ArrayList();
			if (dObj.containsTable("AuditHistory"))
			{
				Iterator it = dObj.getRows("AuditHistory");
				while(it.hasNext()) 					
				{
					Row row = (Row) it.next();
					Long auditId = (Long)row.get("AUDITID");
					auditList.add(auditId);
				}
				// Deletes by the collected AUDITIDs rather than by workstation, so each delete
				// stays within the batch just read.
				Criteria delCri = new Criteria(Column.getColumn("AuditHistory","AUDITID"), auditList.toArray(), 8);
				
				DataAccessUtil.getInstance().delete(delCri);
				 
			}else{
				break;
			}
		}
	}
	
	/**
	 * Builds a CIHistory details row describing one hardware or software item of a CI, plus a
	 * header row when needed; nothing is persisted here.
	 */
	public static DataObject populateCiHistory(Long ciId,Long operationTime,JSONObject dataObject,String tableName,DataObject existingHistoryDO,String operationName) throws Exception{
		DataObject dObj=ResourcesUtil.getInstance().constructDataObject();
		DataObject operationDO=ResourcesUtil.getInstance().get("AuditOperation", new Criteria(Column.getColumn("AuditOperation", "OPERATIONSTRING"), operationName, 0));
		Long operationId=null;
		if(operationDO.containsTable("AuditOperation")){
			operationId=(Long) operationDO.getFirstRow("AuditOperation").get("OPERATION");
		}
		// The operation must exist in AuditOperation, or no history is written and the call fails.
		if(operationId==null) 
		{
			LOGGER.log(Level.SEVERE, "Data inconsistency detected in the database in the table AuditOperation. There is no row corresponding to the operation string: Delete");
			throw new Exception("Data inconsistency detected in the database.");
		}

		String editMode = "sdp.admin.api.key.head";
		Long userId = ServiceDeskUtil.getInstance().getUserId();
		String userName = "-";
		// With no current user, the header records user id 0 and the name "-".
		if (userId == null)
		{
			userId = (long) 0;
		}
		else
		{
			userName = ServiceDeskUtil.getInstance().getUserName(userId);
		}

		Row row=null;
		// A new header row is built only when the caller has no CIHistory row yet, so repeated
		// calls for one operation can share a single header.
		if(existingHistoryDO==null || !existingHistoryDO.containsTable("CIHistory")) {
			row=new Row("CIHistory");
			row.set("CIID",ciId);
			row.set("OPERATIONTIME",operationTime);
			row.set("EDITMODE",editMode);
			row.set("USERID",userId);
			row.set("USERNAME",userName);
		}
		Row historyRow=new Row("CIHistoryDetails");
		// Details attach to the existing CIHistory row when one is passed in; otherwise they take
		// HISTORYID from the new row built above, so both rows go out together in one DataObject.
		if(existingHistoryDO!=null && existingHistoryDO.containsTable("CIHistory")) {
			historyRow.set("HISTORYID",existingHistoryDO.getFirstRow("CIHistory").get("HISTORYID"));
		}
		else {
			historyRow.set("HISTORYID",row.get("HISTORYID"));
		}
        String attribute = "";
		String additionalInfo = "";
		String primaryKey = "";
		if("NetworkInfo".equals(tableName)){
			  attribute = "Network";
			  String macAddr="";
			  String ipAddr="";
			  String nic="";
			  String gateway="";
			  String dhcpServer="";
			  if(dataObject!=null){
				  try {
					    macAddr = (String) dataObject.get("mac_address"); 
					    ipAddr = (String) dataObject.get("ip_address");
					    nic = (String) dataObject.get("name"); 
					    gateway = (String) dataObject.get("gateway");
					    dhcpServer = (String) dataObject.get("dhcp_server");
					    
					    primaryKey= macAddr;
						additionalInfo = "IP Address - "+ipAddr+",Mac Address - "+macAddr+",NIC - "+nic+",Default Gateway - "+gateway+", DHCP Server - "+dhcpServer;
				  }catch(Exception e){
					  	e.printStackTrace();
					  	LOGGER.log(Level.INFO,"Exception while fetching the CI history details...");  
				  }
			  }
		}else if("ProcessorInfo".equals(tableName)) {
			attribute = "Processor";
			String processorName="";
			String manufacturer="";
			String cpu_Speed="";
			String coreCount="";
			Double cpuSpeed=null;
			if(dataObject!=null){
				try {
					processorName = (String) dataObject.get("name"); 
					manufacturer = (String) dataObject.get("manufacturer");
					cpuSpeed = dataObject.getDouble("speed");
					if(cpuSpeed!=null) {
						// Dividing by 1000 turns the incoming speed into the GHz figure shown,
						// e.g. 2400 becomes "2.4".
						Double cpuSpeedInGHz = (cpuSpeed)/1000;
						cpu_Speed = cpuSpeedInGHz.toString();
					}
					if(!dataObject.isNull("number_of_cores")){
						coreCount = (String) dataObject.get("number_of_cores");
				    }else {
				    	coreCount ="-";
				    }
					
					// The key and text are set only after every field is read, so if any read
					// throws they stay "" and the exception is only logged.
					primaryKey = processorName;
					additionalInfo = "Processor Name - "+processorName+",Manufacturer - "+manufacturer+",CPU Speed - "+cpu_Speed+" GHz ,Number of Cores - "+coreCount;
				}catch(Exception e) {
					e.printStackTrace();
				  	LOGGER.log(Level.INFO,"Exception while fetching the CI history details...");
				}
			}
		}else if("HardDiskInfo".equals(tableName)){
			  attribute = "HardDisk";
			  String model="";
			  String serialNo="";
			  Long capacity=null;
			  if(dataObject!=null){
				  try {
					    model = (String) dataObject.get("model"); 
					    serialNo = (String) dataObject.get("serial_number");
					    capacity = dataObject.getLong("capacity");
				        // Divides by 1024^3, e.g. 536870912000 bytes gives 500.0 GB.
				        Float capacityInGB = (capacity)/(1024f*1024*1024);
					    
					    primaryKey= model;
						additionalInfo = "Model -"+model+" ,Serial Number -"+serialNo+" ,Capacity -"+capacityInGB.toString()+" GB";
				  }catch(Exception e){
					  	e.printStackTrace();
					  	LOGGER.log(Level.INFO,"Exception while fetching the CI history details...");  
				  }
			  }
		}else if("MonitorInfo".equals(tableName)){
			  attribute = "Monitor";
			  String monitorType="";
			  String serialNo="";
			  String manufacturer="";
			  if(dataObject!=null){
				  try {
					    monitorType = (String) dataObject.get("monitor_type"); 
					    serialNo = (String) dataObject.get("serial_number");
					    manufacturer = (String) dataObject.get("manufacturer");
					    			    
					    primaryKey= monitorType;
						additionalInfo = "Monitor Type -"+monitorType+" ,Serial Number -"+serialNo+" ,Manufacturer -"+manufacturer;
				  }catch(Exception e){
					  	e.printStackTrace();
					  	LOGGER.log(Level.INFO,"Exception while fetching the CI history details...");  
				  }
			  }
		}else if("MouseInfo".equals(tableName)){
			  attribute = "Mouse";
			  String mouseType="";
			  String serialNo="";
			  String manufacturer="";
			  if(dataObject!=null){
				  try {
					    mouseType = (String) dataObject.get("mouse_type"); 
					    serialNo = (String) dataObject.get("mouse_serial_number");
					    manufacturer = (String) dataObject.get("mouse_manufacturer");
					    			    
					    primaryKey= mouseType;
						additionalInfo = "Mouse Type -"+mouseType+" ,Serial Number -"+serialNo+" ,Manufacturer -"+manufacturer;
				  }catch(Exception e){
					  	e.printStackTrace();
					  	LOGGER.log(Level.INFO,"Exception while fetching the CI history details...");  
				  }
			  }
		}else if("SoftwareInfo".equals(tableName)){
			  attribute = "Software";
			  if(dataObject!=null){
				  try {
					    JSONObject swObject = (JSONObject) dataObject.get("software"); 
					    String swName = (String) swObject.get("name");
					    additionalInfo =swName;
				  }catch(Exception e){
					  	e.printStackTrace();
					  	LOGGER.log(Level.INFO,"Exception while fetching the CI history details...");  
				  }
			  }
		}else if("PortInfo".equals(tableName)){
			  attribute = "Port";
			  if(dataObject!=null){
				  try {
					    additionalInfo = (String) dataObject.get("name"); 
				  }catch(Exception e){
					  	e.printStackTrace();
					  	LOGGER.log(Level.INFO,"Exception while fetching the CI history details...");  
				  }
			  }
		}
		historyRow.set("TABLENAME",attribute);
		historyRow.set("ATTRIBUTE",attribute);
		historyRow.set("CONVERSIONTYPE","-");
		historyRow.set("NEWVALUE","-");
		historyRow.set("OLDVALUE","-");
		historyRow.set("PRIMARYKEY",primaryKey);
		historyRow.set("OPERATION",operationId);
		historyRow.set("ADDITIONALINFO",additionalInfo);
		if(row!=null) {
			dObj.addRow(row);
		}
		dObj.addRow(historyRow);
		// Merging makes the returned DataObject carry the existing history rows as well as the new
		// ones, so the caller can persist them all at once.
		if(existingHistoryDO!=null) {
			dObj.merge(existingHistoryDO);
		}
		return dObj;
	}

	/**
	 * Deletes the RecentItems rows linked through AssetRI to the given assets; update persists
	 * only those deletions.
	 */
	public static void removeRecentItems(ArrayList<Long> resourceIds) throws Exception { 
		SelectQuery sq = new SelectQueryImpl(Table.getTable("AssetRI"));
		sq.addSelectColumn(Column.getColumn("AssetRI","ASSETID"));
		sq.addSelectColumn(Column.getColumn("RecentItems","ITEMID"));
		
		Join join = new Join("AssetRI","RecentItems",new String[]{"ITEMID"},new String[]{"ITEMID"},2);
		sq.addJoin(join);
		
		sq.setCriteria(new Criteria(Column.getColumn("AssetRI","ASSETID"), resourceIds.toArray(), 0));
		
		DataObject dObj = DataAccessUtil.getInstance().get(sq);
		// Nothing is written when no linked recent items exist.
		if (dObj != null && dObj.containsTable("RecentItems")) {
			Iterator it = dObj.getRows("RecentItems");
			while (it.hasNext()) {
				Row row = (Row) it.next();
				dObj.deleteRow(row);
			}
			DataAccessUtil.getInstance().update(dObj);
		}
		
	}
	
	/**
	 * Builds a visible-only product type query with optional asset, name, IT category and
	 * exclusion filters, then fetches one page sorted by name.
	 */
	public static JSONArray getProductTypesToSelect(JSONObject defaultDropdownData, int dropdownLength, int pagesToSkip, String searchText, Boolean isAssetsAlone, JSONObject params) throws Exception
	{
		JSONArray product_types;
		// optBoolean gives false when the key is absent, so the IT category filter is opt-in.
		Boolean isITCategory = params.optBoolean("isITCategory");
		JSONObject search_criteria = new JSONObject();// Search_criteria is the primary json object.
		JSONArray children_criteria = new JSONArray(); // Secondary json object.
		JSONObject childrenJSON = null; //Temparory Json object.

		search_criteria.put("field", "is_visible");
		search_criteria.put("value", "true");
		search_criteria.put("condition", "is");

		if (isAssetsAlone)
		{
			childrenJSON = new JSONObject();
			childrenJSON.put("field", "type.name");
			childrenJSON.put("value", "Asset");
			childrenJSON.put("condition", "is");
			childrenJSON.put("logical_operator", "AND");
			children_criteria.put(childrenJSON);
		}

		if (searchText != null && !("".equals(searchText.trim())))
		{
			childrenJSON = new JSONObject();
			childrenJSON.put("field", "name");
			childrenJSON.put("value", searchText);
			childrenJSON.put("condition", "like");
			childrenJSON.put("logical_operator", "AND");
			children_criteria.put(childrenJSON);
		}
		if (isITCategory)
		{
			childrenJSON = new JSONObject();
			childrenJSON.put("field", "category.name");
			childrenJSON.put("value", "IT");
			childrenJSON.put("condition", "is");
			childrenJSON.put("logical_operator", "AND");
			children_criteria.put(childrenJSON);
		}


		if (params.isNull("Exclude_List") == false)
		{
			JSONArray exclude_List = params.getJSONArray("Exclude_List");

			for (int index = 0; index < exclude_List.length(); index++)
			{
				// Each excluded name goes through getEditedProductType before it becomes an "is
				// not" condition on name.
				String editedProductTypeName = AssetUtil.getInstance().getEditedProductType(exclude_List.getString(index));

				childrenJSON = new JSONObject();
				childrenJSON.put("field", "name");
				childrenJSON.put("value", editedProductTypeName);
				childrenJSON.put("condition", "is not");
				childrenJSON.put("logical_operator", "AND");
				children_criteria.put(childrenJSON);
			}
		}

		JSONObject list_info = new JSONObject();
		// Children are attached only when at least one filter was added; every child is joined
		// with AND to the visibility condition.
		if (children_criteria.length() > 0)
		{
			search_criteria.put("children", children_criteria);
		}

		list_info.put("search_criteria", search_criteria);
		list_info.put("row_count", dropdownLength);
		list_info.put("sort_field", "name");
		
		if (pagesToSkip > 0)
		{
			// start_index is 1-based, so page n begins after n full pages, e.g. 25 per page and 2
			// pages skipped gives 51.
			list_info.put("start_index", (dropdownLength * pagesToSkip) + 1);
		}
		JSONArray fieldsReq = new JSONArray().put("id").put("name");
		list_info.put("fields_required", fieldsReq);
		JSONArray result = SDPAPIUtil.getJSONArrayForEntity("product_type", list_info, null, true, true);// No I18N

		product_types = new JSONArray();
		if (defaultDropdownData != null)
		{
			// The default entry is prepended only on the first page, so the first page can hold
			// one item more than dropdownLength.
			if (pagesToSkip == 0)
			{
				product_types.put(defaultDropdownData);
			}
			for (int i = 0; i < result.length(); i++)
			{
				product_types.put(result.optJSONObject(i));
			}
		}
		else
		{
			// Without default data the API result is returned as is.
			product_types = result;
		}
		return product_types;
	}

	/**
	 * Fetches one page of products, optionally filtered by product type, asset type and name.
	 */
	public static JSONArray getProductsToSelect(JSONObject defaultDropdownData, Long componentTypeId, int dropdownLength, int pagesToSkip, String searchText, Boolean isAssetsAlone) throws Exception
	{
		JSONArray products;
		JSONObject search_criteria = null;// Search_criteria is the primary json object.
		// A null or zero component type means no product type filter.
		if (componentTypeId != null && componentTypeId != 0 && !("0".equals(componentTypeId)))
		{
			search_criteria = new JSONObject();
			search_criteria.put("field", "product_type.id").put("condition", "=").put("value", componentTypeId);
		}

		if (isAssetsAlone)
		{
			JSONObject isAssetCri = new JSONObject().put("field", "product_type.type.name").put("condition", "=").put("value", "Asset");
			// With no type filter the asset condition becomes the root criterion; otherwise it is
			// added as an AND child.
			if (search_criteria == null)
			{
				search_criteria = isAssetCri;
			}
			else
			{
				isAssetCri.put("logical_operator", "AND");
				search_criteria.put("children", new JSONArray().put(isAssetCri));
			}
		}

		if (searchText != null && !("".equals(searchText.trim())))
		{
			JSONObject isAssetCri = new JSONObject().put("field", "name").put("condition", "like").put("value", searchText);

			if (search_criteria == null)
			{
				search_criteria = isAssetCri;
			}
			else
			{
				isAssetCri.put("logical_operator", "AND");
				JSONArray children = new JSONArray();
				// Reuses the children array made for the asset condition so both filters survive.
				if (search_criteria.has("children"))
				{
					children = search_criteria.optJSONArray("children");
				}
				search_criteria.put("children", children.put(isAssetCri));
			}
		}
		JSONArray fieldsReq = new JSONArray().put("id").put("name");

		JSONObject list_info = new JSONObject().put("row_count", dropdownLength);
		if (pagesToSkip > 0)
		{
			list_info.put("start_index", (dropdownLength * pagesToSkip) + 1);
		}
		// If no filter was built, search_criteria is null and org.json's put drops the key, so the
		// list is unfiltered.
		list_info.put("search_criteria", search_criteria);
		list_info.put("fields_required", fieldsReq);
		JSONArray result = SDPAPIUtil.getJSONArrayForEntity("product", list_info, null, true, true);// No I18N

		products = new JSONArray();
		if (defaultDropdownData != null)
		{
			if (pagesToSkip == 0)
			{
				products.put(defaultDropdownData);
			}
			for (int i = 0; i < result.length(); i++)
			{
				products.put(result.optJSONObject(i));
			}
		}
		else
		{
			products = result;
		}
		return products;
	}
	
	public APIResult getLinks(APIRequest apiRequest) throws Exception
	{
		EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("_links");
		EntityMessages messages = null;
		JSONArray actions=new JSONArray();
		try
		{
			messages = new EntityMessages();
			actions = getActions(apiRequest);
			// When there are no actions, no data is set on the response.
			if(actions!=null)
			{
				Boolean isServer = null;
				Boolean isWorkstation = null;
				Boolean isDisposedORExpired = null;
				Long componentId = null;
				Boolean isAgentInstalled = null;
				if(apiRequest.entityId != null)
				{
					Long resourceId = apiRequest.entityId;
					// An assetci id is mapped to its resource id before the permission check and
					// the workstation lookup.
					if(apiRequest.entity.getName().equals("assetci")) {
						resourceId = CMDBUtil.getInstance().getResourceID(resourceId);
					}
					// The access check throws inside the try, so an unauthorised caller gets an
					// empty links list plus a failure message, not an exception.
					if (!AssetUtil.getInstance().isUserAllowed(apiRequest.userId, resourceId))
					{
						throw new SDPAPIException("Unauthorized asset access", 4002);
					}

					JSONObject result = new JSONObject();
					JSONArray links=new JSONArray();
					Boolean add=true;
					JSONObject workstationInfo = workstationInfo(resourceId);
					isServer = workstationInfo.getBoolean("isServer");
					isWorkstation = workstationInfo.getBoolean("isWorkstation");
					isDisposedORExpired = workstationInfo.getBoolean("isDisposedORExpired");
					componentId = (Long) workstationInfo.get("componentId");
					isAgentInstalled = workstationInfo.getBoolean("isAgentInstalled");
					for (int i = 0; i < actions.length(); i++) 
					{
						// Remote control links skip the per-condition filter, so every action is
						// returned.
						if (!apiRequest.convenienceOperationName.equalsIgnoreCase("remote_control_links")) 
						{
							add= modifyActionByConditions(apiRequest, actions.getJSONObject(i), isServer, isWorkstation, isDisposedORExpired, isAgentInstalled, componentId);
						}
						if (add)
							links.put(actions.getJSONObject(i));
					}
					result.put("id", apiRequest.entityId);
					result.put("links", links);
					er.setData(result);
				}
				else 
				{  
					int len = actions.length(), index = 0;
					JSONArray links = new JSONArray();
					for (int i=0; i < len; i++)
					{
						// With no entity id every flag is still null when the conditions are
						// checked.
						Boolean add = modifyActionByConditions(apiRequest, actions.getJSONObject(i), isServer, isWorkstation, isDisposedORExpired, isAgentInstalled, componentId);
						if(add)
						{
							links.put(actions.getJSONObject(i));
							index++;
						}
					}
					// index counts only the actions kept, so the array holds exactly the filtered
					// links in order.
					JSONObject[] modifiedLinks = new JSONObject[index];
					for (int i = 0; i < index; i++)
					{
						modifiedLinks[i] = links.getJSONObject(i);
					}
					er.setData(modifiedLinks);
				}
			}
		}
		catch (Exception apiex)
		{
			// Any failure replaces the data with an object holding an empty links array.
			messages.addFailure(apiex);
			JSONObject data = new JSONObject();
			JSONArray emptyLinksArray = new JSONArray();
			data.put("links", emptyLinksArray);
			er.setData(data);
			LOGGER.log(Level.SEVERE, apiex.getMessage(), apiex);
		}
		finally
		{
			// Messages are attached on both success and failure.
			er.addMessages(messages);
		}
		return new APIResult(er);
	}

}
