/*
 * Serves API requests for records of user-defined modules on top of the dynamic entity handler,
 * and adds module-specific rules for licensing, query scope, authorization, trash, history,
 * metadata and delete. Authorization starts from the base role result, then narrows it by module
 * state (draft, inactive, configuration). The module's own permission check replaces it after
 * that, with extra conditions for upload and import. Trash state lives in the deleted_time column:
 * handleTrash writes it, getCriteriaForTrashEntities filters on it and isTrashedInstance reads it.
 * History for child records is split between addHistoryForOperation, which suppresses the child's
 * own entry, and propagateHistoryToParent, which sends the same cases to the parent.
 * transformHistoryJson then turns stored operation codes into named display objects, using the
 * historyOperationNames map filled in the constructor.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.MSPFactory;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.common.util.CustomModuleConstants;
import com.calvodex.common.util.SDModuleDetail;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.api.validator.APIRequestValidator;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.FieldType;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;
import com.calvodex.sdpod.v3api.workflow.WorkFlowInstanceHandler;
import com.calvodex.sdpod.v3api.workflow.config.RuleConfig;
import com.calvodex.sdpod.v3api.workflow.util.WorkFlowRuleUtil;
import com.calvodex.servicedesk.utils.CustomModuleUtil;
import com.calvodex.servicedesk.utils.CustomPermission;
import com.calvodex.servicedesk.utils.JSONUtil;
import com.calvodex.servicedesk.utils.Layout;
import com.calvodex.servicedesk.utils.SubEntity;
import com.calvodex.servicedesk.utils.tree.ModuleHierarchyTree;
import com.calvodex.servicedesk.v3api.utils.CustomPermissionUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

import org.apache.commons.lang3.tuple.Pair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Most methods look up module details by this.entity's name through CustomModuleUtil and use the
 * result without a null check, so the handled entity is expected to be a known custom module.
 */
public class InstanceHandler extends DynamicEntityHandler implements WorkFlowInstanceHandler
{

    /**
     * Maps a stored history operation code to an i18n key. transformHistoryJson checks this map
     * first, so any code listed here gets its fixed display name instead of the entity-prefix
     * parsing used for unlisted codes. Codes such as comment_add match what
     * getOperationNameForHistory builds for the comment child entity.
     */
    protected Map<String, String> historyOperationNames;

    public InstanceHandler(Entity entity)
    {
        super(entity);
        // Adds the description key to the inherited history column map and points it at the
        // DESCRIPTION column, which is where the JSON payload of WORKFLOW_ operations is later
        // read from.
        historyColumns.put("description", "DESCRIPTION");
        this.historyOperationNames = new HashMap<>();
        this.historyOperationNames.put("add", "sdp.history.added");
        this.historyOperationNames.put("edit", "sdp.requests.history.updated");
        this.historyOperationNames.put("move_to_trash", "sdp.tasks.header.requesttrashed");
        this.historyOperationNames.put("restore_from_trash", "sdp.requests.history.restored");
        this.historyOperationNames.put("attachment_add", "sdp.solutions.attachments.addedby");
        this.historyOperationNames.put("attachment_delete", "sdp.solutions.attachments.deletedby");
        this.historyOperationNames.put("comment_add", "sdp.admin.survey.history.comment.added");
        this.historyOperationNames.put("comment_delete", "sdp.admin.survey.history.comment.deleted");
        this.historyOperationNames.put("comment_edit", "sdp.project.executeaction.commentupdated.lvname");

        // Workflow action codes keep the WORKFLOW_ prefix, because transformHistoryJson uses that
        // prefix to decide whether to parse the entry's description as workflow JSON.
        this.historyOperationNames.put("WORKFLOW_CUSTOM_MENU", "common.custom.menu");
        this.historyOperationNames.put("WORKFLOW_NEGATE", "request.history.operationdenied");
        this.historyOperationNames.put("WORKFLOW_EXTERNAL_ACTION", "external.action");
        this.historyOperationNames.put("WORKFLOW_E_MAIL_NOTIFICATION",
                "sdp.admin.security.settings.email.notification");
        this.historyOperationNames.put("WORKFLOW_SMS_NOTIFICATION", "notification.sms.action");
        this.historyOperationNames.put("WORKFLOW_TIMER_ACTION", "timer.action");
        this.historyOperationNames.put("WORKFLOW_APPLIED_BUSINESS_RULE", "sdp.requests.history.rule.applied");
        this.historyOperationNames.put("WORKFLOW_APPLIED_CUSTOM_TRIGGER", "request.applied.ct");
        this.historyOperationNames.put("WORKFLOW_WEBHOOK", "common.webhook");
        this.historyOperationNames.put("TRIGGER_taskcustomaction","sdp.task.history.customtrigger0");
        this.historyOperationNames.put("RESULT_taskcustomaction","sdp.task.history.customtrigger.result0");
    }

    /**
     * Returns true when the license covers custom_module. Otherwise it falls back to the global
     * config value CUSTOM_MODULE/CUSTOM_MODULE. An exception while reading that value is swallowed
     * and leaves the license result, which is false at that point.
     */
    public boolean isApiAllowedForCurrentLicense(APIRequest apiRequest)
    {
        boolean isEnabled=SDPAPIUtil.validateLicenseForEntity("custom_module");
        try
        {
            if(isEnabled!=true)
            {
                // The comparison is case-sensitive and null-safe: only the exact string "true"
                // enables the API, and a missing value counts as disabled.
                String isCustomModuleEnabled= GlobalConfigUtil.getInstance().getGlobalConfigValue("CUSTOM_MODULE", "CUSTOM_MODULE");
                isEnabled=(isCustomModuleEnabled!=null)&& isCustomModuleEnabled.equals("true");
            }
        }
        catch(Exception e){}
        return isEnabled;
    }

    /**
     * Adds an owner restriction on top of the base scope. When the module permission's allowed
     * users is "Associated", any user other than the module creator sees only the instances they
     * created.
     */
    @Override
    public void applyEntityScope(SelectQuery query)
    {
        super.applyEntityScope(query);

        APIRequest apiRequest = APIContext.getAPIRequest();
        // Without a request in APIContext, for example outside an API call, only the base scope
        // applies.
        if(apiRequest == null)
        {
            return;
        }

        SDModuleDetail module = CustomModuleUtil.getModuleDetails(this.entity.getName());
        CustomPermission perm = module.getModulePermission();
        if (perm != null && perm.getAllowedUsers().equals("Associated") && !(module.getCreatedBy().equals(apiRequest.userId)))
        {
            Criteria assocCriteria = new Criteria(Column.getColumn("CustomModuleInstance", "CREATED_BY"),
                    apiRequest.userId, QueryConstants.EQUAL);
            // The owner criteria is merged into the existing criteria rather than replacing it, so
            // the base scope and any request filters still hold.
            query.setCriteria(SDPAPIUtil.mergeCriteria(query.getCriteria(), assocCriteria));
        }
    }

    /**
     * Checks run in a fixed order and the first match decides. System-user internal calls pass at
     * once, and requests made under a parent entity go to the base check. Requests with a skip
     * policy or the _links operation pass. All other requests go through the module-state and
     * permission logic below.
     */
    @Override
    public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception
    {
        //Internal calls made as the system user skip all validations
        if(apiRequest.isInternalCall() && apiRequest.userId.equals(ServiceDeskUtil.getInstance().getSystemUser())){
            return true;
        }
        if(info.parentInfo != null && info.parentInfo.getParentEntity() != null)
        {
            if (CustomModuleUtil.getModuleDetails(apiRequest.entity.getName()) != null
                    && CustomModuleUtil.getModuleDetails(apiRequest.entity.getName()).getCustomEntityType() != null
                    && CustomModuleUtil.getModuleDetails(apiRequest.entity.getName()).getCustomEntityType().equals(CustomModuleConstants.CustomEntityType.SUB_FORM)
                    && apiRequest.operation.equals(EntityOperation.ADD)
            )
            {
                // Only an ADD on a sub-form module under a parent sets info.parentOpertionToCheck;
                // other child operations reach the base check with that field unchanged.
                info.parentOpertionToCheck = apiRequest.operation;

            }
            return super.isAuthorized(info, definedRoles, eob, apiRequest);
        }

        // Because && binds tighter than ||, the "_links" operation passes on its own. The skip
        // flags count only when ROLE_CHECK is not among the policy's validations.
        if((!apiRequest.requestPolicy.getValidations().contains(APIRequestValidator.ValidationType.ROLE_CHECK))
            && (apiRequest.requestPolicy.skipAuthorization || apiRequest.requestPolicy.skipBasicValidation) || "_links".equals(info.operationName))
        {
            return true;
        }

        boolean isAuthorized = super.isAuthorized(info, definedRoles, eob, apiRequest);
        SDModuleDetail module = CustomModuleUtil.getModuleDetails(this.entity.getName());

        //If the module is in draft state, only the module creator is authorized
        if(module.isDraft()){
            isAuthorized &= module.getCreatedBy().equals(apiRequest.userId);
        }
        //If the module is not active, only the module creator may perform a get operation
        else if (!module.isDraft() && !module.isActive() && info.originalEntityOperation == EntityOperation.GET){
            isAuthorized &= module.getCreatedBy().equals(apiRequest.userId);
        }
        else if(!module.isActive()){
            return false;
        }
        else if(module.getCustomEntityType().equals(CustomModuleConstants.CustomEntityType.CONFIGURATION)){
            if(ServiceDeskUtil.getInstance().isLoggedInUserRequester() && !apiRequest.operation.equals(EntityOperation.GET)){
                return false;
            }
        }

        // The module-state narrowing above only decides whether this block runs, because the next
        // line overwrites isAuthorized. Inside it, the creator passes at once when the module has
        // a permission object. Anyone else, or a creator without one, passes only if
        // CustomPermissionUtil.isUserAllowed allows the operation for the record owner. For
        // example, a draft module and a non-creator give false above, so this block is skipped and
        // false is returned.
        if (isAuthorized)
        {
            CustomPermission customPermission = module.getModulePermission();
            isAuthorized = module.getCreatedBy().equals(apiRequest.userId) && customPermission != null;
            Long createdBy = null;
            // The record owner is taken from the incoming bean first and from the stored old bean
            // second. When neither carries created_by it stays null and is passed on as null.
            if (eob != null && !eob.isNull("created_by")) {
                createdBy = eob.getEntityBeanObject("created_by").getId();
            } else if (info.oldBean != null && !info.oldBean.isNull("created_by")) {
                createdBy = info.oldBean.getEntityBeanObject("created_by").getId();
            }
            isAuthorized = isAuthorized || CustomPermissionUtil.isUserAllowed(this.entity.getName(), info.originalEntityOperation, createdBy, apiRequest.userId);

            // An upload without request parameters is allowed only if the module accepts
            // attachments, either through an attachment sub-entity or through a UDF field that
            // refers to the attachment entity. An upload with parameters keeps the permission
            // result.
            if ("upload".equals(info.operationName))
            {
                if((apiRequest.inputData == null) || apiRequest.inputData.getParams() == null || apiRequest.inputData.getParams().isEmpty())
                {
                    // The attachment entity's id is compared with each sub-entity's id, so
                    // getEntityID must return a non-null value for "attachment".
                    Long attachmentId = CustomModuleUtil.getEntityID("attachment");
                    boolean isAttachmentSupported = false;
                    List<SubEntity> subEntities = module.getSubEntities();
                    for(SubEntity subEntity : subEntities)
                    {
                        if(attachmentId.equals(subEntity.getSubEntityObj().getLong("id")))
                        {
                            isAttachmentSupported = true;
                            break;
                        }
                    }
                    if(!isAttachmentSupported)
                    {
                        List<Field> referEntityUDFFields = UDFValueHandler.getReferEntityUDFFields(this.entity);
                        for(Field field : referEntityUDFFields)
                        {
                            if(field.getRefEntityName().equals("attachment"))
                            {
                                isAttachmentSupported = true;
                                break;
                            }
                        }
                    }
                    // The non-short-circuit & is used, so both the permission result and
                    // attachment support must be true.
                    isAuthorized = isAuthorized & isAttachmentSupported;
                }
                else
                {
                    Map params = apiRequest.inputData.getParams();
                    if(params != null && !params.isEmpty() && params.get("for") != null)
                    {
                        String[] value = (String[]) params.get("for");
                        if(value != null && value.length > 0 && value[0].equals("import")
                                && Boolean.parseBoolean(module.getModuleConfiguration("import_enabled")))
                        {
                            isAuthorized = isAuthorized & true;
                        }
                    }
                }
            }
            // Import needs the module configuration import_enabled to parse as true.
            // Boolean.parseBoolean ignores case and returns false for a missing value.
            if ("import".equals(info.operationName)) {
                isAuthorized = isAuthorized & Boolean.parseBoolean(module.getModuleConfiguration("import_enabled"));
            }
        }

        return isAuthorized;
    }

    /**
     * Reports that instances of every custom module can be moved to trash.
     */
    protected boolean isTrashable()
    {
        return true;
    }

    /**
     * Reads trash state from deleted_time. If the bean already holds the key, a non-null value
     * means trashed. If the bean holds only an id, the value is queried from the identifier
     * field's table, converted for display, and stored back on the bean. A bean with neither key,
     * or a failed query, yields false.
     */
    protected boolean isTrashedInstance(EntityBeanObject ebo)
    {
        if(ebo != null && ebo.has("deleted_time"))
        {
            return !ebo.isNull("deleted_time");
        }
        if(ebo != null && ebo.has("id"))
        {
            //fetch deleted_time
            boolean isTrash = false;
            try
            {
                Field idField = this.entity.getIdentifierField();
                String idTable = idField.getTableName();
                Criteria isTrashCriteria = new Criteria(Column.getColumn(idTable, idField.getColumnName()),
                        ebo.getId(), QueryConstants.EQUAL);
                SelectQueryImpl sql = new SelectQueryImpl(Table.getTable(idTable));
                sql.addSelectColumn(Column.getColumn(idTable, idField.getColumnName()));
                sql.addSelectColumn(Column.getColumn(idTable, "DELETED_TIME"));
                sql.setCriteria(isTrashCriteria);
                DataObject dobj = DataAccessUtil.getInstance().get(sql);
                Object value = dobj.getFirstValue(idTable, "DELETED_TIME");
                Field field = this.entity.getFieldByName("deleted_time");
                // A null column value is passed as 0 to the field type's display conversion. The
                // instance counts as trashed only when the converted value is not JSONObject.NULL.
                Object dateobj = field.getFieldType().getValueToDisplay((value==null?0:value), field);
                isTrash = !JSONObject.NULL.equals(dateobj);
                // Writing the fetched value back onto the bean means a later call on the same bean
                // takes the first branch and skips the query.
                ebo.put(field, dateobj);
            }
            catch (Exception ex)
            {
                LOGGER.log(Level.SEVERE, null, ex);
            }
            return isTrash;
        }
        return false;
    }

    /**
     * With excludeTrashCriteria true, the added criteria keeps rows whose deleted_time is null
     * (live records). With false, it keeps rows whose deleted_time is not null (trashed records).
     * Either way the criteria is merged with the base trash criteria.
     */
    @Override
    protected Criteria getCriteriaForTrashEntities(boolean excludeTrashCriteria)
    {
        Criteria superCriteria = super.getCriteriaForTrashEntities(excludeTrashCriteria);
        Criteria currentCriteria = null;
        int comparator = excludeTrashCriteria ? QueryConstants.EQUAL : QueryConstants.NOT_EQUAL;

        Field deletedTimeField = entity.getFieldByName("deleted_time");
        currentCriteria = new Criteria(Column.getColumn(deletedTimeField.getTableName(), deletedTimeField.getColumnName()),
                null, comparator);

        return SDPAPIUtil.mergeCriteria(superCriteria, currentCriteria);
    }

    /**
     * For each record, this clones the stored data object, sets deleted_time to the current time
     * (trash) or to null (restore), records history and saves. A failure on one record is added to
     * that record's messages and the loop moves on, so entitymesages must hold an entry for every
     * id in entityData.
     */
    protected void handleTrash(Map<Long, Pair<EntityBeanObject, DataObject>> entityData, Map<Long, EntityMessages> entitymesages, APIRequest request, boolean moveToTrash) throws Exception
    {
        Field deletedTimeField = entity.getFieldByName("deleted_time");
        for(Long id : entityData.keySet())
        {
            try
            {
                DataObject oldDO = entityData.get(id).getRight();
                // The clone keeps oldDO unchanged, so history gets the pre-change deleted_time
                // next to the new one.
                DataObject newDO = (DataObject) oldDO.clone();
                Row instanceRow = newDO.getRow(deletedTimeField.getTableName());
                String operation = null;

                if (moveToTrash)
                {
                    instanceRow.set(deletedTimeField.getColumnName(), System.currentTimeMillis());

                    operation = "move_to_trash";
                }
                else
                {
                    instanceRow.set(deletedTimeField.getColumnName(), null);
                    operation = "restore_from_trash";
                }
                newDO.updateRow(instanceRow);
                // The operation name passed here is move_to_trash or restore_from_trash, both keys
                // of historyOperationNames, so the entry gets a fixed display name.
                addHistoryForOperation(id, operation, null, newDO, oldDO, request.navigationInfo, null, null);
                DataAccessUtil.getInstance().update(newDO);
            }
            catch (Exception e)
            {
                EntityMessages entityMessages = entitymesages.get(id);
                entityMessages.addFailure(e);
                LOGGER.log(Level.SEVERE, e.getMessage(), e);
            }
        }
    }

    /**
     * WORKFLOW_ entries whose description is a JSON object are expanded into the entry's diff
     * array, and their raw description is removed. The operation string is then replaced by an
     * object holding name and display_name. Listed codes take their key from
     * historyOperationNames; other codes containing an underscore are split at the last underscore
     * into entity and verb. A code with no underscore that is not in the map stays a plain string.
     */
    @Override
    protected JSONObject transformHistoryJson(JSONObject historyJson, Row rowData) throws Exception
    {
        JSONObject toRet = super.transformHistoryJson(historyJson, rowData);
        String operation = toRet.getString("operation");
        if(operation.startsWith("WORKFLOW_"))
        {
            String desc = historyJson.getString("description");
            if(JSONUtil.isJSONObjectString(desc))
            {
                JSONObject descJson = new JSONObject(desc);
                populateWorkFlowHistory(operation, descJson, historyJson.getJSONArray("diff"));
                historyJson.remove("description");
            }
        }
        if (historyOperationNames.containsKey(operation))
        {
            JSONObject oper = new JSONObject();
            oper.put("name", toRet.getString("operation"));
            oper.put("display_name", SDPAPIUtil.getI18NString(historyOperationNames.get(toRet.getString("operation"))));
            toRet.put("operation", oper);

        }
        else if (operation != null && operation.contains("_"))
        {
            // Splitting at the last underscore keeps underscores inside the entity name. For
            // example, "cm_asset_delete" gives entity "cm_asset" and verb "delete".
            String entityName = operation.substring(0, operation.lastIndexOf("_"));
            String operationName = operation.substring(operation.lastIndexOf("_") + 1);
            SDModuleDetail moduleDetail = CustomModuleUtil.getModuleDetails(entityName);
            // When the entity is not a custom module, its raw name goes into the message instead
            // of a singular display name.
            String displayName = moduleDetail != null ? moduleDetail.getDisplaySingularName() : entityName;
            displayName = SDPAPIUtil.getI18NString(displayName);
            JSONObject oper = new JSONObject();
            oper.put("name", toRet.getString("operation"));
            if(operationName.equals("add"))
            {
                oper.put("display_name", SDPAPIUtil.getI18NString("custom.history.added", new String[]{displayName}));
            }
            else if(operationName.equals("edit"))
            {
                oper.put("display_name", SDPAPIUtil.getI18NString("custom.history.updated", new String[]{displayName}));
            }
            else
            {
                oper.put("display_name", SDPAPIUtil.getI18NString("custom.history.deleted", new String[]{displayName}));
            }
            toRet.put("operation", oper);
        }
        return toRet;
    }

    /**
     * Prefixes the operation with the child entity's name when history is written for another
     * entity and the name is not already there. For example, child entity "comment" with "add"
     * gives "comment_add". Operations on this entity stay unprefixed.
     */
    protected String getOperationNameForHistory(Entity entityObj, String operation, Map<String, Long> entityIDMap)
    {
        if (!entityObj.equals(this.entity) && !operation.startsWith(entityObj.getName()))
        {
            return entityObj.getName() + "_" + operation;
        }
        return operation;
    }

    @Override
    protected String getColumnNameForHistoryDiff(Field field)
    {
        // Comment children are labelled "comments" in history diffs instead of the base column
        // name.
        if ("comment".equals(field.getEntity().getName()))
        {
            return "comments";
        }
        return super.getColumnNameForHistoryDiff(field);
    }

    /**
     * For comment children, one diff row is built per FieldDiff with its old and new values and
     * field "comments". Each row is linked to the history row through the id column and added to
     * newDO. Any other entity, or a null diff list, goes to the base implementation.
     */
    @Override
    protected void fillHistoryDiffRow(Entity entityObj, List<FieldDiff> historyDiffValues, String hisDiff,
                                      DataObject newDO, DataObject oldDO, Row historyRow) throws Exception
    {
        if ("comment".equals(entityObj.getName()) && historyDiffValues != null)
        {
            for (FieldDiff fieldDiff : historyDiffValues)
            {
                Row diffRow = new Row(hisDiff);
                Object oldVal = fieldDiff.getOldValue();
                Object newVal = fieldDiff.getNewValue();

                diffRow.set(historyDiffColumns.get("old_value"), oldVal);
                diffRow.set(historyDiffColumns.get("new_value"), newVal);
                diffRow.set(historyDiffColumns.get("field"), "comments");

                // The diff row takes the parent history row's id value, so the history row must
                // already hold its id before this runs.
                diffRow.set(historyColumns.get("id"), historyRow.get(historyColumns.get("id")));
                newDO.addRow(diffRow);
            }
        }
        else
        {
            super.fillHistoryDiffRow(entityObj, historyDiffValues, hisDiff, newDO, oldDO, historyRow);
        }
    }

    /**
     * Returns the entity that describes module definitions.
     */
    protected Entity getModuleEntity()
    {
        return Entity.getByName("custom_module");
    }

    /**
     * cm_base is also the root node that getAllowedExtendedModulesList walks in the module
     * hierarchy.
     */
    @Override
    public String getBaseEntityName() {
        return "cm_base";
    }

    /**
     * Builds the entity path and appends "/id" when the bean has an id. For example, path
     * "cm_asset" and id 5 give "cm_asset/5". METAINFO requests get null whatever the bean holds.
     */
    @Override
    public String getAPIURLPath(WorkFlowInstanceHandler.ENTITY_OPERATION_TYPE operationType, EntityBeanObject bean)
    {
        String url = this.entity.getPath();
        if(bean != null && bean.getId() != null)
        {
            url += "/" + bean.getId();
        }
        if(ENTITY_OPERATION_TYPE.METAINFO.equals(operationType))
        {
            return null;
        }
        return url;
    }

    /**
     * Adds an update_config block only to collection fields, and only in the business-rule
     * field-update context. Otherwise the object is empty. apiRequest.inputData must be non-null.
     */
    protected JSONObject getCustomAttributesForField(Field f, boolean includeSubFields, APIRequest apiRequest)
    {
        JSONObject customAttr = new JSONObject();
        String contextParam = apiRequest.inputData.getContextParam();
        if ("custom_module_business_rule.field_update".equalsIgnoreCase(contextParam) && f.isCollection())
        {
            customAttr.put("update_config", WorkFlowRuleUtil.getMultiSelectUpdateConfigMeta());
        }
        return customAttr;
    }

    /**
     * Builds an absolute details-page link from the scheme, the web address, the module's plural
     * name, the record id and the current helpdesk as PORTALID. If any part of that throws, it
     * returns the relative path without PORTALID.
     */
    protected String generateLink(Long id, String fieldName, EntityBeanObject entityObj)
    {
        try
        {
            String proto = ServiceDeskUtil.getInstance().getScheme();
            String webAddr = ServiceDeskUtil.getInstance().getSDWebUrl();
            String url = proto + "://" + webAddr;
            return url + "/ui/custom_module?module=" + this.entity.getPluralName()
                    + "&mode=details&entity_id=" + id + "&PORTALID=" +MDHThreadLocal.getHelpdesk();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            return "/ui/custom_module?module=" + this.entity.getPluralName() + "&mode=details&entity_id=" + id;
        }
    }

    /**
     * Finds a record's module API name by joining CustomModuleInstance to EntityDefinition on
     * ENTITY_ID. It returns null when no instance has that id or when any exception occurs; the
     * exception is logged and not rethrown.
     */
    public static String getEntityNameOfCustomModuleRecord(Long recordID){
        try {
            SelectQuery sql = new SelectQueryImpl(Table.getTable("CustomModuleInstance"));
            sql.addSelectColumn(Column.getColumn("CustomModuleInstance", "INSTANCE_ID"));
            sql.addSelectColumn(Column.getColumn("CustomModuleInstance", "ENTITY_ID"));
            sql.setCriteria(new Criteria(Column.getColumn("CustomModuleInstance", "INSTANCE_ID"), recordID, QueryConstants.EQUAL));
            Join join = new Join("CustomModuleInstance", "EntityDefinition", new String[]{"ENTITY_ID"}, new String[]{"ENTITY_ID"}, Join.LEFT_JOIN);
            sql.addJoin(join);

            sql.addSelectColumn(Column.getColumn("EntityDefinition", "API_NAME"));
            sql.addSelectColumn(Column.getColumn("EntityDefinition", "ENTITY_ID"));
            DataObject dObj = DataAccessUtil.getInstance().get(sql);
            if (dObj.isEmpty()) {
                return null;
            }
            Row row = dObj.getFirstRow("EntityDefinition");
            return row.getString("API_NAME");
        }
        catch (Exception e){
            LOGGER.info("Exception occured while fetching entity name for the record ID : "+recordID);
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Starts from the base metadata and removes fields that the module's default layout does not
     * place. When the module has no default layout, the metadata is returned unchanged.
     */
    @Override
    protected JSONObject getMetaInfoFor(APIRequest apiRequest) throws Exception
    {
        JSONObject metaInfo =  super.getMetaInfoFor(apiRequest);
        JSONObject layoutJSON = CustomModuleUtil.getDefaultLayout(Entity.getByName("custom_module"), CustomModuleUtil.getEntityID(this.entity.getName()));
        if(layoutJSON!=null && layoutJSON!=null ) {
            Layout layout = Layout.parse(layoutJSON);
            List<String> layoutFields = layout.getFieldNames();

            JSONObject metaInfoFieldsObj = metaInfo.optJSONObject("fields");

            modifyFields(metaInfoFieldsObj,layoutFields, apiRequest.inputData.getContextParam());
        }
        return metaInfo;
    }

    /**
     * Removes from metaFields every field that is not nested, read-only, an identifier or named in
     * layoutFields, then recurses into nested groups. The form_customizer context keeps every
     * field, so the customizer can still offer fields outside the layout.
     */
    private void modifyFields(JSONObject metaFields, List<String> layoutFields, String cxtParam) throws Exception 
    {
        if("form_customizer".equals(cxtParam)) 
        {
            return;
        }
        // Iterating over a copy of the keys lets fields be removed from metaFields inside the loop
        // without a ConcurrentModificationException.
        Set<String> keySet = new HashSet<>(metaFields.keySet());
        for (String key : keySet)
        {
            JSONObject field = metaFields.getJSONObject(key);
            String type = field.getString("type");

            // For example, a plain text field missing from the layout is removed, while the
            // identifier field stays even though layouts do not list it.
            if(!field.has("fields")  && !field.optBoolean("read_only") && !field.optBoolean("identifier") && !layoutFields.contains(key)) 
            {
                metaFields.remove(key);
            }
            else if(field.has("fields")) 
            {
                // Sub-form lookups are trimmed against the sub-form's own default layout. UDF
                // groups use the current layout. Other nested types, and lookups of built-in
                // entities (no module details), are left untouched.
                SDModuleDetail lookupModule = type.equals("lookup") ? CustomModuleUtil.getModuleDetails(field.getString("lookup_entity")) : null;
                if(lookupModule != null && 
                    lookupModule.getCustomEntityType() == CustomModuleConstants.CustomEntityType.SUB_FORM) 
                {
                    JSONObject layoutJSON = CustomModuleUtil.getDefaultLayout(Entity.getByName("custom_module"), CustomModuleUtil.getEntityID(field.getString("lookup_entity")));
                    if(layoutJSON != null) {
                        Layout layout = Layout.parse(layoutJSON);                
                        List<String> layoutFieldsSubForm = layout.getFieldNames();
                        JSONObject subFormFields = field.getJSONObject("fields");
                        // The recursion passes the sub-form's own layout fields but the same
                        // context, so form_customizer also leaves nested sub-form fields
                        // untouched.
                        modifyFields(subFormFields, layoutFieldsSubForm, cxtParam);
                    }
                } 
                else if(type.equals("udf")) 
                {
                    modifyFields(field.getJSONObject("fields"), layoutFields, cxtParam);
                }
            }
        }
    }

    /**
     * Standalone-CRUD fields that add their referred entity "after" the parent always get their
     * child fields, except attachments. Every other case goes to the base decision.
     */
    @Override
    protected boolean includeChildFields(Field f, Field childfield, InputData inputData)
    {
        if (f.isStandaloneCRUD() && f.getAddRefEntity() != null &&
                f.getAddRefEntity().equals("after") && !f.getName().equals("attachments"))
        {
            return true;
        }
        return super.includeChildFields(f, childfield, inputData);
    }

    /**
     * Steps run in order: associated files are marked deleted, the attachments to remove are
     * collected, the record row is deleted by its identifier, and then its UDF data, HTML content
     * and recent items are cleared. History attachment files are removed from disk last, so a
     * failed database delete leaves them in place. A failure while collecting attachments is only
     * logged, and the delete goes on with whatever the lists hold.
     */
    protected void handleDelete(DataObject entityDO, APIRequest apiRequest, EntityBeanObject entityJSON) throws DataAccessException, Exception{
        try {
            markAssociatedFilesAsDeleted(apiRequest.inputData.getCurrentEntityID(), this.entity);

            Field idField = EntityFields.getIdentifierField(this.entity);
            Long id = apiRequest.inputData.getCurrentEntityID();
            ArrayList<Long> htmlAttachments = new ArrayList<>();
            ArrayList<File> historyAttachments = new ArrayList<>();
            try {
                getAttachmentstoDelete(htmlAttachments, historyAttachments);
            }
            catch (Exception e) {
                LOGGER.log(Level.SEVERE, e.getMessage(), e);
            }

            Criteria delCrit = new Criteria(Column.getColumn(idField.getTableName(), idField.getColumnName()), id, QueryConstants.EQUAL);
            com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().delete(delCrit);
            UDFValueHandler.deleteUDFData(this.entity, id);

            deleteHTMLContent(id, apiRequest, htmlAttachments);

            deleteRecentItems(id, this.entity);

            for(File file : historyAttachments){
                file.delete();
            }
        }
        catch(DataAccessException daex)
        {
            // With no cause, the message is the string "null", so the foreign-key text check below
            // cannot throw.
            String er_message=daex.getCause()!=null?daex.getCause().getMessage():"null";
            int errorCode=daex.getErrorCode();
            //Records still referenced by other entities cannot be deleted
            if(errorCode==DataAccessException.REFERENTIAL_INTEGRITY || (er_message!=null && er_message.contains("a foreign key constraint fails")))
            {
                // A record still referenced elsewhere is reported as SDPAPIException with the
                // custom.record.delete key and code 4001. Other data errors are rethrown
                // unchanged, and any other exception type propagates from the method.
                throw new SDPAPIException("custom.record.delete",4001);
            }
            throw daex;
        }
    }

    /**
     * Collects the names of all modules below cm_base in the module hierarchy that have the given
     * rule's workflow type enabled. The list is empty when none qualify.
     */
    @Override
    public List<String> getAllowedExtendedModulesList(RuleConfig ruleConf) throws Exception
    {
        ArrayList<String> list = new ArrayList<>();
        ModuleHierarchyTree moduleTree = ModuleHierarchyTree.getModuleHierarchyTree();
        ArrayList<SDModuleDetail> childrenList = moduleTree.getModuleNode(CustomModuleUtil.getModuleDetails("cm_base").getId()).getAllChildren();
        for (SDModuleDetail module : childrenList)
        {
            if (CustomModuleUtil.isCustomModuleRuleConfigEnabled(module.getName(), ruleConf.getWorkFlowType().toString())) {
                list.add(module.getName());
            }
        }
        return list;
    }

    /**
     * is_trashed is never shown. In the business-rule field-update context, fields that cannot be
     * set by a rule are hidden: dates, colors, HTML, email, phone and URL displays, attachment
     * references, collections and "after" references. The business-rule and custom-trigger
     * criteria contexts hide identifiers and most of the same types. Import hides "after"
     * references. Other standalone "after" fields are shown, and the rest goes to the base
     * decision.
     */
    @Override
    protected boolean includeFieldInMetainfo(Field field, InputData inputData, NavigationInfo parentInfo)
    {
        FieldType type = field.getFieldType();
        if(field.getName().equals("is_trashed"))
            return false;
        // A null input or context leaves contextParam null, which matches none of the context
        // strings, so only the later generic rules apply.
        String contextParam = (inputData != null && inputData.getContextParam() != null) ? inputData.getContextParam() : null;

        if ("custom_module_business_rule.field_update".equalsIgnoreCase(contextParam))
        {
            // Fields that pass this field-update filter still go through the checks below.
            if (FieldType.DATETIME == type || FieldType.DATE == type
            || FieldType.COLOR == type  || FieldType.HTML == type||"Email".equalsIgnoreCase(field.getDisplayType()) || "Phone".equalsIgnoreCase(field.getDisplayType())
            || "Url".equalsIgnoreCase(field.getDisplayType()) || "attachment".equals(field.getRefEntityName())|| field.isCollection()
            || (field.isAddRefEntityEnabled() && field.getAddRefEntity().equals("after")))
            {
                return false;
            }
        }
        if (("custom_module_business_rule.criteria".equalsIgnoreCase(contextParam) ||
                "custom_module_custom_trigger.criteria".equalsIgnoreCase(contextParam))
                && (field.isIdentifier() || FieldType.COLOR == type || FieldType.HTML == type
                || "Email".equalsIgnoreCase(field.getDisplayType()) || "Phone".equalsIgnoreCase(field.getDisplayType())
            || "Url".equalsIgnoreCase(field.getDisplayType()) || "attachment".equals(field.getRefEntityName())
                || (field.isAddRefEntityEnabled() && field.getAddRefEntity().equals("after"))))
        {
            return false;
        }
        else if("import".equalsIgnoreCase(contextParam) && field.isAddRefEntityEnabled() && field.getAddRefEntity().equals("after"))
        {
            return false;
        }
        else if (field.isStandaloneCRUD() && field.getAddRefEntity() != null &&
                field.getAddRefEntity().equals("after"))
        {
            return true;
        }
        return super.includeFieldInMetainfo(field, inputData, parentInfo);
    }

    /**
     * Sub-form children contribute no diff to parent history. Sub-entity children get one diff per
     * key in the partial bean. UDF holders are expanded into their dynamic columns, and a column
     * is diffed only when the holder is neither HTML nor standalone CRUD and the partial bean has
     * a non-null value for it. Other children use the base diff. For dynamic children, module
     * details must exist.
     */
    @Override
    protected List<FieldDiff> getHistoryDiffValuesForChildOperation(Entity childEntity, EntityBeanObject partialObj, DataObject childDO) throws JSONException, Exception {
        if(childEntity.isDynamicEntity() && CustomModuleUtil.getModuleDetails(childEntity.getName()).getCustomEntityType() == CustomModuleConstants.CustomEntityType.SUB_FORM)
        {
            return new ArrayList<>();
        }
        else if(childEntity.isDynamicEntity() && CustomModuleUtil.getModuleDetails(childEntity.getName()).getCustomEntityType() == CustomModuleConstants.CustomEntityType.SUB_ENTITY)
        {
            List<FieldDiff> historyDiffValues = new ArrayList<>();
            // An empty data object serves as the old state, so each diff is taken against no prior
            // values.
            DataObject olddo = DataAccessUtil.getInstance().constructDataObject();
            Iterator<?> iterator = partialObj.keys();
            while (iterator.hasNext()) {
                String key = (String) iterator.next();
                partialObj.get(key);
                Field field = childEntity.getFieldByName(key);
                if (field.isUDFFieldHolder()) {  //UDF field may have multiple columns, so handle that scenario here
                    Map<String, Field> fields = UDFValueHandler.getDynamicFields(field);
                    for (Map.Entry<String, Field> fieldEntry : fields.entrySet()) {
                            if (!field.isHtml() && !field.isStandaloneCRUD() &&
                                    !partialObj.isNull(fieldEntry.getValue())) {
                                addDiffForField(olddo, childDO, fieldEntry.getValue(), field, historyDiffValues);
                            }
                    }
                }
                else {
                    addDiffForField(olddo, childDO, field, null, historyDiffValues);
                }
            }
            return historyDiffValues;
        } else {
            return super.getHistoryDiffValuesForChildOperation(childEntity, partialObj, childDO);
        }
    }

    /**
     * For history listed across the whole module (no entityId in the request), rows are limited to
     * instances of this module. For example, instances 11 and 12 give FK IN (11, 12). A module
     * with no instances, or a request for a single record, uses the base scope.
     */
    @Override
    protected Criteria getHistoryScopeCriteria(NavigationInfo navigationInfo) throws Exception {
            APIRequest apiRequest = APIContext.getAPIRequest();
            if (apiRequest.entityId == null){
                String historyTable;
                String hisDiff;
                Map<String, String> historyTablesMap = getHistoryTables(navigationInfo);
                if (historyTablesMap != null)
                {
                    historyTable = historyTablesMap.get("historyTable");
                    hisDiff = historyTablesMap.get("historyDiffTable");
                } else
                {
                    historyTable = this.entity.getHistoryTable();
                    hisDiff = this.entity.getHistoryDiffTable();
                }
                // Instance ids come from CustomModuleInstance rows with this module's ENTITY_ID,
                // and they are matched against the history table's foreign-key column.
                Long entityId = CustomModuleUtil.getEntityID(this.entity.getName());
                Criteria criteria =  new Criteria(Column.getColumn("CustomModuleInstance", "ENTITY_ID"), entityId, QueryConstants.EQUAL);
                DataObject dobj =  DataAccessUtil.getInstance().get("CustomModuleInstance", criteria);
                List<Long> instanceIds = new ArrayList<>();
                if (!dobj.isEmpty()){
                    Iterator<Row> rows = dobj.getRows("CustomModuleInstance");
                    rows.forEachRemaining(row -> instanceIds.add(row.getLong("INSTANCE_ID")));
                }
                if (!instanceIds.isEmpty()){
                    return new Criteria(Column.getColumn(historyTable, this.entity.getHistoryFKCol()), instanceIds.toArray(), QueryConstants.IN);
                }
            }
        return super.getHistoryScopeCriteria(navigationInfo);
    }

    /**
     * Propagates only when the parent keeps history, including sub-entity history. It then needs
     * either a reference field that adds its entity "after" the parent, or an add or delete under
     * a dynamic parent. Otherwise nothing reaches the parent. These are the cases in which
     * addHistoryForOperation skips the child's own entry.
     */
    @Override
    protected void propagateHistoryToParent(Object id, String operation, String desc, DataObject childDO,
                                         NavigationInfo info, List<FieldDiff> historyDiffValues, EntityBeanObject partialObj, Map<String, Long> entityIDMap, JSONObject additionalInfo)
            throws Exception {
        if (info != null && info.getParentEntity() != null && info.getParentEntity().isHistoryNeeded() && info.getParentEntity().isSubEntityHistoryNeeded()) {
            Field refField = info.getRefField();
            // Grouping: (refField present and an "after" reference) or ((add or delete) and a
            // dynamic parent).
            if ((refField != null && (refField.isAddRefEntityEnabled() && refField.getAddRefEntity().equals("after")) || ((operation.equals("add") || operation.equals("delete") ) && info.getParentEntity().isDynamicEntity())))
            {
                super.propagateHistoryToParent(id, operation, desc, childDO, info, historyDiffValues, partialObj, entityIDMap, additionalInfo);
            }
        }
    }

    /**
     * Under a parent that keeps sub-entity history, the child writes no history of its own for
     * "after" references, for add or delete, or when the parent is not dynamic, and returns an
     * empty diff list. Only other operations under a dynamic parent write it. Without such a
     * parent the base behaviour applies, as with handleTrash on a top-level record.
     */
    @Override
    protected List<FieldDiff> addHistoryForOperation(Object id, String operation, String desc, DataObject newdo,
                                                          DataObject olddo, NavigationInfo info, EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception
    {
        if (info != null && info.getParentEntity() != null && info.getParentEntity().isHistoryNeeded() && info.getParentEntity().isSubEntityHistoryNeeded()) {
            Field refField = info.getRefField();
            if (refField != null && refField.isAddRefEntityEnabled() && refField.getAddRefEntity().equals("after"))
            {
                return new ArrayList<>();
            }
            else if (operation.equals("add") || operation.equals("delete") || !info.getParentEntity().isDynamicEntity())
            {
                return new ArrayList<>();
            }
            else
            {
                return super.addHistoryForOperation(id, operation, desc, newdo,  olddo, info, oldBean, newBean);
            }
        }
        return super.addHistoryForOperation(id, operation, desc, newdo,  olddo, info, oldBean,  newBean);
    }

        /**
         * For adds and deletes on sub-entity modules, title is dropped from the partial bean when
         * the primary field is another field and has a value. The parent's history then shows the
         * primary field. Other cases return the base partial bean unchanged.
         */
        @Override
        protected EntityBeanObject getPartialFieldsForParentHistory(DataObject newdo) throws Exception
        {
        APIRequest apiRequest = APIContext.getAPIRequest();
        SDModuleDetail moduleDetail = CustomModuleUtil.getModuleDetails(this.entity.getName());

        // Only for Sub_Entity Type modules with Primary Field need to be considered.
        if (this.entity.isDynamicEntity()&& (apiRequest.operation.equals(EntityOperation.ADD) || apiRequest.operation.equals(EntityOperation.DELETE)) && (moduleDetail!=null && moduleDetail.getCustomEntityType().equals(CustomModuleConstants.CustomEntityType.SUB_ENTITY))) {
            String primaryFieldName = moduleDetail.getPrimaryField();
            EntityBeanObject partialObj = super.getPartialFieldsForParentHistory(newdo);
            Field primaryField = EntityFields.getFieldByName(this.entity, primaryFieldName);

            if (!partialObj.isNull(primaryField)  && !primaryFieldName.equals("title")) {
                    partialObj.remove("title");
                }
            return partialObj;
            }
        return super.getPartialFieldsForParentHistory(newdo);
        }

    @Override
    protected boolean diffEntryNeeded(Entity childEntity)
    {
        APIRequest apiRequest = APIContext.getAPIRequest();
        // Sub-form children get a diff entry on update only when the old and new beans differ. A
        // diff error counts as no change. Other operations, and children that are no custom module
        // (no module details), always get an entry.
        SDModuleDetail childModule = CustomModuleUtil.getModuleDetails(childEntity.getName());
        if(childModule != null && childModule.getCustomEntityType().equals(CustomModuleConstants.CustomEntityType.SUB_FORM))
        {
            if(apiRequest.operation.equals(EntityOperation.UPDATE))
            {
                try
                {
                    Map<String, FieldDiff> fieldDiff = EntityBeanUtil.getDiff(apiRequest.authInfo.oldBean, apiRequest.inputData.getCurrentBeanObject());
                    if(fieldDiff.isEmpty())
                    {
                        return false;
                    }
                    return true;
                }
                catch (Exception e)
                {
                    return false;
                }
            }
            return true;
        }
        return super.diffEntryNeeded(childEntity);
    }

    /**
     * Under an MSP license, choices for created_by are also limited to requesters whose
     * RequesterAccountMapping ACCOUNTID equals the current MSP organization. Other fields and
     * non-MSP licenses keep the base criteria.
     */
    @Override
    protected Criteria modifyCriteriaForReferEntityAllowedValues(Criteria baseCrit, Entity referEnt, Long id, Field referringField,
                                                                 Object referEntData, Object currentValueInDB, ArrayList<Join> joins, APIRequest apiRequest) throws Exception
    {
        Criteria cri = super.modifyCriteriaForReferEntityAllowedValues(baseCrit, referEnt, id, referringField, referEntData, currentValueInDB, joins, apiRequest);
        if (ServiceDeskUtil.isMSPLicense() && "created_by".equals(referringField.getName())) {
            cri = cri.and(new Criteria(Column.getColumn("RequesterAccountMapping","ACCOUNTID"), MSPFactory.getAccountUtil().getMSPOrganization(),QueryConstants.EQUAL));
        }
        return cri;
    }
}
