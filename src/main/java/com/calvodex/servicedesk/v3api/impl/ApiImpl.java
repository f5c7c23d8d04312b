/*
 * Connects the v3 API layer to the service desk platform for persistence handles, bean caching,
 * encryption, i18n messages, placeholder autofill, dynamic field validation, pick-list conversion,
 * memory-size formatting and per-request authorization. Most methods hand their work straight to
 * utilities such as CacheUtil, SDPAPIUtil, CryptoUtil and CustomModuleUtil. Several return null or
 * do nothing. Two paired methods carry pick-list UDF values across the API boundary: the input one
 * turns incoming id/name objects into stored value strings, and the output one turns stored
 * strings back into id/name objects. Both act only for the entity names in
 * entitiesForUdfPickListConv. The request held by APIContext feeds encrypt,
 * validateDynamicFieldValue and authorizeOperation.
 */
package com.calvodex.servicedesk.v3api.impl;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.iam.security.IAMSecurityException;
import com.adventnet.iam.security.JSONTemplateRule;
import com.adventnet.iam.security.ParameterRule;
import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.ReadOnlyPersistence;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.DateTime;
import com.adventnet.servicedesk.kbase.util.AttachmentUtil;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.CurrencyUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.common.util.CustomModuleConstants;
import com.calvodex.common.util.SDModuleDetail;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Constraint;
import com.calvodex.sdpod.v3api.entity.DynamicField;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.FieldType;
import com.calvodex.sdpod.v3api.entity.FileObject;
import com.calvodex.sdpod.v3api.field.validator.CustomFieldValidator;
import com.calvodex.sdpod.v3api.handlerimpl.UDFValueHandler;
import com.calvodex.sdpod.v3api.interfaces.APIFieldCustomValidator;
import com.calvodex.sdpod.v3api.interfaces.ApiCredential;
import com.calvodex.sdpod.v3api.interfaces.ApiInterface;
import com.calvodex.sdpod.v3api.interfaces.ApiInterfaceUtil;
import com.calvodex.sdpod.v3api.utils.DButilities;
import com.calvodex.servicedesk.additionalfields.AdditionalFieldAgent;
import com.calvodex.servicedesk.additionalfields.AdditionalFieldUtil;
import com.calvodex.servicedesk.sdpapi.util.SDPAPIConstants;
import com.calvodex.servicedesk.utils.CustomModuleUtil;
import com.calvodex.servicedesk.utils.HtmlParser;
import com.calvodex.servicedesk.utils.SDPersistenceBeanUtil;
import com.calvodex.servicedesk.v3api.utils.APICodes;
import com.calvodex.servicedesk.v3api.utils.DBUtilitiesOP;
import com.calvodex.servicedesk.v3api.utils.PlaceHolderUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import com.zoho.framework.utils.crypto.CryptoUtil;

import java.net.URL;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.mindrot.jbcrypt.BCrypt;

public class ApiImpl implements ApiInterface 
{
	private static final Logger LOGGER = Logger.getLogger(ApiImpl.class.getName());
	
	/**
	 * Compared in authorizeOperation with the first token of the request path. On a retired
	 * helpdesk, write requests to this path stay allowed for the portal owner.
	 */
	private static final String ENTITY_PORTAL = "portals";
	
	@Override
	public boolean isModuleEnabled(String module) 
	{
		// Any failure in the lookup is reported as a disabled module rather than thrown, so
		// callers never get an exception from this check.
		try {
			return ServiceDeskUtil.getInstance().isModuleEnabled(module);
		}
		catch(Exception ex) {
			return false;
		}
	}

	@Override
	public boolean isDevelopmentBuild() 
	{
		return false;
	}

	@Override
	public ApiCredential getApiCredential()
	{
		// A credential object is handed out only when the authentication layer reports a current
		// user credential. Otherwise callers get null.
		return AuthUtil.getUserCredential() != null ? new ApiCredentialImpl() : null;
	}
	
	@Override
	public void addToCache(Object key, Object value, String cacheSeg, List tables) throws Exception 
	{
		// The cacheSeg argument plays no part, and key must be a String because of the cast. The
		// tables list goes along with the value to CacheUtil.
		CacheUtil.addToCache((String)key,value, tables);
	}

	@Override
	public Object getFromDOCache(Object key, String cacheSeg) 
	{
		// Same String-key rule as addToCache; cacheSeg plays no part in the lookup.
		return CacheUtil.getFromCache((String)key);
	}

	@Override
	public Object getFromCache(Entity entity, Long id) 
	{
		// Entities without a cache key always get null. A lookup error is logged and also gives
		// null, the same as a cache miss.
		EntityBeanObject cachedObj = null;
		String cacheKey = entity.getCacheKey();
		if (cacheKey != null) {
			try {
				EntityBeanObject cachedObject = (EntityBeanObject) CacheUtil.getFromLRUCache(cacheKey, id);
				// A clone is returned, so the caller can change the bean without touching the copy
				// held in the LRU cache.
				cachedObj = cachedObject == null ? null : cachedObject.clone();
			} catch (Exception ex) {
				LOGGER.log(Level.SEVERE, "Error while gettting LRU cache of cacke key : " + cacheKey);
			}
		}
		return cachedObj;
	}
	
	@Override
	public void handleCache(Entity entity, Object cacheObj, Long id, EntityOperation operation) throws Exception
	{	
		// A null object means there is nothing to cache or evict, so the method returns before any
		// clone or cache call.
		if(cacheObj == null) {
			return;
		}
		// The clone is what gets cached, so later changes the caller makes to its own bean do not
		// leak into the cache.
		EntityBeanObject beanObj = ((EntityBeanObject)cacheObj).clone();
		String cacheKey = entity.getCacheKey();
		List<String> allTables = entity.getAllTables();
		if(cacheKey != null) {
			try {
				// A delete evicts the id. Every other operation puts the clone under the id,
				// registered with all tables of the entity.
				if (operation == EntityOperation.DELETE) {
					CacheUtil.removeFromLRUCache(cacheKey, id);
				}
				else {
					CacheUtil.addToLRUCache(cacheKey, id, beanObj, allTables);
				}
			} catch (DataAccessException e) {
				LOGGER.log(Level.SEVERE, "failed to populate the object in cache : ", e);
			}
		}
	}
	
	@Override
	public String decrypt(String encrypted) throws Exception
	{
		return CryptoUtil.decrypt(encrypted);
	}
	
	@Override
	public String encrypt(String object) throws Exception 
	{
		// A new bcrypt salt with cost factor 12 is made on each call. It is kept as the SALT
		// transient value of the current request, so later code handling that request can read the
		// salt that was used.
		String salt = BCrypt.gensalt(12);
		APIRequest apiRequest = APIContext.getAPIRequest();
		if(apiRequest != null) {			
			apiRequest.setTransientValue("SALT", salt);
		}
		// bcrypt output is a one-way hash, so decrypt(String) cannot turn it back into the input.
		return AuthUtil.getEncryptedPassword(object, salt, "bcrypt");
	}

	@Override
	public String encrypt(String valueToEncrypt, Field field) throws Exception {
		String entityName = field.getEntity().getName();
		if(field.isDynamicField()) {	//Dynamic field values are returned unencrypted
			return valueToEncrypt;
		}
		// Password fields of orguser, user and technician take the one-way bcrypt path.
		// account_manager joins that list only on MSP or SCP setups. Every other field, including
		// a password on any other entity, gets reversible CryptoUtil encryption.
		if (field.getFieldType() == FieldType.PASSWORD && (entityName.equals("orguser") || entityName.equals("user") || entityName.equals("technician") || (ServiceDeskUtil.isMSPOrSCP() && entityName.equals("account_manager")))) {
			return encrypt(valueToEncrypt);
		}
		else {
			return CryptoUtil.encrypt(valueToEncrypt);
		}
	}

	@Override
	public String decrypt(String encryptedValue, Field field) throws Exception {
		// Mirrors encrypt(String, Field): dynamic field values pass through unchanged. CryptoUtil
		// decryption reverses only the CryptoUtil branch of that method, not bcrypt hashes.
		if(field.isDynamicField()) {
			return encryptedValue;
		}
		return CryptoUtil.decrypt(encryptedValue);
	}
	
	@Override
	public ReadOnlyPersistence getCachedPersistence() throws Exception
	{
		try {
			// Lookup failures always reach the caller as DataAccessException. One that already is
			// a DataAccessException is rethrown as is rather than wrapped again.
			return (ReadOnlyPersistence) BeanUtil.lookup("CachedPersistence");
		}
		catch(DataAccessException de) {
			throw de;
		} catch (Exception ex) {
			throw new DataAccessException(ex);
		}
	}
	
	@Override
	public Persistence getPersistence() throws Exception
	{
		try {
			return SDPersistenceBeanUtil.PERSISTENCE_WITH_NOTIFICATION;
		} catch (Exception ex) {
			throw new DataAccessException(ex);
		}
	}

	@Override
	public ReadOnlyPersistence getReadOnlyPersistence() throws Exception 
	{
		try {
			return SDPersistenceBeanUtil.READONLY_PERSISTENCE;
		} catch (Exception ex) {
			throw new DataAccessException(ex);
		}
	}

	@Override
	public DButilities getDBUtilitiesInstance() 
{
		return DBUtilitiesOP.getInstance();
	}
	
	@Override
	public String getI18nMsg(String i18NKey) 
	{
		return SDPAPIUtil.getI18NString(i18NKey);
	}

	@Override
	public String getI18nMsg(String i18NKey, Object[] params) 
	{
		return SDPAPIUtil.getI18NString(i18NKey,params);
	}

	@Override
	public Long getMandatoryUserID() throws Exception 
	{
		return ServiceDeskUtil.getInstance().getSystemUser();
	}

	@Override
	public Object getDoubleObject(Object value) 
	{
		return SDPAPIUtil.getDoubleObject(value);
	}

	@Override
	public Object getDateOrDateTimeObject(Object value, Field field) throws Exception 
	{
		return SDPAPIUtil.getDateOrDateTimeObject(value, field);
	}

	@Override
	public JSONObject getDateTimeObject(Object value) throws Exception 
	{
		return SDPAPIUtil.getDateTimeObject(value);
	}
	
	@Override
	public Object getTimeDiffObject(Object value) 
	{
		return SDPAPIUtil.getTimeDiffObject(value);
	}
	
	@Override
	public Object getPlaceHolderReplaceValue(String toReplace, Field field, EntityOperation operation) throws Exception 
	{
        try
        {
            if(field!=null && field.getRefEntity()!=null && field.getRefEntity().getName().equals("media"))
            {
            	// Media references are not auto-filled
            	return null;
            }
            // Any exception from the autofill is printed and swallowed, so the caller gets null,
            // as for media fields, and the operation goes on.
            return PlaceHolderUtil.autoFill(toReplace, field, operation);
        }
        catch(Exception e)
        {
        	e.printStackTrace();
        }
        return null;
	}

	@Override
	public void addNotiticationJob(HashMap params) 
	{
		return;
	}	
	
	@Override
	public DynamicField getDynamicField(Field udfHolder, EntityBeanObject udfBean) {
		return null;
	}
	
	@Override
	public void deleteHTMLFile(Entity entity, Long id, Field field) throws Exception {}
	
	@Override
	public String extractTextFromHTML(String htmlValue) throws Exception 
	{
		htmlValue = HtmlParser.getInstance().getPlainTextFromHtml(htmlValue);
		return htmlValue;
	}
	
	@Override
	public String getDescriptionFromFile(DataObject dobj, Field field, String dfsModule, String suffix, Long id) throws Exception
	{
		String description = "";
		if (dobj.containsTable(field.getTableName()))
		{
			// A true containsTable is taken to mean at least one row exists, so next() is called
			// without hasNext(). Only that first row's attachment id is read.
			Iterator tmpItr = dobj.getRows(field.getTableName());
			Row tmpRow = (Row)tmpItr.next();
			Long attachID = (Long)tmpRow.get(field.getAttachmetColumnName());
			if (attachID != null) {
				String content = AttachmentUtil.getInstance().readDescriptionAsAttachment(attachID);
				// The description stays the empty string when the table is absent, the attachment
				// id is null or the attachment text is empty.
				if (content.length() > 0) {
					description = content;
				}
			}
		}
		return description;
	}
	
	@Override
	public Object getFileObject(Object value, Entity entity) {
		return null;
	}
	
	@Override
	public String getHTMLContentFromFile(Entity entity, Long id, Field field) throws Exception 
	{
		return null;
	}
	
	@Override
	public void storeHTMLContentInFile(Entity entity, Long id, Field field, EntityBeanObject bean) throws Exception {}
	
	@Override
	public Map<String,Field> getDynamicFields(Field udfHolder) throws Exception
	{
		Entity entity = udfHolder.getEntity();
		// The handler of the holder's own entity resolves the dynamic fields, and its map is
		// returned as given.
		Map<String,Field> dynamicFields = entity.getHandlerInstance().getDynamicFields(udfHolder);
		return dynamicFields;
	}	

	
	@Override
	public boolean hasValueForOperation(String placeHolder, EntityOperation oper) {
		return PlaceHolderUtil.hasValueForOperation(placeHolder, oper);
	}

	@Override
	public void validateDynamicFieldValue(DynamicField dynamicField, Object value, Object currentValuesInDB) throws Exception 
	{
		// Checks run in three stages: URL form, the selection-count limit for collection fields
		// that have additionalInfo, and the existence of newly chosen options in the option table.
		// A failing stage throws SDPAPIException, so the value is rejected before it is stored.
		CustomModuleConstants.CustomFieldType cusFieldType = CustomModuleConstants.CustomFieldType.getFieldType(dynamicField.getDisplayType());
		String type = cusFieldType.getFieldName();

		if (cusFieldType.equals(CustomModuleConstants.CustomFieldType.URL)) {
			// A value that is not a String throws ClassCastException, which is caught as well. A
			// non-string value and a malformed URL both end as error 4001 with the field name.
			try {
				URL url = new URL((String) value);
				url.toURI();   //for the url to be completed valid according to java regex
			} catch (Exception exception) {
				LOGGER.log(Level.SEVERE, "Invalid value given for url type field - "+dynamicField.getName(), exception);
				throw new SDPAPIException(4001, dynamicField.getName());
			}
		}
		String category = null;

		// When additionalInfo is present, its category name selects the AdditionalFieldAgent that
		// sets the option limit, and later the table-name map.
		JSONObject additionalInfo = dynamicField.getAdditionalInfo();
		if (additionalInfo != null) {
			JSONObject categoryObj = additionalInfo.getJSONObject("category");
			category = categoryObj.getString("name");

			// For collection fields the value must be a JSONArray. Example: 5 selected options
			// against an agent limit of 3 throws UDF_OPTION_SELECTION_LIMIT_EXCEEDED, while an
			// empty array skips the agent lookup.
			if (dynamicField.isCollection()) {
				int selectedOptionsCount = ((JSONArray) value).length();
				if (selectedOptionsCount > 0) {
					AdditionalFieldAgent udfAgent = AdditionalFieldUtil.getCategoryInstance(category);
					int allowedLimit = udfAgent.getMaxOptionsAllowedToSelect(type);
					if (selectedOptionsCount > allowedLimit) {
						throw new SDPAPIException(APICodes.CodeEnum.UDF_OPTION_SELECTION_LIMIT_EXCEEDED.getCode(), dynamicField.getName());
					}
				}
			}
		}
		// Only selectable fields without a reference entity are checked against the option table
		// by their plain value strings.
		if (cusFieldType.isSelectable() && dynamicField.getRefEntityName() == null) {
			Set<String> valueList = new HashSet<>();
			
			if (dynamicField.isCollection()) {
				JSONArray valArr = (JSONArray) value;
				for (int index = 0; index < valArr.length(); index++) {
					valueList.add(valArr.getString(index));
				}
			} else {
				valueList.add((String) value);
			}

			// Values already stored are removed first, so only newly added options are queried.
			// Example: the DB holds ["A","B"] and the input is ["B","C"], so valueList shrinks to
			// {"C"}. A kept value passes even if its option has since been deleted.
			if (currentValuesInDB != null && currentValuesInDB != JSONObject.NULL) {
				if (dynamicField.isCollection()) {
					JSONArray currentValuesArray = new JSONArray(currentValuesInDB.toString());
					for (int index = 0; index < currentValuesArray.length(); index++) {
						valueList.remove(currentValuesArray.getString(index));
					}
				}
				else {
					valueList.remove(currentValuesInDB.toString());
				}
			}
			
			// An empty remainder means nothing new was chosen, and the query is skipped.
			if (!valueList.isEmpty()) {
				Entity optionEntity = ApiInterfaceUtil.getApiInterfaceImpl().getOptionEntityByUDFField(dynamicField);
				String optionTable = optionEntity.getIdentifierField().getTableName();
				SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(optionTable));
				// Only a count of matching option rows is selected, not the rows themselves.
				selectQuery.addSelectColumn(Column.getColumn(optionTable, "PickListID").count());
				
				//Check if option already exists 
				Field udfHolder = dynamicField.getUdfHolder();
				// TABLENAME in the option table is matched against this name. A template table
				// name is therefore mapped back, through the category's UDF-table-to-template map
				// when additionalInfo exists and to the holder's UDF module name otherwise.
				String tableName = dynamicField.getTableName();
				if (udfHolder.getUdfTemplateTableName() != null) {
					if (additionalInfo != null) {
						// APIContext must hold a request here, because its entity name selects the
						// map. The first key whose value equals tableName replaces it. With no
						// match, the field's own table name stays.
						Map<String, String> udfTableVsTemplateTableMap = AdditionalFieldUtil.getUDFTableVsTemplateTableMap(category, APIContext.getAPIRequest().entity.getName());
						for (Map.Entry<String, String> entry : udfTableVsTemplateTableMap.entrySet()) {
							if (tableName.equals(entry.getValue())) {
								tableName = entry.getKey();
								break;
							}
						}
					} else {
						tableName = udfHolder.getUdfModuleName();
					}
				}
				if (udfHolder.getEntity().getName().equals("request_maintenance")) {
					tableName = tableName.substring(1); //Maintenance request table names carry a leading character that is dropped here
				}
				Criteria criteria = new Criteria(Column.getColumn(optionTable, "TABLENAME"), tableName, QueryConstants.EQUAL);
				criteria = criteria.and(new Criteria(Column.getColumn(optionTable, "COLUMNNAME"), dynamicField.getColumnName(), QueryConstants.EQUAL));
				// The option must belong to this table and column, match one of the new values and
				// not be marked deleted.
				criteria = criteria.and(new Criteria(Column.getColumn(optionTable, "VALUE"), valueList.toArray(), QueryConstants.IN, false));
				criteria = criteria.and(new Criteria(Column.getColumn(optionTable, "IS_DELETED"), false, QueryConstants.EQUAL));
				selectQuery.setCriteria(criteria);
				
				long size = DButilities.getInstance().executeAndGetCountFromDB(selectQuery, 1);
				// The count must equal the number of distinct new values. Because valueList is a
				// Set, duplicate inputs count once. Example: {"C","D"} with only C present gives a
				// count of 1 against a size of 2 and throws 4001.
				if (size != valueList.size()) {
					throw new SDPAPIException(4001, dynamicField.getName());
				}
			}
		}
	}
	
	@Override
	public FileObject getFileObject(Field field, Object value) throws Exception
	{
		return null;
	}
	
	@Override
	public String getDisplayValue(Field field, Object value) throws Exception
	{
		return SDPAPIUtil.getDisplayValue(field, value);
	}
	
	@Override
	public String getContextSpecificSequenceName(String name) {
		return name;
	}
	
	@Override
	public Object getFormattedValueForValidation(Field field, Object origValue, Object formattedValue) throws SDPAPIException
	{
		// For double fields the string form of the original input is validated instead of the
		// formatted value.
		if(field.getType().equals("double"))
		{
			return origValue.toString();
		}
		return formattedValue;
	}
	
	@Override
	public String longdateToString(long millis, String format) {
		return DateTime.longdateToString(millis, format);
	}
	@Override
	public String getMessageForErrorCode(int errorCode) {
		// The message is looked up under the key apicodes.<code>; for example, code 4001 reads
		// apicodes.4001.
		return SDPAPIUtil.getI18NString("apicodes." + errorCode);
	}

	/**
	 * Entity names whose UDF pick-list values the two transform methods convert. The values of any
	 * other entity pass through both methods untouched.
	 */
	private final List<String> entitiesForUdfPickListConv = Arrays.asList("change", "change_template", "project", "project_template", "worklog", "orguser", "user" ,"technician", "purchase_order");

	@Override
	public void transformInputUDFPickListValue(Field udfHolder, JSONObject inputObj) throws Exception {
		// Rewrites inputObj in place. Each selectable, non-reference UDF given as {id,name}
		// objects becomes its stored value string, or an array of strings for MultiSelect and
		// CheckBox. Names are used as given, while ids are resolved through UDF_PickListValues in
		// at most two batched queries, one for single-select fields and one for multi-value
		// fields.
		if (entitiesForUdfPickListConv.contains(udfHolder.getEntity().getName())) {
			Map<Field, Long> fieldVsPickListId = new HashMap<>();
			Map<Field, List<Long>> fieldVsMultiSelectIds = new HashMap<>();
			List<Long> fieldIds = new ArrayList<>();
			List<Long> multiFieldIds = new ArrayList<>();
			// getNames returns null for an empty object, so an empty array stands in and the loop
			// does nothing.
			String[] keys  = JSONObject.getNames(inputObj) == null ? (new String[]{}) : JSONObject.getNames(inputObj);
			nextKey:
			for (String key : keys) {
				// Keys holding null are left as they are. A non-null key that is not a dynamic
				// field of the holder fails with 4011.
				if (!inputObj.isNull(key)) {
					Object value = inputObj.get(key);
					DynamicField dynamicField = (DynamicField) UDFValueHandler.getDynamicField(udfHolder, key);
					if (dynamicField == null) {
						throw new SDPAPIException(4011, key);
					}
					if (dynamicField.isSelectable() && dynamicField.getRefEntity() == null) {
						List<Long> pickListIds = new ArrayList<>();
						JSONArray jsonArray;
						
						// A single-select value is wrapped in a one-element array so one loop
						// handles both shapes. MultiSelect and CheckBox values must already be a
						// JSONArray.
						if (!(dynamicField.getDisplayType().equals("MultiSelect") || dynamicField.getDisplayType().equals("CheckBox"))) {
							jsonArray = new JSONArray();
							jsonArray.put(value);
						}
						else {
							jsonArray = (JSONArray)value;
						}
						for (int index = 0; index < jsonArray.length(); index++) {
							JSONObject jsonObject = null;
							try {
								ParameterRule parameterRule = new ParameterRule("input", null);
								if(dynamicField.getRefEntity() != null){
									parameterRule.setJSONTemplate(dynamicField.getRefEntityName() + "_unique");
								}
								else {
									parameterRule.setJSONTemplate("IDNameJson");
								}
								// Each element must fit the id/name template. A template violation
								// fails with 4001. An element that is no JSON object leaves this
								// field as given; the other fields are still converted.
								jsonObject = JSONTemplateRule.validateJSONObject(new JSONObject(jsonArray.get(index).toString()), parameterRule);
							} catch (IAMSecurityException exception) {
								throw new SDPAPIException(4001, key);
							} catch (JSONException jsonException) {
								continue nextKey;
							}
							// For Pick List and Radio a name wins and is written straight into
							// inputObj. With no name, the id is queued for lookup. Either way,
							// break stops after the first element.
							if (!jsonObject.isNull("name") && (dynamicField.getDisplayType().equals("Pick List") || dynamicField.getDisplayType().equals("Radio"))) { //No I18N
								inputObj.put(key, jsonObject.get("name"));
								break;
							}
							else if (jsonObject.isNull("name") && (dynamicField.getDisplayType().equals("Pick List") || dynamicField.getDisplayType().equals("Radio"))) { //No I18N
								fieldVsPickListId.put(dynamicField, jsonObject.getLong("id"));
								fieldIds.add(dynamicField.getId());
								break;
							}
							else {
								// Multi-value elements that carry a name are not queued here; the
								// second pass below copies their names. Only elements with just an
								// id add to pickListIds.
								if(jsonObject.isNull("name")) {
									pickListIds.add(jsonObject.getLong("id"));
									multiFieldIds.add(dynamicField.getId());
								}
							}
						}
						// Each MultiSelect or CheckBox field that reaches here is registered, even
						// with no ids to resolve, so the second pass rebuilds its whole array.
						if (dynamicField.getDisplayType().equals("MultiSelect") || dynamicField.getDisplayType().equals("CheckBox")) { //No I18N
							fieldVsMultiSelectIds.put(dynamicField, pickListIds);
						}
					}
				}
			}
			// One query loads the candidate rows of all single-select fields. Field ids and
			// pick-list ids are matched by separate IN lists, so each field's own row is then
			// picked out in memory by the exact id pair.
			if (!fieldVsPickListId.isEmpty()) {
				SelectQuery selectQuery = new SelectQueryImpl(new Table("UDF_PickListValues"));
				selectQuery.addSelectColumn(Column.getColumn("UDF_PickListValues", "*"));
				Criteria criteria = new Criteria(Column.getColumn("UDF_PickListValues", "FIELD_ID"), fieldIds.toArray(), QueryConstants.IN);
				selectQuery.setCriteria(criteria.and(new Criteria(Column.getColumn("UDF_PickListValues", "PickListID"), fieldVsPickListId.values().toArray(), QueryConstants.IN)));
				DataObject dataObject = DataAccessUtil.getInstance().get(selectQuery);
				for (Map.Entry<Field, Long> entry : fieldVsPickListId.entrySet()) {
					Field field = entry.getKey();
					Criteria filterCriteria = new Criteria(Column.getColumn("UDF_PickListValues", "PickListID"), entry.getValue(), QueryConstants.EQUAL);
					filterCriteria = filterCriteria.and(new Criteria(Column.getColumn("UDF_PickListValues", "FIELD_ID"), ((DynamicField)entry.getKey()).getId(), QueryConstants.EQUAL));
					Row row = null;
					// A missing row or any lookup error becomes 4001 for that field, so an id that
					// does not belong to the field is rejected.
					try {
						row = dataObject.getRow("UDF_PickListValues", filterCriteria);
						inputObj.put(field.getName(), row.get("VALUE"));
					} catch (Exception exception) {
						throw new SDPAPIException(4001, field.getName());
					}
				}
			}
			if (!fieldVsMultiSelectIds.isEmpty()) {
				// Ids from all multi-value fields are pooled into one query. If none of their
				// elements lacked a name, the query is skipped, since every element can then be
				// copied by name.
				List<Long> pickListIds = new ArrayList<>();
				fieldVsMultiSelectIds.forEach((k,v)->{
					pickListIds.addAll(v);
				});
				DataObject dataObject = null;
				if(!pickListIds.isEmpty()) {
					SelectQuery selectQuery = new SelectQueryImpl(new Table("UDF_PickListValues"));
					selectQuery.addSelectColumn(Column.getColumn("UDF_PickListValues", "*"));
					Criteria criteria = new Criteria(Column.getColumn("UDF_PickListValues", "FIELD_ID"), multiFieldIds.toArray(), QueryConstants.IN);
					criteria = criteria.and(new Criteria(Column.getColumn("UDF_PickListValues", "PickListID"), pickListIds.toArray(), QueryConstants.IN));
					selectQuery.setCriteria(criteria);
					dataObject = DataAccessUtil.getInstance().get(selectQuery);
				}
				for (Map.Entry<Field, List<Long>> entry : fieldVsMultiSelectIds.entrySet()) {
					Field dynamicField = entry.getKey();
					JSONArray convertedArray = new JSONArray();
					// The original array is walked again so the output keeps the input order,
					// mixing names as given with values found by id. Example:
					// [{"name":"Red"},{"id":7}] becomes ["Red", the VALUE of pick-list row 7].
					JSONArray jsonArray = inputObj.getJSONArray(dynamicField.getName());
					for(int index = 0; index < jsonArray.length(); index++){
						JSONObject jsonObject = new JSONObject(jsonArray.get(index).toString());
						if(!jsonObject.isNull("name")) {
							convertedArray.put(jsonObject.get("name"));
						}
						else {
							Criteria filterCriteria = new Criteria(Column.getColumn("UDF_PickListValues", "PickListID"), jsonObject.get("id"), QueryConstants.EQUAL);
							filterCriteria = filterCriteria.and(new Criteria(Column.getColumn("UDF_PickListValues", "FIELD_ID"), ((DynamicField)entry.getKey()).getId(), QueryConstants.EQUAL));
							Row row = null;
							try {
								row = dataObject.getRow("UDF_PickListValues", filterCriteria);
								convertedArray.put(row.get("VALUE"));
							} catch(Exception exception) {
								throw new SDPAPIException(4001, dynamicField.getName());
							}
						}
					}
					// The converted string array replaces the id/name array under the same key.
					inputObj.put(dynamicField.getName(), convertedArray);
				}
			}
		}
	}

	@Override
	public void transformOutputUDFPickListValue(Field udfHolder, JSONObject udfHolderData) {
		// Reverses the input conversion: the stored strings of selectable UDFs in udfHolderData
		// become {id,name} objects, or arrays of them for MultiSelect and CheckBox, using one
		// UDF_PickListValues query. Any exception is logged and not thrown, leaving udfHolderData
		// as converted up to that point.
		if (entitiesForUdfPickListConv.contains(udfHolder.getEntity().getName())) {
			try {
				Map<DynamicField, Set<String>> pickListValuesMap = new HashMap<>();
				String[] keys = JSONObject.getNames(udfHolderData) == null ? (new String[]{}) : JSONObject.getNames(udfHolderData);
				List<Long> fieldIds = new ArrayList<>();
				List<Long> pickListFieldIds = new ArrayList<>();
				for (String key : keys) {
					DynamicField dynamicField = (DynamicField) UDFValueHandler.getDynamicField(udfHolder, key);
					// Each key must resolve to a dynamic field. Fields holding null are not
					// converted and keep their null.
					if (dynamicField.isSelectable() && !udfHolderData.isNull(key)) {
						Set<String> pickListValues = new HashSet<>();
						if (!(dynamicField.getDisplayType().equals("MultiSelect") || dynamicField.getDisplayType().equals("CheckBox"))) {
							pickListValues.add(udfHolderData.getString(key));
						} else {
							JSONArray jsonArray = udfHolderData.getJSONArray(key);
							for (int index = 0; index < jsonArray.length(); index++) {
								pickListValues.add(jsonArray.getString(index));
							}
						}
						fieldIds.add(dynamicField.getId());
						pickListValuesMap.put(dynamicField, pickListValues);
						pickListFieldIds.add(dynamicField.getId());
					}
				}
				if (!pickListValuesMap.isEmpty()) {
					SelectQuery selectQuery = new SelectQueryImpl(new Table("UDF_PickListValues"));
					selectQuery.addSelectColumn(Column.getColumn("UDF_PickListValues", "*"));
					Criteria criteria = new Criteria(Column.getColumn("UDF_PickListValues", "FIELD_ID"), fieldIds.toArray(), QueryConstants.IN);
					List<String> values = new ArrayList<>();
					pickListValuesMap.forEach((k, v) -> {
						values.addAll(v);
					});
					criteria = criteria.or(Column.getColumn("UDF_PickListValues", "FIELD_ID"), pickListFieldIds.toArray(), QueryConstants.IN);
					criteria = criteria.and(new Criteria(Column.getColumn("UDF_PickListValues", "VALUE"), values.toArray(), QueryConstants.IN));
					selectQuery.setCriteria(criteria);
					DataObject dataObject = DataAccessUtil.getInstance().get(selectQuery);
					for (Map.Entry<DynamicField, Set<String>> entry : pickListValuesMap.entrySet()) {
						DynamicField dynamicField = entry.getKey();
						// Rows are matched per field by its values and its own FIELD_ID, so the
						// same string in another field does not mix in.
						Criteria filterCriteria = new Criteria(Column.getColumn("UDF_PickListValues", "VALUE"), entry.getValue().toArray(), QueryConstants.IN);
						filterCriteria = filterCriteria.and(new Criteria(Column.getColumn("UDF_PickListValues", "FIELD_ID"), entry.getKey().getId(), QueryConstants.EQUAL));
						// A single-select value takes its one matching row. For multi-value fields
						// every matching row is emitted, in the order the DataObject returns them.
						if (!(dynamicField.getDisplayType().equals("MultiSelect") || dynamicField.getDisplayType().equals("CheckBox"))) {
							Row row = dataObject.getRow("UDF_PickListValues", filterCriteria);
							JSONObject jsonObject = new JSONObject();
							jsonObject.put("id", row.get("PickListID"));
							jsonObject.put("name", row.get("VALUE"));
							udfHolderData.put(dynamicField.getName(), jsonObject);
						} 
						else {
							Iterator<Row> iterator = dataObject.getRows("UDF_PickListValues", filterCriteria);
							JSONArray jsonArray = new JSONArray();
							while (iterator.hasNext()) {
								Row row = iterator.next();
								JSONObject jsonObject = new JSONObject();
								jsonObject.put("id", row.get("PickListID"));
								jsonObject.put("name", row.get("VALUE"));
								jsonArray.put(jsonObject);
							}
							udfHolderData.put(dynamicField.getName(), jsonArray);
						}
					}
				}
			} catch (Exception exception) {
				LOGGER.log(Level.SEVERE, "Error occurred in deconversion layer of udf pick list values", exception);
			}
		}
	}
	
	@Override
	public Entity getEntityByName(String name) {
		// Blank names give null without a lookup. Otherwise the name must match a module known to
		// CustomModuleUtil, whose details build the dynamic entity.
		if ( name == null || name.trim().isEmpty() ) {
			return null;
		}
		SDModuleDetail moduleDetail = CustomModuleUtil.getModuleDetails(name);
		return moduleDetail != null ? CustomModuleUtil.getDynamicEntityByModule(moduleDetail) : null;
	}
	
	@Override
	public Entity getEntityByPath(String path) {
		if( path == null || path.trim().isEmpty() ) {
			return null;
		}
		// Everything after the first slash is taken as the module's API plural name: "a/b" yields
		// "b". A path without a slash is used whole, since indexOf returns -1.
		String pathToken = path.substring(path.indexOf("/")+1);
		SDModuleDetail moduleDetail = CustomModuleUtil.getModuleDetailByApiPluralName(pathToken);
		return moduleDetail != null ? CustomModuleUtil.getDynamicEntityByModule(moduleDetail) : null;
	}
	
	@Override
	public Entity getDynamicEntity(String path, Entity parentEntity) {
		// parentEntity plays no part; resolution goes by the path alone.
		return this.getEntityByPath(path);
	}
	
	@Override
	public Map<String, Constraint> getFieldConstraints(Field field) {
		return null;
	}
	
	@Override
	public String getCurrentPortalType() {
		String portal = null;
		try {
			// A failure is logged at FINE and gives null, so callers must allow for a missing
			// portal type.
			portal = MDHSettings.getInstance().getPortalShortNameForHelpdesk();
		} catch (Exception e) {
			LOGGER.log(Level.FINE, "Cannot get Portal Type : ", e);
		}
		return portal;
	}
	
	@Override
	public String getSecurityFilterContext() throws Exception {
		return SecurityUtil.getContextPath(SecurityUtil.getCurrentRequest());
	}
	
	@Override
	public JSONObject getCostFieldObject(Double valueInBaseCurrency) throws Exception {
		CurrencyUtil util = new CurrencyUtil();
		JSONObject costFieldObject = new JSONObject();
		// The amount is reported as given and paired with the symbol of the base currency.
		costFieldObject.put("value", valueInBaseCurrency);
		costFieldObject.put("currency_symbol", util.getBaseCurrencySymbol());
		return costFieldObject;
	}
	
	@Override
	public Double getCostFieldValueInBaseCurrency(Double valueInSecondaryCurrency, APIRequest request) throws Exception {
		// Amounts come back unchanged, so any input amount is treated as already being in base
		// currency.
		return valueInSecondaryCurrency;
	}
	
	@Override
	public JSONArray getAllowedValuesForDynamicField(Field udfField) throws Exception {
		return null;
	}
	@Override
	public APIFieldCustomValidator getCustomFieldValidatorInstance(String value) {
		// Only names that CustomFieldValidator reports as supported become enum constants, through
		// an upper-case lookup such as "abc" to ABC. Any other name yields null.
		if(CustomFieldValidator.isCustomValidationSupported(value)) {
			return CustomFieldValidator.valueOf(value.toUpperCase()); 
		}
		return null;
	}
	
	@Override
	public void authorizeOperation(APIRequest apirequest) throws Exception
	{
		EntityOperation operation = apirequest.operation;
		Entity entity = apirequest.entity;
		
		// Demo builds limit which entity/operation pairs may run; a pair not allowed fails with
		// 4002.
		if(SDDataManager.getInstance().isDemoBuild())
		{
			if(!SDPAPIUtil.isAPIAllowedInDemoSetup(entity,operation))
			{
				throw new SDPAPIException("sdp.setup.orgdef.demoonline.jserror", 4002);
			}
		}
		// This check never blocks GET. On a retired helpdesk any other operation is refused with
		// 4002, unless it targets the portals path and the caller is the portal owner.
		if(operation != EntityOperation.GET)
		{
			if(MDHSettings.getInstance().isRetiredHelpdesk(MDHThreadLocal.getHelpdesk()))
			{
				if(!(apirequest != null && ENTITY_PORTAL.equals(apirequest.firstTokenInPath) && MDHSettings.getInstance().isPortalOwner()))
				{
					throw new SDPAPIException("sdp.api.retiredportal",4002);
				}
			}
		}
	}

	@Override
	public Entity getOptionEntityByUDFField(Field field) {
		// A dynamic field with additionalInfo may name a category-specific option entity through
		// the option_entity config. Any other field uses the generic option entity.
		if (field instanceof DynamicField && (((DynamicField)field).getAdditionalInfo() != null)) {
			String entityName = ((DynamicField) field).getAdditionalInfo().getJSONObject("category").getString("name");
			String optionEntityName = (String)AdditionalFieldUtil.getConfig(entityName, "option_entity");
			if (optionEntityName != null) {
				return Entity.getByName(optionEntityName);
			}
		}
		return Entity.getByName("option");
	}
	
	@Override
	public Entity getOptionEntityByUDFFieldId(Long fieldId) {
		// Resolves the option entity like getOptionEntityByUDFField, but starting from a field id.
		// Lookup errors are logged and fall back to the generic option entity.
		try {
			String category = AdditionalFieldUtil.getCategoryName(fieldId);
			if (category != null) {
				String optionEntityName = (String) AdditionalFieldUtil.getConfig(category, "option_entity");
				if (optionEntityName != null) {
					return Entity.getByName(optionEntityName);
				}
			}
		} catch (Exception exception) {
			LOGGER.log(Level.SEVERE,"unexpected error occurred in getting option entity for field Id - "+fieldId, exception);
		}
		return Entity.getByName("option");
	}
	
	@Override
	public Long getMemoryValueToStore(Object value, Field field) throws Exception {
		// value must be a JSONObject. The helper validates it and returns the undivided base value
		// that getMemoryFieldObject later scales for display.
		if(value == null || value == JSONObject.NULL) {
			return null;
		}
		JSONObject obj = (JSONObject) value;
		return SDPAPIUtil.validateMemoryFieldAndGetBaseValue(obj, field);
	}

	/**
	 * Shows at most two decimals without trailing zeros, so 1.5 prints as 1.5 and 2.0 as 2.
	 */
	private final DecimalFormat format = new DecimalFormat("#.##");
	
	@Override
	public JSONObject getMemoryFieldObject(Object value, Field field) throws Exception {
		if(value == null || value == JSONObject.NULL) {
			return null;
		}
		JSONObject obj = new JSONObject();
		// value must be a Long base value. It is divided by 1024 while the next quotient is at
		// least 1, for at most five steps, and the step count indexes MEMORY_ALLOWED_UNITS.
		// Example: 1536 becomes 1.5 after one step and takes the unit at index 1, while 500 stays
		// at index 0.
		Double result = ((Long) value).doubleValue();
		int unitCounter = 0;
		String unit = "";
		// Zero takes the unit B straight away, without the unit list.
		if(Math.floor(result) == 0) {
			unit = "B";
		}
		else {
			while(Math.floor(result / 1024) !=0 && unitCounter!=5) {
				result /= 1024;
				unitCounter++;
			}
			unit = SDPAPIConstants.MEMORY_ALLOWED_UNITS.get(unitCounter);
		}
		obj.put("unit",unit);
		obj.put("value",format.format(result));
		// base_value keeps the undivided number as a string, so the two-decimal display loses
		// nothing that is stored.
		obj.put("base_value",value.toString());
		return obj;
	}

	@Override
	public void checkAndUpdateCustomFields(EntityBeanObject oldBean, EntityBeanObject newBean, APIRequest apiRequest, Entity entity) throws Exception {
		// Only memory fields are touched. Each non-null one is validated, and its computed base
		// value is put into the JSON object that newBean.optJSONObject returns for that field.
		List<Field> fields = EntityFields.getMemoryFields(entity);
		for(Field f : fields) {
			if(!newBean.isNull(f)) {
				Long baseValue = SDPAPIUtil.validateMemoryFieldAndGetBaseValue(newBean.optJSONObject(f), f);
				newBean.optJSONObject(f).put("base_value", baseValue);				
			}
		}
	}
}
