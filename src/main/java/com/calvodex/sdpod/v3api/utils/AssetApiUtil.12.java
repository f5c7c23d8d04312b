package com.calvodex.sdpod.v3api.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.cmdb.util.CMDBUtil;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class AssetApiUtil {
	
	protected static final Logger LOGGER = Logger.getLogger(AssetApiUtil.class.getName());
	
	/**
	 * Gathers the ids of every product linked to the vendor, page by page, then lists the products
	 * whose id is not among them.
	 */
	public APIResult getUnassociatedProductsforVendor(APIRequest apiRequest) throws Exception {
		new EntityMessages();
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
		// start_index is 1-based and each page holds 100 associations, so the pages start at 1,
		// 101, 201 and so on.
		Long start_index = 1l;
		do {
			JSONObject listinfo = new JSONObject();
			listinfo.put("fields_required", new JSONArray().put("product"));
			listinfo.put("start_index", start_index).put("sort_order", "asc").put("sort_field", "id").put("row_count", 100);
			APIResult apiResult = null;
			// An id takes precedence over a name when both are supplied. The id match uses "is"
			// and the name match uses "=".
			if(vendorId != null) {
				listinfo.put("search_criteria", new JSONObject().put("field", "vendor.id").put("condition", "is").put("values", new JSONArray().put(vendorId)));
				apiResult = SDPAPIUtil.invokeListAPICall("product_vendor_association",listinfo,null,null,true,false).result;
			}else if(vendorName != null) {
				listinfo.put("search_criteria", new JSONObject().put("field", "vendor.name").put("condition", "=").put("values", new JSONArray().put(vendorName)));
				apiResult = SDPAPIUtil.invokeListAPICall("product_vendor_association",listinfo,null,null,true,false).result;
			}

			resultObject = apiResult.getResultJSON(EntityOperation.GET);
			JSONArray productList = resultObject.getJSONArray("product_vendor_associations");

			for (int count = 0; count < productList.length(); count++) {
				JSONObject productObj = productList.getJSONObject(count).getJSONObject("product");
				productIdsList.put(productObj.getLong("id"));
			}
			// The index only advances while has_more_rows is true. The loop condition reads the
			// same flag, so the last page ends the loop without moving the index.
			if (resultObject.getJSONObject("list_info").getBoolean("has_more_rows")) {
				start_index += 100;
			}
		} while(resultObject.getJSONObject("list_info").getBoolean("has_more_rows"));

		JSONObject listInfo = new JSONObject(); 
		// The caller's list_info supplies paging and sorting for the final list, but any
		// search_criteria it carries is replaced by the exclusion on the collected ids.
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
	 * Mirror of getUnassociatedProductsforVendor with product and vendor swapped: collects the
	 * linked vendor ids, then lists every other vendor.
	 */
	public APIResult getUnassociatedVendorsforProduct(APIRequest apiRequest) throws Exception {
		new EntityMessages();
		EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("get_unassociated_vendors", false);

		Long productId = null;
		String productName = null;
		JSONObject inputData = apiRequest.inputData.getInputJSON();
		if (inputData.has("product") && (inputData.get("product") !=JSONObject.NULL)) {
			JSONObject vendor = inputData.getJSONObject("product");
			if(vendor.has("id") && (vendor.get("id") != JSONObject.NULL)) {
				productId = inputData.getJSONObject("product").getLong("id");
			}
			if(vendor.has("name") && (vendor.get("name") != JSONObject.NULL)) {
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
		// Stays 0 when the config value is absent, is not a String, or does not parse. Any of
		// these failures is logged and the method still returns 0.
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

		// Values above 1000 are capped, so a configured 2500 yields 1000.
		if(asset_count>1000) {
			asset_count = 1000; //we can't have global search limit more than 1000 so we are keeping it as 1000
			LOGGER.log(Level.WARNING,"we can't have global search limit more than 1000 so we are keeping it as 1000");
		}
		return asset_count;
	}
	
	public static boolean isLoanableAsset(Long resourceId){
		// True only when a Resources row matches both the id and ISLOANABLE = true. Query errors
		// are printed and the result stays false.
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
		Boolean toReturn = true;
		Long siteID = ServiceDeskUtil.getInstance().getUserSite(entityID);
		// A site of -1 from getUserSite is turned into null, so a user without a site matches only
		// if the logged-in user's site list holds a null entry.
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
		// When site restriction is off, every user is allowed.
		if(!ServiceDeskUtil.getInstance().isRestrictedAccess()) {
			return true;
		}
		Vector loggedInUserSiteIds = ServiceDeskUtil.getInstance().getUserSiteMappingCache(ServiceDeskUtil.getInstance().getUserId());
		Vector siteIds = ServiceDeskUtil.getInstance().getUserSiteMappingCache(userID);
		// After retainAll this vector holds only the sites both users share. An empty result is
		// not a refusal on its own: the target user's own site is still checked against the
		// logged-in user's sites.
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
        // A userId of 0 stands for the logged-in user.
        userId = userId.longValue() != 0l ? userId : ServiceDeskUtil.getInstance().getUserId();
        Boolean isUserAllowed = true;
        // Without site restriction every site is allowed. With it, the default flips to false and
        // only the checks below can grant access.
        if (ServiceDeskUtil.getInstance().isRestrictedAccess()) {
            //"Restricted to the assigned sites" is enabled. Check the site of the user
            isUserAllowed = false;
            Map siteDetails = ServiceDeskUtil.getInstance().getUserSites(userId);
            // && binds tighter than ||, so this reads (no site and the user holds the "Resources
            // not in any site" role) or (a site that is among the user's sites).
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
		// Deleted or unknown departments are refused before any site check is made on the
		// department's CI.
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
        // A userId of 0 stands for the logged-in user. Restriction is checked for the "Assets"
        // module of that user.
        userId = userId.longValue() != 0l ? userId : ServiceDeskUtil.getInstance().getUserId();
        if (ServiceDeskUtil.getInstance().isRestrictedAccess("Assets", userId)) {
            Criteria criteria = new Criteria(Column.getColumn("CI", "CIID"), ciId, QueryConstants.EQUAL);
            DataObject ciDO = com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().get("CI", criteria);
            // A CI id with no CI row is refused under restriction.
            if(ciDO.containsTable("CI")) {
            	Long siteId = (Long)ciDO.getFirstValue("CI", "SITEID");
            	// A CI without a site is allowed only for users holding the "Resources not in any
            	// site" role.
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
		ArrayList<Long> allowedAssets = new ArrayList<Long>(); 
		ArrayList<Long> asset_Ids = new ArrayList<Long>();
		// Each element may be an object with an "id" or a bare id. optLong gives 0 for anything
		// that is not numeric.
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

		// Assets with no ResourceLocation row return nothing here and never reach the result. The
		// output follows the order of the returned rows, not the input order.
		Criteria c = new Criteria(Column.getColumn("ResourceLocation", "RESOURCEID"), asset_Ids.toArray(), QueryConstants.IN);
		selQuery.setCriteria(c);

		DataObject site_Ids = ResourcesUtil.getInstance().get(selQuery);	
		Long userId = ServiceDeskUtil.getInstance().getUserId();
		if(site_Ids != null) {
			Iterator itr = site_Ids.getRows("ResourceLocation");
			while(itr.hasNext()) {
				Row r = (Row)itr.next();
				Long resourceid = (Long)r.getLong("RESOURCEID");
				Long curSiteId = (Long)r.getLong("SITEID");
				// Each site goes through isUserAllowedForSite, so a null SITEID is allowed only
				// with the "Resources not in any site" role.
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
		// ISDELETED is selected so that a row which exists but is marked deleted counts as
		// inactive.
		SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("DepartmentDefinition"));
		sq.addSelectColumn(Column.getColumn("DepartmentDefinition", "DEPTID"));
		sq.addSelectColumn(Column.getColumn("DepartmentDefinition", "ISDELETED"));
		Criteria c = new Criteria(Column.getColumn("DepartmentDefinition", "DEPTID"), deptId, QueryConstants.EQUAL);
		sq.setCriteria(c);

		DataObject depts = ResourcesUtil.getInstance().get(sq);
		// True only when the first DepartmentDefinition row has ISDELETED false.
		if(depts != null) {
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
		String deptName = null;
		// The LRU cache is consulted first and the department API only on a miss. The API result
		// is not written back to the cache here.
		JSONObject deptJSON = (JSONObject) CacheUtil.getFromLRUCache("DEPARTMENT_DO", deptId);
		if(deptJSON == null) {
			deptJSON=SDPAPIUtil.getJSONObjectForEntity("department",deptId, EntityOperation.GET, null, null, false,null);
		}
		if(deptJSON !=null) {
			// optString gives an empty string when the JSON has no "name". The method returns null
			// only when both the cache and the API yield nothing.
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
		// Builds "department, site", for example "Finance, Main Site", or just the department name
		// when it has no site.
		String toReturn = "";
		JSONObject deptJSON = (JSONObject) CacheUtil.getFromLRUCache("DEPARTMENT_DO", deptId);
		if(deptJSON == null) {
			deptJSON=SDPAPIUtil.getJSONObjectForEntity("department",deptId, EntityOperation.GET, null, null, false,null);
		}
		toReturn = deptJSON.optString("name");
		JSONObject siteJSON = deptJSON.optJSONObject("site");
		if(siteJSON != null) {
			// A site name carried in the department JSON is preferred. Otherwise the name is
			// looked up from the site id, and a site object with neither is ignored.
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
