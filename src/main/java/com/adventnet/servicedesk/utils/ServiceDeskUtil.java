package com.adventnet.servicedesk.utils;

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
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.util.CacheUtil;

// Product-wide helpers: current user, roles, sites, licence / edition questions, settings and transactions.
public class ServiceDeskUtil {

	private static final Logger LOGGER = Logger.getLogger(ServiceDeskUtil.class.getName());

	// Request (or, when kept, session) attribute holding the List<String> of failure messages for the page.
	public static final String FAILURE_MESSAGES = "failureMessages";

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
			if (ut.getStatus() != Status.STATUS_NO_TRANSACTION) {
				ut.rollback();
			}
		} catch (UnsupportedOperationException e) {
			throw e;
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, logMessage, e);
		}
	}

	// Queues a failure message for the page: in the request, or in the session when keepInSession.
	@SuppressWarnings("unchecked")
	public static void addFailureMessage(HttpServletRequest request, String message, boolean keepInSession) {
		List<String> messages;
		if (keepInSession) {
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
		messages.add(message);
	}

	public static Double getDouble2Dec(Double value) {
		if (value == null) {
			return null;
		}
		return BigDecimal.valueOf(value).setScale(2, RoundingMode.HALF_UP).doubleValue();
	}

	// ---- licence and edition (answered from the licence stand-in later)

	public static boolean isMSPLicense() {
		throw new UnsupportedOperationException("ServiceDeskUtil.isMSPLicense");
	}

	public static boolean isMSPOrSCP() {
		throw new UnsupportedOperationException("ServiceDeskUtil.isMSPOrSCP");
	}

	public boolean isAssetBuild() {
		throw new UnsupportedOperationException("ServiceDeskUtil.isAssetBuild");
	}

	public boolean IsSasBuild() {
		throw new UnsupportedOperationException("ServiceDeskUtil.IsSasBuild");
	}

	public boolean isModuleEnabled(String moduleName) {
		throw new UnsupportedOperationException("ServiceDeskUtil.isModuleEnabled");
	}

	// ---- current user, roles and sites

	public Long getUserId() {
		throw new UnsupportedOperationException("ServiceDeskUtil.getUserId");
	}

	public Long getLoggedInUserID(HttpServletRequest request) {
		throw new UnsupportedOperationException("ServiceDeskUtil.getLoggedInUserID");
	}

	public Long getSystemUser() {
		throw new UnsupportedOperationException("ServiceDeskUtil.getSystemUser");
	}

	public boolean isLoggedInUserRequester() {
		throw new UnsupportedOperationException("ServiceDeskUtil.isLoggedInUserRequester");
	}

	public boolean isUserContainsRole(String roleName) {
		throw new UnsupportedOperationException("ServiceDeskUtil.isUserContainsRole");
	}

	public boolean isUserContainsRole(String roleName, Long userId) {
		throw new UnsupportedOperationException("ServiceDeskUtil.isUserContainsRole");
	}

	public boolean isRestrictedAccess() {
		throw new UnsupportedOperationException("ServiceDeskUtil.isRestrictedAccess");
	}

	public boolean isRestrictedAccess(String moduleName, Long userId) {
		throw new UnsupportedOperationException("ServiceDeskUtil.isRestrictedAccess");
	}

	public boolean isSiteEnabled() {
		throw new UnsupportedOperationException("ServiceDeskUtil.isSiteEnabled");
	}

	// siteColumn null means ResourceLocation.SITEID.
	public void addSiteCriteria(SelectQuery query, Column siteColumn, Long userId) {
		throw new UnsupportedOperationException("ServiceDeskUtil.addSiteCriteria");
	}

	public Map<Long, String> getAllSitesToSelect(Long userId, Integer mode, Object filter, Object exclude, boolean includeAll) {
		throw new UnsupportedOperationException("ServiceDeskUtil.getAllSitesToSelect");
	}

	public List<Long> getAssociatedSites(Long userId) {
		throw new UnsupportedOperationException("ServiceDeskUtil.getAssociatedSites");
	}

	public Vector<Long> getUserSiteMappingCache(Long userId) {
		throw new UnsupportedOperationException("ServiceDeskUtil.getUserSiteMappingCache");
	}

	public Map<Long, String> getUserSites(Long userId) {
		throw new UnsupportedOperationException("ServiceDeskUtil.getUserSites");
	}

	public Long getUserSite(Long userId) {
		throw new UnsupportedOperationException("ServiceDeskUtil.getUserSite");
	}

	public String getLogiNameFromPasswordId(Long passwordId) {
		throw new UnsupportedOperationException("ServiceDeskUtil.getLogiNameFromPasswordId");
	}

	public String isDefaultBackupPwdChanged(DataObject dObj) {
		throw new UnsupportedOperationException("ServiceDeskUtil.isDefaultBackupPwdChanged");
	}

	public void toggleDefaultCredentialBanner(boolean show, boolean isGuest, Long loginId) {
		throw new UnsupportedOperationException("ServiceDeskUtil.toggleDefaultCredentialBanner");
	}

	// ---- names and lookups

	// FIRST_NAME of the AaaUser row; null when there is no such user.
	public String getUserName(Long userId) throws DataAccessException {
		DataObject dObj = DataAccessUtil.getInstance().get("AaaUser",
				new Criteria(Column.getColumn("AaaUser", "USER_ID"), userId, 0));
		return dObj != null && dObj.containsTable("AaaUser") ? (String) dObj.getFirstRow("AaaUser").get("FIRST_NAME") : null;
	}

	// NAME of the SDOrganization (site) row; null when there is no such site.
	public String getSiteName(long siteId) throws DataAccessException {
		DataObject dObj = DataAccessUtil.getInstance().get("SDOrganization",
				new Criteria(Column.getColumn("SDOrganization", "ORG_ID"), Long.valueOf(siteId), 0));
		return dObj != null && dObj.containsTable("SDOrganization") ? (String) dObj.getFirstRow("SDOrganization").get("NAME") : null;
	}

	// Every DepartmentDefinition row, cached until that table is written.
	public DataObject getDepartmentDO() throws DataAccessException {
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
		DataObject dObj = DataAccessUtil.getInstance().get("DepartmentDefinition",
				new Criteria(Column.getColumn("DepartmentDefinition", "DEPTID"), deptId, 0));
		return dObj != null && dObj.containsTable("DepartmentDefinition") ? (String) dObj.getFirstRow("DepartmentDefinition").get("DEPTNAME") : null;
	}

	// GlobalConfig PARAMVALUE for (category, parameter); null when absent.
	public Object getGlobalConfigParamValue(String category, String parameter) throws DataAccessException {
		return GlobalConfigUtil.getInstance().getGlobalConfigValue(category, parameter);
	}

	public DataObject getUDFDO(String tableName) {
		throw new UnsupportedOperationException("ServiceDeskUtil.getUDFDO");
	}

	public int getAdventNetErrorCode(String errorName) {
		throw new UnsupportedOperationException("ServiceDeskUtil.getAdventNetErrorCode");
	}

	public String getAdventNetErrorString(int errorCode) {
		throw new UnsupportedOperationException("ServiceDeskUtil.getAdventNetErrorString");
	}

	public String getAdventNetErrorMsg(int errorCode) {
		throw new UnsupportedOperationException("ServiceDeskUtil.getAdventNetErrorMsg");
	}

	public String getScheme() throws Exception {
		throw new UnsupportedOperationException("ServiceDeskUtil.getScheme");
	}

	public String getSDWebUrl() throws Exception {
		throw new UnsupportedOperationException("ServiceDeskUtil.getSDWebUrl");
	}
}
