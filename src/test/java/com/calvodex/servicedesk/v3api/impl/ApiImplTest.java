/*
 * Tests the ApiInterface implementation that ApiInterfaceUtil returns, on an in-memory H2 database
 * with the administrator signed in on the test thread. setUp adds two user additional fields and
 * their options, then builds the holder field whose getDynamicFields map the tests use. The first
 * field, colour, is a pick list; the second, tags, is a multi-select whose category is capped at
 * two options through GlobalConfig. All tests share these static ids and the database. Tests that
 * change the credential or retire the helpdesk put the original state back afterwards.
 */
package com.calvodex.servicedesk.v3api.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.server.ServiceDeskServer;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.DynamicField;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.FieldType;
import com.calvodex.sdpod.v3api.interfaces.ApiInterface;
import com.calvodex.sdpod.v3api.interfaces.ApiInterfaceUtil;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

// ApiImpl's public calls on the bootstrapped DB.
class ApiImplTest {

	/**
	 * Set once in setUp and shared by every test.
	 */
	private static ApiInterface api;

	@BeforeAll
	static void setUp() throws Exception {
		ServiceDeskServer.initDatabase("jdbc:h2:mem:apiimpl;DB_CLOSE_DELAY=-1");
		// The credential is bound to the current thread, so the tests must run on the same thread
		// as setUp to see it.
		AuthUtil.setUserCredential(new Credential(1L, 1L, "administrator"));
		api = ApiInterfaceUtil.getApiInterfaceImpl();
		// user UDFs: a pick list, a multi-select of category "ucat" (at most 2 options), options Red/Blue, a/b/c (c deleted)
		colour = row("UDF_Fields", "ENTITY", "user", "NAME", "colour", "TABLENAME", "UserUDF", "COLUMNNAME", "UDF_CHAR1", "DISPLAYTYPE", "Pick List");
		tags = row("UDF_Fields", "ENTITY", "user", "NAME", "tags", "TABLENAME", "UserUDF", "COLUMNNAME", "UDF_CHAR2", "DISPLAYTYPE", "MultiSelect", "CATEGORY", "ucat");
		// The category name is "AdditionalFields:" followed by the CATEGORY given to tags. This is
		// how the limit reaches that field.
		row("GlobalConfig", "CATEGORY", "AdditionalFields:ucat", "PARAMETER", "max_options.multi_select", "PARAMVALUE", "2");
		// Red's id is kept for the conversion tests. Blue's is not needed, because it is only used
		// by name.
		red = option(colour, "UDF_CHAR1", "Red", false);
		option(colour, "UDF_CHAR1", "Blue", false);
		a = option(tags, "UDF_CHAR2", "a", false);
		option(tags, "UDF_CHAR2", "b", false);
		// Option c is marked deleted. It is accepted below only when it is already the stored
		// value.
		option(tags, "UDF_CHAR2", "c", true);
		// The holder stands for the user entity's additional fields. getDynamicFields on it
		// returns those fields keyed by name.
		holder = new Field("udf_fields");
		holder.setEntity(Entity.getByName("user"));
		holder.setUDFFieldHolder(true);
	}

	private static Long colour, tags, red, a;
	private static Field holder;

	/**
	 * Takes column and value pairs in turn, so an odd-length argument list fails on the last
	 * index. It returns the value at index 1 after the add, which callers use as the generated id,
	 * and null when that value is not a Long (as for GlobalConfig).
	 */
	private static Long row(String table, Object... columnValues) throws Exception {
		Row row = new Row(table);
		for (int i = 0; i < columnValues.length; i += 2) {
			row.set((String) columnValues[i], columnValues[i + 1]);
		}
		DataObject dobj = DataAccessUtil.getInstance().constructDataObject();
		dobj.addRow(row);
		DataAccessUtil.getInstance().add(dobj);
		return row.get(1) instanceof Long ? (Long) row.get(1) : null;
	}

	private static Long option(Long fieldId, String column, String value, boolean deleted) throws Exception {
		return row("UDF_PickListValues", "FIELD_ID", fieldId, "TABLENAME", "UserUDF", "COLUMNNAME", column, "VALUE", value, "IS_DELETED", deleted);
	}

	/**
	 * The request is always built for the "site" entity with empty input. firstTokenInPath is the
	 * path token that the authorization tests vary ("sites", "portals").
	 */
	private static APIRequest request(EntityOperation operation, String firstToken) {
		APIRequest request = APIRequest.getInstance(new InputData(new JSONObject(), Entity.getByName("site"), null), null, false, operation);
		request.firstTokenInPath = firstToken;
		return request;
	}

	/**
	 * Flips ISRETIRED on helpdesk 1, the one every authorization call here checks.
	 */
	private static void retire(boolean retired) throws Exception {
		DataObject dobj = DataAccessUtil.getInstance().get("HelpDesk", new Criteria(Column.getColumn("HelpDesk", "HELPDESKID"), 1L, QueryConstants.EQUAL));
		dobj.set("HelpDesk", "ISRETIRED", retired);
		DataAccessUtil.getInstance().update(dobj);
	}

	@Test
	void authorizeOperationAllowsWritesOnLiveHelpdeskAndOnlyReadsOnRetiredOne() throws Exception {
		api.authorizeOperation(request(EntityOperation.ADD, "sites"));
		assertEquals("itdesk", api.getCurrentPortalType());
		// Once the helpdesk is retired, GET is still allowed, but DELETE is refused with 4002 and
		// the retiredportal message key.
		retire(true);
		try {
			api.authorizeOperation(request(EntityOperation.GET, "sites"));
			SDPAPIException refused = assertThrows(SDPAPIException.class, () -> api.authorizeOperation(request(EntityOperation.DELETE, "sites")));
			assertEquals(4002, refused.getStatusCode());
			assertEquals("sdp.api.retiredportal", refused.getMessage());
			// the owner (administrator) may still change the portal itself; guest may not
			api.authorizeOperation(request(EntityOperation.UPDATE, "portals"));
			AuthUtil.setUserCredential(new Credential(2L, 2L, "guest"));
			assertThrows(SDPAPIException.class, () -> api.authorizeOperation(request(EntityOperation.UPDATE, "portals")));
		} finally {
			// Restoring in finally means a failed assertion cannot leave later tests as guest or
			// with a retired helpdesk.
			AuthUtil.setUserCredential(new Credential(1L, 1L, "administrator"));
			retire(false);
		}
	}

	@Test
	void credentialAndPasswordHashCheckedAgainstAaaPassword() throws Exception {
		assertEquals("administrator", ((ApiCredentialImpl) api.getApiCredential()).getUserCredential().getLoginName());
		Field password = new Field("password");
		password.setEntity(Entity.getByName("user"));
		password.setFieldType(FieldType.PASSWORD);
		APIRequest request = request(EntityOperation.ADD, "users");
		// The request is put in APIContext because encrypt records the salt it used as the
		// transient value "SALT", which is read back below.
		APIContext.setAPIRequest(request);
		try {
			String hash = api.encrypt("s3cret!", password);
			String salt = (String) request.getTransientValue("SALT");
			Long id = row("AaaPassword", "PASSWORD", hash, "SALT", salt, "ALGORITHM", "bcrypt");
			Row stored = DataAccessUtil.getInstance().get("AaaPassword", new Criteria(Column.getColumn("AaaPassword", "PASSWORD_ID"), id, QueryConstants.EQUAL)).getRow("AaaPassword");
			// Hashing the same password again with the stored salt and algorithm gives the stored
			// hash, while a different password does not.
			assertEquals(stored.get("PASSWORD"), AuthUtil.getEncryptedPassword("s3cret!", (String) stored.get("SALT"), (String) stored.get("ALGORITHM")));
			assertNotEquals(stored.get("PASSWORD"), AuthUtil.getEncryptedPassword("s3cret?", (String) stored.get("SALT"), "bcrypt"));
			// Each call draws a new salt, so two hashes of the same password differ.
			assertNotEquals(hash, api.encrypt("s3cret!", password), "a fresh salt each time");
		} finally {
			APIContext.setAPIRequest(null);
		}
		// other fields are encrypted reversibly; additional fields stay plain
		Field key = new Field("api_key");
		key.setEntity(Entity.getByName("site"));
		// A plain field like api_key is encrypted reversibly: decrypt gives back "k-1".
		assertEquals("k-1", api.decrypt(api.encrypt("k-1", key), key));
		// The tags additional field comes back unchanged.
		assertEquals("k-1", api.encrypt("k-1", api.getDynamicFields(holder).get("tags")));
		// With no credential, getApiCredential gives null. The admin is restored straight after,
		// though not in a finally block.
		AuthUtil.setUserCredential(null);
		assertNull(api.getApiCredential());
		AuthUtil.setUserCredential(new Credential(1L, 1L, "administrator"));
	}

	@Test
	void pickListOptionValuesConvertBothWays() throws Exception {
		JSONObject input = new JSONObject().put("colour", new JSONObject().put("id", red))
				.put("tags", new JSONArray().put(new JSONObject().put("id", a)).put(new JSONObject().put("name", "b")));
		// Option objects become plain values: colour by id becomes "Red", and tags given by id and
		// by name becomes ["a","b"].
		api.transformInputUDFPickListValue(holder, input);
		assertEquals("Red", input.get("colour"));
		assertEquals("[\"a\",\"b\"]", input.getJSONArray("tags").toString());
		// The output direction turns the plain values back into objects with ids: Red's id, and
		// two tag entries.
		api.transformOutputUDFPickListValue(holder, input);
		assertEquals(red, input.getJSONObject("colour").getLong("id"));
		assertEquals(2, input.getJSONArray("tags").length());
		// Option a's id belongs to tags, not colour, so it is rejected with 4001.
		SDPAPIException unknown = assertThrows(SDPAPIException.class, () -> api.transformInputUDFPickListValue(holder, new JSONObject().put("colour", new JSONObject().put("id", a))));
		assertEquals(4001, unknown.getStatusCode());
		// A field name the holder does not know gives 4011.
		assertEquals(4011, assertThrows(SDPAPIException.class, () -> api.transformInputUDFPickListValue(holder, new JSONObject().put("size", "x"))).getStatusCode());
		// An id that is not a number gives 4001.
		assertEquals(4001, assertThrows(SDPAPIException.class, () -> api.transformInputUDFPickListValue(holder, new JSONObject().put("colour", new JSONObject().put("id", "x")))).getStatusCode());
		// A plain value that is no JSON object stays as given; the other fields are still converted.
		input = new JSONObject().put("colour", "Blue").put("tags", new JSONArray().put(new JSONObject().put("id", a)));
		api.transformInputUDFPickListValue(holder, input);
		assertEquals("Blue", input.get("colour"));
		assertEquals("[\"a\"]", input.getJSONArray("tags").toString());
	}

	@Test
	void optionValuesAreValidatedAgainstLiveOptionsAndTheCategoryLimit() throws Exception {
		DynamicField colourField = (DynamicField) api.getDynamicFields(holder).get("colour");
		DynamicField tagsField = (DynamicField) api.getDynamicFields(holder).get("tags");
		api.validateDynamicFieldValue(colourField, "Blue", null);
		api.validateDynamicFieldValue(tagsField, new JSONArray(List.of("a", "b")), null);
		assertEquals(4001, assertThrows(SDPAPIException.class, () -> api.validateDynamicFieldValue(colourField, "Green", null)).getStatusCode());
		// The deleted option c is rejected when there is no previous value.
		assertEquals(4001, assertThrows(SDPAPIException.class, () -> api.validateDynamicFieldValue(tagsField, new JSONArray(List.of("c")), null)).getStatusCode(), "deleted option");
		// The third argument is the stored value. Because it already holds c, keeping c passes.
		api.validateDynamicFieldValue(tagsField, new JSONArray(List.of("c")), "[\"c\"]");
		// Three values over the limit of 2 give 4016, not 4001, even though c is deleted.
		assertEquals(4016, assertThrows(SDPAPIException.class, () -> api.validateDynamicFieldValue(tagsField, new JSONArray(List.of("a", "b", "c")), null)).getStatusCode());
		assertEquals("option", api.getOptionEntityByUDFFieldId(tags).getName());
		assertEquals("UDF_PickListValues", api.getOptionEntityByUDFField(tagsField).getIdentifierField().getTableName());
	}

	@Test
	void i18nMessagesAndErrorCodes() {
		assertEquals("Invalid value.", api.getMessageForErrorCode(4001));
		// An unknown key comes back as the key itself.
		assertEquals("no.such.key", api.getI18nMsg("no.such.key"));
		assertTrue(api.getI18nMsg("sdp.api.retiredportal").startsWith("This portal is retired"));
	}

	@Test
	void lruCacheKeepsIndependentCopiesUntilItsTablesChange() throws Exception {
		// The entity has one field on SDOrganization, so a write to that table is what drops its
		// cache entries.
		Entity entity = new Entity("apiimpl_site");
		Field name = new Field("name");
		name.setTableName("SDOrganization");
		entity.addField(name);
		entity.setCacheKey("apiimpl_sites");
		EntityBeanObject bean = new EntityBeanObject();
		bean.put("name", "Cached");
		api.handleCache(entity, bean, 7L, EntityOperation.ADD);
		// Changing the bean after the ADD, and changing the object returned by getFromCache, both
		// leave the cached copy as "Cached".
		bean.put("name", "Changed");
		EntityBeanObject cached = (EntityBeanObject) api.getFromCache(entity, 7L);
		cached.put("name", "Changed");
		assertEquals("Cached", ((EntityBeanObject) api.getFromCache(entity, 7L)).get("name"));
		// DELETE removes the entry, and UPDATE then stores it again, until the SDOrganization
		// insert below drops it.
		api.handleCache(entity, bean, 7L, EntityOperation.DELETE);
		assertNull(api.getFromCache(entity, 7L));
		api.handleCache(entity, bean, 7L, EntityOperation.UPDATE);
		row("SDOrganization", "NAME", "Branch");
		assertNull(api.getFromCache(entity, 7L), "a write to SDOrganization drops the entry");
		// Without a cache key, nothing is cached, even on ADD.
		entity.setCacheKey(null);
		api.handleCache(entity, bean, 8L, EntityOperation.ADD);
		assertNull(api.getFromCache(entity, 8L));
	}

	@Test
	void descriptionFromFileCostAndMemoryValues() throws Exception {
		Path file = Files.createTempFile("desc", ".txt");
		Files.writeString(file, "Long description");
		Long attachment = row("DescriptionAttachment", "FILEPATH", file.toString());
		Field description = new Field("description");
		description.setTableName("Notes");
		description.setAttachmetColumnName("ATTACHMENTID");
		DataObject dobj = DataAccessUtil.getInstance().constructDataObject();
		// The DataObject holds only a DescriptionAttachment row, while the field points at Notes,
		// so the result is the empty string.
		Row note = new Row("DescriptionAttachment");
		note.set("FILEPATH", "x");
		dobj.addRow(note);
		assertEquals("", api.getDescriptionFromFile(dobj, description, null, null, 1L), "no Notes table: no description");
		description.setTableName("DescriptionAttachment");
		// With the table matching and ATTACHMENTID pointing at the stored row, the text is read
		// from the temp file.
		note.set("ATTACHMENTID", attachment);
		assertEquals("Long description", api.getDescriptionFromFile(dobj, description, null, null, 1L));
		assertEquals("$", api.getCostFieldObject(12.5).getString("currency_symbol"));
		Field memory = new Field("memory");
		// 1536 is shown as 1536 / 1024 = 1.5 in KB, and storing that object gives back 1536.
		JSONObject shown = api.getMemoryFieldObject(1536L, memory);
		assertEquals("KB", shown.getString("unit"));
		assertEquals("1.5", shown.getString("value"));
		assertEquals(1536L, api.getMemoryValueToStore(shown, memory));
		// The unknown unit "XB" is rejected with 4001.
		assertEquals(4001, assertThrows(SDPAPIException.class, () -> api.getMemoryValueToStore(new JSONObject().put("value", 1).put("unit", "XB"), memory)).getStatusCode());
	}
}
