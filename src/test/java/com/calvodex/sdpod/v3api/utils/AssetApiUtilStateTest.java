/*
 * Calls AssetApiUtil's static methods against a separate in-memory H2 database, seeded once with a
 * workstation type, a processor type of resource type 2 and one product of each. Each test creates
 * fresh assets with its own numbered names through asset(). That helper also adds a site-1
 * location and an open ResourceStateHistory row, so a later state change has a current entry to
 * close and refer back to. Results are read through rows() for a single-column match and openRow()
 * for the history entry with no ENDTIME. Several tests chain calls in order, such as a state
 * change whose history id feeds the owner history, or edits on a DataObject that only take effect
 * after update. id and rows are also statically imported by the links test class.
 */
package com.calvodex.sdpod.v3api.utils;

import static com.adventnet.servicedesk.asset.notification.NotificationServiceTest.indexed;
import static com.calvodex.sdpod.v3api.utils.AssetApiUtilAccessTest.add;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.Duration;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.TreeMap;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.server.ServiceDeskServer;
import com.adventnet.servicedesk.utils.DataAccessUtil;

// Public calls of AssetApiUtil before fetchReplenishmentInventoryCount: state, ownership, association, costs,
// depreciation and inventory data, on the program's own database.
class AssetApiUtilStateTest {

	/**
	 * State ids used across both test classes; the licence tests also use states 4 and 5, which
	 * have no constant here.
	 */
	static final long IN_STORE = 1, IN_USE = 2, IN_REPAIR = 3;
	/**
	 * Set once in setUp; wsProduct's type has resource type 1 and is reported as "Asset", and
	 * cpuProduct's has resource type 2 and is reported as "Component".
	 */
	static long wsProduct, cpuProduct, wsType;

	@BeforeAll
	static void setUp() throws Exception {
		// DB_CLOSE_DELAY=-1 keeps this named in-memory database alive between connections for the
		// whole class.
		ServiceDeskServer.initDatabase("jdbc:h2:mem:assetapistate;DB_CLOSE_DELAY=-1");
		// The name "administrator" set here is what the CI history test later reads back as
		// USERNAME.
		AuthUtil.setUserCredential(new Credential(1L, 1L, "administrator"));
		wsType = id(add("ComponentType", "COMPONENTTYPENAME", "Workstation", "RESOURCETYPEID", 1L, "RESOURCECATEGORYID", 1L), "COMPONENTTYPEID");
		long cpuType = id(add("ComponentType", "COMPONENTTYPENAME", "Processor", "RESOURCETYPEID", 2L, "RESOURCECATEGORYID", 1L), "COMPONENTTYPEID");
		wsProduct = id(add("ComponentDefinition", "COMPONENTNAME", "Laptop X", "COMPONENTTYPEID", wsType), "COMPONENTID");
		cpuProduct = id(add("ComponentDefinition", "COMPONENTNAME", "CPU Y", "COMPONENTTYPEID", cpuType), "COMPONENTID");
	}

	/**
	 * Unboxes the column as Long, so a null or non-Long value throws; it is meant for generated id
	 * columns.
	 */
	static long id(Row row, String column) {
		return (Long) row.get(column);
	}

	// A resource at site 1 in the given state, with its open state-history row.
	static long asset(String name, long product, long state) throws Exception {
		long id = id(add("Resources", "RESOURCENAME", name, "COMPONENTID", product, "RESOURCESTATEID", state), "RESOURCEID");
		add("ResourceLocation", "RESOURCEID", id, "SITEID", 1L);
		// STARTTIME 1 with no ENDTIME makes this the open row that openRow returns until a state
		// change closes it.
		add("ResourceStateHistory", "RESOURCEID", id, "RESOURCESTATEID", state, "STARTTIME", 1L);
		return id;
	}

	/**
	 * Single-column equality query; when nothing matches, the returned DataObject lacks the table,
	 * which the tests check with containsTable.
	 */
	static DataObject rows(String table, String column, Object value) throws Exception {
		return DataAccessUtil.getInstance().get(table, new Criteria(Column.getColumn(table, column), value, QueryConstants.EQUAL));
	}

	/**
	 * Filters on the resource and a null ENDTIME to find the current history entry; it returns
	 * null when every row is closed.
	 */
	static Row openRow(String table, long resourceId) throws Exception {
		return DataAccessUtil.getInstance().get(table, new Criteria(Column.getColumn(table, "RESOURCEID"), resourceId, QueryConstants.EQUAL)
				.and(new Criteria(Column.getColumn(table, "ENDTIME"), null, QueryConstants.EQUAL))).getFirstRow(table);
	}

	@Test
	void stateChangeThenOwnerHistory() throws Exception {
		long ws = asset("WS-1", wsProduct, IN_STORE);
		// Returns the new history row's id. Moving from IN_STORE to IN_USE leaves two history
		// rows, and the open one records IN_STORE as its previous state.
		Object historyId = AssetApiUtil.handleStateChangeForOwnedAssets(false, ws, IN_USE, 1L, "to use");
		Row open = openRow("ResourceStateHistory", ws);
		assertEquals(historyId, open.get("STATEHISTORYID"));
		assertEquals(IN_STORE, open.get("PREVRESOURCESTATEID"));
		assertEquals(2, rows("ResourceStateHistory", "RESOURCEID", ws).size("ResourceStateHistory"));

		// The history id from the state change is passed in so that the owner row points at it;
		// user 2 becomes owner and an AssetNotification naming "WS-1" is written.
		AssetApiUtil.populateAssetOwnerHistory(ws, historyId, false, 1L, 2L, null, null, IN_USE, "given");
		Row owner = openRow("ResourceOwnerHistory", ws);
		assertEquals(2L, owner.get("USERID"));
		assertEquals(historyId, owner.get("STATEHISTORYID"));
		Row note = rows("AssetNotification", "NOTIFICATIONID", owner.get("ASSIGNNOTIFICATIONID")).getFirstRow("AssetNotification");
		assertTrue(((String) note.get("DESCRIPTION")).contains("WS-1"));

		// In Store keeps no owner: the open owner row is closed and no new one is written.
		AssetApiUtil.populateAssetOwnerHistory(ws, null, false, 1L, null, null, null, IN_STORE, "back");
		assertNull(openRow("ResourceOwnerHistory", ws));
	}

	@Test
	void repairSendsAttachedAssetsToStoreAndReturnsLoan() throws Exception {
		long ws = asset("WS-2", wsProduct, IN_USE);
		long monitor = asset("Monitor-2", wsProduct, IN_USE);
		long cpu = asset("CPU-2", cpuProduct, IN_USE);
		// The monitor uses the Asset-type product and the CPU the Component-type product, and both
		// are associated with ws through ResourceAssociation rows.
		long ownerId = id(add("ResourceOwner", "RESOURCEID", monitor, "USERID", 2L), "RESOURCEOWNERID");
		add("ResourceAssociation", "RESOURCEOWNERID", ownerId, "RESOURCEID", monitor, "ASSTTORESOURCEID", ws);
		long cpuOwner = id(add("ResourceOwner", "RESOURCEID", cpu, "USERID", 2L), "RESOURCEOWNERID");
		add("ResourceAssociation", "RESOURCEOWNERID", cpuOwner, "RESOURCEID", cpu, "ASSTTORESOURCEID", ws);
		// An open loan on ws, which the repair move returns.
		add("LoanResources", "LOANID", 7L, "RESOURCEID", ws);

		// Moving ws to IN_REPAIR sends the associated monitor to IN_STORE and drops its
		// association. It also marks loan 7 returned, with "broken" as RETURNCOMMENTS.
		assertNotNull(AssetApiUtil.handleStateChangeForOwnedAssets(false, ws, IN_REPAIR, 1L, "broken"));
		assertEquals(IN_STORE, AssetUtil.getInstance().getResourceStateId(monitor));
		assertFalse(rows("ResourceAssociation", "RESOURCEID", monitor).containsTable("ResourceAssociation"));
		// an attached component is not an associated asset: it stays
		assertEquals(IN_USE, AssetUtil.getInstance().getResourceStateId(cpu));
		Row loan = rows("LoanResources", "RESOURCEID", ws).getFirstRow("LoanResources");
		assertEquals(Boolean.TRUE, loan.get("ISRETURNED"));
		assertEquals("broken", loan.get("RETURNCOMMENTS"));
	}

	@Test
	void associationWritesHistoryCostsAndCascades() throws Exception {
		// The parent is owned by user 2 and has a 500 purchase cost. child is in store, and
		// grandChild is a component already attached to child with no user.
		long parent = asset("Desk-3", wsProduct, IN_USE);
		add("ResourceOwner", "RESOURCEID", parent, "USERID", 2L);
		add("ResourceCost", "RESOURCEID", parent, "RESOURCECOSTFACTORID", 1L, "COST", 500d);
		long child = asset("Dock-3", wsProduct, IN_STORE);
		long grandChild = asset("Cable-3", cpuProduct, IN_USE);
		long gcOwner = id(add("ResourceOwner", "RESOURCEID", grandChild), "RESOURCEOWNERID");
		add("ResourceAssociation", "RESOURCEOWNERID", gcOwner, "RESOURCEID", grandChild, "ASSTTORESOURCEID", child);

		// The parent id goes in as a String; the change both moves child to IN_USE and sets the
		// parent association.
		AssetUtil.getInstance().handleAssociationChange(child, String.valueOf(parent), IN_USE, 1L, 1L, 1L, "attach");
		assertEquals(parent, AssetUtil.getInstance().getParentResourceID(child));
		assertEquals(IN_USE, AssetUtil.getInstance().getResourceStateId(child));
		Row hist = openRow("ResourceOwnerHistory", child);
		assertEquals(2L, hist.get("USERID"));
		// The association history is found through the RESOURCEOWNERID of the child's open owner
		// row, which ties the ownership history to the association history.
		Row assoHist = rows("ResourceAssociationHistory", "RESOURCEOWNERID", hist.get("RESOURCEOWNERID")).getFirstRow("ResourceAssociationHistory");
		assertEquals(parent, assoHist.get("ASSTTORESOURCEID"));
		// Attaching refreshes the parent's ResourceToCost with its 500 purchase cost.
		assertEquals(500d, rows("ResourceToCost", "RESOURCEID", parent).getFirstRow("ResourceToCost").get("PURCHASECOST"));
		// the component attached to the child is re-attached and takes the new owner
		assertEquals(child, AssetUtil.getInstance().getParentResourceID(grandChild));
		assertEquals(2L, openRow("ResourceOwnerHistory", grandChild).get("USERID"));
		// Only direct children are listed, so grandChild appears for child; with the flag set to
		// true the same call returns an empty list.
		assertEquals(List.of(grandChild), AssetApiUtil.getImmediateAssociatedResources(child));
		assertTrue(AssetApiUtil.getImmediateAssociatedResources(child, true).isEmpty());
	}

	@Test
	void costsSplitByFactor() throws Exception {
		long ws = asset("WS-4", wsProduct, IN_USE);
		// A new cost factor. The seeded factors 1 and 2 show up below as PurchaseCost and
		// DisposalCost.
		long operational = id(add("ResourceCostFactor", "NAME", "Maintenance"), "RESOURCECOSTFACTORID");
		add("ResourceCost", "RESOURCEID", ws, "RESOURCECOSTFACTORID", 1L, "COST", 1000d);
		long costId = id(add("ResourceCost", "RESOURCEID", ws, "RESOURCECOSTFACTORID", operational, "COST", 12.5d), "RESOURCECOSTID");
		add("ResourceCost", "RESOURCEID", ws, "RESOURCECOSTFACTORID", operational, "COST", 7.25d);
		add("ResourceCost", "RESOURCEID", ws, "RESOURCECOSTFACTORID", 2L, "COST", 5d);
		long cpu = asset("CPU-4", cpuProduct, IN_USE);
		add("ResourceCost", "RESOURCEID", cpu, "RESOURCECOSTFACTORID", 1L, "COST", 30d);
		long cpuOwner = id(add("ResourceOwner", "RESOURCEID", cpu), "RESOURCEOWNERID");
		add("ResourceAssociation", "RESOURCEOWNERID", cpuOwner, "RESOURCEID", cpu, "ASSTTORESOURCEID", ws);

		// OperationalCost sums both Maintenance rows: 12.5 + 7.25 = 19.75. ComponentCost is the
		// associated CPU's 30. TotalCost is 1000 + 19.75 + 5 + 30 = 1054.75, and CurrentCost
		// equals purchase because no depreciation is set.
		HashMap<String, Double> costs = AssetApiUtil.getAssetCosts(ws);
		assertEquals(1000d, costs.get("PurchaseCost"));
		assertEquals(19.75d, costs.get("OperationalCost"));
		assertEquals(5d, costs.get("DisposalCost"));
		assertEquals(30d, costs.get("ComponentCost"));
		assertEquals(1000d, costs.get("CurrentCost"));
		assertEquals(1054.75d, costs.get("TotalCost"));
		assertEquals(operational, AssetApiUtil.getCostFactorIdForResourceCostId(costId));
		// An asset with no cost rows gets no PurchaseCost key at all, so get returns null rather
		// than 0.
		assertNull(AssetApiUtil.getAssetCosts(asset("Bare-4", wsProduct, IN_STORE)).get("PurchaseCost"));
	}

	@Test
	void straightLineDepreciationGivesThisMonthsBookValue() throws Exception {
		Calendar start = Calendar.getInstance();
		start.set(Calendar.DATE, 1);
		start.add(Calendar.MONTH, -2);
		// Created without asset(), so it has no location or state history; only ACQUISITIONDATE
		// and the cost matter here.
		long ws = id(add("Resources", "RESOURCENAME", "WS-5", "COMPONENTID", wsProduct, "RESOURCESTATEID", IN_USE,
				"ACQUISITIONDATE", start.getTimeInMillis()), "RESOURCEID");
		add("ResourceCost", "RESOURCEID", ws, "RESOURCECOSTFACTORID", 1L, "COST", 1200d);
		DataObject resourceDO = DataAccessUtil.getInstance().get("Resources", new Criteria(Column.getColumn("Resources", "RESOURCEID"), ws, QueryConstants.EQUAL));
		// The cost rows are merged in because depreciationCalculation works on this DataObject and
		// adds the schedule rows to it without saving them.
		resourceDO.merge(rows("ResourceCost", "RESOURCEID", ws));
		TreeMap<String, String> tm = new TreeMap<String, String>();
		tm.put("DepreciationTypeId", "1");
		tm.put("DepreciationType", "Straight Line");
		tm.put("SalvageValue", "0");
		tm.put("UsefulLife", "12");
		// acquired on the 1st two months ago: three months charged by now, 100 each
		assertEquals(900d, AssetApiUtil.depreciationCalculation(ws, tm, resourceDO));
		// One ResourceDepreciationValue row per month of the 12-month life, present in memory
		// before update.
		assertEquals(12, resourceDO.size("ResourceDepreciationValue"));
		DataAccessUtil.getInstance().update(resourceDO);
		// AssetCostUtil reports the same 900 only after update has saved the schedule.
		assertEquals(900d, com.calvodex.servicedesk.asset.util.AssetCostUtil.getInstance().getCurrentCost(ws));
	}

	@Test
	void percentTypesWithNeitherLifeNorPercentWriteNoRows() throws Exception {
		// Acquired now with a 1200 purchase cost. The map below gives an empty UsefulLife and no
		// SalvageValue.
		long ws = id(add("Resources", "RESOURCENAME", "WS-14", "COMPONENTID", wsProduct, "RESOURCESTATEID", IN_USE,
				"ACQUISITIONDATE", System.currentTimeMillis()), "RESOURCEID");
		add("ResourceCost", "RESOURCEID", ws, "RESOURCECOSTFACTORID", 1L, "COST", 1200d);
		for (String type : new String[] { "Straight Line", "Declining Balance" }) {
			DataObject resourceDO = rows("Resources", "RESOURCEID", ws);
			resourceDO.merge(rows("ResourceCost", "RESOURCEID", ws));
			TreeMap<String, String> tm = new TreeMap<String, String>();
			tm.put("DepreciationTypeId", "1");
			tm.put("DepreciationType", type);
			tm.put("UsefulLife", "");
			// The preemptive 10-second limit turns a hang into a failure; each type must return 0
			// and add no value rows to resourceDO.
			assertEquals(0d, assertTimeoutPreemptively(Duration.ofSeconds(10), () -> AssetApiUtil.depreciationCalculation(ws, tm, resourceDO)), type);
			assertFalse(resourceDO.containsTable("ResourceDepreciationValue"), type);
		}
	}

	@Test
	void inventoryAndTypeLookups() throws Exception {
		// Counted relative to before, because other tests in this class also add in-store
		// workstations at site 1 to the shared database.
		long before = AssetApiUtil.fetchCurrentInventoryCount(1L, wsType, null);
		asset("Spare-6", wsProduct, IN_STORE);
		long inUse = asset("Used-6", wsProduct, IN_USE);
		// Only the in-store spare raises the count; the in-use asset does not.
		assertEquals(before + 1, AssetApiUtil.fetchCurrentInventoryCount(1L, wsType, null));
		// Filtering by the CPU product leaves no matching workstation-type assets.
		assertEquals(0L, AssetApiUtil.fetchCurrentInventoryCount(1L, wsType, cpuProduct));
		assertEquals("Asset", AssetApiUtil.getResourceTypeForComponentId(wsProduct));
		assertEquals("Component", AssetApiUtil.getResourceTypeForComponentTypeId(
				(Long) AssetApiUtil.getComponentRow(cpuProduct).get("COMPONENTTYPEID")));
		assertFalse(AssetApiUtil.isComponentByResourceId(inUse));
		// With false, only IN_USE requires an owner; with true, no state does.
		assertEquals(List.of(IN_USE), AssetApiUtil.getOwnerMandatoryStates(false));
		assertTrue(AssetApiUtil.getOwnerMandatoryStates(true).isEmpty());
		assertEquals("In Use", AssetApiUtil.getResourceStateAsMap(inUse).get(inUse));
		assertEquals("In Repair", AssetApiUtil.getAssetStateDesc(IN_REPAIR));
	}

	@Test
	void productChangeToComponentDropsWorkstationRowAndStoresAttachedAssets() throws Exception {
		long ws = asset("WS-8", wsProduct, IN_USE);
		add("SystemInfo", "WORKSTATIONID", ws, "WORKSTATIONNAME", "WS-8");
		add("NetworkInfo", "WORKSTATIONID", ws, "IPADDRESS", "10.0.0.8");
		long monitor = asset("Monitor-8", wsProduct, IN_USE);
		long mOwner = id(add("ResourceOwner", "RESOURCEID", monitor, "USERID", 2L), "RESOURCEOWNERID");
		add("ResourceAssociation", "RESOURCEOWNERID", mOwner, "RESOURCEID", monitor, "ASSTTORESOURCEID", ws);
		// Registers the workstation type as an internal "Workstation" type before its product is
		// swapped away.
		add("InternalComponentType", "COMPONENTTYPEID", wsType, "COMPONENTTYPENAME", "Workstation");
		long chair = id(add("ComponentType", "COMPONENTTYPENAME", "Chair", "RESOURCETYPEID", 2L, "RESOURCECATEGORYID", 2L), "COMPONENTTYPEID");
		long chairProduct = id(add("ComponentDefinition", "COMPONENTNAME", "Chair Z", "COMPONENTTYPEID", chair), "COMPONENTID");

		DataObject assetDO = rows("Resources", "RESOURCEID", ws);
		// Changes assetDO from the workstation product to the resource-type-2 chair product. The
		// effects below are read only after update saves it.
		AssetApiUtil.updateComponentIdChanges(assetDO, chairProduct, wsProduct, null);
		DataAccessUtil.getInstance().update(assetDO);
		assertEquals(chairProduct, AssetApiUtil.getComponentID(ws));
		assertFalse(rows("SystemInfo", "WORKSTATIONID", ws).containsTable("SystemInfo"));
		assertEquals(0, AssetApiUtil.networkAdapterCount(ws));
		assertEquals(IN_STORE, AssetUtil.getInstance().getResourceStateId(monitor));
		assertEquals(IN_STORE, AssetUtil.getInstance().getResourceStateId(ws));
		// ws itself goes to IN_STORE, and its new open history row records IN_USE as the previous
		// state.
		assertEquals(IN_USE, openRow("ResourceStateHistory", ws).get("PREVRESOURCESTATEID"));
	}

	@Test
	void reactivatingExpiredITAssetIsRefusedByTheLicence() throws Exception {
		long ws = asset("WS-9", wsProduct, 4L);
		com.calvodex.sdpod.v3api.bean.AssetBean oldBean = new com.calvodex.sdpod.v3api.bean.AssetBean();
		oldBean.put("id", ws).put("state", new org.json.JSONObject().put("id", 4L));
		com.calvodex.sdpod.v3api.bean.AssetBean newBean = new com.calvodex.sdpod.v3api.bean.AssetBean();
		newBean.put("id", ws).put("state", new org.json.JSONObject().put("id", IN_USE));
		// Argument order matters: with the state-4 bean second no error is raised, but with it
		// first, a move from 4 to IN_USE, status 7001 is raised.
		AssetApiUtil.checkLicense(newBean, oldBean);
		com.calvodex.sdpod.v3api.SDPAPIException refused = assertThrows(com.calvodex.sdpod.v3api.SDPAPIException.class,
				() -> AssetApiUtil.checkLicense(oldBean, newBean));
		assertEquals(7001, refused.getStatusCode());
		org.json.JSONObject inUse = new org.json.JSONObject().put("state", IN_USE);
		// The same move through the API is refused with 7001, and the stored state stays 4.
		assertEquals(7001, assertThrows(com.calvodex.sdpod.v3api.SDPAPIException.class, () -> AssetApiUtilAccessTest.api("asset", ws, inUse)).getStatusCode());
		assertEquals(4L, AssetUtil.getInstance().getResourceStateId(ws));
	}

	@Test
	void disposedITAssetMovedToStoreThroughTheApiIsRefusedByTheLicence() throws Exception {
		long ws = asset("WS-13", wsProduct, 5L);
		org.json.JSONObject inStore = new org.json.JSONObject().put("state", IN_STORE);
		// Moving a state-5 asset to IN_STORE through the API is also refused with 7001 and leaves
		// the state unchanged.
		assertEquals(7001, assertThrows(com.calvodex.sdpod.v3api.SDPAPIException.class, () -> AssetApiUtilAccessTest.api("asset", ws, inStore)).getStatusCode());
		assertEquals(5L, AssetUtil.getInstance().getResourceStateId(ws));
	}

	@Test
	void searchFindsAssetsByNameAndWorkstationsAmongThem() throws Exception {
		long ws = asset("Findme-10", wsProduct, IN_USE);
		long other = asset("Findme-11", wsProduct, IN_USE);
		add("SystemInfo", "WORKSTATIONID", ws, "WORKSTATIONNAME", "Findme-10");
		// The prefix "Findme" finds both assets, and getWorkstationIdsForSearch keeps only the one
		// that has a SystemInfo row.
		java.util.Set<?> found = AssetApiUtil.getInstance().getOptimiedAssetSearchCriteriaForAssetAPI("Findme");
		assertTrue(found.contains(ws) && found.contains(other));
		assertEquals(java.util.Set.of(ws), AssetApiUtil.getInstance().getWorkstationIdsForSearch(new java.util.ArrayList<Long>(List.of(ws, other))));
		assertTrue(AssetApiUtil.getInstance().getOptimiedWSSearchIdsForAssetAPI("Findme").contains(ws));
	}

	@Test
	void ciHistoryRowsAndCleanup() throws Exception {
		long ci = id(add("CI", "DESCRIPTION", "ws ci"), "CIID");
		// 536870912000 = 500 × 1024³, which the saved details text shows as "500.0 GB".
		org.json.JSONObject disk = new org.json.JSONObject().put("model", "D1").put("serial_number", "S1").put("capacity", 536870912000L);
		DataObject history = AssetApiUtil.populateCiHistory(ci, 5L, disk, "HardDiskInfo", null, "Delete");
		// Passing the first result back in collects both entries in one DataObject, so a single
		// CIHistory row ends up with two CIHistoryDetails rows.
		DataObject twice = AssetApiUtil.populateCiHistory(ci, 5L, new org.json.JSONObject().put("name", "COM1"), "PortInfo", history, "Delete");
		DataAccessUtil.getInstance().update(twice);
		DataObject saved = rows("CIHistory", "CIID", ci);
		assertEquals("administrator", saved.getFirstRow("CIHistory").get("USERNAME"));
		DataObject details = rows("CIHistoryDetails", "HISTORYID", saved.getFirstRow("CIHistory").get("HISTORYID"));
		assertEquals(2, details.size("CIHistoryDetails"));
		assertTrue(((String) details.getRow("CIHistoryDetails", new Criteria(Column.getColumn("CIHistoryDetails", "PRIMARYKEY"), "D1", QueryConstants.EQUAL))
				.get("ADDITIONALINFO")).contains("Capacity -500.0 GB"));
		// Null data combined with the "Rename" action throws.
		assertThrows(Exception.class, () -> AssetApiUtil.populateCiHistory(ci, 5L, null, "PortInfo", null, "Rename"));

		long ws = asset("WS-12", wsProduct, IN_USE);
		for (int i = 0; i < 105; i++) {
			add("AuditHistory", "WORKSTATIONID", ws);
		}
		long item = id(add("RecentItems"), "ITEMID");
		add("AssetRI", "ITEMID", item, "ASSETID", ws);
		// After removeAuditHistory the recent item is still in the index.
		AssetApiUtil.removeAuditHistory(new java.util.ArrayList<Long>(List.of(ws)));
		assertTrue(indexed("record", "RecentItems:" + item));
		// removeRecentItems deletes both the RecentItems row and its index entry, and all 105
		// audit rows are gone by then.
		AssetApiUtil.removeRecentItems(new java.util.ArrayList<Long>(List.of(ws)));
		assertFalse(rows("AuditHistory", "WORKSTATIONID", ws).containsTable("AuditHistory"));
		assertFalse(rows("RecentItems", "ITEMID", item).containsTable("RecentItems"));
		assertFalse(indexed("record", "RecentItems:" + item));
	}

	@Test
	void vendorPricesAndMissingVendor() throws Exception {
		// The vendor is created through the API so that it has a real id and the name "Parts Inc".
		long vendor = AssetApiUtilAccessTest.api("vendor", null, new org.json.JSONObject().put("name", "Parts Inc")).getLong("id");
		AssetApiUtil.addComponentVendor(cpuProduct, vendor, 42d);
		// A second price for the same vendor and product leaves the first price in place, and 42
		// is read back.
		AssetApiUtil.addComponentVendor(cpuProduct, vendor, 99d);
		assertEquals(42d, AssetApiUtil.getPriceForVendor(vendor, cpuProduct));
		assertEquals("Parts Inc", AssetApiUtil.getInstance().getVendorName(vendor));
		// Looking up an id with no vendor raises a ServiceDeskException carrying a positive error
		// code.
		ServiceDeskException missing = assertThrows(ServiceDeskException.class, () -> AssetApiUtil.getVendorDetails(1L), "site 1 is no vendor");
		assertTrue(missing.getErrorCode() > 0);
	}
}
