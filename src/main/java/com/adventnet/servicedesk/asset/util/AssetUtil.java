package com.adventnet.servicedesk.asset.util;

import com.adventnet.persistence.DataObject;
import com.calvodex.sdpod.v3api.APIRequest;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

// Asset business logic: ownership, association, state and site changes, product types, workstation facts.
public class AssetUtil {

	// Remote-inventory deployment (assets come from an endpoint manager): off in this product.
	public static boolean isRemote = false;

	private static final String[] SIZE_UNITS = { "Bytes", "KB", "MB", "GB", "TB", "PB" };

	private static final AssetUtil INSTANCE = new AssetUtil();

	private AssetUtil() {
	}

	public static AssetUtil getInstance() {
		return INSTANCE;
	}

	// Human-readable size of a byte count, e.g. "1.5 GB".
	public static String convertByteIntoDisplayString(Long bytes) {
		double size = bytes.doubleValue();
		int unit = 0;
		while (Math.abs(size) >= 1024 && unit < SIZE_UNITS.length - 1) {
			size /= 1024;
			unit++;
		}
		return new DecimalFormat("#.##", DecimalFormatSymbols.getInstance(Locale.ENGLISH)).format(size) + " "
				+ SIZE_UNITS[unit];
	}

	// Moves the assets of department fromDeptId to toDeptId (null: none) or to state toStateId (0: none); runs in
	// the caller's transaction.
	public void changeDeptAssociations(Long fromDeptId, Long toDeptId, Long toStateId,
			Boolean changeAssetSite, Long userId) throws Exception {
		throw new UnsupportedOperationException("AssetUtil.changeDeptAssociations");
	}

	public void copyAsset(Long assetId, int noOfCopies, Long userId, APIRequest apiRequest) throws Exception {
		throw new UnsupportedOperationException("AssetUtil.copyAsset");
	}

	// Callers clear the list afterwards: keep no reference to it.
	public void deleteInstalledCount(ArrayList softwareInfoIds) throws Exception {
		throw new UnsupportedOperationException("AssetUtil.deleteInstalledCount");
	}

	public DataObject getAllComponentsDO() throws Exception {
		throw new UnsupportedOperationException("AssetUtil.getAllComponentsDO");
	}

	public List getAssociateAssets(Long resourceId) throws Exception {
		throw new UnsupportedOperationException("AssetUtil.getAssociateAssets");
	}

	public List getAssociatedResources(Long resourceId) throws Exception {
		throw new UnsupportedOperationException("AssetUtil.getAssociatedResources");
	}

	// Resource type ("Asset", "Component", ...) of a product.
	public String getCategoryForComponentDefinition(Long componentId) throws Exception {
		throw new UnsupportedOperationException("AssetUtil.getCategoryForComponentDefinition");
	}

	public Long getCIIDForResourceId(Long resourceId) throws Exception {
		throw new UnsupportedOperationException("AssetUtil.getCIIDForResourceId");
	}

	// Product type name of a product, never null.
	public String getComponentType(Long componentId) throws Exception {
		throw new UnsupportedOperationException("AssetUtil.getComponentType");
	}

	// All ComponentType rows with their ResourceType rows.
	public DataObject getComponentTypes() throws Exception {
		throw new UnsupportedOperationException("AssetUtil.getComponentTypes");
	}

	public Long getDepartmentId(String deptName) throws Exception {
		throw new UnsupportedOperationException("AssetUtil.getDepartmentId");
	}

	public Long getDepartmentId(String deptName, String siteName) throws Exception {
		throw new UnsupportedOperationException("AssetUtil.getDepartmentId");
	}

	// Current (possibly renamed) name of a built-in product type such as "Workstation".
	public String getEditedProductType(String defaultName) throws Exception {
		throw new UnsupportedOperationException("AssetUtil.getEditedProductType");
	}

	public List getImmediateAssociatedResources(Long resourceId, Long siteId) throws Exception {
		throw new UnsupportedOperationException("AssetUtil.getImmediateAssociatedResources");
	}

	public String getOSName(Long workstationId) throws Exception {
		throw new UnsupportedOperationException("AssetUtil.getOSName");
	}

	// Asset the resource is attached to, null if none.
	public Long getParentResourceID(Long resourceId) throws Exception {
		throw new UnsupportedOperationException("AssetUtil.getParentResourceID");
	}

	public Map<String, String> getProductsMap(Long componentTypeId) throws Exception {
		throw new UnsupportedOperationException("AssetUtil.getProductsMap");
	}

	// Remote-desktop methods: Hashtable entries of rds id to Properties (rdsId, name, dispName).
	public ArrayList getRDSMethods(String clientOS, String targetOS) throws Exception {
		throw new UnsupportedOperationException("AssetUtil.getRDSMethods");
	}

	public DataObject getResourceCosts(Long assetId) throws Exception {
		throw new UnsupportedOperationException("AssetUtil.getResourceCosts");
	}

	// Resources, ResourceState, ResourceType and, when present, AaaUser, DepartmentDefinition, deptSite,
	// AssetToAssetResource, ResourceLease rows.
	public DataObject getResourceDetails(Long resourceId) throws Exception {
		throw new UnsupportedOperationException("AssetUtil.getResourceDetails");
	}

	public Long getResourceStateId(Long resourceId) throws Exception {
		throw new UnsupportedOperationException("AssetUtil.getResourceStateId");
	}

	public String getResourceTypeForComponentTypeId(Long componentTypeId) throws Exception {
		throw new UnsupportedOperationException("AssetUtil.getResourceTypeForComponentTypeId");
	}

	public DataObject getSoftwareForWS(Long workstationId) throws Exception {
		throw new UnsupportedOperationException("AssetUtil.getSoftwareForWS");
	}

	// Licensed workstation count.
	public Long getWorkstationCount() throws Exception {
		throw new UnsupportedOperationException("AssetUtil.getWorkstationCount");
	}

	public String getWorkstationName(Long workstationId) throws Exception {
		throw new UnsupportedOperationException("AssetUtil.getWorkstationName");
	}

	public void handleAssociationChange(Long resourceId, String assetId, Long stateId, Long techUserId,
			Long siteId, Long previousSiteId, String comment) throws Exception {
		throw new UnsupportedOperationException("AssetUtil.handleAssociationChange");
	}

	public void handleCopyWorkstation(Long workstationId, int count, Long userId) throws Exception {
		throw new UnsupportedOperationException("AssetUtil.handleCopyWorkstation");
	}

	public void handleOwnerChange(Long resourceId, Long stateId, String userId, String deptId, String siteId,
			boolean isLease, Long leaseStart, Long leaseEnd, Long techUserId, Long previousSiteId, String comment) throws Exception {
		throw new UnsupportedOperationException("AssetUtil.handleOwnerChange");
	}

	public void handleSiteChange(Long resourceId, Long siteId, Long previousSiteId,
			boolean isUpdateResLocOnly, boolean isCiHistoryForParentNeeded) throws Exception {
		throw new UnsupportedOperationException("AssetUtil.handleSiteChange");
	}

	public void handleState(Long resourceId, Long stateId, Long userId, boolean flag) throws Exception {
		throw new UnsupportedOperationException("AssetUtil.handleState");
	}

	// Throws ServiceDeskException when the licensed workstation count would be exceeded.
	public void handleState(Long resourceId, Long stateId, Long userId, boolean flag, String comment) throws Exception {
		throw new UnsupportedOperationException("AssetUtil.handleState");
	}

	public boolean hasOwnerChanged(Long resourceId, String assetId, String stateId) throws Exception {
		throw new UnsupportedOperationException("AssetUtil.hasOwnerChanged");
	}

	public boolean hasOwnerChanged(Long resourceId, String userId, String deptId, String stateId) throws Exception {
		throw new UnsupportedOperationException("AssetUtil.hasOwnerChanged");
	}

	public boolean isAgentInLatestVersion(Long resourceId) throws Exception {
		throw new UnsupportedOperationException("AssetUtil.isAgentInLatestVersion");
	}

	public boolean isAgentRemoteDesktopEnabled() throws Exception {
		throw new UnsupportedOperationException("AssetUtil.isAgentRemoteDesktopEnabled");
	}

	public boolean isAsset(Long resourceId) throws Exception {
		throw new UnsupportedOperationException("AssetUtil.isAsset");
	}

	public boolean isAssetAttached(Long resourceId) throws Exception {
		throw new UnsupportedOperationException("AssetUtil.isAssetAttached");
	}

	public boolean isComponent(Long componentId) throws Exception {
		throw new UnsupportedOperationException("AssetUtil.isComponent");
	}

	public HashMap<String, Boolean> isDCOperationAllowedForNode(Long workstationId) throws Exception {
		throw new UnsupportedOperationException("AssetUtil.isDCOperationAllowedForNode");
	}

	public boolean isITAssetComponentType(String componentTypeName) throws Exception {
		throw new UnsupportedOperationException("AssetUtil.isITAssetComponentType");
	}

	public boolean isITResource(Long id) throws Exception {
		throw new UnsupportedOperationException("AssetUtil.isITResource");
	}

	// Licence question: may one more IT asset be activated.
	public boolean isLicenseCountAvailable() throws Exception {
		throw new UnsupportedOperationException("AssetUtil.isLicenseCountAvailable");
	}

	public boolean isNonWindowOS(Long resourceId) throws Exception {
		throw new UnsupportedOperationException("AssetUtil.isNonWindowOS");
	}

	public boolean isToolsAllowedForResource(Long resourceId) throws Exception {
		throw new UnsupportedOperationException("AssetUtil.isToolsAllowedForResource");
	}

	// May the (restricted) technician access the resource.
	public boolean isUserAllowed(Long userId, Long resourceId) throws Exception {
		throw new UnsupportedOperationException("AssetUtil.isUserAllowed");
	}

	public boolean isVMHost(Long resourceId) throws Exception {
		throw new UnsupportedOperationException("AssetUtil.isVMHost");
	}

	public boolean isWorkstation(Long resourceId) throws Exception {
		throw new UnsupportedOperationException("AssetUtil.isWorkstation");
	}

	public boolean isWSInExpiredDisposedState(Long workstationId) throws Exception {
		throw new UnsupportedOperationException("AssetUtil.isWSInExpiredDisposedState");
	}
}
