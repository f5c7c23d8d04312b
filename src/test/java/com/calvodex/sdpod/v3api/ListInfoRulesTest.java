/*
 * Seeds five sites, then runs site, department and approval listings through the same list call
 * the API uses and checks how list_info shapes the rows. add creates records through the entity's
 * handler. list runs SDPAPIUtil.invokeListAPICall and returns the response JSON, and names
 * flattens the rows into one string so a whole page can be asserted at once. Every test shares the
 * database and the administrator credential set once in setUp, so all records carry an "LI" prefix
 * and the searches filter on it.
 */
package com.calvodex.sdpod.v3api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.servicedesk.server.ServiceDeskServer;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

// list_info rules (search_criteria, path through a reference, sort, paging, inactive filter) through the real list flow.
class ListInfoRulesTest {

	@BeforeAll
	static void setUp() throws Exception {
		// DB_CLOSE_DELAY=-1 keeps the in-memory H2 database alive after its last connection
		// closes, so rows from setUp survive into every test; its own name keeps it apart from
		// other classes' databases.
		ServiceDeskServer.initDatabase("jdbc:h2:mem:listinforules;DB_CLOSE_DELAY=-1");
		AuthUtil.setUserCredential(new Credential(1L, 1L, "administrator"));
		for (String name : new String[] { "LI Alpha", "LI Beta", "LI Gamma", "LI Delta", "LI Epsilon" }) {
			add("site", new JSONObject().put("name", name));
		}
	}

	private static JSONObject add(String entityName, JSONObject values) throws Exception {
		Entity entity = Entity.getByName(entityName);
		// The values are wrapped under the entity name, the shape the handler reads for an add;
		// the created record comes back as the result's data.
		APIRequest request = APIRequest.getInstance(new InputData(new JSONObject().put(entityName, values), entity, null), null, true, EntityOperation.ADD);
		return (JSONObject) entity.getHandlerInstance().handleAPICall(request).er.getData();
	}

	private static JSONObject list(String entityName, JSONObject listInfo) throws Exception {
		// The listInfo object passed in is also updated in place: the paging test reads
		// has_more_rows from it after the call.
		return SDPAPIUtil.invokeListAPICall(entityName, listInfo, null, null, true, false).er.getResultJSON(EntityOperation.GET);
	}

	private static String names(JSONArray rows) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < rows.length(); i++) {
			// Names are joined by a bare comma with no space; an empty array gives an empty
			// string.
			sb.append(i == 0 ? "" : ",").append(rows.getJSONObject(i).getString("name"));
		}
		return sb.toString();
	}

	@Test
	void pagesSortedSearchWithHasMoreRowsOnEachPage() throws Exception {
		JSONObject search = new JSONObject().put("field", "name").put("condition", "starts with").put("value", "LI ");
		// Worked example: the LI names sorted descending start Gamma, Epsilon, Delta, Beta, Alpha,
		// so start_index 1 with row_count 3 takes the first three and leaves rows behind, making
		// has_more_rows true.
		JSONObject first = new JSONObject().put("search_criteria", search).put("sort_field", "name").put("sort_order", "desc")
				.put("row_count", 3).put("start_index", 1);
		JSONObject page1 = list("site", first);
		assertEquals("LI Gamma,LI Epsilon,LI Delta", names(page1.getJSONArray("sites")));
		assertTrue(page1.getJSONObject("list_info").getBoolean("has_more_rows"));
		assertTrue(first.getBoolean("has_more_rows"), "written back into the request's list_info");
		// The copy starts page 2 from page 1's request, which already holds has_more_rows true;
		// the last assert shows the call overwrites it with false once rows 4 and 5 end the list.
		JSONObject second = new JSONObject(first.toString()).put("start_index", 4);
		JSONObject page2 = list("site", second);
		assertEquals("LI Beta,LI Alpha", names(page2.getJSONArray("sites")));
		assertFalse(page2.getJSONObject("list_info").getBoolean("has_more_rows"));
		assertFalse(second.getBoolean("has_more_rows"));
	}

	@Test
	void conditionsIsAndIsNotInAnArray() throws Exception {
		// The lower-case "li alpha" still matches LI Alpha, so "is" ignores case here; the "is
		// not" entry joined by AND then drops LI Beta from the three values.
		JSONArray criteria = new JSONArray()
				.put(new JSONObject().put("field", "name").put("condition", "is").put("values", new JSONArray().put("li alpha").put("LI Beta").put("LI Gamma")))
				.put(new JSONObject().put("field", "name").put("condition", "is not").put("value", "LI Beta").put("logical_operator", "AND"));
		// With sort_field and no sort_order the names come back ascending.
		JSONObject page = list("site", new JSONObject().put("search_criteria", criteria).put("sort_field", "name").put("row_count", 10));
		assertEquals("LI Alpha,LI Gamma", names(page.getJSONArray("sites")));
		assertFalse(page.getJSONObject("list_info").getBoolean("has_more_rows"));
	}

	@Test
	void searchThroughReferenceAndInactiveDepartments() throws Exception {
		JSONObject site = add("site", new JSONObject().put("name", "LI Branch"));
		add("department", new JSONObject().put("name", "LI Sales").put("site", new JSONObject().put("id", site.get("id"))));
		add("department", new JSONObject().put("name", "LI Old Sales").put("site", new JSONObject().put("id", site.get("id"))).put("is_deleted", true));
		add("department", new JSONObject().put("name", "LI Support"));
		// site.name is searched through the department's site reference; LI Support has no site
		// and LI Old Sales is deleted, so by default only LI Sales matches.
		JSONObject bySite = new JSONObject().put("search_criteria", new JSONObject().put("field", "site.name").put("condition", "=").put("value", "LI Branch"));
		JSONObject page = list("department", bySite);
		assertEquals("LI Sales", names(page.getJSONArray("departments")));
		assertEquals("LI Branch", page.getJSONArray("departments").getJSONObject(0).getJSONObject("site").getString("name"));
		// include_inactive brings the deleted department back into the same search.
		JSONObject withInactive = new JSONObject(bySite.toString()).put("include_inactive", true).put("sort_field", "name");
		assertEquals("LI Old Sales,LI Sales", names(list("department", withInactive).getJSONArray("departments")));
		// Searching is_deleted directly finds the deleted department without include_inactive; the
		// second entry has no logical_operator and still narrows the result together with the
		// first.
		JSONObject deletedOnly = new JSONObject().put("search_criteria", new JSONArray()
				.put(new JSONObject().put("field", "is_deleted").put("condition", "is").put("value", "true"))
				.put(new JSONObject().put("field", "name").put("condition", "starts with").put("value", "LI")));
		assertEquals("LI Old Sales", names(list("department", deletedOnly).getJSONArray("departments")));
	}

	@Test
	void approvalsUnderARequestPathAreThatRequestsOnly() throws Exception {
		Long mine = add("request", new JSONObject().put("subject", "LI Laptop")).getLong("id");
		Long other = add("request", new JSONObject().put("subject", "LI Phone")).getLong("id");
		for (Long req : new Long[] { mine, other }) {
			// Each request gets its own approval level and each approval hangs off that level, so
			// reaching a request's approvals crosses two references.
			Object level = add("approval_level", new JSONObject().put("level", 1).put("request", new JSONObject().put("id", req))).get("id");
			add("approval", new JSONObject().put("approval_level", new JSONObject().put("id", level)).put("comments", "LI for " + req));
		}
		Entity approval = Entity.getByName("approval");
		// NavigationInfo on request, with the parent id put into entityIDMap, lists the approvals
		// under that one request.
		APIRequest request = APIRequest.getInstance(new InputData(new JSONObject(), approval, null), new NavigationInfo(Entity.getByName("request"), null), true, EntityOperation.GET);
		request.entityIDMap.put("request", mine);
		JSONArray rows = (JSONArray) approval.getHandlerInstance().handleAPICall(request).er.getData();
		assertEquals(1, rows.length());
		assertEquals("LI for " + mine, rows.getJSONObject(0).getString("comments"));
		// A request id with no record makes the same call fail with status 4007 rather than return
		// an empty list.
		request.entityIDMap.put("request", 999999L);
		assertEquals(4007, assertThrows(SDPAPIException.class, () -> approval.getHandlerInstance().handleAPICall(request)).getStatusCode());
	}
}
