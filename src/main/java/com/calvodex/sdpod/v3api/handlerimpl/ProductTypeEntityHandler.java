/*
 * Adds CMDB and licence steps around the default handling of product types. An add first saves the
 * type, then reads its stored name to create a CI type under the same id. An update builds a row
 * with the resource type and category the product type will have afterwards, taking each from the
 * input when present and from the stored row otherwise. That row and the stored row go to the
 * licence check over all products of this type before the default update runs.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.cmdb.util.CMDBUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;

/**
 * Handler of the product type entity (ComponentType): a product type added gets its CI type, so
 * that the CIs of its assets have a type (CIType.COMPONENTTYPEID maps the two); a type or category
 * change that makes IT assets of its products asks the IT-asset licence.
 */
public class ProductTypeEntityHandler extends DefaultEntityHandler {

	public ProductTypeEntityHandler(Entity entity) {
		super(entity);
	}

	@Override
	protected EntityOrRelationshipResponse addRecord(APIRequest req) throws Exception {
		EntityOrRelationshipResponse er = super.addRecord(req);
		// This runs after super.addRecord because the CI type name is read from the stored record.
		CMDBUtil.getInstance().addCIType(req.entityId, (String) fetchRows(req.entityId).getFirstValue("ComponentType", "COMPONENTTYPENAME"));
		return er;
	}

	@Override
	protected EntityOrRelationshipResponse updateRecord(APIRequest req) throws Exception {
		DataObject olddo = fetchRows(req.entityId);
		if (olddo != null) {
			EntityBeanObject input = inputBean(req);
			Row type = olddo.getFirstRow("ComponentType");
			Row changed = new Row("ComponentType");
			// For example, input with only a category keeps the stored RESOURCETYPEID and takes
			// the new category id, so the check sees a category-only change.
			changed.set("RESOURCETYPEID", input.has("type") ? inputId(input, "type") : type.get("RESOURCETYPEID"));
			changed.set("RESOURCECATEGORYID", input.has("category") ? inputId(input, "category") : type.get("RESOURCECATEGORYID"));
			AssetUtil.getInstance().checkLicenseForTypeChange(new Criteria(Column.getColumn("ComponentDefinition", "COMPONENTTYPEID"), req.entityId, 0), type, changed);
		}
		// With no stored record the licence check is skipped and the default update alone decides
		// the outcome.
		return super.updateRecord(req);
	}
}
