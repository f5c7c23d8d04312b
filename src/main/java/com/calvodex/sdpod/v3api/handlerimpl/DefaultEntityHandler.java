/*
 * Runs every operation of one entity from its metadata: the Entity gives tables, joins, fields,
 * fixed values and history tables, and this class builds queries and rows from them. handleAPICall
 * checks licence, parent existence, scope and roles, then handleOperation dispatches; both put the
 * request into APIContext for the call and restore the previous one, because the protected hooks
 * read the request from there. Reads go through buildQuery, then filter, trash, scope and parent
 * criteria, then readBeans, which passes rows through the entity's transformer. Writes build rows
 * with setValues, add history rows to the same DataObject and commit in writeInScope only when the
 * written record is still readable.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.api.validator.APIRequestValidator;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.EntityTransformer;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.interfaces.ApiInterfaceUtil;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.utils.DButilities;
import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;
import com.calvodex.sdpod.v3api.workflow.WorkFlowInstanceHandler;
import com.calvodex.sdpod.v3api.workflow.config.RuleConfig;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.logging.Logger;

import javax.transaction.Status;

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

	/**
	 * Entity whose metadata every query, row and history entry of this handler is built from.
	 */
	protected Entity entity;

	/** API key -> column of the entity's history table (keys: id, operation, description). */
	protected Map<String, String> historyColumns = new HashMap<>();

	/** API key -> column of the entity's history diff table (keys: field, old_value, new_value). */
	protected Map<String, String> historyDiffColumns = new HashMap<>();

	public DefaultEntityHandler(Entity entity) {
		this.entity = entity;
		// Default column names; a subclass may replace them. No description column is set, so
		// descriptions are neither written nor read unless a subclass adds that key.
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
		// The previous context request is kept and restored in finally, so a nested call
		// (handleAPICall calling this, or one handler calling another) leaves the outer request in
		// place.
		APIRequest outer = APIContext.getAPIRequest();
		APIContext.setAPIRequest(apiRequest);
		try {
			String op = apiRequest.convenienceOperationName;
			EntityOrRelationshipResponse er;
			// Common operations: GET [<id>/]history (without id: the history of every record in scope), GET <id>/_links and GET metainfo.
			if (op != null && apiRequest.operation == EntityOperation.GET && "history".equals(op) && entity.isHistoryNeeded()) {
				er = listHistory(apiRequest);
			} else if (op != null && apiRequest.operation == EntityOperation.GET && "_links".equals(op) && apiRequest.entityId != null) {
				er = recordLinks(apiRequest);
			} else if (op != null && apiRequest.operation == EntityOperation.GET && "allowed_values".equals(op)) {
				er = listAllowedValues(apiRequest);
			} else if (op != null && apiRequest.operation == EntityOperation.GET && "metainfo".equals(op)) {
				er = new EntityOrRelationshipResponse("metainfo");
				er.setData(getMetaInfoFor(apiRequest));
			} else if (op != null && apiRequest.operation == EntityOperation.UPDATE && "restore_from_trash".equals(op) && apiRequest.entityId != null && isTrashable()) {
				er = restoreRecord(apiRequest);
			} else if (op != null) {
				throw new SDPAPIException("Unknown operation " + op, 4007);
			} else switch (apiRequest.operation) {
			case GET:
				// A GET with an id reads one record; without an id it lists.
				er = apiRequest.entityId != null ? getRecord(apiRequest) : listRecords(apiRequest);
				break;
			case ADD:
				er = addRecord(apiRequest);
				break;
			case UPDATE:
				er = updateRecord(apiRequest);
				break;
			default:
				er = deleteRecords(apiRequest);
			}
			// The response is stored on the request (er and result) as well as returned.
			apiRequest.er = er;
			apiRequest.result = new APIResult(er);
			return apiRequest.result;
		} finally {
			APIContext.setAPIRequest(outer);
		}
	}

	/**
	 * Runs an internal request through the whole flow (authorization, validation, operation).
	 */
	public APIResult handleAPICall(APIRequest request) throws Exception {
		APIRequest outer = APIContext.getAPIRequest();
		APIContext.setAPIRequest(request);
		try {
			// The licence is checked first, so an unlicensed entity is refused before any record
			// is read.
			if (!isApiAllowedForCurrentLicense(request)) {
				throw new SDPAPIException("sdp.api.license.notallowed", 4002);
			}
			EntityBeanObject eob = null;
			Entity parent = request.navigationInfo == null ? null : request.navigationInfo.getParentEntity();
			Long parentId = parent == null ? null : request.entityIDMap.get(parent.getName());
			// The parent record is read through the parent's handler, so the parent's own scope
			// applies; a parent the user cannot read is reported as not existing.
			EntityBeanObject parentBean = parentId == null ? null : parent.getHandlerInstance().findBean(parentId);
			if (parentId != null && parentBean == null) {
				throw new SDPAPIException("No " + parent.getName() + " with id " + parentId, 4007, "id");
			}
			if (request.entityId != null) {
				// For a write, oldBean is the record as the user sees it before the change, which
				// updateRecord passes on to history; it is null when the record is missing or out
				// of scope.
				request.authInfo.oldBean = request.operation == EntityOperation.GET ? null : findBean(request.entityId);
				// eob is the input with the id added and goes to isAuthorized; a request without
				// an id, other than an add, passes null.
				eob = inputBean(request);
				eob.put("id", request.entityId);
			} else if (request.operation == EntityOperation.ADD) {
				eob = inputBean(request);
			}
			// What the user cannot read (out of scope, or not under the parent), the user cannot write.
			Long[] ids = request.operation == EntityOperation.GET ? null : request.inputData.getEntityIDs();
			for (int i = 0; ids != null && i < ids.length; i++) {
				if ((ids[i].equals(request.entityId) ? request.authInfo.oldBean : findBean(ids[i])) == null) {
					throw new SDPAPIException("No " + entity.getName() + " with id " + ids[i], 4007, "id");
				}
			}
			// The entity's roles of the operation, unless the request policy skips authorization without asking for a role check.
			boolean roleCheck = !request.requestPolicy.skipAuthorization || request.requestPolicy.getValidations().contains(APIRequestValidator.ValidationType.ROLE_CHECK);
			if (!isAuthorized(request.authInfo, roleCheck ? entity.getDefinedRoles(request.operation) : null, eob, request)) {
				throw new SDPAPIException(4002);
			}
			// Checked after the child's own authorization, and only when the path names a parent
			// record.
			if (parentBean != null && !isParentAuthorized(request, parentBean)) {
				throw new SDPAPIException(4002);
			}
			// handleOperation sets and restores the context itself, so this request is current
			// during the operation either way.
			return handleOperation(request);
		} finally {
			APIContext.setAPIRequest(outer);
		}
	}

	/**
	 * Under a parent path, the parent entity's handler asked about the parent record, without roles (the child's own make
	 * the role check): for the operation the child's handler named in parentOpertionToCheck, else GET for a read and
	 * UPDATE for a write of the child.
	 */
	boolean isParentAuthorized(APIRequest request, EntityBeanObject parentBean) throws Exception {
		// E.g. a write to a record under /requests/5/... asks request 5's handler about UPDATE
		// unless parentOpertionToCheck names another operation; the parent request has no input,
		// the same user and policy, and oldBean set to the parent record.
		Entity parent = request.navigationInfo.getParentEntity();
		EntityOperation operation = request.authInfo.parentOpertionToCheck != null ? request.authInfo.parentOpertionToCheck
				: request.operation == EntityOperation.GET ? EntityOperation.GET : EntityOperation.UPDATE;
		APIRequest parentRequest = APIRequest.getInstance(new InputData(new JSONObject(), parent, parentBean.getId()), null, request.isInternalCall(), operation);
		parentRequest.userId = request.userId;
		parentRequest.requestPolicy = request.requestPolicy;
		parentRequest.authInfo.oldBean = parentBean;
		// Roles and eob are null, so the base isAuthorized returns true; only a parent handler
		// that overrides it adds a record check.
		return parent.getHandlerInstance().isAuthorized(parentRequest.authInfo, null, null, parentRequest);
	}

	/**
	 * Licence gate of the entity, asked for every request: the base entities belong to every edition.
	 */
	public boolean isApiAllowedForCurrentLicense(APIRequest apiRequest) {
		return true;
	}

	// ---- get / list / add / update / delete ----

	protected EntityOrRelationshipResponse getRecord(APIRequest req) throws Exception {
		// A plain get is served from the entity's cache when it holds the record; a read from the database refreshes the cache.
		EntityBeanObject bean = req.operation == EntityOperation.GET && req.navigationInfo == null
				? (EntityBeanObject) ApiInterfaceUtil.getApiInterfaceImpl().getFromCache(entity, req.entityId) : null;
		// Only a GET outside a parent path tries the cache; after an add or update (writeInScope
		// calls this with ADD or UPDATE) the record is read again and handleCache is given that
		// operation.
		if (bean == null) {
			bean = findBean(req.entityId);
			if (bean == null) {
				throw new SDPAPIException("No " + entity.getName() + " with id " + req.entityId, 4007, "id");
			}
			ApiInterfaceUtil.getApiInterfaceImpl().handleCache(entity, bean, req.entityId, req.operation);
		}
		EntityOrRelationshipResponse er = new EntityOrRelationshipResponse(entity.getName());
		er.setData(bean);
		return er;
	}

	// The record as the API shows it (transformed), null when it does not exist or is out of scope.
	protected EntityBeanObject findBean(Long id) throws Exception {
		// Reads one record with every field through the same scope and parent criteria as a list,
		// so a record out of scope or not under the path's parent gives null. readBeans gets no
		// listInfo, so initListRendering is skipped but transformEntityJSON still runs.
		List<Field> fields = entity.getFields();
		SelectQuery sq = buildQuery(fields);
		Field idField = entity.getIdentifierField();
		sq.setCriteria(SDPAPIUtil.mergeCriteria(sq.getCriteria(), new Criteria(Column.getColumn(idField.getTableName(), idField.getColumnName()), id, QueryConstants.EQUAL)));
		applyEntityScope(sq);
		applyScopingRulesForSelectQuery(sq, APIContext.getAPIRequest());
		applyParentCriteria(sq, APIContext.getAPIRequest());
		List<EntityBeanObject> beans = readBeans(sq, fields, null, null);
		return beans.isEmpty() ? null : beans.get(0);
	}

	protected EntityOrRelationshipResponse listRecords(APIRequest req) throws Exception {
		ListInfo listInfo = req.inputData.getListInfo();
		// Without list_info an empty one is stored back on the input, so keys written later
		// (has_more_rows, total_count) have a place.
		if (listInfo == null) {
			listInfo = new ListInfo(new JSONObject());
			req.inputData.listInfoObj = listInfo;
		}
		JSONObject li = listInfo.getListInfo();
		List<Field> fields = new ArrayList<>();
		List<String> required = listInfo.getRequiredFields();
		for (Field f : entity.getFields()) {
			// With no fields_required every field is read; the identifier is always read because
			// rows are keyed by it.
			if (required == null || f.isIdentifier() || required.contains(f.getName())) {
				fields.add(f);
			}
		}
		if (required != null) {
			// Every requested name must be a field of the entity, else 4011 with that name.
			for (String name : required) {
				if (entity.getFieldByName(name) == null) {
					throw new SDPAPIException(4011, name);
				}
			}
		}
		SelectQuery sq = buildQuery(fields);
		// Filter criteria are built against sq because resolvePath adds the joins a dotted path
		// needs.
		Criteria criteria = getFilterCriteria(sq, listInfo, req.navigationInfo);
		// filter_by {"name": "trash"} lists the trashed records instead of the live ones.
		criteria = SDPAPIUtil.mergeCriteria(criteria, getCriteriaForTrashEntities(!isTrashable() || !"trash".equals(listInfo.getFilterName())));
		// Trash criteria exclude trashed records unless the entity is trashable and filter_by is
		// trash; the base returns null for both, so nothing is added.
		sq.setCriteria(SDPAPIUtil.mergeCriteria(sq.getCriteria(), criteria));
		// Entity scope, subclass scoping and parent criteria are applied in that order, after the
		// filter.
		applyEntityScope(sq);
		applyScopingRulesForSelectQuery(sq, req);
		applyParentCriteria(sq, req);
		// The default sort is the identifier, ascending; any sort_order other than desc (case
		// ignored) sorts ascending.
		String sortField = li.optString("sort_field", entity.getIdentifierField().getName());
		String sortOrder = li.optString("sort_order", "asc");
		Field sortOn = resolvePath(sq, sortField);
		sq.addSortColumn(new SortColumn(columnOf(sortOn), !"desc".equalsIgnoreCase(sortOrder)));
		// A non-identifier sort adds the id as a second key, so rows with equal sort values keep
		// one order across pages.
		if (!sortOn.isIdentifier()) {
			Field idField = entity.getIdentifierField();
			sq.addSortColumn(new SortColumn(Column.getColumn(idField.getTableName(), idField.getColumnName()), true));
		}
		// start_index is 1-based and at least 1; row_count defaults to 10 and is kept within
		// 1..1000, e.g. 0 becomes 1 and 5000 becomes 1000.
		int startIndex = Math.max(1, li.optInt("start_index", 1));
		int rowCount = Math.max(1, Math.min(li.optInt("row_count", 10), 1000));
		// The count is taken before the range is set, so it covers every matching record, not just
		// the page.
		if (li.optBoolean("get_total_count")) {
			li.put("total_count", DButilities.getInstance().executeAndGetCountFromDB(sq, 1));
		}
		// One row more than asked tells whether another page follows.
		sq.setRange(new Range(startIndex, rowCount + 1));
		List<EntityBeanObject> beans = readBeans(sq, fields, listInfo, req);
		// E.g. row_count 10 from start_index 21 fetches rows 21..31; if 11 come back,
		// has_more_rows is true and the eleventh is dropped.
		boolean hasMoreRows = beans.size() > rowCount;
		if (hasMoreRows) {
			beans.remove(rowCount);
		}
		li.put("has_more_rows", hasMoreRows);
		// row_count in the answer is the number of records returned, which can be fewer than asked
		// on the last page.
		JSONObject answer = new JSONObject().put("has_more_rows", hasMoreRows).put("start_index", startIndex)
				.put("row_count", beans.size()).put("sort_field", sortField).put("sort_order", sortOrder);
		if (li.has("total_count")) {
			answer.put("total_count", li.get("total_count"));
		}
		EntityOrRelationshipResponse er = new EntityOrRelationshipResponse(entity.getPluralName(), true);
		er.setData(new JSONArray(beans));
		er.setListInfo(answer);
		return er;
	}

	protected EntityOrRelationshipResponse addRecord(APIRequest req) throws Exception {
		JSONObject input = inputBean(req);
		Persistence persistence = ApiInterfaceUtil.getApiInterfaceImpl().getPersistence();
		DataObject dobj = persistence.constructDataObject();
		Row main = new Row(entity.getTableName());
		// The entity's fixed values go on every new main row; buildQuery filters on the same
		// values, so the added record can be read back.
		for (Map.Entry<String, Object> fixed : entity.getFixedValues().entrySet()) {
			main.set(fixed.getKey(), fixed.getValue());
		}
		Field idField = entity.getIdentifierField();
		// The id is taken from the new main row and written into each joined table's key column,
		// so all rows of the record share it.
		Object id = main.get(idField.getColumnName());
		dobj.addRow(main);
		for (Map.Entry<String, String> join : entity.getJoinTables().entrySet()) {
			Row row = new Row(join.getKey());
			row.set(join.getValue(), id);
			dobj.addRow(row);
		}
		// Under a parent path the child's reference to the parent, when absent, is the parent record.
		Entity parent = req.navigationInfo == null ? null : req.navigationInfo.getParentEntity();
		// The parent reference is filled only when the input leaves it out; a value given in the
		// input is kept.
		Field link = parent == null ? null : entity.getFieldByName(entity.getParentReference(parent));
		if (link != null && !input.has(link.getName())) {
			input.putOpt(link.getName(), req.entityIDMap.get(parent.getName()));
		}
		for (Field f : entity.getFields()) {
			// Fields absent from the input take their default (placeholders filled for the add).
			if (f.getDefaultValue() != null && !input.has(f.getName())
					&& ApiInterfaceUtil.getApiInterfaceImpl().hasValueForOperation(f.getDefaultValue(), EntityOperation.ADD)) {
				Object value = ApiInterfaceUtil.getApiInterfaceImpl().getPlaceHolderReplaceValue(f.getDefaultValue(), f, EntityOperation.ADD);
				if (value != null) {
					input.put(f.getName(), value);
				}
			}
			// The mandatory check runs after defaults, so a default can satisfy it; absent, null
			// and "" all count as missing (4012).
			if (f.isMandatory() && (!input.has(f.getName()) || input.isNull(f.getName()) || "".equals(input.opt(f.getName())))) {
				throw new SDPAPIException(4012, f.getName());
			}
		}
		// setValues rejects unknown fields and unknown references before anything is written.
		setValues(dobj, input, id);
		// History rows are added into the same DataObject, so they are written with the record.
		List<FieldDiff> diffs = addHistoryForOperation(id, "add", null, dobj, null, req.navigationInfo, null, null);
		// Set before writeInScope, which reads the record back by this id.
		req.entityId = (Long) id;
		req.inputData.setCurrentEntityID(req.entityId);
		return writeInScope(req, dobj, "add", diffs);
	}

	// Writes the added or edited record in a transaction (unless one is open), kept only when the record is then within
	// what the user may read (and under the parent of the path): what a user cannot read, the user cannot write.
	private EntityOrRelationshipResponse writeInScope(APIRequest req, DataObject dobj, String operation, List<FieldDiff> diffs) throws Exception {
		// Joins a transaction the caller already opened; only a transaction begun here is
		// committed and ended here.
		boolean ownTxn = ResourcesUtil.getInstance().getUserTransaction().getStatus() == Status.STATUS_NO_TRANSACTION;
		if (ownTxn) {
			req.beginTxn();
		}
		try {
			if ("add".equals(operation)) {
				ApiInterfaceUtil.getApiInterfaceImpl().getPersistence().add(dobj);
			} else {
				ApiInterfaceUtil.getApiInterfaceImpl().getPersistence().update(dobj);
			}
			// Under a parent path the parent's history is written inside the same transaction.
			historyToParent(req.entityId, operation, dobj, req, diffs);
			// Reading back through findBean applies scope and parent criteria to the written
			// record, and throwing here skips commitTxn; e.g. an edit under /parent/5/... that
			// moves the record to parent 6 fails here.
			if (findBean(req.entityId) == null) {
				throw new SDPAPIException("The record would be outside what you may access", 4002);
			}
			// getRecord rereads the record (the operation is not GET, so the cache is not used)
			// and passes it to handleCache.
			EntityOrRelationshipResponse er = getRecord(req);
			if (ownTxn) {
				req.commitTxn();
			}
			return er;
		} finally {
			// An owned transaction is always ended, also after an error.
			if (ownTxn) {
				req.endTxn();
			}
		}
	}

	protected EntityOrRelationshipResponse updateRecord(APIRequest req) throws Exception {
		// Rows are fetched under scope, so a record out of scope is reported as missing.
		DataObject olddo = fetchRows(req.entityId);
		if (olddo == null) {
			throw new SDPAPIException("No " + entity.getName() + " with id " + req.entityId, 4007, "id");
		}
		// The clone takes the changes, leaving olddo as the before image for the diffs.
		DataObject newdo = (DataObject) olddo.clone();
		JSONObject input = inputBean(req);
		for (Field f : entity.getFields()) {
			// On update only fields sent in the input are checked: a mandatory field may be left
			// out, but not sent as null or "".
			if (f.isMandatory() && input.has(f.getName()) && (input.isNull(f.getName()) || "".equals(input.opt(f.getName())))) {
				throw new SDPAPIException(4012, f.getName());
			}
		}
		setValues(newdo, input, req.entityId);
		List<FieldDiff> diffs = addHistoryForOperation(req.entityId, "edit", null, newdo, olddo, req.navigationInfo, req.authInfo.oldBean, null);
		return writeInScope(req, newdo, "edit", diffs);
	}

	protected EntityOrRelationshipResponse deleteRecords(APIRequest req) throws Exception {
		// A bulk request lists its ids in the input; otherwise the path id is the only one.
		Long[] ids = req.inputData.getEntityIDs() != null ? req.inputData.getEntityIDs() : new Long[] { req.entityId };
		EntityOrRelationshipResponse er = new EntityOrRelationshipResponse(entity.getName());
		for (Long id : ids) {
			// Ids are handled one at a time; a missing id stops the loop with 4007 after the
			// earlier ids are done.
			DataObject dobj = fetchRows(id);
			if (dobj == null) {
				throw new SDPAPIException("No " + entity.getName() + " with id " + id, 4007, "id");
			}
			EntityBeanObject bean = new EntityBeanObject();
			bean.put("id", id);
			// handleDelete reads the id from currentEntityID, not from its arguments.
			req.inputData.setCurrentEntityID(id);
			EntityMessages messages = new EntityMessages();
			messages.setEntityID(id);
			// A trashable entity moves a live record to trash; deleting a record already in trash,
			// or any record of an entity without trash, deletes it permanently.
			if (isTrashable() && !isTrashedInstance(bean)) {
				Map<Long, org.apache.commons.lang3.tuple.Pair<EntityBeanObject, DataObject>> data = new LinkedHashMap<>();
				data.put(id, org.apache.commons.lang3.tuple.Pair.of(bean, dobj));
				Map<Long, EntityMessages> all = new HashMap<>();
				all.put(id, messages);
				handleTrash(data, all, req, true);
			} else {
				handleDelete(dobj, req, bean);
				// The history goes in its own DataObject, written only when addHistoryForOperation
				// put something in it, since the record's rows are gone.
				DataObject history = ApiInterfaceUtil.getApiInterfaceImpl().getPersistence().constructDataObject();
				List<FieldDiff> diffs = addHistoryForOperation(id, "delete", null, history, null, req.navigationInfo, null, null);
				if (!diffs.isEmpty() || !history.isEmpty()) {
					ApiInterfaceUtil.getApiInterfaceImpl().getPersistence().add(history);
				}
				// Parent history for a delete is read from the rows fetched before the delete.
				historyToParent(id, "delete", dobj, req, diffs);
				// The deleted record is given to the cache with DELETE.
				ApiInterfaceUtil.getApiInterfaceImpl().handleCache(entity, bean, id, EntityOperation.DELETE);
			}
			// Only failed messages are added to the response.
			if (messages.hasFailure()) {
				er.addMessages(messages);
			}
		}
		return er;
	}

	// PUT <id>/restore_from_trash: the trashed record comes back (only a record in trash can).
	protected EntityOrRelationshipResponse restoreRecord(APIRequest req) throws Exception {
		DataObject dobj = fetchRows(req.entityId);
		if (dobj == null) {
			throw new SDPAPIException("No " + entity.getName() + " with id " + req.entityId, 4007, "id");
		}
		EntityBeanObject bean = new EntityBeanObject();
		bean.put("id", req.entityId);
		// isTrashedInstance decides; this branch is reached only for trashable entities, through
		// handleOperation's restore check.
		if (!isTrashedInstance(bean)) {
			throw new SDPAPIException("The record is not in trash", 4001, "id");
		}
		EntityMessages messages = new EntityMessages();
		messages.setEntityID(req.entityId);
		Map<Long, EntityMessages> all = new HashMap<>();
		all.put(req.entityId, messages);
		Map<Long, Pair<EntityBeanObject, DataObject>> data = new LinkedHashMap<>();
		data.put(req.entityId, Pair.of(bean, dobj));
		// moveToTrash false asks handleTrash to restore.
		handleTrash(data, all, req, false);
		// A failed restore returns the messages instead of the record.
		if (messages.hasFailure()) {
			EntityOrRelationshipResponse er = new EntityOrRelationshipResponse(entity.getName());
			er.addMessages(messages);
			return er;
		}
		return getRecord(req);
	}

	// The entity object of the input ({"<entity>": {...}}), empty when absent.
	protected EntityBeanObject inputBean(APIRequest req) {
		// A new bean each call, copied key by key from the input object under the entity's name,
		// so a subclass may add keys (as CustomModuleHandler does with created_by) without
		// changing the input JSON.
		EntityBeanObject bean = new EntityBeanObject();
		JSONObject json = req.inputData != null && req.inputData.getInputJSON() != null ? req.inputData.getInputJSON().optJSONObject(entity.getName()) : null;
		if (json != null) {
			for (String key : json.keySet()) {
				bean.put(key, json.get(key));
			}
		}
		return bean;
	}

	// Rows of the record in the main and joined tables, null when it does not exist.
	protected DataObject fetchRows(Long id) throws Exception {
		// Selects every column of the main and joined tables; joins are LEFT here, unlike
		// buildQuery, so a record with a missing joined row is still found and setValues can add
		// that row.
		Field idField = entity.getIdentifierField();
		SelectQuery sq = new SelectQueryImpl(Table.getTable(entity.getTableName()));
		sq.addSelectColumn(Column.getColumn(entity.getTableName(), "*"));
		for (Map.Entry<String, String> join : entity.getJoinTables().entrySet()) {
			sq.addJoin(new Join(entity.getTableName(), join.getKey(), new String[] { idField.getColumnName() }, new String[] { join.getValue() }, Join.LEFT_JOIN));
			sq.addSelectColumn(Column.getColumn(join.getKey(), "*"));
		}
		sq.setCriteria(new Criteria(Column.getColumn(entity.getTableName(), idField.getColumnName()), id, QueryConstants.EQUAL));
		// Scope rules apply here; parent criteria do not.
		applyEntityScope(sq);
		applyScopingRulesForSelectQuery(sq, APIContext.getAPIRequest());
		DataObject dobj = ApiInterfaceUtil.getApiInterfaceImpl().getPersistence().get(sq);
		// No main-table row means no record, so null.
		return dobj.containsTable(entity.getTableName()) ? dobj : null;
	}

	// Writes the input values into the record's rows (id: the record id, for a missing joined row).
	private void setValues(DataObject dobj, JSONObject input, Object id) throws Exception {
		for (String key : input.keySet()) {
			// Every input key must be a field name, else 4011.
			Field f = entity.getFieldByName(key);
			if (f == null) {
				throw new SDPAPIException(4011, key);
			}
			// Identifier and computed fields in the input are ignored.
			if (f.isIdentifier() || f.isComputed()) {
				continue;
			}
			Object value = input.get(key);
			// A reference may be sent as {"id": 7} or as 7; both store 7.
			if (f.getRefEntityName() != null && value instanceof JSONObject) {
				value = ((JSONObject) value).opt("id");
			}
			value = toColumnValue(f, value);
			// A reference id for which no partial data of the referenced record comes back is
			// rejected with 4001.
			if (f.getRefEntity() != null && value != null && SDPAPIUtil.getRefEntityPartialData(f.getRefEntity(), (Long) value).length() == 0) {
				throw new SDPAPIException(4001, key);
			}
			Row row = dobj.getFirstRow(f.getTableName());
			// A joined table without a row for this record gets one, its join column set to id.
			if (row == null) {
				row = new Row(f.getTableName());
				row.set(entity.getJoinTables().get(f.getTableName()), id);
				dobj.addRow(row);
			}
			row.set(f.getColumnName(), value);
			if (row.getOperationIndex() != 1) {
				dobj.updateRow(row);
			}
		}
	}

	// Id given for a reference field of the input ({"id": ..} or the id itself), null when none.
	protected Long inputId(EntityBeanObject input, String name) throws Exception {
		Object value = input.opt(name);
		// E.g. {"product": {"id": "12"}} or {"product": 12} gives 12 for a long field; an absent
		// key gives null.
		return (Long) toColumnValue(entity.getFieldByName(name), value instanceof JSONObject ? ((JSONObject) value).opt("id") : value);
	}

	// Input or search value as stored in the field's column.
	protected Object toColumnValue(Field f, Object value) throws SDPAPIException {
		// Null and JSON null both become null, so a field can be cleared.
		if (value == null || JSONObject.NULL.equals(value)) {
			return null;
		}
		try {
			switch (f.getType()) {
			case "long":
			case "datetime":
			case "date":
				// Dates are stored as longs like other longs; text is trimmed, so " 42 " becomes
				// 42, while "abc" raises NumberFormatException, reported as 4001 with the field
				// name.
				return value instanceof Number ? ((Number) value).longValue() : Long.valueOf(value.toString().trim());
			case "double":
				return value instanceof Number ? ((Number) value).doubleValue() : Double.valueOf(value.toString().trim());
			case "boolean":
				if (value instanceof Boolean) {
					return value;
				}
				// A boolean given as text must be true or false in any case.
				if (!"true".equalsIgnoreCase(value.toString()) && !"false".equalsIgnoreCase(value.toString())) {
					throw new SDPAPIException(4001, f.getName());
				}
				return Boolean.valueOf(value.toString());
			default:
				// Other types are stored as text: objects and arrays are refused, and a number 3
				// becomes "3".
				if (value instanceof JSONObject || value instanceof JSONArray) {
					throw new SDPAPIException(4001, f.getName());
				}
				return value.toString();
			}
		} catch (NumberFormatException e) {
			throw new SDPAPIException(4001, f.getName());
		}
	}

	// ---- reading records ----

	// Select of the entity's records: main table, joined tables, the fields' columns and, per reference field, the referenced id and name.
	protected SelectQuery buildQuery(List<Field> fields) {
		String table = entity.getTableName();
		Field idField = entity.getIdentifierField();
		SelectQuery sq = new SelectQueryImpl(Table.getTable(table));
		for (Map.Entry<String, String> join : entity.getJoinTables().entrySet()) {
			// Joined tables use INNER joins unless the entity marks them optional, so a record
			// lacking a required joined row is not read.
			sq.addJoin(new Join(table, join.getKey(), new String[] { idField.getColumnName() }, new String[] { join.getValue() },
					entity.isOptionalJoinTable(join.getKey()) ? Join.LEFT_JOIN : Join.INNER_JOIN));
		}
		// The id column is always selected because readBeans keys rows by it.
		sq.addSelectColumn(Column.getColumn(idField.getTableName(), idField.getColumnName()));
		for (Field f : fields) {
			// The identifier is selected above; computed fields are not selected.
			if (!f.isIdentifier() && !f.isComputed()) {
				sq.addSelectColumn(Column.getColumn(f.getTableName(), f.getColumnName()));
			}
			Entity ref = f.getRefEntity();
			if (ref != null) {
				// Each reference adds a LEFT join, so records with an empty reference are still
				// read.
				String alias = joinReference(sq, f);
				sq.addSelectColumn(Column.getColumn(alias, ref.getIdentifierField().getColumnName()));
				Field name = ref.getFieldByName("name");
				// The referenced name is selected only when it lives in the referenced entity's
				// main table, the one joined.
				if (name != null && name.getTableName().equals(ref.getTableName())) {
					sq.addSelectColumn(Column.getColumn(alias, name.getColumnName()));
				}
				for (String subName : f.getSubFieldNames()) {
					String[] path = subName.split("\\.");
					Field sub = ref.getFieldByName(path[0]);
					// A one-part sub field is a column of the joined table.
					if (path.length == 1) {
						sq.addSelectColumn(Column.getColumn(alias, sub.getColumnName()));
						continue;
					}
					if (!isSubFieldFetched(f, subName)) {
						continue;
					}
					// "request.total_cost": a field of the record the sub field refers to, through one more join
					Entity subRef = sub.getRefEntity();
					// E.g. for field a with sub field b.c, the table b refers to is joined under
					// alias REF_a_b and c's column is selected from it.
					sq.addJoin(new Join(new Table(ref.getTableName(), alias), new Table(subRef.getTableName(), subAlias(f, sub)), new String[] { sub.getColumnName() },
							new String[] { subRef.getIdentifierField().getColumnName() }, Join.LEFT_JOIN));
					sq.addSelectColumn(Column.getColumn(subAlias(f, sub), subRef.getFieldByName(path[1]).getColumnName()));
				}
			}
		}
		Criteria fixed = null;
		for (Map.Entry<String, Object> e : entity.getFixedValues().entrySet()) {
			fixed = SDPAPIUtil.mergeCriteria(fixed, new Criteria(Column.getColumn(table, e.getKey()), e.getValue(), QueryConstants.EQUAL));
		}
		// Fixed values are the query's only criteria so far; callers merge everything else into
		// them.
		sq.setCriteria(fixed);
		return sq;
	}

	/**
	 * Whether the sub field of f that goes through one more reference ("request.total_cost") is
	 * fetched; always in the base.
	 */
	protected boolean isSubFieldFetched(Field f, String subName) {
		return true;
	}

	// Left-joins the referenced entity's table; its alias is the table name unless the query already has that table.
	private String joinReference(SelectQuery sq, Field f) {
		// E.g. the first reference to a table is joined under the table's own name, and a second
		// reference field to the same table is joined as REF_<its field name>.
		Entity ref = f.getRefEntity();
		String alias = ref.getTableName();
		for (Table t : sq.getTableList()) {
			if (t.getTableAlias().equalsIgnoreCase(alias)) {
				// The table name is not reused when it is the base table (a reference to the
				// entity itself) or is already joined for another column.
				if (t == sq.getBaseTable() || !isJoinOf(sq, t, f)) {
					alias = "REF_" + f.getName();
				}
				break;
			}
		}
		sq.addJoin(new Join(Table.getTable(f.getTableName()), new Table(ref.getTableName(), alias), new String[] { f.getColumnName() },
				new String[] { ref.getIdentifierField().getColumnName() }, Join.LEFT_JOIN));
		return alias;
	}

	private static boolean isJoinOf(SelectQuery sq, Table t, Field f) {
		for (Join j : sq.getJoins()) {
			// A join belongs to this field when it targets t from f's column.
			if (j.getReferencedTable() == t && j.getBaseColumns()[0].equalsIgnoreCase(f.getColumnName())) {
				return true;
			}
		}
		return false;
	}

	// Field of a list_info path: "name", or "site.name" through a reference; "site.id" is the reference field itself.
	protected Field resolvePath(SelectQuery sq, String path) throws SDPAPIException {
		// Paths of one, two or three names are allowed; four or more give 4011.
		String[] parts = path.split("\\.");
		if (parts.length == 3) {
			// through a reference of a reference, e.g. "product_type.type.name"
			Field mid = resolvePath(sq, parts[0] + "." + parts[1]);
			Entity ref = mid.getRefEntity();
			Field sub = ref == null || mid.isIdentifier() ? null : ref.getFieldByName(parts[2]);
			// Only fields of the referenced main table can be reached, since only that table is
			// joined.
			if (sub == null || !sub.getTableName().equals(ref.getTableName())) {
				throw new SDPAPIException(4011, path);
			}
			// a.b.id returns the middle reference field b itself, without another join.
			if (sub.isIdentifier()) {
				return mid;
			}
			// The returned field carries the referenced table's own name, which sort and criteria
			// columns use, so the join must have that alias; when the name was taken, 4011.
			if (!joinReference(sq, mid).equals(ref.getTableName())) {
				throw new SDPAPIException(4011, path);
			}
			return sub;
		}
		Field f = entity.getFieldByName(parts[0]);
		if (f == null || parts.length > 2) {
			throw new SDPAPIException(4011, path);
		}
		if (parts.length == 2) {
			Entity ref = f.getRefEntity();
			Field sub = ref == null ? null : ref.getFieldByName(parts[1]);
			if (sub == null || !sub.getTableName().equals(ref.getTableName())) {
				throw new SDPAPIException(4011, path);
			}
			if (sub.isIdentifier()) {
				return f;
			}
			String alias = joinReference(sq, f);
			if (!alias.equals(ref.getTableName())) {
				throw new SDPAPIException(4011, path);
			}
			return sub;
		}
		return f;
	}

	private static Column columnOf(Field f) {
		return Column.getColumn(f.getTableName(), f.getColumnName());
	}

	// Runs the query and builds the beans in row order; a list (listInfo set) goes through the transformer's list hooks.
	protected List<EntityBeanObject> readBeans(SelectQuery sq, List<Field> fields, ListInfo listInfo, APIRequest req) throws Exception {
		// One query for all records; joined and referenced tables come back in the same DataObject
		// and are matched by key below.
		DataObject dobj = ApiInterfaceUtil.getApiInterfaceImpl().getReadOnlyPersistence().get(sq);
		Field idField = entity.getIdentifierField();
		Map<Long, Object[]> resultObj = new LinkedHashMap<>();
		Object[] header = new Object[fields.size()];
		for (int i = 0; i < fields.size(); i++) {
			header[i] = fields.get(i).getName();
		}
		// Key 0: the column names; then one entry per record.
		resultObj.put(0L, header);
		// byTable caches, per table or alias, its rows indexed by key column, so each is indexed
		// once per call.
		Map<String, Map<Object, Row>> byTable = new HashMap<>();
		for (Iterator<Row> it = dobj.getRows(entity.getTableName()); it != null && it.hasNext();) {
			Row row = it.next();
			Object[] values = new Object[fields.size()];
			for (int i = 0; i < fields.size(); i++) {
				Field f = fields.get(i);
				// Values of joined-table fields are found through the join column holding the
				// record id; a missing joined row gives null.
				Row r = f.getTableName().equals(entity.getTableName()) ? row
						: index(dobj, byTable, f.getTableName(), entity.getJoinTables().get(f.getTableName())).get(row.get(idField.getColumnName()));
				values[i] = r == null || f.isComputed() ? null : r.get(f.getColumnName());
			}
			// The LinkedHashMap keeps the query's sort order.
			resultObj.put(row.getLong(idField.getColumnName()), values);
		}
		EntityTransformer transformer = entity.getTransformerInstance();
		if (listInfo != null) {
			// Only lists call initListRendering, and the header entry at key 0 is included in what
			// it gets.
			transformer.initListRendering(req, resultObj);
		}
		List<EntityBeanObject> beans = new ArrayList<>();
		for (Map.Entry<Long, Object[]> e : resultObj.entrySet()) {
			// The header entry is skipped.
			if (e.getKey() == 0L) {
				continue;
			}
			EntityBeanObject bean = new EntityBeanObject();
			for (int i = 0; i < fields.size(); i++) {
				Field f = fields.get(i);
				Object value = e.getValue()[i];
				Entity ref = f.getRefEntity();
				if (ref == null) {
					bean.put(f, toDisplayValue(f, value));
					continue;
				}
				Field refId = ref.getIdentifierField();
				// The id goes first so the name call adds to the same object.
				transformer.putRefObjectForListView(bean, f, ref, refId, value, listInfo);
				Field refName = ref.getFieldByName("name");
				// The name is found by the reference id among the rows of the alias the reference
				// was joined under; a row not fetched gives a null name.
				if (refName != null && value != null) {
					String alias = aliasOf(sq, f);
					Row refRow = index(dobj, byTable, alias, refId.getColumnName()).get(value);
					transformer.putRefObjectForListView(bean, f, ref, refName, refRow == null ? null : refRow.get(refName.getColumnName()), listInfo);
				}
				if (value != null && !f.getSubFieldNames().isEmpty()) {
					// Sub fields are filled only for a set reference, inside the object just
					// built.
					putSubFields(bean.getEntityBeanObject(f.getName()), f, index(dobj, byTable, aliasOf(sq, f), refId.getColumnName()).get(value), dobj, byTable);
				}
			}
			// Each bean gets a new, empty additionalInfo map; navInfo is null for findBean's
			// reads.
			transformer.transformEntityJSON(bean, listInfo, new HashMap<>(), req == null ? null : req.navigationInfo);
			beans.add(bean);
		}
		return beans;
	}

	// The sub fields of a reference inside its object; a sub field that is itself a reference shows as {"id": ..},
	// with the fields named "<sub field>.<field>" of the record it refers to.
	private void putSubFields(EntityBeanObject refBean, Field f, Row refRow, DataObject dobj, Map<String, Map<Object, Row>> byTable) throws Exception {
		for (String subName : f.getSubFieldNames()) {
			String[] path = subName.split("\\.");
			Field sub = f.getRefEntity().getFieldByName(path[0]);
			// A missing referenced row leaves every sub field null.
			Object value = refRow == null ? null : refRow.get(sub.getColumnName());
			Entity subRef = sub.getRefEntity();
			if (path.length > 1) {
				// A two-part sub field reads the row joined under subAlias, matched by the sub
				// reference's id.
				Row row = value == null ? null : index(dobj, byTable, subAlias(f, sub), subRef.getIdentifierField().getColumnName()).get(value);
				if (row != null) {
					Field leaf = subRef.getFieldByName(path[1]);
					refBean.getEntityBeanObject(sub.getName()).put(leaf, toDisplayValue(leaf, row.get(leaf.getColumnName())));
				}
				continue;
			}
			// A one-part sub field that is a reference shows as EntityBeanUtil's object for that
			// id, e.g. value 42 gives the referenced entity's object for 42; a plain value goes
			// through toDisplayValue.
			refBean.put(sub, value == null ? null : subRef != null ? EntityBeanUtil.getTempObject(subRef, ((Number) value).longValue()) : toDisplayValue(sub, value));
		}
	}

	private static String subAlias(Field f, Field sub) {
		// E.g. field a and sub field b give REF_a_b; buildQuery and putSubFields both build it
		// here, so they match.
		return "REF_" + f.getName() + "_" + sub.getName();
	}

	private static String aliasOf(SelectQuery sq, Field f) {
		// Finds the alias the reference was joined under by base table, column and target table;
		// without such a join, the referenced table's name.
		for (Join j : sq.getJoins()) {
			if (j.getBaseColumns()[0].equalsIgnoreCase(f.getColumnName()) && j.getBaseTable().getTableName().equals(f.getTableName())
					&& j.getReferencedTable().getTableName().equals(f.getRefEntity().getTableName())) {
				return j.getReferencedTable().getTableAlias();
			}
		}
		return f.getRefEntity().getTableName();
	}

	// Rows of a fetched table (or alias) by the value of keyColumn.
	private static Map<Object, Row> index(DataObject dobj, Map<String, Map<Object, Row>> byTable, String table, String keyColumn) throws Exception {
		Map<Object, Row> map = byTable.get(table);
		// Built once per table and call; a table not in the result gives an empty map, and rows
		// sharing a key keep the last one.
		if (map == null) {
			map = new HashMap<>();
			if (dobj.containsTable(table)) {
				for (Iterator<Row> it = dobj.getRows(table); it.hasNext();) {
					Row r = it.next();
					map.put(r.get(keyColumn), r);
				}
			}
			byTable.put(table, map);
		}
		return map;
	}

	protected Object toDisplayValue(Field f, Object value) throws Exception {
		// With a FieldType the type decides (dates, hidden passwords); otherwise only null
		// changes, to JSON null.
		if (f.getFieldType() != null) {
			return f.getFieldType().getValueToDisplay(value, f);
		}
		return value == null ? JSONObject.NULL : value;
	}

	/**
	 * Role check of the operation: allowed when no role is defined for it, or when the user holds
	 * one of the defined roles.
	 */
	public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception {
		// No roles defined means every user is allowed.
		if (definedRoles == null || definedRoles.isEmpty()) {
			return true;
		}
		for (int i = 0; i < definedRoles.length(); i++) {
			String role = definedRoles.getString(i);
			// With a known user id the role is checked for that user, otherwise without an id; any
			// one role of the list suffices.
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

	// Under a parent path (parent id in entityIDMap): only this entity's records whose reference path to the parent holds its id.
	private void applyParentCriteria(SelectQuery sq, APIRequest req) throws Exception {
		// Applies only when this handler's entity is the request's entity, so reads of a parent or
		// referenced entity during the same request are not tied to the parent id.
		Entity parent = req == null || req.navigationInfo == null || !entity.equals(req.entity) ? null : req.navigationInfo.getParentEntity();
		Long parentId = parent == null ? null : req.entityIDMap.get(parent.getName());
		if (parentId != null) {
			// The parent reference may be a dotted path, joined as list paths are; with parent id
			// 5 its column must equal 5.
			Field link = resolvePath(sq, entity.getParentReference(parent));
			sq.setCriteria(SDPAPIUtil.mergeCriteria(sq.getCriteria(), getCriteriaForField(link, parentId, QueryConstants.EQUAL)));
		}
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
		// No list_info, no criteria.
		if (input == null) {
			return null;
		}
		JSONObject li = input.getListInfo();
		Criteria result = null;
		try {
			JSONObject searchFields = li.optJSONObject("search_fields");
			if (searchFields != null) {
				for (String path : searchFields.keySet()) {
					Field f = resolvePath(sq, path);
					Object value = searchFields.get(path);
					// Plain text fields match as substrings (LIKE *value*); references, numbers
					// and other types match exactly; every search_fields entry is merged in.
					boolean text = "string".equals(f.getType()) && f.getRefEntityName() == null;
					result = SDPAPIUtil.mergeCriteria(result, getCriteriaForField(f, text ? "*" + value + "*" : value, text ? QueryConstants.LIKE : QueryConstants.EQUAL));
				}
			}
			Object searchCriteria = li.opt("search_criteria");
			if (searchCriteria instanceof JSONObject) {
				result = SDPAPIUtil.mergeCriteria(result, searchCriteria(sq, (JSONObject) searchCriteria));
			} else if (searchCriteria instanceof JSONArray) {
				result = SDPAPIUtil.mergeCriteria(result, searchCriteria(sq, (JSONArray) searchCriteria));
			}
		} catch (SDPAPIException e) {
			throw e;
		} catch (Exception e) {
			// Other errors, such as a condition without "field", become 4001 on search_criteria;
			// API errors pass through unchanged.
			throw new SDPAPIException(e.getMessage(), 4001, "search_criteria");
		}
		return result;
	}

	// Conditions joined in order by their logical_operator (AND when absent); children group as brackets.
	private Criteria searchCriteria(SelectQuery sq, JSONArray conditions) throws Exception {
		Criteria result = null;
		for (int i = 0; i < conditions.length(); i++) {
			JSONObject condition = conditions.getJSONObject(i);
			Criteria c = searchCriteria(sq, condition);
			// Applied left to right without precedence: a, then b with or, then c with and gives
			// (a or b) and c; the first condition's operator is ignored.
			result = result == null ? c : "or".equalsIgnoreCase(condition.optString("logical_operator")) ? result.or(c) : result.and(c);
		}
		return result;
	}

	private Criteria searchCriteria(SelectQuery sq, JSONObject condition) throws Exception {
		Field f = resolvePath(sq, condition.getString("field"));
		String op = condition.optString("condition", "is").trim().toLowerCase();
		// values wins over value when both are given.
		Object value = condition.has("values") ? condition.get("values") : condition.opt("value");
		if (value instanceof JSONObject) {
			value = ((JSONObject) value).opt("id");
		}
		Object[] values = null;
		if (value instanceof JSONArray) {
			JSONArray array = (JSONArray) value;
			values = new Object[array.length()];
			for (int i = 0; i < values.length; i++) {
				// Array elements given as {"id": ..} are reduced to their id.
				Object v = array.opt(i) instanceof JSONObject ? ((JSONObject) array.opt(i)).opt("id") : array.opt(i);
				values[i] = JSONObject.NULL.equals(v) ? null : v;
			}
			// A one-element array becomes a single value, so it compares with EQUAL rather than
			// IN.
			value = values.length == 1 ? values[0] : values;
		}
		if (JSONObject.NULL.equals(value)) {
			value = null;
		}
		Criteria c;
		switch (op) {
		case "is":
		case "=":
		case "in":
			// is, = and in are one operator: several values give IN, a single value EQUAL; the
			// negated forms work the same way.
			c = getCriteriaForField(f, value, value != null && value.getClass().isArray() ? QueryConstants.IN : QueryConstants.EQUAL);
			break;
		case "is not":
		case "!=":
		case "not in":
			c = getCriteriaForField(f, value, value != null && value.getClass().isArray() ? QueryConstants.NOT_IN : QueryConstants.NOT_EQUAL);
			break;
		case "contains":
		case "like":
			// LIKE patterns use * as the wildcard around the value.
			c = getCriteriaForField(f, "*" + value + "*", QueryConstants.LIKE);
			break;
		case "starts with":
			c = getCriteriaForField(f, value + "*", QueryConstants.LIKE);
			break;
		case "ends with":
			c = getCriteriaForField(f, "*" + value, QueryConstants.LIKE);
			break;
		default:
			throw new SDPAPIException("Unknown condition " + op, 4001, "condition");
		}
		JSONArray children = condition.optJSONArray("children");
		if (children != null && children.length() > 0) {
			Criteria group = searchCriteria(sq, children);
			// Children form one bracket, joined to this condition by the first child's
			// logical_operator (AND when absent).
			c = "or".equalsIgnoreCase(children.getJSONObject(0).optString("logical_operator")) ? c.or(group) : c.and(group);
		}
		return c;
	}

	/**
	 * Criteria of one search condition on the field's column (comparator: criteria code).
	 */
	protected Criteria getCriteriaForField(Field field, Object value, int comparator) throws Exception {
		Object stored;
		// LIKE values stay text, wildcards included, without toColumnValue; other values are
		// converted to the column's type, element by element for IN lists.
		if (comparator == QueryConstants.LIKE) {
			stored = value == null ? null : value.toString();
		} else if (value != null && value.getClass().isArray()) {
			Object[] in = (Object[]) value;
			Object[] out = new Object[in.length];
			for (int i = 0; i < in.length; i++) {
				out[i] = toColumnValue(field, in[i]);
			}
			stored = out;
		} else {
			stored = toColumnValue(field, value);
		}
		// Text comparisons ignore case.
		return new Criteria(Column.getColumn(field.getTableName(), field.getColumnName()), stored, comparator, !"string".equals(field.getType()));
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
		// Overrides may name more fields; names that are not fields of the entity are skipped by
		// listAllowedValues.
		return new String[] { "id", "name" };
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
		// Records are read by id without any inactive / trash filter, so deleted ones are found too.
		EntityBeanObject bean = entity.getHandlerInstance().findBean(id);
		// The given entity's handler is used, so its scope still applies; an unreadable record
		// gives an empty object, and name is left out when the bean has none.
		JSONObject partial = new JSONObject();
		if (bean != null) {
			partial.put("id", bean.get("id"));
			if (bean.has("name")) {
				partial.put("name", bean.get("name"));
			}
		}
		return partial;
	}

	// ---- metainfo ----

	// {"name", "plural_name", "fields": {<name>: {"name", "type", "mandatory", "lookup_entity"?}}}, fields as includeFieldInMetainfo admits.
	protected JSONObject getMetaInfoFor(APIRequest apiRequest) throws Exception {
		JSONObject fields = new JSONObject();
		// The UDF fields defined for an entity without a holder field show under the "udf_fields" holder.
		List<Field> all = new ArrayList<>(entity.getFields());
		Field udfHolder = UDFValueHandler.getUDFHolder(entity);
		// The holder is added only when UDF fields exist for it.
		if (!all.contains(udfHolder) && !getDynamicFields(udfHolder).isEmpty()) {
			all.add(udfHolder);
		}
		for (Field f : all) {
			if (includeFieldInMetainfo(f, apiRequest.inputData, apiRequest.navigationInfo)) {
				JSONObject meta = new JSONObject().put("name", f.getName()).put("type", f.getType()).put("mandatory", f.isMandatory());
				if (f.getRefEntityName() != null) {
					meta.put("lookup_entity", f.getRefEntityName());
				}
				if (f.isIdentifier()) {
					meta.put("identifier", true);
				}
				// A reference shows the fields of the referenced entity that includeChildFields admits.
				JSONObject children = new JSONObject();
				// A field that is not a reference has no children.
				for (Field child : f.getRefEntity() == null ? List.<Field>of() : f.getRefEntity().getFields()) {
					if (includeChildFields(f, child, apiRequest.inputData)) {
						children.put(child.getName(), new JSONObject().put("name", child.getName()).put("type", child.getType()));
					}
				}
				// A UDF holder shows its UDF fields, each with the attributes getCustomAttributesForField adds.
				for (Field udf : f.isUDFFieldHolder() ? getDynamicFields(f).values() : List.<Field>of()) {
					// A UDF without a type is shown as string.
					JSONObject udfMeta = new JSONObject().put("name", udf.getName()).put("type", udf.getType() != null ? udf.getType() : "string")
							.put("display_type", udf.getDisplayType()).put("multi_select", udf.isCollection()).putOpt("lookup_entity", udf.getRefEntityName());
					JSONObject custom = getCustomAttributesForField(udf, false, apiRequest);
					for (String key : custom.keySet()) {
						udfMeta.put(key, custom.get(key));
					}
					children.put(udf.getName(), udfMeta);
				}
				// org.json's put with null removes the key, so a field with no children has no
				// fields key.
				meta.put("fields", children.isEmpty() ? null : children);
				// Custom attributes are applied last and may overwrite the standard keys.
				JSONObject custom = getCustomAttributesForField(f, !children.isEmpty(), apiRequest);
				for (String key : custom.keySet()) {
					meta.put(key, custom.get(key));
				}
				fields.put(f.getName(), meta);
			}
		}
		JSONObject meta = new JSONObject().put("name", entity.getName()).put("plural_name", entity.getPluralName()).put("fields", fields);
		// Workflow rule configuration (input "workflow_type"): the base module and the modules a rule of that type may extend.
		String workflowType = apiRequest.inputData.getInputJSON() == null ? null : apiRequest.inputData.getInputJSON().optString("workflow_type", null);
		// Only workflow handlers answer workflow_type; other handlers ignore it.
		if (workflowType != null && this instanceof WorkFlowInstanceHandler) {
			WorkFlowInstanceHandler workflow = (WorkFlowInstanceHandler) this;
			meta.put("base_entity", workflow.getBaseEntityName()).put("extended_modules", workflow.getAllowedExtendedModulesList(new RuleConfig(workflowType)));
		}
		return meta;
	}

	// Allowed values of the lookup field named by input "field" (of record entityId, if given): the referenced
	// entity's records as its getBaseCriteriaForAllowedValues and this entity's modifyCriteriaForReferEntityAllowedValues allow.
	protected EntityOrRelationshipResponse listAllowedValues(APIRequest req) throws Exception {
		// Input field names the lookup field; a missing or non-reference field gives 4011 on
		// field.
		String name = req.inputData.getInputJSON().optString("field");
		Field field = entity.getFieldByName(name);
		Entity ref = field == null ? null : field.getRefEntity();
		if (ref == null) {
			throw new SDPAPIException(4011, "field");
		}
		DefaultEntityHandler refHandler = ref.getHandlerInstance();
		ArrayList<Long> current = new ArrayList<>();
		if (req.entityId != null) {
			// With a record id, the record's stored value of the field is passed to both hooks as
			// the current value.
			DataObject rows = fetchRows(req.entityId);
			if (rows == null) {
				throw new SDPAPIException("No " + entity.getName() + " with id " + req.entityId, 4007, "id");
			}
			Object value = rows.containsTable(field.getTableName()) ? rows.getFirstValue(field.getTableName(), field.getColumnName()) : null;
			if (value != null) {
				current.add((Long) value);
			}
		}
		// The referenced entity's handler sets the base criteria; this handler then narrows them
		// and may add joins.
		Criteria crit = refHandler.getBaseCriteriaForAllowedValues(null, entity, field, req.entityId, null, current, req);
		ArrayList<Join> joins = new ArrayList<>();
		crit = modifyCriteriaForReferEntityAllowedValues(crit, ref, req.entityId, field, null, current.isEmpty() ? null : current.get(0), joins, req);
		List<Field> fields = new ArrayList<>();
		for (String fieldName : refHandler.getFieldsForAllowedValues()) {
			if (ref.getFieldByName(fieldName) != null) {
				fields.add(ref.getFieldByName(fieldName));
			}
		}
		SelectQuery sq = refHandler.buildQuery(fields);
		for (Join join : joins) {
			sq.addJoin(join);
		}
		// There is no paging: every record the fixed values and the two hooks allow is returned,
		// sorted by name when the entity has one, else by id.
		sq.setCriteria(SDPAPIUtil.mergeCriteria(sq.getCriteria(), crit));
		Field sortOn = ref.getFieldByName("name") != null ? ref.getFieldByName("name") : ref.getIdentifierField();
		sq.addSortColumn(new SortColumn(columnOf(sortOn), true));
		EntityOrRelationshipResponse er = new EntityOrRelationshipResponse(ref.getPluralName(), true);
		er.setData(new JSONArray(refHandler.readBeans(sq, fields, null, req)));
		return er;
	}

	/**
	 * Whether the field appears in metainfo; the base shows every field.
	 */
	protected boolean includeFieldInMetainfo(Field field, InputData inputData, NavigationInfo parentInfo) {
		return true;
	}

	/**
	 * Whether sub field childField of reference field f is included: the sub fields the reference
	 * shows besides id and name (as get and list output them).
	 */
	protected boolean includeChildFields(Field f, Field childField, InputData inputData) {
		return f.getSubFieldNames().contains(childField.getName());
	}

	/**
	 * Extra attributes of a field in metainfo; none in the base.
	 */
	protected JSONObject getCustomAttributesForField(Field f, boolean includeSubFields, APIRequest apiRequest) {
		return new JSONObject();
	}

	/**
	 * UI link to the record: absolute from the server's scheme and web address, relative when
	 * these cannot be read.
	 */
	protected String generateLink(Long id, String fieldName, EntityBeanObject entityObj) {
		// E.g. id 9 of an entity whose plural name is assets gives <scheme>://<web
		// address>/ui/assets?mode=details&id=9.
		String path = "/ui/" + entity.getPluralName() + "?mode=details&id=" + id;
		try {
			return ServiceDeskUtil.getInstance().getScheme() + "://" + ServiceDeskUtil.getInstance().getSDWebUrl() + path;
		} catch (Exception e) {
			return path;
		}
	}

	// GET <id>/_links: the record's UI link and, for workflow entities, its API URL.
	private EntityOrRelationshipResponse recordLinks(APIRequest req) throws Exception {
		EntityBeanObject bean = findBean(req.entityId);
		if (bean == null) {
			throw new SDPAPIException("No " + entity.getName() + " with id " + req.entityId, 4007, "id");
		}
		// The record must be readable first; putOpt leaves api_url out when the workflow handler
		// returns null.
		JSONObject links = new JSONObject().put("web_url", generateLink(req.entityId, null, bean));
		if (this instanceof WorkFlowInstanceHandler) {
			links.putOpt("api_url", ((WorkFlowInstanceHandler) this).getAPIURLPath(WorkFlowInstanceHandler.ENTITY_OPERATION_TYPE.GET, bean));
		}
		EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("_links");
		er.setData(links);
		return er;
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

	/**
	 * deleteRecords and restoreRecord call this only for trashable entities, so a subclass whose
	 * isTrashable returns true must override it.
	 */
	protected void handleTrash(Map<Long, Pair<EntityBeanObject, DataObject>> entityData, Map<Long, EntityMessages> entityMessages,
			APIRequest request, boolean moveToTrash) throws Exception {
		// Entities without trash refuse trash and restore.
		throw new SDPAPIException(4002);
	}

	/**
	 * Permanent delete of the current record.
	 */
	protected void handleDelete(DataObject entityDO, APIRequest apiRequest, EntityBeanObject entityJSON) throws Exception {
		// The id comes from currentEntityID, which deleteRecords sets for each id before the call.
		Long id = apiRequest.inputData.getCurrentEntityID();
		Persistence persistence = ApiInterfaceUtil.getApiInterfaceImpl().getPersistence();
		try {
			// Joined rows are deleted first, then the main row.
			for (Map.Entry<String, String> join : entity.getJoinTables().entrySet()) {
				persistence.delete(new Criteria(Column.getColumn(join.getKey(), join.getValue()), id, QueryConstants.EQUAL));
			}
			Field idField = entity.getIdentifierField();
			persistence.delete(new Criteria(Column.getColumn(entity.getTableName(), idField.getColumnName()), id, QueryConstants.EQUAL));
		} catch (DataAccessException e) {
			// A row still referenced elsewhere is reported as 4001 on id; other database errors
			// pass through.
			if (e.getErrorCode() == DataAccessException.REFERENTIAL_INTEGRITY) {
				throw new SDPAPIException("The record is in use and cannot be deleted", 4001, "id");
			}
			throw e;
		}
	}

	// The entities of the metadata have no file, attachment or HTML fields: the four clean-ups below have nothing to do.
	protected void markAssociatedFilesAsDeleted(Long id, Entity entity) throws Exception {
	}

	/**
	 * Fills the lists with the inline HTML attachment ids and the history attachment files of the
	 * current record.
	 */
	protected void getAttachmentstoDelete(ArrayList<Long> htmlAttachments, ArrayList<File> historyAttachments) throws Exception {
	}

	protected void deleteHTMLContent(Long id, APIRequest apiRequest, ArrayList<Long> htmlAttachments) throws Exception {
	}

	protected void deleteRecentItems(Long id, Entity entity) throws Exception {
	}

	// ---- history ----

	/**
	 * History operation name; an operation on a child entity is named <child>_<operation>.
	 */
	protected String getOperationNameForHistory(Entity entityObj, String operation, Map<String, Long> entityIDMap) {
		if (!entityObj.equals(this.entity)) {
			// E.g. a child entity note and operation add give note_add.
			return entityObj.getName() + "_" + operation;
		}
		return operation;
	}

	/**
	 * Adds the history (and diff) rows of the operation into newdo and returns the diffs.
	 */
	protected List<FieldDiff> addHistoryForOperation(Object id, String operation, String desc, DataObject newdo,
			DataObject olddo, NavigationInfo info, EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception {
		List<FieldDiff> diffs = new ArrayList<>();
		// Entities without history get no rows and no diffs.
		if (!entity.isHistoryNeeded()) {
			return diffs;
		}
		Row history = new Row(entity.getHistoryTable());
		history.set(entity.getHistoryFKCol(), id);
		history.set(historyColumns.get("operation"), operation);
		if (historyColumns.containsKey("description")) {
			history.set(historyColumns.get("description"), desc);
		}
		history.set("OPERATIONTIME", System.currentTimeMillis());
		// USERID is the context's logged-in user, not req.userId.
		history.set("USERID", APIContext.getLoggedInUserId());
		newdo.addRow(history);
		// Only an edit passes olddo; an add or delete gets a history row but no diffs.
		if (olddo != null) {
			for (Field f : entity.getFields()) {
				if (!f.isIdentifier()) {
					addDiffForField(olddo, newdo, f, null, diffs);
				}
			}
		}
		// Diff rows join the same DataObject as the history row.
		fillHistoryDiffRow(entity, diffs, entity.getHistoryDiffTable(), newdo, olddo, history);
		return diffs;
	}

	/**
	 * Writes the parent's history entry for an operation on a child record.
	 */
	protected void addHistoryForChildOperation(Long parentId, Entity childEntity, String operation, String desc,
			EntityBeanObject childObj, DataObject childDO, Map<String, Long> entityIDMap) throws Exception {
		if (!entity.isHistoryNeeded()) {
			return;
		}
		// One entry on the parent, named by getOperationNameForHistory (e.g. <child>_add).
		Row history = new Row(entity.getHistoryTable());
		history.set(entity.getHistoryFKCol(), parentId);
		history.set(historyColumns.get("operation"), getOperationNameForHistory(childEntity, operation, entityIDMap));
		if (historyColumns.containsKey("description")) {
			history.set(historyColumns.get("description"), desc);
		}
		history.set("OPERATIONTIME", System.currentTimeMillis());
		history.set("USERID", APIContext.getLoggedInUserId());
		// Written at once with its own add; when reached from writeInScope it runs inside that
		// transaction.
		Persistence persistence = ApiInterfaceUtil.getApiInterfaceImpl().getPersistence();
		DataObject dobj = persistence.constructDataObject();
		dobj.addRow(history);
		// The child's values as diff rows, when this entity wants a diff entry for that child.
		List<FieldDiff> diffs = diffEntryNeeded(childEntity) ? getHistoryDiffValuesForChildOperation(childEntity, childObj, childDO) : null;
		fillHistoryDiffRow(childEntity, diffs, entity.getHistoryDiffTable(), dobj, null, history);
		persistence.add(dobj);
	}

	// Under a parent navigation, the operation on this (child) record reaches the parent's history.
	private void historyToParent(Object id, String operation, DataObject childDO, APIRequest req, List<FieldDiff> diffs) throws Exception {
		NavigationInfo info = req.navigationInfo;
		if (info == null || info.getParentEntity() == null) {
			return;
		}
		// The parent record: the child's reference field to the parent entity.
		Field link = entity.getFieldByName(entity.getParentReference(info.getParentEntity()));
		// The parent id is read from the child's rows as written (for a delete, as fetched before
		// it), not from the path; a child with no parent value writes no parent history.
		Object parentId = link == null || !childDO.containsTable(link.getTableName()) ? null : childDO.getFirstValue(link.getTableName(), link.getColumnName());
		if (parentId != null) {
			Map<String, Long> ids = new HashMap<>();
			// E.g. child 12 under parent 5 gives {<child name>: 12, <parent name>: 5}.
			ids.put(entity.getName(), ((Number) id).longValue());
			ids.put(info.getParentEntity().getName(), ((Number) parentId).longValue());
			propagateHistoryToParent(id, operation, null, childDO, info, diffs, null, ids, null);
		}
	}

	/**
	 * Writes the parent's history entry (the parent handler's addHistoryForChildOperation) for the
	 * operation on this child record; with historyDiffValues (an edit) only the changed fields show.
	 */
	protected void propagateHistoryToParent(Object id, String operation, String desc, DataObject childDO, NavigationInfo info,
			List<FieldDiff> historyDiffValues, EntityBeanObject partialObj, Map<String, Long> entityIDMap, JSONObject additionalInfo) throws Exception {
		Entity parent = info.getParentEntity();
		Long parentId = entityIDMap.get(parent.getName());
		if (parentId == null) {
			return;
		}
		// Without partialObj, the child's stored fields that have a value are used.
		EntityBeanObject partial = partialObj != null ? partialObj : getPartialFieldsForParentHistory(childDO);
		// For an edit only the changed fields are kept, with their new values; e.g. a diff on
		// title keeps just title.
		if (historyDiffValues != null && !historyDiffValues.isEmpty()) {
			EntityBeanObject changed = new EntityBeanObject();
			for (FieldDiff diff : historyDiffValues) {
				changed.put(diff.getField().getName(), partial.opt(diff.getField().getName()));
			}
			partial = changed;
		}
		// The parent's handler writes the entry, so the parent's history settings apply.
		parent.getHandlerInstance().addHistoryForChildOperation(parentId, entity, operation, desc, partial, childDO, entityIDMap);
	}

	/**
	 * Whether an operation on a child record adds a diff entry to the parent's history; always in
	 * the base.
	 */
	protected boolean diffEntryNeeded(Entity childEntity) {
		return true;
	}

	/**
	 * Diff entries of a child operation on the parent: the child's fields of partialObj, set by an
	 * add or edit (no previous value), cleared by a delete (no current value).
	 */
	protected List<FieldDiff> getHistoryDiffValuesForChildOperation(Entity childEntity, EntityBeanObject partialObj, DataObject childDO) throws Exception {
		List<FieldDiff> diffs = new ArrayList<>();
		DataObject none = ApiInterfaceUtil.getApiInterfaceImpl().getPersistence().constructDataObject();
		APIRequest req = APIContext.getAPIRequest();
		// A delete reverses the direction: the child's values become old values and the new ones
		// are absent.
		boolean delete = req != null && req.operation == EntityOperation.DELETE;
		for (Field field : childEntity.getFields()) {
			if (partialObj.has(field.getName()) && !field.isComputed()) {
				// none is an empty DataObject, so its side of every diff is null; only fields in
				// partialObj that are not computed are compared.
				addDiffForField(delete ? childDO : none, delete ? none : childDO, field, null, diffs);
			}
		}
		return diffs;
	}

	/**
	 * The child record's stored fields with a value (identifier excluded), shown in the parent's
	 * history entry.
	 */
	protected EntityBeanObject getPartialFieldsForParentHistory(DataObject newdo) throws Exception {
		EntityBeanObject partial = new EntityBeanObject();
		for (Field f : entity.getFields()) {
			// Only the first row of each table is read; null values are left out.
			Object value = f.isIdentifier() || f.isComputed() || !newdo.containsTable(f.getTableName()) ? null : newdo.getFirstValue(f.getTableName(), f.getColumnName());
			if (value != null) {
				partial.put(f, value);
			}
		}
		return partial;
	}

	/**
	 * Appends the diff of field (holderField: its UDF holder, or null) between oldDO and newDO.
	 */
	protected void addDiffForField(DataObject oldDO, DataObject newDO, Field field, Field holderField, List<FieldDiff> diffs) throws Exception {
		// Compares the first row's value on each side; a table missing on one side counts as null,
		// and equal values, both null included, give no diff.
		Object oldValue = oldDO.containsTable(field.getTableName()) ? oldDO.getFirstValue(field.getTableName(), field.getColumnName()) : null;
		Object newValue = newDO.containsTable(field.getTableName()) ? newDO.getFirstValue(field.getTableName(), field.getColumnName()) : null;
		if (!Objects.equals(oldValue, newValue)) {
			diffs.add(new FieldDiff(field, oldValue, newValue));
		}
	}

	/**
	 * Adds the diff rows of historyDiffValues, linked to historyRow, into newDO.
	 */
	protected void fillHistoryDiffRow(Entity entityObj, List<FieldDiff> historyDiffValues, String historyDiffTable,
			DataObject newDO, DataObject oldDO, Row historyRow) throws Exception {
		if (historyDiffValues == null || historyDiffTable == null) {
			return;
		}
		// Values are stored as text with toString, nulls stay null, and each diff row takes the
		// history row's id value to link to it.
		for (FieldDiff diff : historyDiffValues) {
			Row diffRow = new Row(historyDiffTable);
			diffRow.set(historyColumns.get("id"), historyRow.get(historyColumns.get("id")));
			diffRow.set(historyDiffColumns.get("field"), getColumnNameForHistoryDiff(diff.getField()));
			diffRow.set(historyDiffColumns.get("old_value"), diff.getOldValue() == null ? null : diff.getOldValue().toString());
			diffRow.set(historyDiffColumns.get("new_value"), diff.getNewValue() == null ? null : diff.getNewValue().toString());
			newDO.addRow(diffRow);
		}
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
		Map<String, String> tables = new HashMap<>();
		// The base ignores the navigation and always returns the entity's own tables.
		tables.put("historyTable", entity.getHistoryTable());
		tables.put("historyDiffTable", entity.getHistoryDiffTable());
		return tables;
	}

	/**
	 * Criteria limiting the history rows listed: those of the request's record, or without a
	 * record id those of every record of the entity in scope.
	 */
	protected Criteria getHistoryScopeCriteria(NavigationInfo navigationInfo) throws Exception {
		APIRequest req = APIContext.getAPIRequest();
		Column fk = Column.getColumn(getHistoryTables(navigationInfo).get("historyTable"), entity.getHistoryFKCol());
		// With a record id, only that record's history; listHistory has already checked that it is
		// readable.
		if (req != null && req.entityId != null) {
			return new Criteria(fk, req.entityId, QueryConstants.EQUAL);
		}
		// Otherwise the ids of every record in scope become an IN subquery; parent criteria are
		// not part of it.
		SelectQuery records = buildQuery(List.of(entity.getIdentifierField()));
		applyEntityScope(records);
		applyScopingRulesForSelectQuery(records, req);
		return new Criteria(fk, new DerivedColumn(entity.getIdentifierField().getColumnName(), records), QueryConstants.IN);
	}

	/**
	 * Fills one history entry from its row (operation, diff of {field, previous_value,
	 * current_value}, description) and returns the same object.
	 */
	protected JSONObject transformHistoryJson(JSONObject historyJson, Row historyRow) throws Exception {
		Object historyId = historyRow.get(historyColumns.get("id"));
		historyJson.put("id", historyId);
		historyJson.put("operation", historyRow.get(historyColumns.get("operation")));
		if (historyColumns.containsKey("description")) {
			// A missing description is shown as an empty string.
			historyJson.put("description", historyRow.get(historyColumns.get("description")) == null ? "" : historyRow.get(historyColumns.get("description")));
		}
		historyJson.put("time", historyRow.get("OPERATIONTIME"));
		if (historyRow.get("USERID") != null) {
			// by is the user's partial data, added only when a user id was recorded.
			historyJson.put("by", SDPAPIUtil.getRefEntityPartialData(Entity.getByName("user"), (Long) historyRow.get("USERID")));
		}
		// Diff entries: {"field": {"name"}, "previous_value", "current_value"}; an absent value has no key.
		APIRequest req = APIContext.getAPIRequest();
		// The diff table is chosen for the context request's navigation, and its rows are matched
		// by the history id.
		String diffTable = getHistoryTables(req == null ? null : req.navigationInfo).get("historyDiffTable");
		JSONArray diff = new JSONArray();
		if (diffTable != null) {
			SelectQuery sq = new SelectQueryImpl(Table.getTable(diffTable));
			sq.addSelectColumn(Column.getColumn(diffTable, "*"));
			sq.setCriteria(new Criteria(Column.getColumn(diffTable, historyColumns.get("id")), historyId, QueryConstants.EQUAL));
			DataObject rows = ApiInterfaceUtil.getApiInterfaceImpl().getReadOnlyPersistence().get(sq);
			for (Iterator<Row> it = rows.getRows(diffTable); it != null && it.hasNext();) {
				Row row = it.next();
				JSONObject entry = new JSONObject().put("field", new JSONObject().put("name", row.get(historyDiffColumns.get("field"))));
				entry.putOpt("previous_value", row.get(historyDiffColumns.get("old_value")));
				entry.putOpt("current_value", row.get(historyDiffColumns.get("new_value")));
				diff.put(entry);
			}
		}
		historyJson.put("diff", diff);
		return historyJson;
	}

	// History of record entityId (without it, as getHistoryScopeCriteria scopes it), oldest first, one entry per history row as transformHistoryJson builds it.
	protected EntityOrRelationshipResponse listHistory(APIRequest req) throws Exception {
		// A given record id must be readable first, else 4007.
		if (req.entityId != null && findBean(req.entityId) == null) {
			throw new SDPAPIException("No " + entity.getName() + " with id " + req.entityId, 4007, "id");
		}
		String table = getHistoryTables(req.navigationInfo).get("historyTable");
		SelectQuery sq = new SelectQueryImpl(Table.getTable(table));
		sq.addSelectColumn(Column.getColumn(table, "*"));
		sq.setCriteria(getHistoryScopeCriteria(req.navigationInfo));
		sq.addSortColumn(new SortColumn(Column.getColumn(table, historyColumns.get("id")), true));
		DataObject rows = ApiInterfaceUtil.getApiInterfaceImpl().getReadOnlyPersistence().get(sq);
		JSONArray out = new JSONArray();
		// No paging: every history row in scope is returned.
		for (Iterator<Row> it = rows.getRows(table); it != null && it.hasNext();) {
			out.put(transformHistoryJson(new JSONObject(), it.next()));
		}
		EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("history", true);
		er.setData(out);
		return er;
	}
}
