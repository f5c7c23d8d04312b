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
import com.adventnet.servicedesk.asset.util.AuditUtil;
import com.adventnet.servicedesk.asset.util.MobileDiscoveryUtil;
import com.adventnet.servicedesk.cmdb.util.CMDBUtil;
import com.adventnet.servicedesk.common.util.CommonAssetUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class AssetApiUtil {

	/**
	 * The four cost keys read from getAssetCosts go into a new ResourceToCost row. A missing key
	 * leaves that column null.
	 */
	private void addCostsOfAsset(DataObject dobj, Long assetId) throws Exception
	   {
		HashMap<String,Double> costs = getAssetCosts(assetId);
		Double purchaseCost = costs.get("PurchaseCost");

		Double operationalCost = costs.get("OperationalCost");

		Double currentCost = costs.get("CurrentCost");

		Double totalCost= costs.get("TotalCost");

		DataObject costObj = ResourcesUtil.getInstance().constructDataObject();
		Row costRow = new Row("ResourceToCost");
		costRow.set("RESOURCEID", assetId);
		costRow.set("PURCHASECOST", purchaseCost);
		costRow.set("OPERATIONALCOST", operationalCost);
		costRow.set("CURRENTCOST", currentCost);
		costRow.set("TOTALCOST", totalCost);

		costObj.addRow(costRow);
		dobj.merge(costObj);
	   }

	/**
	 * Moves a resource and, recursively, its immediately associated resources to siteId. The
	 * region is derived from siteId and stays null when siteId is null. The ResourceLocation row
	 * is only touched when isUpdateResLocOnly is true. The software site update, CI history and
	 * recursion run either way.
	 */
	public void handleSiteChange(DataObject dobj,Long resourceId,Long siteId,Long previousSite, boolean isUpdateResLocOnly, boolean isCiHistoryForParentNeeded) throws Exception {
		Long regionId=null;
		if (siteId != null) {
			regionId = CommonAssetUtil.getInstance().getRegionID(siteId);
		}
		if (isUpdateResLocOnly) {
		if (siteId!=null) {
					SelectQuery sql = new SelectQueryImpl(Table.getTable("ResourceLocation"));
					// Under an MSP license the ResourceAccountMapping rows are fetched alongside,
					// so they are merged into dobj together with the location row.
					if(ServiceDeskUtil.isMSPLicense())
					{
						sql.addJoin(new Join("ResourceLocation", "ResourceAccountMapping", new String[]{"RESOURCEID"}, new String[]{"RESOURCEID"}, 2));
						sql.addSelectColumn(Column.getColumn("ResourceAccountMapping","*"));
					}
					sql.addSelectColumn(Column.getColumn("ResourceLocation","*"));
					Criteria cri= new Criteria(Column.getColumn("ResourceLocation","RESOURCEID"), resourceId,0);
					sql.setCriteria(cri);
					DataObject resLocationDo = com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().get(sql);
					// With no existing location row a new one is inserted; "-" fills LOCATION
					// because only site and region are known here.
					if(resLocationDo.containsTable("ResourceLocation")){
						Row resourceLocationRow=resLocationDo.getFirstRow("ResourceLocation");
						resourceLocationRow.set("SITEID", siteId);
						resourceLocationRow.set("REGIONID", regionId);
						resLocationDo.updateRow(resourceLocationRow);
						dobj.merge(resLocationDo);

					} else {
							DataObject resLoc = ResourcesUtil.getInstance().constructDataObject();
							Row row = new Row("ResourceLocation");
							row.set("RESOURCEID", resourceId);
							row.set("SITEID", siteId);
							row.set("REGIONID", regionId);
							row.set("LOCATION", "-");
							resLoc.addRow(row);
							dobj.merge(resLoc);
						}
					} else {
						// A null siteId clears site and region on an existing row. If no row
						// exists, nothing is created.
						Criteria cr= new Criteria(Column.getColumn("ResourceLocation","RESOURCEID"), resourceId,0);
						DataObject resLocationDo = com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().get("ResourceLocation", cr);
						if(resLocationDo.containsTable("ResourceLocation")){
							Row resourceLocationRow=resLocationDo.getFirstRow("ResourceLocation");
							resourceLocationRow.set("SITEID", null);
							resourceLocationRow.set("REGIONID", null);
							resLocationDo.updateRow(resourceLocationRow);
							dobj.merge(resLocationDo);
						}

				}
		}
		// This runs even when siteId is null, so a workstation's software follows the cleared site
		// too.
		if(AssetUtil.getInstance().isWorkstation(resourceId)){
			CMDBUtil.getInstance().updateSiteForSoftware(siteId,resourceId);
		}
		if (isCiHistoryForParentNeeded) {
			Long ciId = CMDBUtil.getInstance().getConfigurationItemID(resourceId);
			// Order matters to the history call: new site first, previous site second.
			ArrayList array = new ArrayList();
			array.add(siteId);
			array.add(previousSite);
			CMDBUtil.getInstance().handleAddDeleteCIhistory(null, null, ciId, "SDOrganization", 2, null, array, null);
		}
		// Children are looked up against previousSite, and each recursive call forces the location
		// update and CI history for that child.
		List associatedResources = AssetUtil.getInstance().getImmediateAssociatedResources(resourceId,previousSite);
		for (int i = 0; i < associatedResources.size(); i++) {
			Long rId = (Long) associatedResources.get(i);
			handleSiteChange(dobj, rId, siteId, previousSite, true, true);
		}
	}

	/**
	 * Sums the numeric value of key across the array's objects; entries without the key are
	 * skipped. Every element must be a JSONObject. Values go through toString, so 3 and "4" both
	 * count: [{"a":3},{"b":1},{"a":"4"}] with key "a" gives 7. A fractional or non-numeric value,
	 * including JSON null, fails in Long.valueOf.
	 */
	public long getTotal(JSONArray jsonArray, String key) {
		long total = 0;
		for (int i = 0; i < jsonArray.length(); i++) {
			if (((JSONObject) jsonArray.get(i)).opt(key) != null) {
				total += Long.valueOf(((JSONObject) jsonArray.get(i)).opt(key).toString());
			}

		}
		return total;
	}

	/**
	 * Collapses repeated names into one entry with a count, e.g. ["X","Y","X"] gives "X (2)" and
	 * "Y". The result follows HashSet order, not input order, and an empty input gives an empty
	 * list.
	 */
	public ArrayList<String> getUniqueProcessorList(ArrayList<String> processorList) {
		Set<String> uniqueProcessorSet = new HashSet<>(processorList);
		int defaultCount = 1;
		ArrayList<String> uniqueProcessorList = new ArrayList<>();
		if (processorList.size() != uniqueProcessorSet.size()) {
			HashMap<String,Integer> duplicateProcessors = new HashMap<>();
			// The set is rebuilt empty so that a false from add() marks a repeat while counting.
			uniqueProcessorSet = new HashSet<>();
			for(String processorName: processorList) {
				if (uniqueProcessorSet.add(processorName)) {
					duplicateProcessors.put(processorName, defaultCount);
				} else {
					int count = duplicateProcessors.get(processorName);
					duplicateProcessors.put(processorName, count + 1);
				}
			}
			Iterator processorIterator = uniqueProcessorSet.iterator();
			while(processorIterator.hasNext()) {
				String processorName = (String)processorIterator.next();
				int count = duplicateProcessors.get(processorName);
				// A count suffix is added only to names seen more than once.
				if (count != 1) {
					uniqueProcessorList.add((processorName + " (" + count + ")").toString());
				} else {
					uniqueProcessorList.add(processorName);
				}
			}
		} else {
			uniqueProcessorList = new ArrayList<>(uniqueProcessorSet);
		}
		return uniqueProcessorList;
	}


	/**
	 * Returns null when there is no audit history or the last audit has no failure row.
	 * isErrorString is unboxed, so it must not be null.
	 */
	public String getErrorMessage(Long assetId,Boolean isErrorString) throws Exception {
		DataObject lastAuditData = AuditUtil.getInstance().getLastAuditHistory(assetId);
		if(lastAuditData!=null && !lastAuditData.isEmpty() && lastAuditData.containsTable("AuditFailureInfo")){
			Row errorRow = lastAuditData.getRow("AuditFailureInfo");
			// ERRORCODE has to come back as an Integer for this cast to unbox.
			int errorCode = (int) errorRow.get("ERRORCODE");
			if(isErrorString){
				String errorString = ServiceDeskUtil.getInstance().getAdventNetErrorString(errorCode);
				return errorString;
			}else{
				String errorMessage = ServiceDeskUtil.getInstance().getAdventNetErrorMsg(errorCode);
				return errorMessage;
			}
		}
		return null;
	}
	public  String getDiscoveryTypeName(Long id) throws Exception {
		DataObject discoveryObject = com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().get("DiscoveryTypeConstants"
				,new Criteria(Column.getColumn("DiscoveryTypeConstants","TYPEID"),id,0));
		Row typeRow = discoveryObject.getFirstRow("DiscoveryTypeConstants");
		String name = (String) typeRow.getString("TYPENAME");
		return name;
	}

	/**
	 * Builds the detail-page tab list in display order. Visibility depends on entity type, module
	 * flags, user roles and AssetUtil.isRemote.
	 */
	public JSONArray getHeaderTabs(APIRequest apiRequest)throws Exception {
		JSONArray tabsArray = new JSONArray();
		JSONObject field = null;
		Long entityId = apiRequest.entityId;
		String entityName = (String) apiRequest.entity.getName();
		// For CI entities the id is a CI id, so it is mapped to its resource id before the device
		// checks below.
		if (entityId != null && ((apiRequest.entity.getName().equals("assetci"))
				|| (apiRequest.entity.getName().equals("workstationci")))) {
			entityId = CMDBUtil.getInstance().getResourceID(apiRequest.entityId);
		}
    	com.adventnet.servicedesk.utils.SDResourceBundle bnd=new com.adventnet.servicedesk.utils.SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
		if (entityName.equals("assetci") || entityName.equals("workstationci")) {
			if(ServiceDeskUtil.getInstance().isModuleEnabled("CMDBModule")&&ServiceDeskUtil.getInstance().isUserContainsRole("EnableCMDB")) {
			  field = new JSONObject().put("name", "ciinfo").put("display_name", bnd.getString("ae.cmdb.inventory.ciInfo"));
		}
		}else {
		      field = new JSONObject().put("name", "ciinfo").put("display_name", bnd.getString("sdp.inventory.ws.detail.resdetails"));			
		} 
		tabsArray.put(field);
		if (MobileDiscoveryUtil.getInstance().isMobileDevice(entityId)) {
		      field = new JSONObject().put("name", "applications").put("display_name", bnd.getString("ae.mdm.detailsPage.applications.header"));
			
			tabsArray.put(field);
		}
		// Without braces, this if governs only the nested block. Components get the relationship
		// tab only when CMDB is enabled and the user holds its role.
		if (isComponentByResourceId(entityId))
			if (!(AssetUtil.isRemote)) {
				if(ServiceDeskUtil.getInstance().isModuleEnabled("CMDBModule")&&ServiceDeskUtil.getInstance().isUserContainsRole("EnableCMDB")) {
     		      field = new JSONObject().put("name", "relationship").put("display_name", bnd.getString("sdp.inventory.ws.detail.relationships"));
     			tabsArray.put(field);
     		}
     		}
		// Only the next block depends on this check. The workstation, history and later tabs are
		// added for components and non-components alike.
		if (!(isComponentByResourceId(entityId)))
			if (!(AssetUtil.isRemote)) {
			  field = new JSONObject().put("name", "relationship").put("display_name", bnd.getString("sdp.inventory.ws.detail.relationships"));
			   tabsArray.put(field);
			}

			if (AssetUtil.getInstance().isWorkstation(entityId)) {
			      field = new JSONObject().put("name", "hardwares").put("display_name", bnd.getString("sdp.inventory.wsDetailView.tabHeader.hardware"));
				tabsArray.put(field);
	
				// Software is hidden only for a VM host that also runs a non-Windows OS.
				if (!(AssetUtil.getInstance().isVMHost(entityId) && AssetUtil.getInstance().isNonWindowOS(entityId))) {
				      field = new JSONObject().put("name", "softwares").put("display_name", bnd.getString("sdp.inventory.wsDetailView.tabHeader.software"));
					tabsArray.put(field);
				}
	
				if (AssetUtil.getInstance().isVMHost(entityId)) {
				      field = new JSONObject().put("name", "virtual_machines").put("display_name", bnd.getString("sdp.inventory.wsDetailView.ws.virtualmachines"));
					tabsArray.put(field);
				}
	
				if (!(AssetUtil.getInstance().isNonWindowOS(entityId))) {
				      field = new JSONObject().put("name", "system").put("display_name", bnd.getString("sdp.reports.customReport.systemuser"));
					tabsArray.put(field);
				}
			}
		        field = new JSONObject().put("name", "history").put("display_name", bnd.getString("sdp.inventory.wsDetailView.tabHeader.history"));
			tabsArray.put(field);
	
			if (!(ServiceDeskUtil.getInstance().isAssetBuild())
					&& (ServiceDeskUtil.getInstance().isUserContainsRole("ViewRequests")||ServiceDeskUtil.getInstance().isUserContainsRole("ViewReleases"))) {
				field = new JSONObject().put("name", "associations").put("display_name", bnd.getString("asset.header.associations"));
				tabsArray.put(field);
			}
	
			if (!(AssetUtil.isRemote) && ServiceDeskUtil.getInstance().isModuleEnabled("Contracts")&&ServiceDeskUtil.getInstance().isUserContainsRole("ViewContract")) {
				field = new JSONObject().put("name", "contracts").put("display_name", bnd.getString("sdp.header.contracts"));
				tabsArray.put(field);
			}
	
			if (!(AssetUtil.isRemote)) {
				field = new JSONObject().put("name", "financials").put("display_name", bnd.getString("sdp.inventory.detailAsset.Financials"));
				tabsArray.put(field);
			}
			return tabsArray;
	
	}
	/**
	 * Returns null when the resource has no ResourceToCost row.
	 */
	public Double getTotalCostOfResource(Long resourceId) throws Exception
	{
		DataObject dob= com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().get("ResourceToCost",new Criteria(Column.getColumn("ResourceToCost", "RESOURCEID"),resourceId,0));
		if(dob.containsTable("ResourceToCost")){
			Row row = dob.getFirstRow("ResourceToCost");
			Double totalcost=(Double) row.get("TOTALCOST");
			return totalcost;
		}
		return null;
	}

	/**
	 * Returns null when no ResourceCategory row is joined for the component type.
	 */
	public static  String getResourceCategoryForComponentType(Long componentTypeID) throws Exception
	   {
		  String returnValue = null;
	      SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("ComponentType"));

	      String [] resourceCategoryId = new String[]{"RESOURCECATEGORYID"};

	      Join join_ResourceType =  new Join("ComponentType","ResourceCategory",resourceCategoryId,resourceCategoryId,2);
	      sqImpl.addJoin(join_ResourceType);

	      Criteria criteria = new Criteria(Column.getColumn("ComponentType", "COMPONENTTYPEID"), componentTypeID, 0);

	      sqImpl.setCriteria(criteria);
	      sqImpl.addSelectColumn(Column.getColumn("ComponentType","*"));
	      sqImpl.addSelectColumn(Column.getColumn("ResourceCategory","*"));
	      DataObject resourceCategoryDO = com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().get(sqImpl);

	     if(resourceCategoryDO.containsTable("ResourceCategory")){
	    	Row categoryRow= resourceCategoryDO.getFirstRow("ResourceCategory");
	    	returnValue = (String)categoryRow.get("CATEGORY");
	     }

	      return returnValue;
	   }
	/**
	 * Returns the ids of workstations where any listed text column matches searchStr as a
	 * substring, capped at the search limit.
	 */
	private ArrayList<Long> getWsIDs_WsInfo(String searchStr) throws Exception
	{
          int searchCountMaxLimit = AssetApiUtil.getMaxCountForSearch();
		ArrayList toReturn = new ArrayList();
		String tableName = "SystemInfo";
		Column column = new Column(tableName, "WORKSTATIONID");
		SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable(tableName));
		sqImpl.addSelectColumn(column);

		Table table = Table.getTable(tableName);
		String[] baseColumns = new String[]{"WORKSTATIONID"};
		ArrayList tableList = sqImpl.getTableList();

		baseColumns = new String[]{"WORKSTATIONID"};
		sqImpl.addJoin(new Join(tableName, "OsInfo", baseColumns, baseColumns, 1));
		sqImpl.addJoin(new Join("SystemInfo", "NetworkInfo", baseColumns, baseColumns, 1));
		String[] derivedColumns = new String[]{"WORKSTATIONID"};
		sqImpl.addJoin(new Join("SystemInfo", "Workstation_Fields", baseColumns, derivedColumns, 1));
                sqImpl.addJoin(new Join("SystemInfo","Resources",baseColumns,new String[]{"RESOURCEID"},1));

		// The search text is wrapped in wildcards for a contains match; a null searchStr becomes
		// "*null*".
		searchStr = "*"+(searchStr)+"*";
		String baseTable = "SystemInfo";
		Criteria c = new Criteria(Column.getColumn(baseTable, "WORKSTATIONNAME"), searchStr, 2,false);
		Criteria c1 = new Criteria(Column.getColumn(baseTable, "SERVICETAG"), searchStr, 2,false);
		c=c.or(c1);
		c1 = new Criteria(Column.getColumn(baseTable, "LOGGEDUSER"), searchStr, 2,false);
		c=c.or(c1);
		c1 = new Criteria(Column.getColumn(baseTable, "MODEL"), searchStr, 2,false);
		c=c.or(c1);
		c1 = new Criteria(Column.getColumn("OsInfo", "OSNAME"), searchStr, 2,false);
		c=c.or(c1);
		c1 = new Criteria(Column.getColumn("NetworkInfo", "IPADDRESS"), searchStr, 2,false);
		c=c.or(c1);

		//UDF Fields
		c1 = new Criteria(Column.getColumn("Workstation_Fields", "UDF_CHAR1"), searchStr, 2,false);
		c=c.or(c1);
		c1 = new Criteria(Column.getColumn("Workstation_Fields", "UDF_CHAR2"), searchStr, 2,false);
		c=c.or(c1);
		c1 = new Criteria(Column.getColumn("Workstation_Fields", "UDF_CHAR3"), searchStr, 2,false);
		c=c.or(c1);
		c1 = new Criteria(Column.getColumn("Workstation_Fields", "UDF_CHAR4"), searchStr, 2,false);
		c=c.or(c1);
		c1 = new Criteria(Column.getColumn("Workstation_Fields", "UDF_CHAR5"), searchStr, 2,false);
		c=c.or(c1);
		c1 = new Criteria(Column.getColumn("Workstation_Fields", "UDF_CHAR6"), searchStr, 2,false);
		c=c.or(c1);
		c1 = new Criteria(Column.getColumn("Workstation_Fields", "UDF_CHAR7"), searchStr, 2,false);
		c=c.or(c1);
		c1 = new Criteria(Column.getColumn("Workstation_Fields", "UDF_CHAR8"), searchStr, 2,false);
		c=c.or(c1);
		c1 = new Criteria(Column.getColumn("Workstation_Fields", "UDF_CHAR9"), searchStr, 2,false);
		c=c.or(c1);
		c1 = new Criteria(Column.getColumn("Workstation_Fields", "UDF_CHAR10"), searchStr, 2,false);
		c=c.or(c1);
		c1 = new Criteria(Column.getColumn("Workstation_Fields", "UDF_CHAR11"), searchStr, 2,false);
		c=c.or(c1);
		c1 = new Criteria(Column.getColumn("Workstation_Fields", "UDF_CHAR12"), searchStr, 2,false);
		c=c.or(c1);
		c1 = new Criteria(Column.getColumn("Workstation_Fields", "UDF_CHAR13"), searchStr, 2,false);
		c=c.or(c1);
		c1 = new Criteria(Column.getColumn("Workstation_Fields", "UDF_CHAR14"), searchStr, 2,false);
		c=c.or(c1);
		c1 = new Criteria(Column.getColumn("Workstation_Fields", "UDF_CHAR15"), searchStr, 2,false);
		c=c.or(c1);
		c1 = new Criteria(Column.getColumn("Workstation_Fields", "UDF_CHAR16"), searchStr, 2,false);
		c=c.or(c1);
		c1 = new Criteria(Column.getColumn("Workstation_Fields", "UDF_CHAR17"), searchStr, 2,false);
		c=c.or(c1);
		c1 = new Criteria(Column.getColumn("Workstation_Fields", "UDF_CHAR18"), searchStr, 2,false);
		c=c.or(c1);
		c1 = new Criteria(Column.getColumn("Workstation_Fields", "UDF_CHAR19"), searchStr, 2,false);
		c=c.or(c1);
		c1 = new Criteria(Column.getColumn("Workstation_Fields", "UDF_CHAR20"), searchStr, 2,false);
		c=c.or(c1);
		c1 = new Criteria(Column.getColumn("Workstation_Fields", "UDF_CHAR21"), searchStr, 2,false);
		c=c.or(c1);
		c1 = new Criteria(Column.getColumn("Workstation_Fields", "UDF_CHAR22"), searchStr, 2,false);
		c=c.or(c1);
		c1 = new Criteria(Column.getColumn("Workstation_Fields", "UDF_CHAR23"), searchStr, 2,false);
		c=c.or(c1);
		c1 = new Criteria(Column.getColumn("Workstation_Fields", "UDF_CHAR24"), searchStr, 2,false);
		c=c.or(c1);
		
		sqImpl.setCriteria(c);
                // The cap applies to rows fetched, so callers get at most searchCountMaxLimit ids.
                sqImpl.setRange(new Range(0, searchCountMaxLimit));
                if (ServiceDeskUtil.getInstance().isRestrictedAccess()) {
                  // Joins from Resources, which is present only because of the join above. The
                  // site criteria then narrow results to the current user's sites.
                  sqImpl.addJoin(new Join("Resources", "ResourceLocation",new String[] {"RESOURCEID"}, new String[] {"RESOURCEID"}, 1));
                  ServiceDeskUtil.getInstance().addSiteCriteria(sqImpl, null, ServiceDeskUtil.getInstance().getUserId());
                } 
		DataObject dObj = com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().get(sqImpl);
		Iterator it = dObj.getRows("SystemInfo");
		while(it.hasNext())
		{
			Row row = (Row)it.next();
			toReturn.add((Long)row.get("WORKSTATIONID"));
		}
		return toReturn;
	}

}
