/*
 * Mutable metadata for one field, filled through setters by Entity.build or by other callers, with
 * only the name fixed. It links back to its owning entity. It resolves the referenced entity by
 * name through Entity.getByName on each call. It counts as computed whenever it has no column.
 * DynamicField subclasses it and overrides isDynamicField.
 */
package com.calvodex.sdpod.v3api.entity;

// Metadata of one entity field: API name, storage (table, column), type and reference.
public class Field {

	private final String name;
	private Entity entity;
	private String tableName;
	private String columnName;
	private String attachmetColumnName;
	/**
	 * Free-form type name. Entity.build defaults it to "string".
	 */
	private String type;
	/**
	 * Entity.build sets this only for the date and datetime types, and leaves it null otherwise.
	 */
	private FieldType fieldType;
	/**
	 * DynamicField.isSelectable reads this. Entity.build never sets it.
	 */
	private String displayType;
	/**
	 * Only the name is stored. getRefEntity resolves it through Entity.getByName.
	 */
	private String refEntityName;
	private String addRefEntity;
	private boolean addRefEntityEnabled;
	private boolean collection;
	private boolean html;
	private boolean identifier;
	private boolean mandatory;
	private String defaultValue;
	private boolean standaloneCRUD;
	private boolean udfFieldHolder;
	private String udfModuleName;
	private String udfTemplateTableName;
	// Fields of the referenced entity shown inside this reference's object (besides id and name).
	private java.util.List<String> subFieldNames = java.util.List.of();

	public Field(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	// Owning entity; set when the field is added to it.
	public Entity getEntity() {
		return entity;
	}

	public void setEntity(Entity entity) {
		this.entity = entity;
	}

	public String getTableName() {
		return tableName;
	}

	public void setTableName(String tableName) {
		this.tableName = tableName;
	}

	public String getColumnName() {
		return columnName;
	}

	public void setColumnName(String columnName) {
		this.columnName = columnName;
	}

	public String getAttachmetColumnName() {
		return attachmetColumnName;
	}

	public void setAttachmetColumnName(String attachmetColumnName) {
		this.attachmetColumnName = attachmetColumnName;
	}

	// Data type name, e.g. "string", "long", "double", "memory".
	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public FieldType getFieldType() {
		return fieldType;
	}

	public void setFieldType(FieldType fieldType) {
		this.fieldType = fieldType;
	}

	public String getDisplayType() {
		return displayType;
	}

	public void setDisplayType(String displayType) {
		this.displayType = displayType;
	}

	public String getRefEntityName() {
		return refEntityName;
	}

	public void setRefEntityName(String refEntityName) {
		this.refEntityName = refEntityName;
	}

	// Referenced entity, null when the field is not a reference.
	public Entity getRefEntity() {
		// Resolves on every call. A template entry or an unknown name returns null even though
		// refEntityName is set.
		return refEntityName == null ? null : Entity.getByName(refEntityName);
	}

	public String getAddRefEntity() {
		return addRefEntity;
	}

	public void setAddRefEntity(String addRefEntity) {
		this.addRefEntity = addRefEntity;
	}

	public boolean isAddRefEntityEnabled() {
		return addRefEntityEnabled;
	}

	public void setAddRefEntityEnabled(boolean addRefEntityEnabled) {
		this.addRefEntityEnabled = addRefEntityEnabled;
	}

	public boolean isCollection() {
		return collection;
	}

	public void setCollection(boolean collection) {
		this.collection = collection;
	}

	public boolean isHtml() {
		return html;
	}

	public void setHtml(boolean html) {
		this.html = html;
	}

	public boolean isIdentifier() {
		return identifier;
	}

	public void setIdentifier(boolean identifier) {
		this.identifier = identifier;
	}

	public boolean isMandatory() {
		return mandatory;
	}

	public void setMandatory(boolean mandatory) {
		this.mandatory = mandatory;
	}

	// Value (or placeholder such as "$(logged_in_user)") a new record gets when the input has none; null when none.
	public String getDefaultValue() {
		// Entity.build reads this with optString, so a numeric default such as 5 arrives as "5".
		return defaultValue;
	}

	public void setDefaultValue(String defaultValue) {
		this.defaultValue = defaultValue;
	}

	public boolean isStandaloneCRUD() {
		return standaloneCRUD;
	}

	public void setStandaloneCRUD(boolean standaloneCRUD) {
		this.standaloneCRUD = standaloneCRUD;
	}

	public boolean isUDFFieldHolder() {
		return udfFieldHolder;
	}

	public void setUDFFieldHolder(boolean udfFieldHolder) {
		this.udfFieldHolder = udfFieldHolder;
	}

	public String getUdfModuleName() {
		return udfModuleName;
	}

	public void setUdfModuleName(String udfModuleName) {
		this.udfModuleName = udfModuleName;
	}

	public String getUdfTemplateTableName() {
		return udfTemplateTableName;
	}

	public void setUdfTemplateTableName(String udfTemplateTableName) {
		this.udfTemplateTableName = udfTemplateTableName;
	}

	/**
	 * The default empty list is immutable. Adding to it throws UnsupportedOperationException
	 * unless a mutable list was set.
	 */
	public java.util.List<String> getSubFieldNames() {
		return subFieldNames;
	}

	public void setSubFieldNames(java.util.List<String> subFieldNames) {
		// The given list is stored without copying.
		this.subFieldNames = subFieldNames;
	}

	// A field without a column is computed for output only (e.g. by the transformer).
	public boolean isComputed() {
		// Example: Entity.build leaves columnName null when the metadata has no "column", so such
		// a field counts as computed.
		return columnName == null;
	}

	// User-defined fields are DynamicField instances.
	public boolean isDynamicField() {
		// DynamicField overrides this to return true.
		return false;
	}
}
