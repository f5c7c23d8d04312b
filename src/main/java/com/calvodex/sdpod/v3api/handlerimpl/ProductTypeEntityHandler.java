package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.servicedesk.cmdb.util.CMDBUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.entity.Entity;

/**
 * Handler of the product type entity (ComponentType): a product type added gets its CI type, so
 * that the CIs of its assets have a type (CIType.COMPONENTTYPEID maps the two).
 */
public class ProductTypeEntityHandler extends DefaultEntityHandler {

	public ProductTypeEntityHandler(Entity entity) {
		super(entity);
	}

	@Override
	protected EntityOrRelationshipResponse addRecord(APIRequest req) throws Exception {
		EntityOrRelationshipResponse er = super.addRecord(req);
		CMDBUtil.getInstance().addCIType(req.entityId, (String) fetchRows(req.entityId).getFirstValue("ComponentType", "COMPONENTTYPENAME"));
		return er;
	}
}
