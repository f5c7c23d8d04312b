package com.calvodex.sdpod.v3api.utils;

import com.adventnet.db.persistence.metadata.MetaDataException;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.cmdb.util.CMDBUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Utility operations for asset data: disk totals, software records, dynamic
 * fields, CI attributes, search queries and product listings.
 */
public class AssetApiUtil {
	
	protected static final Logger LOGGER = Logger.getLogger(AssetApiUtil.class.getName());
	
	public boolean isVirtualMachine(Long resourceID) throws Exception {
		DataObject dObj = com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().get("VMInfo", new Criteria(Column.getColumn("VMInfo", "WORKSTATIONID"), resourceID, QueryConstants.EQUAL));
		// Any VMInfo row that names this resource as its workstation marks it as a virtual
		// machine.
		if(!dObj.isEmpty()){
			return true;
		}
		return false;
	}
	
	public Double getTotalDiskSpace(JSONArray hardDiskInfo){
		Double diskSpace = new Double(0);
		for(int i=0; i<hardDiskInfo.length(); i++ ){
			JSONObject jObj = hardDiskInfo.getJSONObject(i);
			Double capacity = new Double(jObj.optString("capacity"));
			if(capacity != null){
				diskSpace = diskSpace + capacity;
			}
		}
		
		// A zero total, including an empty disk array, returns null instead of 0.
		if(diskSpace != 0) {
			// 1073741824 is 1024³, which converts bytes to GiB. For example, disks of 500107862016
			// and 250059350016 bytes total about 698.65.
			return diskSpace /1073741824;
		}
		else {
			return null;
		}
	}
	
	public Column getDisposedDerivedColumn() throws Exception{
		SelectQuery subQuery = new SelectQueryImpl(Table.getTable("Resources"));
		subQuery.addJoin(new Join("Resources", "ResourceState", new String[] { "RESOURCESTATEID" }, new String[] { "RESOURCESTATEID" }, Join.LEFT_JOIN));
		subQuery.addSelectColumn(Column.getColumn("Resources", "RESOURCEID"));
		// Because of the left join, resources with no state have a null STATEDESC and do not
		// match.
		Criteria resourceCriteria = new Criteria(Column.getColumn("ResourceState", "STATEDESC"), "Disposed", QueryConstants.LIKE);
		subQuery.setCriteria(resourceCriteria);
		
		// This is a derived column over the ids of resources whose state matches "Disposed".
		Column  resState = new DerivedColumn("RESOURCEID",subQuery);
		return resState;
	}
	private DataObject getSortedComponentTypes() throws Exception {
		List tableNames = new ArrayList();
		tableNames.add("ComponentType");
		tableNames.add("ResourceType");
		tableNames.add("InternalComponentType");
		tableNames.add("ResourceCategory");
		// The same four-table list is passed on read and on add, so both must stay in step.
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

			// The cache holds only visible component types, sorted by name in ascending order.
			sql.setCriteria(new Criteria(Column.getColumn("ComponentType", "ISVISIBLE"), Boolean.valueOf(true),
				QueryConstants.EQUAL));
			sql.addSortColumn(new SortColumn(Column.getColumn("ComponentType", "COMPONENTTYPENAME"), true));
			productTypesDO = com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().get(sql);
			CacheManager.getCacheRepository().addToCache("LEFTNAVIGATIONPRODUCTTYPESDO", productTypesDO, tableNames);
		}
		return productTypesDO;
	}
	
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
    			// This sends the remainder left after the full batches. For example, 250 ids
    			// become two calls of 100 inside the loop and one call of 50 here.
    			if(tempSWInfoIds.size() > 0){
    				AssetUtil.getInstance().deleteInstalledCount(tempSWInfoIds);
    			}
    		}
    	}
		}catch(Exception e){
    		e.printStackTrace();
    	}
	}
	
	public boolean isSoftwarePresent(Long wsId) throws Exception{
		 DataObject dob = AssetUtil.getInstance().getSoftwareForWS(wsId);
		 if(dob.isEmpty()){
			 return false;
		 }
		 return true;
	}
	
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
					// A FIXED_LENGTH of -1 means no fixed length. In that case only single-line
					// fields get the 3500 limit.
					if(fixed_length != -1){
						constraintObj.put("number_only",String.valueOf(fixed_length));
					} else {
						if(fieldName.startsWith("udf_sline_")){
							constraintObj.put("max_length","3500");
						}
					}
					// For single-line fields with ONLY_NUMERIC set, this overwrites any
					// fixed-length value stored under "number_only" with the boolean true.
					if(fieldName.startsWith("udf_sline_") && onlyNumeric){
						constraintObj.put("number_only",onlyNumeric);
					}
				}
			}
		}
		
		// Multi-line fields always get the 3500 limit, with no ColumnAliases lookup.
		if(fieldName.startsWith("udf_mline_")){
			constraintObj.put("max_length","3500");
		}
		
		return constraintObj;
	}
	
	/**
	 * The prefixes built here are the ones getUDFConstraints tests and getSearchDetails parses
	 * back, so changing a prefix means changing both. For example, "Single Line" with id 301 gives
	 * "udf_sline_301". An unmatched type gives "udf_301".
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
	
	public boolean isVisibleProduct(Long componentTypeID) {
		try {
			DataObject dob = com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().get("ComponentType", new Criteria(new Column("ComponentType", "COMPONENTTYPEID"), componentTypeID, QueryConstants.EQUAL));
			if (dob.isEmpty()) {
				return false;
			}
			// An unknown id, or any lookup error, counts as not visible.
			return dob.getFirstRow("ComponentType").getBoolean("ISVISIBLE");
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
	
	public String getFirstComponentID() {
		try {
			DataObject dob = com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().get("ComponentType", new Criteria(new Column("ComponentType", "ISVISIBLE"), Boolean.valueOf(true), QueryConstants.EQUAL));
			if ((dob == null) || (dob.isEmpty())) {
				return null;
			}
			Row row = dob.getFirstRow("ComponentType");
			// No sort order is set, so "first" means the first visible type as the DataObject
			// returns it.
			return row.get("COMPONENTTYPEID").toString();
		} catch (Exception e) {}
		return null;
	}

	
	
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
					// These three columns hold byte counts. They are rewritten in place as display
					// strings under the same API key.
					if(attrColumnName.equals("SYSTEMFREEMEMORY") || attrColumnName.equals("JAVAHEAPFREEMEMORY") || attrColumnName.equals("JAVAPOOLFREEMEMORY")) {
						if(value !=null){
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
	private DataObject getCIAttributeObject(Long ciTypeId,String tableName) throws Exception{
		SelectQuery sql = new SelectQueryImpl(new Table("Attributes"));
		sql.addJoin(new Join("Attributes", "CITypeAttribute", new String[] {
		"ATTRIBUTEID" }, new String[] { "ATTRIBUTEID" }, 1));
		Criteria criteria = new Criteria(Column.getColumn("CITypeAttribute", "CITYPEID"), ciTypeId, QueryConstants.EQUAL);
		// Only attributes without a source field, and only the three free-memory columns, are
		// loaded.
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
	public void removeNetworkInfo(Long resourceID) throws Exception{
		SelectQuery sql = new SelectQueryImpl(new Table("Resources"));
		sql.addJoin(new Join("Resources","NetworkInfo",new String[]{"RESOURCEID"},new String[]{"WORKSTATIONID"},Join.LEFT_JOIN));
		sql.addSelectColumn(Column.getColumn("Resources", "RESOURCEID"));
		sql.addSelectColumn(Column.getColumn("Resources", "IPADDRESSES"));
		sql.addSelectColumn(Column.getColumn("NetworkInfo", "*"));
		// The filter is on NetworkInfo, so a resource with no network rows returns nothing, and
		// its IPADDRESSES is left as it is.
		Criteria criteria = new Criteria(Column.getColumn("NetworkInfo", "WORKSTATIONID"),resourceID,QueryConstants.EQUAL);
		sql.setCriteria(criteria);
		DataObject dob = com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().get(sql);
		if (dob.containsTable("Resources")) {
			Row row = dob.getFirstRow("Resources");
			row.set("IPADDRESSES", null);
			dob.updateRow(row);
			if (dob.containsTable("NetworkInfo")) {
				// A null criteria removes every NetworkInfo row in this DataObject. The query
				// above limits all of them to this resource.
				dob.deleteRows("NetworkInfo", (Criteria) null);
			}
			// The cleared address list and the deleted network rows are saved together in a single
			// update.
			ResourcesUtil.getInstance().update(dob);
		}
	}
	
	public JSONObject getSearchDetails(JSONObject jsonObject,Long ciTypeID) throws Exception{
		HashMap<String,String> map = getTableMap(ciTypeID);
		JSONObject result =  new JSONObject();
		Iterator itr = jsonObject.keys();
		while(itr.hasNext()){
			String fieldName = (String)itr.next();
			String key = fieldName.split("\\.")[0];
			String attributeStr = fieldName.split("\\.")[1];
			// Field names look like "<section key>.udf_<type>_<attribute id>". For
			// "ci_default_fields.udf_pickref_42" the key is "ci_default_fields", the id is "42"
			// and the type is "pickref", which is the text between the first and last underscore
			// after the dot.
			String attributeID = attributeStr.substring(attributeStr.lastIndexOf('_')+1,attributeStr.length());
			String dataType = attributeStr.substring(attributeStr.indexOf('_')+1,attributeStr.lastIndexOf('_'));
			String columnName = CMDBUtil.getInstance().getAttributeColumnName(Long.parseLong(attributeID));
			String tableName = map.get(key);
			
			JSONObject jObj = new JSONObject();
			if(dataType.equals("sline") || dataType.equals("mline") || dataType.equals("pick")){
				jObj.put("type", "string");
			}else if(dataType.equals("long")){
				jObj.put("type", "numeric");
			}
			
			// For "pickref" fields, the referenced table and column come from the attribute's
			// SourceFields row, so the search can join to it.
			if(dataType.equals("pickref")){
				Map<String,String> tableDetails = getSourceFieldsDetails(Long.parseLong(attributeID));
				jObj.put("refTable", tableDetails.get("table"));
				jObj.put("refColumn", tableDetails.get("column"));
				jObj.put("type", "reference");
			}
			
			// Conditions are grouped into one array per table name, which is how
			// getModifiedSearchQuery iterates over them.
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
	 * Keys map section names to CI type table names for this type and its parents.
	 * getSearchDetails looks up the part of each field name before the dot in this map.
	 */
	public HashMap<String,String> getTableMap(Long ciTypeID) throws Exception{
		HashMap<String,String> map = new HashMap<String,String>();
		Vector vec = CMDBUtil.getInstance().getParentCITypeIds(ciTypeID,null);
		for(int i=0;i<vec.size();i++){
			String tableName = CMDBUtil.getCITypeTableName((Long)vec.get(i));
			if(!MDHSettings.getInstance().isITHelpdesk()){
				// Outside IT helpdesk mode, everything from the first underscore onward is
				// dropped. For example, "Workstation_12" becomes "Workstation", and its key
				// becomes "ci_workstation_fields".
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
	 * String and reference values become case-insensitive "*value*" LIKE matches, and numeric
	 * values match exactly. Each one is ANDed onto the query's existing criteria.
	 */
	public SelectQuery getModifiedSearchQuery(SelectQuery origQuery,JSONObject searchDetails) throws MetaDataException{
		Criteria criteria = origQuery.getCriteria();
		if(searchDetails.length() > 0){
			List<String> tablesList = getQueryTable(origQuery);
			Iterator itr = searchDetails.keys();
			while(itr.hasNext()){
				String tableName = (String)itr.next();
				// Each search table is joined to CI on CIID unless the query already selects from
				// it.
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
						// The reference table is joined through its first primary-key column.
						String refPKColumn = ((String)MetaDataUtil.getTableDefinitionByName(refTable).getPrimaryKey().getColumnList().get(0));
						String refColumn = jObj.optString("refColumn").toUpperCase();
						if(!(tablesList.contains(refTable))){
							// Recording the table here prevents a second condition on the same
							// reference table from adding a duplicate join.
							tablesList.add(refTable);
							origQuery.addJoin(new Join(tableName.toUpperCase(),refTable,new String[]{columnName.toUpperCase()},new String[]{refPKColumn.toUpperCase()},Join.LEFT_JOIN));
						}
						cri = new Criteria(Column.getColumn(refTable,refColumn),"*"+value+"*",QueryConstants.LIKE,false);
					}
					// When the original query has no criteria, the first condition becomes the
					// whole criteria.
					criteria = (criteria == null) ? cri : criteria.and(cri);
				}
			}
		}
		origQuery.setCriteria(criteria);
		return origQuery;
	}
	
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
	
	public static String[] getProductsMap(Long typeId) throws Exception {
		DataObject componentDO = AssetUtil.getInstance().getAllComponentsDO();
		Criteria cr = null;
		// A null or non-positive id leaves the criteria null, which lists components of every
		// type.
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
}
