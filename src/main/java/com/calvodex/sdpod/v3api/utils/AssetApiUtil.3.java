package com.calvodex.sdpod.v3api.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.asset.util.DepreciationUtil;
import com.adventnet.servicedesk.common.util.CommonAssetUtil;
import com.adventnet.servicedesk.setup.util.ResourceStateInfoUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.bean.AssetBean;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * Static and instance helpers for asset components, vendors, costs, depreciation values,
 * loans, resource states and associated resources.
 */
public class AssetApiUtil {

    /**
     * Inserts a price only when no row exists yet for this component and vendor, both ids are
     * non-null, and vendorId and cost are non-zero. An existing price is never overwritten, so a
     * repeat call with a different cost does nothing. Warranty years and months start at zero.
     */
    public static void addComponentVendor(Long componentId, Long vendorId, Double cost) throws Exception {

        SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("ComponentVendor"));
        sqImpl.addSelectColumn(Column.getColumn("ComponentVendor", "*"));
        Criteria criteria = new Criteria(Column.getColumn("ComponentVendor", "COMPONENTID"), componentId, 0);
        criteria = criteria.and(Column.getColumn("ComponentVendor", "VENDORID"), vendorId, 0);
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
     * Calendar.MONTH is zero-based, so in March this looks for MONTH 2; stored rows must use the
     * same numbering. Returns 0 when the table or this month's row is absent.
     */
    public static Double getCurentBookValueOfAsset(DataObject dobj) throws Exception {
        Double currentBookValue = 0D;
        Calendar calendar = Calendar.getInstance(Locale.US);
        int month = calendar.get(Calendar.MONTH);
        int year = calendar.get(Calendar.YEAR);
        Criteria criteria = new Criteria(Column.getColumn("ResourceDepreciationValue", "YEAR"), Integer.valueOf(year), 0);
        criteria = criteria.and(Column.getColumn("ResourceDepreciationValue", "MONTH"), Integer.valueOf(month), 0);
        if (dobj.containsTable("ResourceDepreciationValue")) {
            Row resourceBookValueRow = dobj.getRow("ResourceDepreciationValue", criteria);
            if (resourceBookValueRow != null) {
                currentBookValue = (Double) resourceBookValueRow.get("BOOKVALUE");
            }
        }
        return currentBookValue;
    }

    /**
     * Reads ISSERVER from the first SystemInfo row. Returns false when the workstation has no row.
     */
    public boolean isServer(Long wsId) throws Exception {
        DataObject dob = com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().get("SystemInfo", new Criteria(Column.getColumn("SystemInfo", "WORKSTATIONID"), wsId, 0));

        if (!dob.isEmpty()) {
            Row r = dob.getFirstRow("SystemInfo");
            return (Boolean) r.get("ISSERVER");
        }
        return false;
    }

    /**
     * The map always has all six keys. A value stays null when assetId is null or no matching cost
     * exists. Purchase cost comes from one row, disposal cost sums every disposal row, and
     * operational cost sums every other factor. Each cost is rounded to two decimals before
     * adding, so operational rows of 12.5 and 7.25 give 19.75.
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

                // Factor ids are looked up by these exact names, so they must match the stored
                // cost factor names.
                purchaseCostFactor = CommonAssetUtil.getInstance().getCostFactorId("Purchase Cost");

                disposalCostFactor = CommonAssetUtil.getInstance().getCostFactorId("Disposal Cost");

                Criteria purchaseCostCri = new Criteria(Column.getColumn("ResourceCost", "RESOURCECOSTFACTORID"), purchaseCostFactor, 0);

                Long[] costFactors = { purchaseCostFactor, disposalCostFactor };

                // Every cost factor other than purchase and disposal counts as operational cost
                Criteria operationalCostCri = new Criteria(Column.getColumn("ResourceCost", "RESOURCECOSTFACTORID"), costFactors, 9);

                Criteria disposalCostCri = new Criteria(Column.getColumn("ResourceCost", "RESOURCECOSTFACTORID"), disposalCostFactor, 0);

                Iterator<?> operationalCostRows = resCostDO.getRows("ResourceCost", operationalCostCri);

                Iterator<?> disposalCostRows = resCostDO.getRows("ResourceCost", disposalCostCri);

                // Only one purchase cost row is read, even if several match.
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
                        // Starting from null means an asset without operational rows reports null
                        // rather than 0.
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
            // Current cost is computed only when a purchase cost exists. Component and total cost
            // are computed whenever assetId is non-null, even without ResourceCost rows.
            if (purchaseCost != null) {
                currentCost = com.calvodex.servicedesk.asset.util.AssetCostUtil.getInstance().getCurrentCost(assetId);
            }
            componentCost = com.calvodex.servicedesk.asset.util.AssetCostUtil.getInstance().getComponentCost(assetId);
            totalCost = com.calvodex.servicedesk.asset.util.AssetCostUtil.getInstance().getTotalCost(purchaseCost, operationalCost, disposalCost, componentCost);
        }

        costs.put("PurchaseCost", purchaseCost);
        costs.put("OperationalCost", operationalCost);
        costs.put("DisposalCost", disposalCost);
        costs.put("CurrentCost", currentCost);
        costs.put("ComponentCost", componentCost);
        costs.put("TotalCost", totalCost);

        return costs;
    }

    /**
     * Both a Barcodes row and a Resources row must already be in dObj. The resource is linked by
     * copying BARCODEID.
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
     * Throws a ServiceDeskException with the no-data error code when the vendor is not found, so
     * callers never receive an empty result.
     */
    public  static DataObject getVendorDetails(Long vendorID) throws Exception{
        Criteria criteria = new Criteria(Column.getColumn("SDOrganization", "ORG_ID"), vendorID, 0);
        DataObject vendorDO = ResourcesUtil.getInstance().getForPersonality("OrganizationInfo", criteria);
	if (vendorDO.isEmpty() && !vendorDO.containsTable("SDOrganization")){
    		ServiceDeskException sde = new ServiceDeskException("Vendor does not exist.");
    		sde.setErrorCode(ServiceDeskUtil.getInstance().getAdventNetErrorCode("ER_NO_DATA_EXISTS"));
    		throw sde;
	}
        return vendorDO;
    }
    
    /**
     * Relies on getVendorDetails having thrown for a missing vendor, so an SDOrganization row is
     * expected here.
     */
    public  String getVendorName(Long vendorID) throws Exception{
        DataObject dobj = getVendorDetails(vendorID);
        Row row = dobj.getFirstRow("SDOrganization");
        return row.getString("NAME");
    }
    /**
     * Only the in-memory assetDO is changed by the row additions and deletions here; they reach
     * the database when the caller saves it. Both product types must resolve to non-null names,
     * since equals is called on them. When the product type changes, the old type's detail row
     * (SystemInfo or MobileDevices) is dropped and a blank one for the new type is added.
     */
    public static void updateComponentIdChanges(DataObject assetDO, Long newComponentId, Long oldComponentId, AssetBean currentBean) throws Exception {
		String newComponentType = AssetUtil.getInstance().getComponentType(newComponentId);

		String oldComponentType = AssetUtil.getInstance().getComponentType(oldComponentId);

		Row resourceRow = assetDO.getFirstRow("Resources");

		Long resourceId = (Long) resourceRow.get("RESOURCEID");

		String resourceName = (String) resourceRow.get("RESOURCENAME");

		resourceRow.set("COMPONENTID", newComponentId);

		assetDO.updateRow(resourceRow);

		// The flag is read only when the product type changes, so depreciation is recalculated
		// only in that case.
		Boolean isDepreciationConfigured = Boolean.valueOf(false);

		if (!newComponentType.equals(oldComponentType)) {

			isDepreciationConfigured = (Boolean) resourceRow.get("ISDEPRECIATIONCONFIGURED");

			if ((oldComponentType.equals(AssetUtil.getInstance().getEditedProductType("Workstation"))) || (oldComponentType.equals(AssetUtil.getInstance().getEditedProductType("Server")))) {

				Criteria c = new Criteria(Column.getColumn("SystemInfo", "WORKSTATIONID"), resourceId, 0);

				DataObject systemInfoDO = com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().get("SystemInfo", c);

				// Merging the stored rows first puts them in assetDO, so the deleteRow below
				// removes the persisted row when assetDO is saved, not just a local copy.
				assetDO.merge(systemInfoDO);

				if (assetDO.containsTable("SystemInfo")) {

					Row systemInfoRow = assetDO.getFirstRow("SystemInfo");

					assetDO.deleteRow(systemInfoRow);
				}
			} else if ((oldComponentType.equals(AssetUtil.getInstance().getEditedProductType("Smart Phone"))) || (oldComponentType.equals(AssetUtil.getInstance().getEditedProductType("Tablet")))) {

				Criteria mobileCriteria = new Criteria(Column.getColumn("MobileDevices", "RESOURCEID"), resourceId, 0);

				DataObject mobileDO = com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().get("MobileDevices", mobileCriteria);

				assetDO.merge(mobileDO);

				if (assetDO.containsTable("MobileDevices")) {

					Row mobileRow = assetDO.getFirstRow("MobileDevices");

					assetDO.deleteRow(mobileRow);
				}

			}

			// This runs after the old row is deleted. For example, Workstation to Server deletes
			// the existing SystemInfo row and adds a fresh one with only the id, the name and
			// ISSERVER set, so earlier system details are not carried over.
			if ((newComponentType.equals(AssetUtil.getInstance().getEditedProductType("Smart Phone"))) || (newComponentType.equals(AssetUtil.getInstance().getEditedProductType("Tablet")))) {

				Row mobileRow = new Row("MobileDevices");

				mobileRow.set("RESOURCEID", resourceId);

				assetDO.addRow(mobileRow);
			} else if ((newComponentType.equals(AssetUtil.getInstance().getEditedProductType("Workstation"))) || (newComponentType.equals(AssetUtil.getInstance().getEditedProductType("Server")))) {

				Row systemInfoRow = new Row("SystemInfo");

				systemInfoRow.set("WORKSTATIONID", resourceId);
				systemInfoRow.set("WORKSTATIONNAME", resourceName);

				if (newComponentType.equals(AssetUtil.getInstance().getEditedProductType("Server"))) {
					systemInfoRow.set("ISSERVER", Boolean.valueOf(true));
				}
				systemInfoRow.set("ISMANUALLYUPDATED", Boolean.valueOf(true));

				assetDO.addRow(systemInfoRow);
			}

			// Network rows are removed only when moving from an IT type to a non-IT type. The rows
			// are deleted in the fetched object and then merged, so the deletion is saved together
			// with assetDO.
			if ((!AssetUtil.getInstance().isITAssetComponentType(newComponentType)) && (AssetUtil.getInstance().isITAssetComponentType(oldComponentType))) {
				Criteria cri = new Criteria(Column.getColumn("NetworkInfo", "WORKSTATIONID"), resourceId, 0);

				DataObject dob = com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().get("NetworkInfo", cri);

				if ((dob != null) && (!dob.isEmpty())) {

					dob.deleteRows("NetworkInfo", (Criteria) null);

					assetDO.merge(dob);
				}
			}

		}

		// Check whether depreciation is configured or not
		if (isDepreciationConfigured.booleanValue()) {
			new DepreciationUtil().depreciationCalculation(resourceId);
		}
		
		String newResTypeId = AssetUtil.getInstance().getCategoryForComponentDefinition(newComponentId);
		String oldResTypeId = AssetUtil.getInstance().getCategoryForComponentDefinition(oldComponentId);
		
		/*When the product type changes from an 'Asset' type to a 'Component' type, all its associates
		 * are first moved to 'In Store' with the audit "After changing the product type of the parent asset,
		 * the child assets are moved to In Store.". The resource itself is then moved to 'In Store' if its
		 * current state has ownership enabled.
		 */
		if("Component".equals(newResTypeId) && "Asset".equals(oldResTypeId)){
			// Associated children are moved to In Store before the parent's own state is handled.
			List childResIds = AssetUtil.getInstance().getAssociatedResources(resourceId);//All its associates.
			for(int i=0;i<childResIds.size();i++){
				Long rId = (Long)childResIds.get(i);
				AssetUtil.getInstance().handleState(rId, CommonAssetUtil.getInstance().getAssetStateId("In Store"), ServiceDeskUtil.getInstance().getUserId(), true, "After changing the product type of the parent asset, the child assets are moved to In Store.");
			}
			
			// A state with ownership enabled is replaced by In Store. Any other state is passed
			// back unchanged to handleState.
			Long stateId = (Long)resourceRow.get("RESOURCESTATEID");
			if(ResourceStateInfoUtil.getInstance().isOwnershipEnabled(stateId)){
				stateId = CommonAssetUtil.getInstance().getAssetStateId("In Store");
			}
			AssetUtil.getInstance().handleState(resourceId, stateId, ServiceDeskUtil.getInstance().getUserId(),true);
		}
	}

    /**
     * The VM host table is checked first. Either table containing the resource gives true.
     */
    public static boolean isVirtualDevice(Long resId) throws Exception {
        DataObject dObj = null;
      //To check resource is VM hosts
        dObj = com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().get("VMHosts", new Criteria(Column.getColumn("VMHosts", "WORKSTATIONID"), resId, 0));
        if (dObj != null && dObj.containsTable("VMHosts")) {
            return true;
        } //To check resource is VM info
        else {
            dObj = com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().get("VMInfo", new Criteria(Column.getColumn("VMInfo", "WORKSTATIONID"), resId, 0));
            if (dObj != null && dObj.containsTable("VMInfo")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Passes false, so component-type associates are included.
     */
    public static List<Long> getImmediateAssociatedResources(Long resourceId) throws Exception {
        return getImmediateAssociatedResources(resourceId, false);
    }
    
    /**
     * True only when the id names the product type that getEditedProductType returns for Server.
     */
    public static boolean isServerProduct(Long compTypeId) throws Exception {
		Criteria c = new Criteria(Column.getColumn("ComponentType", "COMPONENTTYPEID"), compTypeId, 0);
		c = c.and(new Criteria(Column.getColumn("ComponentType", "COMPONENTTYPENAME"), AssetUtil.getInstance().getEditedProductType("Server"), 0));

		DataObject dob = com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().get("ComponentType", c);

		if (!dob.isEmpty()) {
			return true;
		}
		return false;
	}
    
    /**
     * Marks only the first matching loan row as returned. The resource state is left as it is, and
     * nothing happens when no row matches.
     */
    public static void returnLoanedAssetWithoutChangingState(Long resourceId,Long loanId) throws Exception{
	    Criteria cri = new Criteria( Column.getColumn("LoanResources","RESOURCEID"),resourceId,0);
	    cri = cri.and(new Criteria(Column.getColumn("LoanResources","LOANID"),loanId,0));
	    DataObject dObj = com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().get("LoanResources",cri);
	    if( dObj != null && dObj.containsTable("LoanResources")){
	 	    Row loanRow = dObj.getFirstRow("LoanResources");
		    loanRow.set("ISRETURNED",true);
		    dObj.updateRow(loanRow);
		    com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().update(dObj);
	    }
	}
    
    /**
     * false selects states where ownership is mandatory. true selects states that maintain
     * ownership without making it mandatory, so the two results never overlap. Returns an empty
     * list when nothing matches.
     */
    public static ArrayList<Long> getOwnerMandatoryStates(boolean maintainOwnershipOnly) throws Exception{
    	Criteria cri = null;
    	if(!maintainOwnershipOnly){
    		 cri = new Criteria(Column.getColumn("ResourceState","ISOWNERSHIPMANDATORY"),true,0);
    	}
    	else{
    		cri = new Criteria(Column.getColumn("ResourceState","MAINTAINOWNERSHIP"),true,0);
	       	cri = cri.and(new Criteria(Column.getColumn("ResourceState","ISOWNERSHIPMANDATORY"),false,0));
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
     * A missing row gives 0, which cannot be told apart from a zero price. addComponentVendor
     * never stores a zero cost.
     */
    public static Double getPriceForVendor(Long vendorId,Long componentId) throws Exception{
	    Criteria cri = new Criteria(Column.getColumn("ComponentVendor","VENDORID"),vendorId,0);
	    cri=cri.and(new Criteria(Column.getColumn("ComponentVendor","COMPONENTID"),componentId,0));
	    DataObject priceObj=com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().get("ComponentVendor",cri);
	    if(priceObj!=null && priceObj.containsTable("ComponentVendor")){
		Row priceRow=priceObj.getFirstRow("ComponentVendor");
		return (Double)priceRow.get("COMPONENTPRICE");
	    }
	    return 0D;
	}
    
    /**
     * Returns the RESOURCEID of every association pointing at resourceId, or an empty list when
     * there are none. The joins exist so the ResourceType.TYPE column is available to the
     * excludeComponent filter.
     */
    public static List<Long> getImmediateAssociatedResources(Long resourceId, boolean excludeComponent) throws Exception {
        List<Long> associatedResources = new ArrayList<Long>();
        SelectQuery sql = new SelectQueryImpl(Table.getTable("ResourceAssociation"));
        sql.addSelectColumn(Column.getColumn(null, "*"));
        sql.addJoin(new Join("ResourceAssociation", "Resources", new String[] { "RESOURCEID" }, new String[] { "RESOURCEID" }, 1));
        sql.addJoin(new Join("Resources", "ComponentDefinition", new String[] { "COMPONENTID" }, new String[] { "COMPONENTID" }, 1));
        sql.addJoin(new Join("ComponentDefinition", "ComponentType", new String[] { "COMPONENTTYPEID" }, new String[] { "COMPONENTTYPEID" }, 1));
        sql.addJoin(new Join("ComponentType", "ResourceType", new String[] { "RESOURCETYPEID" }, new String[] { "RESOURCETYPEID" }, 1));

        Criteria criteria = new Criteria(Column.getColumn("ResourceAssociation", "ASSTTORESOURCEID"), resourceId, 0);
        if (excludeComponent) {
            criteria = criteria.and(new Criteria(Column.getColumn("ResourceType", "TYPE"), "Component", 1));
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
     * An id that matches no product type also yields true.
     */
    public static boolean isNWAdapterAllowed(Long comTypeId) throws Exception{
	    SelectQuery sq = new SelectQueryImpl(Table.getTable("ComponentType"));
	    sq.addSelectColumn(Column.getColumn("ComponentType", "COMPONENTTYPEID"));
	    sq.addSelectColumn(Column.getColumn("ResourceCategory","CATEGORY"));
	    sq.addSelectColumn(Column.getColumn("ResourceType","TYPE"));
	    Join join1 = new Join("ComponentType", "ResourceCategory", 
		    new String[] {"RESOURCECATEGORYID"}, 
		    new String[]{"RESOURCECATEGORYID"}, 
		    2);
	    sq.addJoin(join1);
	    Join join2 = new Join("ComponentType", "ResourceType", 
	    	    new String[] {"RESOURCETYPEID"}, 
	    	    new String[]{"RESOURCETYPEID"}, 
	    	    2);
	    sq.addJoin(join2);
	    // Non-IT and component product types do not allow network adapters
	    Criteria cri = new Criteria(Column.getColumn("ComponentType","COMPONENTTYPEID"),comTypeId,0);
	    Criteria crit = new Criteria(Column.getColumn("ResourceCategory","CATEGORY"),"Non-IT",0);
	    crit = crit.or(new Criteria(Column.getColumn("ResourceType","TYPE"),"Component",0));
	    cri = cri.and(crit);
	    sq.setCriteria(cri);
	    DataObject dObj = com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().get(sq);
	    if(dObj != null && dObj.containsTable("ComponentType")){
		    return false;	
	    }
	    return true;
    }

}
