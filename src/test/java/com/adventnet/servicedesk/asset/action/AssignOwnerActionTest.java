/*
 * JUnit tests that drive AssignOwnerAction.execute end to end against an in-memory H2 database,
 * then read the tables back to check what was written. Every call goes through run, which sets the
 * current credential and passes a proxy request backed by plain maps, so the test can read the
 * attributes the action sets. form builds the submitted form by reflection, add and asset insert
 * seed rows, and row and openRow read results. All tests share one database opened once in setUp,
 * so each test creates its own assets under distinct names instead of relying on a clean state.
 */
package com.adventnet.servicedesk.asset.action;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.servicedesk.asset.form.AssignOwnerForm;
import com.adventnet.servicedesk.server.ServiceDeskServer;
import com.adventnet.servicedesk.utils.DataAccessUtil;

// AssignOwnerAction through execute: show the form, assign, associate, site change, state change, and the refusals.
class AssignOwnerActionTest {

	/**
	 * Login id 1 and user id 1, in the argument order the technician credential below also
	 * follows.
	 */
	static final Credential ADMIN = new Credential(1L, 1L, "administrator");
	/**
	 * State ids as the seeded data numbers them; GUEST is the guest's user id. Asserts box these
	 * to Long, so the columns must come back as Long to compare equal.
	 */
	static final long IN_STORE = 1, IN_USE = 2, IN_REPAIR = 3, DISPOSED = 5, GUEST = 2;
	/**
	 * Shared by all tests; it carries only the four forwards the action looks up by name.
	 */
	static ActionMapping mapping;

	@BeforeAll
	static void setUp() throws Exception {
		// DB_CLOSE_DELAY=-1 keeps the in-memory database alive between connections, so rows added
		// by one test stay visible to later ones.
		ServiceDeskServer.initDatabase("jdbc:h2:mem:assignowner;DB_CLOSE_DELAY=-1");
		mapping = new ActionMapping();
		// The names are what the tests assert; the paths matter only where a test reads getPath.
		mapping.addForwardConfig(new ActionForward("AuthError", "/jsp/AuthError.jsp", false));
		mapping.addForwardConfig(new ActionForward("showAssignForm", "/jsp/AssignOwner.jsp", false));
		mapping.addForwardConfig(new ActionForward("showAssignFormForComponent", "/jsp/AssignOwner.jsp", false));
		mapping.addForwardConfig(new ActionForward("resourceDetails", "/jsp/ResourceDetails.jsp", false));
	}

	// A request backed by maps: parameters, attributes, English locale, no session.
	static HttpServletRequest request(Map<String, String> params, Map<String, Object> attrs) {
		// Methods outside the switch return null, so getSession gives null and header or cookie
		// lookups see nothing; a method with a primitive return type would throw
		// NullPointerException instead.
		return (HttpServletRequest) Proxy.newProxyInstance(AssignOwnerActionTest.class.getClassLoader(), new Class<?>[] { HttpServletRequest.class },
				(proxy, m, a) -> switch (m.getName()) {
				case "getParameter" -> params.get(a[0]);
				case "getAttribute" -> attrs.get(a[0]);
				case "setAttribute" -> attrs.put((String) a[0], a[1]);
				case "getLocale" -> Locale.ENGLISH;
				default -> null;
				});
	}

	// Runs the action as administrator; form holds the submitted properties ("name", value, ...).
	static ActionForward run(Credential who, Map<String, Object> attrs, Map<String, String> params, AssignOwnerForm form) throws Exception {
		// The given credential, not always ADMIN, is set before execute so the action's permission
		// checks see that user.
		AuthUtil.setUserCredential(who);
		// A fresh action for each call; the response is null, so execute must not touch it.
		return new AssignOwnerAction().execute(mapping, form, request(params, attrs), null);
	}

	static AssignOwnerForm form(long resourceId, String... props) throws Exception {
		AssignOwnerForm f = new AssignOwnerForm();
		// The resource id goes into the workstation id property; tests that pass no resourceId
		// parameter rely on the action reading the asset from it.
		f.setWorkstationId(String.valueOf(resourceId));
		for (int i = 0; i < props.length; i += 2) {
			// Each name becomes a setter by upper-casing its first letter, e.g. "leaseStart" calls
			// setLeaseStart(String). An odd-length list throws ArrayIndexOutOfBoundsException, and
			// a name with no String setter throws NoSuchMethodException.
			AssignOwnerForm.class.getMethod("set" + Character.toUpperCase(props[i].charAt(0)) + props[i].substring(1), String.class).invoke(f, props[i + 1]);
		}
		return f;
	}

	static Row add(String table, Object... colVals) throws Exception {
		// Arguments alternate column and value; generated keys are read back from the returned row
		// after the add.
		Row row = new Row(table);
		for (int i = 0; i < colVals.length; i += 2) {
			row.set((String) colVals[i], colVals[i + 1]);
		}
		DataObject dObj = new WritableDataObject();
		dObj.addRow(row);
		// One data object per row, so rows are written one at a time in call order and each can
		// refer to keys made earlier.
		DataAccessUtil.getInstance().add(dObj);
		return row;
	}

	// An asset at site 1 in the given state, with its open state history and its CI; owned by ownerUser when given.
	static long asset(String name, long state, Long ownerUser) throws Exception {
		long id = (Long) add("Resources", "RESOURCENAME", name, "COMPONENTID", 1L, "RESOURCESTATEID", state).get("RESOURCEID");
		add("ResourceLocation", "RESOURCEID", id, "SITEID", 1L);
		// The seeded state also gets an open history row from time 0, which the action closes and
		// records as the previous state.
		add("ResourceStateHistory", "RESOURCEID", id, "RESOURCESTATEID", state, "STARTTIME", 0L);
		// The CI sits at site 1 as well; CIHistory stays empty as long as the site does not
		// change.
		add("CI", "DESCRIPTION", name, "SITEID", 1L, "RESOURCEID", id);
		if (ownerUser != null) {
			add("ResourceOwner", "RESOURCEID", id, "USERID", ownerUser);
		}
		return id;
	}

	static Row row(String table, String column, Object value) throws Exception {
		DataObject dObj = DataAccessUtil.getInstance().get(table, new Criteria(Column.getColumn(table, column), value, QueryConstants.EQUAL));
		// Returns null when nothing matches, so tests can assert that a row is gone.
		return dObj.containsTable(table) ? dObj.getFirstRow(table) : null;
	}

	static Row openRow(String table, long resourceId) throws Exception {
		// An open row is one whose ENDTIME is null; exactly one is demanded, so a history left
		// unclosed, or never opened, fails here.
		DataObject dObj = DataAccessUtil.getInstance().get(table, new Criteria(Column.getColumn(table, "RESOURCEID"), resourceId, QueryConstants.EQUAL)
				.and(new Criteria(Column.getColumn(table, "ENDTIME"), null, QueryConstants.EQUAL)));
		assertEquals(1, dObj.size(table), table + " open rows");
		return dObj.getFirstRow(table);
	}

	@Test
	void showsTheFormWithTheCurrentStateSiteAndOwner() throws Exception {
		Map<String, Object> attrs = new HashMap<>();
		AssignOwnerForm f = new AssignOwnerForm();
		// An empty form plus a resourceId parameter selects resource 1; the action fills the form
		// in place, so its getters are read afterwards.
		assertEquals("showAssignForm", run(ADMIN, attrs, Map.of("resourceId", "1"), f).getName());
		assertEquals("Laptop-001", attrs.get("ResourceName"));
		assertEquals("Head Office", attrs.get("selectedSiteName"));
		assertEquals(5, ((List<?>) attrs.get("ResourceStates")).size());
		assertEquals("1", f.getResourceState());
		assertEquals("1", f.getUserSite());
		assertEquals("Assign", f.getAssignedType());
		// Resource 1 has no owner, so no ownership type is set.
		assertNull(attrs.get("OwnershipType"));

		// Second case: an asset owned by GUEST with a lease, selected through the form's id
		// instead of a parameter.
		long owned = asset("Owned-1", IN_USE, GUEST);
		add("ResourceLease", "RESOURCEID", owned, "STARTTIME", 1000L, "ENDTIME", 2000L);
		attrs.clear();
		f = form(owned);
		run(ADMIN, attrs, Map.of(), f);
		assertEquals("Assign", attrs.get("OwnershipType"));
		assertEquals(String.valueOf(GUEST), f.getUser());
		// Lease times come back as the text of the stored milliseconds.
		assertEquals("1000", f.getLeaseStart());
		assertTrue(((org.json.JSONObject) attrs.get("selectedDataForSelect2")).getString("selectedUserData").contains("guest"));
	}

	@Test
	void assignsAUserWithALeaseAndWritesTheHistory() throws Exception {
		long id = asset("Assign-1", IN_STORE, null);
		Map<String, Object> attrs = new HashMap<>();
		// Moves from IN_STORE to IN_USE while assigning GUEST with a lease from 100 to 200;
		// changeComment comes as a request parameter, not a form property.
		ActionForward fwd = run(ADMIN, attrs, Map.of("changeComment", "handed over"), form(id, "setOwner", "true", "resourceState", String.valueOf(IN_USE),
				"assignedType", "Assign", "user", String.valueOf(GUEST), "department", "0", "userSite", "1", "isLeased", "true", "leaseStart", "100", "leaseEnd", "200"));
		assertEquals("showAssignForm", fwd.getName());
		// OwnerAssigned is the string "true", not a Boolean.
		assertEquals("true", attrs.get("OwnerAssigned"));
		assertEquals(IN_USE, row("Resources", "RESOURCEID", id).get("RESOURCESTATEID"));
		assertEquals(GUEST, row("ResourceOwner", "RESOURCEID", id).get("USERID"));
		assertEquals(200L, row("ResourceLease", "RESOURCEID", id).get("ENDTIME"));
		// Exactly one open state row must remain, so the row seeded by asset has been closed.
		Row state = openRow("ResourceStateHistory", id);
		assertEquals(IN_STORE, state.get("PREVRESOURCESTATEID"));
		Row owner = openRow("ResourceOwnerHistory", id);
		assertEquals(GUEST, owner.get("USERID"));
		assertEquals(Boolean.TRUE, owner.get("ISLEASED"));
		// The owner history points at the state history row opened by the same change, which links
		// the two histories.
		assertEquals(state.get("STATEHISTORYID"), owner.get("STATEHISTORYID"));
		assertEquals("handed over", owner.get("COMMENTS"));
		assertNull(row("CIHistory", "CIID", row("CI", "RESOURCEID", id).get("CIID"))); // the site stayed 1
	}

	@Test
	void anOwnerChangeMovesTheOwnerHistoryOfTheAttachedResources() throws Exception {
		long parent = asset("Parent-2", IN_USE, GUEST);
		long child = asset("Monitor-2", IN_STORE, null);
		// The child is associated to the parent first, then the parent is reassigned to user 1;
		// the child's open owner history must follow to user 1.
		run(ADMIN, new HashMap<>(), Map.of(), form(child, "setOwner", "true", "resourceState", String.valueOf(IN_USE), "assignedType", "Associate", "asset", String.valueOf(parent), "assetSite", "1"));
		run(ADMIN, new HashMap<>(), Map.of(), form(parent, "setOwner", "true", "resourceState", String.valueOf(IN_USE), "assignedType", "Assign", "user", "1", "department", "0", "userSite", "1"));
		Row open = openRow("ResourceOwnerHistory", child);
		assertEquals(1L, open.get("USERID"));
		// The association history is found through the open owner history row's RESOURCEOWNERID
		// and must still name the parent.
		assertEquals(parent, row("ResourceAssociationHistory", "RESOURCEOWNERID", open.get("RESOURCEOWNERID")).get("ASSTTORESOURCEID"));
	}

	@Test
	void aStateKeepingOwnersEndsTheOwnershipOfADepartmentOnlyAsset() throws Exception {
		// A state of its own with MAINTAINOWNERSHIP true, and a Finance department at site 1 that
		// will own the asset alone.
		long state = (Long) add("ResourceState", "DISPLAYSTATE", "Lent", "MAINTAINOWNERSHIP", true).get("RESOURCESTATEID");
		long dept = (Long) add("DepartmentDefinition", "DEPTNAME", "Finance", "SITEID", 1L).get("DEPTID");
		long id = asset("Dept-1", IN_STORE, null);
		add("ResourceOwner", "RESOURCEID", id, "DEPTID", dept);
		add("ResourceOwnerHistory", "RESOURCEID", id, "DEPTID", dept, "STARTTIME", 0L);
		// Called directly instead of through the action; the arguments after dept are passed as
		// they stand.
		com.adventnet.servicedesk.asset.util.AssetUtil.getInstance().changeDeptAssociations(dept, null, state, false, 1L);
		// The state row is removed right after the call, so it no longer exists for later tests;
		// the asserts then read what the call left behind.
		DataAccessUtil.getInstance().delete(new Criteria(Column.getColumn("ResourceState", "RESOURCESTATEID"), state, QueryConstants.EQUAL));
		assertNull(row("ResourceOwner", "RESOURCEID", id));
		assertEquals(state, row("Resources", "RESOURCEID", id).get("RESOURCESTATEID"));
		assertTrue(DataAccessUtil.getInstance().get("ResourceOwnerHistory", new Criteria(Column.getColumn("ResourceOwnerHistory", "RESOURCEID"), id, QueryConstants.EQUAL)
				.and(new Criteria(Column.getColumn("ResourceOwnerHistory", "ENDTIME"), null, QueryConstants.EQUAL))).isEmpty());
	}

	@Test
	void siteChangeMovesTheAssetAndReturnsToTheResourcePage() throws Exception {
		long id = asset("Site-1", IN_USE, GUEST);
		// resourcePage names the forward to return to; isSiteChange with userSite 2 moves the
		// asset away from site 1.
		ActionForward fwd = run(ADMIN, new HashMap<>(), Map.of("resourcePage", "resourceDetails"), form(id, "setOwner", "true", "resourceState", String.valueOf(IN_USE),
				"assignedType", "Assign", "user", String.valueOf(GUEST), "department", "0", "userSite", "2", "isSiteChange", "true"));
		// The expected path is the resourceDetails forward plus wsId, reload flags and the English
		// success text, which follows from the proxy request's fixed locale.
		assertEquals("/jsp/ResourceDetails.jsp?wsId=" + id + "&reloadWsDetails=true&loadDetailsPageAlone=true&operation_success=Site associated successfully.", fwd.getPath());
		assertEquals(2L, row("ResourceLocation", "RESOURCEID", id).get("SITEID"));
	}

	@Test
	void associatesToAnAssetWhoseOwnerItTakes() throws Exception {
		long parent = asset("Parent-1", IN_USE, GUEST);
		long id = asset("Child-1", IN_STORE, null);
		Map<String, Object> attrs = new HashMap<>();
		// An Associate assignment uses asset and assetSite in place of user, department and
		// userSite.
		ActionForward fwd = run(ADMIN, attrs, Map.of(), form(id, "setOwner", "true", "resourceState", String.valueOf(IN_USE),
				"assignedType", "Associate", "asset", String.valueOf(parent), "assetSite", "1"));
		assertEquals("showAssignForm", fwd.getName());
		assertEquals(parent, row("ResourceAssociation", "RESOURCEID", id).get("ASSTTORESOURCEID"));
		assertEquals(GUEST, row("ResourceOwner", "RESOURCEID", id).get("USERID"));
		assertEquals(parent, row("ResourceAssociationHistory", "RESOURCEID", id).get("ASSTTORESOURCEID"));
		assertEquals(IN_USE, row("Resources", "RESOURCEID", id).get("RESOURCESTATEID"));

		// Running again with only the id shows the association: type Associate and the parent in
		// the form's asset property.
		attrs.clear();
		AssignOwnerForm f = form(id);
		run(ADMIN, attrs, Map.of(), f);
		assertEquals("Associate", attrs.get("OwnershipType"));
		assertEquals(String.valueOf(parent), f.getAsset());
	}

	@Test
	void stateChangeEndsTheOwnershipWhenTheStateKeepsNoOwner() throws Exception {
		long id = asset("State-1", IN_USE, GUEST);
		add("ResourceLease", "RESOURCEID", id, "STARTTIME", 1L, "ENDTIME", 2L);
		// isStateChange without setOwner changes only the state, and takes the comment from the
		// request.
		ActionForward fwd = run(ADMIN, new HashMap<>(), Map.of("resourcePage", "resourceDetails", "changeComment", "broken"),
				form(id, "isStateChange", "true", "resourceState", String.valueOf(IN_REPAIR)));
		assertTrue(fwd.getPath().contains("operation_success=State changed successfully."), fwd.getPath());
		assertEquals(IN_REPAIR, row("Resources", "RESOURCEID", id).get("RESOURCESTATEID"));
		assertEquals("broken", openRow("ResourceStateHistory", id).get("COMMENTS"));
		// After a move to IN_REPAIR both the owner row and the lease row must be gone.
		assertNull(row("ResourceOwner", "RESOURCEID", id));
		assertNull(row("ResourceLease", "RESOURCEID", id));
	}

	@Test
	void refusesUsersWithoutPermissionOrSiteAccess() throws Exception {
		long id = asset("Auth-1", IN_STORE, null);
		// The guest credential, login and user id 2, is refused before any form is shown.
		assertEquals("AuthError", run(new Credential(2L, 2L, "guest"), new HashMap<>(), Map.of("resourceId", String.valueOf(id)), new AssignOwnerForm()).getName());

		// a technician restricted to site 2 may not touch a resource of site 1
		long tech = (Long) add("AaaUser", "FIRST_NAME", "tech").get("USER_ID");
		long login = (Long) add("AaaLogin", "USER_ID", tech, "NAME", "tech").get("LOGIN_ID");
		long account = (Long) add("AaaAccount", "LOGIN_ID", login).get("ACCOUNT_ID");
		add("AaaAuthorizedRole", "ACCOUNT_ID", account, "ROLE_ID", 2L);
		add("AaaAuthorizedRole", "ACCOUNT_ID", account, "ROLE_ID", 15L);
		// Mapping the new user to site 2 only is what keeps them away from the asset at site 1.
		add("UserSiteMapping", "USERID", tech, "SITEID", 2L);
		Map<String, Object> attrs = new HashMap<>();
		assertEquals("AuthError", run(new Credential(login, tech, "tech"), attrs, Map.of("resourceId", String.valueOf(id)), new AssignOwnerForm()).getName());
		// technicianAllowed is the string "false", and a non-empty error message is left for the
		// page.
		assertEquals("false", attrs.get("technicianAllowed"));
		assertFalse(((String) attrs.get("ErrorMsg")).isEmpty());
	}

	@Test
	void keepsTheStateWhenItNeedsAnOwnerOrALicence() throws Exception {
		long id = asset("Mandatory-1", IN_STORE, null);
		Map<String, Object> attrs = new HashMap<>();
		// IN_USE needs an owner, so a bare state change is refused and the form comes back with
		// exactly one message.
		assertEquals("showAssignForm", run(ADMIN, attrs, Map.of(), form(id, "isStateChange", "true", "resourceState", String.valueOf(IN_USE))).getName());
		assertEquals(List.of("The selected state requires a user or department as owner."), attrs.get("failureMessages"));
		assertEquals(IN_STORE, row("Resources", "RESOURCEID", id).get("RESOURCESTATEID"));

		// bringing a disposed IT asset back needs a free licence slot, which the free edition never has
		long disposed = asset("Disposed-1", DISPOSED, null);
		attrs.clear();
		run(ADMIN, attrs, Map.of(), form(disposed, "isStateChange", "true", "resourceState", String.valueOf(IN_REPAIR)));
		// license_failed is the string "true", and the state stays DISPOSED.
		assertEquals("true", attrs.get("license_failed"));
		assertEquals(DISPOSED, row("Resources", "RESOURCEID", disposed).get("RESOURCESTATEID"));
	}

	@Test
	void aStateChangeTheDatabaseRefusesIsReportedAsAFailure() throws Exception {
		long id = asset("Refused-1", IN_USE, GUEST);
		Map<String, Object> attrs = new HashMap<>();
		// the state history keeps at most 4000 characters of comment
		Map<String, String> params = Map.of("resourcePage", "resourceDetails", "changeComment", "x".repeat(4001));
		// A comment of 4001 characters is one over that limit, so the write fails and the state
		// must stay IN_USE.
		ActionForward fwd = run(ADMIN, attrs, params, form(id, "isStateChange", "true", "resourceState", String.valueOf(IN_REPAIR)));
		// With resourcePage set the failure still returns a path, but one without
		// operation_success.
		assertFalse(fwd.getPath().contains("operation_success"), fwd.getPath());
		assertEquals(List.of("The state could not be changed."), attrs.get("failureMessages"));
		assertEquals(IN_USE, row("Resources", "RESOURCEID", id).get("RESOURCESTATEID"));

		attrs.clear();
		// Without resourcePage the same failure comes back on the form forward, with the same
		// message.
		assertEquals("showAssignForm", run(ADMIN, attrs, Map.of("changeComment", params.get("changeComment")), form(id, "isStateChange", "true", "resourceState", String.valueOf(IN_REPAIR))).getName());
		assertEquals(List.of("The state could not be changed."), attrs.get("failureMessages"));
	}
}
