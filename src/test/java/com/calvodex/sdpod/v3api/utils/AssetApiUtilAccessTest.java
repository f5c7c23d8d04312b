/*
 * Checks AssetApiUtil's site, user, department and asset access decisions against an in-memory H2
 * database that setUp seeds once for the whole class: two sites, a technician restricted to site
 * A, a peer in site A and a user in site B. The static helpers write rows straight through
 * DataAccessUtil, while api runs an entity's handler the way a request would, so tests can mix raw
 * rows with handler-made records. The signed-in user is held in AuthUtil's credential, so tests
 * switch it with as and signOut puts the administrator back after every test. The other test
 * classes reuse add, user, asAdmin, as and api.
 */
package com.calvodex.sdpod.v3api.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.servicedesk.server.ServiceDeskServer;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.entity.Entity;

// Public calls of AssetApiUtil from fetchReplenishmentInventoryCount on: site / user / department / asset access rules,
// workstation facts, links, products and vendors, on the program's own database.
class AssetApiUtilAccessTest {

	/**
	 * Ids set once by setUp and only read afterwards, so every test sees the same sites and users.
	 */
	static long siteA, siteB, tech, peerA, userB, techRestrictedRole;
	static final AssetApiUtil UTIL = new AssetApiUtil();

	@BeforeAll
	static void setUp() throws Exception {
		// The named in-memory URL with DB_CLOSE_DELAY=-1 keeps the database alive for the life of
		// the JVM, so rows added here stay visible to every test, and the distinct name keeps this
		// class's data apart from the other test classes.
		ServiceDeskServer.initDatabase("jdbc:h2:mem:assetapiaccess;DB_CLOSE_DELAY=-1");
		asAdmin();
		siteA = site("Branch A");
		siteB = site("Branch B");
		// Only tech gets the 'Restrict site access' role; peerA and userB get no roles, so the
		// site limits in these tests fall on tech alone.
		tech = user("tech", siteA, "Restrict site access");
		peerA = user("peer", siteA);
		userB = user("bee", siteB);
	}

	/**
	 * Runs after each test because as() leaves another user signed in, and the next test starts
	 * from the administrator.
	 */
	@AfterEach
	void signOut() {
		asAdmin();
	}

	static void asAdmin() {
		AuthUtil.setUserCredential(new Credential(1L, 1L, "administrator"));
	}

	static void as(long userId) {
		AuthUtil.setUserCredential(new Credential(userId, userId, "u" + userId));
	}

	/**
	 * colVals alternates column name and value, so it needs an even length: a trailing name with
	 * no value throws ArrayIndexOutOfBoundsException and a non-String name throws
	 * ClassCastException; for example add("SDOrganization", "NAME", "Branch A") sets one column.
	 */
	static Row add(String table, Object... colVals) throws Exception {
		Row row = new Row(table);
		for (int i = 0; i < colVals.length; i += 2) {
			row.set((String) colVals[i], colVals[i + 1]);
		}
		DataObject dObj = new WritableDataObject();
		dObj.addRow(row);
		// The same Row is returned after the write, and callers read its generated key, such as
		// ORG_ID or USER_ID, from it.
		DataAccessUtil.getInstance().add(dObj);
		return row;
	}

	static long site(String name) throws Exception {
		// A site is an SDOrganization row plus a SiteDefinition row that reuses the organisation's
		// id.
		long id = (Long) add("SDOrganization", "NAME", name).get("ORG_ID");
		add("SiteDefinition", "SITEID", id);
		return id;
	}

	static long user(String name, Long siteId, String... roles) throws Exception {
		// A user needs the chain AaaUser, AaaLogin, AaaAccount; roles hang off the account id, not
		// the user id.
		long id = (Long) add("AaaUser", "FIRST_NAME", name).get("USER_ID");
		long login = (Long) add("AaaLogin", "USER_ID", id, "NAME", name).get("LOGIN_ID");
		long account = (Long) add("AaaAccount", "LOGIN_ID", login).get("ACCOUNT_ID");
		for (String role : roles) {
			// Each role is looked up by its exact NAME, so every name passed must already exist in
			// the seeded AaaRole table.
			Object roleId = DataAccessUtil.getInstance().get("AaaRole", new com.adventnet.ds.query.Criteria(
					com.adventnet.ds.query.Column.getColumn("AaaRole", "NAME"), role, com.adventnet.ds.query.QueryConstants.EQUAL)).getFirstValue("AaaRole", "ROLE_ID");
			add("AaaAuthorizedRole", "ACCOUNT_ID", account, "ROLE_ID", roleId);
		}
		// A null siteId leaves the user with no UserSiteMapping row, which the tests treat as a
		// user outside every site.
		if (siteId != null) {
			add("UserSiteMapping", "USERID", id, "SITEID", siteId);
		}
		return id;
	}

	// A resource with its location and its CI, both at siteId.
	static long asset(String name, Long siteId) throws Exception {
		long id = (Long) add("Resources", "RESOURCENAME", name, "RESOURCESTATEID", 1L).get("RESOURCEID");
		add("ResourceLocation", "RESOURCEID", id, "SITEID", siteId);
		add("CI", "DESCRIPTION", name, "SITEID", siteId, "RESOURCEID", id);
		return id;
	}

	// The entity's add (id null) or update through its handler, as the API servlet runs it; the record as answered.
	static JSONObject api(String entity, Long id, JSONObject values) throws Exception {
		Entity e = Entity.getByName(entity);
		// An id of null makes the request an ADD, and any other id an UPDATE of that record.
		APIRequest req = APIRequest.getInstance(new InputData(new JSONObject().put(entity, values), e, id), null, false,
				id == null ? EntityOperation.ADD : EntityOperation.UPDATE);
		// The handler's response data is cast to JSONObject, so callers can read the new record's
		// id from it.
		return (JSONObject) e.getHandlerInstance().handleAPICall(req).er.getData();
	}

	/**
	 * Besides the DepartmentDefinition row, a CI row with the same DEPTID and site is added,
	 * because department access is judged through that CI's site.
	 */
	static long department(String name, Long siteId, boolean deleted) throws Exception {
		long id = (Long) add("DepartmentDefinition", "DEPTNAME", name, "SITEID", siteId, "ISDELETED", deleted).get("DEPTID");
		add("CI", "DESCRIPTION", name, "SITEID", siteId, "DEPTID", id);
		return id;
	}

	@Test
	void siteAccessFollowsRestrictionAndMappedSites() throws Exception {
		// Passing 0 as the user id makes the check use the signed-in credential, here the
		// unrestricted administrator.
		assertTrue(UTIL.isUserAllowedForSite(0L, siteB), "an unrestricted admin reaches every site");
		as(tech);
		assertTrue(UTIL.isUserAllowedForSite(0L, siteA));
		assertFalse(UTIL.isUserAllowedForSite(tech, siteB));
		// tech lacks the 'Resources not in any site' role, so a null site is refused; noSiteTech
		// below has it and is let through.
		assertFalse(UTIL.isUserAllowedForSite(tech, null), "no site needs the 'Resources not in any site' role");
		long noSiteTech = user("nosite", siteA, "Restrict site access", "Resources not in any site");
		as(noSiteTech);
		assertTrue(UTIL.isUserAllowedForSite(0L, null));
	}

	@Test
	void userAccessNeedsASharedSite() throws Exception {
		as(tech);
		assertTrue(UTIL.isLoggedUserAllowedForUser(peerA));
		assertFalse(UTIL.isLoggedUserAllowedForUser(userB));
		assertTrue(UTIL.isSiteAdminAllowedForUser(peerA));
		assertFalse(UTIL.isSiteAdminAllowedForUser(user("nowhere", null)), "a user without a site is outside every site");
		// Repeating the first check after the other calls catches any shrinking of the logged
		// user's site list that those calls might cause.
		assertTrue(UTIL.isLoggedUserAllowedForUser(peerA), "the check must not shrink the cached site list");
		asAdmin();
		assertTrue(UTIL.isLoggedUserAllowedForUser(userB));
	}

	@Test
	void departmentAndAssetAccessGoThroughTheirCISite() throws Exception {
		long deptA = department("Finance A", siteA, false);
		long deptB = department("Finance B", siteB, false);
		long gone = department("Old A", siteA, true);
		long assetA = asset("Laptop A", siteA);
		long assetB = asset("Laptop B", siteB);
		as(tech);
		assertTrue(UTIL.isUserAllowedForDepartment(0L, deptA));
		assertFalse(UTIL.isUserAllowedForDepartment(0L, deptB));
		assertFalse(UTIL.isUserAllowedForDepartment(0L, gone), "deleted departments are refused");
		assertFalse(UTIL.isUserAllowedForDepartment(0L, 987654L), "unknown departments are refused");
		assertFalse(UTIL.isActiveDepartment(gone));
		assertTrue(UTIL.isUserAllowedForAsset(tech, assetA));
		assertFalse(UTIL.isUserAllowedForAsset(tech, assetB));
		assertFalse(UTIL.isUserAllowedForCI(tech, 987654L), "a CI id without a CI row is refused under restriction");
		// The id list mixes a JSON object with an id field and a bare id; both forms are read, and
		// for tech only assetA survives.
		JSONArray ids = new JSONArray().put(new JSONObject().put("id", assetA)).put(assetB);
		assertEquals(List.of(assetA), UTIL.allowedAssets(ids));
		asAdmin();
		assertEquals(2, UTIL.allowedAssets(ids).size());
		assertTrue(UTIL.isUserAllowedForDepartment(0L, deptB));
		// After this site change tech is expected to reach assetB, which holds only if its CI now
		// sits at siteA.
		AssetUtil.getInstance().handleSiteChange(assetB, siteA, siteB, true, false);
		assertTrue(UTIL.isUserAllowedForAsset(tech, assetB), "the CI moves with the asset");
	}

	@Test
	void departmentMadeThroughTheApiFollowsItsSite() throws Exception {
		// The department is made by the department handler, not from raw rows, so this checks that
		// the handler records the site that access checks read; the update below then moves it to
		// siteB.
		long dept = api("department", null, new JSONObject().put("name", "Api A").put("site", siteA)).getLong("id");
		as(tech);
		assertTrue(UTIL.isUserAllowedForDepartment(0L, dept));
		asAdmin();
		api("department", dept, new JSONObject().put("site", siteB));
		as(tech);
		assertFalse(UTIL.isUserAllowedForDepartment(0L, dept));
	}

	@Test
	void departmentNamesComeFromTheDepartmentApi() throws Exception {
		long dept = department("Payroll", siteA, false);
		long noSite = department("Roaming", null, false);
		// With a site, the site name follows the department name after a comma and a space; with
		// no site, the department name stands alone.
		assertEquals("Payroll", UTIL.getDepartmentNameFromLRUCache(dept));
		assertEquals("Payroll, Branch A", UTIL.getDepartmentSiteName(dept));
		assertEquals("Roaming", UTIL.getDepartmentSiteName(noSite));
	}
}
