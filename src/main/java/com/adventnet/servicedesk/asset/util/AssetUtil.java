/*
 * Asset operations over DataAccessUtil, shared through a singleton with no instance state. Reads
 * are Criteria or joined SelectQuery lookups, and writes are DataObjects built row by row and sent
 * with add or update. Owner changes follow one order: handleState runs first when the state
 * differs, then the open state history row is read. Next endOwnership deletes the owner,
 * attachment and lease rows and closes owner history, and new rows are written. Attached resources
 * follow, and a site change comes last. Every licence decision about state changes, copies and
 * product type changes comes down to isLicenseCountAvailable.
 */
package com.adventnet.servicedesk.asset.util;

import com.adventnet.tools.prevalent.Wield;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import java.util.Iterator;
import com.calvodex.sdpod.v3api.APIRequest;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

// Asset business logic: ownership, association, state and site changes, product types, workstation facts.
public class AssetUtil {

	// Remote-inventory deployment (assets come from an endpoint manager): off in this product.
	public static boolean isRemote = false;

	/**
	 * The index is the number of 1024 divisions done, and PB is the last unit, so larger values
	 * stay in PB with a figure above 1024.
	 */
	private static final String[] SIZE_UNITS = { "Bytes", "KB", "MB", "GB", "TB", "PB" };

	private static final AssetUtil INSTANCE = new AssetUtil();

	private AssetUtil() {
	}

	public static AssetUtil getInstance() {
		return INSTANCE;
	}

	// Human-readable size of a byte count, e.g. "1.5 GB".
	public static String convertByteIntoDisplayString(Long bytes) {
		double size = bytes.doubleValue();
		int unit = 0;
		// Math.abs lets negative counts scale like positive ones; for example, 1536 gives 1.5
		// after one division, in KB.
		while (Math.abs(size) >= 1024 && unit < SIZE_UNITS.length - 1) {
			size /= 1024;
			unit++;
		}
		// ENGLISH symbols give a dot separator whatever the default locale is. "#.##" keeps at
		// most two decimals and drops trailing zeros, so 2048 shows "2 KB" and 1023 shows "1023
		// Bytes".
		return new DecimalFormat("#.##", DecimalFormatSymbols.getInstance(Locale.ENGLISH)).format(size) + " "
				+ SIZE_UNITS[unit];
	}

	// Moves the assets of department fromDeptId to toDeptId (null: none) or to state toStateId (0: none); runs in
	// the caller's transaction.
	public void changeDeptAssociations(Long fromDeptId, Long toDeptId, Long toStateId,
			Boolean changeAssetSite, Long userId) throws Exception {
		// Every current owner row of fromDeptId, whatever its user.
		DataObject owned = DataAccessUtil.getInstance().get("ResourceOwner", new Criteria(Column.getColumn("ResourceOwner", "DEPTID"), fromDeptId, QueryConstants.EQUAL));
		// A null, zero or negative toStateId means a department move instead of a state change.
		boolean toState = toStateId != null && toStateId > 0;
		Long deptSite = null;
		// The department's site is read once, and only for a department move with changeAssetSite;
		// no department row leaves it null, meaning no site.
		if (!toState && Boolean.TRUE.equals(changeAssetSite)) {
			DataObject dept = DataAccessUtil.getInstance().get("DepartmentDefinition", new Criteria(Column.getColumn("DepartmentDefinition", "DEPTID"), toDeptId, QueryConstants.EQUAL));
			deptSite = dept.containsTable("DepartmentDefinition") ? (Long) dept.getFirstValue("DepartmentDefinition", "SITEID") : null;
		}
		// The rows are gathered into a list first, and the loop then deletes and rewrites
		// ResourceOwner rows of these same resources.
		List<Row> rows = new ArrayList<>();
		for (Iterator<Row> it = owned.getRows("ResourceOwner"); it.hasNext();) {
			rows.add(it.next());
		}
		for (Row owner : rows) {
			Long resourceId = (Long) owner.get("RESOURCEID");
			// handleOwnerChange takes ids as text, so the user id is passed as a string and a
			// missing user stays null.
			String user = owner.get("USERID") == null ? null : owner.get("USERID").toString();
			DataObject loc = DataAccessUtil.getInstance().get("ResourceLocation", new Criteria(Column.getColumn("ResourceLocation", "RESOURCEID"), resourceId, QueryConstants.EQUAL));
			// The resource's current site, passed on as previousSiteId.
			Long site = loc.containsTable("ResourceLocation") ? (Long) loc.getFirstValue("ResourceLocation", "SITEID") : null;
			if (toState) {
				// The new state ends the ownership unless it keeps owners; then only the department goes (with no user
				// left, the ownership ends).
				handleState(resourceId, toStateId, userId, true);
				if (com.adventnet.servicedesk.setup.util.ResourceStateInfoUtil.getInstance().isOwnershipEnabled(toStateId)) {
					if (user == null) {
						endOwnership(resourceId, System.currentTimeMillis());
					} else {
						// handleState above already stored toStateId, so handleOwnerChange does
						// not change the state again. The current site goes in as both new and
						// previous site ("-1" when none), so no site change follows. Passing a
						// null department drops the department.
						handleOwnerChange(resourceId, toStateId, user, null, site == null ? "-1" : site.toString(), false, null, null, userId, site, null);
					}
				}
			} else {
				Long newSite = Boolean.TRUE.equals(changeAssetSite) ? deptSite : site;
				// Passing the current state id keeps handleOwnerChange from calling handleState.
				// For example, with changeAssetSite true, a department site of 12 moves a resource
				// at site 5 to 12, while false keeps it at 5.
				handleOwnerChange(resourceId, getResourceStateId(resourceId), user, toDeptId.toString(), newSite == null ? "-1" : newSite.toString(),
						false, null, null, userId, site, null);
			}
		}
	}

	public void copyAsset(Long assetId, int noOfCopies, Long userId, APIRequest apiRequest) throws Exception {
		// With workstation false, only the first four related tables are copied.
		copyResource(assetId, noOfCopies, userId, false);
	}

	// Makes count copies "<name>_<n>" of the resource: product, state, dates, site, costs, additional fields and
	// owner (with the workstation's hardware and OS rows when asked); identifiers (barcode, tag, serial, IP,
	// agent) are not copied. Returns the new ids.
	private List<Long> copyResource(Long resourceId, int count, Long userId, boolean workstation) throws Exception {
		DataObject src = DataAccessUtil.getInstance().get("Resources", new Criteria(Column.getColumn("Resources", "RESOURCEID"), resourceId, QueryConstants.EQUAL));
		// Checked before any write; a count below 1 takes the copies message even when the id is
		// also unknown.
		if (!src.containsTable("Resources") || count < 1) {
			throw new com.adventnet.servicedesk.ServiceDeskException(count < 1 ? "The number of copies must be at least 1." : "No asset with id " + resourceId);
		}
		Row res = src.getFirstRow("Resources");
		// The licence check throws before the loop, so a refusal writes no copy.
		checkLicenseForITAsset((Long) res.get("COMPONENTID"));
		// These columns are left unset in every copied row of every table, keys included; the new
		// RESOURCEID is read back after addRow.
		List<String> skip = java.util.Arrays.asList("RESOURCEID", "WORKSTATIONID", "RESOURCECOSTID", "RESOURCEOWNERID", "BARCODEID", "ASSETTAG",
				"SERIALNO", "SCANSERIALNUMBER", "IPADDRESSES", "AGENTID", "SERVICETAG", "LOGGEDUSER", "AGENTVERSION");
		// Order matters: entries from index 4 on are the workstation tables, which the p >= 4 test
		// below skips for a plain asset.
		String[][] parts = { { "ResourceLocation", "RESOURCEID" }, { "Resource_Fields", "RESOURCEID" }, { "ResourceCost", "RESOURCEID" },
				{ "ResourceOwner", "RESOURCEID" }, { "SystemInfo", "WORKSTATIONID" }, { "OsInfo", "WORKSTATIONID" }, { "Workstation_Fields", "WORKSTATIONID" } };
		List<Long> ids = new ArrayList<Long>();
		// Copies are numbered from 1, so "PC" copied twice gives "PC_1" and "PC_2".
		for (int n = 1; n <= count; n++) {
			DataObject copy = DataAccessUtil.getInstance().constructDataObject();
			Row row = new Row("Resources");
			for (String column : res.getColumns()) {
				if (!skip.contains(column)) {
					row.set(column, res.get(column));
				}
			}
			String name = res.get("RESOURCENAME") + "_" + n;
			row.set("RESOURCENAME", name);
			copy.addRow(row);
			// Read after addRow, then set as the key column of every child row to link it to this
			// copy.
			Long id = (Long) row.get("RESOURCEID");
			for (int p = 0; p < parts.length; p++) {
				if (p >= 4 && !workstation) {
					break;
				}
				// Child rows are read from the source again for every copy, so each copy gets its
				// own set of rows.
				Iterator<Row> it = DataAccessUtil.getInstance().get(parts[p][0], new Criteria(Column.getColumn(parts[p][0], parts[p][1]), resourceId, QueryConstants.EQUAL)).getRows(parts[p][0]);
				while (it.hasNext()) {
					Row from = it.next();
					// Every row of the table is copied, so a resource with several rows in one
					// table gets them all.
					Row to = new Row(parts[p][0]);
					for (String column : from.getColumns()) {
						if (!skip.contains(column)) {
							to.set(column, from.get(column));
						}
					}
					to.set(parts[p][1], id);
					if ("SystemInfo".equals(parts[p][0])) {
						// The copied SystemInfo row takes the copy's name, so getWorkstationName
						// shows "PC_1" rather than the source's name.
						to.set("WORKSTATIONNAME", name);
					}
					copy.addRow(to);
				}
			}
			// Each copy opens a state history row in the source's state, started now by userId,
			// with no ENDTIME.
			Row hist = new Row("ResourceStateHistory");
			hist.set("RESOURCEID", id);
			hist.set("RESOURCESTATEID", res.get("RESOURCESTATEID"));
			hist.set("USERID", userId);
			hist.set("STARTTIME", System.currentTimeMillis());
			copy.addRow(hist);
			// The CI site comes from the copied ResourceLocation row, and is null when the source
			// had none.
			com.adventnet.servicedesk.cmdb.util.CMDBUtil.getInstance().addCI(copy, "RESOURCEID", id, name,
					com.adventnet.servicedesk.cmdb.util.CMDBUtil.getCITypeIdForComponentID((Long) res.get("COMPONENTID")),
					copy.containsTable("ResourceLocation") ? (Long) copy.getFirstValue("ResourceLocation", "SITEID") : null);
			// Only when an owner row was copied; its history links to the new state history row
			// and shares its start time.
			Row owner = copy.getFirstRow("ResourceOwner");
			if (owner != null) {
				Row ownerHist = new Row("ResourceOwnerHistory");
				ownerHist.set("RESOURCEID", id);
				ownerHist.set("STATEHISTORYID", hist.get("STATEHISTORYID"));
				ownerHist.set("STARTTIME", hist.get("STARTTIME"));
				ownerHist.set("TASKUSERID", userId);
				ownerHist.set("USERID", owner.get("USERID"));
				ownerHist.set("DEPTID", owner.get("DEPTID"));
				copy.addRow(ownerHist);
			}
			// Each copy is written by its own add before the next one is built, and its id is
			// collected afterwards.
			DataAccessUtil.getInstance().add(copy);
			ids.add(id);
		}
		return ids;
	}

	// Callers clear the list afterwards: keep no reference to it.
	public void deleteInstalledCount(ArrayList softwareInfoIds) throws Exception {
		// All SoftwareInfo rows whose SOFTWAREINFOID is in the list are deleted in one call.
		DataAccessUtil.getInstance().delete(new Criteria(Column.getColumn("SoftwareInfo", "SOFTWAREINFOID"), softwareInfoIds.toArray(), QueryConstants.IN));
	}

	// Every product (ComponentDefinition row).
	public DataObject getAllComponentsDO() throws Exception {
		return DataAccessUtil.getInstance().get("ComponentDefinition", (Criteria) null);
	}

	// Resources of type "Asset" directly attached to resourceId (attached components are left out).
	public List getAssociateAssets(Long resourceId) throws Exception {
		// Resources whose product has no ResourceType row fail the "Asset" test and are left out.
		SelectQuery sq = associationQuery(new Criteria(Column.getColumn("ResourceAssociation", "ASSTTORESOURCEID"), resourceId, QueryConstants.EQUAL)
				.and(new Criteria(Column.getColumn("ResourceType", "TYPE"), "Asset", QueryConstants.EQUAL)));
		return columnValues(DataAccessUtil.getInstance().get(sq), "ResourceAssociation", "RESOURCEID");
	}

	// Every resource attached to resourceId, directly or through other attached resources.
	public List getAssociatedResources(Long resourceId) throws Exception {
		// Breadth-first walk: each level holds the children of the previous level, and all keeps
		// them in discovery order.
		List<Long> all = new ArrayList<Long>();
		List<Long> level = directAssociates(resourceId);
		while (!level.isEmpty()) {
			List<Long> next = new ArrayList<Long>();
			for (Long id : level) {
				// The contains test keeps cycles and shared children from listing an id twice or
				// looping forever. The start resource is never listed, even when a cycle leads
				// back to it. For example, 2 attached to 1 and 3 attached to 2 give [2, 3] for 1.
				if (!all.contains(id) && !id.equals(resourceId)) {
					all.add(id);
					next.addAll(directAssociates(id));
				}
			}
			level = next;
		}
		return all;
	}

	private List<Long> directAssociates(Long resourceId) throws Exception {
		// A plain ResourceAssociation lookup with no type or site filter, unlike associationQuery.
		return columnValues(DataAccessUtil.getInstance().get("ResourceAssociation",
				new Criteria(Column.getColumn("ResourceAssociation", "ASSTTORESOURCEID"), resourceId, QueryConstants.EQUAL)), "ResourceAssociation", "RESOURCEID");
	}

	// ResourceAssociation rows with the attached resource's location and product type, filtered by criteria.
	private static SelectQuery associationQuery(Criteria criteria) {
		SelectQuery sq = new SelectQueryImpl(Table.getTable("ResourceAssociation"));
		sq.addSelectColumn(Column.getColumn("ResourceAssociation", "*"));
		// The inner join to Resources keeps only associations whose resource row exists. The left
		// joins keep resources with no location or product, whose SITEID and TYPE are then null.
		sq.addJoin(new Join("ResourceAssociation", "Resources", new String[] { "RESOURCEID" }, new String[] { "RESOURCEID" }, Join.INNER_JOIN));
		sq.addJoin(new Join("Resources", "ResourceLocation", new String[] { "RESOURCEID" }, new String[] { "RESOURCEID" }, Join.LEFT_JOIN));
		sq.addJoin(new Join("Resources", "ComponentDefinition", new String[] { "COMPONENTID" }, new String[] { "COMPONENTID" }, Join.LEFT_JOIN));
		sq.addJoin(new Join("ComponentDefinition", "ComponentType", new String[] { "COMPONENTTYPEID" }, new String[] { "COMPONENTTYPEID" }, Join.LEFT_JOIN));
		sq.addJoin(new Join("ComponentType", "ResourceType", new String[] { "RESOURCETYPEID" }, new String[] { "RESOURCETYPEID" }, Join.LEFT_JOIN));
		sq.setCriteria(criteria);
		return sq;
	}

	// The values of one column over the rows of a table of dObj.
	public static List<Long> columnValues(DataObject dObj, String table, String column) {
		// Each value is cast to Long, so the column must hold Long values; the order follows the
		// DataObject's rows.
		List<Long> values = new ArrayList<Long>();
		Iterator<Row> it = dObj.getRows(table);
		while (it.hasNext()) {
			values.add((Long) it.next().get(column));
		}
		return values;
	}

	// Product with its product type, resource type and category rows.
	private static DataObject productDO(Criteria criteria) throws Exception {
		SelectQuery sq = new SelectQueryImpl(Table.getTable("ComponentDefinition"));
		sq.addSelectColumn(Column.getColumn("ComponentDefinition", "*"));
		sq.addSelectColumn(Column.getColumn("ComponentType", "*"));
		sq.addSelectColumn(Column.getColumn("ResourceType", "*"));
		sq.addSelectColumn(Column.getColumn("ResourceCategory", "*"));
		// The inner join drops a product with no product type, so the lookups built on this return
		// null for it.
		sq.addJoin(new Join("ComponentDefinition", "ComponentType", new String[] { "COMPONENTTYPEID" }, new String[] { "COMPONENTTYPEID" }, Join.INNER_JOIN));
		sq.addJoin(new Join("ComponentType", "ResourceType", new String[] { "RESOURCETYPEID" }, new String[] { "RESOURCETYPEID" }, Join.LEFT_JOIN));
		sq.addJoin(new Join("ComponentType", "ResourceCategory", new String[] { "RESOURCECATEGORYID" }, new String[] { "RESOURCECATEGORYID" }, Join.LEFT_JOIN));
		sq.setCriteria(criteria);
		return DataAccessUtil.getInstance().get(sq);
	}

	private static Object productValue(Long componentId, String table, String column) throws Exception {
		DataObject dObj = productDO(new Criteria(Column.getColumn("ComponentDefinition", "COMPONENTID"), componentId, QueryConstants.EQUAL));
		// Only the first row of the table is read; the result is null when the query brought no
		// row of it.
		return dObj.containsTable(table) ? dObj.getFirstRow(table).get(column) : null;
	}

	// Resource type ("Asset", "Component", ...) of a product.
	public String getCategoryForComponentDefinition(Long componentId) throws Exception {
		// Null for an unknown product or for one without a resource type row.
		return (String) productValue(componentId, "ResourceType", "TYPE");
	}

	public Long getCIIDForResourceId(Long resourceId) throws Exception {
		return com.adventnet.servicedesk.cmdb.util.CMDBUtil.getInstance().getConfigurationItemID(resourceId);
	}

	// Product type name of a product, never null.
	public String getComponentType(Long componentId) throws Exception {
		String name = (String) productValue(componentId, "ComponentType", "COMPONENTTYPENAME");
		return name == null ? "" : name;
	}

	// All ComponentType rows with their ResourceType rows.
	public DataObject getComponentTypes() throws Exception {
		// The left join keeps product types that have no resource type row.
		SelectQuery sq = new SelectQueryImpl(Table.getTable("ComponentType"));
		sq.addSelectColumn(Column.getColumn("ComponentType", "*"));
		sq.addSelectColumn(Column.getColumn("ResourceType", "*"));
		sq.addJoin(new Join("ComponentType", "ResourceType", new String[] { "RESOURCETYPEID" }, new String[] { "RESOURCETYPEID" }, Join.LEFT_JOIN));
		return DataAccessUtil.getInstance().get(sq);
	}

	// Id of a live department of that name, null when none.
	public Long getDepartmentId(String deptName) throws Exception {
		return getDepartmentId(deptName, null);
	}

	// Id of a live department of that name in the named site (any site when siteName is null), null when none.
	public Long getDepartmentId(String deptName, String siteName) throws Exception {
		SelectQuery sq = new SelectQueryImpl(Table.getTable("DepartmentDefinition"));
		sq.addSelectColumn(Column.getColumn("DepartmentDefinition", "*"));
		// The left join to SDOrganization lets a department without a site row match, and the site
		// name is only tested when given.
		sq.addJoin(new Join("DepartmentDefinition", "SDOrganization", new String[] { "SITEID" }, new String[] { "ORG_ID" }, Join.LEFT_JOIN));
		Criteria c = new Criteria(Column.getColumn("DepartmentDefinition", "DEPTNAME"), deptName, QueryConstants.EQUAL)
				.and(new Criteria(Column.getColumn("DepartmentDefinition", "ISDELETED"), Boolean.FALSE, QueryConstants.EQUAL));
		if (siteName != null) {
			c = c.and(new Criteria(Column.getColumn("SDOrganization", "NAME"), siteName, QueryConstants.EQUAL));
		}
		sq.setCriteria(c);
		DataObject dObj = DataAccessUtil.getInstance().get(sq);
		// With several matches, the first row's id is returned.
		return dObj.containsTable("DepartmentDefinition") ? (Long) dObj.getFirstRow("DepartmentDefinition").get("DEPTID") : null;
	}

	// Current (possibly renamed) name of a built-in product type such as "Workstation".
	// InternalComponentType keeps the built-in name of each built-in type; the ComponentType row may be renamed.
	public String getEditedProductType(String defaultName) throws Exception {
		SelectQuery sq = new SelectQueryImpl(Table.getTable("InternalComponentType"));
		sq.addSelectColumn(Column.getColumn("InternalComponentType", "*"));
		sq.addSelectColumn(Column.getColumn("ComponentType", "*"));
		// Inner join: a built-in name without a ComponentType row falls back to defaultName, so
		// the result is null only when defaultName is.
		sq.addJoin(new Join("InternalComponentType", "ComponentType", new String[] { "COMPONENTTYPEID" }, new String[] { "COMPONENTTYPEID" }, Join.INNER_JOIN));
		sq.setCriteria(new Criteria(Column.getColumn("InternalComponentType", "COMPONENTTYPENAME"), defaultName, QueryConstants.EQUAL));
		DataObject dObj = DataAccessUtil.getInstance().get(sq);
		return dObj.containsTable("ComponentType") ? (String) dObj.getFirstRow("ComponentType").get("COMPONENTTYPENAME") : defaultName;
	}

	// Resources directly attached to resourceId that stand at siteId (no site row: siteId null).
	public List getImmediateAssociatedResources(Long resourceId, Long siteId) throws Exception {
		SelectQuery sq = associationQuery(new Criteria(Column.getColumn("ResourceAssociation", "ASSTTORESOURCEID"), resourceId, QueryConstants.EQUAL)
				.and(new Criteria(Column.getColumn("ResourceLocation", "SITEID"), siteId, QueryConstants.EQUAL)));
		return columnValues(DataAccessUtil.getInstance().get(sq), "ResourceAssociation", "RESOURCEID");
	}

	// OsInfo.OSNAME of the workstation, null when not known.
	public String getOSName(Long workstationId) throws Exception {
		DataObject os = DataAccessUtil.getInstance().get("OsInfo", new Criteria(Column.getColumn("OsInfo", "WORKSTATIONID"), workstationId, QueryConstants.EQUAL));
		return os.containsTable("OsInfo") ? (String) os.getFirstValue("OsInfo", "OSNAME") : null;
	}

	// Asset the resource is attached to, null if none.
	public Long getParentResourceID(Long resourceId) throws Exception {
		DataObject dObj = DataAccessUtil.getInstance().get("ResourceAssociation",
				new Criteria(Column.getColumn("ResourceAssociation", "RESOURCEID"), resourceId, QueryConstants.EQUAL));
		// Only the first association row is read, so one parent is returned.
		return dObj.containsTable("ResourceAssociation") ? (Long) dObj.getFirstRow("ResourceAssociation").get("ASSTTORESOURCEID") : null;
	}

	// Products (ComponentDefinition) of the product type: id -> name.
	public Map<String, String> getProductsMap(Long componentTypeId) throws Exception {
		// LinkedHashMap keeps the query's row order, and the keys are the ids as text.
		Map<String, String> products = new java.util.LinkedHashMap<>();
		Iterator rows = DataAccessUtil.getInstance().get("ComponentDefinition", new Criteria(Column.getColumn("ComponentDefinition", "COMPONENTTYPEID"), componentTypeId, QueryConstants.EQUAL)).getRows("ComponentDefinition");
		while (rows.hasNext()) {
			Row row = (Row) rows.next();
			products.put(row.get("COMPONENTID").toString(), (String) row.get("COMPONENTNAME"));
		}
		return products;
	}

	// Remote-desktop methods: Hashtable entries of rds id to Properties (rdsId, name, dispName); a method with a
	// TARGETOS serves only targets whose OS name contains it.
	public ArrayList getRDSMethods(String clientOS, String targetOS) throws Exception {
		ArrayList methods = new ArrayList();
		Iterator<Row> rows = DataAccessUtil.getInstance().get("RemoteDesktopMethod", null).getRows("RemoteDesktopMethod");
		while (rows.hasNext()) {
			Row row = rows.next();
			String os = (String) row.get("TARGETOS");
			// All methods are loaded and filtered with a case-insensitive substring test; a null
			// targetOS matches only methods without a TARGETOS. For example, a TARGETOS of "linux"
			// matches a targetOS of "Generic Linux Host".
			if (os == null || (targetOS != null && targetOS.toLowerCase().contains(os.toLowerCase()))) {
				java.util.Properties props = new java.util.Properties();
				props.put("rdsId", row.get("RDSID"));
				props.put("name", row.get("NAME"));
				props.put("dispName", row.get("DISPLAYNAME"));
				java.util.Hashtable link = new java.util.Hashtable();
				link.put(row.get("RDSID"), props);
				methods.add(link);
			}
		}
		return methods;
	}

	public DataObject getResourceCosts(Long assetId) throws Exception {
		return DataAccessUtil.getInstance().get("ResourceCost", new Criteria(Column.getColumn("ResourceCost", "RESOURCEID"), assetId, QueryConstants.EQUAL));
	}

	// Resources, ResourceState, ResourceType and, when present, AaaUser, DepartmentDefinition, deptSite,
	// AssetToAssetResource, ResourceLease rows.
	// deptSite = site (SDOrganization) of the owner department; AssetToAssetResource = Resources row of the parent asset.
	public DataObject getResourceDetails(Long resourceId) throws Exception {
		Table deptSite = new Table("SDOrganization", "deptSite");
		Table parent = new Table("Resources", "AssetToAssetResource");
		SelectQuery sq = new SelectQueryImpl(Table.getTable("Resources"));
		sq.addJoin(new Join("Resources", "ResourceState", new String[] { "RESOURCESTATEID" }, new String[] { "RESOURCESTATEID" }, Join.LEFT_JOIN));
		sq.addJoin(new Join("Resources", "ComponentDefinition", new String[] { "COMPONENTID" }, new String[] { "COMPONENTID" }, Join.LEFT_JOIN));
		sq.addJoin(new Join("ComponentDefinition", "ComponentType", new String[] { "COMPONENTTYPEID" }, new String[] { "COMPONENTTYPEID" }, Join.LEFT_JOIN));
		sq.addJoin(new Join("ComponentType", "ResourceType", new String[] { "RESOURCETYPEID" }, new String[] { "RESOURCETYPEID" }, Join.LEFT_JOIN));
		sq.addJoin(new Join("Resources", "ResourceOwner", new String[] { "RESOURCEID" }, new String[] { "RESOURCEID" }, Join.LEFT_JOIN));
		sq.addJoin(new Join("ResourceOwner", "AaaUser", new String[] { "USERID" }, new String[] { "USER_ID" }, Join.LEFT_JOIN));
		sq.addJoin(new Join("ResourceOwner", "DepartmentDefinition", new String[] { "DEPTID" }, new String[] { "DEPTID" }, Join.LEFT_JOIN));
		sq.addJoin(new Join(Table.getTable("DepartmentDefinition"), deptSite, new String[] { "SITEID" }, new String[] { "ORG_ID" }, Join.LEFT_JOIN));
		sq.addJoin(new Join("Resources", "ResourceAssociation", new String[] { "RESOURCEID" }, new String[] { "RESOURCEID" }, Join.LEFT_JOIN));
		sq.addJoin(new Join(Table.getTable("ResourceAssociation"), parent, new String[] { "ASSTTORESOURCEID" }, new String[] { "RESOURCEID" }, Join.LEFT_JOIN));
		sq.addJoin(new Join("Resources", "ResourceLease", new String[] { "RESOURCEID" }, new String[] { "RESOURCEID" }, Join.LEFT_JOIN));
		// ComponentDefinition and ComponentType are joined only to reach ResourceType; their
		// columns are never selected.
		for (String alias : new String[] { "Resources", "ResourceState", "ResourceType", "ResourceOwner", "AaaUser", "DepartmentDefinition",
				"deptSite", "ResourceAssociation", "AssetToAssetResource", "ResourceLease" }) {
			sq.addSelectColumn(Column.getColumn(alias, "*"));
		}
		sq.setCriteria(new Criteria(Column.getColumn("Resources", "RESOURCEID"), resourceId, QueryConstants.EQUAL));
		return DataAccessUtil.getInstance().get(sq);
	}

	public Long getResourceStateId(Long resourceId) throws Exception {
		DataObject dObj = DataAccessUtil.getInstance().get("Resources", new Criteria(Column.getColumn("Resources", "RESOURCEID"), resourceId, QueryConstants.EQUAL));
		// Null for an unknown resource as well as for one without a state.
		return dObj.containsTable("Resources") ? (Long) dObj.getFirstRow("Resources").get("RESOURCESTATEID") : null;
	}

	public String getResourceTypeForComponentTypeId(Long componentTypeId) throws Exception {
		// All types are loaded and filtered in memory; a missing type row or resource type row
		// gives null.
		DataObject types = getComponentTypes();
		Object typeId = types.getValue("ComponentType", "RESOURCETYPEID", new Criteria(Column.getColumn("ComponentType", "COMPONENTTYPEID"), componentTypeId, QueryConstants.EQUAL));
		Row row = typeId == null ? null : types.getRow("ResourceType", new Criteria(Column.getColumn("ResourceType", "RESOURCETYPEID"), typeId, QueryConstants.EQUAL));
		return row == null ? null : (String) row.get("TYPE");
	}

	// Installed-software rows (SoftwareInfo) of the workstation.
	public DataObject getSoftwareForWS(Long workstationId) throws Exception {
		return DataAccessUtil.getInstance().get("SoftwareInfo", new Criteria(Column.getColumn("SoftwareInfo", "WORKSTATIONID"), workstationId, QueryConstants.EQUAL));
	}

	// Licensed workstation count.
	public Long getWorkstationCount() throws Exception {
		return Wield.getInstance().getNumberOfWorkstations();
	}

	// SystemInfo.WORKSTATIONNAME, else the resource name; null for an unknown resource.
	public String getWorkstationName(Long workstationId) throws Exception {
		DataObject ws = DataAccessUtil.getInstance().get("SystemInfo", new Criteria(Column.getColumn("SystemInfo", "WORKSTATIONID"), workstationId, QueryConstants.EQUAL));
		Object name = ws.containsTable("SystemInfo") ? ws.getFirstValue("SystemInfo", "WORKSTATIONNAME") : null;
		if (name == null) {
			DataObject res = DataAccessUtil.getInstance().get("Resources", new Criteria(Column.getColumn("Resources", "RESOURCEID"), workstationId, QueryConstants.EQUAL));
			name = res.containsTable("Resources") ? res.getFirstValue("Resources", "RESOURCENAME") : null;
		}
		return (String) name;
	}

	public void handleAssociationChange(Long resourceId, String assetId, Long stateId, Long techUserId,
			Long siteId, Long previousSiteId, String comment) throws Exception {
		// assetId must hold a number, because Long.valueOf throws NumberFormatException for null
		// or other text before anything is written.
		Long parentId = Long.valueOf(assetId);
		// stateId must not be null. The state changes first, so the open state history row read
		// next belongs to the new state.
		if (!stateId.equals(getResourceStateId(resourceId))) {
			handleState(resourceId, stateId, techUserId, true, comment);
		}
		DataObject stateHist = DataAccessUtil.getInstance().get("ResourceStateHistory", new Criteria(Column.getColumn("ResourceStateHistory", "RESOURCEID"), resourceId, QueryConstants.EQUAL)
				.and(new Criteria(Column.getColumn("ResourceStateHistory", "ENDTIME"), null, QueryConstants.EQUAL)));
		Object stateHistoryId = stateHist.containsTable("ResourceStateHistory") ? stateHist.getFirstRow("ResourceStateHistory").get("STATEHISTORYID") : null;
		// The attached resource takes the owner of the asset it is attached to.
		DataObject parentOwner = DataAccessUtil.getInstance().get("ResourceOwner", new Criteria(Column.getColumn("ResourceOwner", "RESOURCEID"), parentId, QueryConstants.EQUAL));
		Row parentOwnerRow = parentOwner.getFirstRow("ResourceOwner");
		endOwnership(resourceId, System.currentTimeMillis());
		DataObject current = DataAccessUtil.getInstance().constructDataObject();
		Row owner = new Row("ResourceOwner");
		owner.set("RESOURCEID", resourceId);
		owner.set("USERID", parentOwnerRow == null ? null : parentOwnerRow.get("USERID"));
		owner.set("DEPTID", parentOwnerRow == null ? null : parentOwnerRow.get("DEPTID"));
		current.addRow(owner);
		Row association = new Row("ResourceAssociation");
		// The association takes the RESOURCEOWNERID of the owner row just added to current.
		association.set("RESOURCEOWNERID", owner.get("RESOURCEOWNERID"));
		association.set("RESOURCEID", resourceId);
		association.set("ASSTTORESOURCEID", parentId);
		current.addRow(association);
		DataObject location = DataAccessUtil.getInstance().get("ResourceLocation", new Criteria(Column.getColumn("ResourceLocation", "RESOURCEID"), resourceId, QueryConstants.EQUAL));
		// An existing location row is edited and merged, or else one is added, so the resource
		// ends with SITEID equal to siteId either way.
		if (location.containsTable("ResourceLocation")) {
			location.set("ResourceLocation", "SITEID", siteId);
			current.merge(location);
		} else {
			Row loc = new Row("ResourceLocation");
			loc.set("RESOURCEID", resourceId);
			loc.set("SITEID", siteId);
			current.addRow(loc);
		}
		// The CI change is applied to current before the single update writes the owner,
		// association and location rows together.
		com.adventnet.servicedesk.cmdb.util.CMDBUtil.getInstance().updateCI(current, "RESOURCEID", resourceId, "SITEID", siteId);
		DataAccessUtil.getInstance().update(current);
		// History, costs and the resources attached to this one follow the change.
		com.calvodex.sdpod.v3api.utils.AssetApiUtil.handleAssociationChange(resourceId, assetId, techUserId, siteId, previousSiteId, comment, stateHistoryId);
	}

	public void handleCopyWorkstation(Long workstationId, int count, Long userId) throws Exception {
		// Only resources with a SystemInfo row pass, and their copies then include the hardware,
		// OS and workstation field rows.
		if (!isWorkstation(workstationId)) {
			throw new com.adventnet.servicedesk.ServiceDeskException("No workstation with id " + workstationId);
		}
		copyResource(workstationId, count, userId, true);
	}

	public void handleOwnerChange(Long resourceId, Long stateId, String userId, String deptId, String siteId,
			boolean isLease, Long leaseStart, Long leaseEnd, Long techUserId, Long previousSiteId, String comment) throws Exception {
		// Same order as handleAssociationChange: the state changes first, so the owner history
		// below links to the new state's open history row.
		if (!stateId.equals(getResourceStateId(resourceId))) {
			handleState(resourceId, stateId, techUserId, true, comment);
		}
		// Empty or null text gives a null user or department; other non-numeric text throws
		// NumberFormatException.
		Long user = idOf(userId);
		Long dept = idOf(deptId);
		DataObject stateHist = DataAccessUtil.getInstance().get("ResourceStateHistory", new Criteria(Column.getColumn("ResourceStateHistory", "RESOURCEID"), resourceId, QueryConstants.EQUAL)
				.and(new Criteria(Column.getColumn("ResourceStateHistory", "ENDTIME"), null, QueryConstants.EQUAL)));
		Object stateHistoryId = stateHist.containsTable("ResourceStateHistory") ? stateHist.getFirstValue("ResourceStateHistory", "STATEHISTORYID") : null;
		// An assigned resource is no longer attached to an asset; any earlier lease ends with the old owner.
		long time = System.currentTimeMillis();
		// The old owner, attachment and lease end at time, the same instant the new history
		// starts.
		endOwnership(resourceId, time);
		DataObject current = DataAccessUtil.getInstance().constructDataObject();
		Row owner = new Row("ResourceOwner");
		owner.set("RESOURCEID", resourceId);
		owner.set("USERID", user);
		owner.set("DEPTID", dept);
		current.addRow(owner);
		// A lease row is written only when isLease is true, and leaseStart and leaseEnd are stored
		// as given, null included.
		if (isLease) {
			Row lease = new Row("ResourceLease");
			lease.set("RESOURCEID", resourceId);
			lease.set("STARTTIME", leaseStart);
			lease.set("ENDTIME", leaseEnd);
			current.addRow(lease);
		}
		// The new owner history stays open with no ENDTIME, and is linked to the open state
		// history row, or to null when there is none.
		current.addRow(ownerHistory(resourceId, stateHistoryId, time, isLease, techUserId, user, dept, comment));
		// Owner, lease and history rows go out in one update.
		DataAccessUtil.getInstance().update(current);
		// Resources attached to this one share its owner: each one's open owner history closes and a new one,
		// still attached to its asset, opens.
		for (Object child : getAssociatedResources(resourceId)) {
			// Attached resources without a ResourceOwner row are skipped. getAssociatedResources
			// includes indirect ones, so a whole chain takes the new owner.
			DataObject childOwner = DataAccessUtil.getInstance().get("ResourceOwner", new Criteria(Column.getColumn("ResourceOwner", "RESOURCEID"), child, QueryConstants.EQUAL));
			if (childOwner.containsTable("ResourceOwner")) {
				childOwner.set("ResourceOwner", "USERID", user);
				childOwner.set("ResourceOwner", "DEPTID", dept);
				DataObject childHist = DataAccessUtil.getInstance().get("ResourceOwnerHistory", new Criteria(Column.getColumn("ResourceOwnerHistory", "RESOURCEID"), child, QueryConstants.EQUAL)
						.and(new Criteria(Column.getColumn("ResourceOwnerHistory", "ENDTIME"), null, QueryConstants.EQUAL)));
				Object childStateHistoryId = null;
				if (childHist.containsTable("ResourceOwnerHistory")) {
					// The child keeps the state history link of its old owner history, and none
					// open leaves it null.
					childStateHistoryId = childHist.getFirstValue("ResourceOwnerHistory", "STATEHISTORYID");
					// Closed at the same time as the main resource's history, so both switch at
					// one instant.
					childHist.set("ResourceOwnerHistory", "ENDTIME", time);
					childOwner.merge(childHist);
				}
				Row childRow = ownerHistory(child, childStateHistoryId, time, false, techUserId, user, dept, comment);
				childOwner.addRow(childRow);
				Row association = new Row("ResourceAssociationHistory");
				association.set("RESOURCEOWNERID", childRow.get("RESOURCEOWNERID"));
				association.set("RESOURCEID", child);
				// The parent is read from the stored association, so an indirectly attached
				// resource records its direct parent.
				association.set("ASSTTORESOURCEID", getParentResourceID((Long) child));
				childOwner.addRow(association);
				DataAccessUtil.getInstance().update(childOwner);
			}
		}
		// The chosen site of the owner is the resource's site ("-1" or empty: no site).
		Long site = "-1".equals(siteId) ? null : idOf(siteId);
		// Example: a siteId of "-1" with a previousSiteId of 7 clears the site through
		// handleSiteChange(resourceId, null, 7, true, false), while "7" with 7 changes nothing.
		if (!java.util.Objects.equals(site, previousSiteId)) {
			handleSiteChange(resourceId, site, previousSiteId, true, false);
		}
	}

	/**
	 * ENDTIME is left unset, so the row stays open until endOwnership closes it.
	 */
	private static Row ownerHistory(Object resourceId, Object stateHistoryId, long time, boolean isLease, Long techUserId, Long user, Long dept, String comment) {
		Row hist = new Row("ResourceOwnerHistory");
		hist.set("RESOURCEID", resourceId);
		hist.set("STATEHISTORYID", stateHistoryId);
		hist.set("STARTTIME", time);
		hist.set("ISLEASED", Boolean.valueOf(isLease));
		hist.set("TASKUSERID", techUserId);
		hist.set("USERID", user);
		hist.set("DEPTID", dept);
		hist.set("COMMENTS", comment);
		return hist;
	}

	public void handleSiteChange(Long resourceId, Long siteId, Long previousSiteId,
			boolean isUpdateResLocOnly, boolean isCiHistoryForParentNeeded) throws Exception {
		// The asset API's site change collects the location rows (attached resources included); they are written here.
		DataObject dObj = DataAccessUtil.getInstance().constructDataObject();
		com.calvodex.sdpod.v3api.utils.AssetApiUtil.getInstance().handleSiteChange(dObj, resourceId, siteId, previousSiteId,
				isUpdateResLocOnly, isCiHistoryForParentNeeded);
		// The CIs of the moved resources take the site too.
		List<Long> moved = columnValues(dObj, "ResourceLocation", "RESOURCEID");
		// Resource ids come from the collected ResourceLocation rows, so only resources whose
		// location was collected get the CI site.
		com.adventnet.servicedesk.cmdb.util.CMDBUtil.getInstance().updateCI(dObj, "RESOURCEID", moved.toArray(), "SITEID", siteId);
		// One update writes the collected location rows together with the CI changes.
		DataAccessUtil.getInstance().update(dObj);
	}

	public void handleState(Long resourceId, Long stateId, Long userId, boolean writeHistory) throws Exception {
		// Same as the five-argument form, with no comment.
		handleState(resourceId, stateId, userId, writeHistory, null);
	}

	// Throws ServiceDeskException when the licensed workstation count would be exceeded.
	// Sets the state, closes the open state-history row and opens one for the new state (writeHistory false: no history);
	// a state that keeps no owner also ends the ownership and attachment of the resource.
	public void handleState(Long resourceId, Long stateId, Long userId, boolean writeHistory, String comment) throws Exception {
		// A missing resource returns silently, with no state, history or ownership change and no
		// exception.
		DataObject resDO = DataAccessUtil.getInstance().get("Resources", new Criteria(Column.getColumn("Resources", "RESOURCEID"), resourceId, 0));
		if (!resDO.containsTable("Resources")) {
			return;
		}
		Row resRow = resDO.getFirstRow("Resources");
		Long prevStateId = (Long) resRow.get("RESOURCESTATEID");
		// Example: moving from Disposed to an active state, for an IT product with no licence slot
		// free, throws before anything is written.
		if (!isStateChangeAllowed((Long) resRow.get("COMPONENTID"), prevStateId, stateId)) {
			com.adventnet.servicedesk.ServiceDeskException sde = new com.adventnet.servicedesk.ServiceDeskException(
					"Your license type does not allow you to add or discover more IT assets.");
			throw sde;
		}
		// One timestamp closes the old history row, starts the new one and ends the ownership.
		long time = System.currentTimeMillis();
		resRow.set("RESOURCESTATEID", stateId);
		resDO.updateRow(resRow);
		// The state is written by its own update before any history is read or written.
		DataAccessUtil.getInstance().update(resDO);
		if (writeHistory) {
			DataObject histDO = DataAccessUtil.getInstance().get("ResourceStateHistory", new Criteria(Column.getColumn("ResourceStateHistory", "RESOURCEID"), resourceId, QueryConstants.EQUAL)
					.and(new Criteria(Column.getColumn("ResourceStateHistory", "ENDTIME"), null, QueryConstants.EQUAL)));
			// Every open row is closed, not only the first one.
			Iterator<Row> open = histDO.getRows("ResourceStateHistory");
			while (open.hasNext()) {
				Row r = open.next();
				r.set("ENDTIME", time);
				histDO.updateRow(r);
			}
			// The new row has no ENDTIME, so it is the open row that the owner and association
			// code reads next.
			Row hist = new Row("ResourceStateHistory");
			hist.set("RESOURCEID", resourceId);
			hist.set("RESOURCESTATEID", stateId);
			// Keeps the state read before the change, which is null if the resource had none.
			hist.set("PREVRESOURCESTATEID", prevStateId);
			hist.set("USERID", userId);
			hist.set("STARTTIME", time);
			hist.set("COMMENTS", comment);
			histDO.addRow(hist);
			DataAccessUtil.getInstance().update(histDO);
		}
		// Checked even when writeHistory is false, so a state without ownership drops the owner,
		// attachment and lease, with history or without it.
		if (!com.adventnet.servicedesk.setup.util.ResourceStateInfoUtil.getInstance().isOwnershipEnabled(stateId)) {
			endOwnership(resourceId, time);
		}
	}

	// An IT resource of the product leaving Expired or Disposed for another state needs a free licence slot: false when
	// there is none (asked by handleState and by the asset API's updates).
	public boolean isStateChangeAllowed(Long componentId, Long prevStateId, Long stateId) throws Exception {
		List<Long> inactive = inactiveStates();
		// The short-circuit order keeps the licence query last. No previous state, a previous
		// state other than Expired or Disposed, a new state that is one of them, or a non-IT
		// product each allow the change without asking. For example, Expired to Disposed is
		// allowed with no slot free.
		return prevStateId == null || !inactive.contains(prevStateId) || inactive.contains(stateId) || !isITResource(componentId)
				|| isLicenseCountAvailable();
	}

	private static List<Long> inactiveStates() throws Exception {
		com.adventnet.servicedesk.common.util.CommonAssetUtil states = com.adventnet.servicedesk.common.util.CommonAssetUtil.getInstance();
		// Both ids are looked up by state name on every call.
		return java.util.Arrays.asList(states.getAssetStateId("Expired"), states.getAssetStateId("Disposed"));
	}

	// The resource's current owner, attachment and lease rows go, and its open owner history closes at time.
	private void endOwnership(Long resourceId, long time) throws Exception {
		// The deletes run even when nothing matches, and all three come before the owner history
		// is closed.
		DataAccessUtil.getInstance().delete(new Criteria(Column.getColumn("ResourceAssociation", "RESOURCEID"), resourceId, QueryConstants.EQUAL));
		DataAccessUtil.getInstance().delete(new Criteria(Column.getColumn("ResourceOwner", "RESOURCEID"), resourceId, QueryConstants.EQUAL));
		DataAccessUtil.getInstance().delete(new Criteria(Column.getColumn("ResourceLease", "RESOURCEID"), resourceId, QueryConstants.EQUAL)); // a lease belongs to an owner
		DataObject ownerHist = DataAccessUtil.getInstance().get("ResourceOwnerHistory", new Criteria(Column.getColumn("ResourceOwnerHistory", "RESOURCEID"), resourceId, QueryConstants.EQUAL)
				.and(new Criteria(Column.getColumn("ResourceOwnerHistory", "ENDTIME"), null, QueryConstants.EQUAL)));
		// With no open owner history, only the deletes happen.
		if (ownerHist.containsTable("ResourceOwnerHistory")) {
			ownerHist.set("ResourceOwnerHistory", "ENDTIME", time);
			DataAccessUtil.getInstance().update(ownerHist);
		}
	}

	// The stored parent asset or state differs from the given ones.
	public boolean hasOwnerChanged(Long resourceId, String assetId, String stateId) throws Exception {
		// Both ids are parsed with idOf, so empty text means no parent or no state; for example,
		// an assetId of "" on an unattached resource counts as unchanged.
		return !java.util.Objects.equals(idOf(assetId), getParentResourceID(resourceId))
				|| !java.util.Objects.equals(idOf(stateId), getResourceStateId(resourceId));
	}

	// The stored owner user / department or state differs, or the resource is attached to an asset instead.
	public boolean hasOwnerChanged(Long resourceId, String userId, String deptId, String stateId) throws Exception {
		// Only the first owner row is compared.
		DataObject owner = DataAccessUtil.getInstance().get("ResourceOwner", new Criteria(Column.getColumn("ResourceOwner", "RESOURCEID"), resourceId, QueryConstants.EQUAL));
		Row row = owner.containsTable("ResourceOwner") ? owner.getFirstRow("ResourceOwner") : null;
		// Being attached counts as a change, whatever the user and department are.
		return getParentResourceID(resourceId) != null
				|| !java.util.Objects.equals(idOf(userId), row == null ? null : row.get("USERID"))
				|| !java.util.Objects.equals(idOf(deptId), row == null ? null : row.get("DEPTID"))
				|| !java.util.Objects.equals(idOf(stateId), getResourceStateId(resourceId));
	}

	private static Long idOf(String id) {
		// "-1" is not special here and parses to -1.
		return id == null || id.isEmpty() ? null : Long.valueOf(id);
	}

	// The workstation's agent (SystemInfo.AGENTVERSION) is the one shipped (GlobalConfig Agent/LatestVersion).
	public boolean isAgentInLatestVersion(Long resourceId) throws Exception {
		DataObject ws = DataAccessUtil.getInstance().get("SystemInfo", new Criteria(Column.getColumn("SystemInfo", "WORKSTATIONID"), resourceId, QueryConstants.EQUAL));
		Object version = ws.containsTable("SystemInfo") ? ws.getFirstValue("SystemInfo", "AGENTVERSION") : null;
		// Compared with equals, so a missing SystemInfo row, a null version or a value of another
		// type gives false.
		return version != null && version.equals(com.adventnet.servicedesk.utils.GlobalConfigUtil.getInstance().getGlobalConfigValue("Agent", "LatestVersion"));
	}

	// Setting Agent / RemoteDesktop.
	public boolean isAgentRemoteDesktopEnabled() throws Exception {
		// Only the exact text "true" enables it, so "TRUE" or null gives false.
		return "true".equals(com.adventnet.servicedesk.utils.GlobalConfigUtil.getInstance().getGlobalConfigValue("Agent", "RemoteDesktop"));
	}

	// The resource's product is of resource type "Asset" (false for a component).
	public boolean isAsset(Long resourceId) throws Exception {
		DataObject dObj = getResourceDetails(resourceId);
		// Loads the full detail query for one value, and the first ResourceType row decides.
		return dObj.containsTable("ResourceType") && "Asset".equals(dObj.getFirstValue("ResourceType", "TYPE"));
	}

	// The resource is attached to (associated with) another asset.
	public boolean isAssetAttached(Long resourceId) throws Exception {
		return getParentResourceID(resourceId) != null;
	}

	/**
	 * Takes a product (component) id, unlike isAsset, which takes a resource id.
	 */
	public boolean isComponent(Long componentId) throws Exception {
		return "Component".equals(getCategoryForComponentDefinition(componentId));
	}

	// Endpoint-manager operations on the node: remote control ("showRC") needs the integration and a usable workstation.
	public HashMap<String, Boolean> isDCOperationAllowedForNode(Long workstationId) throws Exception {
		HashMap<String, Boolean> allowed = new HashMap<String, Boolean>();
		// The && skips the workstation checks when the integration is absent.
		allowed.put("showRC", com.calvodex.sdpod.v3api.integrations.IntegrationUtil.getInstance().isMEAppIntegrated("UEM Products") && isToolsAllowedForResource(workstationId));
		return allowed;
	}

	// The named product type is in the IT category.
	public boolean isITAssetComponentType(String componentTypeName) throws Exception {
		SelectQuery sq = new SelectQueryImpl(Table.getTable("ComponentType"));
		sq.addSelectColumn(Column.getColumn("ComponentType", "*"));
		// Inner join: a type without a category never counts as IT.
		sq.addJoin(new Join("ComponentType", "ResourceCategory", new String[] { "RESOURCECATEGORYID" }, new String[] { "RESOURCECATEGORYID" }, Join.INNER_JOIN));
		sq.setCriteria(new Criteria(Column.getColumn("ComponentType", "COMPONENTTYPENAME"), componentTypeName, QueryConstants.EQUAL)
				.and(new Criteria(Column.getColumn("ResourceCategory", "CATEGORY"), "IT", QueryConstants.EQUAL)));
		return DataAccessUtil.getInstance().get(sq).containsTable("ComponentType");
	}

	// The product (component id) is in the IT category.
	public boolean isITResource(Long id) throws Exception {
		// Runs the full product query; an unknown product or one without a category is not IT.
		return "IT".equals(productValue(id, "ResourceCategory", "CATEGORY"));
	}

	// A new IT asset (added or copied) of the product needs a free licence slot; refused as AssetApiUtil.checkLicense
	// refuses (7001) when there is none. Components and non-IT assets need none.
	public void checkLicenseForITAsset(Long componentId) throws Exception {
		// A null product, a type other than Asset or a category other than IT returns before the
		// licence is queried.
		if (componentId != null && "Asset".equals(getCategoryForComponentDefinition(componentId)) && isITResource(componentId)
				&& !isLicenseCountAvailable()) {
			throw getLicenseException();
		}
	}

	// The refusal of one more IT asset, worded and coded (7001) as AssetApiUtil.checkLicense refuses it.
	public com.calvodex.sdpod.v3api.SDPAPIException getLicenseException() throws Exception {
		// The message names getWorkstationCount; for example, 250 gives "...more than 250 IT
		// assets."
		return new com.calvodex.sdpod.v3api.SDPAPIException("Your license type does not allow you to add or discover more than "
				+ getWorkstationCount() + " IT assets.", 7001);
	}

	// A change of the products (criteria on ComponentDefinition) from product type row oldType to the resource type and
	// category of newType that makes them IT assets needs a free licence slot when they have resources not Expired or
	// Disposed: refused as checkLicenseForITAsset refuses.
	public void checkLicenseForTypeChange(Criteria products, Row oldType, Row newType) throws Exception {
		// Nothing to check when the products were already IT assets, will not become ones, or a
		// slot is free.
		if (isITAssetType(oldType) || !isITAssetType(newType) || isLicenseCountAvailable()) {
			return;
		}
		Column state = Column.getColumn("Resources", "RESOURCESTATEID");
		SelectQuery sq = new SelectQueryImpl(Table.getTable("Resources"));
		sq.addSelectColumn(Column.getColumn("Resources", "*"));
		sq.addJoin(new Join("Resources", "ComponentDefinition", new String[] { "COMPONENTID" }, new String[] { "COMPONENTID" }, 2));
		// The resources looked for must match the given product criteria and the state condition
		// together.
		sq.setCriteria(products.and(new Criteria(state, inactiveStates().toArray(), 9).or(state, null, 0)));
		// Any matching resource refuses the whole type change, and none lets it pass without a
		// slot.
		if (DataAccessUtil.getInstance().get(sq).containsTable("Resources")) {
			throw getLicenseException();
		}
	}

	// The product type row (null: none) is of resource type Asset and category IT.
	private static boolean isITAssetType(Row type) throws Exception {
		// A null row is not IT, and the type and category ids are taken from the given row, not
		// read again from the database.
		return type != null
				&& DataAccessUtil.getInstance().get("ResourceType", new Criteria(Column.getColumn("ResourceType", "RESOURCETYPEID"), type.get("RESOURCETYPEID"), 0)
						.and(new Criteria(Column.getColumn("ResourceType", "TYPE"), "Asset", 0))).containsTable("ResourceType")
				&& DataAccessUtil.getInstance().get("ResourceCategory", new Criteria(Column.getColumn("ResourceCategory", "RESOURCECATEGORYID"), type.get("RESOURCECATEGORYID"), 0)
						.and(new Criteria(Column.getColumn("ResourceCategory", "CATEGORY"), "IT", 0))).containsTable("ResourceCategory");
	}

	// Licence question: may one more IT asset be activated.
	public boolean isLicenseCountAvailable() throws Exception {
		// The single licence gate behind isStateChangeAllowed, checkLicenseForITAsset and
		// checkLicenseForTypeChange.
		return Wield.getInstance().isModuleEnabled("Assets");
	}

	// The workstation's OS is known (not empty or "-") and is not a Windows / Microsoft one.
	public boolean isNonWindowOS(Long resourceId) throws Exception {
		String os = getOSName(resourceId);
		// Null, empty or "-" counts as unknown and gives false, so an unknown OS is never treated
		// as non-Windows.
		if (os == null || os.isEmpty() || "-".equals(os)) {
			return false;
		}
		os = os.toLowerCase();
		// Lower-cased substring test: "Linux" gives true and "Microsoft Windows Server" gives
		// false.
		return !os.contains("windows") && !os.contains("microsoft");
	}

	// Endpoint-manager tools apply to a workstation that is not Expired or Disposed.
	public boolean isToolsAllowedForResource(Long resourceId) throws Exception {
		// isWorkstation is asked first, so a non-workstation skips the state lookup.
		return isWorkstation(resourceId) && !isWSInExpiredDisposedState(resourceId);
	}

	// May the (restricted) technician access the resource.
	public boolean isUserAllowed(Long userId, Long resourceId) throws Exception {
		DataObject loc = DataAccessUtil.getInstance().get("ResourceLocation", new Criteria(Column.getColumn("ResourceLocation", "RESOURCEID"), resourceId, QueryConstants.EQUAL));
		// No location row passes a null site to AssetApiUtil, which decides.
		Long siteId = loc.containsTable("ResourceLocation") ? (Long) loc.getFirstValue("ResourceLocation", "SITEID") : null;
		return com.calvodex.sdpod.v3api.utils.AssetApiUtil.getInstance().isUserAllowedForSite(userId, siteId);
	}

	// The workstation hosts virtual machines (VMHosts row).
	public boolean isVMHost(Long resourceId) throws Exception {
		return DataAccessUtil.getInstance().get("VMHosts", new Criteria(Column.getColumn("VMHosts", "WORKSTATIONID"), resourceId, QueryConstants.EQUAL))
				.containsTable("VMHosts");
	}

	// Workstations and servers carry a SystemInfo row.
	public boolean isWorkstation(Long resourceId) throws Exception {
		// The presence of a SystemInfo row is the only test; the product type is never looked at.
		return DataAccessUtil.getInstance().get("SystemInfo", new Criteria(Column.getColumn("SystemInfo", "WORKSTATIONID"), resourceId, QueryConstants.EQUAL))
				.containsTable("SystemInfo");
	}

	// The resource's state (ResourceState.DISPLAYSTATE) is Expired or Disposed.
	public boolean isWSInExpiredDisposedState(Long workstationId) throws Exception {
		// Compares DISPLAYSTATE text, while isStateChangeAllowed compares the state ids from
		// getAssetStateId.
		Long stateId = getResourceStateId(workstationId);
		DataObject state = DataAccessUtil.getInstance().get("ResourceState", new Criteria(Column.getColumn("ResourceState", "RESOURCESTATEID"), stateId, QueryConstants.EQUAL));
		// A null state id or a missing state row gives false.
		Object name = stateId != null && state.containsTable("ResourceState") ? state.getFirstValue("ResourceState", "DISPLAYSTATE") : null;
		return "Expired".equals(name) || "Disposed".equals(name);
	}
}
