/*
 * Asset record bean with typed readers for the nested state id and the state comment. clone copies
 * into a new AssetBean, so the copy keeps this type.
 */
package com.calvodex.sdpod.v3api.bean;

import org.json.JSONObject;

// Bean of the asset entity: state is {"id": .., "name": ..}, the state change comment is "state_comment".
public class AssetBean extends EntityBeanObject {

	public AssetBean() {
		super();
	}

	public Long getAssetStateId() {
		JSONObject state = optJSONObject("state");
		// Example: {"state":{"id":3}} gives 3. A missing state object, or an id that is missing or
		// JSON null, gives null.
		return (state == null || state.isNull("id")) ? null : state.getLong("id");
	}

	public String getStateComment() {
		return optString("state_comment", null);
	}

	@Override
	public AssetBean clone() {
		AssetBean copy = new AssetBean();
		copyTo(copy);
		return copy;
	}
}
