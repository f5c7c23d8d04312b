package com.adventnet.servicedesk.asset.util;

import com.adventnet.persistence.DataObject;
import com.calvodex.sdpod.v3api.APIRequest;
import org.json.JSONObject;

import java.util.TreeMap;

// Depreciation settings and schedules of products and assets.
public class DepreciationUtil {

	public void addConfigureDepreciationEntryInResources(Long resourceId, boolean isGlobal) throws Exception {
		throw new UnsupportedOperationException("DepreciationUtil.addConfigureDepreciationEntryInResources");
	}

	public void configureDepreciationForAsset(APIRequest apiRequest, JSONObject input) throws Exception {
		throw new UnsupportedOperationException("DepreciationUtil.configureDepreciationForAsset");
	}

	public void configureDepreciationForAssets(APIRequest apiRequest, JSONObject input) throws Exception {
		throw new UnsupportedOperationException("DepreciationUtil.configureDepreciationForAssets");
	}

	public void depreciationCalculation(Long resourceId) throws Exception {
		throw new UnsupportedOperationException("DepreciationUtil.depreciationCalculation");
	}

	// Form keys: DepreciationTypeId, DepreciationType, SalvageValue and one of DepreciationPercent /
	// DeclinePercent / UsefulLife.
	public void depreciationCalculation(Long resourceId, TreeMap<String, String> depreciationForm) throws Exception {
		throw new UnsupportedOperationException("DepreciationUtil.depreciationCalculation");
	}

	// Resources rows of the product that use the product-level depreciation.
	public DataObject getDepreciationResourceIdForGlobal(Long productId) throws Exception {
		throw new UnsupportedOperationException("DepreciationUtil.getDepreciationResourceIdForGlobal");
	}

	// Type name, null for an unknown id.
	public String getDepreciationType(Long depreciationTypeId) throws Exception {
		throw new UnsupportedOperationException("DepreciationUtil.getDepreciationType");
	}

	public boolean isSwOrConsumableType(Long productId) throws Exception {
		throw new UnsupportedOperationException("DepreciationUtil.isSwOrConsumableType");
	}

	public void saveProductDepreciationInfo(Long productId, TreeMap<String, String> depreciationForm) throws Exception {
		throw new UnsupportedOperationException("DepreciationUtil.saveProductDepreciationInfo");
	}
}
