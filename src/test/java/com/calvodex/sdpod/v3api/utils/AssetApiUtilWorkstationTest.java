/*
 * Integration tests for AssetApiUtil, run against an in-memory H2 database that setUp builds once
 * for the whole class. setUp creates two component types, each with one product, and stores their
 * ids in static fields. Every test builds its own uniquely named rows with the resource,
 * workstation and attach helpers, which use the row helpers imported from the sibling test
 * classes. The tests share one database, so rows and settings from one test stay in place for the
 * next. For example, the UEM integration flag that toolsLinkOnlyWhenIntegratedAndActive sets stays
 * on for every later test.
 */
package com.calvodex.sdpod.v3api.utils;

import static com.calvodex.sdpod.v3api.utils.AssetApiUtilAccessTest.add;
import static com.calvodex.sdpod.v3api.utils.AssetApiUtilInventoryTest.names;
import static com.calvodex.sdpod.v3api.utils.AssetApiUtilLinksTest.links;
import static com.calvodex.sdpod.v3api.utils.AssetApiUtilStateTest.id;
import static com.calvodex.sdpod.v3api.utils.AssetApiUtilStateTest.rows;
import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.server.ServiceDeskServer;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.sdpod.v3api.SDPAPIException;

// AssetApiUtil: workstation links/tabs, costs, audit errors, site and type changes, helpers.
class AssetApiUtilWorkstationTest {

	/**
	 * One instance serves every test; the methods called on it read and write the shared database.
	 */
	static final AssetApiUtil UTIL = new AssetApiUtil();
	/**
	 * Filled in by setUp. Tests depend on these ids, so they must not run before setUp.
	 */
	static long wsType, wsProduct, cpuProduct;

	@BeforeAll
	static void setUp() throws Exception {
		// DB_CLOSE_DELAY=-1 keeps the in-memory H2 database alive until the JVM exits, not only
		// while a connection is open. The name differs from the one ApiImplTest uses, so the two
		// classes never share rows.
		ServiceDeskServer.initDatabase("jdbc:h2:mem:assetapiws;DB_CLOSE_DELAY=-1");
		AssetApiUtilAccessTest.asAdmin();
		// The two types differ in RESOURCETYPEID (1 here, 2 for "Chip" below). That difference is
		// what separates wsProduct from cpuProduct.
		wsType = id(add("ComponentType", "COMPONENTTYPENAME", "Desktop", "RESOURCETYPEID", 1L, "RESOURCECATEGORYID", 1L), "COMPONENTTYPEID");
		wsProduct = id(add("ComponentDefinition", "COMPONENTNAME", "Tower 9", "COMPONENTTYPEID", wsType), "COMPONENTID");
		long chip = id(add("ComponentType", "COMPONENTTYPENAME", "Chip", "RESOURCETYPEID", 2L, "RESOURCECATEGORYID", 1L), "COMPONENTTYPEID");
		cpuProduct = id(add("ComponentDefinition", "COMPONENTNAME", "Chip 3", "COMPONENTTYPEID", chip), "COMPONENTID");
	}

	/**
	 * Inserts a Resources row and then a ResourceLocation row on SITEID 1, and returns the
	 * generated RESOURCEID. Every resource therefore starts on site 1, which the site-move test
	 * counts against.
	 */
	static long resource(String name, long product, long state) throws Exception {
		long id = id(add("Resources", "RESOURCENAME", name, "COMPONENTID", product, "RESOURCESTATEID", state), "RESOURCEID");
		add("ResourceLocation", "RESOURCEID", id, "SITEID", 1L);
		return id;
	}

	/**
	 * Keys SystemInfo and OsInfo by the resource id. The OS name stored here is what the
	 * header-tab test varies.
	 */
	static long workstation(String name, String os, long state) throws Exception {
		long id = resource(name, wsProduct, state);
		add("SystemInfo", "WORKSTATIONID", id, "WORKSTATIONNAME", name);
		add("OsInfo", "WORKSTATIONID", id, "OSNAME", os);
		return id;
	}

	/**
	 * The ResourceOwner row has to exist first, because the association row refers to its
	 * generated RESOURCEOWNERID. ASSTTORESOURCEID holds the parent.
	 */
	static void attach(long child, long parent) throws Exception {
		long owner = id(add("ResourceOwner", "RESOURCEID", child), "RESOURCEOWNERID");
		add("ResourceAssociation", "RESOURCEOWNERID", owner, "RESOURCEID", child, "ASSTTORESOURCEID", parent);
	}

	/**
	 * The id may be null, which builds links with no workstation. names joins the link names with
	 * commas, which is why a trailing ",Tools" is tested below.
	 */
	static String wsLinks(Long id) throws Exception {
		return names(UTIL.getLinksForWorkstations(links("workstation", id, "it_asset_links")));
	}

	/**
	 * updateAssetCosts only stages its changes in dObj. Nothing reaches the database until the
	 * update call that follows it.
	 */
	static void costs(long resourceId) throws Exception {
		DataObject dObj = ResourcesUtil.getInstance().constructDataObject();
		UTIL.updateAssetCosts(dObj, resourceId, true);
		ResourcesUtil.getInstance().update(dObj);
	}

	@Test
	void toolsLinkOnlyWhenIntegratedAndActive() throws Exception {
		long ws = workstation("tw-1", "Windows", 2L);
		// Same OS as ws, but in state 4. This is the resource that must still get no Tools link
		// once integration is on.
		long expired = workstation("tw-2", "Windows", 4L);
		assertFalse(wsLinks(ws).contains("Tools"));
		// This setting is global and stays on for the later tests in this class.
		GlobalConfigUtil.getInstance().updateGlobalConfigValue("UEM Products", "Integration", "true");
		assertTrue(wsLinks(ws).endsWith(",Tools"));
		assertFalse(wsLinks(expired).contains("Tools") || wsLinks(null).contains("Tools"));
	}

	@Test
	void tabsFollowOsVmHostAndMobileDevice() throws Exception {
		long linux = workstation("lx-1", "Ubuntu", 2L);
		// A VMHosts row is enough to add the virtual_machines tab. The OS name "Ubuntu" is what
		// removes softwares and system.
		add("VMHosts", "WORKSTATIONID", linux);
		String tabs = names(UTIL.getHeaderTabs(links("workstation", linux, null)));
		assertTrue(tabs.contains("hardwares,virtual_machines,history"), tabs);
		assertFalse(tabs.contains("softwares") || tabs.contains("system") || tabs.contains("applications"), tabs);
		// An OS name of "-" brings the softwares and system tabs back.
		long unknownOs = workstation("un-1", "-", 2L);
		assertTrue(names(UTIL.getHeaderTabs(links("workstation", unknownOs, null))).contains("softwares,system"));
		// The phone has no SystemInfo row, only a MobileDevices row. It is opened as an "asset",
		// and that gives the applications tab.
		long phone = resource("ph-1", wsProduct, 2L);
		add("MobileDevices", "RESOURCEID", phone);
		assertTrue(names(UTIL.getHeaderTabs(links("asset", phone, null))).contains("applications"));
	}

	@Test
	void costsStoredThenRefreshedUpToParent() throws Exception {
		long ws = workstation("cw-1", "Windows", 2L);
		long cpu = resource("cpu-1", cpuProduct, 2L);
		attach(cpu, ws);
		add("ResourceCost", "RESOURCEID", ws, "RESOURCECOSTFACTORID", 1L, "COST", 800d);
		// Both are refreshed before any cost is added to the CPU, so the workstation total is its
		// own 800 only.
		costs(ws);
		costs(cpu);
		assertEquals(800d, UTIL.getTotalCostOfResource(ws));
		add("ResourceCost", "RESOURCEID", cpu, "RESOURCECOSTFACTORID", 1L, "COST", 50d);
		// Only the CPU is refreshed here, yet the workstation total becomes 800 + 50 = 850.
		// Refreshing a child therefore also updates the parent it is attached to.
		costs(cpu);
		assertEquals(50d, UTIL.getTotalCostOfResource(cpu));
		assertEquals(850d, UTIL.getTotalCostOfResource(ws));
	}

	@Test
	void auditErrorFromLastAuditOnly() throws Exception {
		long ws = workstation("aw-1", "Windows", 2L);
		// With no AuditHistory row there is no error, and the result is null rather than an empty
		// string.
		assertNull(UTIL.getErrorMessage(ws, true));
		long first = id(add("AuditHistory", "WORKSTATIONID", ws), "AUDITID");
		add("AuditFailureInfo", "AUDITID", first, "ERRORCODE", 1001);
		// true gives the message key, and false gives the display text for error code 1001.
		assertEquals("ER_NO_DATA_EXISTS", UTIL.getErrorMessage(ws, true));
		assertEquals("No data was found for the asset.", UTIL.getErrorMessage(ws, false));
		// A newer audit with no failure row clears the error, so only the latest audit is checked.
		add("AuditHistory", "WORKSTATIONID", ws);
		assertNull(UTIL.getErrorMessage(ws, false));
	}

	@Test
	void siteMoveTakesAttachedAndNetworkCleanup() throws Exception {
		long site = id(add("SDOrganization", "NAME", "Depot"), "ORG_ID");
		long ws = workstation("sw-1", "Windows", 2L);
		long cpu = resource("cpu-2", cpuProduct, 2L);
		attach(cpu, ws);
		DataObject dObj = ResourcesUtil.getInstance().constructDataObject();
		// The change is staged in dObj and written by the update that follows. After that, two
		// rows point at the new site: the workstation and the CPU attached to it.
		UTIL.handleSiteChange(dObj, ws, site, 1L, true, false);
		ResourcesUtil.getInstance().update(dObj);
		assertEquals(2, rows("ResourceLocation", "SITEID", site).size("ResourceLocation"));
		add("NetworkInfo", "WORKSTATIONID", ws, "IPADDRESS", "10.0.0.9");
		// The IP is also set on Resources first, so the null check below proves that
		// removeNetworkInfo cleared that column too.
		AssetApiUtilLinksTest.set(ws, "IPADDRESSES", "10.0.0.9");
		UTIL.removeNetworkInfo(ws);
		assertFalse(rows("NetworkInfo", "WORKSTATIONID", ws).containsTable("NetworkInfo"));
		assertNull(rows("Resources", "RESOURCEID", ws).getFirstValue("Resources", "IPADDRESSES"));
	}

	@Test
	void typeChangeMovesDeviceRowsAndProductDepreciation() throws Exception {
		long product = id(add("ComponentDefinition", "COMPONENTNAME", "Pad 1", "COMPONENTTYPEID", wsType), "COMPONENTID");
		long pad = resource("pad-1", product, 2L);
		// A mutable map from resource id to name, passed to the type-change call.
		HashMap<Long, String> names = new HashMap<>(Map.of(pad, "pad-1"));
		// resource() adds no SystemInfo row, so the row with ISSERVER true found below is created
		// by this change from "Desktop" to "Server".
		AssetApiUtil.updateComponentTypeIdChanges(new Object[] { pad }, names, "Server", "Desktop", "Pad 1");
		assertEquals(true, rows("SystemInfo", "WORKSTATIONID", pad).getFirstValue("SystemInfo", "ISSERVER"));
		// Moving from "Server" to "Tablet" deletes the SystemInfo row and adds a MobileDevices
		// row.
		AssetApiUtil.updateComponentTypeIdChanges(new Object[] { pad }, names, "Tablet", "Server", "Pad 1");
		assertFalse(rows("SystemInfo", "WORKSTATIONID", pad).containsTable("SystemInfo"));
		assertTrue(rows("MobileDevices", "RESOURCEID", pad).containsTable("MobileDevices"));
		JSONObject dep = new JSONObject().put("depreciation_type", new JSONObject().put("id", 1L)).put("useful_life", 24);
		// Depreciation set at product level is stored on ComponentDepreciation. It also gives each
		// resource of that product, pad here, a ResourceDepreciation row flagged ISGLOBAL.
		UTIL.configureDepreciation(new Long[] { product }, dep, "product");
		assertEquals(24, rows("ComponentDepreciation", "COMPONENTID", product).getFirstValue("ComponentDepreciation", "USEFULLIFE"));
		assertEquals(true, rows("ResourceDepreciation", "RESOURCEID", pad).getFirstValue("ResourceDepreciation", "ISGLOBAL"));
	}

	@Test
	void workstationMadeThroughTheApiIsFoundByItsNameAndHasItsStateHistory() throws Exception {
		JSONObject it = new JSONObject().put("name", "api-it").put("product", wsProduct);
		// Without a state the API call fails with status 7001, and the next line checks that no
		// resource was stored.
		assertEquals(7001, assertThrows(SDPAPIException.class, () -> AssetApiUtilAccessTest.api("workstation", null, it)).getStatusCode());
		assertFalse(rows("Resources", "RESOURCENAME", "api-it").containsTable("Resources"));
		long ws = AssetApiUtilAccessTest.api("workstation", null, new JSONObject().put("name", "api-ws-1").put("state", 2L)).getLong("id");
		assertTrue(UTIL.getOptimiedWSSearchIdsForAssetAPI("api-ws-1").contains(ws));
		// Creating the workstation with state 2 also opens a ResourceStateHistory row holding that
		// state.
		assertEquals(2L, AssetApiUtilStateTest.openRow("ResourceStateHistory", ws).get("RESOURCESTATEID"));
		// After the rename, the search finds the resource under its new name.
		AssetApiUtilAccessTest.api("workstation", ws, new JSONObject().put("name", "api-ws-2"));
		assertTrue(UTIL.getOptimiedWSSearchIdsForAssetAPI("api-ws-2").contains(ws));
	}

	@Test
	void diskWithoutCapacityCountsForNothing() {
		// 1073741824 bytes is 2^30, so this gives 1.0. The second disk has no capacity and adds
		// nothing.
		assertEquals(1d, UTIL.getTotalDiskSpace(new JSONArray("[{\"capacity\":\"1073741824\"},{\"model\":\"D2\"}]")));
	}

	@Test
	void textHelpers() {
		JSONArray ips = new JSONArray("[{\"ip\":\"a\"},{\"ip\":\"-\"},{\"ip\":\"c\"},{}]");
		// Entries whose "ip" is "-" and entries without the key are both skipped.
		assertEquals("a,c", UTIL.getConcatenatedString(ips, "ip"));
		// 2^30 + 2^31 bytes = 3 × 2^30, so the total is 3.0.
		assertEquals(3d, UTIL.getTotalDiskSpace(new JSONArray("[{\"capacity\":\"1073741824\"},{\"capacity\":\"2147483648\"}]")));
		// An empty array gives null, not 0.
		assertNull(UTIL.getTotalDiskSpace(new JSONArray()));
		List<String> cpus = UTIL.getUniqueProcessorList(new ArrayList<>(List.of("X", "Y", "X")));
		// A duplicate becomes one entry with its count, "X (2)". A name seen once stays bare.
		assertTrue(cpus.size() == 2 && cpus.containsAll(List.of("X (2)", "Y")), cpus.toString());
	}

	@Test
	void workstationToServerProductChangeIsSaved() throws Exception {
		long wsT = id(add("ComponentType", "COMPONENTTYPENAME", "Workstation", "RESOURCETYPEID", 1L, "RESOURCECATEGORYID", 1L), "COMPONENTTYPEID");
		long serverT = id(add("ComponentType", "COMPONENTTYPENAME", "Server", "RESOURCETYPEID", 1L, "RESOURCECATEGORYID", 1L), "COMPONENTTYPEID");
		long wsP = id(add("ComponentDefinition", "COMPONENTNAME", "WS 7", "COMPONENTTYPEID", wsT), "COMPONENTID");
		long serverP = id(add("ComponentDefinition", "COMPONENTNAME", "Rack 7", "COMPONENTTYPEID", serverT), "COMPONENTID");
		long ws = resource("rk-7", wsP, 2L);
		add("SystemInfo", "WORKSTATIONID", ws, "WORKSTATIONNAME", "rk-7");
		DataObject assetDO = rows("Resources", "RESOURCEID", ws);
		// The new product comes before the old one in the arguments. The changes land in assetDO,
		// and the next line persists them.
		AssetApiUtil.updateComponentIdChanges(assetDO, serverP, wsP, null);
		ResourcesUtil.getInstance().update(assetDO);
		assertEquals(serverP, AssetApiUtil.getComponentID(ws));
		// Switching to a product whose type is named "Server" sets ISSERVER on the existing
		// SystemInfo row.
		assertEquals(Boolean.TRUE, rows("SystemInfo", "WORKSTATIONID", ws).getFirstValue("SystemInfo", "ISSERVER"));
	}
}
