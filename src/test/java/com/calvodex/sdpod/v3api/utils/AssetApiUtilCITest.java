/*
 * Exercises AssetApiUtil's CI-type, CI-attribute, additional-field and product-type rules on its
 * own in-memory H2 database, building on the rows that database is seeded with. Rows are written
 * through AssetApiUtilAccessTest.add, records are made through its api helper and GET requests
 * come from AssetApiUtilInventoryTest.request, so this class leans on both. Nothing is removed
 * between tests, so rows one test adds stay for the next, and counts asserted here must not be
 * thrown off by another test's rows. signIn restores the administrator before each test because
 * some tests switch users.
 */
package com.calvodex.sdpod.v3api.utils;

import static com.calvodex.sdpod.v3api.utils.AssetApiUtilAccessTest.add;
import static com.calvodex.sdpod.v3api.utils.AssetApiUtilInventoryTest.request;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.cmdb.util.CMDBUtil;
import com.adventnet.servicedesk.server.ServiceDeskServer;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.entity.Entity;

// AssetApiUtil on CI types, CI attributes and additional fields (seed: CI type 1 Base Element > 2 Computer, mapped to
// product type 1 with products 1 and 2 and CIs 1 and 2; attributes 1 OWNEDBY -> AaaUser, 2 MANUFACTURER, 3 SYSTEMFREEMEMORY).
class AssetApiUtilCITest {

	static final AssetApiUtil UTIL = new AssetApiUtil();

	@BeforeAll
	static void setUp() throws Exception {
		// A database name of its own keeps this class's rows apart from the other test classes.
		ServiceDeskServer.initDatabase("jdbc:h2:mem:assetapici;DB_CLOSE_DELAY=-1");
	}

	/**
	 * Runs before each test rather than after, so a test that signs in as another user needs no
	 * cleanup of its own.
	 */
	@BeforeEach
	void signIn() {
		AssetApiUtilAccessTest.asAdmin();
	}

	/**
	 * Every CI made here sits at site 1; a null type gives a CI with no CI type.
	 */
	static long ci(String name, Long type) throws Exception {
		return (Long) add("CI", "DESCRIPTION", name, "SITEID", 1L, "CITYPEID", type).get("CIID");
	}

	/**
	 * Joins tab names with commas in array order, so assertions also check the order; an entry
	 * without a name throws JSONException.
	 */
	static String names(JSONArray tabs) {
		List<String> names = new ArrayList<>();
		for (int i = 0; i < tabs.length(); i++) {
			names.add(tabs.getJSONObject(i).getString("name"));
		}
		return String.join(",", names);
	}

	@Test
	void dependencyCountCoversTheMappedCITypeAndItsSubtypes() throws Exception {
		// Laptop is a CI type under type 2 (Computer) that shares the Computer table, so its CIs
		// should count with Computer's.
		long laptopCI = (Long) add("CIType", "TYPENAME", "Laptop", "PARENTCITYPEID", 2L, "TABLENAME", "Computer").get("CITYPEID");
		ci("LT-9", laptopCI);
		ci("Printer", 1L);
		JSONObject counts = UTIL.getAssociatedProductsAssetCount(request("product_type", 1L, new JSONObject()))
				.getResultJSON(EntityOperation.GET).getJSONObject("get_dependencies_count");
		assertEquals(2, counts.getInt("products"));
		// The count is the 2 seeded CIs plus LT-9, making 3; the Printer, of parent type 1, is
		// left out.
		assertEquals(3, counts.getInt("assets"), "CIs of Computer and of its subtype, not of its parent type");
		// A new product type that no CI type is mapped to.
		long bare = (Long) add("ComponentType", "COMPONENTTYPENAME", "Chair", "RESOURCETYPEID", 1L, "RESOURCECATEGORYID", 2L).get("COMPONENTTYPEID");
		JSONObject none = UTIL.getAssociatedProductsAssetCount(request("product_type", bare, new JSONObject()))
				.getResultJSON(EntityOperation.GET).getJSONObject("get_dependencies_count");
		assertEquals(0, none.getInt("assets"), "a product type without a CI type has no CIs");
		// Copied into a TreeMap so the expected string does not depend on map order; Laptop is
		// expected to map both Computer's and BaseElement's tables.
		assertEquals("{ci_computer_fields=Computer, ci_default_fields=BaseElement}", new java.util.TreeMap<>(UTIL.getTableMap(laptopCI)).toString());
	}

	@Test
	void ciFieldSearchMatchesOwnTypeAndInheritedAndReferenceFields() throws Exception {
		// Neither CI has a CI type, so the two can only be told apart by their Computer and
		// BaseElement rows.
		long match = ci("srv-a", null), other = ci("srv-b", null);
		add("Computer", "CIID", match, "MANUFACTURER", "Dell Inc", "SYSTEMFREEMEMORY", 1024L);
		add("Computer", "CIID", other, "MANUFACTURER", "Dell", "SYSTEMFREEMEMORY", 2048L);
		add("BaseElement", "CIID", match, "OWNEDBY", 2L);
		add("BaseElement", "CIID", other, "OWNEDBY", 1L);
		// Keys read as table alias, then udf_, kind and attribute id: "dell" against MANUFACTURER
		// matches both CIs, but only match has 1024 free memory, and "gue" must match the first
		// name of owner 2, not owner 1, so only match should pass all three.
		JSONObject input = new JSONObject().put("ci_computer_fields.udf_sline_2", "dell").put("ci_computer_fields.udf_long_3", "1024")
				.put("ci_default_fields.udf_pickref_1", "gue");
		JSONObject details = UTIL.getSearchDetails(input, 2L);
		// Both Computer conditions land in one array, while the owner reference condition lands
		// under BaseElement.
		assertEquals(2, details.getJSONArray("Computer").length());
		JSONObject ref = details.getJSONArray("BaseElement").getJSONObject(0);
		assertEquals("reference AaaUser FIRST_NAME OWNEDBY", ref.get("type") + " " + ref.get("refTable") + " " + ref.get("refColumn") + " " + ref.get("column"));
		SelectQuery query = new SelectQueryImpl(Table.getTable("CI"));
		query.addSelectColumn(Column.getColumn("CI", "*"));
		// getModifiedSearchQuery adds the conditions to a plain CI query, and the matching CIIDs
		// are read back from the result.
		Iterator<Row> rows = DataAccessUtil.getInstance().get(UTIL.getModifiedSearchQuery(query, details)).getRows("CI");
		List<Object> found = new ArrayList<>();
		rows.forEachRemaining(r -> found.add(r.get("CIID")));
		assertEquals(List.of(match), found);
	}

	@Test
	void dateFieldSearchMatchesItsMillis() throws Exception {
		// a Date/Time attribute, its value kept as milliseconds in a BIGINT column
		long date = (Long) add("Attributes", "COLUMNNAME", "SYSTEMFREEMEMORY", "DATATYPEID", 4, "TYPEOFFIELD", "Date/Time").get("ATTRIBUTEID");
		long match = ci("dated", null);
		add("Computer", "CIID", match, "SYSTEMFREEMEMORY", 1700000000000L);
		JSONObject details = UTIL.getSearchDetails(new JSONObject().put("ci_computer_fields.udf_date_" + date, "1700000000000"), 2L);
		SelectQuery query = new SelectQueryImpl(Table.getTable("CI"));
		query.addSelectColumn(Column.getColumn("CI", "*"));
		assertEquals(match, DataAccessUtil.getInstance().get(UTIL.getModifiedSearchQuery(query, details)).getFirstValue("CI", "CIID"));
	}

	@Test
	void ciTabsLeaveOutTheCIInfoTabTheUserCannotSee() throws Exception {
		// The entity is built directly as workstationci for CI 1, and the expected list starts
		// without ciinfo.
		APIRequest req = APIRequest.getInstance(new InputData(new JSONObject(), new Entity("workstationci"), 1L), null, true, EntityOperation.GET);
		assertEquals("relationship,history,associations,financials", names(UTIL.getHeaderTabs(req)));
	}

	@Test
	void freeMemoryAttributesAreShownAsSizes() throws Exception {
		// 1048576 is 1024 × 1024 bytes, which should read as 1 MB; the same text under attribute
		// 2, MANUFACTURER, must stay as it is.
		JSONObject ci = new JSONObject().put("udf_long_3", "1048576").put("udf_sline_2", "1048576");
		// The object is converted in place, and the test reads the result back from ci itself.
		UTIL.getConvertedResultObj(ci, "Computer", 2L);
		assertEquals("1 MB", ci.get("udf_long_3"));
		assertEquals("1048576", ci.get("udf_sline_2"), "only the free-memory columns are sizes");
	}

	@Test
	void additionalFieldConstraintsFollowTheColumnAliasRow() throws Exception {
		// UDF_CHAR1 has no limits set, while UDF_CHAR2 has a fixed length of 10 and allows numbers
		// only.
		add("ColumnAliases", "TABLENAME", "Resource_Fields", "COLUMNNAME", "UDF_CHAR1");
		add("ColumnAliases", "TABLENAME", "Resource_Fields", "COLUMNNAME", "UDF_CHAR2", "FIXED_LENGTH", 10, "ONLY_NUMERIC", true);
		String sline = UTIL.getDynamicFieldName("Single Line", 7L);
		assertEquals("udf_sline_7", sline);
		// Without alias limits a single-line field gets max_length 3500; with ONLY_NUMERIC the
		// number_only flag replaces the cap, and FIXED_LENGTH 10 does not appear.
		assertEquals("{\"max_length\":\"3500\"}", UTIL.getUDFConstraints(sline, "Resource_Fields", "UDF_CHAR1").toString());
		assertEquals("{\"number_only\":true}", UTIL.getUDFConstraints(sline, "Resource_Fields", "UDF_CHAR2").toString());
		assertEquals("{}", UTIL.getUDFConstraints("udf_long_8", "Resource_Fields", "UDF_CHAR1").toString(), "numbers get no length cap");
		// A multi-line field still gets the 3500 cap even on a table and column with no alias row.
		assertEquals("{\"max_length\":\"3500\"}", UTIL.getUDFConstraints(UTIL.getDynamicFieldName("Multi Line", 9L), "Workstation_Fields", "X").toString());
	}

	// A non-IT asset product type with a product and an asset of it in use, made through the API; the asset's id.
	static long inUseAsset(String name) throws Exception {
		// State 2 is the id that AssetApiUtilInventoryTest gets from getAssetStateId("In Use").
		long type = AssetApiUtilAccessTest.api("product_type", null, new JSONObject().put("name", name).put("type", 1L).put("category", 2L)).getLong("id");
		long product = AssetApiUtilAccessTest.api("product", null, new JSONObject().put("name", name + " product").put("product_type", type)).getLong("id");
		return AssetApiUtilAccessTest.api("asset", null, new JSONObject().put("name", name + "-1").put("product", product).put("state", 2L)).getLong("id");
	}

	@Test
	void productMovedToAnITTypeWithAnAssetInUseIsRefusedAndAnAllowedMoveTakesTheCIsAlong() throws Exception {
		long lamp = inUseAsset("Lighting");
		// getComponentID gives the product of the asset, used below as the product to update.
		long product = AssetApiUtil.getComponentID(lamp);
		long other = AssetApiUtilAccessTest.api("product_type", null, new JSONObject().put("name", "Decor").put("type", 1L).put("category", 2L)).getLong("id");
		JSONObject toIT = new JSONObject().put("product_type", 1L);
		// Moving the product to product type 1 with an asset in use is expected to throw with
		// status 7001, and the asset must stay non-IT afterwards.
		assertEquals(7001, assertThrows(SDPAPIException.class, () -> AssetApiUtilAccessTest.api("product", product, toIT)).getStatusCode());
		assertFalse(AssetApiUtil.isITResource(lamp));
		// A move to another type made the same way as the first is allowed, and the asset's CI
		// should then carry the CI type mapped to that product type.
		AssetApiUtilAccessTest.api("product", product, new JSONObject().put("product_type", other));
		assertEquals(CMDBUtil.getCITypeIdForComponentTypeID(other), DataAccessUtil.getInstance().get("CI", new Criteria(Column.getColumn("CI", "RESOURCEID"), lamp, QueryConstants.EQUAL)).getFirstValue("CI", "CITYPEID"));
	}

	@Test
	void productTypeMadeITWithAnAssetInUseIsRefused() throws Exception {
		long desk = inUseAsset("Furniture");
		// The product type is read from the product row behind the asset.
		long type = (Long) AssetApiUtil.getComponentRow(AssetApiUtil.getComponentID(desk)).get("COMPONENTTYPEID");
		JSONObject toIT = new JSONObject().put("category", 1L);
		// Setting category 1 on a type that has an asset in use is refused with the same status.
		assertEquals(7001, assertThrows(SDPAPIException.class, () -> AssetApiUtilAccessTest.api("product_type", type, toIT)).getStatusCode());
		assertFalse(AssetApiUtil.isITResource(desk));
	}

	@Test
	void assetsMadeThroughTheApiCountUnderTheirProductTypesCIType() throws Exception {
		JSONObject untyped = new JSONObject().put("name", "Untyped");
		// A product type with only a name is refused with 4012; put then adds type and category to
		// that same object, which the next call reuses.
		assertEquals(4012, assertThrows(SDPAPIException.class, () -> AssetApiUtilAccessTest.api("product_type", null, untyped)).getStatusCode());
		long type = AssetApiUtilAccessTest.api("product_type", null, untyped.put("type", 1L).put("category", 2L)).getLong("id");
		// The product is a raw row, but the asset comes from the asset handler, which is expected
		// to create the CI that the count finds.
		long product = (Long) add("ComponentDefinition", "COMPONENTNAME", "Stool", "COMPONENTTYPEID", type).get("COMPONENTID");
		AssetApiUtilAccessTest.api("asset", null, new JSONObject().put("name", "Stool-1").put("product", product));
		JSONObject counts = UTIL.getAssociatedProductsAssetCount(request("product_type", type, new JSONObject()))
				.getResultJSON(EntityOperation.GET).getJSONObject("get_dependencies_count");
		assertEquals(1, counts.getInt("assets"));
	}

	@Test
	void detailTabsDependOnTheDevice() throws Exception {
		// A resource of product 2 with SystemInfo, VMHosts and OsInfo rows, from which the
		// hardwares and virtual_machines tabs are expected.
		long ws = (Long) add("Resources", "RESOURCENAME", "vm-host", "COMPONENTID", 2L, "RESOURCESTATEID", 2L).get("RESOURCEID");
		add("SystemInfo", "WORKSTATIONID", ws);
		add("VMHosts", "WORKSTATIONID", ws);
		add("OsInfo", "WORKSTATIONID", ws, "OSNAME", "Ubuntu Linux");
		assertEquals("ciinfo,relationship,hardwares,virtual_machines,history,associations,financials",
				names(UTIL.getHeaderTabs(request("workstation", ws, new JSONObject()))));
		// As user 2 and for asset 1, the list is expected to shrink to four tabs.
		AssetApiUtilAccessTest.as(2L);
		assertEquals("ciinfo,relationship,history,financials", names(UTIL.getHeaderTabs(request("asset", 1L, new JSONObject()))));
	}

	@Test
	void lookups() throws Exception {
		// Maps internal product type 1 to a name; id 99 has no row and gives null.
		add("InternalComponentType", "COMPONENTTYPEID", 1L, "COMPONENTTYPENAME", "Workstation");
		assertEquals("Agent", UTIL.getDiscoveryTypeName(1L));
		assertEquals("Workstation", UTIL.getInternalProductTypeName(1L));
		assertNull(UTIL.getInternalProductTypeName(99L));
		assertEquals("Laptop-001", UTIL.getCIDescription(1L));
		// Only an id inside filter_by is returned, as a long; a filter_by holding only a name
		// gives null.
		assertEquals(5L, UTIL.getFilterByData(new JSONObject("{\"filter_by\":{\"id\":5}}")));
		assertNull(UTIL.getFilterByData(new JSONObject("{\"filter_by\":{\"name\":\"x\"}}")));
	}
}
