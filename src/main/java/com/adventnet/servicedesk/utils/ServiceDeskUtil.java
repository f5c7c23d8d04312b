/*
 * Shared helpers built on DataAccessUtil, GlobalConfigUtil, the Wield licence information and
 * CacheUtil. They cover the signed-in user from the thread's credential, role checks through the
 * AaaLogin, AaaAccount, AaaAuthorizedRole and AaaRole joins, site scoping derived entirely from
 * getUserSites, default-password banners, name and setting lookups, error codes and transaction
 * rollback. The role checks feed the site checks: isRestrictedAccess combines two role lookups,
 * and addSiteCriteria and getAllSitesToSelect act on its outcome. The static banner flags are
 * process-wide state shared by every request, written by toggleDefaultCredentialBanner together
 * with their stored GlobalConfig copies.
 */
package com.adventnet.servicedesk.utils;

import com.adventnet.tools.prevalent.Wield;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.transaction.Status;
import javax.transaction.UserTransaction;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.util.CacheUtil;

// Product-wide helpers: current user, roles, sites, licence / edition questions, settings and transactions.
public class ServiceDeskUtil {

	/**
	 * Used by rollback, which logs its failures instead of throwing them.
	 */
	private static final Logger LOGGER = Logger.getLogger(ServiceDeskUtil.class.getName());

	// Request (or, when kept, session) attribute holding the List<String> of failure messages for the page.
	public static final String FAILURE_MESSAGES = "failureMessages";

	/**
	 * CacheUtil key under which getDepartmentDO keeps the whole DepartmentDefinition DataObject.
	 */
	private static final String DEPARTMENT_CACHE_KEY = "DEPARTMENTDEFINITION_DO";

	private static final ServiceDeskUtil INSTANCE = new ServiceDeskUtil();

	// Whether the guest / administrator password differs from the default (kept current by NotificationService).
	public static boolean isGuestAccountPasswordChanged = false;

	public static boolean isAdministratorAccountPasswordChanged = false;

	public static Boolean isBackupPwdChanged = Boolean.FALSE;

	private ServiceDeskUtil() {
	}

	public static ServiceDeskUtil getInstance() {
		return INSTANCE;
	}

	public static SDAuthorizationUtil getSDAuthorizationUtil() {
		return SDAuthorizationUtil.getInstance();
	}

	// Rolls back the current transaction if one is active; does nothing otherwise (e.g. after a commit).
	public static void rollback(String logMessage) {
		try {
			UserTransaction ut = ResourcesUtil.getInstance().getUserTransaction();
			// Any status other than STATUS_NO_TRANSACTION, including one already marked for
			// rollback, is rolled back.
			if (ut.getStatus() != Status.STATUS_NO_TRANSACTION) {
				ut.rollback();
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, logMessage, e);
		}
	}

	// Queues a failure message for the page: in the request, or in the session when keepInSession.
	@SuppressWarnings("unchecked")
	public static void addFailureMessage(HttpServletRequest request, String message, boolean keepInSession) {
		List<String> messages;
		if (keepInSession) {
			// getSession(true) creates a session when none exists; messages in the session build
			// up across requests until something removes the attribute.
			HttpSession session = request.getSession(true);
			messages = (List<String>) session.getAttribute(FAILURE_MESSAGES);
			if (messages == null) {
				messages = new ArrayList<>();
				session.setAttribute(FAILURE_MESSAGES, messages);
			}
		} else {
			messages = (List<String>) request.getAttribute(FAILURE_MESSAGES);
			if (messages == null) {
				messages = new ArrayList<>();
				request.setAttribute(FAILURE_MESSAGES, messages);
			}
		}
		// The list is created on first use and then shared, and later messages are appended in
		// call order.
		messages.add(message);
	}

	public static Double getDouble2Dec(Double value) {
		if (value == null) {
			return null;
		}
		// BigDecimal.valueOf goes through Double.toString, so 2.345 rounds HALF_UP to 2.35 rather
		// than to the 2.34 its binary value would give; null stays null.
		return BigDecimal.valueOf(value).setScale(2, RoundingMode.HALF_UP).doubleValue();
	}

	// ---- licence and edition, answered from the licence information (Wield)

	public static boolean isMSPLicense() {
		return Wield.getInstance().isModuleEnabled("MSP");
	}

	public static boolean isMSPOrSCP() {
		// True when either licence module is enabled.
		return Wield.getInstance().isModuleEnabled("MSP") || Wield.getInstance().isModuleEnabled("SCP");
	}

	public boolean isAssetBuild() {
		return Wield.getInstance().isModuleEnabled("AssetBuild");
	}

	public boolean IsSasBuild() {
		return Wield.getInstance().isModuleEnabled("SaaS");
	}

	public boolean isModuleEnabled(String moduleName) {
		return Wield.getInstance().isModuleEnabled(moduleName);
	}

	// ---- current user, roles and sites

	// USER_ID of the signed-in credential of this request / thread; null when nobody is signed in.
	public Long getUserId() {
		com.adventnet.authentication.Credential credential = com.adventnet.authentication.util.AuthUtil.getUserCredential();
		// Null when no credential is bound to the current thread.
		return credential == null ? null : credential.getUserId();
	}

	// The sign-in filter binds the request's credential to the serving thread, so this is getUserId().
	public Long getLoggedInUserID(HttpServletRequest request) {
		// The request is not consulted; the thread's credential decides.
		return getUserId();
	}

	// The user internal work runs as: the AaaUser "System", which has no login.
	public Long getSystemUser() {
		try {
			// The first AaaUser whose FIRST_NAME is System is taken. A missing user, like a failed
			// read, raises IllegalStateException.
			DataObject dObj = DataAccessUtil.getInstance().get("AaaUser", new Criteria(Column.getColumn("AaaUser", "FIRST_NAME"), "System", QueryConstants.EQUAL));
			if (!dObj.containsTable("AaaUser")) {
				throw new IllegalStateException("The system user is missing");
			}
			return dObj.getFirstRow("AaaUser").getLong("USER_ID");
		} catch (DataAccessException e) {
			throw new IllegalStateException("system user lookup failed", e);
		}
	}

	// A requester is a signed-in user none of whose accounts holds any role.
	public boolean isLoggedInUserRequester() {
		Long userId = getUserId();
		if (userId == null) {
			return false;
		}
		// Any row means one of the user's accounts holds an authorized role. A user with no login
		// or account row also yields no rows, so such a user counts as a requester.
		SelectQuery query = new com.adventnet.ds.query.SelectQueryImpl(com.adventnet.ds.query.Table.getTable("AaaLogin"));
		query.addSelectColumn(Column.getColumn("AaaLogin", "LOGIN_ID"));
		query.addJoin(new com.adventnet.ds.query.Join("AaaLogin", "AaaAccount", new String[] { "LOGIN_ID" }, new String[] { "LOGIN_ID" }, com.adventnet.ds.query.Join.INNER_JOIN));
		query.addJoin(new com.adventnet.ds.query.Join("AaaAccount", "AaaAuthorizedRole", new String[] { "ACCOUNT_ID" }, new String[] { "ACCOUNT_ID" }, com.adventnet.ds.query.Join.INNER_JOIN));
		query.setCriteria(new Criteria(Column.getColumn("AaaLogin", "USER_ID"), userId, QueryConstants.EQUAL));
		try {
			return !DataAccessUtil.getInstance().get(query).containsTable("AaaLogin");
		} catch (DataAccessException e) {
			throw new IllegalStateException("role lookup failed for user " + userId, e);
		}
	}

	public boolean isUserContainsRole(String roleName) {
		return isUserContainsRole(roleName, getUserId());
	}

	// The role is granted to an account of one of the user's logins (AaaLogin -> AaaAccount -> AaaAuthorizedRole -> AaaRole).
	public boolean isUserContainsRole(String roleName, Long userId) {
		// A null user or role is answered false without querying.
		if (userId == null || roleName == null) {
			return false;
		}
		SelectQuery query = new com.adventnet.ds.query.SelectQueryImpl(com.adventnet.ds.query.Table.getTable("AaaLogin"));
		query.addSelectColumn(Column.getColumn("AaaLogin", "LOGIN_ID"));
		query.addJoin(new com.adventnet.ds.query.Join("AaaLogin", "AaaAccount", new String[] { "LOGIN_ID" }, new String[] { "LOGIN_ID" }, com.adventnet.ds.query.Join.INNER_JOIN));
		query.addJoin(new com.adventnet.ds.query.Join("AaaAccount", "AaaAuthorizedRole", new String[] { "ACCOUNT_ID" }, new String[] { "ACCOUNT_ID" }, com.adventnet.ds.query.Join.INNER_JOIN));
		// All joins are inner, so the user needs a login, an account on that login and the named
		// role granted to that account.
		query.addJoin(new com.adventnet.ds.query.Join("AaaAuthorizedRole", "AaaRole", new String[] { "ROLE_ID" }, new String[] { "ROLE_ID" }, com.adventnet.ds.query.Join.INNER_JOIN));
		query.setCriteria(new Criteria(Column.getColumn("AaaLogin", "USER_ID"), userId, QueryConstants.EQUAL)
				.and(new Criteria(Column.getColumn("AaaRole", "NAME"), roleName, QueryConstants.EQUAL)));
		try {
			return DataAccessUtil.getInstance().get(query).containsTable("AaaLogin");
		} catch (DataAccessException e) {
			throw new IllegalStateException("role lookup failed for user " + userId, e);
		}
	}

	// Site-scoped technician: holds "Restrict site access" and is not SDAdmin.
	public boolean isRestrictedAccess() {
		// With nobody signed in, both role checks get a null user and answer false, so the result
		// is false.
		return isRestrictedAccess("Assets", getUserId());
	}

	// The site restriction role covers every module, so moduleName does not narrow it.
	public boolean isRestrictedAccess(String moduleName, Long userId) {
		// SDAdmin wins: an administrator who also holds the restriction role is still
		// unrestricted.
		return !isUserContainsRole("SDAdmin", userId) && isUserContainsRole("Restrict site access", userId);
	}

	// Sites are in use once at least one site is defined (SiteDefinition).
	public boolean isSiteEnabled() {
		try {
			// A null criteria reads every SiteDefinition row just to test that at least one
			// exists.
			return DataAccessUtil.getInstance().get("SiteDefinition", (Criteria) null).containsTable("SiteDefinition");
		} catch (DataAccessException e) {
			throw new IllegalStateException("site lookup failed", e);
		}
	}

	// siteColumn null means ResourceLocation.SITEID.
	// ANDs "site among the user's sites" (or no site, with "Resources not in any site") onto the query's criteria.
	public void addSiteCriteria(SelectQuery query, Column siteColumn, Long userId) {
		Column column = siteColumn != null ? siteColumn : Column.getColumn("ResourceLocation", "SITEID");
		// The IN list holds the ids from getUserSites, read fresh for this call.
		Criteria siteCriteria = new Criteria(column, getUserSites(userId).keySet().toArray(), QueryConstants.IN);
		if (isUserContainsRole("Resources not in any site", userId)) {
			// The OR is built before the AND below, so the result is existing criteria AND (SITEID
			// IN user sites OR SITEID equal to null). For example, sites 2 and 4 plus the role
			// match rows at site 2, at site 4 or at no site.
			siteCriteria = siteCriteria.or(new Criteria(column, null, QueryConstants.EQUAL));
		}
		// With no existing criteria, the site criteria become the whole criteria; otherwise they
		// narrow it.
		query.setCriteria(query.getCriteria() == null ? siteCriteria : query.getCriteria().and(siteCriteria));
	}

	// Sites the user may pick (id -> name, id order): the mapped ones for a restricted user, else every site.
	// The only caller passes (1, null, null, true); the selector arguments do not narrow the list further.
	public Map<Long, String> getAllSitesToSelect(Long userId, Integer mode, Object filter, Object exclude, boolean includeAll) {
		// A restricted user gets only the mapped sites, with names from getUserSites.
		if (isRestrictedAccess("Assets", userId)) {
			return getUserSites(userId);
		}
		// The TreeMap keeps the result sorted by site id, whatever order the query returns.
		Map<Long, String> sites = new java.util.TreeMap<>();
		try {
			// Sites only: vendors are SDOrganization rows too.
			SelectQuery sq = new com.adventnet.ds.query.SelectQueryImpl(com.adventnet.ds.query.Table.getTable("SDOrganization"));
			sq.addSelectColumn(Column.getColumn("SDOrganization", "*"));
			sq.addJoin(new com.adventnet.ds.query.Join("SDOrganization", "SiteDefinition", new String[] { "ORG_ID" }, new String[] { "SITEID" }, com.adventnet.ds.query.Join.INNER_JOIN));
			java.util.Iterator<com.adventnet.persistence.Row> rows = DataAccessUtil.getInstance().get(sq).getRows("SDOrganization");
			while (rows.hasNext()) {
				com.adventnet.persistence.Row row = rows.next();
				sites.put(row.getLong("ORG_ID"), row.getString("NAME"));
			}
		} catch (DataAccessException e) {
			throw new IllegalStateException("site lookup failed", e);
		}
		return sites;
	}

	// Site ids the user is associated with (UserSiteMapping), in id order; empty for none.
	public List<Long> getAssociatedSites(Long userId) {
		// Each call queries UserSiteMapping again through getUserSites; nothing is cached here.
		return new ArrayList<>(getUserSites(userId).keySet());
	}

	// Site ids mapped to the user (UserSiteMapping), in id order; a fresh Vector each call, so callers may change it.
	public Vector<Long> getUserSiteMappingCache(Long userId) {
		return new Vector<>(getUserSites(userId).keySet());
	}

	// Sites mapped to the user: site id -> site name, in id order.
	public Map<Long, String> getUserSites(Long userId) {
		SelectQuery query = new com.adventnet.ds.query.SelectQueryImpl(com.adventnet.ds.query.Table.getTable("UserSiteMapping"));
		query.addSelectColumn(Column.getColumn("UserSiteMapping", "USERID"));
		query.addSelectColumn(Column.getColumn("UserSiteMapping", "SITEID"));
		query.addSelectColumn(Column.getColumn("SDOrganization", "ORG_ID"));
		query.addSelectColumn(Column.getColumn("SDOrganization", "NAME"));
		// The left join keeps a mapping whose site has no SDOrganization row, and that site's name
		// then comes back null.
		query.addJoin(new com.adventnet.ds.query.Join("UserSiteMapping", "SDOrganization", new String[] { "SITEID" }, new String[] { "ORG_ID" }, com.adventnet.ds.query.Join.LEFT_JOIN));
		query.setCriteria(new Criteria(Column.getColumn("UserSiteMapping", "USERID"), userId, QueryConstants.EQUAL));
		Map<Long, String> sites = new java.util.TreeMap<>();
		try {
			DataObject dObj = DataAccessUtil.getInstance().get(query);
			java.util.Iterator<com.adventnet.persistence.Row> rows = dObj.getRows("UserSiteMapping");
			while (rows.hasNext()) {
				Long siteId = rows.next().getLong("SITEID");
				// The name is found in the DataObject already fetched, not by a second query.
				com.adventnet.persistence.Row org = dObj.getRow("SDOrganization", new Criteria(Column.getColumn("SDOrganization", "ORG_ID"), siteId, QueryConstants.EQUAL));
				sites.put(siteId, org == null ? null : org.getString("NAME"));
			}
		} catch (DataAccessException e) {
			throw new IllegalStateException("site lookup failed for user " + userId, e);
		}
		return sites;
	}

	// The user's (first mapped) site; -1 when the user is mapped to none.
	public Long getUserSite(Long userId) {
		Vector<Long> sites = getUserSiteMappingCache(userId);
		// Sites come in id order, so a user mapped to sites 9 and 4 gets 4, and an unmapped user
		// gets -1.
		return sites.isEmpty() ? Long.valueOf(-1L) : sites.firstElement();
	}

	// Login name owning the password (AaaAccPassword -> AaaAccount -> AaaLogin), null when none does.
	public String getLogiNameFromPasswordId(Long passwordId) throws Exception {
		SelectQuery query = new com.adventnet.ds.query.SelectQueryImpl(com.adventnet.ds.query.Table.getTable("AaaAccPassword"));
		query.addSelectColumn(Column.getColumn("AaaLogin", "*"));
		query.addJoin(new com.adventnet.ds.query.Join("AaaAccPassword", "AaaAccount", new String[] { "ACCOUNT_ID" }, new String[] { "ACCOUNT_ID" }, com.adventnet.ds.query.Join.INNER_JOIN));
		query.addJoin(new com.adventnet.ds.query.Join("AaaAccount", "AaaLogin", new String[] { "LOGIN_ID" }, new String[] { "LOGIN_ID" }, com.adventnet.ds.query.Join.INNER_JOIN));
		query.setCriteria(new Criteria(Column.getColumn("AaaAccPassword", "PASSWORD_ID"), passwordId, QueryConstants.EQUAL));
		// When several logins join, only the first row's NAME is returned.
		return (String) DataAccessUtil.getInstance().get(query).getFirstValue("AaaLogin", "NAME");
	}

	// Does the row's password still equal the given name (the default of the named accounts and passwords)?
	private static boolean isNameAsPassword(com.adventnet.persistence.Row passwordRow, String name) throws Exception {
		// The name is hashed with the stored row's SALT and ALGORITHM and compared with its stored
		// PASSWORD, so no plain password is needed.
		String encrypted = com.adventnet.authentication.util.AuthUtil.getEncryptedPassword(name, passwordRow.getString("SALT"), passwordRow.getString("ALGORITHM"));
		return encrypted.equals(passwordRow.get("PASSWORD"));
	}

	// "true"/"false": has the written backup password (PasswordInfo row) moved away from its default, its own
	// NAME; null when the DataObject writes no PasswordInfo row with a password.
	public String isDefaultBackupPwdChanged(DataObject dObj) throws Exception {
		for (com.adventnet.persistence.ActionInfo action : dObj.getOperations()) {
			com.adventnet.persistence.Row row = action.getValue();
			// Only the first qualifying PasswordInfo operation is judged; rows with operation
			// index 3, or without a PASSWORD value, are passed over.
			if ("PasswordInfo".equals(row.getOriginalTableName()) && row.getOperationIndex() != 3 && row.get("PASSWORD") != null) {
				// Returned as a string, where true means the password no longer equals NAME.
				return String.valueOf(!isNameAsPassword(row, row.getString("NAME")));
			}
		}
		return null;
	}

	// Shows (show=true: re-checks whether loginId, now named guest / administrator, still has the default password)
	// or hides the default-credential banner of the guest (isGuest) or administrator account. The banner is shown
	// while the account's IS_*_ACCOUNT_PASSWORD_CHANGED flag (static field and SECURITY setting) is false.
	public void toggleDefaultCredentialBanner(boolean show, boolean isGuest, Long loginId) throws Exception {
		// Starts true, so hiding (show false) records the password as changed without any query,
		// which hides the banner.
		boolean changed = true;
		if (show) {
			SelectQuery query = new com.adventnet.ds.query.SelectQueryImpl(com.adventnet.ds.query.Table.getTable("AaaAccount"));
			query.addSelectColumn(Column.getColumn("AaaPassword", "*"));
			query.addJoin(new com.adventnet.ds.query.Join("AaaAccount", "AaaAccPassword", new String[] { "ACCOUNT_ID" }, new String[] { "ACCOUNT_ID" }, com.adventnet.ds.query.Join.INNER_JOIN));
			query.addJoin(new com.adventnet.ds.query.Join("AaaAccPassword", "AaaPassword", new String[] { "PASSWORD_ID" }, new String[] { "PASSWORD_ID" }, com.adventnet.ds.query.Join.INNER_JOIN));
			query.setCriteria(new Criteria(Column.getColumn("AaaAccount", "LOGIN_ID"), loginId, QueryConstants.EQUAL));
			// The first AaaPassword row of the login's accounts is checked, and a login without
			// one counts as changed.
			com.adventnet.persistence.Row password = DataAccessUtil.getInstance().get(query).getFirstRow("AaaPassword");
			// Example: show true, isGuest true and a password still equal to guest give changed
			// false, so the banner stays and SECURITY / IS_GUEST_ACCOUNT_PASSWORD_CHANGED is
			// stored as false.
			changed = password == null || !isNameAsPassword(password, isGuest ? "guest" : "administrator");
		}
		if (isGuest) {
			isGuestAccountPasswordChanged = changed;
		} else {
			isAdministratorAccountPasswordChanged = changed;
		}
		// The static flag and the stored setting are written together so that the in-memory and
		// persisted values agree; updateGlobalConfigValue takes the parameter before the category.
		GlobalConfigUtil.getInstance().updateGlobalConfigValue(isGuest ? "IS_GUEST_ACCOUNT_PASSWORD_CHANGED" : "IS_ADMINISTRATOR_ACCOUNT_PASSWORD_CHANGED", "SECURITY", String.valueOf(changed));
	}

	// ---- names and lookups

	// FIRST_NAME of the AaaUser row; null when there is no such user.
	public String getUserName(Long userId) throws DataAccessException {
		DataObject dObj = DataAccessUtil.getInstance().get("AaaUser",
				new Criteria(Column.getColumn("AaaUser", "USER_ID"), userId, QueryConstants.EQUAL));
		// The first row's FIRST_NAME is returned, and a null DataObject is treated like a missing
		// user.
		return dObj != null && dObj.containsTable("AaaUser") ? (String) dObj.getFirstRow("AaaUser").get("FIRST_NAME") : null;
	}

	// NAME of the SDOrganization (site) row; null when there is no such site.
	public String getSiteName(long siteId) throws DataAccessException {
		DataObject dObj = DataAccessUtil.getInstance().get("SDOrganization",
				new Criteria(Column.getColumn("SDOrganization", "ORG_ID"), Long.valueOf(siteId), QueryConstants.EQUAL));
		return dObj != null && dObj.containsTable("SDOrganization") ? (String) dObj.getFirstRow("SDOrganization").get("NAME") : null;
	}

	// Every DepartmentDefinition row, cached until that table is written.
	public DataObject getDepartmentDO() throws DataAccessException {
		// On a miss, the whole table is read and cached with DepartmentDefinition as its dependent
		// table; a hit returns the cached DataObject as it is.
		DataObject deptDO = (DataObject) CacheUtil.getFromCache(DEPARTMENT_CACHE_KEY);
		if (deptDO == null) {
			deptDO = DataAccessUtil.getInstance().get("DepartmentDefinition", (Criteria) null);
			List<String> tables = new ArrayList<>();
			tables.add("DepartmentDefinition");
			CacheUtil.addToCache(DEPARTMENT_CACHE_KEY, deptDO, tables);
		}
		return deptDO;
	}

	// DEPTNAME of the department; null when there is no such department.
	public String getDepartmentName(Long deptId) throws DataAccessException {
		// Queries the store directly rather than using the cached getDepartmentDO.
		DataObject dObj = DataAccessUtil.getInstance().get("DepartmentDefinition",
				new Criteria(Column.getColumn("DepartmentDefinition", "DEPTID"), deptId, QueryConstants.EQUAL));
		return dObj != null && dObj.containsTable("DepartmentDefinition") ? (String) dObj.getFirstRow("DepartmentDefinition").get("DEPTNAME") : null;
	}

	// GlobalConfig PARAMVALUE for (category, parameter); null when absent.
	public Object getGlobalConfigParamValue(String category, String parameter) throws DataAccessException {
		// The value is a String from GlobalConfigUtil, returned under the Object type.
		return GlobalConfigUtil.getInstance().getGlobalConfigValue(category, parameter);
	}

	// Additional-field definitions (ColumnAliases rows: column, fixed length, numbers only) of a UDF table.
	public DataObject getUDFDO(String tableName) throws DataAccessException {
		return DataAccessUtil.getInstance().get("ColumnAliases", new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"), tableName, QueryConstants.EQUAL));
	}

	// Numeric code of a named product error.
	public int getAdventNetErrorCode(String errorName) {
		// Example: ER_NO_DATA_EXISTS sits at index 0 and gives 1001, and
		// ER_LICENSE_WSCOUNT_VIOLATION gives 1002.
		int index = ERROR_NAMES.indexOf(errorName);
		if (index < 0) {
			throw new IllegalArgumentException("Unknown error name " + errorName);
		}
		return 1001 + index;
	}

	/**
	 * Codes are 1001 plus the list position, so entries may be appended, but reordering or
	 * removing one changes existing codes.
	 */
	private static final List<String> ERROR_NAMES = java.util.Arrays.asList("ER_NO_DATA_EXISTS", "ER_LICENSE_WSCOUNT_VIOLATION");

	// Error name of the code (inverse of getAdventNetErrorCode).
	public String getAdventNetErrorString(int errorCode) {
		// Example: 1002 gives index 1, which is ER_LICENSE_WSCOUNT_VIOLATION; codes below 1001 or
		// past the end of the list throw.
		int index = errorCode - 1001;
		if (index < 0 || index >= ERROR_NAMES.size()) {
			throw new IllegalArgumentException("Unknown error code " + errorCode);
		}
		return ERROR_NAMES.get(index);
	}

	// Text of the error in the user's language (bundle key sdp.error.<error name>).
	public String getAdventNetErrorMsg(int errorCode) {
		// Unknown codes throw before any lookup, and a key missing from the bundle comes back as
		// the key text itself, such as sdp.error.ER_NO_DATA_EXISTS.
		return new SDResourceBundle(getUserId()).getString("sdp.error." + getAdventNetErrorString(errorCode));
	}

	// Scheme (http / https) and host[:port] of the server's web address, from the settings (GlobalConfig SERVER).
	public String getScheme() throws Exception {
		// Null when the SERVER / SCHEME setting is absent.
		return GlobalConfigUtil.getInstance().getGlobalConfigValue("SERVER", "SCHEME");
	}

	/**
	 * Reads SERVER / WEB_URL, the host[:port] part, and returns null when it is absent.
	 */
	public String getSDWebUrl() throws Exception {
		return GlobalConfigUtil.getInstance().getGlobalConfigValue("SERVER", "WEB_URL");
	}
}
