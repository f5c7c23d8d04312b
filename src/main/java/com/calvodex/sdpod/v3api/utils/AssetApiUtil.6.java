package com.calvodex.sdpod.v3api.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.asset.util.DepreciationUtil;
import com.adventnet.servicedesk.cmdb.util.CMDBUtil;
import com.adventnet.servicedesk.setup.util.ResourceStateInfoUtil;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.tools.prevalent.Wield;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.integrations.IntegrationUtil;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.servicedesk.security.XSSEncoder;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class AssetApiUtil 
{
	protected static final Logger LOGGER = Logger.getLogger(AssetApiUtil.class.getName());

	/**
	 * Decides whether one action stays in the link list: false drops it, and copy_asset may also
	 * rename it through "name". A key matched by no rule falls through to the final return true
	 * and is kept. The action must have a "key", or getString throws.
	 */
	private Boolean modifyActionByConditions(APIRequest apiRequest,JSONObject action, Boolean isServer, Boolean isWorkstation, Boolean isDisposedORExpired, Boolean isAgentInstalled,Long componentId) throws Exception {
		String key=action.getString("key");
		Long resourceId=apiRequest.entityId;
		
		// CI entities carry a CI id, so it is mapped to its resource id before any asset check.
		// The result may be null, which selects the list-level rules below.
		if(apiRequest.entity.getName().equals("assetci") || apiRequest.entity.getName().equals("workstationci")) {
			resourceId=CMDBUtil.getInstance().getResourceID(resourceId);
		}
		AssetUtil assetUtil= AssetUtil.getInstance();
		String operationName=(String)apiRequest.getTransientValue("type");
		SDResourceBundle bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
		// The transient "type" must be set, since a null value throws here. For list-level
		// workstation links only the keys named below are dropped, and every other key is kept.
		if(operationName.equals("it_asset_links") && (apiRequest.entity.getName().equals("workstation") || apiRequest.entity.getName().equals("workstationci")) && resourceId==null){
			if(AssetUtil.isRemote && (key.equals("add_to_group") || key.equals("add_depreciation") || key.equals("assign_to_department") || key.equals("modify_state") || key.equals("assign_to_site"))){
				return false;
			}else if(key.equals("assign_to_site") && !AssetUtil.isRemote && !ServiceDeskUtil.getInstance().isSiteEnabled()){
				return false;
			}else if(key.equals("agent_remote_setting") && Wield.getInstance().getUserType().equals("F")){
				return false;
			}
		} else if((!operationName.equals("common_links") && !operationName.equals("asset_links") && !operationName.equals("it_asset_links")) || resourceId!=null){ 
			// This check comes before the resourceId test, so it applies even to a CI with no
			// resource.
			if((apiRequest.entity.getName().equals("assetci") || apiRequest.entity.getName().equals("workstationci")) && key.equals("modify_ci_type")) {
				boolean modifyCIType=false;
				Map<String,String[]> ciType=apiRequest.inputData.getParams();
				String[] typeIds=ciType.get("id");
				// With no "id" parameter the type cannot be changed. Only the first id is used.
				if(typeIds!=null) {
					Long ciTypeId=Long.valueOf(typeIds[0]);
					Vector chilIds=CMDBUtil.getChildCITypeIds(ciTypeId,null);
					Vector parentIds=CMDBUtil.getInstance().getParentCITypeIds(ciTypeId,null);
					Long mapTo=CMDBUtil.getInstance().getCITypeMapToId(ciTypeId);
					if(mapTo !=null) {
						String resourceType=assetUtil.getResourceTypeForComponentTypeId(mapTo);
						// A CI type mapped to a Component resource type never allows the change.
						if(resourceType.equals("Component")) {
							return modifyCIType;
						}
					}
					// Example: one child id, two parent ids and no mapping gives false. Two child
					// ids alone give true.
					if(chilIds.size()>1 || parentIds.size()>2 || mapTo!=null) {
						modifyCIType=true;
					}
				}
				return modifyCIType;
			}
			// With a null resourceId no rule below applies, and the action is kept.
			if(resourceId !=null){
				if((key.equals("change_scan_credential")) && (!assetUtil.isITResource(componentId) || !ResourceStateInfoUtil.getInstance().isScanEnabled(assetUtil.getResourceStateId(resourceId)))){
					return false;
				}
				else if((key.equals("modify_state")||key.equals("modify_type")) && AssetUtil.isRemote){
					return false;
				}
				else if(key.equals("copy_asset")){
					// Non-workstation assets keep the action under its default name. A server
					// workstation gets the server title.
					if(isDisposedORExpired || AssetUtil.isRemote){
						return false;
					}else if(isWorkstation && isServer){
						action.put("name",bnd.getString("sdp.inventory.wsRtPanel.copyServerTitle"));
					}else if(isWorkstation && !isServer){
						action.put("name",bnd.getString("sdp.inventory.wsRtPanel.copyWS.title"));
					}
					return true;
				}
				else if(key.equals("add_software")){
					if(isWorkstation && !isDisposedORExpired && !assetUtil.isVMHost(resourceId)){
						return true;
					}else{
						return false;
					}
				}

				else if(key.equals("attach_asset") || key.equals("attach_component")){
					if(assetUtil.isComponent(componentId) || isDisposedORExpired){
						return false;
					}else{
						// attach_asset needs an asset with no parent. attach_component ignores the
						// parent. Neither is offered in remote mode.
						if(!AssetUtil.isRemote && AssetUtil.getInstance().getParentResourceID(resourceId)==null && key.equals("attach_asset")){
							return true;
						}else if(!AssetUtil.isRemote && key.equals("attach_component")){
							return true;
						}else{
							return false;
						}

					}
				}
				else if(AssetUtil.isRemote && (key.equals("add_depreciation") || key.equals("attach_document"))){
					return false;
				}
				else if((key.equals("uninstall_agent") || key.equals("upgrade_agent"))){
					// An upgrade_agent whose agent is not in the latest version matches no inner
					// branch and reaches the final return true.
					if(!isWorkstation || !isAgentInstalled || isDisposedORExpired){
						return false;
					}else if(assetUtil.isAgentInLatestVersion(resourceId) && key.equals("upgrade_agent")){
						return true;
					}else if(key.equals("uninstall_agent")){
						return true;
					}
				}
				else if(operationName.equals("it_asset_links") && apiRequest.entity.getName().equals("workstation") && ((key.equals("change_credential")) || key.equals("agent_remote_setting") || key.equals("help"))){
					if(Wield.getInstance().getUserType().equals("F") || !ServiceDeskUtil.getInstance().isModuleEnabled("RemoteDesktop")  || !isWorkstation || isDisposedORExpired){
						return false;
					}else if(key.equals("change_credential") && ResourceStateInfoUtil.getInstance().isScanEnabled(assetUtil.getResourceStateId(resourceId))){
						return true;
					}else if(key.equals("agent_remote_setting") && ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin", apiRequest.userId)){
						String osName=getOsName(resourceId);
						// Kept when the OS name is unknown (null, empty or "-") or contains
						// "microsoft" or "windows" in any case. For example, "Microsoft Windows 10
						// Pro" matches.
						if(osName==null || "".equals(osName) || "-".equals(osName) || osName.toLowerCase().indexOf("microsoft")!=-1 || osName.toLowerCase().indexOf("windows")!=-1){
							return true;
						}
					}else if(key.equals("help") && assetUtil.isAgentRemoteDesktopEnabled() && ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin",apiRequest.userId)){
						return true;
					}
					return false;
				}
			}
		} else {
			// In remote mode list-level links keep only the four scan actions.
			if(AssetUtil.isRemote){
				if(key.equals("excluded_from_scan") || key.equals("change_scan_credential") || key.equals("scan_now") || key.equals("links_scan")){
					return true;
				}else{
					return false;
				}
			}
			else if(key.equals("assign_to_site") && !ServiceDeskUtil.getInstance().isSiteEnabled()){
				return false;
			}
		}
		return true;
	}

	/**
	 * Returns OSNAME from the first OsInfo row for this workstation, or null when there is none.
	 */
	private String getOsName(Long resourceId) throws Exception{
		DataObject dob =DataAccessUtil.getInstance().get("OsInfo", new Criteria(Column.getColumn("OsInfo", "WORKSTATIONID"), resourceId, 0));
		if(dob!=null && dob.containsTable("OsInfo")){
			Row row=dob.getFirstRow("OsInfo");
			return row.getString("OSNAME");
		}return null;
	}

	/**
	 * Link sets stack: common_links gets one set, asset_links two and it_asset_links three. A
	 * workstation "_links" call gets all four, in that order.
	 */
	private JSONArray getActions(APIRequest apiRequest) throws Exception {
		String operationName=(String)apiRequest.getTransientValue("type");
		Long entityId= apiRequest.entityId;
		if(apiRequest.entity.getName().equals("assetci") || apiRequest.entity.getName().equals("workstationci")) {
			entityId=CMDBUtil.getInstance().getResourceID(entityId);
		}
		Long userId=apiRequest.userId;
		JSONArray actions=new JSONArray();
		if(entityId !=null){
			// This returns only remote-control links and skips every other set. The input JSON
			// must hold "client_os", or getString throws.
			if(apiRequest.convenienceOperationName.equals("remote_control_links")){
				String clientOSName=apiRequest.inputData.getInputJSON().getString("client_os");
				actions=getRDSLinks(clientOSName,entityId);
				return actions;
			}
			if(operationName.equals("common_links")||operationName.equals("asset_links") || operationName.equals("it_asset_links") ||((apiRequest.entity.getName().equals("workstation") || apiRequest.entity.getName().equals("workstationci")) && apiRequest.convenienceOperationName.equals("_links"))){
				actions=getUserLinks(actions,AssetConstants.COMMONLINKS,userId);
			}
			if(operationName.equals("asset_links") || operationName.equals("it_asset_links") ||((apiRequest.entity.getName().equals("workstation") || apiRequest.entity.getName().equals("workstationci")) && apiRequest.convenienceOperationName.equals("_links"))){
				actions=getUserLinks(actions,AssetConstants.ASSET_LINKS,userId);
			}
			if(operationName.equals("it_asset_links") || ((apiRequest.entity.getName().equals("workstation") || apiRequest.entity.getName().equals("workstationci")) && apiRequest.convenienceOperationName.equals("_links"))){
				actions=getUserLinks(actions,AssetConstants.IT_ASSET_LINKS,userId);
			}
			if((apiRequest.entity.getName().equals("workstation") || apiRequest.entity.getName().equals("workstationci")) && apiRequest.convenienceOperationName.equals("_links")){
				actions=getUserLinks(actions,AssetConstants.WORKSTATION_LINKS,userId);
			}
		} else {
			if(operationName.equals("common_links")||operationName.equals("asset_links") || operationName.equals("it_asset_links") ||((apiRequest.entity.getName().equals("workstation") || apiRequest.entity.getName().equals("workstationci")) && apiRequest.convenienceOperationName.equals("_links"))){
				actions=getUserLinks(actions,AssetConstants.LIST_COMMONLINKS,userId);
			}
			if(operationName.equals("asset_links") || operationName.equals("it_asset_links") ||((apiRequest.entity.getName().equals("workstation") || apiRequest.entity.getName().equals("workstationci")) && apiRequest.convenienceOperationName.equals("_links"))){
				actions=getUserLinks(actions,AssetConstants.LIST_ASSET_LINKS,userId);
			}
			if(operationName.equals("it_asset_links") || ((apiRequest.entity.getName().equals("workstation") || apiRequest.entity.getName().equals("workstationci")) && apiRequest.convenienceOperationName.equals("_links"))){
				actions=getUserLinks(actions,AssetConstants.LIST_IT_ASSET_LINKS,userId);
			}
			if((apiRequest.entity.getName().equals("workstation") || apiRequest.entity.getName().equals("workstationci")) && apiRequest.convenienceOperationName.equals("_links")){
				actions=getUserLinks(actions,AssetConstants.LIST_WORKSTATION_LINKS,userId);
			}
			// CI links are added only at list level.
			if((apiRequest.entity.getName().equals("assetci") || apiRequest.entity.getName().equals("workstationci")) && (operationName.equals("it_asset_links") || operationName.equals("asset_links"))) {
				actions=getUserLinks(actions,AssetConstants.LIST_CI_LINKS,userId);
			}
		}
		// The scan link is appended last. For one asset its state must have scanning enabled. At
		// list level the user needs the create or modify inventory role, and IsSasBuild must
		// return false.
		if(operationName.equals("it_asset_links") && ServiceDeskUtil.getInstance().isUserContainsRole("Scan Now", apiRequest.userId)){
			JSONObject scanObj=new JSONObject().put("method", "get").put("name","links_scan").put("key","links_scan").put("href","/assets/_links_scan");
			if(!(entityId==null) && ResourceStateInfoUtil.getInstance().isScanEnabled(AssetUtil.getInstance().getResourceStateId(entityId))){
				actions.put(scanObj);
			}else if(entityId==null&&(ServiceDeskUtil.getInstance().isUserContainsRole("CreateInventoryWS", userId) || ServiceDeskUtil.getInstance().isUserContainsRole("ModifyInventoryWS", userId)) && !ServiceDeskUtil.getInstance().IsSasBuild()){
				actions.put(scanObj);
			}
		}
		return actions;
	}


	/**
	 * Returns an empty array when any of the user, module, state or role gates fails.
	 */
	private JSONArray getRDSLinks(String clientOSType,Long workstationId) throws Exception {
		Boolean isDCIntegrated=IntegrationUtil.getInstance().isMEAppIntegrated("UEM Products");
		JSONArray actions= new JSONArray();
		String workstationName = AssetUtil.getInstance().getWorkstationName(workstationId);
		if(!Wield.getInstance().getUserType().equals("F") && ServiceDeskUtil.getInstance().isModuleEnabled("RemoteDesktop") && !AssetUtil.getInstance().isWSInExpiredDisposedState(workstationId) && checkGlobalRemoteRole() && ServiceDeskUtil.getInstance().isUserContainsRole(("AERemoteControl"))){
			ArrayList remoteControlLinks=AssetUtil.getInstance().getRDSMethods(clientOSType,AssetUtil.getInstance().getOSName(workstationId));
			for(int i=0;i<remoteControlLinks.size();i++){
				Hashtable link= (Hashtable)remoteControlLinks.get(i);
				Enumeration e=link.keys();
				while(e.hasMoreElements()){
					// The Hashtable key is what goes out as rdsId.
					Long key=(Long)e.nextElement();
					Properties props=(Properties)link.get(key);
					Long rdsId=(Long)props.get("rdsId");
					String name=(String)props.get("name");
					String dispName=(String)props.get("dispName");
					JSONObject method=new JSONObject();
					method.put("rdsId",key);
					method.put("name",name);
					method.put("displayName",dispName);
					String url="";
					// The method name picks the URL form. A method left with an empty url is
					// omitted below.
					if("Web RDP".equals(name)){
						url="WebRemote.do?wsId="+workstationId+"&action=usercomment&actionFor=webremote&protocol=rdp";
						method.put("target","_blank");
					}else if("Across Networks".equals(name)){
						// The workstation name is URL-encoded because it is embedded in a
						// javascript: URL.
						url = "javascript:showURLInDialog('ConnectRemoteHost.do?wsId="+workstationId+"&wsName="+XSSEncoder.getInstance().encodeURL(workstationName)+"&rdsId="+key+"&action=remote',"+"'top=50,left=400,width=650,modal=yes,closeOnEscKey=yes,title=RemoteControl')";
					}else if(!isDCIntegrated && name.equals("UEM Product")){
						url="https://www.product-vendor.example/products/service-desk/desktop-central-system-tools-plugin.html?sdprds";
						method.put("target","_blank");
					}
					else{
						HashMap<String,Boolean> operationAllowed=AssetUtil.getInstance().isDCOperationAllowedForNode(workstationId);
						// containsKey is checked before unboxing, so a missing flag does not
						// throw.
						if(operationAllowed!=null && operationAllowed.containsKey("showRC") && operationAllowed.get("showRC")){
							url = "javascript:NewWindow('DCToolsActions.do?operation=AssetAction&dcaction=remotecontrol&wsName="+XSSEncoder.getInstance().encodeURL(workstationName)+"','Remote_Control','1100','650','no','center');";
						}
					}
					if(url!=null && !url.equals("")){
						method.put("url",url);
						actions.put(method);
					}
				}
			}
		}
		return actions;
	}

	/**
	 * Uses the cached global config, reloading and caching it on a miss or an empty object. A null
	 * PARAMVALUE means access is allowed.
	 */
	private boolean checkGlobalRemoteRole() throws Exception {
		DataObject glbDO = (DataObject)CacheUtil.getFromCache("GLOBALCONFIG");
		if(glbDO == null || glbDO.isEmpty()) {
			 glbDO = DataAccessUtil.getInstance().get("GlobalConfig", (Criteria) null);
			ArrayList tableLst = new ArrayList();
			tableLst.add("GlobalConfig");
			CacheUtil.addToCache("GLOBALCONFIG", glbDO, tableLst);
		}
		Criteria crit11 = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "Role", 0);
		Criteria crit22 = crit11.and( new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "Allow Remote Control Access", 0));
		Row rowRol = glbDO.getRow("GlobalConfig", crit22);
		String rda = (String)rowRol.get("PARAMVALUE");
		boolean rdaCtrl=true;
		// parseBoolean yields true only for "true", ignoring case, so any other value denies
		// access.
		if(rda !=null){
			rdaCtrl=Boolean.parseBoolean(rda);
		}
		return rdaCtrl;
	}

	/**
	 * Appends to and returns the same array it is given. A link is kept only when the user holds
	 * its role, and its name is a bundle key that is translated here. Each link needs name, key,
	 * role and method.
	 */
	private JSONArray getUserLinks(JSONArray actions,JSONArray links, Long userId) throws Exception {
		int length =links.length();
		SDResourceBundle bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
		for (int i=0;i<length ;i++ ) {
			JSONObject link=(JSONObject)links.get(i);
			String name= link.getString("name");
			String key= link.getString("key");
			String role= link.getString("role");
			String method=link.getString("method");
			if (ServiceDeskUtil.getInstance().isUserContainsRole(role,userId)){
				actions.put(new JSONObject().put("name",bnd.getString(name)).put("key",key).put("method",method));
			}
		}
		return actions;
	}

	/**
	 * Returns STATEDESC of the first matching state, or null when no state matches.
	 */
	public static String getAssetStateDesc(Long stateId) throws Exception{
		String stateDesc=null;
		DataObject dataObject = ResourceStateInfoUtil.getInstance().getAllResourceStateDO();
		Criteria criDefaultTypes = new Criteria(new Column("ResourceState", "RESOURCESTATEID"), stateId, 0);
		Iterator iterator = dataObject.getRows("ResourceState", criDefaultTypes);			
		if(iterator.hasNext()){
			Row row = (Row)iterator.next();
			stateDesc = (String)row.get("STATEDESC");
		}
		return stateDesc;
	}

	/**
	 * The success message is added only when the copy completes. On failure the exception is
	 * recorded and rethrown, so the caller gets the exception, not an APIResult. The finally block
	 * attaches the messages either way.
	 */
	public APIResult handleCopyWorkstation(Long wsId,int count,Long userId)throws Exception{
		EntityMessages em=new EntityMessages();
		EntityOrRelationshipResponse er=new EntityOrRelationshipResponse("copy_workstation",false);
		new JSONObject();
		try{
			AssetUtil.getInstance().handleCopyWorkstation(wsId, count, userId);
			em.addLocalizedSuccessMessage("sdp.inventory.wsscan.success.copy");
		}catch(Exception exception){
			em.addFailure(exception);
			throw exception;
		}finally{
			er.addMessages(em);
		}
		return new APIResult(er);
	}

	public APIResult handleCopyAsset(Long assetId,int noOfCopies,Long userId,APIRequest apiRequest)throws Exception{
		EntityMessages em= new EntityMessages();
		EntityOrRelationshipResponse er=new EntityOrRelationshipResponse("copy_asset",false);
		try{
			AssetUtil.getInstance().copyAsset(assetId, noOfCopies, userId,apiRequest);
			em.addLocalizedSuccessMessage("sdp.inventory.copyasset.success");
		}catch(Exception exception){
			em.addFailure(exception);
			throw exception;
		}finally{
			er.addMessages(em);
		}
		return new APIResult(er);
	}

	/**
	 * Same pattern as the copy handlers, but a failure is also logged at SEVERE before it is
	 * rethrown.
	 */
	public APIResult configureDepreciationForAsset(APIRequest apiRequest,JSONObject inputObj) throws Exception {
		EntityMessages em=new EntityMessages();
		EntityOrRelationshipResponse er=new EntityOrRelationshipResponse("configure_depreciation",false);
		try{
			DepreciationUtil depreciationUtil = new DepreciationUtil();
			depreciationUtil.configureDepreciationForAsset(apiRequest,inputObj);
			em.addLocalizedSuccessMessage("sdp.admin.common.addedsuccessfully");
		}catch(Exception exception){
			em.addFailure(exception);
			LOGGER.log(Level.SEVERE, exception.getMessage(), exception);
			throw exception;
		}finally{
			er.addMessages(em);
		}
		return new APIResult(er);
	}

	public APIResult configureDepreciationForAssets(APIRequest apiRequest,JSONObject inputObj) throws Exception {
		EntityMessages em = new EntityMessages();
		EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("configure_depreciation",false);
		try{
			DepreciationUtil depreciationUtil = new DepreciationUtil();
			depreciationUtil.configureDepreciationForAssets(apiRequest,inputObj);
			em.addLocalizedSuccessMessage("sdp.admin.common.addedsuccessfully");
		}catch(Exception ex){
			em.addFailure(ex);
			LOGGER.log(Level.SEVERE, ex.getMessage(), ex);
			throw ex;
		}finally{
			er.addMessages(em);
		}
		return new APIResult(er);
	}

}
