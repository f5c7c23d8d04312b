/*
 * Runs AssetApiUtil against an in-memory H2 database that setUp seeds with product types and two
 * products; each test then builds its own resources through the local helpers and calls the
 * utility. The setUp types are Laptop and Lapdesk, which differ in RESOURCECATEGORYID, Lap cable
 * with resource type 2, and Lap hidden, which is invisible. Link lists come from a GET APIRequest
 * marked as the _links convenience operation, with the link type stored as a transient value.
 * Their names are flattened into one comma-joined string so they can be checked with substring
 * matches. Row insertion, id reading and the credential and user helpers are imported from the
 * sibling AssetApiUtil test classes.
 */
package com.calvodex.sdpod.v3api.utils;

import static com.calvodex.sdpod.v3api.utils.AssetApiUtilAccessTest.add;
import static com.calvodex.sdpod.v3api.utils.AssetApiUtilAccessTest.user;
import static com.calvodex.sdpod.v3api.utils.AssetApiUtilInventoryTest.names;
import static com.calvodex.sdpod.v3api.utils.AssetApiUtilStateTest.id;
import static com.calvodex.sdpod.v3api.utils.AssetApiUtilStateTest.rows;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.server.ServiceDeskServer;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.AssetBean;
import com.calvodex.sdpod.v3api.entity.Entity;

// AssetApiUtil before fetchReplenishmentInventoryCount: links, copies, depreciation, pickers, owner rows, costs.
class AssetApiUtilLinksTest {

	/**
	 * One shared instance serves the instance methods (getLinks, the copy and depreciation calls),
	 * while the static methods are called on the class itself.
	 */
	static final AssetApiUtil UTIL = new AssetApiUtil();
	/**
	 * Set once in setUp and read by every test: ws* is the category-1 Laptop type and its product,
	 * chair* the category-2 Lapdesk type and its product.
	 */
	static long wsType, chairType, wsProduct, chairProduct;

	@BeforeAll
	static void setUp() throws Exception {
		// DB_CLOSE_DELAY=-1 keeps the named in-memory H2 database alive between connections, so
		// the rows written here stay visible to every test; its name differs from the sibling
		// class's database.
		ServiceDeskServer.initDatabase("jdbc:h2:mem:assetapilinks;DB_CLOSE_DELAY=-1");
		AssetApiUtilAccessTest.asAdmin();
		wsType = id(add("ComponentType", "COMPONENTTYPENAME", "Laptop", "RESOURCETYPEID", 1L, "RESOURCECATEGORYID", 1L), "COMPONENTTYPEID");
		chairType = id(add("ComponentType", "COMPONENTTYPENAME", "Lapdesk", "RESOURCETYPEID", 1L, "RESOURCECATEGORYID", 2L), "COMPONENTTYPEID");
		// Lap cable and Lap hidden are never read back by id; they exist so the "lap" picker
		// search has a resource-type-2 entry and an ISVISIBLE=false entry that must not show up.
		add("ComponentType", "COMPONENTTYPENAME", "Lap cable", "RESOURCETYPEID", 2L, "RESOURCECATEGORYID", 1L);
		add("ComponentType", "COMPONENTTYPENAME", "Lap hidden", "RESOURCETYPEID", 1L, "RESOURCECATEGORYID", 1L, "ISVISIBLE", false);
		wsProduct = id(add("ComponentDefinition", "COMPONENTNAME", "Book 14", "COMPONENTTYPEID", wsType), "COMPONENTID");
		chairProduct = id(add("ComponentDefinition", "COMPONENTNAME", "Desk 2", "COMPONENTTYPEID", chairType), "COMPONENTID");
	}

	/**
	 * Runs before each test because listLinksFollowRolesAndForeignAssetsGetNone switches to a
	 * guest and then to a restricted technician, and later tests would otherwise inherit that
	 * credential.
	 */
	@BeforeEach
	void signIn() {
		AssetApiUtilAccessTest.asAdmin();
	}

	/**
	 * Inserts the Resources row and its ResourceLocation at the given site and returns the
	 * generated RESOURCEID; unlike the sibling helper of the same name it writes no state-history
	 * row.
	 */
	static long asset(String name, long product, long state, long site) throws Exception {
		long id = id(add("Resources", "RESOURCENAME", name, "COMPONENTID", product, "RESOURCESTATEID", state), "RESOURCEID");
		add("ResourceLocation", "RESOURCEID", id, "SITEID", site);
		return id;
	}

	/**
	 * State 2 at site 1 on the Laptop product; the AGENTID is the name prefixed with "ag-", and
	 * AGENTVERSION decides whether Add Software or Upgrade Agent appears among the links.
	 */
	static long workstation(String name, String agentVersion) throws Exception {
		long id = asset(name, wsProduct, 2L, 1L);
		add("SystemInfo", "WORKSTATIONID", id, "WORKSTATIONNAME", name, "AGENTID", "ag-" + name, "AGENTVERSION", agentVersion);
		return id;
	}

	/**
	 * Loads the Resources row, changes one column and writes it back with update, which lets a
	 * test move an asset to another state or set a date after creating it.
	 */
	static void set(long resourceId, String column, Object value) throws Exception {
		DataObject res = rows("Resources", "RESOURCEID", resourceId);
		res.set("Resources", column, value);
		DataAccessUtil.getInstance().update(res);
	}

	/**
	 * A null id gives a list-level request. The type is "it_asset_links" or "asset_links" in the
	 * link tests and null where the request only carries the asset id for the depreciation calls.
	 */
	static APIRequest links(String entity, Long id, String type) {
		APIRequest req = APIRequest.getInstance(new InputData(new JSONObject(), Entity.getByName(entity), id), null, true, EntityOperation.GET);
		req.convenienceOperationName = "_links";
		req.setTransientValue("type", type);
		return req;
	}

	/**
	 * The trailing comma lets contains("Copy Workstation,") match a whole name, and it turns an
	 * empty link list into a bare ",".
	 */
	static String namesOf(String entity, Long id, String type) throws Exception {
		return names(UTIL.getLinks(links(entity, id, type)).getResultJSON(EntityOperation.GET).getJSONObject("_links").getJSONArray("links")) + ",";
	}

	@Test
	void workstationLinksFollowAgentVmHostAndState() throws Exception {
		// The two workstations differ only in agent version: 11.3.2416.1 gets Add Software, and
		// 10.0.1 gets Upgrade Agent without Add Software.
		long current = workstation("ws-new", "11.3.2416.1");
		long old = workstation("ws-old", "10.0.1");
		add("VMHosts", "WORKSTATIONID", old);
		String mine = namesOf("workstation", current, "it_asset_links");
		// "Uninstall Agent,links_scan" also checks order: links_scan is the entry right after
		// Uninstall Agent.
		assertTrue(mine.contains("Copy Workstation,") && mine.contains("Add Software,") && mine.contains("Uninstall Agent,links_scan"), mine);
		assertFalse(mine.contains("Help"), "remote tools stay behind the licence");
		String oldOne = namesOf("workstation", old, "it_asset_links");
		assertTrue(oldOne.contains("Upgrade Agent"));
		assertFalse(oldOne.contains("Add Software"));
		// The state is changed to 5 only after creation. Once it is, the copy, upgrade and scan
		// links must all be gone.
		long disposed = workstation("ws-gone", "10.0.1");
		set(disposed, "RESOURCESTATEID", 5L);
		String gone = namesOf("workstation", disposed, "it_asset_links");
		assertFalse(gone.contains("Copy") || gone.contains("Upgrade") || gone.contains("links_scan"), gone);
	}

	@Test
	void listLinksFollowRolesAndForeignAssetsGetNone() throws Exception {
		// For a list request er.getData() holds a JSONObject[]; it is wrapped in a JSONArray for
		// names, and the admin sees six bulk actions in exactly this order.
		JSONObject[] list = (JSONObject[]) UTIL.getLinks(links("asset", null, "asset_links")).er.getData();
		assertEquals("Modify State,Assign to Site,Assign to Department,Add to Group,Modify Type,Add Depreciation", names(new JSONArray(list)));
		// The guest credential gets an empty array rather than an exception.
		AuthUtil.setUserCredential(new Credential(2L, 2L, "guest"));
		assertEquals(0, ((JSONObject[]) UTIL.getLinks(links("asset", null, "asset_links")).er.getData()).length);
		// far-1 is the only asset in this class placed at site 2; every other asset sits at site
		// 1.
		long elsewhere = asset("far-1", wsProduct, 1L, 2L);
		long tech = user("tech-l", 1L, "Restrict site access", "ModifyInventoryWS");
		AuthUtil.setUserCredential(new Credential(tech, tech, "tech-l"));
		assertEquals(",", namesOf("asset", elsewhere, "asset_links"), "no links on an asset of a site not the user's");
	}

	@Test
	void copiesTakeProductSiteCostAndOwnerButNoIdentifiers() throws Exception {
		long it = workstation("ws-it", "10.0.1");
		// Three copies of the IT workstation are refused with status 7001, and the next line
		// confirms that not even the first copy, "ws-it_1", was written.
		assertEquals(7001, assertThrows(SDPAPIException.class, () -> UTIL.handleCopyWorkstation(it, 3, 1L)).getStatusCode());
		assertFalse(rows("Resources", "RESOURCENAME", "ws-it_1").containsTable("Resources"), "an IT copy needs a licence slot");
		// ws-copy uses the category-2 chair product but carries a SystemInfo row. Its copy
		// succeeds where the copy of ws-it was refused.
		long ws = asset("ws-copy", chairProduct, 2L, 1L);
		add("SystemInfo", "WORKSTATIONID", ws, "WORKSTATIONNAME", "ws-copy", "AGENTID", "ag-ws-copy");
		add("ResourceCost", "RESOURCEID", ws, "RESOURCECOSTFACTORID", 1L, "COST", 700d);
		add("ResourceOwner", "RESOURCEID", ws, "USERID", 2L);
		// Asking for 2 copies yields a "ws-copy_2", and below a single copy is named
		// "desk-copy_1", so copies take the source name plus "_" and a running number from 1.
		UTIL.handleCopyWorkstation(ws, 2, 1L);
		long copy = id(rows("Resources", "RESOURCENAME", "ws-copy_2").getFirstRow("Resources"), "RESOURCEID");
		Row info = rows("SystemInfo", "WORKSTATIONID", copy).getFirstRow("SystemInfo");
		assertEquals("ws-copy_2", info.get("WORKSTATIONNAME"));
		// The agent id is not carried over; the copy's SystemInfo keeps only the renamed
		// WORKSTATIONNAME.
		assertNull(info.get("AGENTID"));
		assertEquals(1L, rows("ResourceLocation", "RESOURCEID", copy).getFirstValue("ResourceLocation", "SITEID"));
		assertEquals(1L, rows("CI", "RESOURCEID", copy).getFirstValue("CI", "SITEID"));
		assertEquals(700d, rows("ResourceCost", "RESOURCEID", copy).getFirstValue("ResourceCost", "COST"));
		// The source's owner, user 2, reaches the copy through ResourceOwnerHistory.
		assertEquals(2L, rows("ResourceOwnerHistory", "RESOURCEID", copy).getFirstValue("ResourceOwnerHistory", "USERID"));
		long desk = asset("desk-copy", chairProduct, 1L, 1L);
		UTIL.handleCopyAsset(desk, 1, 1L, null);
		assertTrue(rows("Resources", "RESOURCENAME", "desk-copy_1").containsTable("Resources"));
		// A count of 0 throws, and handleCopyWorkstation throws for desk, which has no SystemInfo
		// row.
		assertThrows(Exception.class, () -> UTIL.handleCopyAsset(desk, 0, 1L, null));
		assertThrows(Exception.class, () -> UTIL.handleCopyWorkstation(desk, 1, 1L));
	}

	@Test
	void depreciationSettingsAreSavedAndScheduled() throws Exception {
		// Day 1 of the month two months back. With cost 1200 and a 12-month life, 100 is charged
		// per month, and three months (two past plus this one) give 1200 - 300 = 900.
		Calendar start = Calendar.getInstance();
		start.set(Calendar.DATE, 1);
		start.add(Calendar.MONTH, -2);
		long ws = asset("ws-dep", wsProduct, 2L, 1L);
		set(ws, "ACQUISITIONDATE", start.getTimeInMillis());
		// The factor-2 cost of 50 is present to show that only the factor-1 cost of 1200 is
		// depreciated.
		add("ResourceCost", "RESOURCEID", ws, "RESOURCECOSTFACTORID", 2L, "COST", 50d);
		add("ResourceCost", "RESOURCEID", ws, "RESOURCECOSTFACTORID", 1L, "COST", 1200d);
		// Depreciation type id 1, salvage 0 and a life of 12 months, which gives one
		// ResourceDepreciationValue row per month.
		JSONObject input = new JSONObject().put("depreciation_type", new JSONObject().put("id", 1L)).put("salvage_value", 0).put("useful_life", 12);
		UTIL.configureDepreciationForAsset(links("asset", ws, null), input);
		assertEquals(12, rows("ResourceDepreciation", "RESOURCEID", ws).getFirstValue("ResourceDepreciation", "USEFULLIFE"));
		assertEquals(12, rows("ResourceDepreciationValue", "RESOURCEID", ws).size("ResourceDepreciationValue"));
		assertEquals(900d, com.calvodex.servicedesk.asset.util.AssetCostUtil.getInstance().getCurrentCost(ws));

		// an unknown id refuses the call before anything is saved
		long other = asset("ws-dep2", wsProduct, 2L, 1L);
		// Copied through toString so that input keeps useful_life 12 for the final check. The id
		// -9 matches no asset.
		JSONObject six = new JSONObject(input.toString()).put("useful_life", 6).put("ids", new JSONArray().put(other).put(-9L));
		assertThrows(SDPAPIException.class, () -> UTIL.configureDepreciationForAssets(links("asset", null, null), six));
		assertFalse(rows("ResourceDepreciation", "RESOURCEID", other).containsTable("ResourceDepreciation"));
		// Same six-month settings, now including ws, which already has a 12-row schedule.
		six.put("ids", new JSONArray().put(other).put(ws));
		UTIL.configureDepreciationForAssets(links("asset", null, null), six);
		assertEquals(6, rows("ResourceDepreciationValue", "RESOURCEID", ws).size("ResourceDepreciationValue"), "the old schedule is replaced");
		// A useful life of 0 is refused with status 4001.
		assertEquals(4001, assertThrows(SDPAPIException.class, () -> UTIL.configureDepreciationForAsset(links("asset", ws, null),
				new JSONObject(input.toString()).put("useful_life", 0))).getStatusCode());
	}

	@Test
	void pickersListVisibleProductTypesAndAssetProducts() throws Exception {
		JSONObject params = new JSONObject().put("isITCategory", true).put("Exclude_List", new JSONArray().put("Lap cable"));
		// The JSONObject passed first comes back as the first entry, "--". The "lap" search then
		// leaves out Lap hidden, the category-2 Lapdesk under isITCategory, and Lap cable, which
		// is in Exclude_List.
		JSONArray types = AssetApiUtil.getProductTypesToSelect(new JSONObject().put("name", "--"), 10, 0, "lap", false, params);
		assertEquals("--,Laptop", names(types), "not hidden, non-IT or excluded types");
		// With no leading entry and empty params, both categories appear in name order, and Lap
		// cable and Lap hidden are still absent.
		assertEquals("Lapdesk,Laptop", names(AssetApiUtil.getProductTypesToSelect(null, 10, 0, "lap", true, new JSONObject())));
		// The search "book" finds "Book 14" within the Laptop type, so the match ignores case.
		assertEquals("Book 14", names(AssetApiUtil.getProductsToSelect(null, wsType, 10, 0, "book", true)));
	}

	@Test
	void ownerRowsForUserOrUsedByAssetAndCostUpdate() throws Exception {
		long parent = asset("Parent-7", wsProduct, 2L, 1L);
		add("ResourceOwner", "RESOURCEID", parent, "USERID", 2L);
		long child = asset("Child-7", chairProduct, 2L, 1L);
		AssetBean bean = new AssetBean();
		// The name "parent-7" differs in case from the asset "Parent-7" and still resolves to it.
		bean.put("used_by_asset", new JSONObject().put("name", "parent-7"));
		InputData data = new InputData(new JSONObject(), Entity.getByName("asset"), child);
		data.setCurrentBeanObject(bean);
		// The child gets a ResourceAssociation to the parent and inherits the parent's owner, user
		// 2, in ResourceOwnerHistory.
		DataObject owner = AssetApiUtil.getAssetOwnerDetails(data, 1L, rows("Resources", "RESOURCEID", child).getFirstRow("Resources"));
		assertEquals(parent, owner.getFirstValue("ResourceAssociation", "ASSTTORESOURCEID"));
		assertEquals(2L, owner.getFirstValue("ResourceOwnerHistory", "USERID"));

		add("ResourceCost", "RESOURCEID", parent, "RESOURCECOSTFACTORID", 1L, "COST", 300d);
		// The two-argument form fills ResourceToCost with the 300 purchase cost added just above.
		AssetApiUtil.updateAssetData(parent, false);
		assertEquals(300d, rows("ResourceToCost", "RESOURCEID", parent).getFirstValue("ResourceToCost", "PURCHASECOST"));
		// The four-argument form with true as its third argument leaves no ResourceToCost row for
		// the parent.
		AssetApiUtil.updateAssetData(parent, null, true, false);
		assertFalse(rows("ResourceToCost", "RESOURCEID", parent).containsTable("ResourceToCost"));
	}

	@Test
	void ownerRowsForUserWhenUsedByAssetIsNotFoundAndLoanWithoutEnd() throws Exception {
		long res = asset("Loaned-7", chairProduct, 2L, 1L);
		AssetBean bean = new AssetBean();
		// The bean gives user 2 directly, a used_by_asset name that matches no asset, and a
		// loan_start of 1000 with no loan end.
		bean.put("user", new JSONObject().put("id", 2L)).put("used_by_asset", new JSONObject().put("name", "no-such-asset"))
				.put("loan_start", new JSONObject().put("value", 1000L));
		InputData data = new InputData(new JSONObject(), Entity.getByName("asset"), res);
		data.setCurrentBeanObject(bean);
		DataObject owner = AssetApiUtil.getAssetOwnerDetails(data, 1L, rows("Resources", "RESOURCEID", res).getFirstRow("Resources"));
		// The unknown used_by_asset is dropped rather than rejected: the owner is the given user,
		// there is no association, and the lease has start 1000 and a null ENDTIME.
		assertEquals(2L, owner.getFirstValue("ResourceOwner", "USERID"));
		assertFalse(owner.containsTable("ResourceAssociation"));
		assertEquals(1000L, owner.getFirstValue("ResourceLease", "STARTTIME"));
		assertNull(owner.getFirstValue("ResourceLease", "ENDTIME"));
	}

	@Test
	void smallLookupsAndBulkInput() throws Exception {
		long ws = workstation("ws-small", "1");
		// isServer is false for a plain workstation and for the nonexistent id -1, and there is no
		// VMInfo row yet.
		assertFalse(UTIL.isServer(ws) || UTIL.isServer(-1L) || AssetApiUtil.isVirtualDevice(ws));
		add("VMInfo", "WORKSTATIONID", ws);
		assertTrue(AssetApiUtil.isVirtualDevice(ws));
		add("LoanResources", "LOANID", 3L, "RESOURCEID", ws);
		// Loan 3 is marked returned, and the test checks only ISRETURNED.
		AssetApiUtil.returnLoanedAssetWithoutChangingState(ws, 3L);
		assertEquals(Boolean.TRUE, rows("LoanResources", "RESOURCEID", ws).getFirstValue("LoanResources", "ISRETURNED"));
		DataObject dObj = rows("Resources", "RESOURCEID", ws);
		// The empty Barcodes row must be in the DataObject before addBarcodeRowToDO, which links
		// it so that after update Resources.BARCODEID equals the barcode's generated BARCODEID.
		Row barcode = new Row("Barcodes");
		dObj.addRow(barcode);
		AssetApiUtil.addBarcodeRowToDO(dObj, ws);
		DataAccessUtil.getInstance().update(dObj);
		assertEquals(barcode.get("BARCODEID"), rows("Resources", "RESOURCEID", ws).getFirstValue("Resources", "BARCODEID"));
		JSONArray bulk = new JSONArray().put(new JSONObject().put("id", 4)).put(new JSONObject().put("id", 5));
		// The element whose "id" equals the given id is returned; for 6, which matches nothing,
		// the result is null.
		assertEquals(4, AssetApiUtil.getInputJSONForBulkOp(bulk, 4L).getInt("id"));
		assertNull(AssetApiUtil.getInputJSONForBulkOp(bulk, 6L), "no other record's input for an unmatched id");
	}
}
