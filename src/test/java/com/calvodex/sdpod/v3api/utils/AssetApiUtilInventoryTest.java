/*
 * Tests AssetApiUtil's workstation facts, link lists, product and vendor lists, owner search,
 * software deletion, replenishment counts, left navigation and resource lookups on a third
 * in-memory H2 database. setUp adds one product type and one product, and resource() ties every
 * resource it makes to that product through a ResourceLocation row. request builds the GET
 * requests used here and in AssetApiUtilCITest. Tests switch the credential directly through
 * AuthUtil, signIn puts the administrator back after each one, and rows a test adds stay for the
 * tests after it.
 */
package com.calvodex.sdpod.v3api.utils;

import static com.calvodex.sdpod.v3api.utils.AssetApiUtilAccessTest.add;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.servicedesk.server.ServiceDeskServer;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.entity.Entity;

// Workstation facts, links, product / vendor lists, workstation search and software of AssetApiUtil (lines from
// fetchReplenishmentInventoryCount on).
class AssetApiUtilInventoryTest {

	static final AssetApiUtil UTIL = new AssetApiUtil();
	/**
	 * Set once in setUp: the product type "Laptop" and its product "Book 13", which every resource
	 * made by resource() belongs to.
	 */
	static long itType, laptop;

	@BeforeAll
	static void setUp() throws Exception {
		ServiceDeskServer.initDatabase("jdbc:h2:mem:assetapiinventory;DB_CLOSE_DELAY=-1");
		AuthUtil.setUserCredential(new Credential(1L, 1L, "administrator"));
		// Resource type 1 and category 1 give a type that getResourceCategoryForComponentType
		// reports as "IT" in resourceFactsFollowTheirTables.
		itType = (Long) add("ComponentType", "COMPONENTTYPENAME", "Laptop", "RESOURCETYPEID", 1L, "RESOURCECATEGORYID", 1L).get("COMPONENTTYPEID");
		laptop = (Long) add("ComponentDefinition", "COMPONENTNAME", "Book 13", "COMPONENTTYPEID", itType).get("COMPONENTID");
	}

	/**
	 * Runs after each test so a guest or technician sign-in does not carry over into the next
	 * test.
	 */
	@AfterEach
	void signIn() {
		AuthUtil.setUserCredential(new Credential(1L, 1L, "administrator"));
	}

	/**
	 * Every resource gets a ResourceLocation row, even when siteId or location is null.
	 */
	static long resource(String name, long stateId, Long siteId, String location) throws Exception {
		long id = (Long) add("Resources", "RESOURCENAME", name, "COMPONENTID", laptop, "RESOURCESTATEID", stateId).get("RESOURCEID");
		add("ResourceLocation", "RESOURCEID", id, "SITEID", siteId, "LOCATION", location);
		return id;
	}

	/**
	 * Always a GET; the tests pass a null id for list-level calls, and the entity name must be one
	 * Entity.getByName knows.
	 */
	static APIRequest request(String entity, Long id, JSONObject input) {
		return APIRequest.getInstance(new InputData(input, Entity.getByName(entity), id), null, true, EntityOperation.GET);
	}

	@Test
	void workstationFactsComeFromSystemInfoAndState() throws Exception {
		// srv-01 has state 5, a server flag and an agent id, and the assertions below treat it as
		// a disposed or expired server; ws-02's agent id is only spaces, and desk gets no
		// SystemInfo row at all.
		long server = resource("srv-01", 5L, 1L, null);
		add("SystemInfo", "WORKSTATIONID", server, "ISSERVER", true, "AGENTID", "ag-7");
		long blank = resource("ws-02", 1L, 1L, null);
		add("SystemInfo", "WORKSTATIONID", blank, "AGENTID", "  ");
		long plain = resource("desk", 1L, 1L, null);
		JSONObject info = UTIL.workstationInfo(server);
		assertTrue(info.getBoolean("isServer") && info.getBoolean("isWorkstation") && info.getBoolean("isAgentInstalled"));
		assertTrue(info.getBoolean("isDisposedORExpired"));
		// componentId is the product the resource belongs to.
		assertEquals(laptop, info.get("componentId"));
		assertFalse(UTIL.workstationInfo(blank).getBoolean("isAgentInstalled"), "a blank agent id is no agent");
		JSONObject desk = UTIL.workstationInfo(plain);
		// With no SystemInfo row, desk is neither workstation nor server, and its state 1 is not
		// disposed or expired.
		assertFalse(desk.getBoolean("isWorkstation") || desk.getBoolean("isServer") || desk.getBoolean("isDisposedORExpired"));
	}

	@Test
	void linksKeepTheirShapeWhenMergedAndAdminsGetTheReplenishmentLink() throws Exception {
		JSONObject a = new JSONObject().put("name", "a"), b = new JSONObject().put("name", "b");
		APIResult one = UTIL.getLinksResponse(request("product", laptop, new JSONObject()), new JSONArray().put(a));
		// Merging puts the new links ahead of the existing ones, giving b before a, and keeps the
		// single product's id under _links.
		UTIL.getMergedLinksResponse(laptop, one, new JSONArray().put(b));
		JSONObject links = one.getResultJSON(EntityOperation.GET).getJSONObject("_links");
		assertEquals(laptop, links.getLong("id"));
		assertEquals("b,a", names(links.getJSONArray("links")));

		// With a null id the result's data is a JSONObject array rather than an object with
		// _links, and the replenishment link is appended to its end.
		APIResult all = UTIL.getLinksResponse(request("product", null, new JSONObject()), new JSONArray().put(a));
		UTIL.getMergedLinksResponse(null, all, new JSONArray().put(b));
		UTIL.getLinksForReplenishments(all, request("product", null, new JSONObject()));
		JSONObject[] arr = (JSONObject[]) all.er.getData();
		assertEquals("b,a,asset_state_for_replenishment", names(new JSONArray(arr)));
		assertEquals("/asset_replenishment_states", arr[2].getString("href"));
		// For a guest the second call adds nothing, so the three links already there stay three.
		AuthUtil.setUserCredential(new Credential(2L, 2L, "guest"));
		UTIL.getLinksForReplenishments(all, request("product", null, new JSONObject()));
		assertEquals(3, ((JSONObject[]) all.er.getData()).length, "no link for a user without SDAdmin");
	}

	static String names(JSONArray arr) {
		List<String> names = new ArrayList<>();
		for (int i = 0; i < arr.length(); i++) {
			names.add(arr.getJSONObject(i).getString("name"));
		}
		return String.join(",", names);
	}

	@Test
	void unassociatedProductsAndVendorsLeaveOutTheLinkedOnes() throws Exception {
		// p2 is a second product of the same type with no vendor linked.
		long p2 = (Long) add("ComponentDefinition", "COMPONENTNAME", "Book 15", "COMPONENTTYPEID", itType).get("COMPONENTID");
		long v1 = AssetApiUtilAccessTest.api("vendor", null, new JSONObject().put("name", "Acme")).getLong("id");
		AssetApiUtilAccessTest.api("vendor", null, new JSONObject().put("name", "Globex"));
		// Only laptop is linked, and only to Acme; Globex has no products.
		add("ComponentVendor", "COMPONENTID", laptop, "VENDORID", v1, "COMPONENTPRICE", 900.0);
		// The vendor can be named by id or by name, and both forms are tried below.
		JSONObject byId = new JSONObject().put("vendor", new JSONObject().put("id", v1));
		JSONArray products = UTIL.getUnassociatedProductsforVendor(request("product", null, byId))
				.getResultJSON(EntityOperation.GET).getJSONObject("get_unassociated_products").getJSONArray("products");
		assertTrue(names(products).contains("Book 15") && !names(products).contains("Book 13"));
		JSONObject byName = new JSONObject().put("vendor", new JSONObject().put("name", "Globex"));
		JSONArray all = UTIL.getUnassociatedProductsforVendor(request("product", null, byName))
				.getResultJSON(EntityOperation.GET).getJSONObject("get_unassociated_products").getJSONArray("products");
		assertTrue(names(all).contains("Book 13"), "no product is linked to Globex");
		JSONObject product = new JSONObject().put("product", new JSONObject().put("id", laptop));
		JSONArray vendors = UTIL.getUnassociatedVendorsforProduct(request("vendor", null, product))
				.getResultJSON(EntityOperation.GET).getJSONObject("get_unassociated_vendors").getJSONArray("vendors");
		assertTrue(names(vendors).contains("Globex") && !names(vendors).contains("Acme"));
		// The type's product ids come back as strings, laptop before p2.
		assertArrayEquals(new String[] { String.valueOf(laptop), String.valueOf(p2) }, AssetApiUtil.getProductsMap(itType));
	}

	@Test
	void unassociatedListsWithoutIdOrNameAreRefusedAsMandatory() throws Exception {
		// A vendor or product object with neither id nor name is refused with status 4012 instead
		// of giving an empty list.
		JSONObject noVendor = new JSONObject().put("vendor", new JSONObject());
		assertEquals(4012, assertThrows(SDPAPIException.class, () -> UTIL.getUnassociatedProductsforVendor(request("product", null, noVendor))).getStatusCode());
		JSONObject noProduct = new JSONObject().put("product", new JSONObject());
		assertEquals(4012, assertThrows(SDPAPIException.class, () -> UTIL.getUnassociatedVendorsforProduct(request("vendor", null, noProduct))).getStatusCode());
	}

	@Test
	void ownerSearchFindsWorkstationsInTheUsersSitesOnly() throws Exception {
		// A site other than 1, which the technician below is not mapped to.
		long far = (Long) add("SDOrganization", "NAME", "Far").get("ORG_ID");
		// The expected ids match the location text regardless of case: "Lisbon office" and "lisbon
		// annex" contain lisbon, "Porto" does not.
		long here = resource("ws-lis-1", 2L, 1L, "Lisbon office");
		long there = resource("ws-lis-2", 2L, far, "lisbon annex");
		resource("ws-porto", 2L, 1L, "Porto");
		// Only here and there get SystemInfo rows, which makes them workstations.
		for (long ws : new long[] { here, there }) {
			add("SystemInfo", "WORKSTATIONID", ws);
		}
		// The administrator finds both Lisbon workstations in no fixed order, so the ids are
		// sorted before comparing.
		assertEquals(List.of(here, there), sorted(UTIL.getWsIDs_OwnerInfo("LISBON")));
		// A technician restricted to site 1 should find only the Lisbon workstation at site 1.
		long tech = AssetApiUtilAccessTest.user("lisbon-tech", 1L, "Restrict site access");
		AuthUtil.setUserCredential(new Credential(tech, tech, "lisbon-tech"));
		assertEquals(List.of(here), UTIL.getWsIDs_OwnerInfo("lisbon"));
	}

	static List<Long> sorted(List<Long> ids) {
		List<Long> copy = new ArrayList<>(ids);
		// A null comparator sorts the ids in natural ascending order.
		copy.sort(null);
		return copy;
	}

	@Test
	void deletingInstalledSoftwareOnlyTouchesTheGivenWorkstations() throws Exception {
		long ws1 = resource("sw-1", 2L, 1L, null), ws2 = resource("sw-2", 2L, 1L, null);
		// 205 rows make two full batches of 100 plus a remainder of 5, so every batch path is
		// exercised.
		for (int i = 0; i < 205; i++) {
			add("SoftwareInfo", "WORKSTATIONID", ws1);
		}
		add("SoftwareInfo", "WORKSTATIONID", ws2);
		assertTrue(UTIL.isSoftwarePresent(ws1));
		// The id is passed inside a modifiable ArrayList, and ws2's software must stay.
		UTIL.deleteInstalledSoftwares(new ArrayList<>(List.of(ws1)));
		assertFalse(UTIL.isSoftwarePresent(ws1), "all batches of 100 and the remainder are deleted");
		assertTrue(UTIL.isSoftwarePresent(ws2));
	}

	@Test
	void replenishmentCountsInStoreAssetsOfAllowedSitesOnly() throws Exception {
		// Two resources in state 1 and one in state 2 at site 1; the expected count of 2 takes
		// stock-1 and stock-2 but not the asset in use.
		resource("stock-1", 1L, 1L, null);
		resource("stock-2", 1L, 1L, null);
		resource("used", 2L, 1L, null);
		JSONObject input = new JSONObject().put("site", new JSONObject().put("id", 1L)).put("product_type", new JSONObject().put("id", itType));
		JSONObject ok = UTIL.fetchReplenishmentInventoryCount(input).getResultJSON(EntityOperation.GET);
		assertEquals(2, ok.getJSONObject("inventory_count").getInt("assets_count"));
		// The technician is mapped only to a new site, so site 1 in the input lies outside their
		// sites.
		long tech = AssetApiUtilAccessTest.user("far-tech", (Long) add("SDOrganization", "NAME", "Elsewhere").get("ORG_ID"), "Restrict site access");
		AuthUtil.setUserCredential(new Credential(tech, tech, "far-tech"));
		APIResult refused = UTIL.fetchReplenishmentInventoryCount(input);
		// A refused call gives a result with null data and a failure message carrying 4001 instead
		// of throwing.
		assertNull(refused.er.getData(), "no count for a site outside the user's sites");
		assertTrue(refused.er.getMessages().get(0).hasFailure());
		assertTrue(refused.er.getMessages().get(0).toJSON().toString().contains("4001"), refused.er.getMessages().get(0).toJSON().toString());
	}

	@Test
	void leftNavListsProductTypesAndGroupsAsTheUsersRolesAllow() throws Exception {
		long group = (Long) add("ResourceGroup", "GROUPNAME", "Lab kit").get("GROUPID");
		JSONObject nav = UTIL.getProductsAsJson().getResultJSON(EntityOperation.GET).getJSONObject("asset_left_nav");
		JSONObject laptopType = find(nav.getJSONArray("it_assets"), "display_name", "Laptop");
		// Each product type link is built from the type id as the TypeID parameter.
		assertEquals("/Assets.do?module=assets&TypeID=" + itType, laptopType.getString("href"));
		assertEquals("/GroupListView.do?mode=get&Group=" + group, find(nav.getJSONArray("groups"), "display_name", "Lab kit").getString("href"));
		// "Manage Groups" comes first, ahead of the fetched groups.
		assertEquals("Manage Groups", nav.getJSONArray("groups").getJSONObject(0).getString("display_name"));
		// For the administrator: one barcode entry, two children under the second loan entry, and
		// four software entries.
		assertEquals(1, nav.getJSONArray("barcode").length());
		assertEquals(2, nav.getJSONArray("asset_loan").getJSONObject(1).getJSONArray("children").length());
		assertTrue(nav.has("summary") && nav.getJSONArray("software").length() == 4);
		AuthUtil.setUserCredential(new Credential(2L, 2L, "guest"));
		JSONObject guest = UTIL.getProductsAsJson().getResultJSON(EntityOperation.GET).getJSONObject("asset_left_nav");
		assertEquals(0, guest.getJSONArray("barcode").length(), "barcodes need the create or modify inventory role");
		assertEquals(1, guest.getJSONArray("groups").length(), "only the fetched group: both group links need roles");
		assertEquals(0, guest.getJSONArray("asset_loan").length());
	}

	@Test
	void leftNavGivesTheLoanLinksAloneToAUserWithoutBookingRoles() throws Exception {
		// ViewInventoryWS without booking roles should give a single flat loan entry pointing to
		// /ui/asset_loans.
		long viewer = AssetApiUtilAccessTest.user("viewer", 1L, "Restrict site access", "ViewInventoryWS");
		AuthUtil.setUserCredential(new Credential(viewer, viewer, "viewer"));
		JSONArray loans = UTIL.getProductsAsJson().getResultJSON(EntityOperation.GET).getJSONObject("asset_left_nav").getJSONArray("asset_loan");
		assertEquals(1, loans.length());
		assertEquals("/ui/asset_loans", loans.getJSONObject(0).getString("href"));
	}

	/**
	 * Returns the first element whose key equals value; a missing key reads as an empty string
	 * through optString, and no match fails the test with the whole array in the message.
	 */
	static JSONObject find(JSONArray arr, String key, String value) {
		for (int i = 0; i < arr.length(); i++) {
			if (value.equals(arr.getJSONObject(i).optString(key))) {
				return arr.getJSONObject(i);
			}
		}
		throw new AssertionError(value + " not in " + arr);
	}

	@Test
	void resourceFactsFollowTheirTables() throws Exception {
		// VM-Alpha gets a VMInfo row and a total cost; isAssetExist is expected to ignore case and
		// find it as vm-alpha.
		long vm = resource("VM-Alpha", 1L, 1L, null);
		add("VMInfo", "WORKSTATIONID", vm);
		add("ResourceToCost", "RESOURCEID", vm, "TOTALCOST", 1250.5);
		assertTrue(UTIL.isAssetExist("vm-alpha"));
		assertFalse(UTIL.isAssetExist("vm-beta"));
		assertTrue(UTIL.isVirtualMachine(vm));
		assertTrue(AssetApiUtil.isITResource(vm));
		assertEquals("IT", AssetApiUtil.getResourceCategoryForComponentType(itType));
		assertEquals("Laptop", AssetApiUtil.getProductType(itType));
		assertEquals(1250.5, UTIL.getTotalCostOfResource(vm));
		// laptop + 99999 is an id with no ResourceToCost row, so null is expected rather than
		// zero.
		assertNull(UTIL.getTotalCostOfResource(laptop + 99999));
		// "In Use" maps to state 2, the state the other tests give to assets in use.
		assertEquals(2L, AssetApiUtil.getAssetStateId("In Use"));
		assertNull(AssetApiUtil.getAssetStateId("in use"), "state names are matched case-sensitively");
	}
}
