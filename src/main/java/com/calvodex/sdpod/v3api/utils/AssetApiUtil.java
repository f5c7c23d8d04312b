package com.calvodex.sdpod.v3api.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.servicedesk.asset.util.AssetNotificationUtil;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.cmdb.util.CMDBUtil;
import com.adventnet.servicedesk.common.util.CommonAssetUtil;
import com.adventnet.servicedesk.setup.util.ResourceStateInfoUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.servicedesk.asset.loan.util.AssetLoanUtil;
import com.calvodex.servicedesk.asset.util.AssetCostUtil;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Static helpers for asset API calls. They read and write asset state, ownership, association and
 * inventory data.
 */
public class AssetApiUtil {  
	
	protected static final Logger LOGGER = Logger.getLogger(AssetApiUtil.class.getName());
	private static AssetApiUtil util=null;

	
	public static final String IN_STORE = "In Store";
	public static final String IN_USE = "In Use";
	public static final String IN_REPAIR = "In Repair";
	public static final String EXPIRED = "Expired";

	public static final String DISPOSED = "Disposed";

	public static final String IT_CATEGORY = "IT";
	public static final String NON_IT_CATEGORY = "Non-IT";
 
	public static final String ASSET_TYPE = "Asset" ; 
	public static final String COMPONENT_TYPE = "Component" ; 
	public static final String SOFTWARE_TYPE = "Software" ; 
	public static final String ASSET_MODULE_NAME = "Assets" ; 

	public static final String TYPE_WS = "Workstation" ;          
	public static final String TYPE_PRINTER = "Printer" ;
	public static final String TYPE_SWITCH = "Switch" ;
	public static final String TYPE_ROUTER = "Router" ;
	public static final String TYPE_SERVERS = "Server" ;
	public static final String TYPE_AP = "Access Point";
	public static final String TYPE_SOFTWARE = "Software" ;
	public static final String TYPE_VM = "VM" ;
	public static final String CONSUMABLE_TYPE = "Consumable";
	public static final String TYPE_HOST_SERVER = "VMHOST" ;

	private static final String UNLIMITED = "Unlimited";
	private static final String CAL = "CAL";
	private static final String INSTALLATIONTYPEID = "INSTALLATIONTYPEID";
	private static String baseTable="SystemInfo";

	/**
	 * Maps each workstation sub-resource key, as named in the API, to its table name.
	 */
	private static final HashMap<String, String> WORKSTATION_REF_ENTITY = new HashMap<String, String>();

	static
	{
		WORKSTATION_REF_ENTITY.put("processors", "ProcessorInfo");
		WORKSTATION_REF_ENTITY.put("memory_modules", "MemoryModuleInfo");
		WORKSTATION_REF_ENTITY.put("network_adapters", "NetworkInfo");
		WORKSTATION_REF_ENTITY.put("hard_disks", "HardDiskInfo");
		WORKSTATION_REF_ENTITY.put("logical_drives", "DriveInfo");
		WORKSTATION_REF_ENTITY.put("physical_drives", "PhysicalDriveInfo");
		WORKSTATION_REF_ENTITY.put("mouse", "MouseInfo");
		WORKSTATION_REF_ENTITY.put("multimedias", "MultiMediaInfo");
		WORKSTATION_REF_ENTITY.put("ports", "PortInfo");
		WORKSTATION_REF_ENTITY.put("usb_controllers", "UsbInfo");
		WORKSTATION_REF_ENTITY.put("printer_details", "PrinterInfo");
	}


public static AssetApiUtil getInstance(){
    if(util==null){
        util= new AssetApiUtil();
    }
    return util;
  }

  public static String getResourceTypeForComponentId(Long componentID) throws Exception {
	//Get resource type information for the component
		String returnValue = null;
		SelectQueryImpl sqImpl=new SelectQueryImpl(Table.getTable("ComponentDefinition"));
		String[] componentTypeId = {"COMPONENTTYPEID"};
		Join join_ComponentType = new Join("ComponentDefinition","ComponentType",componentTypeId,componentTypeId,2);
		sqImpl.addJoin(join_ComponentType);
		String[] resourceTypeId = {"RESOURCETYPEID"};
		Join join_ResourceType = new Join("ComponentType","ResourceType",resourceTypeId,resourceTypeId,2);
		sqImpl.addJoin(join_ResourceType);
		 
		Criteria criteria = new Criteria(Column.getColumn("ComponentDefinition","COMPONENTID"),componentID, 0);
		sqImpl.setCriteria(criteria);
		sqImpl.addSelectColumn(Column.getColumn("ComponentDefinition", "*"));
		sqImpl.addSelectColumn(Column.getColumn("ComponentType", "*"));
		sqImpl.addSelectColumn(Column.getColumn("ResourceType", "*"));
		DataObject resourcetypeDO = com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().get(sqImpl);
		if (resourcetypeDO.containsTable("ResourceType")){
			Row resourceTypeRow = resourcetypeDO.getFirstRow("ResourceType");
			returnValue = (String) resourceTypeRow.get("TYPE");
		}
		return returnValue;
  }

  /**
   * Returns an OR of equality checks on ResourceState.RESOURCESTATEID, one for each row in
   * AssetReplenishmentStates. Returns null when that table has no rows.
   */
  private static Criteria fetchReplenishmentStatesCriteria() throws Exception
  {
  	// First, fetching from cache
  	List tableNames = new ArrayList();
  	tableNames.add("AssetReplenishmentStates");
  	// The cached DataObject is used if present. On a miss, the whole table is loaded and cached
  	// under the same key, so later calls skip the query.
  	DataObject repStatesDO = (DataObject)CacheManager.getCacheRepository().getFromCache("ASSETREPENISHMENTSTATESCACHE", tableNames, true);
  	
  	if(repStatesDO == null)
  	{
	    SelectQueryImpl sql = new SelectQueryImpl(new Table("AssetReplenishmentStates"));
	    sql.addSelectColumn(Column.getColumn("AssetReplenishmentStates", "*"));
		repStatesDO = com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().get(sql);
		CacheManager.getCacheRepository().addToCache("ASSETREPENISHMENTSTATESCACHE", repStatesDO, tableNames);
  	}
  	
  	Criteria stateCriteria = null;
	if (repStatesDO.containsTable("AssetReplenishmentStates")){
		Iterator it = repStatesDO.getRows("AssetReplenishmentStates");
		while(it.hasNext())
		{
			Row stateRow = (Row)it.next();
			if(stateCriteria == null)
			{
				stateCriteria = new Criteria(Column.getColumn("ResourceState", "RESOURCESTATEID"),(Long)stateRow.get("RESOURCESTATEID"),0);
			}
			else
			{
				stateCriteria = stateCriteria.or(new Criteria(Column.getColumn("ResourceState", "RESOURCESTATEID"),(Long)stateRow.get("RESOURCESTATEID"),0));
			}
		}
	}
    
	return stateCriteria;
  }

  /**
   * Counts the resources at one site whose component type matches and whose state is one of the
   * replenishment states. When productId is null, every product of the type is counted.
   */
  public static Long fetchCurrentInventoryCount(Long siteId, Long productTypeId, Long productId) throws Exception
  {
    Long inventoryCount = 0L;
    SelectQuery sq=new SelectQueryImpl(Table.getTable("Resources"));
    sq.addSelectColumn(Column.getColumn("Resources","RESOURCEID"));

    Join resoLocationJoin = new Join("Resources", "ResourceLocation", new String[]{"RESOURCEID"}, new String[]{"RESOURCEID"}, 1);
    sq.addJoin(resoLocationJoin);
    Join compoIdJoin = new Join("Resources", "ComponentDefinition", new String[]{"COMPONENTID"}, new String[]{"COMPONENTID"}, 2);
    sq.addJoin(compoIdJoin);
    Join typeIdJoin = new Join("ComponentDefinition", "ComponentType", new String[]{"COMPONENTTYPEID"}, new String[]{"COMPONENTTYPEID"}, 2);
    sq.addJoin(typeIdJoin);


    Join inventoryStateJoin = new Join("Resources", "ResourceState", new String[]{"RESOURCESTATEID"}, new String[]{"RESOURCESTATEID"}, 2);
    sq.addJoin(inventoryStateJoin);

    Criteria stateCri = fetchReplenishmentStatesCriteria();
    
    Criteria crit = new Criteria(Column.getColumn("ResourceLocation", "SITEID"), siteId, 0);
    crit = crit.and(new Criteria(Column.getColumn("ComponentType", "COMPONENTTYPEID"), productTypeId, 0));
    crit = crit.and(stateCri);
    if(productId != null)
    {
      crit = crit.and(new Criteria(Column.getColumn("ComponentDefinition", "COMPONENTID"), productId, 0));
    }
    sq.setCriteria(crit);
    
    DataObject dObj = com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().get(sq);

	if(dObj != null && dObj.containsTable("Resources"))
	{
		// A size of -1 is reported as zero, so the method always returns a non-negative count.
		inventoryCount = Long.valueOf(dObj.size("Resources"));
		if (inventoryCount.equals(-1L)){
			inventoryCount=0L;
		}
	}

    return inventoryCount;
  }

  public static Long getCostFactorIdForResourceCostId(Long costId) throws Exception{
	SelectQuery sq=new SelectQueryImpl(Table.getTable("ResourceCost"));
    sq.addSelectColumn(Column.getColumn("ResourceCost","RESOURCECOSTID"));
	sq.addSelectColumn(Column.getColumn("ResourceCost","RESOURCECOSTFACTORID"));
    sq.setCriteria(new Criteria(Column.getColumn("ResourceCost", "RESOURCECOSTID"), costId, 0));
	
	DataObject dObj = com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().get(sq);

	if(dObj != null && dObj.containsTable("ResourceCost"))
	{
		Row costRow = dObj.getFirstRow("ResourceCost");
		return (Long)costRow.get("RESOURCECOSTFACTORID");
	}
    return null;
  }

  /**
   * Ends the resource's open state-history row and adds a new row for stateId. Returns the new
   * row's STATEHISTORYID, or null when no open row exists; in that case no history row is written.
   */
  public static Object handleStateChangeForOwnedAssets(boolean containsLoan,Long resourceId, Long stateId, Long userId, String comment) throws Exception {
		Long time=System.currentTimeMillis();
		Object stHistoryId = null;
		ResourceStateInfoUtil.getInstance().isOwnershipEnabled(stateId);
		AssetUtil.getInstance().getParentResourceID(resourceId);

	 	//Have to end the last state for the resource
		Criteria criteria = new Criteria(Column.getColumn("ResourceStateHistory", "RESOURCEID"),
												resourceId, 0);
		criteria = criteria.and(new Criteria(Column.getColumn("ResourceStateHistory", "ENDTIME"),
												null, 0));
		
		DataObject resoStHistoryDO = com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().get("ResourceStateHistory", criteria);
		boolean isNotify = true;

		List associatedResources = AssetUtil.getInstance().getAssociateAssets(resourceId);
		// Moving a resource into In Repair sends every associated asset to In Store.
		if(CommonAssetUtil.getInstance().getAssetStateId(IN_REPAIR).equals(stateId))
		{
			for(int i=0;i<associatedResources.size();i++)
			{
				Long rId=(Long)associatedResources.get(i);
				AssetUtil.getInstance().handleState(rId, CommonAssetUtil.getInstance().getAssetStateId(IN_STORE),userId, true , "");
			}
		}

    // When the caller does not handle a loan itself, an active loan is returned here with the same
    // state, time and comment.
    if(!containsLoan){
      Long loanId=AssetLoanUtil.getInstance().getActiveLoanId(resourceId);
		  if(loanId != null){
			  AssetLoanUtil.getInstance().returnLoanedAsset(resourceId,stateId,time,userId,comment);
		  }
    }

		if (resoStHistoryDO.containsTable("ResourceStateHistory")){
			Row stHisRow = resoStHistoryDO.getFirstRow("ResourceStateHistory");
			Long prevStateId = (Long)stHisRow.get("RESOURCESTATEID");
			// The old row's ENDTIME and the new row's STARTTIME share one timestamp, so the two
			// periods meet with no gap or overlap.
			stHisRow.set("ENDTIME", time);
			resoStHistoryDO.updateRow(stHisRow);

			//Have to add the new state to ResourceStateHistory
			Row row = new Row("ResourceStateHistory");
			row.set("RESOURCEID", resourceId);
			row.set("RESOURCESTATEID", stateId);
			row.set("PREVRESOURCESTATEID", prevStateId);
			row.set("USERID", userId);
			row.set("STARTTIME", time);
			row.set("COMMENTS", comment);
			resoStHistoryDO.addRow(row);
			// The id is taken from the row as added, before the update call.
			stHistoryId = row.get("STATEHISTORYID");
			
			resoStHistoryDO= ResourcesUtil.getInstance().update(resoStHistoryDO);
		}
		
	return stHistoryId;
	}

	/**
	 * Ends the open owner-history row, then adds a new one when the state allows an owner and a
	 * user or department is given.
	 */
	public static void populateAssetOwnerHistory(Long resourceId, Object stateHistoryId,
			boolean isLease, Long taskUserId, Long userId,Long deptId,Long usedByAssetId, Long resourceStateId, String comment) throws Exception {
		    {
		    Long currentTime = System.currentTimeMillis();

		    //Update the ResourceOwnerHistory table with endtime
		    Criteria ownerCriteria = new Criteria(Column.getColumn("ResourceOwnerHistory", "RESOURCEID"),resourceId, 0);
		    ownerCriteria = ownerCriteria.and(new Criteria(Column.getColumn("ResourceOwnerHistory", "ENDTIME"),null, 0));

		    DataObject dObj = com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().get("ResourceOwnerHistory", ownerCriteria);
		    if (dObj != null && dObj.containsTable("ResourceOwnerHistory")){
		      Row existingRow = dObj.getFirstRow("ResourceOwnerHistory");
		      existingRow.set("ENDTIME", currentTime);
		      dObj.updateRow(existingRow);
		      ResourcesUtil.getInstance().update(dObj);
		      // With no state-history id given, the new owner row is linked to the same state
		      // history as the row just closed.
		      if(stateHistoryId==null) {
		        stateHistoryId = (Long)existingRow.get("STATEHISTORYID");
		      }
		    }
		    Long notificationId = null;
		    // An assignment notification is sent only when a user is given, and its id is stored
		    // on the new row.
		    if(userId != null){
		    	notificationId  = AssetNotificationUtil.getInstance().notifyAssignOwnerInfo(new Long[]{resourceId},(Long)userId);
		    }

			ArrayList<Long> ownershipStates = getOwnerMandatoryStates(true);
			ArrayList<Long> ownerMandatedStates = getOwnerMandatoryStates(false);
			// Both conditions require a user or a department, so a new row is added only if
			// resourceStateId is in either list.
			if( ( ownershipStates.contains(resourceStateId) && ( userId != null || deptId != null) ) // Ownership states should have either user or department
			|| ( ownerMandatedStates.contains(resourceStateId) && ( userId != null || deptId != null) ) ) 
			{
		    	DataObject dataObject = com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().constructDataObject();
		    	Row row = new Row("ResourceOwnerHistory");
		    	row.set("RESOURCEID", resourceId);
		   		row.set("STATEHISTORYID", stateHistoryId);
		    	row.set("STARTTIME", currentTime);
				row.set("ISLEASED", Boolean.valueOf(isLease));
		   		row.set("TASKUSERID", taskUserId);
		    	row.set("USERID", userId);
		    	row.set("DEPTID", deptId);
		    	row.set("COMMENTS", comment);
		    	row.set("ASSIGNNOTIFICATIONID", notificationId);
		    	dataObject.addRow(row);
		    	ResourcesUtil.getInstance().add(dataObject);
			}
		  }
	}
    
    /**
     * Returns false for any input that InetAddress cannot parse or resolve. A host name goes
     * through a name lookup, so it can be slow, and it returns true when it resolves to an IPv6
     * address.
     */
    public static boolean isIpv6Address(String address) {
        try {
            InetAddress inetAddr = InetAddress.getByName(address);
            return (inetAddr instanceof Inet6Address);
        }
        catch (Exception exp) {
            return false;
        }
    }
    

	/**
	 * The asset must be a numeric id string; otherwise the Long constructor throws
	 * NumberFormatException.
	 */
	public static void handleAssociationChange(Long resourceId,String asset,Long taskUserId, Object stateHistoryId, String comment) throws Exception {

		Long assetId = new Long(asset);

		//To fetch the site id of the asset
		Criteria resoLocationCriteria = new Criteria(Column.getColumn("ResourceLocation", "RESOURCEID"), assetId, 0);
		DataObject resoLocationDO = com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().get("ResourceLocation", resoLocationCriteria);
		Long assetSiteID = null;
		if(resoLocationDO.containsTable("ResourceLocation"))
		{
			Row siteRow = resoLocationDO.getFirstRow("ResourceLocation");
			assetSiteID = (Long)siteRow.get("SITEID");
		}
		// The asset's own site is passed as both the new and the previous site. It is null when
		// the asset has no location row.
		handleAssociationChange(resourceId,asset,taskUserId, assetSiteID, assetSiteID, comment, stateHistoryId);
	}

	/**
	 * Returns the first object whose "id" equals the given id. With no match, it returns whatever
	 * the last slot held: an object, or null for a non-object entry. With an empty array, it
	 * returns a new empty object.
	 */
	public static JSONObject getInputJSONForBulkOp(JSONArray inputArray, Long id) throws Exception {
		JSONObject inputObject = new JSONObject();

		for(int ind=0; ind < inputArray.length(); ind++)
		{
			inputObject = inputArray.optJSONObject(ind);

			if(inputObject != null && id != null && id.equals(inputObject.optLong("id")))
			{
				break;
			}
		}

		return inputObject;
	}

	/**
	 * Records resourceId as associated to the asset, then repeats the change for each resource
	 * directly associated to resourceId.
	 */
	public static void handleAssociationChange(Long resourceId, String asset,Long taskUserId, Long siteId, Long previousSite, String changeComment, Object stateHistoryId) throws Exception
    {
		Long parentId = AssetUtil.getInstance().getParentResourceID(resourceId);
      	Long time=System.currentTimeMillis();
      	Long assetId = new Long(asset);
      	Long userId=null;
		Long deptId = null;
		DataObject newDO = ResourcesUtil.getInstance().constructDataObject();

      	Criteria c=new Criteria(Column.getColumn("ResourceOwner","RESOURCEID"),assetId,0);
		DataObject ownerDO=com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().get("ResourceOwner",c);
      	// The owner user and department come from the asset being attached to, not from
      	// resourceId, and stay null if that asset has no owner row.
      	if(ownerDO.containsTable("ResourceOwner")){
	      	Row resourceOwnerRow = ownerDO.getFirstRow("ResourceOwner");
			userId = (Long)resourceOwnerRow.get("USERID");
			deptId = (Long)resourceOwnerRow.get("DEPTID");
        }

		CMDBUtil.getInstance().updateSiteForSoftware(siteId,resourceId);

		Row assetOwnerHistoryRow = new Row("ResourceOwnerHistory");
		assetOwnerHistoryRow.set("RESOURCEID", resourceId);
		assetOwnerHistoryRow.set("STARTTIME", time);
		assetOwnerHistoryRow.set("STATEHISTORYID", stateHistoryId);
		assetOwnerHistoryRow.set("TASKUSERID", taskUserId);
		assetOwnerHistoryRow.set("USERID", userId);
		assetOwnerHistoryRow.set("DEPTID", deptId);
		newDO.addRow(assetOwnerHistoryRow);
	  	Row resoAssoHistoryRow = new Row("ResourceAssociationHistory");
	   	// The association row takes its RESOURCEOWNERID from the owner-history row. Both rows must
	   	// go into newDO and be saved by one update call.
	   	resoAssoHistoryRow.set("RESOURCEOWNERID",assetOwnerHistoryRow.get("RESOURCEOWNERID"));
		resoAssoHistoryRow.set("RESOURCEID",assetOwnerHistoryRow.get("RESOURCEID"));
		resoAssoHistoryRow.set("ASSTTORESOURCEID",assetId);
	    resoAssoHistoryRow.set("COMMENTS", changeComment);
		newDO.addRow(resoAssoHistoryRow);
		ResourcesUtil.getInstance().update(newDO);
		
		//For asset costing
		AssetCostUtil.getInstance().updateAssetCosts(assetId, true);
		if(parentId!=null)
		{
			AssetCostUtil.getInstance().updateAssetCosts(parentId, true);
		}
		
		// Resources are listed by previousSite. Each one is then re-associated to resourceId with
		// the new siteId, using its own current state.
		List associatedResources = AssetUtil.getInstance().getImmediateAssociatedResources(resourceId,previousSite);
		for(int i=0;i<associatedResources.size();i++){
			Long rId=(Long)associatedResources.get(i);
			Long stateID =AssetUtil.getInstance().getResourceStateId(rId);
			AssetUtil.getInstance().handleAssociationChange(rId,resourceId.toString(),stateID,taskUserId,siteId, previousSite, changeComment);
		}
    }

}
