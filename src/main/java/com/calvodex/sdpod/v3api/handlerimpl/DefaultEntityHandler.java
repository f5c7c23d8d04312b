package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.message.EntityMessages;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.apache.commons.lang3.tuple.Pair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Generic handler of one API entity: runs get / list / add / update / delete (and convenience
 * operations) of the entity's records, its metainfo, allowed values, history and trash. Entity
 * specific handlers extend it and override the protected hooks.
 */
public class DefaultEntityHandler {

	protected static final Logger LOGGER = Logger.getLogger(DefaultEntityHandler.class.getName());

	protected Entity entity;

	/** API key -> column of the entity's history table (keys: id, operation, description). */
	protected Map<String, String> historyColumns = new HashMap<>();

	/** API key -> column of the entity's history diff table (keys: field, old_value, new_value). */
	protected Map<String, String> historyDiffColumns = new HashMap<>();

	public DefaultEntityHandler(Entity entity) {
		this.entity = entity;
		historyColumns.put("id", "HISTORY_ID");
		historyColumns.put("operation", "OPERATION");
		historyDiffColumns.put("field", "FIELD");
		historyDiffColumns.put("old_value", "OLD_VALUE");
		historyDiffColumns.put("new_value", "NEW_VALUE");
	}

	// ---- request flow ----

	/**
	 * Runs the request (CRUD or convenience operation) and returns its result.
	 */
	public APIResult handleOperation(APIRequest apiRequest) throws Exception {
		throw new UnsupportedOperationException("DefaultEntityHandler.handleOperation");
	}

	/**
	 * Runs an internal request through the whole flow (authorization, validation, operation).
	 */
	public APIResult handleAPICall(APIRequest request) throws Exception {
		throw new UnsupportedOperationException("DefaultEntityHandler.handleAPICall");
	}

	/**
	 * Licence gate of the entity, asked for every request.
	 */
	public boolean isApiAllowedForCurrentLicense(APIRequest apiRequest) {
		throw new UnsupportedOperationException("DefaultEntityHandler.isApiAllowedForCurrentLicense");
	}

	/**
	 * Role check of the operation: allowed when no role is defined for it, or when the user holds
	 * one of the defined roles.
	 */
	public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception {
		if (definedRoles == null || definedRoles.isEmpty()) {
			return true;
		}
		for (int i = 0; i < definedRoles.length(); i++) {
			String role = definedRoles.getString(i);
			boolean hasRole = apiRequest != null && apiRequest.userId != null
					? ServiceDeskUtil.getInstance().isUserContainsRole(role, apiRequest.userId)
					: ServiceDeskUtil.getInstance().isUserContainsRole(role);
			if (hasRole) {
				return true;
			}
		}
		return false;
	}

	// ---- select queries and criteria ----

	/**
	 * Scoping criteria added to every select query of the entity's records; none in the base.
	 */
	public void applyScopingRulesForSelectQuery(SelectQuery query, APIRequest apiRequest) throws Exception {
	}

	/**
	 * Entity-level scope added to select queries; none in the base.
	 */
	public void applyEntityScope(SelectQuery query) {
	}

	/**
	 * Criteria of the list filter and search of list_info; null when there is none.
	 */
	protected Criteria getFilterCriteria(SelectQuery sq, ListInfo input, NavigationInfo parent) throws SDPAPIException {
		throw new UnsupportedOperationException("DefaultEntityHandler.getFilterCriteria");
	}

	/**
	 * Criteria of one search condition on the field's column (comparator: criteria code).
	 */
	protected Criteria getCriteriaForField(Field field, Object value, int comparator) throws Exception {
		return new Criteria(Column.getColumn(field.getTableName(), field.getColumnName()), value, comparator);
	}

	/**
	 * Criteria selecting live (excludeTrashCriteria true) or trashed records; null when the
	 * entity has no trash.
	 */
	protected Criteria getCriteriaForTrashEntities(boolean excludeTrashCriteria) {
		return null;
	}

	// ---- allowed values ----

	/**
	 * Fields returned for each record offered as an allowed value.
	 */
	protected String[] getFieldsForAllowedValues() {
		throw new UnsupportedOperationException("DefaultEntityHandler.getFieldsForAllowedValues");
	}

	/**
	 * Base criteria of the records offered as allowed values to a referring field; the base adds
	 * nothing to the given criteria.
	 */
	protected Criteria getBaseCriteriaForAllowedValues(Criteria toReturn, Entity referringEntity, Field referringField,
			Long referringEntityId, JSONObject thisEntityJSON, ArrayList<Long> currentValueInDB, APIRequest apiRequest) throws Exception {
		return toReturn;
	}

	/**
	 * Criteria (and extra joins) limiting the allowed values of this entity's lookup field
	 * referringField; the base keeps the given criteria.
	 */
	protected Criteria modifyCriteriaForReferEntityAllowedValues(Criteria baseCrit, Entity referEnt, Long id, Field referringField,
			Object referEntData, Object currentValueInDB, ArrayList<Join> joins, APIRequest apiRequest) throws Exception {
		return baseCrit;
	}

	/**
	 * Partial data (id, name) of a deleted record of the entity; null or empty when absent.
	 */
	protected JSONObject getPartialDataForDeletedRecords(Entity entity, Long id) throws Exception {
		throw new UnsupportedOperationException("DefaultEntityHandler.getPartialDataForDeletedRecords");
	}

	// ---- metainfo ----

	protected JSONObject getMetaInfoFor(APIRequest apiRequest) throws Exception {
		throw new UnsupportedOperationException("DefaultEntityHandler.getMetaInfoFor");
	}

	/**
	 * Whether the field appears in metainfo; the base shows every field.
	 */
	protected boolean includeFieldInMetainfo(Field field, InputData inputData, NavigationInfo parentInfo) {
		return true;
	}

	/**
	 * Whether sub field childField of reference field f is included.
	 */
	protected boolean includeChildFields(Field f, Field childField, InputData inputData) {
		throw new UnsupportedOperationException("DefaultEntityHandler.includeChildFields");
	}

	/**
	 * Extra attributes of a field in metainfo; none in the base.
	 */
	protected JSONObject getCustomAttributesForField(Field f, boolean includeSubFields, APIRequest apiRequest) {
		return new JSONObject();
	}

	/**
	 * UI link to the record.
	 */
	protected String generateLink(Long id, String fieldName, EntityBeanObject entityObj) {
		throw new UnsupportedOperationException("DefaultEntityHandler.generateLink");
	}

	public Map<String, Field> getDynamicFields(Field udfHolder) throws Exception {
		return UDFValueHandler.getDynamicFields(udfHolder);
	}

	// ---- delete and trash ----

	/**
	 * Whether delete moves records to trash; the base deletes them.
	 */
	protected boolean isTrashable() {
		return false;
	}

	/**
	 * Whether the record is in trash; never in the base, which has no trash.
	 */
	protected boolean isTrashedInstance(EntityBeanObject ebo) {
		return false;
	}

	protected void handleTrash(Map<Long, Pair<EntityBeanObject, DataObject>> entityData, Map<Long, EntityMessages> entityMessages,
			APIRequest request, boolean moveToTrash) throws Exception {
		throw new UnsupportedOperationException("DefaultEntityHandler.handleTrash");
	}

	/**
	 * Permanent delete of the current record.
	 */
	protected void handleDelete(DataObject entityDO, APIRequest apiRequest, EntityBeanObject entityJSON) throws Exception {
		throw new UnsupportedOperationException("DefaultEntityHandler.handleDelete");
	}

	protected void markAssociatedFilesAsDeleted(Long id, Entity entity) throws Exception {
		throw new UnsupportedOperationException("DefaultEntityHandler.markAssociatedFilesAsDeleted");
	}

	/**
	 * Fills the lists with the inline HTML attachment ids and the history attachment files of the
	 * current record.
	 */
	protected void getAttachmentstoDelete(ArrayList<Long> htmlAttachments, ArrayList<File> historyAttachments) throws Exception {
		throw new UnsupportedOperationException("DefaultEntityHandler.getAttachmentstoDelete");
	}

	protected void deleteHTMLContent(Long id, APIRequest apiRequest, ArrayList<Long> htmlAttachments) throws Exception {
		throw new UnsupportedOperationException("DefaultEntityHandler.deleteHTMLContent");
	}

	protected void deleteRecentItems(Long id, Entity entity) throws Exception {
		throw new UnsupportedOperationException("DefaultEntityHandler.deleteRecentItems");
	}

	// ---- history ----

	/**
	 * History operation name; an operation on a child entity is named <child>_<operation>.
	 */
	protected String getOperationNameForHistory(Entity entityObj, String operation, Map<String, Long> entityIDMap) {
		if (!entityObj.equals(this.entity)) {
			return entityObj.getName() + "_" + operation;
		}
		return operation;
	}

	/**
	 * Adds the history (and diff) rows of the operation into newdo and returns the diffs.
	 */
	protected List<FieldDiff> addHistoryForOperation(Object id, String operation, String desc, DataObject newdo,
			DataObject olddo, NavigationInfo info, EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception {
		throw new UnsupportedOperationException("DefaultEntityHandler.addHistoryForOperation");
	}

	/**
	 * Writes the parent's history entry for an operation on a child record.
	 */
	protected void addHistoryForChildOperation(Long parentId, Entity childEntity, String operation, String desc,
			EntityBeanObject childObj, DataObject childDO, Map<String, Long> entityIDMap) throws Exception {
		throw new UnsupportedOperationException("DefaultEntityHandler.addHistoryForChildOperation");
	}

	protected void propagateHistoryToParent(Object id, String operation, String desc, DataObject childDO, NavigationInfo info,
			List<FieldDiff> historyDiffValues, EntityBeanObject partialObj, Map<String, Long> entityIDMap, JSONObject additionalInfo) throws Exception {
		throw new UnsupportedOperationException("DefaultEntityHandler.propagateHistoryToParent");
	}

	/**
	 * Whether an operation on a child record adds a diff entry to the parent's history; always in
	 * the base.
	 */
	protected boolean diffEntryNeeded(Entity childEntity) {
		return true;
	}

	protected List<FieldDiff> getHistoryDiffValuesForChildOperation(Entity childEntity, EntityBeanObject partialObj, DataObject childDO) throws Exception {
		throw new UnsupportedOperationException("DefaultEntityHandler.getHistoryDiffValuesForChildOperation");
	}

	protected EntityBeanObject getPartialFieldsForParentHistory(DataObject newdo) throws Exception {
		throw new UnsupportedOperationException("DefaultEntityHandler.getPartialFieldsForParentHistory");
	}

	/**
	 * Appends the diff of field (holderField: its UDF holder, or null) between oldDO and newDO.
	 */
	protected void addDiffForField(DataObject oldDO, DataObject newDO, Field field, Field holderField, List<FieldDiff> diffs) throws Exception {
		throw new UnsupportedOperationException("DefaultEntityHandler.addDiffForField");
	}

	/**
	 * Adds the diff rows of historyDiffValues, linked to historyRow, into newDO.
	 */
	protected void fillHistoryDiffRow(Entity entityObj, List<FieldDiff> historyDiffValues, String historyDiffTable,
			DataObject newDO, DataObject oldDO, Row historyRow) throws Exception {
		throw new UnsupportedOperationException("DefaultEntityHandler.fillHistoryDiffRow");
	}

	/**
	 * Name recorded in a diff row for the field: its API name.
	 */
	protected String getColumnNameForHistoryDiff(Field field) {
		return field.getName();
	}

	/**
	 * {historyTable, historyDiffTable} for the navigation; null to use the entity's own tables.
	 */
	protected Map<String, String> getHistoryTables(NavigationInfo navigationInfo) throws Exception {
		throw new UnsupportedOperationException("DefaultEntityHandler.getHistoryTables");
	}

	/**
	 * Criteria limiting the history rows listed.
	 */
	protected Criteria getHistoryScopeCriteria(NavigationInfo navigationInfo) throws Exception {
		throw new UnsupportedOperationException("DefaultEntityHandler.getHistoryScopeCriteria");
	}

	/**
	 * Fills one history entry from its row (operation, diff of {field, previous_value,
	 * current_value}, description) and returns the same object.
	 */
	protected JSONObject transformHistoryJson(JSONObject historyJson, Row historyRow) throws Exception {
		throw new UnsupportedOperationException("DefaultEntityHandler.transformHistoryJson");
	}
}
