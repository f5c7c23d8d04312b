/*
 * Declares every product-side service the framework calls through the single instance that
 * ApiInterfaceUtil holds, so one implementation object answers all requests. In the shown code,
 * EntityMessages asks it for message texts when it writes a response block, and
 * DButilities.getInstance asks it for the database helper; both classes use whatever the
 * implementation returns. Most methods declare Exception, so a failure in the product layer
 * reaches the framework caller unchanged unless the implementation handles it.
 */
package com.calvodex.sdpod.v3api.interfaces;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.ReadOnlyPersistence;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Constraint;
import com.calvodex.sdpod.v3api.entity.DynamicField;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.FileObject;
import com.calvodex.sdpod.v3api.utils.DButilities;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Product-specific services the v3 API framework asks for (licence, persistence, cache, crypto,
 * i18n, output formatting, UDF handling). Reached through ApiInterfaceUtil.getApiInterfaceImpl().
 */
public interface ApiInterface {

	boolean isModuleEnabled(String module);

	boolean isDevelopmentBuild();

	ApiCredential getApiCredential();

	void addToCache(Object key, Object value, String cacheSeg, List tables) throws Exception;

	Object getFromDOCache(Object key, String cacheSeg);

	Object getFromCache(Entity entity, Long id);

	void handleCache(Entity entity, Object cacheObj, Long id, EntityOperation operation) throws Exception;

	String decrypt(String encrypted) throws Exception;

	String encrypt(String object) throws Exception;

	/**
	 * The field-aware overloads sit beside the plain encrypt and decrypt, so the implementation
	 * also receives the field the value belongs to.
	 */
	String encrypt(String valueToEncrypt, Field field) throws Exception;

	String decrypt(String encryptedValue, Field field) throws Exception;

	/**
	 * Three persistence views are offered: the cached and read-only ones typed
	 * ReadOnlyPersistence, and getPersistence typed Persistence. The declared return types decide
	 * which operations a caller can use on each.
	 */
	ReadOnlyPersistence getCachedPersistence() throws Exception;

	Persistence getPersistence() throws Exception;

	ReadOnlyPersistence getReadOnlyPersistence() throws Exception;

	/**
	 * DButilities.getInstance returns this value directly, so every framework database-helper call
	 * runs on the object given here. DButilities has a protected constructor, so the product may
	 * return a subclass.
	 */
	DButilities getDBUtilitiesInstance();

	/**
	 * EntityMessages resolves a stored bundle key through this overload when the message has no
	 * parameters. A null result leaves the entry without a "message" key.
	 */
	String getI18nMsg(String i18NKey);

	/**
	 * Used when the message carries parameters; EntityMessages passes its String[] as the Object[]
	 * parameter list.
	 */
	String getI18nMsg(String i18NKey, Object[] params);

	Long getMandatoryUserID() throws Exception;

	Object getDoubleObject(Object value);

	Object getDateOrDateTimeObject(Object value, Field field) throws Exception;

	JSONObject getDateTimeObject(Object value) throws Exception;

	Object getTimeDiffObject(Object value);

	Object getPlaceHolderReplaceValue(String toReplace, Field field, EntityOperation operation) throws Exception;

	void addNotiticationJob(HashMap params);

	DynamicField getDynamicField(Field udfHolder, EntityBeanObject udfBean);

	void deleteHTMLFile(Entity entity, Long id, Field field) throws Exception;

	String extractTextFromHTML(String htmlValue) throws Exception;

	String getDescriptionFromFile(DataObject dobj, Field field, String dfsModule, String suffix, Long id) throws Exception;

	Object getFileObject(Object value, Entity entity);

	String getHTMLContentFromFile(Entity entity, Long id, Field field) throws Exception;

	void storeHTMLContentInFile(Entity entity, Long id, Field field, EntityBeanObject bean) throws Exception;

	Map<String, Field> getDynamicFields(Field udfHolder) throws Exception;

	boolean hasValueForOperation(String placeHolder, EntityOperation oper);

	void validateDynamicFieldValue(DynamicField dynamicField, Object value, Object currentValuesInDB) throws Exception;

	/**
	 * Overload of getFileObject(Object, Entity) that is keyed by field instead; unlike that one,
	 * it declares Exception.
	 */
	FileObject getFileObject(Field field, Object value) throws Exception;

	String getDisplayValue(Field field, Object value) throws Exception;

	String getContextSpecificSequenceName(String name);

	Object getFormattedValueForValidation(Field field, Object origValue, Object formattedValue) throws SDPAPIException;

	String longdateToString(long millis, String format);

	/**
	 * Fallback text for an EntityMessages entry that has no bundle key, such as a generic failure
	 * recorded with code 4004. A null result means the entry is written without a message.
	 */
	String getMessageForErrorCode(int errorCode);

	void transformInputUDFPickListValue(Field udfHolder, JSONObject inputObj) throws Exception;

	void transformOutputUDFPickListValue(Field udfHolder, JSONObject udfHolderData);

	Entity getEntityByName(String name);

	Entity getEntityByPath(String path);

	Entity getDynamicEntity(String path, Entity parentEntity);

	Map<String, Constraint> getFieldConstraints(Field field);

	String getCurrentPortalType();

	String getSecurityFilterContext() throws Exception;

	JSONObject getCostFieldObject(Double valueInBaseCurrency) throws Exception;

	Double getCostFieldValueInBaseCurrency(Double valueInSecondaryCurrency, APIRequest request) throws Exception;

	JSONArray getAllowedValuesForDynamicField(Field udfField) throws Exception;

	APIFieldCustomValidator getCustomFieldValidatorInstance(String value);

	void authorizeOperation(APIRequest apirequest) throws Exception;

	Entity getOptionEntityByUDFField(Field field);

	Entity getOptionEntityByUDFFieldId(Long fieldId);

	Long getMemoryValueToStore(Object value, Field field) throws Exception;

	JSONObject getMemoryFieldObject(Object value, Field field) throws Exception;

	void checkAndUpdateCustomFields(EntityBeanObject oldBean, EntityBeanObject newBean, APIRequest apiRequest, Entity entity) throws Exception;
}
