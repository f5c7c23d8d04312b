/*
 * Wraps the default product update with steps that apply only when the request carries
 * product_type. The old type is read before anything is written. The licence check then compares
 * the old and new type rows, so if it throws, the product is left as it was. After the update, if
 * the type really changed, every resource of the product has its CI moved to the CI type mapped
 * from the new product type.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.cmdb.util.CMDBUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;

import java.util.List;
import java.util.Objects;

/**
 * Handler of the product entity (ComponentDefinition): a product type change that makes IT assets
 * of the product's resources asks the IT-asset licence, and the CIs of its resources take the new
 * type's CI type, as an asset's own product change does.
 */
public class ProductEntityHandler extends DefaultEntityHandler {

	public ProductEntityHandler(Entity entity) {
		super(entity);
	}

	@Override
	protected EntityOrRelationshipResponse updateRecord(APIRequest req) throws Exception {
		DataObject olddo = fetchRows(req.entityId);
		EntityBeanObject input = inputBean(req);
		// With no stored record, or no product_type in the input, there is no type change to
		// check, so the default update runs alone.
		if (olddo == null || !input.has("product_type")) {
			return super.updateRecord(req);
		}
		Long oldType = (Long) olddo.getFirstValue("ComponentDefinition", "COMPONENTTYPEID");
		Long type = inputId(input, "product_type");
		Criteria product = new Criteria(Column.getColumn("ComponentDefinition", "COMPONENTID"), req.entityId, 0);
		AssetUtil.getInstance().checkLicenseForTypeChange(product, typeRow(oldType), typeRow(type));
		EntityOrRelationshipResponse er = super.updateRecord(req);
		// Objects.equals also treats two nulls as equal. For the same type, say 5 to 5, no
		// resource query runs and the CIs keep their type.
		if (!Objects.equals(type, oldType)) {
			List<Long> ids = AssetUtil.columnValues(DataAccessUtil.getInstance().get("Resources", new Criteria(Column.getColumn("Resources", "COMPONENTID"), req.entityId, QueryConstants.EQUAL)), "Resources", "RESOURCEID");
			DataObject dObj = DataAccessUtil.getInstance().constructDataObject();
			// All resource ids of the product go into one updateCI call, so every CI of the
			// product is retyped by a single update.
			CMDBUtil.getInstance().updateCI(dObj, "RESOURCEID", ids.toArray(), "CITYPEID", CMDBUtil.getCITypeIdForComponentTypeID(type));
			DataAccessUtil.getInstance().update(dObj);
		}
		return er;
	}

	/**
	 * Fetches the ComponentType row for the id. The licence check compares the old and new rows it
	 * returns.
	 */
	private static Row typeRow(Long typeId) throws Exception {
		return DataAccessUtil.getInstance().get("ComponentType", new Criteria(Column.getColumn("ComponentType", "COMPONENTTYPEID"), typeId, 0)).getFirstRow("ComponentType");
	}
}
