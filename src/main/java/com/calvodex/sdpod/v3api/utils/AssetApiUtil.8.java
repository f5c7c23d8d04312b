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
import com.adventnet.servicedesk.asset.util.DepreciationUtil;
import com.adventnet.servicedesk.cmdb.util.CMDBUtil;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.servicedesk.asset.util.AssetCostUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class AssetApiUtil {

    /**
     * Existing cost rows are updated; a resource without calculated costs gets them added instead.
     * A null assetID does nothing.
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

    private void updateCostsOfAsset(DataObject dobj, Long assetID, Boolean isResourceUpdate) throws Exception {
		if (assetID != null) {
            SelectQuery query = new SelectQueryImpl(new Table("ResourceToCost"));
            query.addSelectColumn(Column.getColumn("ResourceToCost", "*"));
            Criteria resCriteria = new Criteria(Column.getColumn("ResourceToCost", "RESOURCEID"), assetID, 0);
            query.setCriteria(resCriteria);
            DataObject costObj = com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().get(query);
            // Only reached when costs are already calculated, so a ResourceToCost row is expected
            // for this resource.
            Row costRow = costObj.getFirstRow("ResourceToCost");

            // A resource update recomputes all four costs; otherwise only the depreciated current
            // cost is refreshed.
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
            // The changes reach the caller through the merge into dobj.
            dobj.merge(costObj);

            //Setting parent resource total cost and depreciated value.
            Boolean isAsset =  AssetUtil.getInstance().isAsset(assetID);
            // Costs roll up through parents: each non-asset resource refreshes its parent with a
            // full update, stopping at an asset or when no parent is found. isResourceUpdate must
            // not be null, as it is unboxed here.
            if(!isAsset && isResourceUpdate){
                Long parentID = AssetUtil.getInstance().getParentResourceID(assetID);
				if(parentID!=null){
					updateAssetCosts(dobj, parentID, true);
				}
            }
        }
    }





    /**
     * Returns true when the key must be left out for the current user, build or remote mode.
     */
    private boolean isKeyExcluded(String key, JSONObject obj) throws Exception {

        // Barcode shows in local mode only to users who can create or modify inventory.
        if (!AssetUtil.isRemote && key.equals("barcode")) {
            if (!(ServiceDeskUtil.getInstance().isUserContainsRole("CreateInventoryWS") || ServiceDeskUtil.getInstance().isUserContainsRole("ModifyInventoryWS"))) {
                return true;
            }
        }

        if (!AssetUtil.isRemote && key.equals("groups")) {
            if ((ServiceDeskUtil.isMSPLicense() && ServiceDeskUtil.getInstance().isUserContainsRole("SDAccountManager")) || (obj.optString("display_name").equals("sdp.inventory.breadcrumb.managegroups") && !ServiceDeskUtil.getInstance().isUserContainsRole("ViewInventoryWS")) || (obj.optString("display_name").equals("sdp.inventory.breadcrumb.newgroups") && !ServiceDeskUtil.getInstance().isUserContainsRole("CreateInventoryWS"))) {
                return true;
            }
        }

        // Remote mode always hides groups, asset_loan, barcode and asset_replenishment.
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

        // Booking settings show only outside an asset build and only to BookingAdmin; the registry
        // below also admits BookingTechnician.
        if((key.equals("booking.settings") && !(!ServiceDeskUtil.getInstance().isAssetBuild() && ServiceDeskUtil.getInstance().isUserContainsRole("BookingAdmin"))))
            return true;

        if((key.equals("booking.registry") && !(!ServiceDeskUtil.getInstance().isAssetBuild() && (ServiceDeskUtil.getInstance().isUserContainsRole("BookingTechnician") || ServiceDeskUtil.getInstance().isUserContainsRole("BookingAdmin")))))
            return true;

        return false;
    }

    public String getConcatenatedString(JSONArray inputData, String key) {
        String data = "";
        for (int i = 0; i < inputData.length(); i++) {
            JSONObject object = inputData.getJSONObject(i);
            // optString gives "" for a missing key, so missing, empty and "-" values are all
            // skipped alike.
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

    public void removeExtraFields(EntityBeanObject entityJSON, List<String> list) throws CloneNotSupportedException {
        if (list != null) {
            ArrayList<String> requiredFields = getTrimmedList(list);
            if (requiredFields != null && !requiredFields.isEmpty()) {
                EntityBeanObject eob = (EntityBeanObject) entityJSON.clone();
                Iterator itr = eob.keys();
                // Keys come from the clone while removals hit entityJSON, so removing fields never
                // disturbs the running iterator.
                while (itr.hasNext()) {
                    String key = (String) itr.next();
                    if (!requiredFields.contains(key) && !key.equalsIgnoreCase("id")) { // id field is always kept
                        entityJSON.remove(key);
                    }
                }
            }
        }
    }

    private ArrayList<String> getTrimmedList(List<String> list) {
        ArrayList<String> requiredFields = new ArrayList<String>();
        for (Iterator iterator = list.iterator(); iterator.hasNext(); ) {
            String key = (String) iterator.next();
            // Only the part before the first dot is kept, so "asset.name" keeps the whole "asset"
            // field; duplicates stay in the list.
            if (key.contains(".")) {
                key = key.substring(0, key.indexOf('.'));
            }
            requiredFields.add(key);
        }
        return requiredFields;
    }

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

        // True only when the resource belongs to a component type whose resource type is Asset and
        // whose category is IT.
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

    private static HashMap<Object, Object> getResourceStates() throws Exception {
        HashMap<Object, Object> hmap = (HashMap<Object, Object>) CacheUtil.getFromCache("RESOURCESTATE_LIST");
        if (hmap == null) {
            hmap = constructIDVsNameMap("ResourceState", 2, 1, true, null, true);
            // The "In Store" entries are taken out and put back first so that, in this
            // insertion-ordered map, "In Store" and its id come before every other state. If no
            // state has that name, both new entries pair "In Store" with null.
            Object inStoreKey = hmap.remove("In Store");
            hmap.remove(inStoreKey);
            HashMap map = new LinkedHashMap();
            map.put("In Store", inStoreKey);
            map.put(inStoreKey, "In Store");
            map.putAll(hmap);
            hmap = map;
            ArrayList<String> tableNames = new ArrayList();
            tableNames.add("ResourceState");
            // Cached against the ResourceState table name, so the cached map goes with that table
            // rather than being rebuilt on every call.
            CacheUtil.addToCache("RESOURCESTATE_LIST", hmap, tableNames);
        }
        return hmap;
    }

    /**
     * The lookup is case-sensitive and returns null for an unknown state name.
     */
    public static Long getAssetStateId(String assetState) throws Exception {
        HashMap hmap = getResourceStates();
        return (Long) hmap.get(assetState);
    }

    /**
     * Ids map to names and, with viceVersa, names map back to ids in the same map; Long and String
     * keys cannot collide. Rows with a null name are skipped, and with duplicate names the later
     * row wins.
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
                        // Without caseSensitive, names are stored lowercased, so lookups must
                        // lowercase too.
                        hmap.put((caseSensitive ? cName : cName.toLowerCase()), cId);
                    }
                }
            }
        }
        return hmap;
    }

    public APIResult configureDepreciation(Long[] ids, JSONObject inputData, String entityType) throws Exception {
        EntityMessages em =null;
        com.adventnet.servicedesk.utils.SDResourceBundle bnd = new com.adventnet.servicedesk.utils.SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
        EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("configure_depreciation", true);
        Long globalResourceId = null;
        // Only the product entity type is handled; any other type returns a response with no
        // messages.
        if ("product".equalsIgnoreCase(entityType)) {
            for(int id=0; id< ids.length; id++){
                em = new EntityMessages();
                TreeMap<String, String> tm = new TreeMap();
                // Software and consumable types get a 4001 failure for their id and are otherwise
                // left alone.
                if (!new DepreciationUtil().isSwOrConsumableType(ids[id])) {
                    // The body is parsed again for each id, and a validation error propagates out
                    // of the whole call instead of becoming a per-id failure, after earlier ids
                    // were already saved.
                    tm = getFormDepreciationInfoAsTreeMap(inputData);
                    new DepreciationUtil().saveProductDepreciationInfo(ids[id], tm);
                    DataObject resDO = new DepreciationUtil().getDepreciationResourceIdForGlobal(ids[id]);
                    if (resDO.containsTable("Resources")) {
                        for (Iterator iterator = resDO.getRows("Resources"); iterator.hasNext(); ) {
                            Row ele = (Row) iterator.next();
                            globalResourceId = (Long) (Long) ele.get("RESOURCEID");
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
        // depreciation_type must be an object with an id that resolves to a known type; otherwise
        // the request fails with code 4001 on that field.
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
        // Doubles become strings through concatenation, so a salvage_value of 100 is stored as
        // "100.0", while useful_life 5 is stored as "5".
        if(configData.has("salvage_value")) {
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
        // Type names are compared trimmed and case-insensitively. For Straight Line and Declining
        // Balance a percentage is used only when useful_life is absent; when both are given,
        // useful_life wins.
        if (depreciationType.trim().equalsIgnoreCase("Straight Line")) {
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

        // Every other depreciation type must supply useful_life. Only one of DepreciationPercent,
        // DeclinePercent or UsefulLife ever ends up in the map.
        if (usefulLife != null) {
            depreciationPercent = null;
            declinePercent = null;
            tm.put("UsefulLife", usefulLife);
            return tm;
        } else {
            throw new SDPAPIException("Please provide useful life value", 4001);
        }
    }
    public static String getProductType(Long productTypeId) throws Exception {
        String productType = null;
        DataObject componentTypeDO = com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().get("ComponentType", new Criteria(Column.getColumn("ComponentType", "COMPONENTTYPEID"), productTypeId, 0));
        Row r = componentTypeDO.getFirstRow("ComponentType");
        productType = (String) r.get("COMPONENTTYPENAME");
        return productType;
    }
    // get associated products and asset count for component type(product)
    public APIResult getAssociatedProductsAssetCount(APIRequest apiRequest) throws Exception{
        new EntityMessages();
        EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("get_dependencies_count", false );
        CMDBUtil.getInstance();
        Long ciTypeId = CMDBUtil.getCITypeIdForComponentTypeID(apiRequest.entityId);
        JSONObject popupJSON = CMDBUtil.getInstance().getCITypePopUpJSON(ciTypeId);
        // getInt throws if the popup JSON has no "ci" value.
        int assetCount = popupJSON.getInt("ci");
        Map<String, String> productList = AssetUtil.getInstance().getProductsMap(apiRequest.entityId);

        JSONObject jsonObj = new JSONObject();
        // The product count is the size of the products map for this component type.
        jsonObj.put("products", productList.size());
        jsonObj.put("assets", assetCount);
        er.setData(jsonObj);

        return new APIResult(er);
    }

    public static ArrayList convertJSONArrayToList(JSONArray jArray) {
        ArrayList toReturn = null;
        // An empty array gives null, not an empty list.
        if (jArray.length() > 0) {
            toReturn = new ArrayList();
            for (int i = 0; i < jArray.length(); i++) {
                toReturn.add(jArray.get(i));
            }
        }
        return toReturn;
    }

    public static void updateComponentTypeIdChanges(Object[] resourceIds, HashMap resourceList, String newComponentType, String oldComponentType, String productName) throws Exception {
        // Nothing changes when the type name stays the same. Workstation and Server share
        // SystemInfo rows: entering that group inserts them, moving within it updates MODEL and
        // ISSERVER, and leaving it deletes them.
        if (!newComponentType.equals(oldComponentType)) {

            if (newComponentType.equals(AssetUtil.getInstance().getEditedProductType("Workstation")) || newComponentType.equals(AssetUtil.getInstance().getEditedProductType("Server"))) {
                if (!oldComponentType.equals(AssetUtil.getInstance().getEditedProductType("Workstation")) && !oldComponentType.equals(AssetUtil.getInstance().getEditedProductType("Server"))) {

                    DataObject assetDO = ResourcesUtil.getInstance().constructDataObject();

                    for (Object resourceId : resourceIds) {
                        Row wsRow = new Row("SystemInfo");
                        wsRow.set("WORKSTATIONID", (Long) resourceId);
                        // resourceList maps each resource id to the name stored as
                        // WORKSTATIONNAME.
                        wsRow.set("WORKSTATIONNAME", resourceList.get(resourceId));
                        wsRow.set("MODEL", productName);
                        // ISSERVER is true for every type in the group other than Workstation.
                        wsRow.set("ISSERVER", !newComponentType.equals(AssetUtil.getInstance().getEditedProductType("Workstation")));

                        assetDO.addRow(wsRow);
                    }
                    ResourcesUtil.getInstance().add(assetDO);
                } else {
                    SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("SystemInfo"));
                    Criteria criteria = new Criteria(Column.getColumn("SystemInfo", "WORKSTATIONID"), resourceIds, 8);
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

                Criteria c = new Criteria(Column.getColumn("SystemInfo", "WORKSTATIONID"), resourceIds, 8);
                ResourcesUtil.getInstance().delete(c);
            }

            // Smart Phone and Tablet share MobileDevices rows, which are only added or deleted; a
            // move between the two changes nothing.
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
                Criteria mobileCriteria = new Criteria(Column.getColumn("MobileDevices", "RESOURCEID"), resourceIds, 8);
                ResourcesUtil.getInstance().delete(mobileCriteria);
            }

            // NetworkInfo rows are removed only when the type goes from IT to non-IT.
            if (!AssetUtil.getInstance().isITAssetComponentType(newComponentType) && AssetUtil.getInstance().isITAssetComponentType(oldComponentType)) {

                Criteria c = new Criteria(Column.getColumn("NetworkInfo", "WORKSTATIONID"), resourceIds, 8);
                ResourcesUtil.getInstance().delete(c);
            }
        }
    }

    /**
     * True when at least one Resources row matches the given name.
     */
    public boolean isAssetExist(String assetName) throws Exception {
        DataObject assetDO = com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().get("Resources", new Criteria(Column.getColumn("Resources", "RESOURCENAME"), assetName, 2, Boolean.FALSE));
        if (assetDO.containsTable("Resources")) {
            return true;
        } else {
            return false;
        }
    }
}
