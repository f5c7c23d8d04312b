/*
 * Exercises approval, approval level and approval history output end to end against an in-memory
 * database, calling the entity handlers with the same add, get and list requests the API uses. One
 * fixture is built once in setUp: a request with two levels, a change with one level, four
 * approvals and their clarification comments. Every test reads those shared ids. The helpers build
 * an APIRequest, hand it to the entity's handler and unwrap the response data, so each test only
 * shapes input and checks JSON.
 */
package com.calvodex.sdpod.v3api.transformer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.server.ServiceDeskServer;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.servicedesk.approval.util.MultiLevelApprovalUtil;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

// Approval output through the real get/list flows: all-approvals view with clarification marks, levels, approver keys, history stages.
class ApprovalTransformerTest {

	/**
	 * Ids of the shared fixture, set once in setUp and read by every test; a2 is the only approval
	 * whose approver is not user 1.
	 */
	static long req, chg, level1, level2, changeLevel, a1, a2, a3, a4;

	@BeforeAll
	static void setUp() throws Exception {
		// DB_CLOSE_DELAY=-1 keeps the named in-memory H2 database alive between connections, so
		// rows added here are still there for each test.
		ServiceDeskServer.initDatabase("jdbc:h2:mem:approvaltransformer;DB_CLOSE_DELAY=-1");
		// The signed-in user id 1 is the approver of a1, a3 and a4, which decides what the
		// all-approvals view and key visibility return.
		AuthUtil.setUserCredential(new Credential(1L, 1L, "administrator"));
		req = add("request", new JSONObject().put("subject", "New laptop"));
		chg = add("change", new JSONObject().put("title", "Mail upgrade"));
		// Level1 carries status 2 and level2 status 1; the levels test expects level2 to be
		// current and its value 50 to come back as a percent.
		level1 = add("approval_level", level(1, 100, 2).put("request", ref(req)));
		level2 = add("approval_level", level(2, 50, 1).put("request", ref(req)));
		changeLevel = add("approval_level", level(1, 100, 1).put("change", ref(chg)));
		// a1 is the only approval with status 5, and the pending_clarification filter returns it
		// alone.
		a1 = add("approval", approval(level2, 1, 5, "k1"));
		a2 = add("approval", approval(level2, 2, 1, "k2"));
		a3 = add("approval", approval(changeLevel, 1, 1, "k3"));
		a4 = add("approval", approval(level1, 1, 2, "k4"));
		// a1: one clarification with a reply (the reply is no clarification of its own); a4: one clarification
		DataObject dobj = DataAccessUtil.getInstance().constructDataObject();
		Row question = new Row("Comments");
		Row reply = new Row("Comments");
		// The reply points to the question through PARENTID, so although both are linked to a1 as
		// clarifications, the pending count sees 2 linked rows minus 1 reply, giving 1.
		reply.set("PARENTID", question.get("COMMENTID"));
		Row other = new Row("Comments");
		dobj.addRow(question);
		dobj.addRow(reply);
		dobj.addRow(other);
		dobj.addRow(clarification(a1, question));
		dobj.addRow(clarification(a1, reply));
		dobj.addRow(clarification(a4, other));
		DataAccessUtil.getInstance().add(dobj);
	}

	static JSONObject ref(long id) {
		return new JSONObject().put("id", id);
	}

	static JSONObject level(int no, int value, long status) {
		return new JSONObject().put("level", no).put("value", value).put("status", ref(status));
	}

	static JSONObject approval(long level, long approver, long status, String key) {
		return new JSONObject().put("approval_level", ref(level)).put("approver", ref(approver)).put("status", ref(status)).put("key", key);
	}

	static Row clarification(long approvalId, Row comment) {
		Row row = new Row("ApprovalClarification");
		row.set("APPROVALID", approvalId);
		row.set("COMMENTID", comment.get("COMMENTID"));
		return row;
	}

	static APIRequest request(String entityName, JSONObject input, Long id, EntityOperation op, NavigationInfo nav) {
		return APIRequest.getInstance(new InputData(input, Entity.getByName(entityName), id), nav, true, op);
	}

	/**
	 * Posts the values wrapped under the entity name and returns the id from the created record's
	 * data; setUp gets every fixture id this way.
	 */
	static long add(String entityName, JSONObject values) throws Exception {
		APIRequest r = request(entityName, new JSONObject().put(entityName, values), null, EntityOperation.ADD, null);
		return ((JSONObject) Entity.getByName(entityName).getHandlerInstance().handleAPICall(r).er.getData()).getLong("id");
	}

	static JSONObject get(String entityName, long id) throws Exception {
		APIRequest r = request(entityName, new JSONObject(), id, EntityOperation.GET, null);
		return (JSONObject) Entity.getByName(entityName).getHandlerInstance().handleAPICall(r).er.getData();
	}

	static JSONArray list(APIRequest r) throws Exception {
		return (JSONArray) r.entity.getHandlerInstance().handleAPICall(r).er.getData();
	}

	/**
	 * List requests are GET calls with no id and the listing options under list_info.
	 */
	static APIRequest listRequest(String entityName, JSONObject listInfo, NavigationInfo nav) {
		return request(entityName, new JSONObject().put("list_info", listInfo), null, EntityOperation.GET, nav);
	}

	@Test
	void allApprovalsListMarksClarificationsAndShapesLevels() throws Exception {
		APIRequest r = listRequest("approval", new JSONObject().put("filter_by", new JSONObject().put("name", "all")), null);
		JSONArray rows = list(r);
		// Four approvals exist, but a2 belongs to approver 2, so 3 remain.
		assertEquals(3, rows.length(), "only the signed-in approver's approvals: " + rows);
		JSONObject first = rows.getJSONObject(0), change = rows.getJSONObject(1), approved = rows.getJSONObject(2);
		assertEquals(List.of(a1, a3, a4), List.of(first.getLong("id"), change.getLong("id"), approved.getLong("id")));
		// The first row (right after the column-name entry 0) has its count too; the reply is not counted.
		assertEquals("request", first.getString("associated_entity"));
		assertTrue(first.getBoolean("clarifications_raised"));
		assertEquals(1, first.getInt("pending_clarification_count"));
		assertEquals("k1", first.getString("key"));
		JSONObject lvl = first.getJSONObject("approval_level");
		assertEquals(req, lvl.getJSONObject("request").getLong("id"));
		assertFalse(lvl.has("change"));
		assertTrue(approved.getBoolean("clarifications_raised"));
		// a4 has a clarification but status 2, so it is marked without a count.
		assertFalse(approved.has("pending_clarification_count"), "only a pending-clarification approval gets the count");
		assertEquals("change", change.getString("associated_entity"));
		assertFalse(change.has("clarifications_raised"), "clarifications are marked on request approvals only");
		assertFalse(change.getJSONObject("approval_level").has("request"));
		// The request key lists req twice because a1 and a4 each sit on a level of req; the change
		// key has chg once, from a3.
		assertEquals(Map.of("request", List.of(req, req), "change", List.of(chg)), r.getTransientValue("Module_Id_Map"));
	}

	@Test
	void filterByStatusAndUnknownFilter() throws Exception {
		JSONArray rows = list(listRequest("approval", new JSONObject().put("filter_by", "pending_clarification"), null));
		assertEquals(1, rows.length());
		assertEquals(a1, rows.getJSONObject(0).getLong("id"));
		assertEquals(1, rows.getJSONObject(0).getInt("pending_clarification_count"));
		// An unknown filter name fails with status code 4001 rather than returning an empty list.
		SDPAPIException e = assertThrows(SDPAPIException.class, () -> list(listRequest("approval", new JSONObject().put("filter_by", "nonsense"), null)));
		assertEquals(4001, e.getStatusCode());
	}

	@Test
	void approvalKeyShownToItsApproverOnly() throws Exception {
		assertEquals("k1", get("approval", a1).getString("key"));
		JSONObject others = get("approval", a2);
		assertFalse(others.has("key"));
		assertEquals(2L, others.getJSONObject("approver").getLong("id"));
		assertEquals("Pending Approval", others.getJSONObject("status").getString("name"));
		// Under a level (parent navigation) it is no all-approvals view: every approver's row, keys hidden but one's own.
		JSONObject search = new JSONObject().put("field", "approval_level").put("condition", "is").put("value", level2);
		// Navigation under approval_level with no id turns off the all-approvals view, so a2 of
		// approver 2 is listed too.
		JSONArray rows = list(listRequest("approval", new JSONObject().put("search_criteria", search), new NavigationInfo(Entity.getByName("approval_level"), null)));
		assertEquals(2, rows.length());
		assertEquals("k1", rows.getJSONObject(0).getString("key"));
		// Row 1 is a2, whose approver is user 2, so its key is withheld.
		assertFalse(rows.getJSONObject(1).has("key"));
		assertFalse(rows.getJSONObject(0).has("associated_entity"));
	}

	@Test
	void approvalHistoryWrittenOnlyByAdministrators() throws Exception {
		JSONObject input = new JSONObject().put("approval_history", new JSONObject().put("approval_level", ref(level1)).put("operation", "Approved"));
		APIRequest r = APIRequest.getInstance(new InputData(input, Entity.getByName("approval_history"), null), new NavigationInfo(Entity.getByName("request"), null), false, EntityOperation.ADD);
		r.entityIDMap.put("request", req);
		// User 2 is not the signed-in administrator, so the handler rejects the history write with
		// 4002.
		r.userId = 2L;
		assertEquals(4002, assertThrows(SDPAPIException.class, () -> r.entity.getHandlerInstance().handleAPICall(r)).getStatusCode());
	}

	@Test
	void requestCostOfALevelOnlyInTheAllApprovalsList() throws Exception {
		assertFalse(get("approval", a1).getJSONObject("approval_level").getJSONObject("request").has("total_cost"));
		APIRequest r = listRequest("approval", new JSONObject(), new NavigationInfo(Entity.getByName("request"), null));
		r.entityIDMap.put("request", req);
		// Neither a single get nor a list under the request navigation puts total_cost on the
		// level's request.
		assertFalse(list(r).getJSONObject(0).getJSONObject("approval_level").getJSONObject("request").has("total_cost"));
	}

	@Test
	void levelsShowCurrentLevelAndPercentValue() throws Exception {
		JSONObject search = new JSONObject().put("field", "request").put("condition", "is").put("value", req);
		JSONArray rows = list(listRequest("approval_level", new JSONObject().put("search_criteria", search), null));
		assertEquals(2, rows.length());
		// Rows come back level 1 first; level 1 is not current, so level 2 is.
		assertFalse(rows.getJSONObject(0).getBoolean("is_current"), "level 1 is approved");
		JSONObject current = rows.getJSONObject(1);
		assertTrue(current.getBoolean("is_current"));
		// The value comes back as the string "50" next to type percent, not as the stored int.
		assertEquals("50", current.get("value"));
		assertEquals("percent", current.getString("type"));
		assertEquals(new JSONObject().put("id", req).toString(), current.getJSONObject("request").toString());
		assertTrue(get("approval_level", changeLevel).getBoolean("is_current"));
		// Without "value" in fields_required the value is neither read nor added.
		JSONObject only = new JSONObject().put("search_criteria", search).put("fields_required", new JSONArray().put("level").put("request"));
		// Index 1 is level2, so is_current is still computed even though only level and request
		// were asked for.
		JSONObject row = list(listRequest("approval_level", only, null)).getJSONObject(1);
		assertFalse(row.has("value") || row.has("type"));
		assertTrue(row.getBoolean("is_current"));
	}

	@Test
	void fieldsTheTransformerReadsAreFetchedWhateverFieldsRequiredAsks() throws Exception {
		// Only comments is asked for, yet associated_entity and clarifications_raised still
		// appear, so the fields they depend on are fetched regardless.
		JSONObject li = new JSONObject().put("filter_by", "all").put("fields_required", new JSONArray().put("comments"));
		JSONArray rows = list(listRequest("approval", li, null));
		assertEquals("request", rows.getJSONObject(0).getString("associated_entity"));
		assertTrue(rows.getJSONObject(0).getBoolean("clarifications_raised"));
		JSONObject search = new JSONObject().put("field", "request").put("condition", "is").put("value", req);
		JSONObject levels = new JSONObject().put("search_criteria", search).put("fields_required", new JSONArray().put("level"));
		assertTrue(list(listRequest("approval_level", levels, null)).getJSONObject(1).getBoolean("is_current"));
	}

	@Test
	void historyUnderItsModuleShowsTheStageOfChangeLevels() throws Exception {
		// A separate change keeps these levels and history rows away from req and chg, whose
		// counts the other tests check in whatever order they run.
		long change = add("change", new JSONObject().put("title", "Staged"));
		long first = add("approval_level", level(1, 100, 2).put("change", ref(change)).put("stage", 1));
		long second = add("approval_level", level(1, 100, 1).put("change", ref(change)).put("stage", 2));
		DataObject dobj = DataAccessUtil.getInstance().constructDataObject();
		// One history row per level: two on the staged change and one on the request's level2.
		for (long lvl : new long[] { first, second, level2 }) {
			Row row = new Row("ApprovalHistory");
			row.set("APPROVAL_LEVELID", lvl);
			row.set("OPERATION", "Approved");
			dobj.addRow(row);
		}
		DataAccessUtil.getInstance().add(dobj);
		JSONObject search = new JSONObject().put("field", "approval_level.change").put("condition", "is").put("value", change);
		JSONObject li = new JSONObject().put("search_criteria", search).put("fields_required", new JSONArray().put("operation"));
		JSONArray rows = list(listRequest("approval_history", li, new NavigationInfo(Entity.getByName("change"), null)));
		assertEquals(2, rows.length());
		assertEquals(1, rows.getJSONObject(0).getJSONObject("stage").getLong("id"));
		assertEquals(2, rows.getJSONObject(1).getJSONObject("stage").getLong("id"));
		// li holds this same search object, so changing it here retargets the next list to the
		// request's history.
		search.put("field", "approval_level.request").put("value", req);
		rows = list(listRequest("approval_history", li, new NavigationInfo(Entity.getByName("request"), null)));
		assertEquals(level2, rows.getJSONObject(0).getJSONObject("approval_level").getLong("id"));
		assertFalse(rows.getJSONObject(0).has("stage"), "request levels have no stage");
	}

	@Test
	void currentLevelAndModuleRules() throws Exception {
		MultiLevelApprovalUtil util = MultiLevelApprovalUtil.getInstance();
		assertEquals(level2, util.getCurrentLevelId(req, "request", null));
		// Stage 7 matches none of req's levels, so the result is null rather than an error.
		assertNull(util.getCurrentLevelId(req, "request", 7L), "no level of that stage");
		assertNull(util.getCurrentLevelId(null, "purchase_request", null), "a level of no module has no current level");
		// release is refused as a module and throws, while a null id with purchase_request only
		// gives null.
		assertThrows(IllegalArgumentException.class, () -> util.getCurrentLevelId(1L, "release", null));
		APIRequest r = request("approval", new JSONObject(), null, EntityOperation.GET, new NavigationInfo(Entity.getByName("change"), null));
		APIContext.setAPIRequest(r);
		try {
			assertEquals("change", util.getModule());
			r.firstTokenInPath = "requests";
			// A requests path token wins over the change navigation still set on r.
			assertEquals("request", util.getModule());
			r.firstTokenInPath = "approvals";
			r.navigationInfo = null;
			// With an approvals path token and no navigation there is nothing to tell the module
			// from, so getModule throws.
			assertThrows(IllegalStateException.class, util::getModule);
		} finally {
			// Clearing the context in finally keeps this request from leaking into tests that run
			// later.
			APIContext.setAPIRequest(null);
		}
	}
}
