/*
 * JUnit tests that make ordinary writes through DataAccessUtil against an in-memory H2 database,
 * then check the side effects NotificationService produces in other tables, in the SECURITY
 * settings, in ServiceDeskUtil's static flags and in the Lucene search index. The helpers add,
 * update, first, eq and security wrap single-row writes and reads. setUp opens the database and
 * sets the administrator credential once for every test. Tests share the database and the static
 * flags, so each uses its own names and ids, and several put changed values back before they end.
 */
package com.adventnet.servicedesk.asset.notification;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import javax.transaction.UserTransaction;

import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.TermQuery;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.server.ServiceDeskServer;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.lucene.util.LuceneIndexUtil;

// NotificationService hears every write of the program's persistence (started by ServiceDeskServer.initDatabase).
public class NotificationServiceTest {

	static final DataAccessUtil DAU = DataAccessUtil.getInstance();

	@BeforeAll
	static void setUp() throws Exception {
		// A database name of its own keeps these writes apart from other test classes;
		// DB_CLOSE_DELAY=-1 keeps it for the whole run.
		ServiceDeskServer.initDatabase("jdbc:h2:mem:notificationservice;DB_CLOSE_DELAY=-1");
		AuthUtil.setUserCredential(new Credential(1L, 1L, "administrator"));
	}

	static Row add(String table, Map<String, Object> values) throws Exception {
		DataObject dObj = DAU.constructDataObject();
		Row row = new Row(table);
		// Map.of has no fixed order, so columns are set in an unspecified order, and it rejects
		// null values, so a column cannot be set to null through this helper.
		values.forEach(row::set);
		dObj.addRow(row);
		DAU.add(dObj);
		return row;
	}

	static Criteria eq(String table, String column, Object value) {
		return new Criteria(Column.getColumn(table, column), value, QueryConstants.EQUAL);
	}

	static Row first(String table, Criteria criteria) throws Exception {
		// Tests rely on this giving null when nothing matches, to show that a row was deleted.
		return DAU.get(table, criteria).getFirstRow(table);
	}

	static void update(String table, Criteria criteria, String column, Object value) throws Exception {
		// Only the first matching row changes, and it is written back as an update of that row,
		// which is the write the service hears.
		DataObject dObj = DAU.get(table, criteria);
		Row row = dObj.getFirstRow(table);
		row.set(column, value);
		dObj.updateRow(row);
		DAU.update(dObj);
	}

	static String security(String parameter) throws Exception {
		// The flag tests compare the result with the strings "true" and "false".
		return GlobalConfigUtil.getInstance().getGlobalConfigValue("SECURITY", parameter);
	}

	// The administrator's password, fetched under the alias the password change uses.
	static DataObject currentPass() throws Exception {
		// Every column is selected under the alias, so row lookups afterwards use currentPass, not
		// AaaPassword.
		SelectQuery query = new SelectQueryImpl(new Table("AaaPassword", "currentPass"));
		query.addSelectColumn(Column.getColumn("currentPass", "*"));
		query.setCriteria(eq("currentPass", "PASSWORD_ID", 1L));
		return DAU.get(query);
	}

	static void setAdminPassword(String plain) throws Exception {
		DataObject dObj = currentPass();
		Row row = dObj.getFirstRow("currentPass");
		// Hashed with the row's own salt and algorithm, so the stored value matches what a login
		// with plain would compute.
		row.set("PASSWORD", AuthUtil.getEncryptedPassword(plain, row.getString("SALT"), row.getString("ALGORITHM")));
		dObj.updateRow(row);
		DAU.update(dObj);
	}

	@Test
	void ordinaryAddUpdateDeletePassThroughTheService() throws Exception {
		Row dept = add("DepartmentDefinition", Map.of("DEPTNAME", "Finance", "SITEID", 1L));
		update("DepartmentDefinition", eq("DepartmentDefinition", "DEPTID", dept.get("DEPTID")), "DEPTNAME", "Accounts");
		assertEquals("Accounts", first("DepartmentDefinition", eq("DepartmentDefinition", "DEPTID", dept.get("DEPTID"))).get("DEPTNAME"));
		DAU.delete(eq("DepartmentDefinition", "DEPTID", dept.get("DEPTID")));
		assertNull(first("DepartmentDefinition", eq("DepartmentDefinition", "DEPTID", dept.get("DEPTID"))));
	}

	@Test
	void administratorPasswordChangeSetsAndClearsTheChangedSetting() throws Exception {
		setAdminPassword("s3cret!");
		assertEquals("true", security("IS_ADMINISTRATOR_ACCOUNT_PASSWORD_CHANGED"));
		assertTrue(ServiceDeskUtil.isAdministratorAccountPasswordChanged);
		// Restoring "administrator" turns the setting and the static flag off again, which leaves
		// the default for other tests.
		setAdminPassword("administrator");
		assertEquals("false", security("IS_ADMINISTRATOR_ACCOUNT_PASSWORD_CHANGED"));
		assertFalse(ServiceDeskUtil.isAdministratorAccountPasswordChanged);
	}

	// Whether the search index has a document with the term (field "record": "<table>:<key>", "content": a word).
	public static boolean indexed(String field, String term) throws Exception {
		// The writer is a private field read by reflection; a reader opened from the writer also
		// sees changes not yet committed, so the check does not wait for a commit.
		java.lang.reflect.Field writer = LuceneIndexUtil.class.getDeclaredField("writer");
		writer.setAccessible(true);
		try (DirectoryReader reader = DirectoryReader.open((IndexWriter) writer.get(LuceneIndexUtil.getInstance()))) {
			// TermQuery does not analyze its text, so term must be given in the exact form the
			// index stores.
			return new IndexSearcher(reader).count(new TermQuery(new Term(field, term))) > 0;
		}
	}

	@Test
	void writesOfARolledBackTransactionAreNotHeard() throws Exception {
		UserTransaction ut = ResourcesUtil.getInstance().getUserTransaction();
		// Both writes run inside one user transaction, which the finally block always rolls back.
		ut.begin();
		try {
			add("DepartmentDefinition", Map.of("DEPTNAME", "Rolledback9", "SITEID", 1L));
			setAdminPassword("s3cret!");
		} finally {
			ut.rollback();
		}
		// Neither the indexed word nor the password flag may outlast the rollback.
		assertFalse(indexed("content", "rolledback9"));
		assertFalse(ServiceDeskUtil.isAdministratorAccountPasswordChanged);
	}

	@Test
	void guestLoginRenameTogglesTheBannerAndDeletingItMarksItChanged() throws Exception {
		// LOGIN_ID 2 is the guest login.
		Criteria guest = eq("AaaLogin", "LOGIN_ID", 2L);
		update("AaaLogin", guest, "NAME", "visitor");
		assertEquals("true", security("IS_GUEST_ACCOUNT_PASSWORD_CHANGED"));
		update("AaaLogin", guest, "NAME", "guest"); // its password is still "guest"
		assertEquals("false", security("IS_GUEST_ACCOUNT_PASSWORD_CHANGED"));
		assertFalse(ServiceDeskUtil.isGuestAccountPasswordChanged);
		// Deleting the login sets the setting back to "true"; the guest login stays deleted for
		// the rest of the run, since the database is shared.
		DAU.delete(guest);
		assertEquals("true", security("IS_GUEST_ACCOUNT_PASSWORD_CHANGED"));
	}

	@Test
	void backupPasswordFlagFollowsWhetherItStillEqualsItsDefault() throws Exception {
		// Cost factor 4 keeps bcrypt hashing fast in the test.
		String salt = org.mindrot.jbcrypt.BCrypt.gensalt(4);
		Row backup = add("PasswordInfo", Map.of("NAME", "backup", "SALT", salt, "ALGORITHM", "bcrypt", "PASSWORD", AuthUtil.getEncryptedPassword("other", salt, "bcrypt")));
		// A backup password other than "backup" sets the flag as soon as the row is added.
		assertEquals(Boolean.TRUE, ServiceDeskUtil.isBackupPwdChanged);
		// Rehashing "backup" with the same salt and algorithm makes the flag false again.
		update("PasswordInfo", eq("PasswordInfo", "PASSWORDINFOID", backup.get("PASSWORDINFOID")), "PASSWORD", AuthUtil.getEncryptedPassword("backup", salt, "bcrypt"));
		assertEquals(Boolean.FALSE, ServiceDeskUtil.isBackupPwdChanged);
	}

	@Test
	void softwareInstallationsAreCountedPerSiteOnAddAndDelete() throws Exception {
		add("ResourceLocation", Map.of("RESOURCEID", 900L, "SITEID", 1L));
		add("SoftwareInfo", Map.of("WORKSTATIONID", 900L, "SOFTWAREID", 77L));
		// Workstation 900 is at site 1 and holds SOFTWAREID 77 twice, so site 1 counts 2
		// installations.
		Row second = add("SoftwareInfo", Map.of("WORKSTATIONID", 900L, "SOFTWAREID", 77L));
		add("SoftwareInfo", Map.of("WORKSTATIONID", 901L, "SOFTWAREID", 77L)); // no location: counted without a site
		Criteria atSite = eq("SoftwareComplianceCount", "SOFTWAREID", 77L).and(eq("SoftwareComplianceCount", "SITEID", 1L));
		// The expected value is the int 2, so INSTALLATIONS must come back as Integer.
		assertEquals(2, first("SoftwareComplianceCount", atSite).get("INSTALLATIONS"));
		DAU.delete(eq("SoftwareInfo", "SOFTWAREINFOID", second.get("SOFTWAREINFOID")));
		assertEquals(1, first("SoftwareComplianceCount", atSite).get("INSTALLATIONS"));
		// eq with a null value selects the count row kept without a site, which holds workstation
		// 901.
		Criteria noSite = eq("SoftwareComplianceCount", "SOFTWAREID", 77L).and(eq("SoftwareComplianceCount", "SITEID", null));
		assertEquals(1, first("SoftwareComplianceCount", noSite).get("INSTALLATIONS"));
	}

	@Test
	void workflowCriteriaFollowRenamedSitesAndRulesOfDeletedSitesBecomeInvalid() throws Exception {
		Row site = add("SDOrganization", Map.of("NAME", "Branch"));
		Row rule = add("WorkflowRule", Map.of("NAME", "Branch requests"));
		// The criteria row names the site both by id and by name.
		add("WorkflowRuleCriteria", Map.of("RULEID", rule.get("RULEID"), "FIELDKEY", "site", "VALUEID", site.get("ORG_ID"), "VALUENAME", "Branch"));
		update("SDOrganization", eq("SDOrganization", "ORG_ID", site.get("ORG_ID")), "NAME", "Harbour");
		// Renaming the site rewrote VALUENAME in criteria that hold its id, and the rule stays
		// valid.
		assertEquals("Harbour", first("WorkflowRuleCriteria", eq("WorkflowRuleCriteria", "RULEID", rule.get("RULEID"))).get("VALUENAME"));
		assertEquals(Boolean.TRUE, first("WorkflowRule", eq("WorkflowRule", "RULEID", rule.get("RULEID"))).get("ISVALID"));
		DAU.delete(eq("SDOrganization", "ORG_ID", site.get("ORG_ID")));
		// Deleting the site marks the rule invalid instead of deleting it.
		assertEquals(Boolean.FALSE, first("WorkflowRule", eq("WorkflowRule", "RULEID", rule.get("RULEID"))).get("ISVALID"));
	}

	@Test
	void requestStateChangesMoveTimersClearFirstCallResolutionAndReassess() throws Exception {
		add("WorkOrder_Queue", Map.of("WORKORDERID", 5L, "QUEUEID", 3L));
		// Work order 5 is in queue 3 with status 1, owned by user 1 and marked IS_FCR.
		add("WorkOrderStates", Map.of("WORKORDERID", 5L, "STATUSID", 1L, "OWNERID", 1L, "IS_FCR", true));
		Criteria wo = eq("WorkOrderStates", "WORKORDERID", 5L);
		update("WorkOrderStates", wo, "OWNERID", 2L);
		DataObject timers = DAU.get("TechnicianTimer", eq("TechnicianTimer", "WORKORDERID", 5L));
		// The owner change closed user 1's timer and opened one for user 2, while IS_FCR survived
		// the reassignment.
		assertEquals(2, timers.size("TechnicianTimer"));
		assertTrue(timers.getRow("TechnicianTimer", eq("TechnicianTimer", "TECHNICIANID", 1L)).get("ENDTIME") != null);
		assertNull(timers.getRow("TechnicianTimer", eq("TechnicianTimer", "TECHNICIANID", 2L)).get("ENDTIME"));
		assertEquals(Boolean.TRUE, first("WorkOrderStates", wo).get("IS_FCR"));
		update("WorkOrderStates", wo, "STATUSID", 4L);
		// A status change to 4 clears IS_FCR and writes an assessment row holding the new status
		// and the current queue.
		assertEquals(Boolean.FALSE, first("WorkOrderStates", wo).get("IS_FCR"));
		Criteria assessment = eq("WorkOrderAssessment", "WORKORDERID", 5L);
		assertEquals(4L, first("WorkOrderAssessment", assessment).get("STATUSID"));
		assertEquals(3L, first("WorkOrderAssessment", assessment).get("QUEUEID"));
		DAU.delete(eq("WorkOrder_Queue", "WORKORDERID", 5L));
		// Removing the queue link blanks QUEUEID in the assessment but keeps the row.
		assertNull(first("WorkOrderAssessment", assessment).get("QUEUEID"));
	}

	@Test
	void additionalFieldsJoinAndLeaveTheListViewsAndUnlinkedPurchaseRequestsGetHistory() throws Exception {
		add("ColumnAliases", Map.of("TABLENAME", "Resource_Fields", "COLUMNNAME", "UDF_CHAR1"));
		Criteria column = eq("ListViewColumns", "COLUMNNAME", "UDF_CHAR1");
		// Adding a column alias for a Resource_Fields column adds that column to the list views;
		// deleting the alias removes it again.
		assertEquals("Resource_Fields", first("ListViewColumns", column).get("TABLENAME"));
		DAU.delete(eq("ColumnAliases", "COLUMNNAME", "UDF_CHAR1"));
		assertNull(first("ListViewColumns", column));
		add("PRPOAssociation", Map.of("PRID", 8L, "POID", 9L));
		DAU.delete(eq("PRPOAssociation", "PRID", 8L));
		// Deleting a PRPOAssociation row writes a PO_DISASSOCIATED history entry for its purchase
		// request.
		assertEquals("PO_DISASSOCIATED", first("PurchaseRequestHistory", eq("PurchaseRequestHistory", "PRID", 8L)).get("OPERATION"));
	}
}
