/*
 * Builds every asset link and navigation constant once, at class initialisation, from the small
 * builders at the bottom. link turns a key, a role and an HTTP method into a link entry; links
 * gathers entries in argument order; nav makes a navigation entry. The two static fields are
 * declared before the static block, so both exist when the block fills them. Every constant is a
 * mutable JSON value shared by all readers, so a change made through one reference is seen
 * everywhere.
 */
package com.calvodex.sdpod.v3api.utils;

import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Static configuration of the asset module: the action links offered on one asset or on an asset
 * list (each {"name": bundle key, "key", "role" needed, "method"}), the product types with a
 * fixed place in the left navigation, and the other left-navigation categories.
 */
public class AssetConstants {

	/**
	 * Role required by most links here; the few exceptions name their role inline.
	 */
	private static final String MODIFY_ROLE = "ModifyInventoryWS";

	/**
	 * Needed only by copy_asset.
	 */
	private static final String CREATE_ROLE = "CreateInventoryWS";

	public static final JSONArray COMMONLINKS = links(
			link("modify_state", MODIFY_ROLE, "put"),
			link("assign_to_site", MODIFY_ROLE, "put"),
			link("assign_to_department", MODIFY_ROLE, "put"),
			link("add_to_group", MODIFY_ROLE, "put"),
			link("attach_document", MODIFY_ROLE, "post"),
			link("copy_asset", CREATE_ROLE, "post"));

	public static final JSONArray ASSET_LINKS = links(
			link("modify_type", MODIFY_ROLE, "put"),
			link("add_depreciation", MODIFY_ROLE, "put"),
			link("attach_asset", MODIFY_ROLE, "put"),
			link("attach_component", MODIFY_ROLE, "put"));

	public static final JSONArray IT_ASSET_LINKS = links(
			link("scan_now", "Scan Now", "get"),
			link("change_scan_credential", MODIFY_ROLE, "put"),
			link("excluded_from_scan", MODIFY_ROLE, "put"));

	public static final JSONArray WORKSTATION_LINKS = links(
			link("add_software", MODIFY_ROLE, "post"),
			link("change_credential", MODIFY_ROLE, "put"),
			link("agent_remote_setting", "SDAdmin", "put"),
			link("upgrade_agent", MODIFY_ROLE, "put"),
			link("uninstall_agent", MODIFY_ROLE, "delete"),
			link("help", "ViewInventoryWS", "get"));

	/**
	 * The list variants are subsets of the single-asset arrays. The list common links drop
	 * attach_document and copy_asset, and the list asset links keep only modify_type and
	 * add_depreciation.
	 */
	public static final JSONArray LIST_COMMONLINKS = links(
			link("modify_state", MODIFY_ROLE, "put"),
			link("assign_to_site", MODIFY_ROLE, "put"),
			link("assign_to_department", MODIFY_ROLE, "put"),
			link("add_to_group", MODIFY_ROLE, "put"));

	public static final JSONArray LIST_ASSET_LINKS = links(
			link("modify_type", MODIFY_ROLE, "put"),
			link("add_depreciation", MODIFY_ROLE, "put"));

	/**
	 * Holds the same three entries as IT_ASSET_LINKS, but as a separate array, so changing one
	 * leaves the other as it is.
	 */
	public static final JSONArray LIST_IT_ASSET_LINKS = links(
			link("scan_now", "Scan Now", "get"),
			link("change_scan_credential", MODIFY_ROLE, "put"),
			link("excluded_from_scan", MODIFY_ROLE, "put"));

	public static final JSONArray LIST_WORKSTATION_LINKS = links(
			link("agent_remote_setting", "SDAdmin", "put"));

	public static final JSONArray LIST_CI_LINKS = links(
			link("modify_ci_type", MODIFY_ROLE, "put"));

	/**
	 * Internal product-type name -> {"order"} of the product types with a fixed place in the left
	 * navigation (children entries, when present, need an href that already holds a '?').
	 */
	public static final LinkedHashMap<String, JSONObject> INTERNAL_COMPONENTTYPE = new LinkedHashMap<>();

	/**
	 * Other left-navigation categories: "summary" -> object (shown as is); every other key ->
	 * entries {"display_name": bundle key, "href"}; asset_loan entries and their children also
	 * carry the bundle "key" they are shown with.
	 */
	public static final JSONObject LEFT_NAV_OTHER_CATEEGORIES = new JSONObject();

	static {
		// Order values start at 1 and follow this array: Workstation gets 1, Server 2 and Tablet
		// 8. The LinkedHashMap also iterates in that order.
		String[] fixedTypes = { "Workstation", "Server", "Printer", "Router", "Switch", "Access Point", "Smart Phone", "Tablet" };
		for (int i = 0; i < fixedTypes.length; i++) {
			INTERNAL_COMPONENTTYPE.put(fixedTypes[i], new JSONObject().put("order", i + 1));
		}

		// "summary" is the only category stored as a single object rather than as an array of
		// entries.
		LEFT_NAV_OTHER_CATEEGORIES.put("summary", new JSONObject().put("display_name", "Summary").put("href", "/ui/assets/summary"));
		LEFT_NAV_OTHER_CATEEGORIES.put("software", new JSONArray()
				.put(nav("sdp.inventory.breadcrumb.software", "/ui/software"))
				.put(nav("sdp.inventory.lhsViews.sl", "/ui/software/licenses"))
				.put(nav("sdp.software.license.agreement.linkname", "/ui/software/license_agreements"))
				.put(nav("ae.admin.o365", "/ui/software/office365")));
		LEFT_NAV_OTHER_CATEEGORIES.put("virtual_hosts_VMs", new JSONArray()
				.put(nav("sdp.inventory.lhsViews.vhosts", "/ui/assets/virtual_hosts")));
		LEFT_NAV_OTHER_CATEEGORIES.put("groups", new JSONArray()
				.put(nav("sdp.inventory.breadcrumb.managegroups", "/ui/asset_groups"))
				.put(nav("sdp.inventory.breadcrumb.newgroups", "/ui/asset_groups?mode=new")));
		LEFT_NAV_OTHER_CATEEGORIES.put("barcode", new JSONArray()
				.put(nav("sdp.inventory.barcode", "/ui/assets/barcodes")));
		// The loans entry comes first: without the booking roles the booking entry is dropped and the loans entry's links are shown alone.
		LEFT_NAV_OTHER_CATEEGORIES.put("asset_loan", new JSONArray()
				.put(nav("sdp.asset.loan", "/ui/asset_loans").put("key", "sdp.asset.loan")
						.put("children", new JSONArray()
								.put(new JSONObject().put("key", "sdp.asset.loan").put("href", "/ui/asset_loans"))))
				.put(nav("sdp.asset.booking", "/ui/asset_loans/registry").put("key", "sdp.asset.booking")
						.put("children", new JSONArray()
								.put(new JSONObject().put("key", "booking.settings").put("href", "/ui/asset_loans/settings"))
								.put(new JSONObject().put("key", "booking.registry").put("href", "/ui/asset_loans/registry")))));
		LEFT_NAV_OTHER_CATEEGORIES.put("asset_replenishment", new JSONArray()
				.put(nav("sdp.asset.replenishment", "/ui/asset_replenishment")));
	}

	private AssetConstants() {
	}

	/**
	 * Example: link("copy_asset", CREATE_ROLE, "post") gives {"name":
	 * "sdp.asset.links.copy_asset", "key": "copy_asset", "role": "CreateInventoryWS", "method":
	 * "post"}, so the bundle key always derives from the link key.
	 */
	private static JSONObject link(String key, String role, String method) {
		return new JSONObject().put("name", "sdp.asset.links." + key).put("key", key).put("role", role).put("method", method);
	}

	private static JSONArray links(JSONObject... entries) {
		JSONArray array = new JSONArray();
		for (JSONObject entry : entries) {
			array.put(entry);
		}
		return array;
	}

	/**
	 * The display name is a bundle key, not shown text. The asset_loan entries add "key" and
	 * "children" to the returned object.
	 */
	private static JSONObject nav(String displayNameKey, String href) {
		return new JSONObject().put("display_name", displayNameKey).put("href", href);
	}
}
