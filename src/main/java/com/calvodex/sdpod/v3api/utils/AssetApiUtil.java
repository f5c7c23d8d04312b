/*
 * Serves the asset REST layer with static and instance helpers that read and write asset data
 * through DataObject queries. It covers resource types and categories, state and owner history,
 * associations, costs, monthly depreciation schedules, site and department permission checks,
 * global search, link and tab lists for asset pages, and left navigation data. Most methods build
 * a SelectQuery, fetch a DataObject through DataAccessUtil or ResourcesUtil, and then read or
 * change its rows. Writers either save at once or merge rows into a DataObject that the caller
 * saves later. Link lists come from getActions, which gathers role-filtered links, and are then
 * filtered one link at a time by modifyActionByConditions, using the facts workstationInfo reads
 * for the resource.
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.db.persistence.metadata.MetaDataException;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.asset.util.AssetNotificationUtil;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.asset.util.AuditUtil;
import com.adventnet.servicedesk.asset.util.DepreciationUtil;
import com.adventnet.servicedesk.asset.util.MobileDiscoveryUtil;
import com.adventnet.servicedesk.cmdb.util.CMDBUtil;
import com.adventnet.servicedesk.common.util.CommonAssetUtil;
import com.adventnet.servicedesk.setup.util.ResourceStateInfoUtil;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.tools.prevalent.Wield;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.AssetBean;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityLocator;
import com.calvodex.sdpod.v3api.handlerimpl.DefaultEntityHandler;
import com.calvodex.sdpod.v3api.integrations.IntegrationUtil;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.servicedesk.asset.loan.util.AssetLoanUtil;
import com.calvodex.servicedesk.asset.util.AssetCostUtil;
import com.calvodex.servicedesk.security.XSSEncoder;
import com.calvodex.servicedesk.utils.FeatureConfigurator;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

public class AssetApiUtil {  
	
	/**
	 * Shared by every static and instance method here to log failures; the exceptions caught in
	 * the link, depreciation and cost wrappers are logged at SEVERE before they are rethrown or
	 * turned into failure messages.
	 */
	protected static final Logger LOGGER = Logger.getLogger(AssetApiUtil.class.getName());
	/**
	 * Holds the single instance handed out by getInstance; it stays null until the first call and
	 * is then reused for every later call.
	 */
	private static AssetApiUtil util=null;

	
	/**
	 * State names used as keys for CommonAssetUtil.getAssetStateId and getAssetStateId here;
	 * handleStateChangeForOwnedAssets compares against IN_REPAIR and moves associated resources to
	 * IN_STORE.
	 */
	public static final String IN_STORE = "In Store";
	public static final String IN_USE = "In Use";
	public static final String IN_REPAIR = "In Repair";
	public static final String EXPIRED = "Expired";

	public static final String DISPOSED = "Disposed";

	/**
	 * Category names compared against ResourceCategory.CATEGORY; isNWAdapterAllowed and the left
	 * navigation grouping test the same two literal values.
	 */
	public static final String IT_CATEGORY = "IT";
	public static final String NON_IT_CATEGORY = "Non-IT";
 
	public static final String ASSET_TYPE = "Asset" ; 
	public static final String COMPONENT_TYPE = "Component" ; 
	public static final String SOFTWARE_TYPE = "Software" ; 
	public static final String ASSET_MODULE_NAME = "Assets" ; 

	/**
	 * Product type names; the Workstation, Server, Smart Phone and Tablet checks elsewhere go
	 * through AssetUtil.getEditedProductType rather than comparing against these constants
	 * directly.
	 */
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
	 * Maps API field names of a workstation's hardware lists to the tables that store them;
	 * hasRefFieldName only asks whether a name is a key, so the table values are not read by the
	 * code here.
	 */
	private static final HashMap<String, String> WORKSTATION_REF_ENTITY = new HashMap<String, String>();

	/**
	 * Runs once when the class loads, so the map is filled before any call to hasRefFieldName.
	 */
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


/**
 * Creates the instance on the first call and returns the same object on every later call; there is
 * no locking around the null check.
 */
public static AssetApiUtil getInstance(){
    if(util==null){
        util= new AssetApiUtil();
    }
    return util;
  }

  /**
   * Walks ComponentDefinition to ComponentType to ResourceType with inner joins and returns that
   * ResourceType's TYPE text, such as "Asset" or "Component"; it returns null when the component
   * id matches no row or the chain of joins breaks.
   */
  public static String getResourceTypeForComponentId(Long componentID) throws Exception {
	//Get resource type information for the component
		String returnValue = null;
		SelectQueryImpl sqImpl=new SelectQueryImpl(Table.getTable("ComponentDefinition"));
		String[] componentTypeId = {"COMPONENTTYPEID"};
		Join join_ComponentType = new Join("ComponentDefinition","ComponentType",componentTypeId,componentTypeId,Join.INNER_JOIN);
		sqImpl.addJoin(join_ComponentType);
		String[] resourceTypeId = {"RESOURCETYPEID"};
		Join join_ResourceType = new Join("ComponentType","ResourceType",resourceTypeId,resourceTypeId,Join.INNER_JOIN);
		sqImpl.addJoin(join_ResourceType);
		 
		Criteria criteria = new Criteria(Column.getColumn("ComponentDefinition","COMPONENTID"),componentID, QueryConstants.EQUAL);
		sqImpl.setCriteria(criteria);
		sqImpl.addSelectColumn(Column.getColumn("ComponentDefinition", "*"));
		sqImpl.addSelectColumn(Column.getColumn("ComponentType", "*"));
		sqImpl.addSelectColumn(Column.getColumn("ResourceType", "*"));
		// Selecting all three tables is what makes the ResourceType rows come back in the
		// DataObject, so containsTable below can tell whether the joins found a match.
		DataObject resourcetypeDO = com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().get(sqImpl);
		if (resourcetypeDO.containsTable("ResourceType")){
			Row resourceTypeRow = resourcetypeDO.getFirstRow("ResourceType");
			returnValue = (String) resourceTypeRow.get("TYPE");
		}
		return returnValue;
  }

  /**
   * Builds an OR chain that matches ResourceState.RESOURCESTATEID against every state stored in
   * AssetReplenishmentStates; it returns null when that table has no rows.
   */
  private static Criteria fetchReplenishmentStatesCriteria() throws Exception
  {
  	// First, fetching from cache
  	List tableNames = new ArrayList();
  	tableNames.add("AssetReplenishmentStates");
  	// Reads the state list from the cache first; the entry is added under the
  	// AssetReplenishmentStates table name, and a miss falls through to a direct query that refills
  	// the cache.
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
			// The first row starts the chain and each later row is ORed in; for stored states 3, 5
			// and 7 the result is id = 3 OR id = 5 OR id = 7.
			if(stateCriteria == null)
			{
				stateCriteria = new Criteria(Column.getColumn("ResourceState", "RESOURCESTATEID"),(Long)stateRow.get("RESOURCESTATEID"),QueryConstants.EQUAL);
			}
			else
			{
				stateCriteria = stateCriteria.or(new Criteria(Column.getColumn("ResourceState", "RESOURCESTATEID"),(Long)stateRow.get("RESOURCESTATEID"),QueryConstants.EQUAL));
			}
		}
	}
    
	return stateCriteria;
  }

  /**
   * Counts resources of one product type at one site whose state is a replenishment state,
   * optionally narrowed to one product; fetchReplenishmentInventoryCount exposes this count
   * through the API.
   */
  public static Long fetchCurrentInventoryCount(Long siteId, Long productTypeId, Long productId) throws Exception
  {
    Long inventoryCount = 0L;
    SelectQuery sq=new SelectQueryImpl(Table.getTable("Resources"));
    sq.addSelectColumn(Column.getColumn("Resources","RESOURCEID"));

    // ResourceLocation is left-joined, yet the site criterion below still filters on its SITEID,
    // so only resources with a location row for that site are counted.
    Join resoLocationJoin = new Join("Resources", "ResourceLocation", new String[]{"RESOURCEID"}, new String[]{"RESOURCEID"}, Join.LEFT_JOIN);
    sq.addJoin(resoLocationJoin);
    Join compoIdJoin = new Join("Resources", "ComponentDefinition", new String[]{"COMPONENTID"}, new String[]{"COMPONENTID"}, Join.INNER_JOIN);
    sq.addJoin(compoIdJoin);
    Join typeIdJoin = new Join("ComponentDefinition", "ComponentType", new String[]{"COMPONENTTYPEID"}, new String[]{"COMPONENTTYPEID"}, Join.INNER_JOIN);
    sq.addJoin(typeIdJoin);


    // The inner join to ResourceState lets the replenishment criterion, which is written against
    // ResourceState columns, apply to each resource.
    Join inventoryStateJoin = new Join("Resources", "ResourceState", new String[]{"RESOURCESTATEID"}, new String[]{"RESOURCESTATEID"}, Join.INNER_JOIN);
    sq.addJoin(inventoryStateJoin);

    // The OR chain of replenishment states is ANDed with the site and product type tests, so a
    // resource must satisfy all of them.
    Criteria stateCri = fetchReplenishmentStatesCriteria();
    
    Criteria crit = new Criteria(Column.getColumn("ResourceLocation", "SITEID"), siteId, QueryConstants.EQUAL);
    crit = crit.and(new Criteria(Column.getColumn("ComponentType", "COMPONENTTYPEID"), productTypeId, QueryConstants.EQUAL));
    crit = crit.and(stateCri);
    // A null product id counts every product of the type; with a product id only resources of that
    // ComponentDefinition are counted.
    if(productId != null)
    {
      crit = crit.and(new Criteria(Column.getColumn("ComponentDefinition", "COMPONENTID"), productId, QueryConstants.EQUAL));
    }
    sq.setCriteria(crit);
    
    DataObject dObj = com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().get(sq);

	if(dObj != null && dObj.containsTable("Resources"))
	{
		// The count is the number of Resources rows returned; a size of -1 is mapped to 0 so the
		// caller always gets zero or a positive count.
		inventoryCount = Long.valueOf(dObj.size("Resources"));
		if (inventoryCount.equals(-1L)){
			inventoryCount=0L;
		}
	}

    return inventoryCount;
  }

  /**
   * Looks up one ResourceCost row by its id and returns its RESOURCECOSTFACTORID; it returns null
   * when no such cost row exists.
   */
  public static Long getCostFactorIdForResourceCostId(Long costId) throws Exception{
	SelectQuery sq=new SelectQueryImpl(Table.getTable("ResourceCost"));
    sq.addSelectColumn(Column.getColumn("ResourceCost","RESOURCECOSTID"));
	sq.addSelectColumn(Column.getColumn("ResourceCost","RESOURCECOSTFACTORID"));
    sq.setCriteria(new Criteria(Column.getColumn("ResourceCost", "RESOURCECOSTID"), costId, QueryConstants.EQUAL));
	
	DataObject dObj = com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().get(sq);

	if(dObj != null && dObj.containsTable("ResourceCost"))
	{
		Row costRow = dObj.getFirstRow("ResourceCost");
		return (Long)costRow.get("RESOURCECOSTFACTORID");
	}
    return null;
  }

  /**
   * Moves a resource to a new state: it closes the open ResourceStateHistory row, adds the new
   * state row linked to the previous state, and returns the new row's STATEHISTORYID. Associated
   * resources are sent to In Store when the new state is In Repair, and an active loan is returned
   * unless the caller handles loans itself.
   */
  public static Object handleStateChangeForOwnedAssets(boolean containsLoan,Long resourceId, Long stateId, Long userId, String comment) throws Exception {
		Long time=System.currentTimeMillis();
		Object stHistoryId = null;
		ResourceStateInfoUtil.getInstance().isOwnershipEnabled(stateId);
		AssetUtil.getInstance().getParentResourceID(resourceId);

	 	//Have to end the last state for the resource
		Criteria criteria = new Criteria(Column.getColumn("ResourceStateHistory", "RESOURCEID"),
												resourceId, QueryConstants.EQUAL);
		criteria = criteria.and(new Criteria(Column.getColumn("ResourceStateHistory", "ENDTIME"),
												null, QueryConstants.EQUAL));
		
		DataObject resoStHistoryDO = com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().get("ResourceStateHistory", criteria);
		boolean isNotify = true;

		// In Repair detaches the children: each associated resource is put in the In Store state
		// through AssetUtil.handleState, with an empty comment.
		List associatedResources = AssetUtil.getInstance().getAssociateAssets(resourceId);
		if(CommonAssetUtil.getInstance().getAssetStateId(IN_REPAIR).equals(stateId))
		{
			for(int i=0;i<associatedResources.size();i++)
			{
				Long rId=(Long)associatedResources.get(i);
				AssetUtil.getInstance().handleState(rId, CommonAssetUtil.getInstance().getAssetStateId(IN_STORE),userId, true , "");
			}
		}

    // When containsLoan is true the caller handles the loan, so the loan is not returned here;
    // otherwise an active loan is returned with the new state, the same timestamp, the user and
    // the comment.
    if(!containsLoan){
      Long loanId=AssetLoanUtil.getInstance().getActiveLoanId(resourceId);
		  if(loanId != null){
			  AssetLoanUtil.getInstance().returnLoanedAsset(resourceId,stateId,time,userId,comment);
		  }
    }

		// Nothing is written and null is returned when the resource has no open history row;
		// otherwise the old row ends and the new one starts at the same millisecond, so there is
		// no gap between states.
		if (resoStHistoryDO.containsTable("ResourceStateHistory")){
			Row stHisRow = resoStHistoryDO.getFirstRow("ResourceStateHistory");
			Long prevStateId = (Long)stHisRow.get("RESOURCESTATEID");
			stHisRow.set("ENDTIME", time);
			resoStHistoryDO.updateRow(stHisRow);

			//Have to add the new state to ResourceStateHistory
			Row row = new Row("ResourceStateHistory");
			row.set("RESOURCEID", resourceId);
			row.set("RESOURCESTATEID", stateId);
			// PREVRESOURCESTATEID keeps the chain of states, for example In Use followed by In
			// Repair stores the In Use id here.
			row.set("PREVRESOURCESTATEID", prevStateId);
			row.set("USERID", userId);
			row.set("STARTTIME", time);
			row.set("COMMENTS", comment);
			resoStHistoryDO.addRow(row);
			// The id is read from the new row before the DataObject is saved, and that value is
			// what the method returns to the caller for linking owner history.
			stHistoryId = row.get("STATEHISTORYID");
			
			resoStHistoryDO= ResourcesUtil.getInstance().update(resoStHistoryDO);
		}
		
	return stHistoryId;
	}

	/**
	 * Ends the resource's open ResourceOwnerHistory row and, for states that keep or require
	 * ownership, starts a new one for the given user or department. A missing stateHistoryId falls
	 * back to the one on the closed row, and an assignment notification is sent when a user is
	 * given.
	 */
	public static void populateAssetOwnerHistory(Long resourceId, Object stateHistoryId,
			boolean isLease, Long taskUserId, Long userId,Long deptId,Long usedByAssetId, Long resourceStateId, String comment) throws Exception {
		    {
		    Long currentTime = System.currentTimeMillis();

		    //Update the ResourceOwnerHistory table with endtime
		    Criteria ownerCriteria = new Criteria(Column.getColumn("ResourceOwnerHistory", "RESOURCEID"),resourceId, QueryConstants.EQUAL);
		    ownerCriteria = ownerCriteria.and(new Criteria(Column.getColumn("ResourceOwnerHistory", "ENDTIME"),null, QueryConstants.EQUAL));

		    DataObject dObj = com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().get("ResourceOwnerHistory", ownerCriteria);
		    // Closing the old owner row is saved at once, before the new row is added, so at most
		    // one open owner row is left for the resource.
		    if (dObj != null && dObj.containsTable("ResourceOwnerHistory")){
		      Row existingRow = dObj.getFirstRow("ResourceOwnerHistory");
		      existingRow.set("ENDTIME", currentTime);
		      dObj.updateRow(existingRow);
		      ResourcesUtil.getInstance().update(dObj);
		      // When the caller passes no state history id, the new owner row is tied to the same
		      // state history entry as the row it replaces.
		      if(stateHistoryId==null) {
		        stateHistoryId = (Long)existingRow.get("STATEHISTORYID");
		      }
		    }
		    Long notificationId = null;
		    // Only a user assignment triggers a notification; its id is stored on the new owner
		    // row as ASSIGNNOTIFICATIONID, and stays null for department-only assignments.
		    if(userId != null){
		    	notificationId  = AssetNotificationUtil.getInstance().notifyAssignOwnerInfo(new Long[]{resourceId},userId);
		    }

			ArrayList<Long> ownershipStates = getOwnerMandatoryStates(true);
			ArrayList<Long> ownerMandatedStates = getOwnerMandatoryStates(false);
			// The two lists are disjoint, since the first holds states that maintain ownership but
			// do not mandate it and the second holds mandated states; in both cases a user or a
			// department is needed, otherwise no owner row is added.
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
     * Parses or resolves the text with InetAddress.getByName and reports whether the result is an
     * IPv6 address; any failure to parse or resolve yields false instead of an exception.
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
	 * Short form of association change: it reads the site of the asset being attached to and
	 * passes that site as both the current and previous site of the seven-argument form.
	 */
	public static void handleAssociationChange(Long resourceId,String asset,Long taskUserId, Object stateHistoryId, String comment) throws Exception {

		// The asset id arrives as text; a non-numeric value makes the Long constructor throw
		// NumberFormatException before any query runs.
		Long assetId = new Long(asset);

		//To fetch the site id of the asset
		Criteria resoLocationCriteria = new Criteria(Column.getColumn("ResourceLocation", "RESOURCEID"), assetId, QueryConstants.EQUAL);
		DataObject resoLocationDO = com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().get("ResourceLocation", resoLocationCriteria);
		Long assetSiteID = null;
		// When the target asset has no ResourceLocation row the site stays null, and null is
		// passed on for both site arguments.
		if(resoLocationDO.containsTable("ResourceLocation"))
		{
			Row siteRow = resoLocationDO.getFirstRow("ResourceLocation");
			assetSiteID = (Long)siteRow.get("SITEID");
		}
		handleAssociationChange(resourceId,asset,taskUserId, assetSiteID, assetSiteID, comment, stateHistoryId);
	}

	/**
	 * Returns the first object whose "id" equals the given id, or null when none matches.
	 */
	public static JSONObject getInputJSONForBulkOp(JSONArray inputArray, Long id) throws Exception {
		JSONObject inputObject = null;

		for(int ind=0; ind < inputArray.length(); ind++)
		{
			JSONObject candidate = inputArray.optJSONObject(ind);

			if(candidate != null && id != null && id.equals(candidate.optLong("id")))
			{
				inputObject = candidate;
				break;
			}
		}

		return inputObject;
	}

	/**
	 * Records that resourceId is now attached to the asset whose id is in the text argument. It
	 * writes an owner history row carrying that asset's owner and department, plus an association
	 * history row, recalculates costs for the target and the resource's parent, and repeats the
	 * change for the resource's own children.
	 */
	public static void handleAssociationChange(Long resourceId, String asset,Long taskUserId, Long siteId, Long previousSite, String changeComment, Object stateHistoryId) throws Exception
    {
		// The parent is read before anything changes, so the cost update further down uses the
		// parent the resource had when the method was called.
		Long parentId = AssetUtil.getInstance().getParentResourceID(resourceId);
      	Long time=System.currentTimeMillis();
      	Long assetId = new Long(asset);
      	Long userId=null;
		Long deptId = null;
		DataObject newDO = ResourcesUtil.getInstance().constructDataObject();

      	// The owner and department come from the asset being attached to, so the attached resource
      	// inherits them in its owner history.
      	Criteria c=new Criteria(Column.getColumn("ResourceOwner","RESOURCEID"),assetId,QueryConstants.EQUAL);
		DataObject ownerDO=com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().get("ResourceOwner",c);
      	if(ownerDO.containsTable("ResourceOwner")){
	      	Row resourceOwnerRow = ownerDO.getFirstRow("ResourceOwner");
			userId = (Long)resourceOwnerRow.get("USERID");
			deptId = (Long)resourceOwnerRow.get("DEPTID");
        }

		// Moves the site of the resource's software records to the new site, done before the
		// history rows are written.
		CMDBUtil.getInstance().updateSiteForSoftware(siteId,resourceId);

		Row assetOwnerHistoryRow = new Row("ResourceOwnerHistory");
		assetOwnerHistoryRow.set("RESOURCEID", resourceId);
		assetOwnerHistoryRow.set("STARTTIME", time);
		assetOwnerHistoryRow.set("STATEHISTORYID", stateHistoryId);
		assetOwnerHistoryRow.set("TASKUSERID", taskUserId);
		assetOwnerHistoryRow.set("USERID", userId);
		assetOwnerHistoryRow.set("DEPTID", deptId);
		newDO.addRow(assetOwnerHistoryRow);
	  	// Both rows are added to one DataObject and the association history row copies
	  	// RESOURCEOWNERID from the owner history row, which ties the two rows together when
	  	// ResourcesUtil saves them.
	  	Row resoAssoHistoryRow = new Row("ResourceAssociationHistory");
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
		
		// Each immediate child found for the previous site is re-associated through AssetUtil with
		// this resource as its target, carrying its own current state and the same site and
		// comment.
		List associatedResources = AssetUtil.getInstance().getImmediateAssociatedResources(resourceId,previousSite);
		for(int i=0;i<associatedResources.size();i++){
			Long rId=(Long)associatedResources.get(i);
			Long stateID =AssetUtil.getInstance().getResourceStateId(rId);
			AssetUtil.getInstance().handleAssociationChange(rId,resourceId.toString(),stateID,taskUserId,siteId, previousSite, changeComment);
		}
    }

	
/**
 * Builds a monthly depreciation schedule from the settings in tm and the Resources and
 * ResourceCost rows in resourceDO. It adds one ResourceDepreciationValue row per month to
 * resourceDO and returns the current month's book value. It returns 0 when the settings, the
 * acquisition date or the cost are missing, or when salvage exceeds cost.
 */
public static Double depreciationCalculation(Object rId, TreeMap tm, DataObject resourceDO) throws Exception{
		
		double declinePercent = 0d, cost = 0d, depreciatedCost = 0d, depreciationValue = 0d, salvageValue = 0d, usefulLife = 0d, diffMonth = 0d, remainingLife = 0d;
		int day = 0, month = 0, year = 0, currentMonth = 0;
		double totalDepreciation = 0d, depreciationPercent = 0d, depreciatedPercent = 0d, purchaseCost = 0d;
		Double resCost = 0d;
		Calendar calendar = null;
				
		// The settings map holds strings keyed DepreciationTypeId, DepreciationType, SalvageValue,
		// DeclinePercent, DepreciationPercent and UsefulLife, as built by
		// getFormDepreciationInfoAsTreeMap.
		String tempDepreciationTypeId = (String)tm.get("DepreciationTypeId"), tempDepreciationType = (String)tm.get("DepreciationType"),
				tempSalvageValue = (String)tm.get("SalvageValue"), tempDeclinePercent = (String)tm.get("DeclinePercent"), 
				tempDepreciationPercent = (String)tm.get("DepreciationPercent"), tempUsefulLife = (String)tm.get("UsefulLife");
		
		// A missing or empty number stays 0; a non-numeric string makes parseDouble throw
		// NumberFormatException out of the method.
		if ((tempSalvageValue != null) && (!tempSalvageValue.equals(""))){
			salvageValue = Double.parseDouble(tempSalvageValue);
		}
		
		if ((tempDeclinePercent != null) && (!tempDeclinePercent.equals(""))){
			declinePercent = Double.parseDouble(tempDeclinePercent);
		}
		
		if ((tempDepreciationPercent != null) && (!tempDepreciationPercent.equals(""))){
			depreciationPercent = Double.parseDouble(tempDepreciationPercent);
		}
		
		if ((tempUsefulLife != null) && (!tempUsefulLife.equals(""))){
			usefulLife = Double.parseDouble(tempUsefulLife);
		}
		
		// Both the type id and the type name must be present, and the Resources row must be in
		// resourceDO; otherwise no rows are built and the method returns 0.
		if (tempDepreciationTypeId != null && !tempDepreciationTypeId.equals("") && tempDepreciationType != null && !tempDepreciationType.equals("")){
			if (!resourceDO.isEmpty() && resourceDO.containsTable("Resources")){
				Row resourceRow = resourceDO.getFirstRow("Resources");
				Long acquisitionDate = (Long)resourceRow.get("ACQUISITIONDATE");
				
				// The schedule starts in the acquisition month when the day is 15 or earlier,
				// otherwise in the next month. For example, an asset acquired on 20 March starts
				// in April, and one acquired on 20 December starts in January of the next year.
				if (acquisitionDate != null && acquisitionDate > 0){
					calendar = Calendar.getInstance(java.util.Locale.US);
					calendar.setTimeInMillis(acquisitionDate);
					month = calendar.get(Calendar.MONTH);
					year = calendar.get(Calendar.YEAR);
					day = calendar.get(Calendar.DATE);
					
					if (day <= 15){
						currentMonth = month;
					}
					
					else if (month == Calendar.DECEMBER){
						currentMonth = Calendar.JANUARY;
						year = year + 1;
					}
					
					else{
						currentMonth = month + 1;
					}
				}
				
				// cost and purchaseCost both start from the purchase COST; cost may later be reset
				// each year by the balance methods, while purchaseCost stays fixed as the base for
				// DEPRECIATEDPERCENT.
				if (resourceDO.containsTable("ResourceCost")){
					Row costRow = resourceDO.getFirstRow("ResourceCost");
					resCost = (Double)costRow.get("COST");
					
					if (resCost != null && resCost > 0.0d){
						cost = (Double)costRow.get("COST");
						purchaseCost = (Double)costRow.get("COST");
					}
				}
				
				DataObject addCalDo = null;
				DataObject calDo=DataAccessUtil.getInstance().constructDataObject();
				
				// All four conditions must hold, so a zero cost, a missing acquisition date or a
				// salvage value above the cost leave the schedule empty and fall through to the
				// final return of 0.
				if (acquisitionDate != null && acquisitionDate != 0 && resCost != null && resCost > 0.0d && salvageValue <= cost){
					// the type id has to be numeric
					new Long(tempDepreciationTypeId);
					
					// Type names are matched after trimming; a type that matches none of the four
					// branches builds no rows but still merges an empty schedule and returns 0.
					if (tempDepreciationType.trim().equals("Straight Line")){
						if (tempUsefulLife != null && !tempUsefulLife.trim().equals("")){
							Boolean flag = false;
							double lastBookValue = cost, lastTotalDepreciation = 0d;
							remainingLife = usefulLife;
							
							// Here usefulLife counts months, one row per month. For example, cost
							// 1200, salvage 200 and useful life 10 give 100 a month, with book
							// values 1100, 1000 and so on.
							for (int i = 0; i < usefulLife; i++){
								Row calRow = new Row("ResourceDepreciationValue");
								
								calRow.set("RESOURCEID", rId);
								calRow.set("MONTH", new Integer(currentMonth));
								calRow.set("YEAR", new Integer(year));
								
								// The charge is the same every month, (cost - salvage) /
								// usefulLife, because cost does not change in this branch.
								depreciationValue = ((cost - salvageValue)/usefulLife);
								calRow.set("DEPRECIATIONVALUE", new Double (depreciationValue));
								
								totalDepreciation += depreciationValue;
								calRow.set("TOTALDEPRECIATION", new Double(totalDepreciation));
								
								depreciatedCost = (cost - totalDepreciation);
								
								// The month whose rounded-up book value falls below salvage, or
								// reaches 0, is not stored; the loop ends and the final-month
								// block below writes a row that brings the book value exactly to
								// salvage.
								if (Math.ceil(depreciatedCost) < salvageValue || Math.ceil(depreciatedCost) == 0d){
									flag = true;
									break;
								}
								
								// At December the year advances and the month is set to -1 so that
								// the increment at the end of the loop makes it 0, which is
								// January; the row for December already holds month 11.
								if (currentMonth == Calendar.DECEMBER){
									year = year + 1;
									currentMonth = -1;
								}
								
								lastBookValue = depreciatedCost;
								lastTotalDepreciation = totalDepreciation;
								
								calRow.set("BOOKVALUE", new Double(depreciatedCost));
								
								// REMAININGLIFE counts down from usefulLife; the first stored row
								// shows usefulLife - 1, and the value is cut to an int before it
								// is stored.
								remainingLife = remainingLife - 1;
								calRow.set("REMAININGLIFE", new Double(remainingLife).intValue());
								
								// The percentage is measured against the original purchase cost,
								// so a schedule from 1200 reaches 50 after 600 of depreciation.
								depreciatedPercent = ((totalDepreciation/purchaseCost)*100);
								calRow.set("DEPRECIATEDPERCENT", new Double(depreciatedPercent));
								
								currentMonth = currentMonth + 1;
								calDo.addRow(calRow);							
							}
							
							//last month
							if (flag){
								remainingLife = remainingLife - 1;
								depreciationValue = lastBookValue - salvageValue;
								totalDepreciation = lastTotalDepreciation + depreciationValue;
								depreciatedPercent = ((totalDepreciation/purchaseCost)*100);
								
								// A last charge of zero or less, which happens when the book value
								// already equals salvage, writes no row.
								if (depreciationValue > 0){
									Row calRow = new Row("ResourceDepreciationValue");
									
									calRow.set("RESOURCEID", rId);
									calRow.set("MONTH", new Integer(currentMonth));
									calRow.set("YEAR", new Integer(year));
									calRow.set("DEPRECIATIONVALUE", new Double(depreciationValue));
									calRow.set("TOTALDEPRECIATION", new Double(totalDepreciation));
									calRow.set("BOOKVALUE", new Double(salvageValue));
									calRow.set("REMAININGLIFE", new Double(remainingLife).intValue());
									calRow.set("DEPRECIATEDPERCENT", new Double(depreciatedPercent));
									
									calDo.addRow(calRow);
								}
							}					
						}
						else if (depreciationPercent > 0){
							// With no useful life, the length is derived from the yearly percent.
							// 25% gives 1200 / 25 = 48 months. With no percent either, no row is
							// written.
							Boolean flag = false;
							double lastBookValue = cost, lastTotalDepreciation = 0d;
							
							/*
							 * u = useful life in months
							 * p = yearly depreciation percent
							 * u = 1200 / p
							 */
							diffMonth = (1200 / depreciationPercent);
							
							//round off the no. of months
							remainingLife = Math.ceil(diffMonth);
							
							/*
							 * depreciation percent = p
							 * depreciation value for a month = v
							 * salvage value = s
							 * cost = c
							 * 
							 * v = (c - s) * (p / 100) / 12
							 */
							depreciationValue = ((cost - salvageValue) * (depreciationPercent / 100) / 12);							
							
							for (int i = 0; i < diffMonth; i++){
								Row calRow = new Row("ResourceDepreciationValue");
								
								calRow.set("RESOURCEID", rId);
								calRow.set("MONTH", new Integer(currentMonth));
								calRow.set("YEAR", new Integer(year));
								
								calRow.set("DEPRECIATIONVALUE", new Double(depreciationValue));
								
								totalDepreciation += depreciationValue;
								calRow.set("TOTALDEPRECIATION", new Double(totalDepreciation));
								
								depreciatedCost = (cost - totalDepreciation);
								
								if (Math.ceil(depreciatedCost) < salvageValue || Math.ceil(depreciatedCost) == 0d){
									flag = true;
									break;
								}
								
								if (currentMonth == Calendar.DECEMBER){
									year = year + 1;
									currentMonth = -1;
								}
								
								lastBookValue = depreciatedCost;
								lastTotalDepreciation = totalDepreciation;
								
								calRow.set("BOOKVALUE", new Double(depreciatedCost));													
								
								remainingLife = remainingLife - 1;
								calRow.set("REMAININGLIFE", new Double(remainingLife).intValue());
								
								depreciatedPercent = ((totalDepreciation/purchaseCost)*100);
								calRow.set("DEPRECIATEDPERCENT", new Double(depreciatedPercent));
								
								currentMonth = currentMonth + 1;
								calDo.addRow(calRow);
							}
							
							//last month
							if (flag){
								remainingLife = remainingLife - 1;
								depreciationValue = lastBookValue - salvageValue;
								totalDepreciation = lastTotalDepreciation + depreciationValue;
								depreciatedPercent = ((totalDepreciation/purchaseCost)*100);
								
								if (depreciationValue > 0){
									Row calRow = new Row("ResourceDepreciationValue");
									
									calRow.set("RESOURCEID", rId);
									
									calRow.set("MONTH", new Integer(currentMonth));
									calRow.set("YEAR", new Integer(year));
									calRow.set("DEPRECIATIONVALUE", new Double(depreciationValue));
									calRow.set("TOTALDEPRECIATION", new Double(totalDepreciation));
									calRow.set("BOOKVALUE", new Double(salvageValue));
									calRow.set("REMAININGLIFE", new Double(remainingLife).intValue());
									calRow.set("DEPRECIATEDPERCENT", new Double(depreciatedPercent));
									
									calDo.addRow(calRow);
								}
							}					
						}
					}
					
					else if (tempDepreciationType.trim().equals("Double Declining Balance")){
						// The double declining balance branch reads usefulLife as months; 60
						// months gives a life of 5 years, a straight line rate of 20 and a yearly
						// rate of 40 percent.
						int totalMonths = 12;
						
						double totalDepOfYear = 0d, lifeYear = usefulLife / totalMonths;
						
						//rate = 100 / life years * 2
						double straightLineDepRate = (1 / lifeYear * 100), decPerYear = straightLineDepRate * 2;
						
						Boolean flag = false;
						double lastBookValue = cost, lastTotalDepreciation = 0d;
						remainingLife = usefulLife;
						
						for (int i = 0; i < usefulLife; i++){
							Row calRow = new Row("ResourceDepreciationValue");
							
							calRow.set("RESOURCEID", rId);
							calRow.set("MONTH", new Integer(currentMonth));
							calRow.set("YEAR", new Integer(year));
							
							// The monthly charge is a twelfth of the yearly rate applied to the
							// value at the start of the year; for cost 1200 at 40 percent it is
							// 1200 * 0.40 / 12 = 40.
							depreciationValue = ((cost * (decPerYear / 100)) / 12);
							calRow.set("DEPRECIATIONVALUE", new Double(depreciationValue));
							
							totalDepreciation += depreciationValue;
							calRow.set("TOTALDEPRECIATION", new Double(totalDepreciation));
							
							// Within a year the book value is that year's opening value minus the
							// depreciation taken so far in that year, and totalDepreciation still
							// runs across all years for the stored totals.
							totalDepOfYear += depreciationValue;
							
							depreciatedCost = (cost - totalDepOfYear);
							
							if (Math.ceil(depreciatedCost) < salvageValue || Math.ceil(depreciatedCost) == 0d){
								flag = true;
								break;
							}
							
							if (currentMonth == Calendar.DECEMBER){
								year = year + 1;
								currentMonth = -1;
								// At each December the year-end book value becomes next year's
								// base and the yearly total restarts, so every year charges less
								// than the one before.
								cost = depreciatedCost;							
								totalDepOfYear = 0;
							}
							
							lastBookValue = depreciatedCost;
							lastTotalDepreciation = totalDepreciation;
							
							calRow.set("BOOKVALUE", new Double(depreciatedCost));
							
							remainingLife = remainingLife - 1;
							calRow.set("REMAININGLIFE", new Double(remainingLife).intValue());
							
							depreciatedPercent = ((totalDepreciation/purchaseCost)*100);
							calRow.set("DEPRECIATEDPERCENT", new Double(depreciatedPercent));
					
							calDo.addRow(calRow);
							
							currentMonth = currentMonth + 1;
							
						}
						
						//last month
						if (flag){
							remainingLife = remainingLife - 1;
							depreciationValue = lastBookValue - salvageValue;
							totalDepreciation = lastTotalDepreciation + depreciationValue;
							depreciatedPercent = ((totalDepreciation/purchaseCost)*100);
							
							if (depreciationValue > 0){
								Row calRow = new Row("ResourceDepreciationValue");
								
								calRow.set("RESOURCEID", rId);
								calRow.set("MONTH", new Integer(currentMonth));
								calRow.set("YEAR", new Integer(year));
								calRow.set("DEPRECIATIONVALUE", new Double(depreciationValue));
								calRow.set("TOTALDEPRECIATION", new Double(totalDepreciation));
								calRow.set("BOOKVALUE", new Double(salvageValue));
								calRow.set("REMAININGLIFE", new Double(remainingLife).intValue());
								calRow.set("DEPRECIATEDPERCENT", new Double(depreciatedPercent));
								
								calDo.addRow(calRow);
							}
						}
					}
					
					else if (tempDepreciationType.trim().equals("Sum Of The Years Digit")){
						// The sum of the years' digits branch reads usefulLife as years; n is the
						// number of years and m is their digit sum, for example 5 years give m =
						// 15, and the schedule runs 5 * 12 = 60 monthly rows.
						Boolean flag = false, nextYear = false;
						
						double lastBookValue = cost, lastTotalDepreciation = 0d, n = usefulLife;						
						double m = (((n + 1) * n) / 2);
						// The first month of the schedule, 0 to 11, enters the monthly formulas
						// below as acquiMonth.
						int acquiMonth = currentMonth;										
						
						usefulLife = usefulLife * 12;
						remainingLife = usefulLife;
						
						for (int i = 0; i < usefulLife; i++){
							Row calRow = new Row("ResourceDepreciationValue");
							
							calRow.set("RESOURCEID", rId);
							calRow.set("MONTH", new Integer(currentMonth));
							calRow.set("YEAR", new Integer(year));
							
							if (nextYear == false){
								// In the first year (12 - acquiMonth) cancels out, so the charge
								// is (cost - salvage) / (12 * m) * n; for cost 1200, salvage 200
								// and n = 5 that is 1000 / 180 * 5, about 27.78 a month.
								depreciationValue = (((cost - salvageValue) / (12d * m)) * (n * (12 - acquiMonth)) / (12 - acquiMonth));
							}
							
							else{
								if (n != 0){
									// After the first December the charge uses the n that was
									// lowered at year end together with acquiMonth, so each later
									// year charges less.
									depreciationValue = (((cost - salvageValue) / (12d * m)) * (12d * n + acquiMonth ) /12d);
								}
								
								else{
									// Once n has fallen to 0 the divisor becomes acquiMonth
									// instead of 12.
									depreciationValue = (((cost - salvageValue) / (12d * m)) * (12d * n + acquiMonth ) / acquiMonth);
								}
							}
							calRow.set("DEPRECIATIONVALUE", new Double(depreciationValue));
							
							totalDepreciation += depreciationValue;
							calRow.set("TOTALDEPRECIATION", new Double(totalDepreciation));
							
							depreciatedCost = (cost - totalDepreciation);
							
							if (Math.ceil(depreciatedCost) < salvageValue || Math.ceil(depreciatedCost) == 0d){
								flag = true;
								break;
							}
							
							// Each December lowers n by one and switches to the later-year formula
							// for every month that follows.
							if (currentMonth == Calendar.DECEMBER){
								year = year + 1;
								currentMonth = -1;
								n = n - 1;
								nextYear = true;
							}
							
							lastBookValue = depreciatedCost;
							lastTotalDepreciation = totalDepreciation;
							
							calRow.set("BOOKVALUE", new Double(depreciatedCost));
							remainingLife = remainingLife - 1;
							calRow.set("REMAININGLIFE", new Double(remainingLife).intValue());
							
							depreciatedPercent = ((totalDepreciation/purchaseCost) * 100);
							calRow.set("DEPRECIATEDPERCENT", new Double(depreciatedPercent));
							
							currentMonth = currentMonth + 1;
						
							calDo.addRow(calRow);							
						}
						
						//last month
						if (flag){
							remainingLife = remainingLife - 1;
							depreciationValue = lastBookValue - salvageValue;
							totalDepreciation = lastTotalDepreciation + depreciationValue;
							depreciatedPercent = ((totalDepreciation/purchaseCost)*100);
							
							if (depreciationValue > 0){
								Row calRow = new Row("ResourceDepreciationValue");
								
								calRow.set("RESOURCEID", rId);
								calRow.set("MONTH", new Integer(currentMonth));
								calRow.set("YEAR", new Integer(year));
								calRow.set("DEPRECIATIONVALUE", new Double(depreciationValue));
								calRow.set("TOTALDEPRECIATION", new Double(totalDepreciation));
								calRow.set("BOOKVALUE", new Double(salvageValue));
								calRow.set("REMAININGLIFE", new Double(remainingLife).intValue());
								calRow.set("DEPRECIATEDPERCENT", new Double(depreciatedPercent));
								
								calDo.addRow(calRow);
							}
						}
					}
					
					else if (tempDepreciationType.trim().equals("Declining Balance")){
						if (tempUsefulLife != null && !tempUsefulLife.trim().equals("")){
							int totalMonths = 12;
							double totalDepOfYear = 0d, lifeYear = usefulLife / totalMonths, decPerYear = (1 / lifeYear * 100);
							
							Boolean flag = false;
							double lastBookValue = cost, lastTotalDepreciation = 0d;
							// The remaining life starts from the integer part of usefulLife, so a
							// fractional life such as 59.5 months starts the countdown at 59.
							remainingLife = new Double(usefulLife).intValue();
							
							for (int i = 0; i < usefulLife; i++){
								Row calRow = new Row("ResourceDepreciationValue");
								
								calRow.set("RESOURCEID", rId);
								calRow.set("MONTH", new Integer(currentMonth));
								calRow.set("YEAR", new Integer(year));
								
								depreciationValue = ((cost * (decPerYear / 100)) / 12);
								calRow.set("DEPRECIATIONVALUE", new Double(depreciationValue));
								
								totalDepreciation += depreciationValue;
								calRow.set("TOTALDEPRECIATION", new Double(totalDepreciation));
								
								totalDepOfYear += depreciationValue;
								
								depreciatedCost = (cost - totalDepOfYear);
								
								if (Math.ceil(depreciatedCost) < salvageValue || Math.ceil(depreciatedCost) == 0d){
									flag = true;
									break;
								}
								
								if (currentMonth == Calendar.DECEMBER){
									year = year + 1;
									currentMonth = -1;
									cost = depreciatedCost;							
									totalDepOfYear = 0;
								}
								
								lastBookValue = depreciatedCost;
								lastTotalDepreciation = totalDepreciation;
								
								calRow.set("BOOKVALUE", new Double(depreciatedCost));
								
								remainingLife = remainingLife - 1;
								calRow.set("REMAININGLIFE", new Double(remainingLife).intValue());
								
								depreciatedPercent = ((totalDepreciation/purchaseCost)*100);
								calRow.set("DEPRECIATEDPERCENT", new Double(depreciatedPercent));
								
								currentMonth = currentMonth + 1;
								calDo.addRow(calRow);
							}
							
							if (flag){
								remainingLife = remainingLife - 1;
								depreciationValue = lastBookValue - salvageValue;
								totalDepreciation = lastTotalDepreciation + depreciationValue;
								depreciatedPercent = ((totalDepreciation/purchaseCost)*100);
								
								if (depreciationValue > 0){
									Row calRow = new Row("ResourceDepreciationValue");
									
									calRow.set("RESOURCEID", rId);
									calRow.set("MONTH", new Integer(currentMonth));
									calRow.set("YEAR", new Integer(year));
									calRow.set("DEPRECIATIONVALUE", new Double(depreciationValue));
									calRow.set("TOTALDEPRECIATION", new Double(totalDepreciation));
									calRow.set("BOOKVALUE", new Double(salvageValue));
									calRow.set("REMAININGLIFE", new Double(remainingLife).intValue());
									calRow.set("DEPRECIATEDPERCENT", new Double(depreciatedPercent));
									
									calDo.addRow(calRow);
								}
							}
						}
						
						else if (declinePercent > 0){
							double totalDepOfYear = 0d;
							// DeclinePercent is a yearly percent. 20 gives 0.2 a year and a life
							// of 1200 / 20 = 60 months. With no percent either, no row is written.
							double decPerYear = (declinePercent / 100);
							
							Boolean flag = false;
							// If the first month already reaches salvage, the final charge is
							// cost minus salvage.
							double lastBookValue = cost, lastTotalDepreciation = 0d;
							
							//u = 1200 / d (in months)
							diffMonth = (1200 / declinePercent);
							
							remainingLife = Math.ceil(diffMonth);
							
							for (int i = 0; i < diffMonth; i++){
								Row calRow = new Row("ResourceDepreciationValue");
								
								calRow.set("RESOURCEID", rId);
								calRow.set("MONTH", new Integer(currentMonth));
								calRow.set("YEAR", new Integer(year));
								
								//v = c * D / 12
								depreciationValue = (cost * decPerYear / 12);
								calRow.set("DEPRECIATIONVALUE", new Double(depreciationValue));
								
								totalDepreciation += depreciationValue;
								calRow.set("TOTALDEPRECIATION", new Double(totalDepreciation));
								
								totalDepOfYear += depreciationValue;
								
								depreciatedCost = (cost - totalDepOfYear);
								
								// This branch stops once the rounded-up book value is at or below
								// salvage, and it has no separate test for a value of zero.
								if (Math.ceil(depreciatedCost) <= salvageValue){
									flag = true;
									break;
								}

								if (currentMonth == Calendar.DECEMBER){
									year = year + 1;
									currentMonth = -1;
									cost = depreciatedCost;							
									totalDepOfYear = 0;
								}
								
								lastBookValue = depreciatedCost;
								lastTotalDepreciation = totalDepreciation;
								
								calRow.set("BOOKVALUE", new Double(depreciatedCost));
								
								remainingLife = remainingLife - 1;
								calRow.set("REMAININGLIFE", new Double(remainingLife).intValue());
								
								depreciatedPercent = ((totalDepreciation/purchaseCost)*100);
								calRow.set("DEPRECIATEDPERCENT", new Double(depreciatedPercent));	
								
								currentMonth = currentMonth + 1;
								
								calDo.addRow(calRow);
							}
							
							if (flag){
								remainingLife = remainingLife - 1;
								depreciationValue = lastBookValue - salvageValue;
								totalDepreciation = lastTotalDepreciation + depreciationValue;
								depreciatedPercent = ((totalDepreciation/purchaseCost)*100);
								
								if (depreciationValue > 0){
									Row calRow = new Row("ResourceDepreciationValue");
									
									calRow.set("RESOURCEID", rId);									
									calRow.set("MONTH", new Integer(currentMonth));
									calRow.set("YEAR", new Integer(year));
									calRow.set("DEPRECIATIONVALUE", new Double(depreciationValue));
									calRow.set("TOTALDEPRECIATION", new Double(totalDepreciation));
									calRow.set("BOOKVALUE", new Double(salvageValue));
									calRow.set("REMAININGLIFE", new Double(remainingLife).intValue());
									calRow.set("DEPRECIATEDPERCENT", new Double(depreciatedPercent));
									
									calDo.addRow(calRow);
								}
							}
						}
					}
					
					// The schedule rows are merged into the caller's resourceDO for the caller to
					// save, and the returned value is the BOOKVALUE of the row for today's month
					// and year, or 0 when the schedule has no such row.
					resourceDO.merge(calDo);
					return getCurentBookValueOfAsset(calDo);
				}
			}
		}
		// Reached when the settings, the Resources row, the acquisition date or the cost rule did
		// not allow a schedule to be built.
		return 0d;
	}
	
	

	/**
	 * Static and instance helpers for asset components, vendors, costs, depreciation values,
	 * loans, resource states and associated resources.
	 */

    public static void addComponentVendor(Long componentId, Long vendorId, Double cost) throws Exception {

        // Adds a ComponentVendor row with the given price and zero warranty periods, but only when
        // the product and vendor pair does not exist yet and the vendor id and cost are present
        // and non-zero; in every other case nothing is written.
        SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("ComponentVendor"));
        sqImpl.addSelectColumn(Column.getColumn("ComponentVendor", "*"));
        Criteria criteria = new Criteria(Column.getColumn("ComponentVendor", "COMPONENTID"), componentId, QueryConstants.EQUAL);
        criteria = criteria.and(Column.getColumn("ComponentVendor", "VENDORID"), vendorId, QueryConstants.EQUAL);
        sqImpl.setCriteria(criteria);

        DataObject componentVendorDO = com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().get(sqImpl);

        if (!componentVendorDO.containsTable("ComponentVendor") && componentId != null && vendorId != null && vendorId != 0 && cost != null && cost != 0) {
            DataObject vendDo = com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().constructDataObject();
            Row vendRow = new Row("ComponentVendor");
            vendRow.set("COMPONENTID", componentId);
            vendRow.set("VENDORID", vendorId);
            vendRow.set("COMPONENTPRICE", cost);
            vendRow.set("WARRANTYPERIODYRS", Long.valueOf(0));
            vendRow.set("WARRANTYPERIODMTHS", Long.valueOf(0));
            vendDo.addRow(vendRow);
            ResourcesUtil.getInstance().update(vendDo);
        }
    }

    /**
     * Finds the schedule row for the current month and year, read with a US calendar;
     * Calendar.MONTH is 0-based like the stored MONTH values, and the method returns 0 when the
     * data object has no such row.
     */
    public static Double getCurentBookValueOfAsset(DataObject dobj) throws Exception {
        Double currentBookValue = 0D;
        Calendar calendar = Calendar.getInstance(Locale.US);
        int month = calendar.get(Calendar.MONTH);
        int year = calendar.get(Calendar.YEAR);
        Criteria criteria = new Criteria(Column.getColumn("ResourceDepreciationValue", "YEAR"), Integer.valueOf(year), QueryConstants.EQUAL);
        criteria = criteria.and(Column.getColumn("ResourceDepreciationValue", "MONTH"), Integer.valueOf(month), QueryConstants.EQUAL);
        if (dobj.containsTable("ResourceDepreciationValue")) {
            Row resourceBookValueRow = dobj.getRow("ResourceDepreciationValue", criteria);
            if (resourceBookValueRow != null) {
                currentBookValue = (Double) resourceBookValueRow.get("BOOKVALUE");
            }
        }
        return currentBookValue;
    }

    /**
     * Reads ISSERVER from the workstation's SystemInfo row and returns false when the resource has
     * no SystemInfo row.
     */
    public boolean isServer(Long wsId) throws Exception {
        DataObject dob = com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().get("SystemInfo", new Criteria(Column.getColumn("SystemInfo", "WORKSTATIONID"), wsId, QueryConstants.EQUAL));

        if (!dob.isEmpty()) {
            Row r = dob.getFirstRow("SystemInfo");
            return (Boolean) r.get("ISSERVER");
        }
        return false;
    }

    /**
     * Sums an asset's costs by factor and returns a map with the keys PurchaseCost,
     * OperationalCost, DisposalCost, CurrentCost, ComponentCost and TotalCost; a value stays null
     * when no cost of that kind exists, and every value is null when the asset id is null.
     */
    public static HashMap<String, Double> getAssetCosts(Long assetId) throws Exception {
        HashMap<String, Double> costs = new HashMap<String, Double>();

        Double purchaseCost = null;

        Double operationalCost = null;

        Double componentCost = null;

        Double disposalCost = null;

        Double currentCost = null;

        Double totalCost = null;

        DataObject resCostDO = null;

        if (assetId != null) {

            resCostDO = AssetUtil.getInstance().getResourceCosts(assetId);

            if ((resCostDO != null) && (resCostDO.containsTable("ResourceCost"))) {

                Long purchaseCostFactor = null;

                Long disposalCostFactor = null;

                // Cost factors are found by their names, Purchase Cost and Disposal Cost, so both
                // must exist as factor rows for the split below to work.
                purchaseCostFactor = CommonAssetUtil.getInstance().getCostFactorId("Purchase Cost");

                disposalCostFactor = CommonAssetUtil.getInstance().getCostFactorId("Disposal Cost");

                Criteria purchaseCostCri = new Criteria(Column.getColumn("ResourceCost", "RESOURCECOSTFACTORID"), purchaseCostFactor, QueryConstants.EQUAL);

                Long[] costFactors = { purchaseCostFactor, disposalCostFactor };

                // Every cost factor other than purchase and disposal counts as operational cost
                Criteria operationalCostCri = new Criteria(Column.getColumn("ResourceCost", "RESOURCECOSTFACTORID"), costFactors, QueryConstants.NOT_IN);

                Criteria disposalCostCri = new Criteria(Column.getColumn("ResourceCost", "RESOURCECOSTFACTORID"), disposalCostFactor, QueryConstants.EQUAL);

                Iterator<?> operationalCostRows = resCostDO.getRows("ResourceCost", operationalCostCri);

                Iterator<?> disposalCostRows = resCostDO.getRows("ResourceCost", disposalCostCri);

                // Only one purchase cost row is read, and it is rounded to two decimals;
                // operational and disposal costs are summed over all matching rows.
                Row purchaseCostRow = resCostDO.getRow("ResourceCost", purchaseCostCri);

                if (purchaseCostRow != null) {
                    Double purCost = (Double) purchaseCostRow.get("COST");
                    if (purCost != null) {
                        purchaseCost = ServiceDeskUtil.getDouble2Dec(purCost);
                    }

                }

                while (operationalCostRows.hasNext()) {
                    Row opCostRow = (Row) operationalCostRows.next();
                    Double opCost = (Double) opCostRow.get("COST");
                    if (opCost != null) {
                        // Each cost is rounded to two decimals before it is added, so rows of
                        // 10.004 and 20.004 add up to 30.0.
                        if (operationalCost == null)
                            operationalCost = ServiceDeskUtil.getDouble2Dec(opCost);
                        else
                            operationalCost = operationalCost + ServiceDeskUtil.getDouble2Dec(opCost);
                    }
                }

                while (disposalCostRows.hasNext()) {
                    Row dispCostRow = (Row) disposalCostRows.next();
                    Double dispCost = (Double) dispCostRow.get("COST");
                    if (dispCost != null) {
                        if (disposalCost == null)
                            disposalCost = ServiceDeskUtil.getDouble2Dec(dispCost);
                        else
                            disposalCost = disposalCost + ServiceDeskUtil.getDouble2Dec(dispCost);
                    }
                }
            }
            // Current cost is asked for only when a purchase cost exists, while component cost and
            // total cost are always computed for a non-null asset id, even when it has no cost
            // rows.
            if (purchaseCost != null) {
                currentCost = com.calvodex.servicedesk.asset.util.AssetCostUtil.getInstance().getCurrentCost(assetId);
            }
            componentCost = com.calvodex.servicedesk.asset.util.AssetCostUtil.getInstance().getComponentCost(assetId);
            totalCost = com.calvodex.servicedesk.asset.util.AssetCostUtil.getInstance().getTotalCost(purchaseCost, operationalCost, disposalCost, componentCost);
        }

        // Every key is put even when its value is null, so callers can read any key without
        // checking whether it is present.
        costs.put("PurchaseCost", purchaseCost);
        costs.put("OperationalCost", operationalCost);
        costs.put("DisposalCost", disposalCost);
        costs.put("CurrentCost", currentCost);
        costs.put("ComponentCost", componentCost);
        costs.put("TotalCost", totalCost);

        return costs;
    }

    /**
     * Copies the BARCODEID of the data object's Barcodes row onto its Resources row and marks that
     * row updated; both rows must already be in dObj, and the caller saves the result.
     */
    public static DataObject addBarcodeRowToDO(DataObject dObj, Object resourceID) throws Exception {
        new com.adventnet.servicedesk.utils.SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
        Row barcodeRow = dObj.getRow("Barcodes");
        Row resourceRow = dObj.getRow("Resources");

        String barcode = (String) barcodeRow.get("BARCODE");

        resourceRow.set("BARCODEID", barcodeRow.get("BARCODEID"));
        dObj.updateRow(resourceRow);
        return dObj;
    }

    /**
     * Reads the vendor through the OrganizationInfo personality and throws a ServiceDeskException
     * carrying the no-data error code when the result is empty and has no SDOrganization table.
     */
    public  static DataObject getVendorDetails(Long vendorID) throws Exception{
        Criteria criteria = new Criteria(Column.getColumn("SDOrganization", "ORG_ID"), vendorID, QueryConstants.EQUAL);
        DataObject vendorDO = ResourcesUtil.getInstance().getForPersonality("OrganizationInfo", criteria);
	if (vendorDO.isEmpty() && !vendorDO.containsTable("SDOrganization")){
    		ServiceDeskException sde = new ServiceDeskException("Vendor does not exist.");
    		sde.setErrorCode(ServiceDeskUtil.getInstance().getAdventNetErrorCode("ER_NO_DATA_EXISTS"));
    		throw sde;
	}
        return vendorDO;
    }
    
    /**
     * Reads NAME from the vendor's SDOrganization row; a missing vendor reaches the caller as the
     * exception thrown by getVendorDetails.
     */
    public  String getVendorName(Long vendorID) throws Exception{
        DataObject dobj = getVendorDetails(vendorID);
        Row row = dobj.getFirstRow("SDOrganization");
        return row.getString("NAME");
    }
    /**
     * Changes an asset's product and, when the product type changes, swaps the type-specific rows
     * in assetDO. It removes SystemInfo or MobileDevices rows for the old type, adds them for the
     * new one, and deletes network data when moving from an IT to a non-IT type. Depreciation is
     * recalculated when configured, and a move from an Asset type to a Component type puts the
     * children and, when required, the asset itself into In Store.
     */
    public static void updateComponentIdChanges(DataObject assetDO, Long newComponentId, Long oldComponentId, AssetBean currentBean) throws Exception {
		String newComponentType = AssetUtil.getInstance().getComponentType(newComponentId);

		String oldComponentType = AssetUtil.getInstance().getComponentType(oldComponentId);

		Row resourceRow = assetDO.getFirstRow("Resources");

		Long resourceId = (Long) resourceRow.get("RESOURCEID");

		String resourceName = (String) resourceRow.get("RESOURCENAME");

		resourceRow.set("COMPONENTID", newComponentId);

		assetDO.updateRow(resourceRow);

		// The flag is read only inside the type-change block, so depreciation is recalculated only
		// when the product type actually changes and depreciation is configured.
		Boolean isDepreciationConfigured = Boolean.valueOf(false);

		if (!newComponentType.equals(oldComponentType)) {

			isDepreciationConfigured = (Boolean) resourceRow.get("ISDEPRECIATIONCONFIGURED");

			// The stored SystemInfo row is merged into assetDO first and then deleted there, so
			// the removal is saved together with the rest of assetDO by the caller.
			if ((oldComponentType.equals(AssetUtil.getInstance().getEditedProductType("Workstation"))) || (oldComponentType.equals(AssetUtil.getInstance().getEditedProductType("Server")))) {

				Criteria c = new Criteria(Column.getColumn("SystemInfo", "WORKSTATIONID"), resourceId, QueryConstants.EQUAL);

				DataObject systemInfoDO = com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().get("SystemInfo", c);

				assetDO.merge(systemInfoDO);

				if (assetDO.containsTable("SystemInfo")) {

					Row systemInfoRow = assetDO.getFirstRow("SystemInfo");

					assetDO.deleteRow(systemInfoRow);
				}
			} else if ((oldComponentType.equals(AssetUtil.getInstance().getEditedProductType("Smart Phone"))) || (oldComponentType.equals(AssetUtil.getInstance().getEditedProductType("Tablet")))) {

				Criteria mobileCriteria = new Criteria(Column.getColumn("MobileDevices", "RESOURCEID"), resourceId, QueryConstants.EQUAL);

				DataObject mobileDO = com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().get("MobileDevices", mobileCriteria);

				assetDO.merge(mobileDO);

				if (assetDO.containsTable("MobileDevices")) {

					Row mobileRow = assetDO.getFirstRow("MobileDevices");

					assetDO.deleteRow(mobileRow);
				}

			}

			// The new type's detail row carries only the keys and names, so a workstation row
			// starts with the resource name as WORKSTATIONNAME and ISMANUALLYUPDATED set to true.
			if ((newComponentType.equals(AssetUtil.getInstance().getEditedProductType("Smart Phone"))) || (newComponentType.equals(AssetUtil.getInstance().getEditedProductType("Tablet")))) {

				Row mobileRow = new Row("MobileDevices");

				mobileRow.set("RESOURCEID", resourceId);

				assetDO.addRow(mobileRow);
			} else if ((newComponentType.equals(AssetUtil.getInstance().getEditedProductType("Workstation"))) || (newComponentType.equals(AssetUtil.getInstance().getEditedProductType("Server")))) {

				Row systemInfoRow = new Row("SystemInfo");

				systemInfoRow.set("WORKSTATIONID", resourceId);
				systemInfoRow.set("WORKSTATIONNAME", resourceName);

				// ISSERVER is set only for the Server type; a Workstation row leaves it at
				// whatever default the table gives.
				if (newComponentType.equals(AssetUtil.getInstance().getEditedProductType("Server"))) {
					systemInfoRow.set("ISSERVER", Boolean.valueOf(true));
				}
				systemInfoRow.set("ISMANUALLYUPDATED", Boolean.valueOf(true));

				assetDO.addRow(systemInfoRow);
			}

			// Network adapter rows are removed only when an IT type becomes a non-IT type; a move
			// between two IT types keeps them.
			if ((!AssetUtil.getInstance().isITAssetComponentType(newComponentType)) && (AssetUtil.getInstance().isITAssetComponentType(oldComponentType))) {
				Criteria cri = new Criteria(Column.getColumn("NetworkInfo", "WORKSTATIONID"), resourceId, QueryConstants.EQUAL);

				DataObject dob = com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().get("NetworkInfo", cri);

				if ((dob != null) && (!dob.isEmpty())) {

					dob.deleteRows("NetworkInfo", (Criteria) null);

					assetDO.merge(dob);
				}
			}

		}

		// Check whether depreciation is configured or not
		if (isDepreciationConfigured.booleanValue()) {
			// The recalculation runs through DepreciationUtil with the resource id alone.
			new DepreciationUtil().depreciationCalculation(resourceId);
		}
		
		// These return the resource type, Asset or Component, of the new and old products, and
		// they decide whether the children must be detached.
		String newResTypeId = AssetUtil.getInstance().getCategoryForComponentDefinition(newComponentId);
		String oldResTypeId = AssetUtil.getInstance().getCategoryForComponentDefinition(oldComponentId);
		
		/*When the product type changes from an 'Asset' type to a 'Component' type, all its associates
		 * are first moved to 'In Store' with the audit "After changing the product type of the parent asset,
		 * the child assets are moved to In Store.". The resource itself is then moved to 'In Store' if its
		 * current state has ownership enabled.
		 */
		if("Component".equals(newResTypeId) && "Asset".equals(oldResTypeId)){
			// Each child is moved to In Store with a fixed audit comment, through handleState,
			// before the parent's own state is handled.
			List childResIds = AssetUtil.getInstance().getAssociatedResources(resourceId);//All its associates.
			for(int i=0;i<childResIds.size();i++){
				Long rId = (Long)childResIds.get(i);
				AssetUtil.getInstance().handleState(rId, CommonAssetUtil.getInstance().getAssetStateId("In Store"), ServiceDeskUtil.getInstance().getUserId(), true, "After changing the product type of the parent asset, the child assets are moved to In Store.");
			}
			
			Long stateId = (Long)resourceRow.get("RESOURCESTATEID");
			// A state with ownership enabled is replaced by In Store, since a Component-type
			// resource is then put through handleState; any other state is kept as it is.
			if(ResourceStateInfoUtil.getInstance().isOwnershipEnabled(stateId)){
				stateId = CommonAssetUtil.getInstance().getAssetStateId("In Store");
			}
			AssetUtil.getInstance().handleState(resourceId, stateId, ServiceDeskUtil.getInstance().getUserId(),true);
		}
	}

    /**
     * Reports true when the resource has a row in VMHosts or in VMInfo, so both hosts and guest
     * machines count as virtual devices.
     */
    public static boolean isVirtualDevice(Long resId) throws Exception {
        DataObject dObj = null;
      //To check resource is VM hosts
        dObj = com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().get("VMHosts", new Criteria(Column.getColumn("VMHosts", "WORKSTATIONID"), resId, QueryConstants.EQUAL));
        if (dObj != null && dObj.containsTable("VMHosts")) {
            return true;
        } //To check resource is VM info
        else {
            dObj = com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().get("VMInfo", new Criteria(Column.getColumn("VMInfo", "WORKSTATIONID"), resId, QueryConstants.EQUAL));
            if (dObj != null && dObj.containsTable("VMInfo")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns every resource attached to resourceId, components included.
     */
    public static List<Long> getImmediateAssociatedResources(Long resourceId) throws Exception {
        return getImmediateAssociatedResources(resourceId, false);
    }
    
    /**
     * True only when the product type id exists and its name equals the edited name of the Server
     * type; a renamed server type is matched through AssetUtil.getEditedProductType.
     */
    public static boolean isServerProduct(Long compTypeId) throws Exception {
		Criteria c = new Criteria(Column.getColumn("ComponentType", "COMPONENTTYPEID"), compTypeId, QueryConstants.EQUAL);
		c = c.and(new Criteria(Column.getColumn("ComponentType", "COMPONENTTYPENAME"), AssetUtil.getInstance().getEditedProductType("Server"), QueryConstants.EQUAL));

		DataObject dob = com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().get("ComponentType", c);

		if (!dob.isEmpty()) {
			return true;
		}
		return false;
	}
    
    /**
     * Marks the resource's row in that loan as returned, without changing the resource's state;
     * nothing happens when the resource is not part of the loan.
     */
    public static void returnLoanedAssetWithoutChangingState(Long resourceId,Long loanId) throws Exception{
	    Criteria cri = new Criteria( Column.getColumn("LoanResources","RESOURCEID"),resourceId,QueryConstants.EQUAL);
	    cri = cri.and(new Criteria(Column.getColumn("LoanResources","LOANID"),loanId,QueryConstants.EQUAL));
	    DataObject dObj = com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().get("LoanResources",cri);
	    if( dObj != null && dObj.containsTable("LoanResources")){
	 	    Row loanRow = dObj.getFirstRow("LoanResources");
		    loanRow.set("ISRETURNED",true);
		    dObj.updateRow(loanRow);
		    com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().update(dObj);
	    }
	}
    
    /**
     * With true it lists states that maintain ownership but do not make it mandatory; with false
     * it lists states where ownership is mandatory. The two lists never share a state, and the
     * result is empty when no state matches.
     */
    public static ArrayList<Long> getOwnerMandatoryStates(boolean maintainOwnershipOnly) throws Exception{
    	Criteria cri = null;
    	if(!maintainOwnershipOnly){
    		 cri = new Criteria(Column.getColumn("ResourceState","ISOWNERSHIPMANDATORY"),true,QueryConstants.EQUAL);
    	}
    	else{
    		cri = new Criteria(Column.getColumn("ResourceState","MAINTAINOWNERSHIP"),true,QueryConstants.EQUAL);
	       	cri = cri.and(new Criteria(Column.getColumn("ResourceState","ISOWNERSHIPMANDATORY"),false,QueryConstants.EQUAL));
    	}
    	DataObject dob = com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().get("ResourceState",cri);
    	ArrayList<Long> mandatoryOwnerList = new ArrayList<Long>();
    	if(dob != null){
    		Iterator it = dob.getRows("ResourceState");
    		while(it.hasNext()){
    			Row row = (Row)it.next();
    			mandatoryOwnerList.add((Long)row.get("RESOURCESTATEID"));
    		}
    	}
    	return mandatoryOwnerList;
    }
    
    
    /**
     * Returns the price of the product from that vendor; it returns 0 when the pair has no
     * ComponentVendor row, and the stored value, null included, when the row exists.
     */
    public static Double getPriceForVendor(Long vendorId,Long componentId) throws Exception{
	    Criteria cri = new Criteria(Column.getColumn("ComponentVendor","VENDORID"),vendorId,QueryConstants.EQUAL);
	    cri=cri.and(new Criteria(Column.getColumn("ComponentVendor","COMPONENTID"),componentId,QueryConstants.EQUAL));
	    DataObject priceObj=com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().get("ComponentVendor",cri);
	    if(priceObj!=null && priceObj.containsTable("ComponentVendor")){
		Row priceRow=priceObj.getFirstRow("ComponentVendor");
		return (Double)priceRow.get("COMPONENTPRICE");
	    }
	    return 0D;
	}
    
    /**
     * Returns the ids of resources whose association points at resourceId; with excludeComponent
     * set, rows whose product resource type is Component are left out through the joined
     * ResourceType table.
     */
    public static List<Long> getImmediateAssociatedResources(Long resourceId, boolean excludeComponent) throws Exception {
        List<Long> associatedResources = new ArrayList<Long>();
        SelectQuery sql = new SelectQueryImpl(Table.getTable("ResourceAssociation"));
        sql.addSelectColumn(Column.getColumn(null, "*"));
        sql.addJoin(new Join("ResourceAssociation", "Resources", new String[] { "RESOURCEID" }, new String[] { "RESOURCEID" }, Join.LEFT_JOIN));
        sql.addJoin(new Join("Resources", "ComponentDefinition", new String[] { "COMPONENTID" }, new String[] { "COMPONENTID" }, Join.LEFT_JOIN));
        sql.addJoin(new Join("ComponentDefinition", "ComponentType", new String[] { "COMPONENTTYPEID" }, new String[] { "COMPONENTTYPEID" }, Join.LEFT_JOIN));
        sql.addJoin(new Join("ComponentType", "ResourceType", new String[] { "RESOURCETYPEID" }, new String[] { "RESOURCETYPEID" }, Join.LEFT_JOIN));

        Criteria criteria = new Criteria(Column.getColumn("ResourceAssociation", "ASSTTORESOURCEID"), resourceId, QueryConstants.EQUAL);
        if (excludeComponent) {
            criteria = criteria.and(new Criteria(Column.getColumn("ResourceType", "TYPE"), "Component", QueryConstants.NOT_EQUAL));
        }
        sql.setCriteria(criteria);
        DataObject resourceAssociationDO = com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().get(sql);
        if (resourceAssociationDO.containsTable("ResourceAssociation")) {
            Iterator<Row> it = resourceAssociationDO.getRows("ResourceAssociation");
            while (it.hasNext()) {
                Row resourceAssociationRow = it.next();
                Long rId = (Long) resourceAssociationRow.get("RESOURCEID");
                associatedResources.add(rId);
            }
        }
       
        return associatedResources;
    }
    
    /**
     * Returns false for a product type whose category is Non-IT or whose resource type is
     * Component, and true otherwise, an unknown type id included.
     */
    public static boolean isNWAdapterAllowed(Long comTypeId) throws Exception{
	    SelectQuery sq = new SelectQueryImpl(Table.getTable("ComponentType"));
	    sq.addSelectColumn(Column.getColumn("ComponentType", "COMPONENTTYPEID"));
	    sq.addSelectColumn(Column.getColumn("ResourceCategory","CATEGORY"));
	    sq.addSelectColumn(Column.getColumn("ResourceType","TYPE"));
	    Join join1 = new Join("ComponentType", "ResourceCategory", 
		    new String[] {"RESOURCECATEGORYID"}, 
		    new String[]{"RESOURCECATEGORYID"}, 
		    Join.INNER_JOIN);
	    sq.addJoin(join1);
	    Join join2 = new Join("ComponentType", "ResourceType", 
	    	    new String[] {"RESOURCETYPEID"}, 
	    	    new String[]{"RESOURCETYPEID"}, 
	    	    Join.INNER_JOIN);
	    sq.addJoin(join2);
	    // Non-IT and component product types do not allow network adapters
	    Criteria cri = new Criteria(Column.getColumn("ComponentType","COMPONENTTYPEID"),comTypeId,QueryConstants.EQUAL);
	    Criteria crit = new Criteria(Column.getColumn("ResourceCategory","CATEGORY"),"Non-IT",QueryConstants.EQUAL);
	    crit = crit.or(new Criteria(Column.getColumn("ResourceType","TYPE"),"Component",QueryConstants.EQUAL));
	    cri = cri.and(crit);
	    sq.setCriteria(cri);
	    DataObject dObj = com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().get(sq);
	    if(dObj != null && dObj.containsTable("ComponentType")){
		    return false;	
	    }
	    return true;
    }


		
	/**
	 * Runs the three asset searches, each capped by the search limit, unions their ids in a set,
	 * which removes duplicates, and trims the set to the limit. The trim keeps whichever ids come
	 * first in the set's iteration order, so with a limit of 0 a non-empty result becomes empty.
	 */
	public HashSet getOptimiedAssetSearchCriteriaForAssetAPI(String searchString) throws Exception{

		int searchCountMaxLimit = getMaxCountForSearch();

		HashSet<Long> resourceIDs = new HashSet<Long>();
		resourceIDs.addAll(getAssetIDs_UniqueInfo(searchString));
		
		resourceIDs.addAll(getAssetIDs_AssetInfo(searchString));
		
		resourceIDs.addAll(getAssetIDs_OwnerInfo(searchString));
		
		if(resourceIDs.size() > searchCountMaxLimit) {
			ArrayList<Long> ids = new ArrayList(resourceIDs);
			resourceIDs = new HashSet(ids.subList(0, searchCountMaxLimit));
		}

		return resourceIDs;
	}
	
	/**
	 * Returns the subset of the given ids that have a SystemInfo row, which means the ones that
	 * are workstations or servers.
	 */
	public HashSet<Long> getWorkstationIdsForSearch(ArrayList<Long> assetIds) throws Exception{
    		
		HashSet<Long> asset_id = new HashSet<Long>();
		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("SystemInfo"));
		sql.addSelectColumn(Column.getColumn("SystemInfo","WORKSTATIONID"));
		sql.setCriteria(new Criteria(Column.getColumn("SystemInfo","WORKSTATIONID"), assetIds.toArray(),QueryConstants.IN));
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
	 * Same union and trim as the asset search, but over the three workstation queries, which start
	 * from SystemInfo.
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
	 * Returns the ComponentDefinition row for the id, or null when the product does not exist.
	 */
	public static Row getComponentRow(Long componentId) throws Exception {
		Criteria c = new Criteria(Column.getColumn("ComponentDefinition", "COMPONENTID"), componentId, QueryConstants.EQUAL);
		DataObject dob = com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().get("ComponentDefinition", c);
		if (!dob.isEmpty()) {
			return dob.getRow("ComponentDefinition");
		}
		return null;
	}

	/**
	 * True when the name is one of the hardware list fields in WORKSTATION_REF_ENTITY, for example
	 * "processors" or "ports".
	 */
	public static boolean hasRefFieldName (String refFieldName) {
		boolean hasRefField = false ;
		if(WORKSTATION_REF_ENTITY.containsKey(refFieldName)){
			hasRefField = true;
		}
	    return hasRefField;
	}
	
	/**
	 * Builds, without saving, the owner, state history, lease and association rows for an asset
	 * from the current request bean. A "used_by_asset" entry that the asset search finds makes the
	 * assignment an association rather than a direct assignment.
	 */
	public static DataObject getAssetOwnerDetails(InputData inputData, Long userID, Row resourceRow) throws Exception {
		// The data object starts empty, and rows are added only in the branches below; nothing is
		// saved here.
		DataObject ownerDO = ResourcesUtil.getInstance().constructDataObject();
		AssetBean currentBean = (AssetBean) inputData.getCurrentBeanObject();

		String isLeased = null;
		// A present "loan_start" marks the assignment as a lease; its value and "loan_end" are
		// read further down.
		if(!currentBean.isNull("loan_start")) {
			isLeased = "on";
		}
		boolean isLease = false;
		Long leaseStartLong = null;
		Long leaseEndLong = null;
		String assignedType = null;
		// The assignment type depends only on the presence of "used_by_asset"; it falls back to
		// Assign later when the search for that asset finds nothing.
		if(!currentBean.isNull("used_by_asset")) {
			assignedType = "Associate";
		}else {
			assignedType = "Assign";
		}
		String user = null;
		String department = null;
		if(!currentBean.isNull("user")) {
			JSONObject userObj = currentBean.optJSONObject("user");
			// A user id is used as given; otherwise the user is looked up by FIRST_NAME, and the
			// first matching AaaUser row supplies USER_ID.
			if(!userObj.isNull("id")) {
				Long userId = userObj.optLong("id");
				user = userId.toString();
			}else if(!userObj.isNull("name")) {
				String userName = userObj.optString("name");
				DataObject userObject = com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().get("AaaUser", new Criteria(Column.getColumn("AaaUser", "FIRST_NAME"), userName, QueryConstants.EQUAL));
				if(userObject != null) {
					Row userRow = userObject.getFirstRow("AaaUser");
    				Long userId = (Long) userRow.get("USER_ID");
					user = userId.toString();
				}
			}
		}
		// A department id is used as given; a department name is resolved with its site name when
		// a site is given, either by id through SDOrganization or by name, and by name alone
		// otherwise.
		if(!currentBean.isNull("department")) {
			JSONObject deptObj = currentBean.optJSONObject("department");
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
						DataObject siteObject = com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().get("SDOrganization", new Criteria(Column.getColumn("SDOrganization", "ORG_ID"), siteId, QueryConstants.EQUAL));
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
		
		// The new state history row records the state the resource row already holds, so the state
		// itself is not changed here.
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
		// from their "value" field, and a missing "loan_end" leaves the end empty.
		if(isLeased !=null) {
			JSONObject startTime = currentBean.optJSONObject("loan_start");
			JSONObject endTime = currentBean.optJSONObject("loan_end");
			// optLong gives 0 when "value" is missing, and a missing "loan_end" object leaves the
			// end of the lease null.
			leaseStartLong = startTime.optLong("value");
			leaseEndLong = endTime == null ? null : endTime.optLong("value");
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
			// Runs the asset list API with the search built above and takes the id of the first
			// asset returned as the association target.
			APIResult apiResult = SDPAPIUtil.invokeListAPICall("asset", listInfo, null, null, true, false).result;
			JSONObject result = apiResult.getResultJSON(EntityOperation.GET);
			JSONArray assetList = result.getJSONArray("assets");
			if(assetList.length()>0) {
				Long assetID = ((JSONObject)assetList.opt(0)).getLong("id");
				asset = assetID.toString();
			} else {
				// An associated asset the search does not find counts as none given.
				assignedType = "Assign";
			}
		}

		
		// Rows are built only when there is a user, a department or a found associated asset;
		// otherwise the returned object is empty.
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
			// The owner history row takes STATEHISTORYID from the state row in the same data
			// object, so the two are saved as one linked pair.
			assetOwnerHistoryRow.set("STATEHISTORYID", resourceStateHistoryRow.get("STATEHISTORYID"));
			assetOwnerHistoryRow.set("ISLEASED", isLease);
			assetOwnerHistoryRow.set("TASKUSERID", userID);
			assetOwnerHistoryRow.set("COMMENTS", currentBean.getStateComment());
			
			// A direct assignment adds ResourceOwner and ResourceOwnerHistory rows only when a
			// user or department is known.
			if ( assignedType.equals("Assign") && (ownerUserId != null || deptId != null))
			{
				row.set("USERID", ownerUserId);
				row.set("DEPTID", deptId);
				assetOwnerHistoryRow.set("USERID", ownerUserId);
				assetOwnerHistoryRow.set("DEPTID", deptId);
				ownerDO.addRow(row);
				ownerDO.addRow(assetOwnerHistoryRow);
			}	
				
			// An association adds the association row, the owner row copied from the target
			// asset's owner, and an association history row linked through the owner history row's
			// RESOURCEOWNERID.
			if (assignedType.equals("Associate"))
			{
				Row resoAssoRow = new Row("ResourceAssociation");
				resoAssoRow.set("RESOURCEOWNERID", row.get("RESOURCEOWNERID"));
				resoAssoRow.set("RESOURCEID", resourceRow.get("RESOURCEID"));
				resoAssoRow.set("ASSTTORESOURCEID", new Long(asset));
				ownerDO.addRow(resoAssoRow);
				// The associated asset's owner and department carry over to this asset
				DataObject associatedOwnerDO = com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().get("ResourceOwner", new Criteria(Column.getColumn("ResourceOwner", "RESOURCEID"), new Long(asset), QueryConstants.EQUAL));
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
	 * Answers from the cached component type data object rather than a query: it reads the type's
	 * RESOURCETYPEID and then the TYPE of that ResourceType row, returning null when none matches.
	 */
	public static String getResourceTypeForComponentTypeId (Long componentTypeID) throws Exception
	{
		String returnValue = null;
		Criteria criteria = new Criteria(Column.getColumn("ComponentType", "COMPONENTTYPEID"), componentTypeID, QueryConstants.EQUAL);
		DataObject componentTypesDO = com.adventnet.servicedesk.asset.util.AssetUtil.getInstance().getComponentTypes();
		Object resourceTypeID = componentTypesDO.getValue("ComponentType", "RESOURCETYPEID", criteria);
		Criteria resTypeCri = new Criteria(Column.getColumn("ResourceType", "RESOURCETYPEID"), resourceTypeID, QueryConstants.EQUAL);
		DataObject resourcetypeDO = componentTypesDO.getDataObject("ResourceType",resTypeCri);
		
		if(resourcetypeDO.containsTable("ResourceType"))
		{	
			Row resourceTypeRow = resourcetypeDO.getFirstRow("ResourceType");
			returnValue = (String) resourceTypeRow.get("TYPE");
		}
		
		return returnValue;
	}	
	
	/**
	 * Returns the resource's open state history entry joined to its open owner history and to the
	 * association history linked to it; checkLicense reads the state from this result.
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
	 * Returns the product id stored on the resource, or null when the resource does not exist.
	 */
	public static Long getComponentID(Long resourceID) throws Exception{
		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("Resources"));
        sql.addSelectColumn(Column.getColumn("Resources","COMPONENTID"));	        
        sql.addSelectColumn(Column.getColumn("Resources","RESOURCEID"));
        Criteria c = new Criteria(Column.getColumn("Resources", "RESOURCEID"), resourceID, QueryConstants.EQUAL);
        sql.setCriteria(c);
        DataObject dob = com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().get(sql);
        if(!dob.isEmpty()) {
    	  Row resourceRow = dob.getRow("Resources");
    	  return (Long) resourceRow.get("COMPONENTID");
        }
        return null;
	}

	/**
	 * Blocks moving an IT asset from Expired or Disposed back to In Use when the license has no
	 * free IT asset slots, by throwing SDPAPIException 7001 with the allowed workstation count in
	 * the message.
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
		                // The previous state comes from the open history entry, which replaces the
		                // one taken from oldBean, so the check follows what is stored rather than
		                // what the request sent.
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
	 * True when the resource's product has the resource type Component; a resource with no product
	 * or type returns false.
	 */
	public static boolean isComponentByResourceId(Long resourceId) throws Exception{
		
		String[] componentId = new String[]{"COMPONENTID"};
		SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("Resources"));
		Join join = new Join("Resources", "ComponentDefinition", componentId, componentId, Join.LEFT_JOIN);
		sqImpl.addJoin(join);
		
		String[] componentTypeId = new String[]{"COMPONENTTYPEID"};
		Join join_componentType = new Join("ComponentDefinition", "ComponentType", componentTypeId, componentTypeId, 
				Join.LEFT_JOIN );
		sqImpl.addJoin(join_componentType);
		
		String[] resourceTypeId = new String[]{"RESOURCETYPEID"};
		Join join_resourceType = new Join("ComponentType", "ResourceType", resourceTypeId, resourceTypeId, 
				Join.LEFT_JOIN);
		sqImpl.addJoin(join_resourceType);
		
		
		Criteria c = new Criteria(Column.getColumn("Resources", "RESOURCEID"), resourceId, QueryConstants.EQUAL);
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
	 * Counts the NetworkInfo rows of the workstation by walking the rows, and returns 0 when it
	 * has none.
	 */
	public static int networkAdapterCount (long resId) throws Exception{
		SelectQuery sq = new SelectQueryImpl(Table.getTable("NetworkInfo"));
        sq.addSelectColumn(Column.getColumn("NetworkInfo", "NETWORKID"));
		sq.setCriteria( new Criteria( Column.getColumn("NetworkInfo", "WORKSTATIONID"), Long.valueOf(resId),QueryConstants.EQUAL) );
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
	 * Recomputes a parent asset's costs with getAssetCosts and writes them back through the asset
	 * API; a null parent id does nothing.
	 */
	public static void updateAssetData(Long parentId,boolean isTxn) throws Exception {
		
	
		if(parentId != null){
			
			HashMap<String,Double> cost = getAssetCosts(parentId); 
			updateAssetData(parentId, cost,false,isTxn);
		}
	}
	
	/**
	 * With deleteResourceCost set it removes the asset's ResourceToCost rows. Otherwise it wraps
	 * the cost map as {"asset": {..., "id": assetId}} and runs an UPDATE through the asset entity
	 * handler; the JSONObject map constructor leaves out null values, so null costs are not sent.
	 */
	public static void updateAssetData(Long assetId, HashMap<String, Double> valuesToSet, boolean deleteResourceCost, boolean inTxn) throws Exception {
		if ( deleteResourceCost )
		{
			Criteria crt= new Criteria(Column.getColumn("ResourceToCost","RESOURCEID"),assetId,QueryConstants.EQUAL);
			ResourcesUtil.getInstance().delete(crt);
		}
		else
		{
			JSONObject json = new JSONObject(valuesToSet);
			json.put("id", assetId);
			JSONObject assetData = new JSONObject();
			assetData.put("asset", json);
			
			Entity e = Entity.getByName("asset");
			DefaultEntityHandler reqhandler = EntityLocator.getEntityHandler(e);
			
			InputData data = new InputData(assetData,e,assetId);
			APIRequest request = APIRequest.getInstance(data,null,true,EntityOperation.UPDATE);
			request.operation = EntityOperation.UPDATE;
			
			reqhandler.handleAPICall(request);
		}
	}
	
	/**
	 * Maps a 0-based month, as given by Calendar.MONTH, to a three-letter English name, for
	 * example 0 to Jan and 11 to Dec; other numbers return null.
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


	
	/**
	 * Returns a one-entry map from the resource id to its state description, or an empty map when
	 * the resource does not exist.
	 */
	public static HashMap<Long,String> getResourceStateAsMap(Long resourceid) throws Exception {
		HashMap<Long,String> resState = new HashMap<Long,String>();
		SelectQuery sql = new SelectQueryImpl(Table.getTable("Resources"));
		sql.addSelectColumn( Column.getColumn("Resources","RESOURCEID"));
		sql.addSelectColumn( Column.getColumn("Resources","RESOURCESTATEID"));
		sql.addSelectColumn( Column.getColumn("ResourceState","RESOURCESTATEID"));
		sql.addSelectColumn( Column.getColumn("ResourceState","STATEDESC"));
		sql.setCriteria(new Criteria(Column.getColumn("Resources","RESOURCEID"), resourceid, QueryConstants.EQUAL));
		
		Join  join = new Join("Resources","ResourceState",new String[]{"RESOURCESTATEID"},new String[]{"RESOURCESTATEID"},Join.INNER_JOIN);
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
	 * Deletes the audit history of the given workstations in batches of up to 100 ids: each pass
	 * fetches one batch, deletes it by AUDITID, and runs again until a query returns no rows.
	 */
	public static void removeAuditHistory(ArrayList<Long> workstationIds) throws Exception { 
		//Remove  Audit History
		SelectQuery sq = new SelectQueryImpl(Table.getTable("AuditHistory"));
		sq.addSelectColumn(Column.getColumn("AuditHistory","AUDITID"));
		sq.setCriteria(new Criteria(Column.getColumn("AuditHistory","WORKSTATIONID"), workstationIds.toArray(), QueryConstants.EQUAL));
		sq.setRange(new Range(1,100));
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
				Criteria delCri = new Criteria(Column.getColumn("AuditHistory","AUDITID"), auditList.toArray(), QueryConstants.IN);
				
				DataAccessUtil.getInstance().delete(delCri);
				 
			}else{
				break;
			}
		}
	}
	
	/**
	 * Builds one CI history entry for a hardware change without saving it. It looks up the
	 * operation id by name, reuses the history header from existingHistoryDO or creates a new one
	 * for this time and user, and adds a details row describing the component taken from the JSON
	 * data.
	 */
	public static DataObject populateCiHistory(Long ciId,Long operationTime,JSONObject dataObject,String tableName,DataObject existingHistoryDO,String operationName) throws Exception{
		DataObject dObj=ResourcesUtil.getInstance().constructDataObject();
		DataObject operationDO=ResourcesUtil.getInstance().get("AuditOperation", new Criteria(Column.getColumn("AuditOperation", "OPERATIONSTRING"), operationName, QueryConstants.EQUAL));
		Long operationId=null;
		if(operationDO.containsTable("AuditOperation")){
			operationId=(Long) operationDO.getFirstRow("AuditOperation").get("OPERATION");
		}
		// A missing AuditOperation row for the name stops the method with an exception, after a
		// SEVERE log, before any row is built.
		if(operationId==null) 
		{
			LOGGER.log(Level.SEVERE, "Data inconsistency detected in the database in the table AuditOperation. There is no row corresponding to the operation string: Delete");
			throw new Exception("Data inconsistency detected in the database.");
		}

		String editMode = "sdp.admin.api.key.head";
		Long userId = ServiceDeskUtil.getInstance().getUserId();
		String userName = "-";
		// Without a logged-in user the history is recorded with user id 0 and the user name "-".
		if (userId == null)
		{
			userId = (long) 0;
		}
		else
		{
			userName = ServiceDeskUtil.getInstance().getUserName(userId);
		}

		Row row=null;
		// A new CIHistory header is created only when no existing one is given, so several detail
		// rows can share one header in one save.
		if(existingHistoryDO==null || !existingHistoryDO.containsTable("CIHistory")) {
			row=new Row("CIHistory");
			row.set("CIID",ciId);
			row.set("OPERATIONTIME",operationTime);
			row.set("EDITMODE",editMode);
			row.set("USERID",userId);
			row.set("USERNAME",userName);
		}
		Row historyRow=new Row("CIHistoryDetails");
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
						// Speed is divided by 1000 so the text reads in GHz, for example 2400
						// becomes "2.4 GHz".
						Double cpuSpeedInGHz = (cpuSpeed)/1000;
						cpu_Speed = cpuSpeedInGHz.toString();
					}
					if(!dataObject.isNull("number_of_cores")){
						coreCount = (String) dataObject.get("number_of_cores");
				    }else {
				    	coreCount ="-";
				    }
					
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
				        // Capacity is converted from bytes to GB by dividing by 1024 cubed, for
				        // example 500107862016 bytes become about 465.76 GB.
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
		// Both TABLENAME and ATTRIBUTE get the display label such as Network or Processor, and a
		// table name not listed above leaves both empty.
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
		// The existing history object is merged in last, so the caller gets the new rows and the
		// reused header in one data object.
		if(existingHistoryDO!=null) {
			dObj.merge(existingHistoryDO);
		}
		return dObj;
	}

	/**
	 * Deletes the recent-item entries that point at the given assets, found through AssetRI, and
	 * saves the deletions in one update.
	 */
	public static void removeRecentItems(ArrayList<Long> resourceIds) throws Exception { 
		SelectQuery sq = new SelectQueryImpl(Table.getTable("AssetRI"));
		sq.addSelectColumn(Column.getColumn("AssetRI","ASSETID"));
		sq.addSelectColumn(Column.getColumn("RecentItems","ITEMID"));
		
		Join join = new Join("AssetRI","RecentItems",new String[]{"ITEMID"},new String[]{"ITEMID"},Join.INNER_JOIN);
		sq.addJoin(join);
		
		sq.setCriteria(new Criteria(Column.getColumn("AssetRI","ASSETID"), resourceIds.toArray(), QueryConstants.EQUAL));
		
		DataObject dObj = DataAccessUtil.getInstance().get(sq);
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
	 * Lists visible product types for a dropdown, ANDing optional filters for Asset types, a name
	 * search, the IT category and excluded type names. It pages by dropdownLength and puts the
	 * default entry first only on the first page.
	 */
	public static JSONArray getProductTypesToSelect(JSONObject defaultDropdownData, int dropdownLength, int pagesToSkip, String searchText, Boolean isAssetsAlone, JSONObject params) throws Exception
	{
		JSONArray product_types;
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
				// Excluded names are converted with getEditedProductType, so a renamed built-in
				// type is still excluded.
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
		if (children_criteria.length() > 0)
		{
			search_criteria.put("children", children_criteria);
		}

		list_info.put("search_criteria", search_criteria);
		list_info.put("row_count", dropdownLength);
		list_info.put("sort_field", "name");
		
		// Paging uses 1-based start indexes; with 20 rows a page, skipping 2 pages starts at 41.
		if (pagesToSkip > 0)
		{
			list_info.put("start_index", (dropdownLength * pagesToSkip) + 1);
		}
		JSONArray fieldsReq = new JSONArray().put("id").put("name");
		list_info.put("fields_required", fieldsReq);
		JSONArray result = SDPAPIUtil.getJSONArrayForEntity("product_type", list_info, null, true, true);// No I18N

		product_types = new JSONArray();
		// The default entry appears only on page 0, so later pages are not shifted by it.
		if (defaultDropdownData != null)
		{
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
			product_types = result;
		}
		return product_types;
	}

	/**
	 * Lists products for a dropdown, filtered by product type, Asset types only and a name search.
	 * The first filter becomes the top criterion and later ones are added as its AND children.
	 */
	public static JSONArray getProductsToSelect(JSONObject defaultDropdownData, Long componentTypeId, int dropdownLength, int pagesToSkip, String searchText, Boolean isAssetsAlone) throws Exception
	{
		JSONArray products;
		JSONObject search_criteria = null;// Search_criteria is the primary json object.
		if (componentTypeId != null && componentTypeId != 0 && !("0".equals(componentTypeId)))
		{
			search_criteria = new JSONObject();
			search_criteria.put("field", "product_type.id").put("condition", "=").put("value", componentTypeId);
		}

		if (isAssetsAlone)
		{
			JSONObject isAssetCri = new JSONObject().put("field", "product_type.type.name").put("condition", "=").put("value", "Asset");
			// When no product type filter exists, the Asset filter itself becomes the top
			// criterion instead of a child.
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
			JSONObject nameCri = new JSONObject().put("field", "name").put("condition", "like").put("value", searchText);

			if (search_criteria == null)
			{
				search_criteria = nameCri;
			}
			else
			{
				nameCri.put("logical_operator", "AND");
				JSONArray children = new JSONArray();
				// An earlier Asset child is kept and the name filter is appended next to it in the
				// same children array.
				if (search_criteria.has("children"))
				{
					children = search_criteria.optJSONArray("children");
				}
				search_criteria.put("children", children.put(nameCri));
			}
		}
		JSONArray fieldsReq = new JSONArray().put("id").put("name");

		JSONObject list_info = new JSONObject().put("row_count", dropdownLength);
		if (pagesToSkip > 0)
		{
			list_info.put("start_index", (dropdownLength * pagesToSkip) + 1);
		}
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
	
	/**
	 * Builds the _links response: the role-filtered actions from getActions are filtered per
	 * action by modifyActionByConditions. A single resource returns {id, links}, and a list
	 * request returns an array; any failure is logged and returns an empty links list with a
	 * failure message instead of throwing.
	 */
	public APIResult getLinks(APIRequest apiRequest) throws Exception
	{
		EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("_links");
		EntityMessages messages = null;
		JSONArray actions=new JSONArray();
		try
		{
			messages = new EntityMessages();
			actions = getActions(apiRequest);
			if(actions!=null)
			{
				Boolean isServer = null;
				Boolean isWorkstation = null;
				Boolean isDisposedORExpired = null;
				Long componentId = null;
				Boolean isAgentInstalled = null;
				if(apiRequest.entityId != null)
				{
					// CI entities carry a CI id, so it is turned into the resource id before the
					// access check and the workstation lookup; the response still reports the id
					// from the request.
					Long resourceId = apiRequest.entityId;
					// A CI id is mapped to its resource id before the permission check and
					// the workstation lookup.
					if(apiRequest.entity.getName().equals("assetci") || apiRequest.entity.getName().equals("workstationci")) {
						resourceId = CMDBUtil.getInstance().getResourceID(resourceId);
					}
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
						// Remote control links are already filtered when they are built, so they
						// skip the per-action conditions.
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
						// In the list form no resource facts exist, so the flags passed are null
						// and the conditions depend only on the operation, the key and the global
						// settings.
						Boolean add = modifyActionByConditions(apiRequest, actions.getJSONObject(i), isServer, isWorkstation, isDisposedORExpired, isAgentInstalled, componentId);
						if(add)
						{
							links.put(actions.getJSONObject(i));
							index++;
						}
					}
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
			messages.addFailure(apiex);
			JSONObject data = new JSONObject();
			JSONArray emptyLinksArray = new JSONArray();
			data.put("links", emptyLinksArray);
			er.setData(data);
			LOGGER.log(Level.SEVERE, apiex.getMessage(), apiex);
		}
		finally
		{
			er.addMessages(messages);
		}
		return new APIResult(er);
	}


	/**
	 * Decides whether one action link is shown, and may rename copy_asset. Bulk workstation links,
	 * links for a single resource and list-page links each follow their own rules, and any key
	 * without a rule is shown.
	 */
	private Boolean modifyActionByConditions(APIRequest apiRequest,JSONObject action, Boolean isServer, Boolean isWorkstation, Boolean isDisposedORExpired, Boolean isAgentInstalled,Long componentId) throws Exception {
		String key=action.getString("key");
		Long resourceId=apiRequest.entityId;
		
		if(apiRequest.entity.getName().equals("assetci") || apiRequest.entity.getName().equals("workstationci")) {
			resourceId=CMDBUtil.getInstance().getResourceID(resourceId);
		}
		AssetUtil assetUtil= AssetUtil.getInstance();
		String operationName=(String)apiRequest.getTransientValue("type");
		SDResourceBundle bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
		// On the workstation list page with it_asset_links, remote mode hides the bulk edit
		// actions, a disabled site setting hides assign_to_site, and user type "F" hides
		// agent_remote_setting.
		if(operationName.equals("it_asset_links") && (apiRequest.entity.getName().equals("workstation") || apiRequest.entity.getName().equals("workstationci")) && resourceId==null){
			if(AssetUtil.isRemote && (key.equals("add_to_group") || key.equals("add_depreciation") || key.equals("assign_to_department") || key.equals("modify_state") || key.equals("assign_to_site"))){
				return false;
			}else if(key.equals("assign_to_site") && !AssetUtil.isRemote && !ServiceDeskUtil.getInstance().isSiteEnabled()){
				return false;
			}else if(key.equals("agent_remote_setting") && Wield.getInstance().getUserType().equals("F")){
				return false;
			}
		} else if((!operationName.equals("common_links") && !operationName.equals("asset_links") && !operationName.equals("it_asset_links")) || resourceId!=null){ 
			// modify_ci_type is shown only when the CI type given in the "id" parameter has more
			// than one child id, more than two parent ids, or maps to a product type. A type that
			// maps to a Component product type never shows it.
			if((apiRequest.entity.getName().equals("assetci") || apiRequest.entity.getName().equals("workstationci")) && key.equals("modify_ci_type")) {
				boolean modifyCIType=false;
				Map<String,String[]> params=apiRequest.inputData.getParams();
				String[] typeIds=params.get("id");
				if(typeIds!=null) {
					Long ciTypeId=Long.valueOf(typeIds[0]);
					Vector chilIds=CMDBUtil.getChildCITypeIds(ciTypeId,null);
					Vector parentIds=CMDBUtil.getInstance().getParentCITypeIds(ciTypeId,null);
					Long mapTo=CMDBUtil.getInstance().getCITypeMapToId(ciTypeId);
					if(mapTo !=null) {
						String resourceType=assetUtil.getResourceTypeForComponentTypeId(mapTo);
						if(resourceType.equals("Component")) {
							return modifyCIType;
						}
					}
					if(chilIds.size()>1 || parentIds.size()>2 || mapTo!=null) {
						modifyCIType=true;
					}
				}
				return modifyCIType;
			}
			if(resourceId !=null){
				// change_scan_credential needs an IT product and a state with scanning enabled.
				if((key.equals("change_scan_credential")) && (!assetUtil.isITResource(componentId) || !ResourceStateInfoUtil.getInstance().isScanEnabled(assetUtil.getResourceStateId(resourceId)))){
					return false;
				}
				else if((key.equals("modify_state")||key.equals("modify_type")) && AssetUtil.isRemote){
					return false;
				}
				else if(key.equals("copy_asset")){
					// copy_asset is hidden for disposed or expired resources and in remote mode;
					// for workstations and servers the link name is replaced by a localized copy
					// title.
					if(isDisposedORExpired || AssetUtil.isRemote){
						return false;
					}else if(isWorkstation && isServer){
						action.put("name",bnd.getString("sdp.inventory.wsRtPanel.copyServerTitle"));
					}else if(isWorkstation && !isServer){
						action.put("name",bnd.getString("sdp.inventory.wsRtPanel.copyWS.title"));
					}
					return true;
				}
				else if(key.equals("add_software")){
					// add_software needs a workstation that is not disposed or expired and is not
					// a VM host.
					if(isWorkstation && !isDisposedORExpired && !assetUtil.isVMHost(resourceId)){
						return true;
					}else{
						return false;
					}
				}

				else if(key.equals("attach_asset") || key.equals("attach_component")){
					// Components and disposed or expired resources cannot take attachments;
					// attach_asset also needs the resource to have no parent of its own, and
					// neither key is shown in remote mode.
					if(assetUtil.isComponent(componentId) || isDisposedORExpired){
						return false;
					}else{
						if(!AssetUtil.isRemote && AssetUtil.getInstance().getParentResourceID(resourceId)==null && key.equals("attach_asset")){
							return true;
						}else if(!AssetUtil.isRemote && key.equals("attach_component")){
							return true;
						}else{
							return false;
						}

					}
				}
				else if(AssetUtil.isRemote && (key.equals("add_depreciation") || key.equals("attach_document"))){
					return false;
				}
				else if((key.equals("uninstall_agent") || key.equals("upgrade_agent"))){
					// Agent actions need a workstation with an agent that is not disposed or
					// expired; upgrade_agent is hidden when the agent is already at the latest
					// version, and otherwise falls through to the final true.
					if(!isWorkstation || !isAgentInstalled || isDisposedORExpired){
						return false;
					}else if(assetUtil.isAgentInLatestVersion(resourceId) && key.equals("upgrade_agent")){
						return false;
					}else if(key.equals("uninstall_agent")){
						return true;
					}
				}
				else if(operationName.equals("it_asset_links") && apiRequest.entity.getName().equals("workstation") && ((key.equals("change_credential")) || key.equals("agent_remote_setting") || key.equals("help"))){
					// These workstation actions need remote desktop enabled, a user type other
					// than "F", and a live workstation; after that each key has its own role, scan
					// or operating system test.
					if(Wield.getInstance().getUserType().equals("F") || !ServiceDeskUtil.getInstance().isModuleEnabled("RemoteDesktop")  || !isWorkstation || isDisposedORExpired){
						return false;
					}else if(key.equals("change_credential") && ResourceStateInfoUtil.getInstance().isScanEnabled(assetUtil.getResourceStateId(resourceId))){
						return true;
					}else if(key.equals("agent_remote_setting") && ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin", apiRequest.userId)){
						String osName=getOsName(resourceId);
						// agent_remote_setting is shown for an unknown OS name, the placeholder
						// "-", or any name containing "microsoft" or "windows", ignoring case.
						if(osName==null || "".equals(osName) || "-".equals(osName) || osName.toLowerCase().indexOf("microsoft")!=-1 || osName.toLowerCase().indexOf("windows")!=-1){
							return true;
						}
					}else if(key.equals("help") && assetUtil.isAgentRemoteDesktopEnabled() && ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin",apiRequest.userId)){
						return true;
					}
					return false;
				}
			}
		} else {
			// On list pages in remote mode only the scan-related keys are kept, and outside remote
			// mode assign_to_site is hidden when sites are disabled.
			if(AssetUtil.isRemote){
				if(key.equals("excluded_from_scan") || key.equals("change_scan_credential") || key.equals("scan_now") || key.equals("links_scan")){
					return true;
				}else{
					return false;
				}
			}
			else if(key.equals("assign_to_site") && !ServiceDeskUtil.getInstance().isSiteEnabled()){
				return false;
			}
		}
		return true;
	}

	/**
	 * Returns OSNAME from the workstation's OsInfo row, or null when it has none.
	 */
	private String getOsName(Long resourceId) throws Exception{
		DataObject dob =DataAccessUtil.getInstance().get("OsInfo", new Criteria(Column.getColumn("OsInfo", "WORKSTATIONID"), resourceId, QueryConstants.EQUAL));
		if(dob!=null && dob.containsTable("OsInfo")){
			Row row=dob.getFirstRow("OsInfo");
			return row.getString("OSNAME");
		}return null;
	}

	/**
	 * Collects the link definitions the user's roles allow, adding whole groups by operation type.
	 * For example, it_asset_links for one resource gets the common, asset and IT asset groups, and
	 * list requests use the LIST_ variants. A remote control request returns only the remote
	 * links.
	 */
	private JSONArray getActions(APIRequest apiRequest) throws Exception {
		String operationName=(String)apiRequest.getTransientValue("type");
		Long entityId= apiRequest.entityId;
		if(apiRequest.entity.getName().equals("assetci") || apiRequest.entity.getName().equals("workstationci")) {
			entityId=CMDBUtil.getInstance().getResourceID(entityId);
		}
		Long userId=apiRequest.userId;
		JSONArray actions=new JSONArray();
		if(entityId !=null){
			if(apiRequest.convenienceOperationName.equals("remote_control_links")){
				// The client's OS name from the request body picks which remote methods apply.
				String clientOSName=apiRequest.inputData.getInputJSON().getString("client_os");
				actions=getRDSLinks(clientOSName,entityId);
				return actions;
			}
			if(operationName.equals("common_links")||operationName.equals("asset_links") || operationName.equals("it_asset_links") ||((apiRequest.entity.getName().equals("workstation") || apiRequest.entity.getName().equals("workstationci")) && apiRequest.convenienceOperationName.equals("_links"))){
				actions=getUserLinks(actions,AssetConstants.COMMONLINKS,userId);
			}
			if(operationName.equals("asset_links") || operationName.equals("it_asset_links") ||((apiRequest.entity.getName().equals("workstation") || apiRequest.entity.getName().equals("workstationci")) && apiRequest.convenienceOperationName.equals("_links"))){
				actions=getUserLinks(actions,AssetConstants.ASSET_LINKS,userId);
			}
			if(operationName.equals("it_asset_links") || ((apiRequest.entity.getName().equals("workstation") || apiRequest.entity.getName().equals("workstationci")) && apiRequest.convenienceOperationName.equals("_links"))){
				actions=getUserLinks(actions,AssetConstants.IT_ASSET_LINKS,userId);
			}
			if((apiRequest.entity.getName().equals("workstation") || apiRequest.entity.getName().equals("workstationci")) && apiRequest.convenienceOperationName.equals("_links")){
				actions=getUserLinks(actions,AssetConstants.WORKSTATION_LINKS,userId);
			}
		} else {
			if(operationName.equals("common_links")||operationName.equals("asset_links") || operationName.equals("it_asset_links") ||((apiRequest.entity.getName().equals("workstation") || apiRequest.entity.getName().equals("workstationci")) && apiRequest.convenienceOperationName.equals("_links"))){
				actions=getUserLinks(actions,AssetConstants.LIST_COMMONLINKS,userId);
			}
			if(operationName.equals("asset_links") || operationName.equals("it_asset_links") ||((apiRequest.entity.getName().equals("workstation") || apiRequest.entity.getName().equals("workstationci")) && apiRequest.convenienceOperationName.equals("_links"))){
				actions=getUserLinks(actions,AssetConstants.LIST_ASSET_LINKS,userId);
			}
			if(operationName.equals("it_asset_links") || ((apiRequest.entity.getName().equals("workstation") || apiRequest.entity.getName().equals("workstationci")) && apiRequest.convenienceOperationName.equals("_links"))){
				actions=getUserLinks(actions,AssetConstants.LIST_IT_ASSET_LINKS,userId);
			}
			if((apiRequest.entity.getName().equals("workstation") || apiRequest.entity.getName().equals("workstationci")) && apiRequest.convenienceOperationName.equals("_links")){
				actions=getUserLinks(actions,AssetConstants.LIST_WORKSTATION_LINKS,userId);
			}
			if((apiRequest.entity.getName().equals("assetci") || apiRequest.entity.getName().equals("workstationci")) && (operationName.equals("it_asset_links") || operationName.equals("asset_links"))) {
				actions=getUserLinks(actions,AssetConstants.LIST_CI_LINKS,userId);
			}
		}
		// The scan link is added for users holding the Scan Now role, on one resource only when
		// its state allows scanning, or on a list only for users who may create or modify
		// workstations outside a SaaS build.
		if(operationName.equals("it_asset_links") && ServiceDeskUtil.getInstance().isUserContainsRole("Scan Now", apiRequest.userId)){
			JSONObject scanObj=new JSONObject().put("method", "get").put("name","links_scan").put("key","links_scan").put("href","/assets/_links_scan");
			if(!(entityId==null) && ResourceStateInfoUtil.getInstance().isScanEnabled(AssetUtil.getInstance().getResourceStateId(entityId))){
				actions.put(scanObj);
			}else if(entityId==null&&(ServiceDeskUtil.getInstance().isUserContainsRole("CreateInventoryWS", userId) || ServiceDeskUtil.getInstance().isUserContainsRole("ModifyInventoryWS", userId)) && !ServiceDeskUtil.getInstance().IsSasBuild()){
				actions.put(scanObj);
			}
		}
		return actions;
	}


	/**
	 * Builds remote control links for a workstation from the methods AssetUtil returns for the
	 * client and workstation OS. All methods are skipped unless remote desktop is enabled, the
	 * user type is not "F", the workstation is not expired or disposed, the global remote access
	 * setting allows it, and the user holds AERemoteControl.
	 */
	private JSONArray getRDSLinks(String clientOSType,Long workstationId) throws Exception {
		Boolean isDCIntegrated=IntegrationUtil.getInstance().isMEAppIntegrated("UEM Products");
		JSONArray actions= new JSONArray();
		String workstationName = AssetUtil.getInstance().getWorkstationName(workstationId);
		if(!Wield.getInstance().getUserType().equals("F") && ServiceDeskUtil.getInstance().isModuleEnabled("RemoteDesktop") && !AssetUtil.getInstance().isWSInExpiredDisposedState(workstationId) && checkGlobalRemoteRole() && ServiceDeskUtil.getInstance().isUserContainsRole(("AERemoteControl"))){
			ArrayList remoteControlLinks=AssetUtil.getInstance().getRDSMethods(clientOSType,AssetUtil.getInstance().getOSName(workstationId));
			for(int i=0;i<remoteControlLinks.size();i++){
				Hashtable link= (Hashtable)remoteControlLinks.get(i);
				Enumeration e=link.keys();
				while(e.hasMoreElements()){
					// Each method entry maps its id to Properties holding the name and display
					// name; the map key becomes rdsId in the link.
					Long key=(Long)e.nextElement();
					Properties props=(Properties)link.get(key);
					Long rdsId=(Long)props.get("rdsId");
					String name=(String)props.get("name");
					String dispName=(String)props.get("dispName");
					JSONObject method=new JSONObject();
					method.put("rdsId",key);
					method.put("name",name);
					method.put("displayName",dispName);
					String url="";
					if("Web RDP".equals(name)){
						url="WebRemote.do?wsId="+workstationId+"&action=usercomment&actionFor=webremote&protocol=rdp";
						method.put("target","_blank");
					}else if("Across Networks".equals(name)){
						// The workstation name is URL-encoded before it is placed in the dialog
						// URL.
						url = "javascript:showURLInDialog('ConnectRemoteHost.do?wsId="+workstationId+"&wsName="+XSSEncoder.getInstance().encodeURL(workstationName)+"&rdsId="+key+"&action=remote',"+"'top=50,left=400,width=650,modal=yes,closeOnEscKey=yes,title=RemoteControl')";
					}else if(!isDCIntegrated && name.equals("UEM Product")){
						url="https://www.product-vendor.example/products/service-desk/desktop-central-system-tools-plugin.html?sdprds";
						method.put("target","_blank");
					}
					else{
						// Other methods get a tool URL only when the node allows remote control;
						// otherwise the URL stays empty and the method is dropped below.
						HashMap<String,Boolean> operationAllowed=AssetUtil.getInstance().isDCOperationAllowedForNode(workstationId);
						if(operationAllowed!=null && operationAllowed.containsKey("showRC") && operationAllowed.get("showRC")){
							url = "javascript:NewWindow('DCToolsActions.do?operation=AssetAction&dcaction=remotecontrol&wsName="+XSSEncoder.getInstance().encodeURL(workstationName)+"','Remote_Control','1100','650','no','center');";
						}
					}
					// Methods without a URL are left out, so the result may be shorter than the
					// list of methods.
					if(url!=null && !url.equals("")){
						method.put("url",url);
						actions.put(method);
					}
				}
			}
		}
		return actions;
	}

	/**
	 * Reads the Role parameter "Allow Remote Control Access" from GlobalConfig, loading the table
	 * into the cache on a miss or an empty entry, and treats a missing value as true.
	 */
	private boolean checkGlobalRemoteRole() throws Exception {
		DataObject glbDO = (DataObject)CacheUtil.getFromCache("GLOBALCONFIG");
		if(glbDO == null || glbDO.isEmpty()) {
			 glbDO = DataAccessUtil.getInstance().get("GlobalConfig", (Criteria) null);
			ArrayList tableLst = new ArrayList();
			tableLst.add("GlobalConfig");
			CacheUtil.addToCache("GLOBALCONFIG", glbDO, tableLst);
		}
		Criteria crit11 = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "Role", QueryConstants.EQUAL);
		Criteria crit22 = crit11.and( new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "Allow Remote Control Access", QueryConstants.EQUAL));
		Row rowRol = glbDO.getRow("GlobalConfig", crit22);
		String rda = (String)rowRol.get("PARAMVALUE");
		boolean rdaCtrl=true;
		if(rda !=null){
			rdaCtrl=Boolean.parseBoolean(rda);
		}
		return rdaCtrl;
	}

	/**
	 * Appends to actions each link whose role the user holds, with its name replaced by the
	 * localized text for that key; links are copied as new objects with only name, key and method.
	 */
	private JSONArray getUserLinks(JSONArray actions,JSONArray links, Long userId) throws Exception {
		int length =links.length();
		SDResourceBundle bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
		for (int i=0;i<length ;i++ ) {
			JSONObject link=(JSONObject)links.get(i);
			String name= link.getString("name");
			String key= link.getString("key");
			String role= link.getString("role");
			String method=link.getString("method");
			if (ServiceDeskUtil.getInstance().isUserContainsRole(role,userId)){
				actions.put(new JSONObject().put("name",bnd.getString(name)).put("key",key).put("method",method));
			}
		}
		return actions;
	}

	/**
	 * Looks the state up in the cached list of all states and returns its STATEDESC, or null when
	 * the id is unknown.
	 */
	public static String getAssetStateDesc(Long stateId) throws Exception{
		String stateDesc=null;
		DataObject dataObject = ResourceStateInfoUtil.getInstance().getAllResourceStateDO();
		Criteria criDefaultTypes = new Criteria(new Column("ResourceState", "RESOURCESTATEID"), stateId, QueryConstants.EQUAL);
		Iterator iterator = dataObject.getRows("ResourceState", criDefaultTypes);			
		if(iterator.hasNext()){
			Row row = (Row)iterator.next();
			stateDesc = (String)row.get("STATEDESC");
		}
		return stateDesc;
	}

	/**
	 * Copies the workstation count times through AssetUtil; on failure the failure message is
	 * recorded and the exception is rethrown, and the finally block attaches the messages in both
	 * cases.
	 */
	public APIResult handleCopyWorkstation(Long wsId,int count,Long userId)throws Exception{
		EntityMessages em=new EntityMessages();
		EntityOrRelationshipResponse er=new EntityOrRelationshipResponse("copy_workstation",false);
		try{
			AssetUtil.getInstance().handleCopyWorkstation(wsId, count, userId);
			em.addLocalizedSuccessMessage("sdp.inventory.wsscan.success.copy");
		}catch(Exception exception){
			em.addFailure(exception);
			throw exception;
		}finally{
			er.addMessages(em);
		}
		return new APIResult(er);
	}

	/**
	 * Same pattern as the workstation copy, for any asset, passing the request on to
	 * AssetUtil.copyAsset.
	 */
	public APIResult handleCopyAsset(Long assetId,int noOfCopies,Long userId,APIRequest apiRequest)throws Exception{
		EntityMessages em= new EntityMessages();
		EntityOrRelationshipResponse er=new EntityOrRelationshipResponse("copy_asset",false);
		try{
			AssetUtil.getInstance().copyAsset(assetId, noOfCopies, userId,apiRequest);
			em.addLocalizedSuccessMessage("sdp.inventory.copyasset.success");
		}catch(Exception exception){
			em.addFailure(exception);
			throw exception;
		}finally{
			er.addMessages(em);
		}
		return new APIResult(er);
	}

	/**
	 * Runs depreciation setup for one asset through DepreciationUtil; errors are logged at SEVERE,
	 * recorded as failure messages and rethrown.
	 */
	public APIResult configureDepreciationForAsset(APIRequest apiRequest,JSONObject inputObj) throws Exception {
		EntityMessages em=new EntityMessages();
		EntityOrRelationshipResponse er=new EntityOrRelationshipResponse("configure_depreciation",false);
		try{
			DepreciationUtil depreciationUtil = new DepreciationUtil();
			depreciationUtil.configureDepreciationForAsset(apiRequest,inputObj);
			em.addLocalizedSuccessMessage("sdp.admin.common.addedsuccessfully");
		}catch(Exception exception){
			em.addFailure(exception);
			LOGGER.log(Level.SEVERE, exception.getMessage(), exception);
			throw exception;
		}finally{
			er.addMessages(em);
		}
		return new APIResult(er);
	}

	/**
	 * The bulk form of configureDepreciationForAsset, with the same handling of messages and
	 * errors.
	 */
	public APIResult configureDepreciationForAssets(APIRequest apiRequest,JSONObject inputObj) throws Exception {
		EntityMessages em = new EntityMessages();
		EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("configure_depreciation",false);
		try{
			DepreciationUtil depreciationUtil = new DepreciationUtil();
			depreciationUtil.configureDepreciationForAssets(apiRequest,inputObj);
			em.addLocalizedSuccessMessage("sdp.admin.common.addedsuccessfully");
		}catch(Exception ex){
			em.addFailure(ex);
			LOGGER.log(Level.SEVERE, ex.getMessage(), ex);
			throw ex;
		}finally{
			er.addMessages(em);
		}
		return new APIResult(er);
	}

	


	/**
	 * Returns {"assets_count": n} for a site and product type, optionally one product, counting
	 * only resources in replenishment states. Errors, the site permission error included, become
	 * failure messages in the response rather than exceptions.
	 */
	public APIResult fetchReplenishmentInventoryCount(JSONObject inputJSON) throws Exception {
		EntityMessages em = new EntityMessages();
		EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("inventory_count",false);
	
		try {
			JSONObject siteObj = inputJSON.optJSONObject("site");
			Long siteId = null;
			if(siteObj != null){
				siteId = siteObj.optLong("id");
			}
			// A site id of -1 means no site, and that is checked with the permission rule for
			// resources not in any site.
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
			// optLong returns 0 when "id" is absent, so this null test fires only when
			// "product_type" itself is missing.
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
	
	/**
	 * Adds the replenishment states link to an existing list response for users holding the
	 * SDAdmin role; the data must already be a JSONObject array, the list form of getLinks.
	 */
	public void getLinksForReplenishments(APIResult linksObj, APIRequest req) throws Exception {
		JSONObject[] linksArr = (JSONObject[]) linksObj.er.getData();
		if (ServiceDeskUtil.getInstance().isUserContainsRole( "SDAdmin", req.userId)) {
			JSONObject repStateObj = new JSONObject();
			repStateObj.put("method", "get");
			repStateObj.put("name", "asset_state_for_replenishment");
			repStateObj.put("href", "/asset_replenishment_states");
			JSONObject[] linksArray = new JSONObject[linksArr.length+1];
			for (int ind = 0; ind < linksArr.length; ind++) {
				linksArray[ind] = linksArr[ind];	
			}
			linksArray[linksArr.length] = repStateObj;
			linksObj.er.setData(linksArray);
		}
	
	}
	
	/**
	 * Wraps the left navigation data in an APIResult; errors are recorded as failure messages and
	 * rethrown.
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
	
	/**
	 * Same flow as getLinks but returns the filtered array itself, and for a single resource with
	 * the tools integration active it appends a localized tools link.
	 */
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
				entityId  = CMDBUtil.getInstance().getResourceID(entityId);
			}
			// The permission check uses the resource id, mapped from the CI id for workstation
			// CIs.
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
				if(!apiRequest.convenienceOperationName.equalsIgnoreCase("remote_control_links")) {
					add =  modifyActionByConditions(apiRequest,actions.getJSONObject(i), isServer, isWorkstation, isDisposedORExpired, isAgentInstalled, componentId);
				}		
				if(add){
					links.put(actions.getJSONObject(i));
				}
			}
			
			// The tools link is added only outside remote control requests and only when the
			// resource allows tools.
			boolean isDCIntegratedMode = IntegrationUtil.getInstance().isMEAppIntegrated("UEM Products");
			if(isDCIntegratedMode && 
					!apiRequest.convenienceOperationName.equalsIgnoreCase("remote_control_links") && 
					AssetUtil.getInstance().isToolsAllowedForResource(entityId))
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
		// Returns isServer, isWorkstation, isAgentInstalled, isDisposedORExpired and componentId
		// for a resource. A SystemInfo row marks a workstation and supplies the server flag and
		// agent id; a state shown as Expired or Disposed sets the disposal flag.
		JSONObject workstationDetails = new JSONObject();
		SelectQueryImpl sql = new SelectQueryImpl( Table.getTable( "Resources" ) );
		sql.addJoin(new Join("Resources", "SystemInfo", new String[] {"RESOURCEID" }, new String[] {"WORKSTATIONID" }, Join.LEFT_JOIN));
		sql.addJoin(new Join("Resources", "ResourceState", new String[] {"RESOURCESTATEID" }, new String[] {"RESOURCESTATEID" }, Join.LEFT_JOIN));
		sql.addSelectColumn(Column.getColumn("Resources", "RESOURCEID"));
		sql.addSelectColumn(Column.getColumn("Resources", "COMPONENTID"));
		sql.addSelectColumn(Column.getColumn("SystemInfo", "*"));
		sql.addSelectColumn(Column.getColumn("ResourceState", "RESOURCESTATEID"));
		sql.addSelectColumn(Column.getColumn("ResourceState", "DISPLAYSTATE"));
		sql.setCriteria(new Criteria(Column.getColumn("Resources", "RESOURCEID"), resourceId, QueryConstants.EQUAL));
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
			if(workStationInfoDO.containsTable("SystemInfo")) {
				isWorkstation = true;
				Row workstationRow = workStationInfoDO.getFirstRow("SystemInfo");
				isServer = workstationRow.getBoolean("ISSERVER");
				String agentId = (String) workstationRow.get("AGENTID");
				// An agent counts as installed only when AGENTID is present and not blank.
				if((null != agentId) && (!"".equals(agentId.trim())) ) {
					isAgent = true;
				}
			}
			isDisposedORExpired =  false;
			if(workStationInfoDO.containsTable("ResourceState")) {
				Row resourceStateRow = workStationInfoDO.getFirstRow("ResourceState");
				String state = resourceStateRow.getString("DISPLAYSTATE");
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
	
	
	/**
	 * Wraps already filtered links: a single resource gives {id, links}, and a list gives an array
	 * of the link objects; on failure the response carries an empty links list and a failure
	 * message.
	 */
	public APIResult getLinksResponse(APIRequest apiRequest,JSONArray links) 
	{ 
		EntityOrRelationshipResponse er= new EntityOrRelationshipResponse("_links");
		
		EntityMessages messages = null;
		try 
		{ 
			messages = new EntityMessages();
			JSONObject result = new JSONObject();
			APIResult apiResult = new APIResult(er);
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
					modifiedLinks[i] = links.getJSONObject(i);  			
				}
				apiResult.er.setData(modifiedLinks);
			}
		}
		catch(Exception apiex) 
		{
			messages.addFailure(apiex);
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
	
	/**
	 * Adds the links already in result to the new links list, after the new ones, and writes the
	 * merged list back into result; the single and list forms read the _links data in their own
	 * shapes.
	 */
	public APIResult getMergedLinksResponse(Long entityId,APIResult  result, JSONArray links)
	{
		if(entityId != null) 
		{
			JSONObject data=(JSONObject)result.getResultJSON(EntityOperation.GET).opt("_links");
			JSONArray operations= data.getJSONArray("links"); 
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
			JSONObject[] modifiedLinks = new JSONObject[links.length()];
			for(int i = 0; i< links.length();i++)
			{
				modifiedLinks[i] = links.getJSONObject(i);  			
			}
			result.er.setData(modifiedLinks);	
		}
		return result;
	}
	
	/**
	 * Builds the left navigation tree: each visible product type gets a display name, id, href
	 * and, for built-in types, children and order, and is grouped as IT asset, non-IT asset or
	 * component. Other sections come from LEFT_NAV_OTHER_CATEEGORIES and are filtered by edition,
	 * remote mode and roles.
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
	        Row internalComponentTypeRow = producDOB.getRow("InternalComponentType",new Criteria(new Column("InternalComponentType", "COMPONENTTYPEID"),typeid, QueryConstants.EQUAL));
	        Row resourceType = producDOB.getRow("ResourceType",new Criteria(new Column("ResourceType", "RESOURCETYPEID"),row.get("RESOURCETYPEID"), QueryConstants.EQUAL));
	        Row resourceCategory = producDOB.getRow("ResourceCategory",new Criteria(new Column("ResourceCategory", "RESOURCECATEGORYID"),row.get("RESOURCECATEGORYID"), QueryConstants.EQUAL));
	        
	        JSONObject componentObject = new JSONObject();
	        componentObject.put("display_name", name);
	        componentObject.put("id", typeid);
	       
	        // Built-in types are matched through InternalComponentType, so a renamed type keeps
	        // its children and order; each child href gets "&TypeID=" and the type id appended.
	        if(internalComponentTypeRow != null) {
	        	String internalTypeName = internalComponentTypeRow.getString("COMPONENTTYPENAME");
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
	        	// Workstation and Server types link to the workstation module with is_server set;
	        	// every other type links to the assets module with its type id.
	        	if(internalTypeName.equals("Workstation") || internalTypeName.equals("Server")) {
	        		String href = "/Assets.do?module=workstations&TypeID="+typeid+"&is_server=";
	        		href += internalTypeName.equals("Server") ? "true" : "false";
	        		componentObject.put("href", href);
	        	}
	        }
	        if(!componentObject.has("href")) {
	        	componentObject.put("href", "/Assets.do?module=assets&TypeID="+typeid);
	        }
	        // A type lands in at most one group; an Asset type whose category is neither IT nor
	        // Non-IT, or any other resource type, is left out.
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
				continue;
			}
			// Whole sections are skipped when remote mode excludes the key, or when asset
			// replenishment is not available to the license, the account manager role or the
			// feature setting.
			if((AssetUtil.isRemote && isKeyExcluded(key, null)) || (key.equals("asset_replenishment") && ServiceDeskUtil.isMSPLicense() && ServiceDeskUtil.getInstance().isUserContainsRole("SDAccountManager")) || (key.equals("asset_replenishment") && ServiceDeskUtil.isMSPOrSCP() && !FeatureConfigurator.IS_ASSET_REPLENISHMENT_ENABLED)) {
				continue;
			}
			// The section is copied through its JSON text, so changes to display names and
			// children below leave the shared constant unchanged.
			JSONArray value = new JSONArray(others.optJSONArray(key).toString());
			JSONArray personalizeValue = new JSONArray();
			
			//Skip entries that do not apply to the current edition or are excluded
			for(int i=0;i<value.length();i++)
			{							
				JSONObject obj = (JSONObject) value.opt(i);
				// Asset loan entries are always skipped here, because the block below rebuilds
				// that section with its own filtering of children.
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
				obj.put("display_name", bnd.getString((String) obj.get("display_name")));
				personalizeValue.put(obj);
			}
			// Loan entries are kept with only their allowed children; when an entry loses all its
			// children, the section becomes the children list of the first kept entry.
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
				if(isBookingDisabled) {
					personalizeValue = personalizeValue.optJSONObject(0).optJSONArray("children");
				}
				data.put(key, personalizeValue);
			}
			// The groups section gets the actual asset groups appended after its static entries.
			if(key.equalsIgnoreCase("groups")){
				personalizeValue = leftNavGroups(personalizeValue);
			}
			data.put(key, personalizeValue);
		}
		return data;	
	}
	/**
	 * Appends every asset group as a navigation entry, fetching 100 groups a page from start index
	 * 1, 101 and so on until the list API reports no more rows.
	 */
	private JSONArray leftNavGroups(JSONArray groups) throws Exception {
		new com.adventnet.servicedesk.utils.SDResourceBundle (ServiceDeskUtil.getInstance().getUserId());
		ServiceDeskUtil.getInstance().getUserId();
		APIRequest apiRequest = null;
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

    /**
     * Updates the stored cost summary when the asset's costs were calculated before, and adds a
     * new summary row otherwise; the rows are merged into dobj for the caller to save, and a null
     * id does nothing.
     */
    public void updateAssetCosts(DataObject dobj, Long assetID, Boolean isResourceUpdate) throws Exception{

		if(assetID!=null){
			if(AssetCostUtil.getInstance().isCostCalculated(assetID)){
				updateCostsOfAsset(dobj, assetID,isResourceUpdate);
			}else{
				addCostsOfAsset(dobj, assetID);
			}
		}
	}

    /**
     * With isResourceUpdate it rewrites purchase, operational, current and total costs; otherwise
     * it refreshes only the current cost. A full update of a non-Asset resource, such as a
     * component, then updates its parent's summary too.
     */
    private void updateCostsOfAsset(DataObject dobj, Long assetID, Boolean isResourceUpdate) throws Exception {
		if (assetID != null) {
            SelectQuery query = new SelectQueryImpl(new Table("ResourceToCost"));
            query.addSelectColumn(Column.getColumn("ResourceToCost", "*"));
            Criteria resCriteria = new Criteria(Column.getColumn("ResourceToCost", "RESOURCEID"), assetID, QueryConstants.EQUAL);
            query.setCriteria(resCriteria);
            DataObject costObj = com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().get(query);
            // The ResourceToCost row must exist here, which the isCostCalculated check in the
            // caller is there to guarantee.
            Row costRow = costObj.getFirstRow("ResourceToCost");

            if (isResourceUpdate) {
                HashMap<String, Double> costs = getAssetCosts(assetID);
                Double costPrice = costs.get("PurchaseCost");
                Double operationalCost = costs.get("OperationalCost");
                Double depcreciatedCost = costs.get("CurrentCost");
                Double totalCost = costs.get("TotalCost");
                costRow.set("PURCHASECOST", costPrice);
                costRow.set("OPERATIONALCOST", operationalCost);
                costRow.set("CURRENTCOST", depcreciatedCost);
                costRow.set("TOTALCOST", totalCost);
            } else {
                Double depcreciatedCost = AssetCostUtil.getInstance().getCurrentCost(assetID);
                costRow.set("CURRENTCOST", depcreciatedCost);
            }
            costObj.updateRow(costRow);
            dobj.merge(costObj);

            //Setting parent resource total cost and depreciated value.
            Boolean isAsset =  AssetUtil.getInstance().isAsset(assetID);
            if(!isAsset && isResourceUpdate){
                Long parentID = AssetUtil.getInstance().getParentResourceID(assetID);
				if(parentID!=null){
					updateAssetCosts(dobj, parentID, true);
				}
            }
        }
    }





    /**
     * Decides whether a navigation key, or one entry of it, is hidden for the current user,
     * edition and remote mode; the rules for each key are checked in order and the first match
     * hides it.
     */
    private boolean isKeyExcluded(String key, JSONObject obj) throws Exception {

        if (!AssetUtil.isRemote && key.equals("barcode")) {
            if (!(ServiceDeskUtil.getInstance().isUserContainsRole("CreateInventoryWS") || ServiceDeskUtil.getInstance().isUserContainsRole("ModifyInventoryWS"))) {
                return true;
            }
        }

        if (!AssetUtil.isRemote && key.equals("groups")) {
            // For groups outside remote mode, obj must not be null, since its display name is read
            // for the manage and new group entries.
            if ((ServiceDeskUtil.isMSPLicense() && ServiceDeskUtil.getInstance().isUserContainsRole("SDAccountManager")) || (obj.optString("display_name").equals("sdp.inventory.breadcrumb.managegroups") && !ServiceDeskUtil.getInstance().isUserContainsRole("ViewInventoryWS")) || (obj.optString("display_name").equals("sdp.inventory.breadcrumb.newgroups") && !ServiceDeskUtil.getInstance().isUserContainsRole("CreateInventoryWS"))) {
                return true;
            }
        }

        if (AssetUtil.isRemote) {
            if (key.equals("groups") || key.equals("asset_loan") || key.equals("barcode") || key.equals("asset_replenishment")) {
                return true;
            }
        }

        // NOTE: assetbuild changes
        if ((key.equals("software") && ServiceDeskUtil.getInstance().isAssetBuild()) && obj != null && (obj.optString("display_name").equals("sdp.inventory.breadcrumb.software")) || (key.equals("virtual_hosts_VMs") || key.equals("software")) && !MDHSettings.getInstance().isITHelpdesk() && !ServiceDeskUtil.getInstance().isAssetBuild()) {
            return true;
        }
        if (AssetUtil.isRemote && key.equals("software") && obj != null) {
            if (obj.optString("display_name").equals("sdp.inventory.lhsViews.sl") || obj.optString("display_name").equals("sdp.inventory.lhsViews.sl") || obj.optString("display_name").equals("sdp.software.license.agreement.linkname") || obj.optString("display_name").equals("ae.admin.o365")) {
                return true;
            }
        }

        if((key.equals("asset_loan") && !ServiceDeskUtil.getInstance().isUserContainsRole("ViewInventoryWS")))
            return true;

        // Booking settings need a non-asset build and the BookingAdmin role, and the booking
        // registry needs a non-asset build and either booking role.
        if((key.equals("booking.settings") && !(!ServiceDeskUtil.getInstance().isAssetBuild() && ServiceDeskUtil.getInstance().isUserContainsRole("BookingAdmin"))))
            return true;

        if((key.equals("booking.registry") && !(!ServiceDeskUtil.getInstance().isAssetBuild() && (ServiceDeskUtil.getInstance().isUserContainsRole("BookingTechnician") || ServiceDeskUtil.getInstance().isUserContainsRole("BookingAdmin")))))
            return true;

        return false;
    }

    /**
     * Joins the key's values with commas, skipping empty values and "-"; for values "a", "-" and
     * "b" the result is "a,b", and a trailing comma left when the last entries are skipped is
     * removed.
     */
    public String getConcatenatedString(JSONArray inputData, String key) {
        String data = "";
        for (int i = 0; i < inputData.length(); i++) {
            JSONObject object = inputData.getJSONObject(i);
            if (object.optString(key) != null && !object.optString(key).equals("") && !object.optString(key).equals("-")) {
                data = data + object.getString(key);
                data = data + (i != inputData.length() - 1 ? "," : "");
            }
        }
        // drop the separator left behind when the trailing entries were skipped
        if (!data.equals("") && data.charAt(data.length() - 1) == ',') {
            data = data.substring(0, data.length() - 1);
        }
        return data;
    }

    /**
     * Keeps only the requested top-level fields and "id" on the bean, for example a request for
     * "user.name" keeps "user"; keys are read from a clone, so removing from the original does not
     * disturb the loop.
     */
    public void removeExtraFields(EntityBeanObject entityJSON, List<String> list) throws CloneNotSupportedException {
        if (list != null) {
            ArrayList<String> requiredFields = getTrimmedList(list);
            if (requiredFields != null && !requiredFields.isEmpty()) {
                EntityBeanObject eob = entityJSON.clone();
                Iterator itr = eob.keys();
                while (itr.hasNext()) {
                    String key = (String) itr.next();
                    if (!requiredFields.contains(key) && !key.equalsIgnoreCase("id")) { // id field is always kept
                        entityJSON.remove(key);
                    }
                }
            }
        }
    }

    /**
     * Cuts each field name at its first dot, so "site.region.name" becomes "site"; names without a
     * dot are kept as they are.
     */
    private ArrayList<String> getTrimmedList(List<String> list) {
        ArrayList<String> requiredFields = new ArrayList<String>();
        for (Iterator iterator = list.iterator(); iterator.hasNext(); ) {
            String key = (String) iterator.next();
            if (key.contains(".")) {
                key = key.substring(0, key.indexOf('.'));
            }
            requiredFields.add(key);
        }
        return requiredFields;
    }

    /**
     * True only when the resource's product type has resource type Asset and category IT;
     * components and non-IT assets return false.
     */
    public static boolean isITResource(Long assetID) throws Exception {

        SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("ComponentType"));
        Join join = new Join("ComponentType", "ComponentDefinition", new String[]{"COMPONENTTYPEID"}, new String[]{"COMPONENTTYPEID"}, 2);
        sqImpl.addJoin(join);

        Join join_resource = new Join("ComponentDefinition", "Resources", new String[]{"COMPONENTID"}, new String[]{"COMPONENTID"}, 2);
        sqImpl.addJoin(join_resource);

        Join join_ResourceType = new Join("ComponentType", "ResourceType", new String[]{"RESOURCETYPEID"}, new String[]{"RESOURCETYPEID"}, 2);

        sqImpl.addJoin(join_ResourceType);


        Join join_ResourceCategory = new Join("ComponentType", "ResourceCategory", new String[]{"RESOURCECATEGORYID"}, new String[]{"RESOURCECATEGORYID"}, 2);
        sqImpl.addJoin(join_ResourceCategory);

        Criteria criteria = new Criteria(Column.getColumn("ResourceType", "TYPE"), "Asset", 0);

        criteria = criteria.and(new Criteria(Column.getColumn("ResourceCategory", "CATEGORY"), "IT", 0));
        criteria = criteria.and(new Criteria(Column.getColumn("Resources", "RESOURCEID"), assetID, 0));

        sqImpl.setCriteria(criteria);
        sqImpl.addSelectColumn(Column.getColumn("ComponentType", "*"));

        DataObject componentDO = com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().get(sqImpl);

        if (componentDO.containsTable("ComponentType")) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns a cached two-way map between state names and ids, with In Store first; on a miss it
     * builds the map, moves In Store to the front of a LinkedHashMap, and caches it under the
     * ResourceState table.
     */
    private static HashMap<Object, Object> getResourceStates() throws Exception {
        HashMap<Object, Object> hmap = (HashMap<Object, Object>) CacheUtil.getFromCache("RESOURCESTATE_LIST");
        if (hmap == null) {
            hmap = constructIDVsNameMap("ResourceState", 2, 1, true, null, true);
            // Removing by name returns In Store's id, which then removes the id-to-name entry, so
            // both are put back at the front of the new map.
            Object inStoreKey = hmap.remove("In Store");
            hmap.remove(inStoreKey);
            HashMap map = new LinkedHashMap();
            map.put("In Store", inStoreKey);
            map.put(inStoreKey, "In Store");
            map.putAll(hmap);
            hmap = map;
            ArrayList<String> tableNames = new ArrayList();
            tableNames.add("ResourceState");
            CacheUtil.addToCache("RESOURCESTATE_LIST", hmap, tableNames);
        }
        return hmap;
    }

    /**
     * Returns the id for a state name from the cached map, or null when no state has that exact
     * name.
     */
    public static Long getAssetStateId(String assetState) throws Exception {
        HashMap hmap = getResourceStates();
        return (Long) hmap.get(assetState);
    }

    /**
     * Maps each row's id to its name, read by column index, and, when viceVersa is set, the name,
     * lowercased unless caseSensitive, back to the id. Rows with a null name are skipped, and a
     * name shared by two rows keeps the last id read.
     */
    public static HashMap<Object, Object> constructIDVsNameMap(final String tableName, final int nameColumn, final int idColumn, final boolean viceVersa, final Criteria c, final boolean caseSensitive) throws Exception {
        final HashMap<Object, Object> hmap = new HashMap<Object, Object>();
        final DataObject dObject = com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().get(tableName, c);
        if (!dObject.isEmpty()) {
            final Iterator<Row> it = dObject.getRows(tableName);
            while (it.hasNext()) {
                final Row row = it.next();
                final String cName = (String) row.get(nameColumn);
                final Long cId = (Long) row.get(idColumn);
                if (cName != null) {
                    hmap.put(cId, cName);
                    if (viceVersa) {
                        hmap.put((caseSensitive ? cName : cName.toLowerCase()), cId);
                    }
                }
            }
        }
        return hmap;
    }

    /**
     * For product entities it saves the depreciation settings on each product and recalculates
     * every resource that uses the global setting. Software and consumable products get a failure
     * message, and every id gets its own message entry.
     */
    public APIResult configureDepreciation(Long[] ids, JSONObject inputData, String entityType) throws Exception {
        EntityMessages em =null;
        com.adventnet.servicedesk.utils.SDResourceBundle bnd = new com.adventnet.servicedesk.utils.SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
        EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("configure_depreciation", true);
        Long globalResourceId = null;
        if ("product".equalsIgnoreCase(entityType)) {
            for(int id=0; id< ids.length; id++){
                em = new EntityMessages();
                TreeMap<String, String> tm = new TreeMap();
                if (!new DepreciationUtil().isSwOrConsumableType(ids[id])) {
                    tm = getFormDepreciationInfoAsTreeMap(inputData);
                    new DepreciationUtil().saveProductDepreciationInfo(ids[id], tm);
                    DataObject resDO = new DepreciationUtil().getDepreciationResourceIdForGlobal(ids[id]);
                    if (resDO.containsTable("Resources")) {
                        for (Iterator iterator = resDO.getRows("Resources"); iterator.hasNext(); ) {
                            Row ele = (Row) iterator.next();
                            globalResourceId = (Long) ele.get("RESOURCEID");
                            // insert depreciation entry in Resources table as global
                            new DepreciationUtil().addConfigureDepreciationEntryInResources(globalResourceId, true);
                            new DepreciationUtil().depreciationCalculation(globalResourceId, tm);
                        }
                    }
                    em.setEntityID(ids[id]);
                } else {
                    em.setEntityID(ids[id]);
                    em.addFailure(new SDPAPIException(bnd.getString("product.depreciation.errormessage"), 4001, "id"));
                }
                er.addMessages(em);
            }
        }
        return new APIResult(er);
    }
    // get depreciation form info
    public TreeMap<String, String> getFormDepreciationInfoAsTreeMap(JSONObject configData) throws Exception {
        // Turns the API body into the settings map that depreciationCalculation reads.
        // depreciation_type with a valid id is required. Straight Line may use
        // depreciation_percent instead of useful_life, and Declining Balance may use
        // decline_percent; every other case needs useful_life, otherwise SDPAPIException 4001 is
        // thrown.
        TreeMap<String, String> tm = new TreeMap();
        DepreciationUtil depreciationUtil = new DepreciationUtil();
        String depreciationTypeId = null;
        String salvageValue = null;
        String declinePercent = null;
        String depreciationPercent = null;
        String usefulLife = null;
        String depreciationType = null;
        JSONObject jsonObject;
        Long depTypeId;
        if(configData.has("depreciation_type")) {
            jsonObject = configData.getJSONObject("depreciation_type");
            depTypeId = jsonObject.getLong("id");
            depreciationType = depreciationUtil.getDepreciationType(depTypeId);
            if(depreciationType !=null) {
                depreciationTypeId = depTypeId + "";
                tm.put("DepreciationTypeId", depreciationTypeId);
                tm.put("DepreciationType", depreciationType);
            }else {
                throw new SDPAPIException("Depreciation type id is invalid", 4001, "depreciation_type");
            }
        } else {
            throw new SDPAPIException("Please provide depreciation type id", 4001, "depreciation_type");
        }
        if(configData.has("salvage_value")) {
            // Numbers are stored as text, so 200 becomes "200.0" and is parsed back as a double in
            // the calculation.
            salvageValue = configData.getDouble("salvage_value") + "";
        }
        if(configData.has("decline_percent")) {
            declinePercent = configData.getDouble("decline_percent") + "";
        }
        if(configData.has("depreciation_percent")) {
            depreciationPercent = configData.getDouble("depreciation_percent") + "";
        }
        if(configData.has("useful_life")) {
            usefulLife = configData.getLong("useful_life") + "";
        }
        if (salvageValue != null && !salvageValue.equals("")) {
            tm.put("SalvageValue", salvageValue);
        }
        if (depreciationType.trim().equalsIgnoreCase("Straight Line")) {
            // A percent is used only when no useful life is given; when both are present the
            // useful life wins and the percent is dropped.
            if(depreciationPercent !=null && usefulLife == null){
                usefulLife = null;
                declinePercent = null;
                tm.put("DepreciationPercent", depreciationPercent);
                return tm;
            } else if(usefulLife ==null){
                throw new SDPAPIException("Please provide either of depreciation percent or useful life", 4001);
            }
        } else if (depreciationType.trim().equalsIgnoreCase("Declining Balance")) {
            if(declinePercent !=null && usefulLife ==null){
                depreciationPercent = null;
                usefulLife = null;
                tm.put("DeclinePercent", declinePercent);
                return tm;
            } else if(usefulLife ==null){
                throw new SDPAPIException("Please provide either of decline percent or useful life", 4001);
            }
        }

        if (usefulLife != null) {
            depreciationPercent = null;
            declinePercent = null;
            tm.put("UsefulLife", usefulLife);
            return tm;
        } else {
            throw new SDPAPIException("Please provide useful life value", 4001);
        }
    }
    /**
     * Returns the product type name for the id; an unknown id fails when the first row is read
     * from the empty result.
     */
    public static String getProductType(Long productTypeId) throws Exception {
        String productType = null;
        DataObject componentTypeDO = com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().get("ComponentType", new Criteria(Column.getColumn("ComponentType", "COMPONENTTYPEID"), productTypeId, QueryConstants.EQUAL));
        Row r = componentTypeDO.getFirstRow("ComponentType");
        productType = (String) r.get("COMPONENTTYPENAME");
        return productType;
    }
    // get associated products and asset count for component type(product)
    public APIResult getAssociatedProductsAssetCount(APIRequest apiRequest) throws Exception{
        // Returns {"products": n, "assets": m} for a product type, m being the "ci" count from the
        // mapped CI type's popup data.
        EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("get_dependencies_count", false );
        CMDBUtil.getInstance();
        Long ciTypeId = CMDBUtil.getCITypeIdForComponentTypeID(apiRequest.entityId);
        JSONObject popupJSON = CMDBUtil.getInstance().getCITypePopUpJSON(ciTypeId);
        int assetCount = popupJSON.getInt("ci");
        Map<String, String> productsMap = AssetUtil.getInstance().getProductsMap(apiRequest.entityId);

        JSONObject jsonObj = new JSONObject();
        jsonObj.put("products", productsMap.size());
        jsonObj.put("assets", assetCount);
        er.setData(jsonObj);

        return new APIResult(er);
    }

    /**
     * Copies the array into a list and returns null, not an empty list, when the array is empty.
     */
    public static ArrayList convertJSONArrayToList(JSONArray jArray) {
        ArrayList toReturn = null;
        if (jArray.length() > 0) {
            toReturn = new ArrayList();
            for (int i = 0; i < jArray.length(); i++) {
                toReturn.add(jArray.get(i));
            }
        }
        return toReturn;
    }

    /**
     * Applies a product type change to many resources and saves it at once: it creates, updates or
     * deletes SystemInfo and MobileDevices rows and drops network rows when the new type is no
     * longer IT. resourceList maps resource ids to names for new SystemInfo rows.
     */
    public static void updateComponentTypeIdChanges(Object[] resourceIds, HashMap resourceList, String newComponentType, String oldComponentType, String productName) throws Exception {
        if (!newComponentType.equals(oldComponentType)) {

            // Between Workstation and Server only MODEL and ISSERVER are updated on existing rows;
            // from any other type a new SystemInfo row is created for each resource.
            if (newComponentType.equals(AssetUtil.getInstance().getEditedProductType("Workstation")) || newComponentType.equals(AssetUtil.getInstance().getEditedProductType("Server"))) {
                if (!oldComponentType.equals(AssetUtil.getInstance().getEditedProductType("Workstation")) && !oldComponentType.equals(AssetUtil.getInstance().getEditedProductType("Server"))) {

                    DataObject assetDO = ResourcesUtil.getInstance().constructDataObject();

                    for (Object resourceId : resourceIds) {
                        Row wsRow = new Row("SystemInfo");
                        wsRow.set("WORKSTATIONID", (Long) resourceId);
                        wsRow.set("WORKSTATIONNAME", resourceList.get(resourceId));
                        wsRow.set("MODEL", productName);
                        wsRow.set("ISSERVER", !newComponentType.equals(AssetUtil.getInstance().getEditedProductType("Workstation")));

                        assetDO.addRow(wsRow);
                    }
                    ResourcesUtil.getInstance().add(assetDO);
                } else {
                    SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("SystemInfo"));
                    Criteria criteria = new Criteria(Column.getColumn("SystemInfo", "WORKSTATIONID"), resourceIds, QueryConstants.IN);
                    sq.setCriteria(criteria);
                    sq.addSelectColumn(Column.getColumn("SystemInfo", "*"));
                    DataObject assetDO = com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().get(sq);

                    if (assetDO.containsTable("SystemInfo")) {

                        assetDO.set("SystemInfo", "MODEL", productName);
                        assetDO.set("SystemInfo", "ISSERVER", !newComponentType.equals(AssetUtil.getInstance().getEditedProductType("Workstation")));

                        ResourcesUtil.getInstance().update(assetDO);
                    }
                }
            } else if (oldComponentType.equals(AssetUtil.getInstance().getEditedProductType("Workstation")) || oldComponentType.equals(AssetUtil.getInstance().getEditedProductType("Server"))) {

                Criteria c = new Criteria(Column.getColumn("SystemInfo", "WORKSTATIONID"), resourceIds, QueryConstants.IN);
                ResourcesUtil.getInstance().delete(c);
            }

            // A move within Smart Phone and Tablet keeps the existing rows and creates none.
            if (newComponentType.equals(AssetUtil.getInstance().getEditedProductType("Smart Phone")) || newComponentType.equals(AssetUtil.getInstance().getEditedProductType("Tablet"))) {
                if (!oldComponentType.equals(AssetUtil.getInstance().getEditedProductType("Smart Phone")) && !oldComponentType.equals(AssetUtil.getInstance().getEditedProductType("Tablet"))) {
                    DataObject assetDO = ResourcesUtil.getInstance().constructDataObject();

                    for (Object resourceId : resourceIds) {
                        Row mobileRow = new Row("MobileDevices");
                        mobileRow.set("RESOURCEID", (Long) resourceId);
                        assetDO.addRow(mobileRow);
                    }
                    ResourcesUtil.getInstance().add(assetDO);
                }
            } else if (oldComponentType.equals(AssetUtil.getInstance().getEditedProductType("Smart Phone")) || oldComponentType.equals(AssetUtil.getInstance().getEditedProductType("Tablet"))) {
                Criteria mobileCriteria = new Criteria(Column.getColumn("MobileDevices", "RESOURCEID"), resourceIds, QueryConstants.IN);
                ResourcesUtil.getInstance().delete(mobileCriteria);
            }

            if (!AssetUtil.getInstance().isITAssetComponentType(newComponentType) && AssetUtil.getInstance().isITAssetComponentType(oldComponentType)) {

                Criteria c = new Criteria(Column.getColumn("NetworkInfo", "WORKSTATIONID"), resourceIds, QueryConstants.IN);
                ResourcesUtil.getInstance().delete(c);
            }
        }
    }

    /**
     * Tests the name with a LIKE match using the Boolean.FALSE argument; no wildcards are added,
     * so the name has to match as a whole pattern.
     */
    public boolean isAssetExist(String assetName) throws Exception {
        DataObject assetDO = com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().get("Resources", new Criteria(Column.getColumn("Resources", "RESOURCENAME"), assetName, QueryConstants.LIKE, Boolean.FALSE));
        if (assetDO.containsTable("Resources")) {
            return true;
        } else {
            return false;
        }
    }

	/**
	 * Builds a new ResourceToCost summary from getAssetCosts and merges it into dobj; the caller
	 * saves it.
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
	 * Moves a resource to a new site: with isUpdateResLocOnly it updates or creates the
	 * ResourceLocation row, or clears the site and region when siteId is null. It then moves
	 * workstation software, records CI history when asked, and repeats for every child with
	 * location update and history both on.
	 */
	public void handleSiteChange(DataObject dobj,Long resourceId,Long siteId,Long previousSite, boolean isUpdateResLocOnly, boolean isCiHistoryForParentNeeded) throws Exception {
		Long regionId=null;
		if (siteId != null) {
			regionId = CommonAssetUtil.getInstance().getRegionID(siteId);
		}
		if (isUpdateResLocOnly) {
		if (siteId!=null) {
					SelectQuery sql = new SelectQueryImpl(Table.getTable("ResourceLocation"));
					if(ServiceDeskUtil.isMSPLicense())
					{
						// Under an MSP license the account mapping rows are fetched with the
						// location and merged into dobj alongside it.
						sql.addJoin(new Join("ResourceLocation", "ResourceAccountMapping", new String[]{"RESOURCEID"}, new String[]{"RESOURCEID"}, Join.INNER_JOIN));
						sql.addSelectColumn(Column.getColumn("ResourceAccountMapping","*"));
					}
					sql.addSelectColumn(Column.getColumn("ResourceLocation","*"));
					Criteria cri= new Criteria(Column.getColumn("ResourceLocation","RESOURCEID"), resourceId,QueryConstants.EQUAL);
					sql.setCriteria(cri);
					DataObject resLocationDo = com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().get(sql);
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
							// A location row created here gets "-" as its LOCATION text.
							row.set("LOCATION", "-");
							resLoc.addRow(row);
							dobj.merge(resLoc);
						}
					} else {
						Criteria cr= new Criteria(Column.getColumn("ResourceLocation","RESOURCEID"), resourceId,QueryConstants.EQUAL);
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
		if(AssetUtil.getInstance().isWorkstation(resourceId)){
			CMDBUtil.getInstance().updateSiteForSoftware(siteId,resourceId);
		}
		if (isCiHistoryForParentNeeded) {
			Long ciId = CMDBUtil.getInstance().getConfigurationItemID(resourceId);
			ArrayList array = new ArrayList();
			array.add(siteId);
			array.add(previousSite);
			// The CI history gets the new and previous site ids, in that order, as the changed
			// SDOrganization value.
			CMDBUtil.getInstance().handleAddDeleteCIhistory(null, null, ciId, "SDOrganization", 2, null, array, null);
		}
		List associatedResources = AssetUtil.getInstance().getImmediateAssociatedResources(resourceId,previousSite);
		for (int i = 0; i < associatedResources.size(); i++) {
			Long rId = (Long) associatedResources.get(i);
			handleSiteChange(dobj, rId, siteId, previousSite, true, true);
		}
	}

	/**
	 * Adds up the key's values over all entries, parsing each as a long; entries without the key
	 * are skipped, and a non-numeric value throws NumberFormatException.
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
	 * Turns repeated processor names into one entry with a count, for example ["X", "X", "Y"]
	 * becomes ["X (2)", "Y"]; the order follows the HashSet, and a list without repeats comes back
	 * unchanged in set order.
	 */
	public ArrayList<String> getUniqueProcessorList(ArrayList<String> processorList) {
		Set<String> uniqueProcessorSet = new HashSet<>(processorList);
		int defaultCount = 1;
		ArrayList<String> uniqueProcessorList = new ArrayList<>();
		if (processorList.size() != uniqueProcessorSet.size()) {
			HashMap<String,Integer> duplicateProcessors = new HashMap<>();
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
				if (count != 1) {
					uniqueProcessorList.add(processorName + " (" + count + ")");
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
	 * Reads the error code of the last audit failure and returns its error string or its message,
	 * depending on the flag; it returns null when the last audit has no failure row.
	 */
	public String getErrorMessage(Long assetId,Boolean isErrorString) throws Exception {
		DataObject lastAuditData = AuditUtil.getInstance().getLastAuditHistory(assetId);
		if(lastAuditData!=null && !lastAuditData.isEmpty() && lastAuditData.containsTable("AuditFailureInfo")){
			Row errorRow = lastAuditData.getRow("AuditFailureInfo");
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
	/**
	 * Returns TYPENAME for a discovery type id; an unknown id fails when the first row is read.
	 */
	public  String getDiscoveryTypeName(Long id) throws Exception {
		DataObject discoveryObject = com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().get("DiscoveryTypeConstants"
				,new Criteria(Column.getColumn("DiscoveryTypeConstants","TYPEID"),id,QueryConstants.EQUAL));
		Row typeRow = discoveryObject.getFirstRow("DiscoveryTypeConstants");
		String name = typeRow.getString("TYPENAME");
		return name;
	}

	/**
	 * Lists the detail-page tabs for a resource, in this order: details or CI info, mobile
	 * applications, relationships, the workstation tabs, history, associations, contracts and
	 * financials. Each tab depends on the entity, the CMDB and contract modules, remote mode,
	 * roles and the resource's kind.
	 */
	public JSONArray getHeaderTabs(APIRequest apiRequest)throws Exception {
		JSONArray tabsArray = new JSONArray();
		JSONObject field = null;
		Long entityId = apiRequest.entityId;
		String entityName = apiRequest.entity.getName();
		if (entityId != null && ((apiRequest.entity.getName().equals("assetci"))
				|| (apiRequest.entity.getName().equals("workstationci")))) {
			entityId = CMDBUtil.getInstance().getResourceID(apiRequest.entityId);
		}
    	com.adventnet.servicedesk.utils.SDResourceBundle bnd=new com.adventnet.servicedesk.utils.SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
		// CI entities show the CI info tab only when CMDB is enabled and allowed for the user;
		// other entities always show resource details.
		if (entityName.equals("assetci") || entityName.equals("workstationci")) {
			if(ServiceDeskUtil.getInstance().isModuleEnabled("CMDBModule")&&ServiceDeskUtil.getInstance().isUserContainsRole("EnableCMDB")) {
			  field = new JSONObject().put("name", "ciinfo").put("display_name", bnd.getString("ae.cmdb.inventory.ciInfo"));
		}
		}else {
		      field = new JSONObject().put("name", "ciinfo").put("display_name", bnd.getString("sdp.inventory.ws.detail.resdetails"));			
		} 
		if (field != null) {
			tabsArray.put(field);
		}
		if (MobileDiscoveryUtil.getInstance().isMobileDevice(entityId)) {
		      field = new JSONObject().put("name", "applications").put("display_name", bnd.getString("ae.mdm.detailsPage.applications.header"));
			
			tabsArray.put(field);
		}
		// Components show relationships only with CMDB enabled and allowed, outside remote mode;
		// other resources show it whenever remote mode is off.
		if (isComponentByResourceId(entityId))
			if (!(AssetUtil.isRemote)) {
				if(ServiceDeskUtil.getInstance().isModuleEnabled("CMDBModule")&&ServiceDeskUtil.getInstance().isUserContainsRole("EnableCMDB")) {
     		      field = new JSONObject().put("name", "relationship").put("display_name", bnd.getString("sdp.inventory.ws.detail.relationships"));
     			tabsArray.put(field);
     		}
     		}
		if (!(isComponentByResourceId(entityId)))
			if (!(AssetUtil.isRemote)) {
			  field = new JSONObject().put("name", "relationship").put("display_name", bnd.getString("sdp.inventory.ws.detail.relationships"));
			   tabsArray.put(field);
			}

			if (AssetUtil.getInstance().isWorkstation(entityId)) {
			      field = new JSONObject().put("name", "hardwares").put("display_name", bnd.getString("sdp.inventory.wsDetailView.tabHeader.hardware"));
				tabsArray.put(field);
	
				// The software tab is hidden only for VM hosts running a non-Windows OS, and the
				// system tab is hidden for any non-Windows OS.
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
	 * Returns the stored TOTALCOST summary of the resource, or null when no summary row exists.
	 */
	public Double getTotalCostOfResource(Long resourceId) throws Exception
	{
		DataObject dob= com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().get("ResourceToCost",new Criteria(Column.getColumn("ResourceToCost", "RESOURCEID"),resourceId,QueryConstants.EQUAL));
		if(dob.containsTable("ResourceToCost")){
			Row row = dob.getFirstRow("ResourceToCost");
			Double totalcost=(Double) row.get("TOTALCOST");
			return totalcost;
		}
		return null;
	}

	/**
	 * Returns the CATEGORY name, such as IT or Non-IT, for a product type, or null when the type
	 * or its category does not exist.
	 */
	public static  String getResourceCategoryForComponentType(Long componentTypeID) throws Exception
	   {
		  String returnValue = null;
	      SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("ComponentType"));

	      String [] resourceCategoryId = new String[]{"RESOURCECATEGORYID"};

	      Join join_ResourceCategory =  new Join("ComponentType","ResourceCategory",resourceCategoryId,resourceCategoryId,Join.INNER_JOIN);
	      sqImpl.addJoin(join_ResourceCategory);

	      Criteria criteria = new Criteria(Column.getColumn("ComponentType", "COMPONENTTYPEID"), componentTypeID, QueryConstants.EQUAL);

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
	 * Searches workstations by name, service tag, logged user, model, OS name, IP address and the
	 * 24 workstation custom text fields. The term is wrapped in "*" wildcards, the result is
	 * capped at the search limit, and restricted access adds the user's site filter.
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
		sqImpl.addJoin(new Join(tableName, "OsInfo", baseColumns, baseColumns, Join.LEFT_JOIN));
		sqImpl.addJoin(new Join("SystemInfo", "NetworkInfo", baseColumns, baseColumns, Join.LEFT_JOIN));
		String[] derivedColumns = new String[]{"WORKSTATIONID"};
		sqImpl.addJoin(new Join("SystemInfo", "Workstation_Fields", baseColumns, derivedColumns, Join.LEFT_JOIN));
                sqImpl.addJoin(new Join("SystemInfo","Resources",baseColumns,new String[]{"RESOURCEID"},Join.LEFT_JOIN));

		// The "*" marks on both sides make the LIKE test match the term anywhere in a column, so
		// "lap" matches "mylaptop".
		searchStr = "*"+(searchStr)+"*";
		String baseTable = "SystemInfo";
		Criteria c = new Criteria(Column.getColumn(baseTable, "WORKSTATIONNAME"), searchStr, QueryConstants.LIKE,false);
		Criteria c1 = new Criteria(Column.getColumn(baseTable, "SERVICETAG"), searchStr, QueryConstants.LIKE,false);
		c=c.or(c1);
		c1 = new Criteria(Column.getColumn(baseTable, "LOGGEDUSER"), searchStr, QueryConstants.LIKE,false);
		c=c.or(c1);
		c1 = new Criteria(Column.getColumn(baseTable, "MODEL"), searchStr, QueryConstants.LIKE,false);
		c=c.or(c1);
		c1 = new Criteria(Column.getColumn("OsInfo", "OSNAME"), searchStr, QueryConstants.LIKE,false);
		c=c.or(c1);
		c1 = new Criteria(Column.getColumn("NetworkInfo", "IPADDRESS"), searchStr, QueryConstants.LIKE,false);
		c=c.or(c1);

		//UDF Fields
		c1 = new Criteria(Column.getColumn("Workstation_Fields", "UDF_CHAR1"), searchStr, QueryConstants.LIKE,false);
		c=c.or(c1);
		c1 = new Criteria(Column.getColumn("Workstation_Fields", "UDF_CHAR2"), searchStr, QueryConstants.LIKE,false);
		c=c.or(c1);
		c1 = new Criteria(Column.getColumn("Workstation_Fields", "UDF_CHAR3"), searchStr, QueryConstants.LIKE,false);
		c=c.or(c1);
		c1 = new Criteria(Column.getColumn("Workstation_Fields", "UDF_CHAR4"), searchStr, QueryConstants.LIKE,false);
		c=c.or(c1);
		c1 = new Criteria(Column.getColumn("Workstation_Fields", "UDF_CHAR5"), searchStr, QueryConstants.LIKE,false);
		c=c.or(c1);
		c1 = new Criteria(Column.getColumn("Workstation_Fields", "UDF_CHAR6"), searchStr, QueryConstants.LIKE,false);
		c=c.or(c1);
		c1 = new Criteria(Column.getColumn("Workstation_Fields", "UDF_CHAR7"), searchStr, QueryConstants.LIKE,false);
		c=c.or(c1);
		c1 = new Criteria(Column.getColumn("Workstation_Fields", "UDF_CHAR8"), searchStr, QueryConstants.LIKE,false);
		c=c.or(c1);
		c1 = new Criteria(Column.getColumn("Workstation_Fields", "UDF_CHAR9"), searchStr, QueryConstants.LIKE,false);
		c=c.or(c1);
		c1 = new Criteria(Column.getColumn("Workstation_Fields", "UDF_CHAR10"), searchStr, QueryConstants.LIKE,false);
		c=c.or(c1);
		c1 = new Criteria(Column.getColumn("Workstation_Fields", "UDF_CHAR11"), searchStr, QueryConstants.LIKE,false);
		c=c.or(c1);
		c1 = new Criteria(Column.getColumn("Workstation_Fields", "UDF_CHAR12"), searchStr, QueryConstants.LIKE,false);
		c=c.or(c1);
		c1 = new Criteria(Column.getColumn("Workstation_Fields", "UDF_CHAR13"), searchStr, QueryConstants.LIKE,false);
		c=c.or(c1);
		c1 = new Criteria(Column.getColumn("Workstation_Fields", "UDF_CHAR14"), searchStr, QueryConstants.LIKE,false);
		c=c.or(c1);
		c1 = new Criteria(Column.getColumn("Workstation_Fields", "UDF_CHAR15"), searchStr, QueryConstants.LIKE,false);
		c=c.or(c1);
		c1 = new Criteria(Column.getColumn("Workstation_Fields", "UDF_CHAR16"), searchStr, QueryConstants.LIKE,false);
		c=c.or(c1);
		c1 = new Criteria(Column.getColumn("Workstation_Fields", "UDF_CHAR17"), searchStr, QueryConstants.LIKE,false);
		c=c.or(c1);
		c1 = new Criteria(Column.getColumn("Workstation_Fields", "UDF_CHAR18"), searchStr, QueryConstants.LIKE,false);
		c=c.or(c1);
		c1 = new Criteria(Column.getColumn("Workstation_Fields", "UDF_CHAR19"), searchStr, QueryConstants.LIKE,false);
		c=c.or(c1);
		c1 = new Criteria(Column.getColumn("Workstation_Fields", "UDF_CHAR20"), searchStr, QueryConstants.LIKE,false);
		c=c.or(c1);
		c1 = new Criteria(Column.getColumn("Workstation_Fields", "UDF_CHAR21"), searchStr, QueryConstants.LIKE,false);
		c=c.or(c1);
		c1 = new Criteria(Column.getColumn("Workstation_Fields", "UDF_CHAR22"), searchStr, QueryConstants.LIKE,false);
		c=c.or(c1);
		c1 = new Criteria(Column.getColumn("Workstation_Fields", "UDF_CHAR23"), searchStr, QueryConstants.LIKE,false);
		c=c.or(c1);
		c1 = new Criteria(Column.getColumn("Workstation_Fields", "UDF_CHAR24"), searchStr, QueryConstants.LIKE,false);
		c=c.or(c1);
		
		sqImpl.setCriteria(c);
                sqImpl.setRange(new Range(0, searchCountMaxLimit));
                // The location join is added only for restricted access, since the site criterion
                // added next needs ResourceLocation in the query.
                if (ServiceDeskUtil.getInstance().isRestrictedAccess()) {
                  sqImpl.addJoin(new Join("Resources", "ResourceLocation",new String[] {"RESOURCEID"}, new String[] {"RESOURCEID"}, Join.LEFT_JOIN));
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


    /**
     * Searches workstations by location text, owner first name and owner department name; unlike
     * the other searches it sets no row limit.
     */
    public ArrayList<Long> getWsIDs_OwnerInfo(String searchStr) throws Exception {
        ArrayList toReturn = new ArrayList();
        String tableName = "SystemInfo";
        Column column = new Column(tableName, "WORKSTATIONID");
        SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable(tableName));
        sqImpl.addSelectColumn(column);

        Table.getTable(tableName);
        String[] baseColumns = {"WORKSTATIONID"};
        String[] baseColumns_join = {"RESOURCEID"};
        sqImpl.getTableList();

        /*join - system info vs resources*/
        Join join_system_info_resources = new Join("SystemInfo",
                "Resources",
                baseColumns,
                baseColumns_join,
                Join.LEFT_JOIN);
        sqImpl.addJoin(join_system_info_resources);

        Join join_resources_resource_owner = new Join("Resources",
                "ResourceOwner",
                baseColumns_join,
                baseColumns_join,
                Join.LEFT_JOIN);

        sqImpl.addJoin(join_resources_resource_owner);

        String[] columnNames_resource_owner = {"USERID"};
        String[] columnNames_user = {"USER_ID"};

        Join join_resource_owner_user = new Join("ResourceOwner",
                "AaaUser",
                columnNames_resource_owner,
                columnNames_user,
                Join.LEFT_JOIN);

        sqImpl.addJoin(join_resource_owner_user);

        /*User and Department*/
        String[] columnNames_department = {"DEPTID"};
        Join join_department = new Join("ResourceOwner",
                "DepartmentDefinition",
                columnNames_department,
                columnNames_department,
                Join.LEFT_JOIN);
        sqImpl.addJoin(join_department);

        /*Location join*/
        Join join_loc = new Join("Resources",
                "ResourceLocation",
                baseColumns_join,
                baseColumns_join,
                Join.LEFT_JOIN);
        sqImpl.addJoin(join_loc);

        searchStr = "*" + searchStr + "*";

        Criteria c = new Criteria(Column.getColumn("ResourceLocation", "LOCATION"), searchStr, QueryConstants.LIKE, false);
        Criteria c1 = new Criteria(Column.getColumn("AaaUser", "FIRST_NAME"), searchStr, QueryConstants.LIKE, false);
        c = c.or(c1);
        c1 = new Criteria(Column.getColumn("DepartmentDefinition", "DEPTNAME"), searchStr, QueryConstants.LIKE, false);
        c = c.or(c1);

        sqImpl.setCriteria(c);
        if (ServiceDeskUtil.getInstance().isRestrictedAccess()) {
            ServiceDeskUtil.getInstance().addSiteCriteria(sqImpl, null, ServiceDeskUtil.getInstance().getUserId());
        }

        DataObject dObj = com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().get(sqImpl);
        Iterator it = dObj.getRows(tableName);

        while (it.hasNext()) {
            Row row = (Row) it.next();
            toReturn.add((Long) row.get("WORKSTATIONID"));
        }
        return toReturn;
    }

    /**
     * Searches workstations by the 24 resource custom text fields, barcode, asset tag, serial
     * number and state description, with the same wildcard, limit and site rules as the
     * workstation search.
     */
    private ArrayList<Long> getWsIDs_AssetInfo(String searchStr) throws Exception {
        int searchCountMaxLimit = getMaxCountForSearch();
        ArrayList toReturn = new ArrayList();
        String tableName = "SystemInfo";
        Table.getTable(tableName);
        Column column = new Column(tableName, "WORKSTATIONID");
        SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable(tableName));
        sqImpl.addSelectColumn(column);

        String[] baseColumns = {"WORKSTATIONID"};
        String[] baseColumns_join = {"RESOURCEID"};
        sqImpl.getTableList();

        /*join - system info vs resources*/
        Join join_system_info_resources = new Join("SystemInfo",
                "Resources",
                baseColumns,
                baseColumns_join,
                Join.LEFT_JOIN);
        sqImpl.addJoin(join_system_info_resources);

        /*join - resources vs resource fields*/
        String[] baseColumns_join_res_fields = {"RESOURCEID"};
        Join join_resources_resource_fields = new Join("Resources",
                "Resource_Fields",
                baseColumns_join,
                baseColumns_join_res_fields,
                Join.LEFT_JOIN);

        sqImpl.addJoin(join_resources_resource_fields);

        String[] baseColumns_barcodes = {"BARCODEID"};
        Join join_barcodes = new Join("Resources",
                "Barcodes",
                baseColumns_barcodes,
                baseColumns_barcodes,
                Join.LEFT_JOIN);
        sqImpl.addJoin(join_barcodes);

        String[] baseColumns_resStateID = {"RESOURCESTATEID"};
        Join join_resource_state = new Join("Resources",
                "ResourceState",
                baseColumns_resStateID,
                baseColumns_resStateID,
                Join.LEFT_JOIN);

        sqImpl.addJoin(join_resource_state);

        searchStr = "*" + searchStr + "*";
        Criteria c = new Criteria(Column.getColumn("Resource_Fields", "UDF_CHAR1"), searchStr, QueryConstants.LIKE, false);
        Criteria c1 = new Criteria(Column.getColumn("Resource_Fields", "UDF_CHAR2"), searchStr, QueryConstants.LIKE, false);
        c = c.or(c1);
        c1 = new Criteria(Column.getColumn("Resource_Fields", "UDF_CHAR3"), searchStr, QueryConstants.LIKE, false);
        c = c.or(c1);
        c1 = new Criteria(Column.getColumn("Resource_Fields", "UDF_CHAR4"), searchStr, QueryConstants.LIKE, false);
        c = c.or(c1);
        c1 = new Criteria(Column.getColumn("Resource_Fields", "UDF_CHAR5"), searchStr, QueryConstants.LIKE, false);
        c = c.or(c1);
        c1 = new Criteria(Column.getColumn("Resource_Fields", "UDF_CHAR6"), searchStr, QueryConstants.LIKE, false);
        c = c.or(c1);
        c1 = new Criteria(Column.getColumn("Resource_Fields", "UDF_CHAR7"), searchStr, QueryConstants.LIKE, false);
        c = c.or(c1);
        c1 = new Criteria(Column.getColumn("Resource_Fields", "UDF_CHAR8"), searchStr, QueryConstants.LIKE, false);
        c = c.or(c1);
        c1 = new Criteria(Column.getColumn("Resource_Fields", "UDF_CHAR9"), searchStr, QueryConstants.LIKE, false);
        c = c.or(c1);

        c1 = new Criteria(Column.getColumn("Resource_Fields", "UDF_CHAR10"), searchStr, QueryConstants.LIKE, false);
        c = c.or(c1);
        c1 = new Criteria(Column.getColumn("Resource_Fields", "UDF_CHAR11"), searchStr, QueryConstants.LIKE, false);
        c = c.or(c1);
        c1 = new Criteria(Column.getColumn("Resource_Fields", "UDF_CHAR12"), searchStr, QueryConstants.LIKE, false);
        c = c.or(c1);
        c1 = new Criteria(Column.getColumn("Resource_Fields", "UDF_CHAR13"), searchStr, QueryConstants.LIKE, false);
        c = c.or(c1);
        c1 = new Criteria(Column.getColumn("Resource_Fields", "UDF_CHAR14"), searchStr, QueryConstants.LIKE, false);
        c = c.or(c1);
        c1 = new Criteria(Column.getColumn("Resource_Fields", "UDF_CHAR15"), searchStr, QueryConstants.LIKE, false);
        c = c.or(c1);
        c1 = new Criteria(Column.getColumn("Resource_Fields", "UDF_CHAR16"), searchStr, QueryConstants.LIKE, false);
        c = c.or(c1);
        c1 = new Criteria(Column.getColumn("Resource_Fields", "UDF_CHAR17"), searchStr, QueryConstants.LIKE, false);
        c = c.or(c1);
        c1 = new Criteria(Column.getColumn("Resource_Fields", "UDF_CHAR18"), searchStr, QueryConstants.LIKE, false);
        c = c.or(c1);
        c1 = new Criteria(Column.getColumn("Resource_Fields", "UDF_CHAR19"), searchStr, QueryConstants.LIKE, false);
        c = c.or(c1);
        c1 = new Criteria(Column.getColumn("Resource_Fields", "UDF_CHAR20"), searchStr, QueryConstants.LIKE, false);
        c = c.or(c1);
        c1 = new Criteria(Column.getColumn("Resource_Fields", "UDF_CHAR21"), searchStr, QueryConstants.LIKE, false);
        c = c.or(c1);
        c1 = new Criteria(Column.getColumn("Resource_Fields", "UDF_CHAR22"), searchStr, QueryConstants.LIKE, false);
        c = c.or(c1);
        c1 = new Criteria(Column.getColumn("Resource_Fields", "UDF_CHAR23"), searchStr, QueryConstants.LIKE, false);
        c = c.or(c1);
        c1 = new Criteria(Column.getColumn("Resource_Fields", "UDF_CHAR24"), searchStr, QueryConstants.LIKE, false);
        c = c.or(c1);

        c1 = new Criteria(Column.getColumn("Barcodes", "BARCODE"), searchStr, QueryConstants.LIKE, false);
        c = c.or(c1);
        c1 = new Criteria(Column.getColumn("Resources", "ASSETTAG"), searchStr, QueryConstants.LIKE, false);
        c = c.or(c1);
        c1 = new Criteria(Column.getColumn("Resources", "SERIALNO"), searchStr, QueryConstants.LIKE, false);
        c = c.or(c1);

        /*ResourceState search*/
        c1 = new Criteria(Column.getColumn("ResourceState", "STATEDESC"), searchStr, QueryConstants.LIKE, false);
        c = c.or(c1);

        sqImpl.setCriteria(c);
        sqImpl.setRange(new Range(0, searchCountMaxLimit));
        if (ServiceDeskUtil.getInstance().isRestrictedAccess()) {
            /*Resources table will be loaded already*/
            /*Location join*/
            sqImpl.addJoin(new Join("Resources",
                    "ResourceLocation",
                    new String[]{"RESOURCEID"},
                    new String[]{"RESOURCEID"},
                    Join.LEFT_JOIN)
            );
            ServiceDeskUtil.getInstance().addSiteCriteria(sqImpl, null, ServiceDeskUtil.getInstance().getUserId());
        }

        DataObject dObj = com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().get(sqImpl);
        Iterator it = dObj.getRows(tableName);

        while (it.hasNext()) {
            Row row = (Row) it.next();
            toReturn.add((Long) row.get("WORKSTATIONID"));
        }
        return toReturn;
    }

    /**
     * Searches all resources by name, IP address, service tag, barcode, state description and scan
     * serial number, wildcarded and capped at the search limit.
     */
    private ArrayList<Long> getAssetIDs_UniqueInfo(String searchString) throws Exception {
        int searchCountMaxLimit = getMaxCountForSearch();
        ArrayList<Long> resourceIDs = new ArrayList<>();
        String tableName = "Resources";
        SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable(tableName));
        sqImpl.addSelectColumn(new Column(tableName, "RESOURCEID"));
        /**
         * Resources vs NetworkInfo
         */
        String[] baseColumns_join = {"RESOURCEID"};

        Join join_res_network_info = new Join(
                tableName, "NetworkInfo", baseColumns_join, new String[]{"WORKSTATIONID"}, Join.LEFT_JOIN);
        sqImpl.addJoin(join_res_network_info);

        /**
         * Resources vs Systeminfo
         */
        Join join_res_system_info = new Join(
                tableName, "SystemInfo", baseColumns_join, new String[]{"WORKSTATIONID"}, Join.LEFT_JOIN);
        sqImpl.addJoin(join_res_system_info);

        /**
         * Resources vs Barcodes
         */
        Join join_res_barcode = new Join(
                tableName, "Barcodes", new String[]{"BARCODEID"}, new String[]{"BARCODEID"}, Join.LEFT_JOIN);
        sqImpl.addJoin(join_res_barcode);

        /*Resource Status Join*/
        Join join_resource_state = new Join("Resources",
                "ResourceState",
                new String[]{"RESOURCESTATEID"},
                new String[]{"RESOURCESTATEID"},
                Join.LEFT_JOIN);
        sqImpl.addJoin(join_resource_state);

        searchString = "*" + searchString + "*";
        Criteria c = new Criteria(Column.getColumn("Resources", "RESOURCENAME"), searchString, QueryConstants.LIKE, false);

        /**
         * Network info criteria
         */
        Criteria c1 = new Criteria(Column.getColumn("NetworkInfo", "IPADDRESS"), searchString, QueryConstants.LIKE, false);
        c = c.or(c1);

        /**
         * System info criteria
         */
        c1 = new Criteria(Column.getColumn("SystemInfo", "SERVICETAG"), searchString, QueryConstants.LIKE, false);
        c = c.or(c1);

        /**
         *Barcodes
         */
        c1 = new Criteria(Column.getColumn("Barcodes", "BARCODE"), searchString, QueryConstants.LIKE, false);
        c = c.or(c1);

        /**
         * Resource State
         */
        c1 = new Criteria(Column.getColumn("ResourceState", "STATEDESC"), searchString, QueryConstants.LIKE, false);
        c = c.or(c1);

        /**
         * Scan serial number criteria
         */
        c1 = new Criteria(Column.getColumn("Resources", "SCANSERIALNUMBER"), searchString, QueryConstants.LIKE, false);
        c = c.or(c1);

        sqImpl.setCriteria(c);
        sqImpl.setRange(new Range(0, searchCountMaxLimit));
        if (ServiceDeskUtil.getInstance().isRestrictedAccess()) {
            /*Resources table will be loaded already*/
            /*Location join*/
            sqImpl.addJoin(new Join("Resources",
                    "ResourceLocation",
                    new String[]{"RESOURCEID"},
                    new String[]{"RESOURCEID"},
                    Join.LEFT_JOIN)
            );
            ServiceDeskUtil.getInstance().addSiteCriteria(sqImpl, null, ServiceDeskUtil.getInstance().getUserId());
        }
        DataObject dObj = com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().get(sqImpl);
        Iterator it = dObj.getRows(tableName);

        while (it.hasNext()) {
            Row row = (Row) it.next();
            resourceIDs.add((Long) row.get("RESOURCEID"));
        }
        return resourceIDs;
    }

    /**
     * Searches resources by owner first name, department name and product name, and also by IMEI
     * and serial number of mobile devices when the device integration is active.
     */
    private ArrayList<Long> getAssetIDs_OwnerInfo(String searchString) throws Exception {
        int searchCountMaxLimit = getMaxCountForSearch();
        ArrayList<Long> resourceIDs = new ArrayList<>();
        String tableName = "Resources";
        SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable(tableName));
        sqImpl.addSelectColumn(new Column(tableName, "RESOURCEID"));

        String[] baseColumns_join = {"RESOURCEID"};

        /**
         * Resources vs Resource Owner
         */
        Join join_res_res_owner = new Join(
                tableName, "ResourceOwner", baseColumns_join, baseColumns_join, Join.LEFT_JOIN);
        sqImpl.addJoin(join_res_res_owner);

        /**
         * Resource owner vs USER
         */
        Join join_res_owner_user = new Join(
                "ResourceOwner", "AaaUser", new String[]{"USERID"}, new String[]{"USER_ID"}, Join.LEFT_JOIN);
        sqImpl.addJoin(join_res_owner_user);

        /**
         * Resource owner vs Departments
         */
        Join join_res_owner_depts = new Join(
                "ResourceOwner", "DepartmentDefinition", new String[]{"DEPTID"}, new String[]{"DEPTID"}, Join.LEFT_JOIN);
        sqImpl.addJoin(join_res_owner_depts);

        /**
         * Resources vs component definition
         */
        Join join_res_comp_def = new Join(
                tableName, "ComponentDefinition", new String[]{"COMPONENTID"}, new String[]{"COMPONENTID"}, Join.LEFT_JOIN);
        sqImpl.addJoin(join_res_comp_def);


        searchString = "*" + searchString + "*";
        Criteria c = new Criteria(Column.getColumn("AaaUser", "FIRST_NAME"), searchString, QueryConstants.LIKE, false);
        Criteria c1 = new Criteria(Column.getColumn("DepartmentDefinition", "DEPTNAME"), searchString, QueryConstants.LIKE, false);
        c = c.or(c1);
        c1 = new Criteria(Column.getColumn("ComponentDefinition", "COMPONENTNAME"), searchString, QueryConstants.LIKE, false);
        c = c.or(c1);
        if (IntegrationUtil.getInstance().isMEAppIntegrated("UEM Products")) {
            sqImpl.addJoin(new Join("Resources",
                    "MobileDevices",
                    new String[]{"RESOURCEID"},
                    new String[]{"RESOURCEID"},
                    Join.LEFT_JOIN)
            );
            c = c.or(new Criteria(Column.getColumn("MobileDevices", "IMEI"), searchString, QueryConstants.LIKE, false));
            c = c.or(new Criteria(Column.getColumn("MobileDevices", "SERIALNUMBER"), searchString, QueryConstants.LIKE, false));
        }

        sqImpl.setCriteria(c);
        sqImpl.setRange(new Range(0, searchCountMaxLimit));
        if (ServiceDeskUtil.getInstance().isRestrictedAccess()) {
            /*Resources table will be loaded already*/
            /*Location join*/
            sqImpl.addJoin(new Join("Resources",
                    "ResourceLocation",
                    new String[]{"RESOURCEID"},
                    new String[]{"RESOURCEID"},
                    Join.LEFT_JOIN)
            );
            ServiceDeskUtil.getInstance().addSiteCriteria(sqImpl, null, ServiceDeskUtil.getInstance().getUserId());
        }

        DataObject dObj = com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().get(sqImpl);
        Iterator it = dObj.getRows(tableName);
        while (it.hasNext()) {
            Row row = (Row) it.next();
            resourceIDs.add((Long) row.get("RESOURCEID"));
        }
        return resourceIDs;
    }

    /**
     * Searches resources by asset tag, serial number and the 24 resource custom text fields; this
     * query sets no row limit, and the union in the caller trims the total.
     */
    private ArrayList<Long> getAssetIDs_AssetInfo(String searchString) throws Exception {
        ArrayList<Long> resourceIDs = new ArrayList<>();
        String tableName = "Resources";
        SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable(tableName));
        sqImpl.addSelectColumn(new Column(tableName, "RESOURCEID"));

        /*join - resources vs resource fields*/
        String[] baseColumns_join_res_fields = {"RESOURCEID"};
        Join join_resources_resource_fields = new Join(tableName,
                "Resource_Fields",
                baseColumns_join_res_fields,
                baseColumns_join_res_fields,
                Join.LEFT_JOIN);

        sqImpl.addJoin(join_resources_resource_fields);

        searchString = "*" + searchString + "*";

        /**
         * Asset Tag
         */
        Criteria c = new Criteria(Column.getColumn("Resources", "ASSETTAG"), searchString, QueryConstants.LIKE, false);

        /**
         * Serial number
         */
        Criteria c1 = new Criteria(Column.getColumn("Resources", "SERIALNO"), searchString, QueryConstants.LIKE, false);
        c = c.or(c1);

        /**
         * Resource UDFs
         */
        c1 = new Criteria(Column.getColumn("Resource_Fields", "UDF_CHAR1"), searchString, QueryConstants.LIKE, false);
        c = c.or(c1);
        c1 = new Criteria(Column.getColumn("Resource_Fields", "UDF_CHAR2"), searchString, QueryConstants.LIKE, false);
        c = c.or(c1);
        c1 = new Criteria(Column.getColumn("Resource_Fields", "UDF_CHAR3"), searchString, QueryConstants.LIKE, false);
        c = c.or(c1);
        c1 = new Criteria(Column.getColumn("Resource_Fields", "UDF_CHAR4"), searchString, QueryConstants.LIKE, false);
        c = c.or(c1);
        c1 = new Criteria(Column.getColumn("Resource_Fields", "UDF_CHAR5"), searchString, QueryConstants.LIKE, false);
        c = c.or(c1);
        c1 = new Criteria(Column.getColumn("Resource_Fields", "UDF_CHAR6"), searchString, QueryConstants.LIKE, false);
        c = c.or(c1);
        c1 = new Criteria(Column.getColumn("Resource_Fields", "UDF_CHAR7"), searchString, QueryConstants.LIKE, false);
        c = c.or(c1);
        c1 = new Criteria(Column.getColumn("Resource_Fields", "UDF_CHAR8"), searchString, QueryConstants.LIKE, false);
        c = c.or(c1);
        c1 = new Criteria(Column.getColumn("Resource_Fields", "UDF_CHAR9"), searchString, QueryConstants.LIKE, false);
        c = c.or(c1);
        c1 = new Criteria(Column.getColumn("Resource_Fields", "UDF_CHAR10"), searchString, QueryConstants.LIKE, false);
        c = c.or(c1);
        c1 = new Criteria(Column.getColumn("Resource_Fields", "UDF_CHAR11"), searchString, QueryConstants.LIKE, false);
        c = c.or(c1);
        c1 = new Criteria(Column.getColumn("Resource_Fields", "UDF_CHAR12"), searchString, QueryConstants.LIKE, false);
        c = c.or(c1);
        c1 = new Criteria(Column.getColumn("Resource_Fields", "UDF_CHAR13"), searchString, QueryConstants.LIKE, false);
        c = c.or(c1);
        c1 = new Criteria(Column.getColumn("Resource_Fields", "UDF_CHAR14"), searchString, QueryConstants.LIKE, false);
        c = c.or(c1);
        c1 = new Criteria(Column.getColumn("Resource_Fields", "UDF_CHAR15"), searchString, QueryConstants.LIKE, false);
        c = c.or(c1);
        c1 = new Criteria(Column.getColumn("Resource_Fields", "UDF_CHAR16"), searchString, QueryConstants.LIKE, false);
        c = c.or(c1);
        c1 = new Criteria(Column.getColumn("Resource_Fields", "UDF_CHAR17"), searchString, QueryConstants.LIKE, false);
        c = c.or(c1);
        c1 = new Criteria(Column.getColumn("Resource_Fields", "UDF_CHAR18"), searchString, QueryConstants.LIKE, false);
        c = c.or(c1);
        c1 = new Criteria(Column.getColumn("Resource_Fields", "UDF_CHAR19"), searchString, QueryConstants.LIKE, false);
        c = c.or(c1);
        c1 = new Criteria(Column.getColumn("Resource_Fields", "UDF_CHAR20"), searchString, QueryConstants.LIKE, false);
        c = c.or(c1);
        c1 = new Criteria(Column.getColumn("Resource_Fields", "UDF_CHAR21"), searchString, QueryConstants.LIKE, false);
        c = c.or(c1);
        c1 = new Criteria(Column.getColumn("Resource_Fields", "UDF_CHAR22"), searchString, QueryConstants.LIKE, false);
        c = c.or(c1);
        c1 = new Criteria(Column.getColumn("Resource_Fields", "UDF_CHAR23"), searchString, QueryConstants.LIKE, false);
        c = c.or(c1);
        c1 = new Criteria(Column.getColumn("Resource_Fields", "UDF_CHAR24"), searchString, QueryConstants.LIKE, false);
        c = c.or(c1);

        sqImpl.setCriteria(c);
        if (ServiceDeskUtil.getInstance().isRestrictedAccess()) {
            /*Resources table will be loaded already*/
            /*Location join*/
            sqImpl.addJoin(new Join("Resources",
                    "ResourceLocation",
                    new String[]{"RESOURCEID"},
                    new String[]{"RESOURCEID"},
                    Join.LEFT_JOIN)
            );
            ServiceDeskUtil.getInstance().addSiteCriteria(sqImpl, null, ServiceDeskUtil.getInstance().getUserId());
        }

        DataObject dObj = com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().get(sqImpl);
        Iterator it = dObj.getRows(tableName);
        while (it.hasNext()) {
            Row row = (Row) it.next();
            resourceIDs.add((Long) row.get("RESOURCEID"));
        }
        return resourceIDs;
    }

    /**
     * Returns the built-in type name mapped to a product type, or null for a type added by users.
     */
    public String getInternalProductTypeName(Long componentTypeID) throws Exception {
        Criteria criteria = new Criteria(Column.getColumn("InternalComponentType", "COMPONENTTYPEID"), componentTypeID, QueryConstants.EQUAL);
        DataObject dObj = com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().get("InternalComponentType", criteria);
        if (dObj != null && dObj.containsTable("InternalComponentType")) {
            Row row = dObj.getFirstRow("InternalComponentType");
            return (String) row.get("COMPONENTTYPENAME");
        }
        return null;
    }

    /**
     * Returns filter_by.id from the list info, or null when the list info or that id is missing.
     */
    public Long getFilterByData(JSONObject listInfo) {
        if (listInfo != null) {
            if (listInfo.has("filter_by") && listInfo.getJSONObject("filter_by").has("id")) {
                Long componentTypeID = listInfo.getJSONObject("filter_by").getLong("id");
                return componentTypeID;
            }
        }
        return null;
    }

    /**
     * Returns the CI's DESCRIPTION; an unknown CI id fails when the first row is read.
     */
    public String getCIDescription(Long ciId) throws Exception {
        DataObject dObj = com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().get("CI", new Criteria(Column.getColumn("CI", "CIID"), ciId, QueryConstants.EQUAL));
        Row row = dObj.getFirstRow("CI");
        return row.getString("DESCRIPTION");
    }

	/**
	 * Utility operations for asset data: disk totals, software records, dynamic
	 * fields, CI attributes, search queries and product listings.
	 */
	
	
	public boolean isVirtualMachine(Long resourceID) throws Exception {
		// True when the resource has a VMInfo row; VM hosts alone do not count here.
		DataObject dObj = com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().get("VMInfo", new Criteria(Column.getColumn("VMInfo", "WORKSTATIONID"), resourceID, QueryConstants.EQUAL));
		if(!dObj.isEmpty()){
			return true;
		}
		return false;
	}
	
	/**
	 * Adds up the byte capacities and returns the total in GiB by dividing by 1073741824, for
	 * example 2 disks of 536870912000 bytes give 1000.0; entries with an empty capacity are
	 * skipped, and a total of 0 returns null.
	 */
	public Double getTotalDiskSpace(JSONArray hardDiskInfo){
		Double diskSpace = new Double(0);
		for(int i=0; i<hardDiskInfo.length(); i++ ){
			JSONObject jObj = hardDiskInfo.getJSONObject(i);
			Double capacity = jObj.optString("capacity").isEmpty() ? null : new Double(jObj.optString("capacity"));
			if(capacity != null){
				diskSpace = diskSpace + capacity;
			}
		}
		
		if(diskSpace != 0) {
			return diskSpace /1073741824;
		}
		else {
			return null;
		}
	}
	
	/**
	 * Builds a derived column holding the ids of resources whose state description matches
	 * "Disposed" with a LIKE test without wildcards.
	 */
	public Column getDisposedDerivedColumn() throws Exception{
		SelectQuery subQuery = new SelectQueryImpl(Table.getTable("Resources"));
		subQuery.addJoin(new Join("Resources", "ResourceState", new String[] { "RESOURCESTATEID" }, new String[] { "RESOURCESTATEID" }, Join.LEFT_JOIN));
		subQuery.addSelectColumn(Column.getColumn("Resources", "RESOURCEID"));
		Criteria resourceCriteria = new Criteria(Column.getColumn("ResourceState", "STATEDESC"), "Disposed", QueryConstants.LIKE);
		subQuery.setCriteria(resourceCriteria);
		
		Column  resState = new DerivedColumn("RESOURCEID",subQuery);
		return resState;
	}
	/**
	 * Returns visible product types joined to their built-in type, resource type and category,
	 * sorted by name; the result is cached under the four table names and read from the cache on
	 * later calls.
	 */
	private DataObject getSortedComponentTypes() throws Exception {
		List tableNames = new ArrayList();
		tableNames.add("ComponentType");
		tableNames.add("ResourceType");
		tableNames.add("InternalComponentType");
		tableNames.add("ResourceCategory");
		DataObject productTypesDO = (DataObject) CacheManager.getCacheRepository().getFromCache("LEFTNAVIGATIONPRODUCTTYPESDO", tableNames, true);
		if (productTypesDO == null) {
			SelectQueryImpl sql = new SelectQueryImpl(new Table("ComponentType"));
			String[] typeId = { "COMPONENTTYPEID" };
			Join typeJoin = new Join("ComponentType", "InternalComponentType", typeId, typeId, Join.LEFT_JOIN);
			sql.addJoin(typeJoin);
			sql.addSelectColumn(Column.getColumn("ComponentType", "*"));
			sql.addSelectColumn(Column.getColumn("InternalComponentType", "*"));

			String[] resourceTypeId = { "RESOURCETYPEID" };
			Join resourceTypeJoin = new Join("ComponentType", "ResourceType", resourceTypeId, resourceTypeId, Join.LEFT_JOIN);
			sql.addJoin(resourceTypeJoin);

			String[] resourceCategoryId = { "RESOURCECATEGORYID" };
			Join resourceCategoryJoin = new Join("ComponentType", "ResourceCategory", resourceCategoryId,
				resourceCategoryId, Join.LEFT_JOIN);
			sql.addJoin(resourceCategoryJoin);

			sql.addSelectColumn(Column.getColumn("ResourceCategory", "*"));
			sql.addSelectColumn(Column.getColumn("ResourceType", "*"));

			sql.setCriteria(new Criteria(Column.getColumn("ComponentType", "ISVISIBLE"), Boolean.valueOf(true),
				QueryConstants.EQUAL));
			sql.addSortColumn(new SortColumn(Column.getColumn("ComponentType", "COMPONENTTYPENAME"), true));
			productTypesDO = com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().get(sql);
			CacheManager.getCacheRepository().addToCache("LEFTNAVIGATIONPRODUCTTYPESDO", productTypesDO, tableNames);
		}
		return productTypesDO;
	}
	
	/**
	 * Removes the install counts of all software found on the given workstations, in batches of
	 * 100 ids; 250 rows run as 100, 100 and 50. Any error is printed and swallowed, so callers
	 * never see a failure from here.
	 */
	public void deleteInstalledSoftwares(ArrayList<Long> resourceIds) throws Exception{
		try {
		LOGGER.log(Level.INFO, "Delete software List, WorkStation id is -----> " +resourceIds);
    	SelectQuery query = new SelectQueryImpl(Table.getTable("SoftwareInfo"));
    	query.addSelectColumn(Column.getColumn("SoftwareInfo", "SOFTWAREINFOID"));
    	query.addSelectColumn(Column.getColumn("SoftwareInfo", "CIID"));
    	query.addSelectColumn(Column.getColumn("SoftwareInfo", "WORKSTATIONID"));
    	query.setCriteria(new Criteria(Column.getColumn("SoftwareInfo", "WORKSTATIONID"), resourceIds.toArray(), QueryConstants.EQUAL));
    	DataObject dObject = com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().get(query); 
       	if(dObject.containsTable("SoftwareInfo")){
    		ArrayList swInfoIds = new ArrayList<>();
    		Row rowObj = null;
    		Iterator it = dObject.getRows("SoftwareInfo");
    		while (it.hasNext()) {
    			rowObj = (Row) it.next();
    			swInfoIds.add((Long)rowObj.get("SOFTWAREINFOID"));	
    		}
    		if (swInfoIds.size() > 0) {
    			// Delete installed counts in batches of 100
    			ArrayList tempSWInfoIds = new ArrayList();
    			for(int i=0;i<swInfoIds.size();i++){
    				tempSWInfoIds.add((Long)swInfoIds.get(i));
    				if(tempSWInfoIds.size() == 100){
    					AssetUtil.getInstance().deleteInstalledCount(tempSWInfoIds);
    					tempSWInfoIds.clear();
    				}
    			}
    			if(tempSWInfoIds.size() > 0){
    				AssetUtil.getInstance().deleteInstalledCount(tempSWInfoIds);
    			}
    		}
    	}
		}catch(Exception e){
    		e.printStackTrace();
    	}
	}
	
	/**
	 * True when AssetUtil finds any software for the workstation.
	 */
	public boolean isSoftwarePresent(Long wsId) throws Exception{
		 DataObject dob = AssetUtil.getInstance().getSoftwareForWS(wsId);
		 if(dob.isEmpty()){
			 return false;
		 }
		 return true;
	}
	
	/**
	 * Returns input limits for a custom field. Single-line and numeric fields with a fixed length
	 * get number_only set to that length, single-line fields without one get max_length 3500, and
	 * single-line fields marked numeric-only get number_only true; multi-line fields always get
	 * max_length 3500.
	 */
	public JSONObject getUDFConstraints(String fieldName,String tableName,String columnName) throws Exception{
		JSONObject constraintObj = new JSONObject();
		if(fieldName.startsWith("udf_sline_") || fieldName.startsWith("udf_long_")){
			DataObject udfDO = ServiceDeskUtil.getInstance().getUDFDO(tableName);
			if(udfDO.containsTable("ColumnAliases")){
				Criteria udfCriteria = new Criteria(Column.getColumn("ColumnAliases", "COLUMNNAME"),columnName,QueryConstants.EQUAL);
				Row udfRow = udfDO.getRow("ColumnAliases",udfCriteria);
				if(udfRow != null){
					int fixed_length = (Integer)udfRow.get("FIXED_LENGTH");
					Boolean onlyNumeric = (Boolean)udfRow.get("ONLY_NUMERIC");
					if(fixed_length != -1){
						constraintObj.put("number_only",String.valueOf(fixed_length));
					} else {
						if(fieldName.startsWith("udf_sline_")){
							constraintObj.put("max_length","3500");
						}
					}
					if(fieldName.startsWith("udf_sline_") && onlyNumeric){
						constraintObj.put("number_only",onlyNumeric);
					}
				}
			}
		}
		
		if(fieldName.startsWith("udf_mline_")){
			constraintObj.put("max_length","3500");
		}
		
		return constraintObj;
	}
	
	/**
	 * Builds the API name of a custom field from its type and alias id, for example "Single Line"
	 * with id 12 gives "udf_sline_12"; unknown types give "udf_12".
	 */
	public String getDynamicFieldName(String fieldType,Long columnAliasesId) throws Exception{
		String fieldName = "udf_"+columnAliasesId;
		if (fieldType.startsWith("Single Line")){
			fieldName = "udf_sline_"+columnAliasesId;
		}else if (fieldType.startsWith("Multi Line")){
			fieldName = "udf_mline_"+columnAliasesId;
		}else if (fieldType.startsWith("Pick List"))
		{
			fieldName = "udf_pick_"+columnAliasesId;
		}else if (fieldType.startsWith("Numeric")){
			fieldName = "udf_long_"+columnAliasesId;
		}else if (fieldType.startsWith("Date/Time")){
			fieldName = "udf_date_"+columnAliasesId;
		}
		return fieldName;
	}
	
	/**
	 * Returns the type's ISVISIBLE flag, and false when the type does not exist or any error
	 * occurs.
	 */
	public boolean isVisibleProduct(Long componentTypeID) {
		try {
			DataObject dob = com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().get("ComponentType", new Criteria(new Column("ComponentType", "COMPONENTTYPEID"), componentTypeID, QueryConstants.EQUAL));
			if (dob.isEmpty()) {
				return false;
			}
			return dob.getFirstRow("ComponentType").getBoolean("ISVISIBLE");
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
	
	/**
	 * Returns, as text, the id of the first visible product type in the query result, or null when
	 * none exists or the lookup fails.
	 */
	public String getFirstComponentID() {
		try {
			DataObject dob = com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().get("ComponentType", new Criteria(new Column("ComponentType", "ISVISIBLE"), Boolean.valueOf(true), QueryConstants.EQUAL));
			if ((dob == null) || (dob.isEmpty())) {
				return null;
			}
			Row row = dob.getFirstRow("ComponentType");
			return row.get("COMPONENTTYPEID").toString();
		} catch (Exception e) {}
		return null;
	}

	
	
	/**
	 * Converts the byte values of the free memory attributes in obj into display text, in place,
	 * using each attribute's API key name; errors are printed and leave obj as it was.
	 */
	public void getConvertedResultObj(JSONObject obj,String tableName,Long ciTypeId){
		try {
			DataObject attrObj = getCIAttributeObject(ciTypeId,tableName);
			if(attrObj != null && !attrObj.isEmpty()){
				Iterator itr = attrObj.getRows("Attributes");
				while(itr.hasNext()){
					Row row = (Row)itr.next();
					String dataType = CMDBUtil.getInstance().getDataType((Integer)row.get("DATATYPEID"));
					String fieldType = row.get("TYPEOFFIELD").toString();
					String apiKeyName = CMDBApiUtil.getInstance().getAPIKeyName(dataType, fieldType, (Long)row.get("ATTRIBUTEID"), row.get("SOURCEFIELDID"));
					String value = obj.optString(apiKeyName);
					String attrColumnName = (String)row.get("COLUMNNAME");
					if(attrColumnName.equals("SYSTEMFREEMEMORY") || attrColumnName.equals("JAVAHEAPFREEMEMORY") || attrColumnName.equals("JAVAPOOLFREEMEMORY")) {
						if(value !=null && !value.isEmpty()){
							value=AssetUtil.convertByteIntoDisplayString(new Long(value));
							obj.put(apiKeyName,value);
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Selects the CI type's own attributes, those with no SOURCEFIELDID, limited to the three free
	 * memory columns.
	 */
	private DataObject getCIAttributeObject(Long ciTypeId,String tableName) throws Exception{
		SelectQuery sql = new SelectQueryImpl(new Table("Attributes"));
		sql.addJoin(new Join("Attributes", "CITypeAttribute", new String[] {
		"ATTRIBUTEID" }, new String[] { "ATTRIBUTEID" }, Join.LEFT_JOIN));
		Criteria criteria = new Criteria(Column.getColumn("CITypeAttribute", "CITYPEID"), ciTypeId, QueryConstants.EQUAL);
		criteria = criteria.and(new Criteria(Column.getColumn("Attributes", "SOURCEFIELDID"), null, QueryConstants.EQUAL));
		criteria = criteria.and(getCITypeCriteriaColumns(tableName));
		sql.setCriteria(criteria);
		sql.addSelectColumn(Column.getColumn("Attributes", "*"));
		DataObject dob = com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().get(sql);
		return dob;
	}
	
	private Criteria getCITypeCriteriaColumns(String tableName){
		ArrayList<String> columns = new ArrayList<String>();
		columns.add("SYSTEMFREEMEMORY");
		columns.add("JAVAHEAPFREEMEMORY");
		columns.add("JAVAPOOLFREEMEMORY");
		Criteria criteria = new Criteria(Column.getColumn("Attributes", "COLUMNNAME"), columns.toArray(), QueryConstants.IN);
		return criteria;
	}
	/**
	 * Clears the resource's IPADDRESSES and deletes its NetworkInfo rows in one update; the
	 * criteria tests a NetworkInfo column, so a resource without adapters returns no rows and
	 * nothing changes.
	 */
	public void removeNetworkInfo(Long resourceID) throws Exception{
		SelectQuery sql = new SelectQueryImpl(new Table("Resources"));
		sql.addJoin(new Join("Resources","NetworkInfo",new String[]{"RESOURCEID"},new String[]{"WORKSTATIONID"},Join.LEFT_JOIN));
		sql.addSelectColumn(Column.getColumn("Resources", "RESOURCEID"));
		sql.addSelectColumn(Column.getColumn("Resources", "IPADDRESSES"));
		sql.addSelectColumn(Column.getColumn("NetworkInfo", "*"));
		Criteria criteria = new Criteria(Column.getColumn("NetworkInfo", "WORKSTATIONID"),resourceID,QueryConstants.EQUAL);
		sql.setCriteria(criteria);
		DataObject dob = com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().get(sql);
		if (dob.containsTable("Resources")) {
			Row row = dob.getFirstRow("Resources");
			row.set("IPADDRESSES", null);
			dob.updateRow(row);
			if (dob.containsTable("NetworkInfo")) {
				dob.deleteRows("NetworkInfo", (Criteria) null);
			}
			ResourcesUtil.getInstance().update(dob);
		}
	}
	
	/**
	 * Splits search keys such as "ci_x_fields.udf_sline_123" into the section "ci_x_fields", the
	 * attribute id 123 and the data type sline. It then groups {column, value, type} entries by
	 * the table mapped to the section; sline, mline and pick are strings, long and date are
	 * numeric, and pickref is a reference carrying its source table and column.
	 */
	public JSONObject getSearchDetails(JSONObject jsonObject,Long ciTypeID) throws Exception{
		HashMap<String,String> map = getTableMap(ciTypeID);
		JSONObject result =  new JSONObject();
		Iterator itr = jsonObject.keys();
		while(itr.hasNext()){
			String fieldName = (String)itr.next();
			String key = fieldName.split("\\.")[0];
			String attributeStr = fieldName.split("\\.")[1];
			String attributeID = attributeStr.substring(attributeStr.lastIndexOf('_')+1,attributeStr.length());
			String dataType = attributeStr.substring(attributeStr.indexOf('_')+1,attributeStr.lastIndexOf('_'));
			String columnName = CMDBUtil.getInstance().getAttributeColumnName(Long.parseLong(attributeID));
			String tableName = map.get(key);
			
			JSONObject jObj = new JSONObject();
			if(dataType.equals("sline") || dataType.equals("mline") || dataType.equals("pick")){
				jObj.put("type", "string");
			}else if(dataType.equals("long") || dataType.equals("date")){
				jObj.put("type", "numeric");
			}
			
			if(dataType.equals("pickref")){
				Map<String,String> tableDetails = getSourceFieldsDetails(Long.parseLong(attributeID));
				jObj.put("refTable", tableDetails.get("table"));
				jObj.put("refColumn", tableDetails.get("column"));
				jObj.put("type", "reference");
			}
			
			if(result.has(tableName)){
				JSONArray arrObj = result.optJSONArray(tableName);
				jObj.put("column",columnName).put("value",jsonObject.getString(fieldName));
				arrObj.put(jObj);
				result.put(tableName, arrObj);
			} else {
				jObj.put("column",columnName).put("value",jsonObject.getString(fieldName));
				result.put(tableName,new JSONArray().put(jObj));
			}
		}
		return result;
	}
	
	/**
	 * Returns the source table and column of a reference attribute, read from its SourceFields
	 * row.
	 */
	private Map<String,String> getSourceFieldsDetails(Long attributeID) throws Exception{
		Map details = new HashMap();
		SelectQuery query = new SelectQueryImpl(Table.getTable("Attributes"));
		query.addSelectColumn(Column.getColumn("Attributes","ATTRIBUTEID"));
		query.addJoin(new Join("Attributes","SourceFields",new String[]{"SOURCEFIELDID"},new String[]{"SOURCEFIELDID"},Join.LEFT_JOIN));
		query.addSelectColumn(Column.getColumn("SourceFields","SOURCEFIELDID"));
		query.addSelectColumn(Column.getColumn("SourceFields","COLUMNNAME"));
		query.addSelectColumn(Column.getColumn("SourceFields","TABLENAME"));
		Criteria criteria = new Criteria(Column.getColumn("Attributes","ATTRIBUTEID"),attributeID,QueryConstants.EQUAL);
		query.setCriteria(criteria);
		Row row = com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().get(query).getFirstRow("SourceFields");
		details.put("table",row.getString("TABLENAME"));
		details.put("column",row.getString("COLUMNNAME"));
		return details;
	}
	
	/**
	 * Maps section names to CI type tables for the type and its parents. BaseElement becomes
	 * "ci_default_fields" and any other table becomes "ci_<lowercase name>_fields"; outside IT
	 * helpdesk a name such as A_B is cut to A first.
	 */
	public HashMap<String,String> getTableMap(Long ciTypeID) throws Exception{
		HashMap<String,String> map = new HashMap<String,String>();
		Vector vec = CMDBUtil.getInstance().getParentCITypeIds(ciTypeID,null);
		for(int i=0;i<vec.size();i++){
			String tableName = CMDBUtil.getCITypeTableName((Long)vec.get(i));
			if(!MDHSettings.getInstance().isITHelpdesk()){
				tableName = tableName.split("_")[0];
			}
			if(tableName.equals("BaseElement")){
				map.put("ci_default_fields",tableName);
			}else{
				map.put("ci_"+tableName.toLowerCase()+"_fields",tableName);
			}
		}
		return map;
	}
	
	/**
	 * Adds the parsed search details to a CI list query. Tables not yet in the query are
	 * left-joined on CIID, strings use a wildcard LIKE, numbers use EQUAL, and references join
	 * their source table once through its first primary key column. Every test is ANDed onto the
	 * query's existing criteria.
	 */
	public SelectQuery getModifiedSearchQuery(SelectQuery origQuery,JSONObject searchDetails) throws MetaDataException{
		Criteria criteria = origQuery.getCriteria();
		if(searchDetails.length() > 0){
			List<String> tablesList = getQueryTable(origQuery);
			Iterator itr = searchDetails.keys();
			while(itr.hasNext()){
				String tableName = (String)itr.next();
				if(!tablesList.contains(tableName)){
					origQuery.addJoin(new Join("CI",tableName.toUpperCase(),new String[]{"CIID"},new String[]{"CIID"},Join.LEFT_JOIN));
				}
				JSONArray jArray = searchDetails.getJSONArray(tableName);
				for(int i=0;i<jArray.length();i++){
					JSONObject jObj = (JSONObject)jArray.get(i);
					String columnName = (String)jObj.get("column");
					String value = (String)jObj.get("value");
					String type = (String)jObj.get("type");
					Criteria cri = null;
					if(type.equals("string")){
						cri = new Criteria(Column.getColumn(tableName.toUpperCase(),columnName.toUpperCase()),"*"+value+"*",QueryConstants.LIKE,false);
					}else if(type.equals("numeric")){
						cri=new Criteria(Column.getColumn(tableName.toUpperCase(),columnName.toUpperCase()),value,QueryConstants.EQUAL);
					}else if(type.equals("reference")){
						String refTable = jObj.optString("refTable").toUpperCase();
						String refPKColumn = MetaDataUtil.getTableDefinitionByName(refTable).getPrimaryKey().getColumnList().get(0);
						String refColumn = jObj.optString("refColumn").toUpperCase();
						if(!(tablesList.contains(refTable))){
							tablesList.add(refTable);
							origQuery.addJoin(new Join(tableName.toUpperCase(),refTable,new String[]{columnName.toUpperCase()},new String[]{refPKColumn.toUpperCase()},Join.LEFT_JOIN));
						}
						cri = new Criteria(Column.getColumn(refTable,refColumn),"*"+value+"*",QueryConstants.LIKE,false);
					}
					criteria = (criteria == null) ? cri : criteria.and(cri);
				}
			}
		}
		origQuery.setCriteria(criteria);
		return origQuery;
	}
	
	/**
	 * Returns the names of the tables already in the query, so the same table is not joined twice.
	 */
	private List<String> getQueryTable(SelectQuery origQuery){
		List<Table> tableList = origQuery.getTableList();
		List<String> tables = new ArrayList<String>();
		for(Table table : tableList){
			tables.add(table.getTableName());
		}
		return  tables;
	}
	
	public String getCombinedIPAddress(ArrayList<String> networkInfoList){
		String ipAddresses = "";
		for (String ipAddress : networkInfoList) {
			ipAddresses = ipAddresses.concat(ipAddress+",");
		}
		// Strip the trailing comma, if any
		if (!ipAddresses.isEmpty()) {
			ipAddresses = ipAddresses.substring(0, ipAddresses.length()-1);
		}
		return ipAddresses;
	}
	
	/**
	 * Returns the product ids of a type as text, or all product ids when the type id is null or
	 * not positive, read from AssetUtil's cached product data.
	 */
	public static String[] getProductsMap(Long typeId) throws Exception {
		DataObject componentDO = AssetUtil.getInstance().getAllComponentsDO();
		Criteria cr = null;
		if (typeId != null && typeId > 0) {
			cr = new Criteria(Column.getColumn("ComponentDefinition", "COMPONENTTYPEID"),typeId, QueryConstants.EQUAL);
		}
		Iterator iter2 = componentDO.getRows("ComponentDefinition", cr);
		ArrayList<String> products = new ArrayList<>();
		while (iter2.hasNext()) {
			Row comRow = (Row) iter2.next();
			Long key = (Long) comRow.get("COMPONENTID");
			products.add(key.toString());
		}
		String[] productIds = products.toArray(new String[products.size()]);
		return productIds;
	}
	
	
	/**
	 * Lists products not yet linked to a vendor given by id or name. It collects linked product
	 * ids 100 at a time, from start index 1, 101 and so on, and then runs the product list with an
	 * "is not" filter on them, reusing the caller's list_info. Without a vendor id or name it
	 * throws SDPAPIException 4012.
	 */
	public APIResult getUnassociatedProductsforVendor(APIRequest apiRequest) throws Exception {
		EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("get_unassociated_products", false);

		Long vendorId = null;
		String vendorName = null;
		JSONObject inputData = apiRequest.inputData.getInputJSON();
		if (inputData.has("vendor") && (inputData.get("vendor") !=JSONObject.NULL)) {
			JSONObject vendor = inputData.getJSONObject("vendor");
			if(vendor.has("id") && (vendor.get("id") != JSONObject.NULL)) {
				vendorId = inputData.getJSONObject("vendor").getLong("id");
			}
			if(vendor.has("name") && (vendor.get("name") != JSONObject.NULL)) {
				vendorName = (String) inputData.getJSONObject("vendor").get("name");
			}
		}

		JSONArray productIdsList = new JSONArray();
		JSONObject resultObject = null;
		Long start_index = 1l;
		do {
			JSONObject listinfo = new JSONObject();
			listinfo.put("fields_required", new JSONArray().put("product"));
			listinfo.put("start_index", start_index).put("sort_order", "asc").put("sort_field", "id").put("row_count", 100);
			APIResult apiResult = null;
			// A vendor id is preferred; the name is used only when no id is given.
			if(vendorId != null) {
				listinfo.put("search_criteria", new JSONObject().put("field", "vendor.id").put("condition", "is").put("values", new JSONArray().put(vendorId)));
				apiResult = SDPAPIUtil.invokeListAPICall("product_vendor_association",listinfo,null,null,true,false).result;
			}else if(vendorName != null) {
				listinfo.put("search_criteria", new JSONObject().put("field", "vendor.name").put("condition", "=").put("values", new JSONArray().put(vendorName)));
				apiResult = SDPAPIUtil.invokeListAPICall("product_vendor_association",listinfo,null,null,true,false).result;
			}else {
				throw new SDPAPIException(4012, "vendor");
			}

			resultObject = apiResult.getResultJSON(EntityOperation.GET);
			JSONArray productList = resultObject.getJSONArray("product_vendor_associations");

			for (int count = 0; count < productList.length(); count++) {
				JSONObject productObj = productList.getJSONObject(count).getJSONObject("product");
				productIdsList.put(productObj.getLong("id"));
			}
			if (resultObject.getJSONObject("list_info").getBoolean("has_more_rows")) {
				start_index += 100;
			}
		} while(resultObject.getJSONObject("list_info").getBoolean("has_more_rows"));

		JSONObject listInfo = new JSONObject(); 
		if(inputData.has("list_info") && (inputData.get("list_info") !=JSONObject.NULL)) {
			listInfo = inputData.getJSONObject("list_info");
		}
		listInfo.put("search_criteria", new JSONObject().put("field", "id").put("condition", "is not").put("values", productIdsList));
		APIResult apiResult = SDPAPIUtil.invokeListAPICall("product", listInfo, null, null,true,false).result;
		JSONObject productObject = apiResult.getResultJSON(EntityOperation.GET);
		er.setData(productObject);
		return new APIResult(er);	
	}

	/**
	 * The mirror of the vendor form: it lists vendors not yet linked to a product given by id or
	 * name, with the same paging and exclusion.
	 */
	public APIResult getUnassociatedVendorsforProduct(APIRequest apiRequest) throws Exception {
		EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("get_unassociated_vendors", false);

		Long productId = null;
		String productName = null;
		JSONObject inputData = apiRequest.inputData.getInputJSON();
		if (inputData.has("product") && (inputData.get("product") !=JSONObject.NULL)) {
			JSONObject product = inputData.getJSONObject("product");
			if(product.has("id") && (product.get("id") != JSONObject.NULL)) {
				productId = inputData.getJSONObject("product").getLong("id");
			}
			if(product.has("name") && (product.get("name") != JSONObject.NULL)) {
				productName = (String) inputData.getJSONObject("product").get("name");
			}
		}

		JSONArray vendorIdsList = new JSONArray();
		JSONObject resultObject = null;
		Long start_index = 1l;
		do {
			JSONObject listinfo = new JSONObject();
			listinfo.put("fields_required", new JSONArray().put("vendor"));
			listinfo.put("start_index", start_index).put("sort_order", "asc").put("sort_field", "id").put("row_count", 100);
			APIResult apiResult = null;
			if(productId != null) {
				listinfo.put("search_criteria", new JSONObject().put("field", "product.id").put("condition", "is").put("values", new JSONArray().put(productId)));
				apiResult = SDPAPIUtil.invokeListAPICall("product_vendor_association",listinfo,null,null,true,false).result;
			}else if(productName != null) {
				listinfo.put("search_criteria", new JSONObject().put("field", "product.name").put("condition", "=").put("values", new JSONArray().put(productName)));
				apiResult = SDPAPIUtil.invokeListAPICall("product_vendor_association",listinfo,null,null,true,false).result;
			}else {
				throw new SDPAPIException(4012, "product");
			}

			resultObject = apiResult.getResultJSON(EntityOperation.GET);
			JSONArray vendorList = resultObject.getJSONArray("product_vendor_associations");

			for (int count = 0; count < vendorList.length(); count++) {
				JSONObject vendorObj = vendorList.getJSONObject(count).getJSONObject("vendor");
				vendorIdsList.put(vendorObj.getLong("id"));
			}
			if (resultObject.getJSONObject("list_info").getBoolean("has_more_rows")) {
				start_index += 100;
			}
		} while(resultObject.getJSONObject("list_info").getBoolean("has_more_rows"));

		JSONObject listInfo = new JSONObject(); 
		if(inputData.has("list_info") && (inputData.get("list_info") !=JSONObject.NULL)) {
			listInfo = inputData.getJSONObject("list_info");
		}
		listInfo.put("search_criteria", new JSONObject().put("field", "id").put("condition", "is not").put("values", vendorIdsList));
		APIResult apiResult = SDPAPIUtil.invokeListAPICall("vendor", listInfo, null, null,true,false).result;
		JSONObject vendorObject = apiResult.getResultJSON(EntityOperation.GET);
		er.setData(vendorObject);
		return new APIResult(er);	
	}
	
	/**
	 * Gets the max count for search.
	 *
	 * @return the max count for search
	 */
	private static int getMaxCountForSearch() {
		// Reads the search limit from global config, keeping 0 when the value is missing or not a
		// number, and caps it at 1000, for example a setting of 5000 becomes 1000.
		Integer asset_count = 0;
		Object val = null;
		try {
			val = ServiceDeskUtil.getInstance().getGlobalConfigParamValue("Asset_Workstation_Global_Search", "searchLimit");
			if(val != null) {
				asset_count = Integer.parseInt((String)val);
			}
		}
		catch (Exception e) {
			LOGGER.log(Level.SEVERE,"Data inconsistency detected in the globalconfig table for paramname asset_count.");
			e.printStackTrace();
		}

		if(asset_count>1000) {
			asset_count = 1000; //we can't have global search limit more than 1000 so we are keeping it as 1000
			LOGGER.log(Level.WARNING,"we can't have global search limit more than 1000 so we are keeping it as 1000");
		}
		return asset_count;
	}
	
	/**
	 * True when the resource is marked loanable; query errors are printed and give false.
	 */
	public static boolean isLoanableAsset(Long resourceId){
		Boolean isLoanableAsset = false;
		SelectQuery sq = new SelectQueryImpl(Table.getTable("Resources"));
		sq.addSelectColumn(Column.getColumn("Resources", "RESOURCEID"));
		Criteria crit = new Criteria(Column.getColumn("Resources", "ISLOANABLE"),true,QueryConstants.EQUAL);
		crit = crit.and(new Criteria(Column.getColumn("Resources", "RESOURCEID"),resourceId,QueryConstants.EQUAL));
		sq.setCriteria(crit);
		try {
			DataObject dObj = com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().get(sq);
			if(dObj != null && dObj.containsTable("Resources")){
				isLoanableAsset = true;
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
		return isLoanableAsset;
	}
	
	/**
	 * Checks if is site admin allowed for user.
	 *
	 * @param entityID the entity ID
	 * @return the boolean
	 * @throws Exception the exception
	 */
	public Boolean isSiteAdminAllowedForUser(Long entityID) throws Exception {
		// True when the other user's site, with -1 read as no site, is among the sites mapped to
		// the current user.
		Boolean toReturn = true;
		Long siteID = ServiceDeskUtil.getInstance().getUserSite(entityID);
		if(siteID == -1) {
			siteID = null;
		}
		Vector<Long> siteIDs = ServiceDeskUtil.getInstance().getUserSiteMappingCache(ServiceDeskUtil.getInstance().getUserId());
		if(!siteIDs.contains(siteID)) {
			toReturn = false;
		}

		return toReturn;
	}
	
	/**
	 * Checks if is logged user allowed for user.
	 *
	 * @param userID the user ID
	 * @return the boolean
	 * @throws Exception the exception
	 */
	public Boolean isLoggedUserAllowedForUser(Long userID) throws Exception {
		// Without restricted access every user is allowed; otherwise the two users must share a
		// site, or the other user's site must be one of the current user's sites.
		if(!ServiceDeskUtil.getInstance().isRestrictedAccess()) {
			return true;
		}
		Vector loggedInUserSiteIds = ServiceDeskUtil.getInstance().getUserSiteMappingCache(ServiceDeskUtil.getInstance().getUserId());
		Vector siteIds = ServiceDeskUtil.getInstance().getUserSiteMappingCache(userID);
		loggedInUserSiteIds.retainAll(siteIds);

		//If there is no common sites between users, check if the logged in user is a site admin then the operation is allowed for the logged in user.
		if(loggedInUserSiteIds.isEmpty() && !isSiteAdminAllowedForUser(userID)){
			return false;
		}

		return true;
	}
	
	/**
	 * Checks if is user allowed for site.
	 *
	 * @param userId the user id
	 * @param siteId the site id
	 * @return true, if is user allowed for site
	 * @throws Exception the exception
	 */
	public boolean isUserAllowedForSite(Long userId, Long siteId) throws Exception {
        // A user id of 0 means the current user. With restricted access a null site needs the
        // "Resources not in any site" role, and any other site must be one of the user's sites;
        // without restricted access every site is allowed.
        userId = userId.longValue() != 0l ? userId : ServiceDeskUtil.getInstance().getUserId();
        Boolean isUserAllowed = true;
        if (ServiceDeskUtil.getInstance().isRestrictedAccess()) {
            //"Restricted to the assigned sites" is enabled. Check the site of the user
            isUserAllowed = false;
            Map siteDetails = ServiceDeskUtil.getInstance().getUserSites(userId);
            if (siteId == null && ServiceDeskUtil.getInstance().isUserContainsRole("Resources not in any site") || (siteId != null && siteDetails.containsKey(siteId))) {
                isUserAllowed = true;
            }
        }
        return isUserAllowed;
    }
	
	/**
	 * Checks if is user allowed for department.
	 *
	 * @param userId the user id
	 * @param deptId the dept id
	 * @return true, if is user allowed for department
	 * @throws Exception the exception
	 */
	public boolean isUserAllowedForDepartment(Long userId, Long deptId) throws Exception {
		// A deleted or unknown department is refused; an active one is checked through the site of
		// its CI.
		if(isActiveDepartment(deptId)) {
			return isUserAllowedForCI(userId, CMDBUtil.getInstance().getCIIDForDepartment(deptId));
		}
        return false;
    }
	
	/**
	 * Checks if is user allowed for asset.
	 *
	 * @param userId the user id
	 * @param assetId the asset id
	 * @return true, if is user allowed for asset
	 * @throws Exception the exception
	 */
	public boolean isUserAllowedForAsset(Long userId, Long assetId) throws Exception {
		// Checks the asset through the site of its CI.
		return isUserAllowedForCI(userId, AssetUtil.getInstance().getCIIDForResourceId(assetId));
    }
	
	/**
	 * Validate asset permission for CI id.
	 *
	 * @param userId the user id
	 * @param ciId the ci id
	 * @return the boolean
	 * @throws Exception the exception
	 */
	public boolean isUserAllowedForCI(Long userId, Long ciId) throws Exception {
        // With restricted access to Assets the CI's site decides: no site needs the "Resources not
        // in any site" role, and a site must be one of the user's; a missing CI is refused.
        userId = userId.longValue() != 0l ? userId : ServiceDeskUtil.getInstance().getUserId();
        if (ServiceDeskUtil.getInstance().isRestrictedAccess("Assets", userId)) {
            Criteria criteria = new Criteria(Column.getColumn("CI", "CIID"), ciId, QueryConstants.EQUAL);
            DataObject ciDO = com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().get("CI", criteria);
            if(ciDO.containsTable("CI")) {
            	Long siteId = (Long)ciDO.getFirstValue("CI", "SITEID");
            	if (siteId == null) {
            		return ServiceDeskUtil.getInstance().isUserContainsRole("Resources not in any site");
            	}

            	Map siteDetails = ServiceDeskUtil.getInstance().getUserSites(userId);
            	if ((siteId != null && siteDetails.containsKey(siteId))) {
            		return true;
            	}
            }
            return false;
        }
        return true;
	}
	
	/**
	 * All allowed assets.
	 *
	 * @param assets the assets
	 * @return the array list
	 * @throws Exception the exception
	 */
	public ArrayList<Long> allowedAssets(JSONArray assets) throws Exception{
		// Accepts entries that are objects with an id or plain numbers, and returns the ids whose
		// site the current user may see; ids without a ResourceLocation row are not returned.
		ArrayList<Long> allowedAssets = new ArrayList<Long>(); 
		ArrayList<Long> asset_Ids = new ArrayList<Long>();
		for(int i=0;i<assets.length();i++) {
			Long asset = null;
			if(assets.optJSONObject(i) != null && assets.optJSONObject(i).has("id")) {
				asset = assets.optJSONObject(i).optLong("id");
				asset_Ids.add(asset);
			}else {
				asset = assets.optLong(i);
				asset_Ids.add(asset);
			}
		}
		SelectQuery selQuery = new SelectQueryImpl(Table.getTable("ResourceLocation"));
		selQuery.addSelectColumn(Column.getColumn("ResourceLocation", "SITEID"));
		selQuery.addSelectColumn(Column.getColumn("ResourceLocation", "RESOURCEID"));

		Criteria c = new Criteria(Column.getColumn("ResourceLocation", "RESOURCEID"), asset_Ids.toArray(), QueryConstants.IN);
		selQuery.setCriteria(c);

		DataObject locationDO = ResourcesUtil.getInstance().get(selQuery);	
		Long userId = ServiceDeskUtil.getInstance().getUserId();
		if(locationDO != null) {
			Iterator itr = locationDO.getRows("ResourceLocation");
			while(itr.hasNext()) {
				Row r = (Row)itr.next();
				Long resourceid = r.getLong("RESOURCEID");
				Long curSiteId = r.getLong("SITEID");
				if(isUserAllowedForSite(userId,curSiteId)){
					allowedAssets.add(resourceid);
				}
			}
		}
		return allowedAssets;
	}
	
	/**
	 * Checks if is active department.
	 *
	 * @param deptId the dept id
	 * @return the boolean
	 * @throws Exception the exception
	 */
	public Boolean isActiveDepartment(Long deptId) throws Exception{
		// True only when the department exists and ISDELETED is false.
		SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("DepartmentDefinition"));
		sq.addSelectColumn(Column.getColumn("DepartmentDefinition", "DEPTID"));
		sq.addSelectColumn(Column.getColumn("DepartmentDefinition", "ISDELETED"));
		Criteria c = new Criteria(Column.getColumn("DepartmentDefinition", "DEPTID"), deptId, QueryConstants.EQUAL);
		sq.setCriteria(c);

		DataObject depts = ResourcesUtil.getInstance().get(sq);
		if(depts != null && depts.containsTable("DepartmentDefinition")) {
			Row r = depts.getFirstRow("DepartmentDefinition");
			if(!r.getBoolean("ISDELETED")) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Gets the department name from the LRU cache, falling back to the department API.
	 *
	 * @param deptId the dept id
	 * @return the department name from LRU cache
	 * @throws Exception the exception
	 */
	public String getDepartmentNameFromLRUCache(Long deptId) throws Exception {
		// Reads the department from the LRU cache and falls back to the department API; it returns
		// null when neither gives a result.
		String deptName = null;
		JSONObject deptJSON = (JSONObject) CacheUtil.getFromLRUCache("DEPARTMENT_DO", deptId);
		if(deptJSON == null) {
			deptJSON=SDPAPIUtil.getJSONObjectForEntity("department",deptId, EntityOperation.GET, null, null, false,null);
		}
		if(deptJSON !=null) {
			deptName=deptJSON.optString("name");
		}
		return deptName;
	}
	

	/**
	 * Get the Dept Name and Site Name
	 * @return Dept Name, Site Name
	 * @throws Exception
	 */
	
	public String getDepartmentSiteName(Long deptId) throws Exception{
		// Returns "Department, Site", for example "Finance, Head Office". The site name comes from
		// the site object or from its id, the department name alone is returned when there is no
		// site, and an empty string is returned when the department cannot be found.
		String toReturn = "";
		JSONObject deptJSON = (JSONObject) CacheUtil.getFromLRUCache("DEPARTMENT_DO", deptId);
		if(deptJSON == null) {
			deptJSON=SDPAPIUtil.getJSONObjectForEntity("department",deptId, EntityOperation.GET, null, null, false,null);
		}
		if(deptJSON == null) {
			return toReturn;
		}
		toReturn = deptJSON.optString("name");
		JSONObject siteJSON = deptJSON.optJSONObject("site");
		if(siteJSON != null) {
			if(siteJSON.has("name")) {
				toReturn+=", "+siteJSON.optString("name");
			}else {
				if(siteJSON.has("id")) {
					toReturn+=", "+ServiceDeskUtil.getInstance().getSiteName(siteJSON.optLong("id"));
				}
			}
		}
		return toReturn;
	}
}
