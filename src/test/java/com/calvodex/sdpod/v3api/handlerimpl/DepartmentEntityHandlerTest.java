/*
 * Exercises department add, get, update, delete, history, metainfo, pending asset associations and
 * site-scoped access, in the order the API servlet applies them. call is the shared path: it sets
 * the operation names, authorizes through ApiInterfaceUtil, then runs handleAPICall and keeps the
 * result on the request, so a refusal surfaces as an SDPAPIException. dept, site and ownedAsset
 * build fixtures, the last by writing rows directly, and ownerDept reads ownership back. Tests
 * share one in-memory database and switch the signed-in credential, so every name carries a "DH"
 * prefix.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.server.ServiceDeskServer;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.interfaces.ApiInterfaceUtil;
import com.calvodex.sdpod.v3api.message.EntityMessages;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

// Department flows through the handler as the API servlet runs them (authorizeOperation, handleAPICall).
class DepartmentEntityHandlerTest {

	/**
	 * Both credentials are reused across tests; signIn resets to ADMIN before each one, so a test
	 * that ends as another user does not carry that user into the next.
	 */
	private static final Credential ADMIN = new Credential(1L, 1L, "administrator");
	private static final Credential GUEST = new Credential(2L, 2L, "guest");

	@BeforeAll
	static void setUp() throws Exception {
		ServiceDeskServer.initDatabase("jdbc:h2:mem:depthandler;DB_CLOSE_DELAY=-1");
	}

	@BeforeEach
	void signIn() {
		AuthUtil.setUserCredential(ADMIN);
	}

	private static APIRequest call(String entityName, EntityOperation op, Long id, String operation, JSONObject input) throws Exception {
		Entity entity = Entity.getByName(entityName);
		APIRequest request = APIRequest.getInstance(new InputData(input, entity, id), null, false, op);
		// Both names are set so the authorization step and the handler's dispatch agree on the
		// operation, such as history or metainfo.
		request.convenienceOperationName = operation;
		request.authInfo.operationName = operation;
		// Authorization runs before the handler, as in the servlet; a refusal from either step
		// leaves call by exception, which refused relies on.
		ApiInterfaceUtil.getApiInterfaceImpl().authorizeOperation(request);
		request.er = entity.getHandlerInstance().handleAPICall(request).er;
		return request;
	}

	private static JSONObject dept(String name, Object site, boolean deleted) throws Exception {
		// putOpt skips a null value, so a department without a site is added with no site key at
		// all.
		JSONObject values = new JSONObject().put("name", name).put("is_deleted", deleted).putOpt("site", site == null ? null : new JSONObject().put("id", site));
		return (JSONObject) call("department", EntityOperation.ADD, null, null, new JSONObject().put("department", values)).er.getData();
	}

	private static Long site(String name) throws Exception {
		JSONObject site = (JSONObject) call("site", EntityOperation.ADD, null, null, new JSONObject().put("site", new JSONObject().put("name", name))).er.getData();
		return site.getLong("id");
	}

	// An asset in state In Use owned by the department; returns the asset id.
	private static Long ownedAsset(Object deptId) throws Exception {
		// Both rows go into one DataObject and one add; the owner row takes the resource row's
		// RESOURCEID, so the department owns the new asset.
		DataObject dobj = DataAccessUtil.getInstance().constructDataObject();
		Row res = new Row("Resources");
		res.set("RESOURCENAME", "asset of " + deptId);
		res.set("RESOURCESTATEID", 2L);
		dobj.addRow(res);
		Row owner = new Row("ResourceOwner");
		owner.set("RESOURCEID", res.get("RESOURCEID"));
		owner.set("DEPTID", deptId);
		dobj.addRow(owner);
		DataAccessUtil.getInstance().add(dobj);
		return (Long) res.get("RESOURCEID");
	}

	private static Object ownerDept(Long assetId) throws Exception {
		DataObject dobj = DataAccessUtil.getInstance().get("ResourceOwner", new Criteria(Column.getColumn("ResourceOwner", "RESOURCEID"), assetId, QueryConstants.EQUAL));
		// When the asset has no ResourceOwner row the result is the string "no owner"; otherwise
		// it is the owning DEPTID.
		return dobj.containsTable("ResourceOwner") ? dobj.getFirstValue("ResourceOwner", "DEPTID") : "no owner";
	}

	private static String names(Object rows) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < ((JSONArray) rows).length(); i++) {
			sb.append(i == 0 ? "" : ",").append(((JSONArray) rows).getJSONObject(i).getString("name"));
		}
		return sb.toString();
	}

	private static JSONObject listInfo(JSONObject listInfo) {
		// Department listings read their list settings nested under a list_info key.
		return new JSONObject().put("list_info", listInfo);
	}

	@Test
	void addGetUpdateAndHistory() throws Exception {
		// Site id 1 is expected to come back on get under the name Head Office.
		JSONObject added = dept("DH Finance", 1L, false);
		Long id = added.getLong("id");
		JSONObject got = (JSONObject) call("department", EntityOperation.GET, id, null, new JSONObject()).er.getData();
		assertEquals("DH Finance", got.getString("name"));
		assertEquals("Head Office", got.getJSONObject("site").getString("name"));
		// Setting is_deleted is the edit that history later shows under the field name Not for
		// further usage, with current value true.
		call("department", EntityOperation.UPDATE, id, null, new JSONObject().put("department", new JSONObject().put("is_deleted", true)));
		assertTrue(((JSONObject) call("department", EntityOperation.GET, id, null, new JSONObject()).er.getData()).getBoolean("is_deleted"));
		// A role association change: the org role names the field, user ids become names; adding an association writes nothing.
		DepartmentEntityHandler handler = (DepartmentEntityHandler) Entity.getByName("department").getHandlerInstance();
		handler.addHistoryForChildOperation(id, new Entity("department_role_association"), "add", null, null, null, new HashMap<>());
		// The org role's id is appended to the history OPERATION below; the history call turns
		// that into the role name Head for the diff's field.
		Object role = ((JSONObject) call("org_role", EntityOperation.ADD, null, null, new JSONObject().put("org_role", new JSONObject().put("name", "Head"))).er.getData()).get("id");
		DataObject dobj = DataAccessUtil.getInstance().constructDataObject();
		// The association history is written straight to the tables: the diff holds user ids 1 and
		// 2 under field head, and the history call must show them as administrator and guest.
		Row hist = new Row("DepartmentHistory");
		hist.set("DEPTID", id);
		hist.set("OPERATION", "department_role_association_" + role);
		dobj.addRow(hist);
		Row diff = new Row("DepartmentHistoryDiff");
		diff.set("HISTORY_ID", hist.get("HISTORY_ID"));
		diff.set("FIELD", "head");
		diff.set("OLD_VALUE", "1");
		diff.set("NEW_VALUE", "2");
		dobj.addRow(diff);
		DataAccessUtil.getInstance().add(dobj);
		JSONArray history = (JSONArray) call("department", EntityOperation.GET, id, "history", new JSONObject()).er.getData();
		// Three entries: the add, the is_deleted edit and the stored association row, so the
		// earlier addHistoryForChildOperation call added none.
		assertEquals(3, history.length());
		assertEquals("add", history.getJSONObject(0).getString("operation"));
		JSONObject edit = history.getJSONObject(1);
		assertEquals("edit", edit.getString("operation"));
		assertEquals("Not for further usage", edit.getJSONArray("diff").getJSONObject(0).getJSONObject("field").getString("name"));
		assertEquals("true", edit.getJSONArray("diff").getJSONObject(0).getString("current_value"));
		JSONObject assoc = history.getJSONObject(2);
		assertEquals("edit", assoc.getString("operation"));
		JSONObject change = assoc.getJSONArray("diff").getJSONObject(0);
		assertEquals("Head", change.getJSONObject("field").getString("name"));
		assertEquals("administrator", change.getString("previous_value"));
		assertEquals("guest", change.getString("current_value"));
	}

	@Test
	void ownerAddedUnderTheDepartmentShowsInItsHistory() throws Exception {
		Long id = dept("DH Owners", null, false).getLong("id");
		JSONObject owner = new JSONObject().put("asset_owner", new JSONObject().put("asset", 7).put("department", new JSONObject().put("id", id)));
		// The asset_owner handler is called directly under department navigation, so no
		// authorization step runs for this add.
		APIRequest req = APIRequest.getInstance(new InputData(owner, Entity.getByName("asset_owner"), null), new NavigationInfo(Entity.getByName("department"), null), false, EntityOperation.ADD);
		Entity.getByName("asset_owner").getHandlerInstance().handleOperation(req);
		JSONArray history = (JSONArray) call("department", EntityOperation.GET, id, "history", new JSONObject()).er.getData();
		// The owner add is the department's latest entry, named asset_owner_add, with asset and
		// department as current values only.
		JSONObject entry = history.getJSONObject(history.length() - 1);
		assertEquals("asset_owner_add", entry.getString("operation"));
		assertEquals("[{\"field\":{\"name\":\"asset\"},\"current_value\":\"7\"},{\"field\":{\"name\":\"department\"},\"current_value\":\"" + id + "\"}]", entry.getJSONArray("diff").toString());
	}

	@Test
	void metainfoHidesIdAndIsDeletedForReferEntityContext() throws Exception {
		Entity entity = Entity.getByName("department");
		APIRequest request = APIRequest.getInstance(new InputData(new JSONObject(), entity, null), null, false, EntityOperation.GET);
		// Run straight through the handler because the context parameter must be set on the input,
		// which the call helper does not do.
		request.convenienceOperationName = "metainfo";
		request.inputData.setContextParam("udf_refer_entity_fields");
		JSONObject fields = ((JSONObject) entity.getHandlerInstance().handleAPICall(request).er.getData()).getJSONObject("fields");
		// A TreeSet sorts the keys so the check does not depend on JSONObject key order; in this
		// context only name and site remain.
		assertEquals("[name, site]", new java.util.TreeSet<>(fields.keySet()).toString());
		JSONObject all = (JSONObject) call("department", EntityOperation.GET, null, "metainfo", new JSONObject()).er.getData();
		assertTrue(all.getJSONObject("fields").has("is_deleted"));
	}

	@Test
	void pendingAssetAssociationsFilterListsDeletedDepartmentsOwningAssets() throws Exception {
		// Worked case for the filter: Owner is deleted and owns an asset, Empty is deleted without
		// one, and Active owns one but is not deleted, so only Owner qualifies.
		JSONObject owning = dept("DH Pending Owner", null, true);
		dept("DH Pending Empty", null, true);
		JSONObject active = dept("DH Pending Active", null, false);
		ownedAsset(owning.get("id"));
		ownedAsset(active.get("id"));
		// filter_by is given here as an object with a name, while the move test passes it as a
		// plain string; search_fields keeps other tests' pending departments out.
		JSONObject li = new JSONObject().put("filter_by", new JSONObject().put("name", "pending_asset_associations"))
				.put("search_fields", new JSONObject().put("name", "DH Pending"));
		assertEquals("DH Pending Owner", names(call("department", EntityOperation.GET, null, null, listInfo(li)).er.getData()));
	}

	@Test
	void pendingAssociationsReportedAndMoved() throws Exception {
		Long target = dept("DH Move Target", null, false).getLong("id");
		Long gone = dept("DH Move Gone", null, true).getLong("id");
		Long asset = ownedAsset(gone);
		// associated_assets is true while a department listed by the pending filter still owns an
		// asset.
		JSONObject pending = (JSONObject) call("department", EntityOperation.GET, null, "pending_associations", new JSONObject()).er.getData();
		assertTrue(pending.getBoolean("associated_assets"));
		assertFalse(pending.getBoolean("user_criteria"));
		// Rules on the target: an ownership-mandatory state and an inactive department are refused, nothing moves.
		APIRequest refused = move(new Long[] { gone }, new JSONObject().put("state_id", 2));
		assertEquals("The selected state requires an owner. Choose a state that does not require one.", message(refused));
		assertEquals("The selected department is not valid.", message(move(new Long[] { gone }, new JSONObject().put("department_id", gone))));
		// After both refusals the asset is still owned by the deleted department.
		assertEquals(gone, ownerDept(asset));
		// Every pending department's assets go to the target department.
		JSONObject li = new JSONObject().put("filter_by", "pending_asset_associations").put("row_count", 100);
		JSONArray rows = (JSONArray) call("department", EntityOperation.GET, null, null, listInfo(li)).er.getData();
		Long[] ids = new Long[rows.length()];
		for (int i = 0; i < ids.length; i++) {
			ids[i] = rows.getJSONObject(i).getLong("id");
		}
		// A successful move shows as no failure in the first EntityMessages entry.
		APIRequest moved = move(ids, new JSONObject().put("department_id", target));
		assertFalse(moved.er.getMessages().get(0).hasFailure());
		assertEquals(target, ownerDept(asset));
		pending = (JSONObject) call("department", EntityOperation.GET, null, "pending_associations", new JSONObject()).er.getData();
		assertFalse(pending.getBoolean("associated_assets"));
		// Moving to a state without ownership ends the department's ownership.
		Long other = dept("DH Move Other", null, true).getLong("id");
		Long asset2 = ownedAsset(other);
		assertFalse(move(new Long[] { other }, new JSONObject().put("state_id", 1)).er.getMessages().get(0).hasFailure());
		assertEquals("no owner", ownerDept(asset2));
	}

	private static APIRequest move(Long[] ids, JSONObject input) throws Exception {
		Entity entity = Entity.getByName("department");
		InputData data = new InputData(input, entity, null);
		// setEntityIDs carries the bulk selection, while the single id given to InputData stays
		// null.
		data.setEntityIDs(ids);
		APIRequest request = APIRequest.getInstance(data, null, false, EntityOperation.UPDATE);
		// An UPDATE named pending_associations is the move; the input carries a target
		// department_id or a state_id.
		request.convenienceOperationName = "pending_associations";
		ApiInterfaceUtil.getApiInterfaceImpl().authorizeOperation(request);
		request.er = entity.getHandlerInstance().handleAPICall(request).er;
		return request;
	}

	private static String message(APIRequest request) {
		EntityMessages messages = request.er.getMessages().get(0);
		// Fails the test unless the first message set reports a failure, then returns the text of
		// that set's first message.
		assertTrue(messages.hasFailure());
		return messages.toJSON().getJSONArray("messages").getJSONObject(0).getString("message");
	}

	@Test
	void deleteRemovesTheDepartment() throws Exception {
		Long id = dept("DH To Delete", null, false).getLong("id");
		call("department", EntityOperation.DELETE, id, null, new JSONObject());
		// After delete, get fails with 4007 and a second delete also throws.
		SDPAPIException e = assertThrows(SDPAPIException.class, () -> call("department", EntityOperation.GET, id, null, new JSONObject()));
		assertEquals(4007, e.getStatusCode());
		assertThrows(SDPAPIException.class, () -> call("department", EntityOperation.DELETE, id, null, new JSONObject()));
	}

	@Test
	void restrictedUserSeesOnlyDepartmentsOfMappedSites() throws Exception {
		Long mine = site("DH North");
		Long other = site("DH South");
		Long visible = dept("DH Scoped North", mine, false).getLong("id");
		dept("DH Scoped North Old", mine, true);
		Long hidden = dept("DH Scoped South", other, false).getLong("id");
		DataObject dobj = DataAccessUtil.getInstance().constructDataObject();
		// Role 15 is granted to account 2, the guest; with no UserSiteMapping row the guest's
		// search finds no department.
		Row grant = new Row("AaaAuthorizedRole");
		grant.set("ACCOUNT_ID", 2L);
		grant.set("ROLE_ID", 15L);
		dobj.addRow(grant);
		DataAccessUtil.getInstance().add(dobj);
		AuthUtil.setUserCredential(GUEST);
		JSONObject search = listInfo(new JSONObject().put("search_fields", new JSONObject().put("name", "DH Scoped")).put("sort_field", "name"));
		assertEquals("", names(call("department", EntityOperation.GET, null, null, search).er.getData()), "no site mapped: no department in scope");
		AuthUtil.setUserCredential(ADMIN);
		dobj = DataAccessUtil.getInstance().constructDataObject();
		Row map = new Row("UserSiteMapping");
		map.set("USERID", 2L);
		map.set("SITEID", mine);
		dobj.addRow(map);
		DataAccessUtil.getInstance().add(dobj);
		AuthUtil.setUserCredential(GUEST);
		// With site mine mapped, the North department can be read, while the South one is refused
		// with 4002 rather than the 4007 a deleted record gets.
		assertEquals("DH Scoped North", ((JSONObject) call("department", EntityOperation.GET, visible, null, new JSONObject()).er.getData()).getString("name"));
		SDPAPIException e = assertThrows(SDPAPIException.class, () -> call("department", EntityOperation.GET, hidden, null, new JSONObject()));
		assertEquals(4002, e.getStatusCode());
		// The deleted North Old stays out of the list because the search does not set
		// include_inactive.
		assertEquals("DH Scoped North", names(call("department", EntityOperation.GET, null, null, search).er.getData()));
		// Allowed values of a department field: mapped sites only, inactive ones on request (with is_deleted shown).
		JSONObject field = new JSONObject().put("field", "department");
		// allowed_values of asset_owner's department field follow the same site scope.
		assertEquals("DH Scoped North", names(call("asset_owner", EntityOperation.GET, null, "allowed_values", field).er.getData()));
		JSONArray withInactive = (JSONArray) call("asset_owner", EntityOperation.GET, null, "allowed_values",
				new JSONObject(field.toString()).put("list_info", new JSONObject().put("include_inactive", true))).er.getData();
		assertEquals("DH Scoped North,DH Scoped North Old", names(withInactive));
		assertTrue(withInactive.getJSONObject(1).getBoolean("is_deleted"));
		AuthUtil.setUserCredential(ADMIN);
		// The administrator's allowed values include the South department as well.
		assertTrue(names(call("asset_owner", EntityOperation.GET, null, "allowed_values", field).er.getData()).contains("DH Scoped South"));
	}

	// A user with "Restrict site access" and the given roles, mapped to one site.
	private static Credential restricted(String name, Long site, Long... roles) throws Exception {
		// Rows are chained by their ids: login to user, account to login, the site mapping to user
		// and each role grant to account, and all are added in one call.
		DataObject dobj = DataAccessUtil.getInstance().constructDataObject();
		Row user = new Row("AaaUser");
		Row login = new Row("AaaLogin");
		Row account = new Row("AaaAccount");
		login.set("USER_ID", user.get("USER_ID"));
		login.set("NAME", name);
		account.set("LOGIN_ID", login.get("LOGIN_ID"));
		Row map = new Row("UserSiteMapping");
		map.set("USERID", user.get("USER_ID"));
		map.set("SITEID", site);
		for (Row r : new Row[] { user, login, account, map }) {
			dobj.addRow(r);
		}
		for (Long role : roles) {
			Row grant = new Row("AaaAuthorizedRole");
			grant.set("ACCOUNT_ID", account.get("ACCOUNT_ID"));
			grant.set("ROLE_ID", role);
			dobj.addRow(grant);
		}
		DataAccessUtil.getInstance().add(dobj);
		// The credential carries the new login id, user id and login name, so AuthUtil signs this
		// user in for later calls.
		return new Credential((Long) login.get("LOGIN_ID"), (Long) user.get("USER_ID"), name);
	}

	private static int refused(EntityOperation op, Long id, JSONObject input) {
		// Returns the status code of the SDPAPIException the department call must throw; if
		// nothing is thrown, the test fails.
		return assertThrows(SDPAPIException.class, () -> call("department", op, id, null, input)).getStatusCode();
	}

	@Test
	void writesNeedTheRoleAndStayInTheUsersScope() throws Exception {
		Long mine = site("DH West");
		Long other = site("DH East");
		Long inside = dept("DH West Ops", mine, false).getLong("id");
		Long outside = dept("DH East Ops", other, false).getLong("id");
		JSONObject rename = new JSONObject().put("department", new JSONObject().put("name", "DH Renamed"));
		AuthUtil.setUserCredential(restricted("dh.reader", mine, 15L));
		// With role 15 only, a department of another site answers 4007, and one of the user's own
		// site answers 4002 because that role alone does not allow the update.
		assertEquals(4007, refused(EntityOperation.UPDATE, outside, rename));
		assertEquals(4002, refused(EntityOperation.UPDATE, inside, rename));
		AuthUtil.setUserCredential(restricted("dh.siteadmin", mine, 15L, 14L));
		// With roles 15 and 14 the out-of-site department still answers 4007, and moving an own
		// department to the other site, or adding one there, is refused with 4002.
		assertEquals(4007, refused(EntityOperation.UPDATE, outside, rename));
		assertEquals(4007, refused(EntityOperation.DELETE, outside, new JSONObject()));
		assertEquals(4002, refused(EntityOperation.UPDATE, inside, new JSONObject().put("department", new JSONObject().put("site", new JSONObject().put("id", other)))));
		assertEquals(4002, refused(EntityOperation.ADD, null, new JSONObject().put("department", new JSONObject().put("name", "DH East Sneak").put("site", new JSONObject().put("id", other)))));
		// The history of every department lists only those in scope: here the one of this site.
		assertEquals(call("department", EntityOperation.GET, inside, "history", new JSONObject()).er.getData().toString(),
				call("department", EntityOperation.GET, null, "history", new JSONObject()).er.getData().toString());
		AuthUtil.setUserCredential(GUEST);
		assertEquals(4002, refused(EntityOperation.ADD, null, new JSONObject().put("department", new JSONObject().put("name", "DH Guest"))));
		AuthUtil.setUserCredential(ADMIN);
		JSONObject li = listInfo(new JSONObject().put("search_fields", new JSONObject().put("name", "DH ")).put("row_count", 100).put("sort_field", "name"));
		String all = names(call("department", EntityOperation.GET, null, null, li).er.getData());
		// The administrator's listing confirms that none of the refused writes took effect.
		assertTrue(all.contains("DH East Ops,") && all.contains("DH West Ops") && !all.contains("Sneak") && !all.contains("Renamed") && !all.contains("Guest"), all);
		assertEquals(mine, ((JSONObject) call("department", EntityOperation.GET, inside, null, new JSONObject()).er.getData()).getJSONObject("site").getLong("id"));
		// A department owning assets is refused delete; the get fills the department cache, the delete empties it.
		ownedAsset(outside);
		// ownedAsset makes the out-of-site department an asset owner, so even the administrator's
		// delete is refused with 4001.
		assertEquals(4001, refused(EntityOperation.DELETE, outside, new JSONObject()));
		call("department", EntityOperation.GET, inside, null, new JSONObject());
		// DEPARTMENT_DO is keyed by department id and holds the department's JSON.
		assertEquals("DH West Ops", ((JSONObject) CacheUtil.getFromLRUCache("DEPARTMENT_DO", inside)).getString("name"));
		call("department", EntityOperation.DELETE, inside, null, new JSONObject());
		assertNull(CacheUtil.getFromLRUCache("DEPARTMENT_DO", inside));
	}
}
