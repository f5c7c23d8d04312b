/*
 * Defines custom modules by writing EntityDefinition rows, then drives their records through
 * InstanceHandler: add, get, list, trash, restore, delete, history, metainfo, links and
 * authorization. Calls go through handleOperation or isAuthorized, never past the licence gate,
 * which one test shows refuses. request builds an APIRequest acting as a given userId, run wraps
 * values under the module name and returns the data, and add, titles and op build on those. All
 * tests share one in-memory database and the administrator credential, so modules and records
 * carry an ih_ prefix, and user 1 creates every module made by module.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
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
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

// Custom-module records through InstanceHandler's flows, called past its licence gate (which must refuse).
class InstanceHandlerTest {

	@BeforeAll
	static void setUp() throws Exception {
		ServiceDeskServer.initDatabase("jdbc:h2:mem:instancehandler;DB_CLOSE_DELAY=-1");
		// User 1 stays signed in throughout; the acting user of each call comes from
		// APIRequest.userId, which request sets.
		AuthUtil.setUserCredential(new Credential(1L, 1L, "administrator"));
	}

	// An EntityDefinition row: the custom module, created by administrator (user 1).
	private static Long module(String name, String type, String allowedUsers, boolean active, boolean draft, Long parent) throws Exception {
		DataObject dobj = DataAccessUtil.getInstance().constructDataObject();
		Row row = new Row("EntityDefinition");
		// API_PLURAL_NAME is the name plus s and DISPLAY_NAME the name upper-cased; both appear
		// later, for example ih_ship_line gives the history label IH_SHIP_LINE added.
		row.set("API_NAME", name);
		row.set("API_PLURAL_NAME", name + "s");
		row.set("DISPLAY_NAME", name.toUpperCase());
		row.set("ENTITY_TYPE", type);
		row.set("ALLOWED_USERS", allowedUsers);
		row.set("CREATED_BY", 1L);
		row.set("IS_ACTIVE", active);
		row.set("IS_DRAFT", draft);
		// A null PARENT_ENTITY_ID makes a top-level module; SUB_FORM and SUB_ENTITY rows pass
		// their parent's ENTITY_ID.
		row.set("PARENT_ENTITY_ID", parent);
		dobj.addRow(row);
		DataAccessUtil.getInstance().add(dobj);
		return (Long) row.get("ENTITY_ID");
	}

	private static APIRequest request(String entityName, EntityOperation op, Long id, JSONObject input, Long userId) {
		Entity entity = Entity.getByName(entityName);
		APIRequest req = APIRequest.getInstance(new InputData(input == null ? new JSONObject() : input, entity, id), null, false, op);
		// userId sets the acting user for this call only, apart from the signed-in credential.
		req.userId = userId;
		return req;
	}

	private static Object run(String entityName, EntityOperation op, Long id, JSONObject values, Long userId) throws Exception {
		// A null values map leaves input null, which request replaces with an empty object; gets,
		// deletes and restores pass no body this way.
		JSONObject input = values == null ? null : new JSONObject().put(entityName, values);
		APIRequest req = request(entityName, op, id, input, userId);
		// handleOperation runs the flow without handleAPICall's licence check, which
		// licenceGateRefusesAndTheSettingStaysOff shows would refuse.
		return Entity.getByName(entityName).getHandlerInstance().handleOperation(req).er.getData();
	}

	private static JSONObject add(String entityName, JSONObject values, Long userId) throws Exception {
		return (JSONObject) run(entityName, EntityOperation.ADD, null, values, userId);
	}

	private static String titles(String entityName, Long userId) throws Exception {
		JSONArray rows = (JSONArray) run(entityName, EntityOperation.GET, null, null, userId);
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < rows.length(); i++) {
			sb.append(i == 0 ? "" : ",").append(rows.getJSONObject(i).getString("title"));
		}
		return sb.toString();
	}

	@Test
	void addGetListTrashAndRestore() throws Exception {
		module("ih_contract", "STANDARD", null, true, false, null);
		JSONObject c1 = add("ih_contract", new JSONObject().put("title", "C1"), 1L);
		add("ih_contract", new JSONObject().put("title", "C2"), 1L);
		Long id = c1.getLong("id");
		JSONObject got = (JSONObject) run("ih_contract", EntityOperation.GET, id, null, 1L);
		assertEquals("C1", got.getString("title"));
		assertEquals("administrator", got.getJSONObject("created_by").getString("name"), "creator filled from the signed-in user");
		assertTrue(got.isNull("deleted_time"));
		assertEquals("C1,C2", titles("ih_contract", 1L));
		// A record without a title is refused with 4012; the later listing of C2 alone shows it
		// was never stored.
		SDPAPIException missing = assertThrows(SDPAPIException.class, () -> add("ih_contract", new JSONObject(), 1L));
		assertEquals(4012, missing.getStatusCode());

		// The first delete only sets deleted_time; trashed records drop out of the listing but can
		// still be read by id.
		run("ih_contract", EntityOperation.DELETE, id, null, 1L);
		assertFalse(((JSONObject) run("ih_contract", EntityOperation.GET, id, null, 1L)).isNull("deleted_time"), "first delete moves to trash");
		assertEquals("C2", titles("ih_contract", 1L));
		// Restore is an UPDATE with no body whose convenience name is restore_from_trash.
		APIRequest restore = request("ih_contract", EntityOperation.UPDATE, id, null, 1L);
		restore.convenienceOperationName = "restore_from_trash";
		Entity.getByName("ih_contract").getHandlerInstance().handleOperation(restore);
		assertEquals("C1,C2", titles("ih_contract", 1L));
		// The add entry is stripped so the check covers just the two trash operations.
		assertEquals("move_to_trash,restore_from_trash", operations(id).replace("add,", ""));
	}

	// Stored history operations of the record, in order.
	private static String operations(Long id) throws Exception {
		DataObject dobj = DataAccessUtil.getInstance().get("CustomModuleHistory", new Criteria(Column.getColumn("CustomModuleHistory", "INSTANCE_ID"), id, QueryConstants.EQUAL));
		StringBuilder sb = new StringBuilder();
		// The null check lets a record with no history rows yield an empty string.
		for (Iterator<Row> it = dobj.getRows("CustomModuleHistory"); it != null && it.hasNext();) {
			sb.append(sb.length() == 0 ? "" : ",").append(it.next().getString("OPERATION"));
		}
		return sb.toString();
	}

	@Test
	void updateWritesHistoryWithDiffAndDisplayNames() throws Exception {
		module("ih_vendor", "STANDARD", null, true, false, null);
		Long id = add("ih_vendor", new JSONObject().put("title", "Old name"), 1L).getLong("id");
		JSONObject updated = (JSONObject) run("ih_vendor", EntityOperation.UPDATE, id, new JSONObject().put("title", "New name"), 1L);
		assertEquals("New name", updated.getString("title"));
		assertEquals("add,edit", operations(id));
		// Matching NEW_VALUE as well as FIELD picks this test's title change out of diff rows that
		// other tests also write.
		DataObject diff = DataAccessUtil.getInstance().get("CustomModuleHistoryDiff", new Criteria(Column.getColumn("CustomModuleHistoryDiff", "FIELD"), "title", QueryConstants.EQUAL)
				.and(new Criteria(Column.getColumn("CustomModuleHistoryDiff", "NEW_VALUE"), "New name", QueryConstants.EQUAL)));
		Row row = diff.getFirstRow("CustomModuleHistoryDiff");
		assertEquals("Old name", row.getString("OLD_VALUE"));
		assertEquals("New name", row.getString("NEW_VALUE"));

		APIRequest history = request("ih_vendor", EntityOperation.GET, id, null, 1L);
		history.convenienceOperationName = "history";
		// History entries carry the operation name and its display name, here add shown as Added
		// and edit as Updated.
		JSONArray entries = (JSONArray) Entity.getByName("ih_vendor").getHandlerInstance().handleOperation(history).er.getData();
		String shown = "";
		for (int i = 0; i < entries.length(); i++) {
			JSONObject operation = entries.getJSONObject(i).getJSONObject("operation");
			shown += operation.getString("name") + "=" + operation.getString("display_name") + ";";
		}
		assertEquals("add=Added;edit=Updated;", shown);
		// A child operation is named <child>_<operation>, never prefixed twice.
		InstanceHandler handler = (InstanceHandler) Entity.getByName("ih_vendor").getHandlerInstance();
		assertEquals("comment_add", handler.getOperationNameForHistory(new Entity("comment"), "add", null));
		assertEquals("comment_add", handler.getOperationNameForHistory(new Entity("comment"), "comment_add", null));
		assertEquals("edit", handler.getOperationNameForHistory(Entity.getByName("ih_vendor"), "edit", null));
		assertTrue(handler.diffEntryNeeded(new Entity("comment")), "a built-in child always gets its diff entry");
	}

	@Test
	void deleteOfReferencedRecordIsRefusedUntilItsSubRecordsGo() throws Exception {
		Long parentModule = module("ih_order", "STANDARD", null, true, false, null);
		module("ih_order_line", "SUB_FORM", null, true, false, parentModule);
		Long order = add("ih_order", new JSONObject().put("title", "O1"), 1L).getLong("id");
		Long line = add("ih_order_line", new JSONObject().put("title", "L1").put("parent", order), 1L).getLong("id");
		// This first delete of O1 only moves it to trash.
		run("ih_order", EntityOperation.DELETE, order, null, 1L);
		// The second delete, the one that would remove O1, is refused with 4001 and message key
		// custom.record.delete while the sub-form line L1 refers to it, and O1 stays readable.
		SDPAPIException refused = assertThrows(SDPAPIException.class, () -> run("ih_order", EntityOperation.DELETE, order, null, 1L));
		assertEquals(4001, refused.getStatusCode());
		assertEquals("custom.record.delete", refused.getMessage());
		assertEquals("O1", ((JSONObject) run("ih_order", EntityOperation.GET, order, null, 1L)).getString("title"));

		// Two deletes, to trash and then out, remove the line; the order's next delete then
		// removes it, and get answers 4007.
		run("ih_order_line", EntityOperation.DELETE, line, null, 1L);
		run("ih_order_line", EntityOperation.DELETE, line, null, 1L);
		run("ih_order", EntityOperation.DELETE, order, null, 1L);
		SDPAPIException gone = assertThrows(SDPAPIException.class, () -> run("ih_order", EntityOperation.GET, order, null, 1L));
		assertEquals(4007, gone.getStatusCode());
		assertEquals(1, parentModuleSubEntities(), "the sub-form is listed under its parent module");
	}

	private static int parentModuleSubEntities() {
		return com.calvodex.servicedesk.utils.CustomModuleUtil.getModuleDetails("ih_order").getSubEntities().size();
	}

	@Test
	void licenceGateRefusesAndTheSettingStaysOff() throws Exception {
		module("ih_gate", "STANDARD", null, true, false, null);
		APIRequest req = request("ih_gate", EntityOperation.GET, null, null, 1L);
		InstanceHandler handler = (InstanceHandler) Entity.getByName("ih_gate").getHandlerInstance();
		// The licence check alone returns false, and the CUSTOM_MODULE global setting reads the
		// string false.
		assertFalse(handler.isApiAllowedForCurrentLicense(req));
		assertEquals("false", GlobalConfigUtil.getInstance().getGlobalConfigValue("CUSTOM_MODULE", "CUSTOM_MODULE"));
		// handleAPICall refuses the same request with 4002.
		SDPAPIException refused = assertThrows(SDPAPIException.class, () -> handler.handleAPICall(req));
		assertEquals(4002, refused.getStatusCode());
	}

	@Test
	void metainfoKeepsTheLayoutFieldsAndTheIdentifier() throws Exception {
		Long id = module("ih_laid_out", "STANDARD", null, true, false, null);
		DataObject dobj = DataAccessUtil.getInstance().get("EntityDefinition", new Criteria(Column.getColumn("EntityDefinition", "ENTITY_ID"), id, QueryConstants.EQUAL));
		Row row = dobj.getFirstRow("EntityDefinition");
		// The layout names title as a bare string and created_by as an object with a name; both
		// forms count as layout fields.
		row.set("LAYOUT", "{\"sections\": [{\"fields\": [\"title\", {\"name\": \"created_by\"}]}]}");
		dobj.updateRow(row);
		DataAccessUtil.getInstance().update(dobj);
		APIRequest req = request("ih_laid_out", EntityOperation.GET, null, null, 1L);
		req.convenienceOperationName = "metainfo";
		DefaultEntityHandler handler = Entity.getByName("ih_laid_out").getHandlerInstance();
		JSONObject fields = ((JSONObject) handler.handleOperation(req).er.getData()).getJSONObject("fields");
		// id stays in the metainfo even though the layout does not list it.
		assertEquals("[created_by, id, title]", new java.util.TreeSet<>(fields.keySet()).toString());
		req.inputData.setContextParam("form_customizer");
		fields = ((JSONObject) handler.handleOperation(req).er.getData()).getJSONObject("fields");
		// The form_customizer context lifts the layout filter: five fields instead of three.
		assertEquals(5, fields.length(), "the form customizer sees every field");
	}

	@Test
	void associatedPermissionShowsOthersOnlyTheirOwnRecords() throws Exception {
		// With allowed users Associated, the module's creator, user 1, sees every record, while
		// user 2 sees only the record it added.
		module("ih_asset_note", "STANDARD", "Associated", true, false, null);
		add("ih_asset_note", new JSONObject().put("title", "by admin"), 1L);
		add("ih_asset_note", new JSONObject().put("title", "by guest"), 2L);
		assertEquals("by admin,by guest", titles("ih_asset_note", 1L), "the module creator sees every record");
		assertEquals("by guest", titles("ih_asset_note", 2L));
	}

	private static Object op(String entityName, Long id, String operation, JSONObject input) throws Exception {
		APIRequest req = request(entityName, EntityOperation.GET, id, input, 1L);
		req.convenienceOperationName = operation;
		return Entity.getByName(entityName).getHandlerInstance().handleOperation(req).er.getData();
	}

	@Test
	void subFormAddReachesParentHistoryAndModuleHistoryListsOnlyTheModule() throws Exception {
		Long ship = module("ih_ship", "STANDARD", null, true, false, null);
		module("ih_ship_line", "SUB_FORM", null, true, false, ship);
		Long parent = add("ih_ship", new JSONObject().put("title", "S1"), 1L).getLong("id");
		APIRequest req = request("ih_ship_line", EntityOperation.ADD, null, new JSONObject().put("ih_ship_line", new JSONObject().put("title", "L1").put("parent", parent)), 1L);
		// navigationInfo names the parent module; with it the sub-form add is written to the
		// parent's history as ih_ship_line_add and not to the line's own.
		req.navigationInfo = new NavigationInfo(Entity.getByName("ih_ship"), null);
		Long line = ((JSONObject) Entity.getByName("ih_ship_line").getHandlerInstance().handleOperation(req).er.getData()).getLong("id");
		assertEquals("add,ih_ship_line_add", operations(parent), "the sub-form add is recorded on the parent");
		assertEquals("", operations(line), "not on the sub-form record itself");

		add("ih_ship", new JSONObject().put("title", "S2"), 1L);
		module("ih_ship_other", "STANDARD", null, true, false, null);
		add("ih_ship_other", new JSONObject().put("title", "X"), 1L);
		// History without an id covers the whole module: S1's add, its line add, then S2's add,
		// with ih_ship_other's record X left out.
		JSONArray all = (JSONArray) op("ih_ship", null, "history", null);
		String shown = "";
		for (int i = 0; i < all.length(); i++) {
			shown += all.getJSONObject(i).getJSONObject("operation").getString("display_name") + ";";
		}
		assertEquals("Added;IH_SHIP_LINE added;Added;", shown, "module-wide history: every record of this module only");
	}

	@Test
	void recordLinkAndWorkflowRuleConfigMetainfo() throws Exception {
		module("ih_link", "STANDARD", null, true, false, null);
		Long id = add("ih_link", new JSONObject().put("title", "L"), 1L).getLong("id");
		// web_url is built from the plural API name ih_links and the record id, and api_url is
		// ih_links/ plus the id.
		JSONObject links = (JSONObject) op("ih_link", id, "_links", null);
		assertTrue(links.getString("web_url").startsWith("http://localhost:8080/ui/custom_module?module=ih_links&mode=details&entity_id=" + id), links.toString());
		assertEquals("ih_links/" + id, links.getString("api_url"));
		// An id with no record makes _links throw.
		assertThrows(SDPAPIException.class, () -> op("ih_link", 999999L, "_links", null));

		Long enabled = module("ih_rule_on", "STANDARD", null, true, false, null);
		DataObject dobj = DataAccessUtil.getInstance().get("EntityDefinition", new Criteria(Column.getColumn("EntityDefinition", "ENTITY_ID"), enabled, QueryConstants.EQUAL));
		Row row = dobj.getFirstRow("EntityDefinition");
		// CONFIGURATION enables business rules on ih_rule_on only, so among the modules this class
		// makes it alone is listed under extended_modules.
		row.set("CONFIGURATION", "{\"business_rule_enabled\": true}");
		dobj.updateRow(row);
		DataAccessUtil.getInstance().update(dobj);
		// The metainfo is asked on ih_link with workflow_type BUSINESS_RULE; module names the
		// queried module, not the ones listed.
		JSONObject meta = (JSONObject) op("ih_link", null, "metainfo", new JSONObject().put("workflow_type", "BUSINESS_RULE"));
		assertEquals("cm_base", meta.getString("base_entity"));
		assertEquals("[\"ih_rule_on\"]", meta.getJSONArray("extended_modules").toString(), "only modules whose rule config enables the type");
		assertEquals("ih_link", meta.getJSONObject("module").getString("name"), "the module record the instances belong to");
	}

	@Test
	void moduleDefinedThroughItsEntityServesItsCreator() throws Exception {
		// created_by 2 in the input is replaced by the adding user, 1.
		JSONObject defined = add("custom_module", new JSONObject().put("name", "ih_defined").put("allowed_users", "Associated").put("created_by", 2L), 1L);
		assertEquals(1L, defined.getJSONObject("created_by").getLong("id"), "the creator is the user who adds the module");
		// A module defined through custom_module authorizes its creator's ADD even with allowed
		// users Associated, and its records can be added and read at once.
		assertTrue(authorized("ih_defined", EntityOperation.ADD, null, 1L));
		Long id = add("ih_defined", new JSONObject().put("title", "D1"), 1L).getLong("id");
		assertEquals("D1", titles("ih_defined", 1L));
		assertEquals("D1", ((JSONObject) run("ih_defined", EntityOperation.GET, id, null, 1L)).getString("title"));
	}

	@Test
	void subEntityAddUnderItsParentWritesTheParentsHistory() throws Exception {
		Long rack = module("ih_rack", "STANDARD", "All", true, false, null);
		// A SUB_ENTITY under ih_rack, whose allowed users are All.
		module("ih_rack_slot", "SUB_ENTITY", null, true, false, rack);
		Long parent = add("ih_rack", new JSONObject().put("title", "R1"), 1L).getLong("id");
		APIRequest req = request("ih_rack_slot", EntityOperation.ADD, null, new JSONObject().put("ih_rack_slot", new JSONObject().put("title", "Slot 1").put("parent", parent)), 1L);
		req.navigationInfo = new NavigationInfo(Entity.getByName("ih_rack"), null);
		Entity.getByName("ih_rack_slot").getHandlerInstance().handleOperation(req);
		// Entry 1 follows R1's own add; its label uses the sub-entity's upper-cased DISPLAY_NAME.
		JSONObject entry = ((JSONArray) op("ih_rack", parent, "history", null)).getJSONObject(1);
		assertEquals("IH_RACK_SLOT added", entry.getJSONObject("operation").getString("display_name"));
		String diff = "";
		for (int i = 0; i < entry.getJSONArray("diff").length(); i++) {
			JSONObject d = entry.getJSONArray("diff").getJSONObject(i);
			// optString yields an empty string when a diff entry has no current_value, so the loop
			// does not throw.
			diff += d.getJSONObject("field").getString("name") + "=" + d.optString("current_value") + ";";
		}
		assertTrue(diff.contains("title=Slot 1;"), diff);
	}

	private static boolean authorized(String entityName, EntityOperation op, Long id, Long userId) throws Exception {
		APIRequest req = request(entityName, op, id, null, userId);
		DefaultEntityHandler handler = Entity.getByName(entityName).getHandlerInstance();
		// For writes on an existing record the stored record goes into oldBean, so the check can
		// see whose record it is; the own-records-only grant below depends on it.
		if (id != null && op != EntityOperation.GET) {
			req.authInfo.oldBean = handler.findBean(id);
		}
		return handler.isAuthorized(req.authInfo, null, null, req);
	}

	@Test
	void authorizationFollowsModuleStatePermissionAndGrants() throws Exception {
		module("ih_draft", "STANDARD", "All", true, true, null);
		// On a draft module its creator may add, while user 2 may not even get.
		assertTrue(authorized("ih_draft", EntityOperation.ADD, null, 1L));
		assertFalse(authorized("ih_draft", EntityOperation.GET, null, 2L), "a draft module is its creator's only");
		APIRequest system = APIRequest.getInstance(new InputData(new JSONObject(), Entity.getByName("ih_draft"), null), null, true, EntityOperation.DELETE);
		// userId is the system user from ServiceDeskUtil; its DELETE is authorized although the
		// module is a draft.
		system.userId = com.adventnet.servicedesk.utils.ServiceDeskUtil.getInstance().getSystemUser();
		assertTrue(Entity.getByName("ih_draft").getHandlerInstance().isAuthorized(system.authInfo, null, null, system), "internal calls of the system user pass");
		module("ih_off", "STANDARD", "All", false, false, null);
		assertTrue(authorized("ih_off", EntityOperation.GET, null, 1L));
		assertFalse(authorized("ih_off", EntityOperation.ADD, null, 1L), "an inactive module allows only its creator's get");
		module("ih_nopermission", "STANDARD", null, true, false, null);
		// With ALLOWED_USERS null even the creator's get is refused here, though records of such
		// modules are still reached through handleOperation in the tests above.
		assertFalse(authorized("ih_nopermission", EntityOperation.GET, null, 1L), "creator needs a module permission");
		module("ih_config", "CONFIGURATION", "All", true, false, null);
		// Guest signs in for this check; finally puts the administrator back even when the assert
		// fails, since the credential is shared by every later call and test.
		AuthUtil.setUserCredential(new Credential(2L, 2L, "guest"));
		try {
			assertFalse(authorized("ih_config", EntityOperation.ADD, null, 2L), "requesters may only read configuration modules");
		} finally {
			AuthUtil.setUserCredential(new Credential(1L, 1L, "administrator"));
		}

		// Guest gets a role granted update of own records of ih_grant.
		Long grantModule = module("ih_grant", "STANDARD", "All", true, false, null);
		DataObject dobj = DataAccessUtil.getInstance().constructDataObject();
		Row role = new Row("AaaRole");
		// Role 50 must differ from role 51 in subRecordAddNeedsTheParentModulesGrant, as both
		// write into the same database.
		role.set("ROLE_ID", 50L);
		role.set("NAME", "IH Editor");
		dobj.addRow(role);
		Row granted = new Row("AaaAuthorizedRole");
		granted.set("ACCOUNT_ID", 2L);
		granted.set("ROLE_ID", 50L);
		dobj.addRow(granted);
		Row permission = new Row("CustomModulePermission");
		permission.set("ENTITY_ID", grantModule);
		permission.set("ROLE_ID", 50L);
		permission.set("OPERATION", "UPDATE");
		// OWN_RECORDS_ONLY limits the UPDATE grant to records guest created: its own passes, the
		// administrator's fails, and DELETE has no grant at all.
		permission.set("OWN_RECORDS_ONLY", true);
		dobj.addRow(permission);
		DataAccessUtil.getInstance().add(dobj);
		Long own = add("ih_grant", new JSONObject().put("title", "guest's"), 2L).getLong("id");
		Long other = add("ih_grant", new JSONObject().put("title", "admin's"), 1L).getLong("id");
		assertTrue(authorized("ih_grant", EntityOperation.UPDATE, own, 2L));
		assertFalse(authorized("ih_grant", EntityOperation.UPDATE, other, 2L));
		assertFalse(authorized("ih_grant", EntityOperation.DELETE, own, 2L), "no grant for delete");

		// Under a parent navigation a sub-form add is checked as the parent's ADD.
		Long order = module("ih_parent", "STANDARD", "All", true, false, null);
		module("ih_child", "SUB_FORM", null, true, false, order);
		APIRequest child = request("ih_child", EntityOperation.ADD, null, null, 2L);
		// parentInfo on authInfo routes the sub-form's ADD check to the parent module, and
		// parentOpertionToCheck records which operation was checked there.
		child.authInfo.parentInfo = new NavigationInfo(Entity.getByName("ih_parent"), null);
		assertTrue(Entity.getByName("ih_child").getHandlerInstance().isAuthorized(child.authInfo, null, null, child));
		assertEquals(EntityOperation.ADD, child.authInfo.parentOpertionToCheck);
	}

	private static void row(String table, Object... columnValues) throws Exception {
		DataObject dobj = DataAccessUtil.getInstance().constructDataObject();
		Row row = new Row(table);
		// columnValues alternates column name and value; an odd count fails on the missing last
		// value.
		for (int i = 0; i < columnValues.length; i += 2) {
			row.set((String) columnValues[i], columnValues[i + 1]);
		}
		dobj.addRow(row);
		DataAccessUtil.getInstance().add(dobj);
	}

	// What handleAPICall asks past its licence gate for a sub-record add under its parent: the child's handler, then the parent's.
	private static boolean subRecordAddAuthorized(String child, String parent, Long parentId, Long userId) throws Exception {
		APIRequest req = request(child, EntityOperation.ADD, null, new JSONObject().put(child, new JSONObject().put("title", "I1")), userId);
		// One NavigationInfo serves as both request navigation and authorization parent, and
		// entityIDMap holds the parent record's id.
		req.navigationInfo = req.authInfo.parentInfo = new NavigationInfo(Entity.getByName(parent), null);
		req.entityIDMap.put(parent, parentId);
		DefaultEntityHandler handler = Entity.getByName(child).getHandlerInstance();
		// isParentAuthorized is asked only when the child's own check passes, with the parent
		// record loaded by its handler's findBean.
		return handler.isAuthorized(req.authInfo, null, null, req) && handler.isParentAuthorized(req, Entity.getByName(parent).getHandlerInstance().findBean(parentId));
	}

	@Test
	void subRecordAddNeedsTheParentModulesGrant() throws Exception {
		Long box = module("ih_box", "STANDARD", "All", true, false, null);
		module("ih_box_item", "SUB_FORM", null, true, false, box);
		Long parent = add("ih_box", new JSONObject().put("title", "B1"), 1L).getLong("id");
		// Without a grant guest is refused, user 1 passes as ih_box's creator, and role 51 with
		// ADD on ih_box then admits guest.
		assertFalse(subRecordAddAuthorized("ih_box_item", "ih_box", parent, 2L), "guest has no grant on the parent module");
		assertTrue(subRecordAddAuthorized("ih_box_item", "ih_box", parent, 1L), "the module's creator");
		row("AaaRole", "ROLE_ID", 51L, "NAME", "IH Box adder");
		row("AaaAuthorizedRole", "ACCOUNT_ID", 2L, "ROLE_ID", 51L);
		row("CustomModulePermission", "ENTITY_ID", box, "ROLE_ID", 51L, "OPERATION", "ADD", "OWN_RECORDS_ONLY", false);
		assertTrue(subRecordAddAuthorized("ih_box_item", "ih_box", parent, 2L), "a user granted adds on the parent module");
	}

	@Test
	void workflowHistoryDescriptionBecomesDiffEntries() throws Exception {
		module("ih_flow", "STANDARD", null, true, false, null);
		Long id = add("ih_flow", new JSONObject().put("title", "F"), 1L).getLong("id");
		// A JSON DESCRIPTION is split into diff entries: a plain value such as rule gives a field
		// with only current_value, while an object with previous_value and current_value keeps
		// both.
		row("CustomModuleHistory", "INSTANCE_ID", id, "OPERATION", "WORKFLOW_APPLIED_BUSINESS_RULE", "OPERATIONTIME", 1L,
				"DESCRIPTION", "{\"rule\": \"Escalate\", \"title\": {\"previous_value\": \"F\", \"current_value\": \"F!\"}}");
		// A non-JSON DESCRIPTION such as Sent stays a description, with an empty diff.
		row("CustomModuleHistory", "INSTANCE_ID", id, "OPERATION", "WORKFLOW_WEBHOOK", "OPERATIONTIME", 2L, "DESCRIPTION", "Sent");
		JSONArray entries = (JSONArray) op("ih_flow", id, "history", null);
		JSONObject rule = entries.getJSONObject(1);
		// Entry 0 is the record's add, and WORKFLOW_APPLIED_BUSINESS_RULE shows as Business rule
		// applied.
		assertEquals("Business rule applied", rule.getJSONObject("operation").getString("display_name"));
		assertFalse(rule.has("description"), "a JSON description is shown as diff entries only");
		JSONArray diff = rule.getJSONArray("diff");
		assertEquals("rule=Escalate", diff.getJSONObject(0).getJSONObject("field").getString("name") + "=" + diff.getJSONObject(0).getString("current_value"));
		assertFalse(diff.getJSONObject(0).has("previous_value"));
		assertEquals("title:F>F!", diff.getJSONObject(1).getJSONObject("field").getString("name") + ":" + diff.getJSONObject(1).getString("previous_value") + ">" + diff.getJSONObject(1).getString("current_value"));
		assertEquals("Sent", entries.getJSONObject(2).getString("description"));
		assertEquals(0, entries.getJSONObject(2).getJSONArray("diff").length());
	}

	@Test
	void fieldUpdateMetainfoOffersUpdateConfigForMultiSelectUdfsOnly() throws Exception {
		module("ih_tagged", "STANDARD", null, true, false, null);
		// Two UDF rows on ih_tagged: tags is MultiSelect and code is Single Line.
		row("UDF_Fields", "ENTITY", "ih_tagged", "NAME", "tags", "TABLENAME", "CMUDF", "COLUMNNAME", "C1", "DISPLAYTYPE", "MultiSelect");
		row("UDF_Fields", "ENTITY", "ih_tagged", "NAME", "code", "TABLENAME", "CMUDF", "COLUMNNAME", "C2", "DISPLAYTYPE", "Single Line");
		APIRequest req = request("ih_tagged", EntityOperation.GET, null, null, 1L);
		req.convenienceOperationName = "metainfo";
		// The field-update context adds update_config to multi-select fields only, with default
		// replace and Append as the second update type.
		req.inputData.setContextParam("custom_module_business_rule.field_update");
		DefaultEntityHandler handler = Entity.getByName("ih_tagged").getHandlerInstance();
		JSONObject udfs = ((JSONObject) handler.handleOperation(req).er.getData()).getJSONObject("fields").getJSONObject("udf_fields").getJSONObject("fields");
		JSONObject config = udfs.getJSONObject("tags").getJSONObject("update_config");
		assertEquals("replace", config.getString("default_value"));
		assertEquals("Append", config.getJSONArray("update_types").getJSONObject(1).getString("display_name"));
		assertFalse(udfs.getJSONObject("code").has("update_config"), "single-value fields are simply set");
		// Clearing the context on the same request shows update_config depends on it.
		req.inputData.setContextParam(null);
		udfs = ((JSONObject) handler.handleOperation(req).er.getData()).getJSONObject("fields").getJSONObject("udf_fields").getJSONObject("fields");
		assertFalse(udfs.getJSONObject("tags").has("update_config"), "only the field-update context");
	}

	@Test
	void uploadWithoutParametersNeedsAnAttachmentField() throws Exception {
		Long upload = module("ih_upload", "STANDARD", "All", true, false, null);
		module("ih_upload_line", "SUB_FORM", null, true, false, upload);
		APIRequest req = request("ih_upload", EntityOperation.ADD, null, null, 1L);
		// Operation name upload marks an upload ADD; with no attachment UDF on ih_upload it is
		// refused.
		req.authInfo.operationName = "upload";
		DefaultEntityHandler handler = Entity.getByName("ih_upload").getHandlerInstance();
		assertFalse(handler.isAuthorized(req.authInfo, null, null, req));
		// REF_ENTITY attachment on the new UDF is what lets the same upload pass.
		row("UDF_Fields", "ENTITY", "ih_upload", "NAME", "files", "TABLENAME", "CMUDF", "COLUMNNAME", "C1", "DISPLAYTYPE", "Attachment", "REF_ENTITY", "attachment");
		assertTrue(handler.isAuthorized(req.authInfo, null, null, req), "a UDF referring to attachments takes the upload");
	}
}
