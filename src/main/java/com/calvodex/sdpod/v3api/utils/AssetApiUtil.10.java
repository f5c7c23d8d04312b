package com.calvodex.sdpod.v3api.utils;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.integrations.IntegrationUtil;
import java.util.ArrayList;
import java.util.Iterator;
import org.json.JSONObject;

/**
 * Asset search helpers. Each search turns one free-text term into a list of workstation or
 * resource IDs by OR-ing one criterion per searchable column across joined tables. The class also
 * holds a few single-row lookups.
 */
public class AssetApiUtil {

    /**
     * Returns workstation IDs whose owner's first name, owner's department name or resource
     * location matches the term. Unlike the other searches, no Range is set here, so the number of
     * rows is not capped. The list is empty when nothing matches.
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
                1);
        // SystemInfo.WORKSTATIONID is joined to Resources.RESOURCEID, so a workstation ID and its
        // resource ID are the same value. The IDs returned here can therefore be compared with
        // resource IDs.
        sqImpl.addJoin(join_system_info_resources);

        Join join_resources_resource_owner = new Join("Resources",
                "ResourceOwner",
                baseColumns_join,
                baseColumns_join,
                1);

        sqImpl.addJoin(join_resources_resource_owner);

        String[] columnNames_resource_owner = {"USERID"};
        String[] columnNames_user = {"USER_ID"};

        Join join_resource_owner_user = new Join("ResourceOwner",
                "AaaUser",
                columnNames_resource_owner,
                columnNames_user,
                1);

        sqImpl.addJoin(join_resource_owner_user);

        /*User and Department*/
        String[] columnNames_department = {"DEPTID"};
        // The department is reached through ResourceOwner.DEPTID, not through AaaUser. The
        // department match is taken from the ownership row.
        Join join_department = new Join("ResourceOwner",
                "DepartmentDefinition",
                columnNames_department,
                columnNames_department,
                1);
        sqImpl.addJoin(join_department);

        /*Location join*/
        Join join_loc = new Join("Resources",
                "ResourceLocation",
                baseColumns_join,
                baseColumns_join,
                1);
        // ResourceLocation is always joined in this method. The restricted-access branch below
        // therefore adds no join of its own before applying the site criteria.
        sqImpl.addJoin(join_loc);

        // Java string concatenation turns a null term into "*null*" and an empty term into "**".
        // Neither case throws here.
        searchStr = "*" + searchStr + "*";

        Criteria c = new Criteria(Column.getColumn("ResourceLocation", "LOCATION"), searchStr, 2, false);
        Criteria c1 = new Criteria(Column.getColumn("AaaUser", "FIRST_NAME"), searchStr, 2, false);
        // Criteria.or returns the combined criterion, so it must be reassigned to c. A row matches
        // when any one column matches.
        c = c.or(c1);
        c1 = new Criteria(Column.getColumn("DepartmentDefinition", "DEPTNAME"), searchStr, 2, false);
        c = c.or(c1);

        sqImpl.setCriteria(c);
        // The site restriction is added only for restricted-access users, after the search
        // criteria is set on the query.
        if (ServiceDeskUtil.getInstance().isRestrictedAccess()) {
            ServiceDeskUtil.getInstance().addSiteCriteria(sqImpl, null, ServiceDeskUtil.getInstance().getUserId());
        }

        DataObject dObj = com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().get(sqImpl);
        // Only rows of the base table are read. Joined tables serve for matching and are never
        // returned.
        Iterator it = dObj.getRows(tableName);

        while (it.hasNext()) {
            Row row = (Row) it.next();
            toReturn.add((Long) row.get("WORKSTATIONID"));
        }
        return toReturn;
    }

    /**
     * Returns workstation IDs matched on any of the 24 custom text fields, barcode, asset tag,
     * serial number or resource state description. The result is capped at getMaxCountForSearch()
     * rows.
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
                1);
        sqImpl.addJoin(join_system_info_resources);

        /*join - resources vs resource fields*/
        String[] baseColumns_join_res_fields = {"RESOURCEID"};
        // Resource_Fields holds UDF_CHAR1..UDF_CHAR24. Every UDF criterion below depends on this
        // join.
        Join join_resources_resource_fields = new Join("Resources",
                "Resource_Fields",
                baseColumns_join,
                baseColumns_join_res_fields,
                1);

        sqImpl.addJoin(join_resources_resource_fields);

        String[] baseColumns_barcodes = {"BARCODEID"};
        // Barcodes is reached through Resources.BARCODEID, not through the resource ID.
        Join join_barcodes = new Join("Resources",
                "Barcodes",
                baseColumns_barcodes,
                baseColumns_barcodes,
                1);
        sqImpl.addJoin(join_barcodes);

        String[] baseColumns_resStateID = {"RESOURCESTATEID"};
        Join join_resource_state = new Join("Resources",
                "ResourceState",
                baseColumns_resStateID,
                baseColumns_resStateID,
                1);

        sqImpl.addJoin(join_resource_state);

        searchStr = "*" + searchStr + "*";
        Criteria c = new Criteria(Column.getColumn("Resource_Fields", "UDF_CHAR1"), searchStr, 2, false);
        Criteria c1 = new Criteria(Column.getColumn("Resource_Fields", "UDF_CHAR2"), searchStr, 2, false);
        c = c.or(c1);
        c1 = new Criteria(Column.getColumn("Resource_Fields", "UDF_CHAR3"), searchStr, 2, false);
        c = c.or(c1);
        c1 = new Criteria(Column.getColumn("Resource_Fields", "UDF_CHAR4"), searchStr, 2, false);
        c = c.or(c1);
        c1 = new Criteria(Column.getColumn("Resource_Fields", "UDF_CHAR5"), searchStr, 2, false);
        c = c.or(c1);
        c1 = new Criteria(Column.getColumn("Resource_Fields", "UDF_CHAR6"), searchStr, 2, false);
        c = c.or(c1);
        c1 = new Criteria(Column.getColumn("Resource_Fields", "UDF_CHAR7"), searchStr, 2, false);
        c = c.or(c1);
        c1 = new Criteria(Column.getColumn("Resource_Fields", "UDF_CHAR8"), searchStr, 2, false);
        c = c.or(c1);
        c1 = new Criteria(Column.getColumn("Resource_Fields", "UDF_CHAR9"), searchStr, 2, false);
        c = c.or(c1);

        c1 = new Criteria(Column.getColumn("Resource_Fields", "UDF_CHAR10"), searchStr, 2, false);
        c = c.or(c1);
        c1 = new Criteria(Column.getColumn("Resource_Fields", "UDF_CHAR11"), searchStr, 2, false);
        c = c.or(c1);
        c1 = new Criteria(Column.getColumn("Resource_Fields", "UDF_CHAR12"), searchStr, 2, false);
        c = c.or(c1);
        c1 = new Criteria(Column.getColumn("Resource_Fields", "UDF_CHAR13"), searchStr, 2, false);
        c = c.or(c1);
        c1 = new Criteria(Column.getColumn("Resource_Fields", "UDF_CHAR14"), searchStr, 2, false);
        c = c.or(c1);
        c1 = new Criteria(Column.getColumn("Resource_Fields", "UDF_CHAR15"), searchStr, 2, false);
        c = c.or(c1);
        c1 = new Criteria(Column.getColumn("Resource_Fields", "UDF_CHAR16"), searchStr, 2, false);
        c = c.or(c1);
        c1 = new Criteria(Column.getColumn("Resource_Fields", "UDF_CHAR17"), searchStr, 2, false);
        c = c.or(c1);
        c1 = new Criteria(Column.getColumn("Resource_Fields", "UDF_CHAR18"), searchStr, 2, false);
        c = c.or(c1);
        c1 = new Criteria(Column.getColumn("Resource_Fields", "UDF_CHAR19"), searchStr, 2, false);
        c = c.or(c1);
        c1 = new Criteria(Column.getColumn("Resource_Fields", "UDF_CHAR20"), searchStr, 2, false);
        c = c.or(c1);
        c1 = new Criteria(Column.getColumn("Resource_Fields", "UDF_CHAR21"), searchStr, 2, false);
        c = c.or(c1);
        c1 = new Criteria(Column.getColumn("Resource_Fields", "UDF_CHAR22"), searchStr, 2, false);
        c = c.or(c1);
        c1 = new Criteria(Column.getColumn("Resource_Fields", "UDF_CHAR23"), searchStr, 2, false);
        c = c.or(c1);
        c1 = new Criteria(Column.getColumn("Resource_Fields", "UDF_CHAR24"), searchStr, 2, false);
        c = c.or(c1);

        c1 = new Criteria(Column.getColumn("Barcodes", "BARCODE"), searchStr, 2, false);
        c = c.or(c1);
        c1 = new Criteria(Column.getColumn("Resources", "ASSETTAG"), searchStr, 2, false);
        c = c.or(c1);
        c1 = new Criteria(Column.getColumn("Resources", "SERIALNO"), searchStr, 2, false);
        c = c.or(c1);

        /*ResourceState search*/
        c1 = new Criteria(Column.getColumn("ResourceState", "STATEDESC"), searchStr, 2, false);
        c = c.or(c1);

        sqImpl.setCriteria(c);
        // Limits the rows returned to the count from getMaxCountForSearch(), starting at the first
        // row.
        sqImpl.setRange(new Range(0, searchCountMaxLimit));
        if (ServiceDeskUtil.getInstance().isRestrictedAccess()) {
            /*Resources table will be loaded already*/
            /*Location join*/
            sqImpl.addJoin(new Join("Resources",
                    "ResourceLocation",
                    new String[]{"RESOURCEID"},
                    new String[]{"RESOURCEID"},
                    1)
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
     * Returns resource IDs matched on resource name, IP address, service tag, barcode, state
     * description or scan serial number. The result is capped at getMaxCountForSearch() rows.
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

        // NetworkInfo and SystemInfo are keyed by WORKSTATIONID, which holds the resource ID.
        Join join_res_network_info = new Join(
                tableName, "NetworkInfo", baseColumns_join, new String[]{"WORKSTATIONID"}, 1);
        sqImpl.addJoin(join_res_network_info);

        /**
         * Resources vs Systeminfo
         */
        Join join_res_system_info = new Join(
                tableName, "SystemInfo", baseColumns_join, new String[]{"WORKSTATIONID"}, 1);
        sqImpl.addJoin(join_res_system_info);

        /**
         * Resources vs Barcodes
         */
        Join join_res_barcode = new Join(
                tableName, "Barcodes", new String[]{"BARCODEID"}, new String[]{"BARCODEID"}, 1);
        sqImpl.addJoin(join_res_barcode);

        /*Resource Status Join*/
        Join join_resource_state = new Join("Resources",
                "ResourceState",
                new String[]{"RESOURCESTATEID"},
                new String[]{"RESOURCESTATEID"},
                1);
        sqImpl.addJoin(join_resource_state);

        searchString = "*" + searchString + "*";
        Criteria c = new Criteria(Column.getColumn("Resources", "RESOURCENAME"), searchString, 2, false);

        /**
         * Network info criteria
         */
        Criteria c1 = new Criteria(Column.getColumn("NetworkInfo", "IPADDRESS"), searchString, 2, false);
        c = c.or(c1);

        /**
         * System info criteria
         */
        c1 = new Criteria(Column.getColumn("SystemInfo", "SERVICETAG"), searchString, 2, false);
        c = c.or(c1);

        /**
         *Barcodes
         */
        c1 = new Criteria(Column.getColumn("Barcodes", "BARCODE"), searchString, 2, false);
        c = c.or(c1);

        /**
         * Resource State
         */
        c1 = new Criteria(Column.getColumn("ResourceState", "STATEDESC"), searchString, 2, false);
        c = c.or(c1);

        /**
         * Scan serial number criteria
         */
        c1 = new Criteria(Column.getColumn("Resources", "SCANSERIALNUMBER"), searchString, 2, false);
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
                    1)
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
     * Returns resource IDs matched on owner first name, owner department or component name. When
     * the "UEM Products" integration is active, IMEI and mobile serial number are also searched.
     * The result is capped at getMaxCountForSearch() rows.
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
                tableName, "ResourceOwner", baseColumns_join, baseColumns_join, 1);
        sqImpl.addJoin(join_res_res_owner);

        /**
         * Resource owner vs USER
         */
        Join join_res_owner_user = new Join(
                "ResourceOwner", "AaaUser", new String[]{"USERID"}, new String[]{"USER_ID"}, 1);
        sqImpl.addJoin(join_res_owner_user);

        /**
         * Resource owner vs Departments
         */
        Join join_res_owner_depts = new Join(
                "ResourceOwner", "DepartmentDefinition", new String[]{"DEPTID"}, new String[]{"DEPTID"}, 1);
        sqImpl.addJoin(join_res_owner_depts);

        /**
         * Resources vs component definition
         */
        Join join_res_comp_def = new Join(
                tableName, "ComponentDefinition", new String[]{"COMPONENTID"}, new String[]{"COMPONENTID"}, 1);
        // ComponentDefinition is joined through COMPONENTID so that COMPONENTNAME can be searched.
        sqImpl.addJoin(join_res_comp_def);


        searchString = "*" + searchString + "*";
        Criteria c = new Criteria(Column.getColumn("AaaUser", "FIRST_NAME"), searchString, 2, false);
        Criteria c1 = new Criteria(Column.getColumn("DepartmentDefinition", "DEPTNAME"), searchString, 2, false);
        c = c.or(c1);
        c1 = new Criteria(Column.getColumn("ComponentDefinition", "COMPONENTNAME"), searchString, 2, false);
        c = c.or(c1);
        // The MobileDevices join and its two criteria are added in the same branch because the
        // criteria refer to MobileDevices columns. Without the integration, neither the join nor
        // the criteria exist.
        if (IntegrationUtil.getInstance().isMEAppIntegrated("UEM Products")) {
            sqImpl.addJoin(new Join("Resources",
                    "MobileDevices",
                    new String[]{"RESOURCEID"},
                    new String[]{"RESOURCEID"},
                    1)
            );
            c = c.or(new Criteria(Column.getColumn("MobileDevices", "IMEI"), searchString, 2, false));
            c = c.or(new Criteria(Column.getColumn("MobileDevices", "SERIALNUMBER"), searchString, 2, false));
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
                    1)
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
     * Returns resource IDs matched on asset tag, serial number or any of the 24 custom text
     * fields. As in getWsIDs_OwnerInfo, no Range is set, so the result is not capped.
     */
    private ArrayList<Long> getAssetIDs_AssetInfo(String searchString) throws Exception {
        ArrayList<Long> resourceIDs = new ArrayList<>();
        String tableName = "Resources";
        SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable(tableName));
        sqImpl.addSelectColumn(new Column(tableName, "RESOURCEID"));

        /*join - resources vs resource fields*/
        String[] baseColumns_join_res_fields = {"RESOURCEID"};
        // This join is required because the UDF_CHAR criteria below refer to Resource_Fields.
        Join join_resources_resource_fields = new Join(tableName,
                "Resource_Fields",
                baseColumns_join_res_fields,
                baseColumns_join_res_fields,
                1);

        sqImpl.addJoin(join_resources_resource_fields);

        searchString = "*" + searchString + "*";

        /**
         * Asset Tag
         */
        Criteria c = new Criteria(Column.getColumn("Resources", "ASSETTAG"), searchString, 2, false);

        /**
         * Serial number
         */
        Criteria c1 = new Criteria(Column.getColumn("Resources", "SERIALNO"), searchString, 2, false);
        c = c.or(c1);

        /**
         * Resource UDFs
         */
        c1 = new Criteria(Column.getColumn("Resource_Fields", "UDF_CHAR1"), searchString, 2, false);
        c = c.or(c1);
        c1 = new Criteria(Column.getColumn("Resource_Fields", "UDF_CHAR2"), searchString, 2, false);
        c = c.or(c1);
        c1 = new Criteria(Column.getColumn("Resource_Fields", "UDF_CHAR3"), searchString, 2, false);
        c = c.or(c1);
        c1 = new Criteria(Column.getColumn("Resource_Fields", "UDF_CHAR4"), searchString, 2, false);
        c = c.or(c1);
        c1 = new Criteria(Column.getColumn("Resource_Fields", "UDF_CHAR5"), searchString, 2, false);
        c = c.or(c1);
        c1 = new Criteria(Column.getColumn("Resource_Fields", "UDF_CHAR6"), searchString, 2, false);
        c = c.or(c1);
        c1 = new Criteria(Column.getColumn("Resource_Fields", "UDF_CHAR7"), searchString, 2, false);
        c = c.or(c1);
        c1 = new Criteria(Column.getColumn("Resource_Fields", "UDF_CHAR8"), searchString, 2, false);
        c = c.or(c1);
        c1 = new Criteria(Column.getColumn("Resource_Fields", "UDF_CHAR9"), searchString, 2, false);
        c = c.or(c1);
        c1 = new Criteria(Column.getColumn("Resource_Fields", "UDF_CHAR10"), searchString, 2, false);
        c = c.or(c1);
        c1 = new Criteria(Column.getColumn("Resource_Fields", "UDF_CHAR11"), searchString, 2, false);
        c = c.or(c1);
        c1 = new Criteria(Column.getColumn("Resource_Fields", "UDF_CHAR12"), searchString, 2, false);
        c = c.or(c1);
        c1 = new Criteria(Column.getColumn("Resource_Fields", "UDF_CHAR13"), searchString, 2, false);
        c = c.or(c1);
        c1 = new Criteria(Column.getColumn("Resource_Fields", "UDF_CHAR14"), searchString, 2, false);
        c = c.or(c1);
        c1 = new Criteria(Column.getColumn("Resource_Fields", "UDF_CHAR15"), searchString, 2, false);
        c = c.or(c1);
        c1 = new Criteria(Column.getColumn("Resource_Fields", "UDF_CHAR16"), searchString, 2, false);
        c = c.or(c1);
        c1 = new Criteria(Column.getColumn("Resource_Fields", "UDF_CHAR17"), searchString, 2, false);
        c = c.or(c1);
        c1 = new Criteria(Column.getColumn("Resource_Fields", "UDF_CHAR18"), searchString, 2, false);
        c = c.or(c1);
        c1 = new Criteria(Column.getColumn("Resource_Fields", "UDF_CHAR19"), searchString, 2, false);
        c = c.or(c1);
        c1 = new Criteria(Column.getColumn("Resource_Fields", "UDF_CHAR20"), searchString, 2, false);
        c = c.or(c1);
        c1 = new Criteria(Column.getColumn("Resource_Fields", "UDF_CHAR21"), searchString, 2, false);
        c = c.or(c1);
        c1 = new Criteria(Column.getColumn("Resource_Fields", "UDF_CHAR22"), searchString, 2, false);
        c = c.or(c1);
        c1 = new Criteria(Column.getColumn("Resource_Fields", "UDF_CHAR23"), searchString, 2, false);
        c = c.or(c1);
        c1 = new Criteria(Column.getColumn("Resource_Fields", "UDF_CHAR24"), searchString, 2, false);
        c = c.or(c1);

        sqImpl.setCriteria(c);
        if (ServiceDeskUtil.getInstance().isRestrictedAccess()) {
            /*Resources table will be loaded already*/
            /*Location join*/
            sqImpl.addJoin(new Join("Resources",
                    "ResourceLocation",
                    new String[]{"RESOURCEID"},
                    new String[]{"RESOURCEID"},
                    1)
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
     * Returns the COMPONENTTYPENAME of the first matching InternalComponentType row. It returns
     * null when the lookup gives no DataObject or no row of that table.
     */
    public String getInternalProductTypeName(Long componentTypeID) throws Exception {
        Criteria criteria = new Criteria(Column.getColumn("InternalComponentType", "COMPONENTTYPEID"), componentTypeID, 0);
        DataObject dObj = com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().get("InternalComponentType", criteria);
        if (dObj != null && dObj.containsTable("InternalComponentType")) {
            Row row = dObj.getFirstRow("InternalComponentType");
            return (String) row.get("COMPONENTTYPENAME");
        }
        return null;
    }

    /**
     * Reads filter_by.id from a list_info object. For example, {"filter_by":{"id":5}} gives 5L. It
     * returns null when listInfo is null, when filter_by is absent, or when filter_by has no id.
     * org.json throws if filter_by is not an object or if id cannot be read as a long.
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
     * Returns the DESCRIPTION of the first CI row whose CIID equals ciId.
     */
    public String getCIDescription(Long ciId) throws Exception {
        DataObject dObj = com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().get("CI", new Criteria(Column.getColumn("CI", "CIID"), ciId, 0));
        Row row = dObj.getFirstRow("CI");
        return row.getString("DESCRIPTION");
    }

}
