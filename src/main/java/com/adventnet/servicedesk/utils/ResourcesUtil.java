/*
 * Persistence access for the asset and resource code, forwarding straight to the Persistence bean
 * that DataAccessUtil.persistence resolves, plus locale, message bundle and user transaction
 * helpers. getForPersonality builds the only multi-table read here, joining SDOrganization to
 * VendorDefinition. SDResourceBundle relies on getLocale and getResourceBundle to pick its bundle.
 */
package com.adventnet.servicedesk.utils;

import java.util.Locale;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;
import javax.transaction.UserTransaction;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.UserTransactionImpl;

// Persistence facade for the asset / resource tables, plus the locale, message bundle and transaction helpers.
public class ResourcesUtil {

	/**
	 * Base name of the message bundle, visible to the rest of the package.
	 */
	static final String BUNDLE_NAME = "resources/ApplicationResources";

	private static final ResourcesUtil INSTANCE = new ResourcesUtil();

	private ResourcesUtil() {
	}

	public static ResourcesUtil getInstance() {
		return INSTANCE;
	}

	public DataObject get(SelectQuery query) throws DataAccessException {
		return DataAccessUtil.persistence().get(query);
	}

	public DataObject get(String tableName, Criteria criteria) throws DataAccessException {
		return DataAccessUtil.persistence().get(tableName, criteria);
	}

	// A personality is a main table with its detail tables; "OrganizationInfo" (vendors) is SDOrganization with its
	// VendorDefinition row (a site is an SDOrganization row too, with a SiteDefinition row instead).
	public DataObject getForPersonality(String personalityName, Criteria criteria) throws DataAccessException {
		// Any other personality name is rejected with IllegalArgumentException.
		if (!"OrganizationInfo".equals(personalityName)) {
			throw new IllegalArgumentException("Unknown personality " + personalityName);
		}
		SelectQuery sq = new SelectQueryImpl(Table.getTable("SDOrganization"));
		sq.addSelectColumn(Column.getColumn("SDOrganization", "*"));
		sq.addSelectColumn(Column.getColumn("VendorDefinition", "*"));
		// The inner join on ORG_ID = VENDORID drops SDOrganization rows that have no
		// VendorDefinition row, so sites never appear in the result.
		sq.addJoin(new Join("SDOrganization", "VendorDefinition", new String[] { "ORG_ID" }, new String[] { "VENDORID" }, Join.INNER_JOIN));
		// The caller's criteria may name columns of either joined table.
		sq.setCriteria(criteria);
		return get(sq);
	}

	public DataObject add(DataObject dataObject) throws DataAccessException {
		return DataAccessUtil.persistence().add(dataObject);
	}

	// Writes every pending operation of the DataObject (new, changed and deleted rows).
	public DataObject update(DataObject dataObject) throws DataAccessException {
		return DataAccessUtil.persistence().update(dataObject);
	}

	public void delete(Criteria criteria) throws DataAccessException {
		DataAccessUtil.persistence().delete(criteria);
	}

	public DataObject constructDataObject() throws DataAccessException {
		return DataAccessUtil.persistence().constructDataObject();
	}

	// Acts on the calling thread's transaction.
	public UserTransaction getUserTransaction() {
		return UserTransactionImpl.getUserTransaction();
	}

	// The locale the request's browser asks for.
	public Locale getLocale(HttpServletRequest request) {
		return request.getLocale();
	}

	// No per-user language is stored, so every user reads the server's locale.
	public Locale getLocale(Long userId) {
		// The userId is not consulted.
		return Locale.getDefault();
	}

	public ResourceBundle getResourceBundle(HttpServletRequest request) {
		// Returns the same bundle that SDResourceBundle(request) reads, in the browser's locale.
		return getResourceBundle(getLocale(request));
	}

	public ResourceBundle getResourceBundle(Locale locale) {
		// ResourceBundle.getBundle falls back to less specific bundles and then to default-locale
		// bundles, and throws MissingResourceException when no bundle of this base name exists.
		return ResourceBundle.getBundle(BUNDLE_NAME, locale);
	}
}
