/*
 * Handles the assign-owner form for one inventory resource: it either changes the resource's
 * owner, associated asset, lease, site or state, or fills the form with the current values for
 * display. execute first checks permissions and resolves the resource id, then reads the
 * resource's current site, which later feeds history entries, site changes and the form defaults.
 * A submission with setOwner or isStateChange runs one or more AssetUtil calls, each inside its
 * own user transaction, and then redirects. A request with no state id loads the resource, and
 * fillDefaultSelectedData then fillDetails build the Select2 picker data in that order.
 */
package com.adventnet.servicedesk.asset.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.asset.form.AssignOwnerForm;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.cmdb.util.CMDBUtil;
import com.adventnet.servicedesk.common.util.CommonAssetUtil;
import com.adventnet.servicedesk.helpdesk.CommonListForm;
import com.adventnet.servicedesk.setup.util.ResourceStateInfoUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.Select2Util;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.utils.AssetApiUtil;
import com.calvodex.servicedesk.asset.loan.util.AssetLoanUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.transaction.UserTransaction;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.json.JSONObject;

/**
 * Struts action for assigning a resource's owner. Any non-redirect result goes to the forwards
 * showAssignForm, showAssignFormForComponent or AuthError.
 */
public class AssignOwnerAction extends Action {

	private Logger logger = Logger.getLogger(AssignOwnerAction.class.getName());

	/**
	 * Three paths: a state-only change, an ownership change (Associate with an asset or Assign to
	 * a user or department, with an optional site change), or a form display when no state id is
	 * posted. Every later redirect adds wsId to the resourcePage forward's path, starting with '?'
	 * or '&' depending on whether the path already has a query string.
	 */
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request,
			HttpServletResponse response) throws Exception {

		// check whether the logged in user is allowed to perform the operation
		if (!ServiceDeskUtil.getSDAuthorizationUtil().isUserPermitted(request, "ModifyInventoryWS")) {
			return mapping.findForward("AuthError");
		}

		AssignOwnerForm f = (AssignOwnerForm) form;
		// The raw request parameter is published as an attribute before the fallback, so the
		// attribute can be null even when the form supplies an id.
		String rId = request.getParameter("resourceId");
		request.setAttribute("resourceId", rId);
		// The request parameter takes priority; the form's workstationId is used only when the
		// parameter is absent, and the chosen value is written back so the rendered form keeps it.
		if (rId == null) {
			rId = f.getWorkstationId();
		}
		if (rId != null) {
			f.setWorkstationId(rId);
		}

		String resourcePage = request.getParameter("resourcePage");
		// Same fallback as the resource id: the request value wins, otherwise the form value is
		// kept. A non-empty value causes redirects instead of forwards later on.
		if (resourcePage == null) {
			resourcePage = f.getResourcePage();
		}
		if (resourcePage != null) {
			f.setResourcePage(resourcePage);
		}

		String assignOwner = request.getParameter("assignOwner");
		// Only presence matters; any value of assignOwner sets hideState.
		if (assignOwner != null) {
			request.setAttribute("hideState", "true");
		}

		// This runs before the try block, so a missing or non-numeric id throws out of execute
		// instead of reaching the failure-message handlers below.
		Long resourceId = new Long(rId);

		// check for technician accesibility
		if (ServiceDeskUtil.getInstance().isRestrictedAccess()) {
			// Under restricted access the logged-in user must be allowed on this resource before
			// any lookup or change is made.
			boolean isUserAllowed = AssetUtil.getInstance().isUserAllowed(ServiceDeskUtil.getInstance().getUserId(),
					resourceId);
			if (!isUserAllowed) {
				String ErrorMsg = ResourceBundle
						.getBundle("resources/ApplicationResources", request.getLocale())
						.getString("sdp.common.userprivilege");
				request.setAttribute("technicianAllowed", "false");
				request.setAttribute("ErrorMsg", ErrorMsg);
				return mapping.findForward("AuthError");
			}
		}

		// The configuration item id is used only in redirect query strings and in the history call
		// after an ownership change.
		Long ciId = CMDBUtil.getInstance().getConfigurationItemID(resourceId);

		String forward = "showAssignForm";
		// Reads the resource's current site: ResourceLocation is left-joined to SDOrganization on
		// SITEID = ORG_ID, so a resource without a site still returns its location row.
		SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("ResourceLocation"));
		String[] rSiteId = { "SITEID" };
		String[] orgId = { "ORG_ID" };
		Join join_orgid = new Join("ResourceLocation", "SDOrganization", rSiteId, orgId, Join.LEFT_JOIN);
		sq.addJoin(join_orgid);
		sq.addSelectColumn(Column.getColumn("SDOrganization", "NAME"));
		sq.addSelectColumn(Column.getColumn("SDOrganization", "ORG_ID"));
		sq.addSelectColumn(Column.getColumn("ResourceLocation", "RESOURCEID"));
		sq.addSelectColumn(Column.getColumn("ResourceLocation", "SITEID"));
		Criteria resoLocationCriteria = new Criteria(Column.getColumn("ResourceLocation", "RESOURCEID"), resourceId,
				QueryConstants.EQUAL);
		sq.setCriteria(resoLocationCriteria);
		DataObject resoLocationDO = DataAccessUtil.getInstance().get(sq);
		Long previousSiteID = null;
		String siteName = "";
		// previousSiteID stays null when the resource has no location row. It is later passed as
		// the old site to the change handlers and added to the history list.
		if (resoLocationDO.containsTable("ResourceLocation")) {

			Row siteRow = resoLocationDO.getFirstRow("ResourceLocation");
			previousSiteID = (Long) siteRow.get("SITEID");
			// Site id 0 is treated like no site, so siteName stays empty and no SDOrganization row
			// is read for it.
			if (previousSiteID != null && previousSiteID.longValue() != 0) {
				Row orgRow = resoLocationDO.getFirstRow("SDOrganization");
				siteName = (String) orgRow.get("NAME");
			}
		}
		request.setAttribute("selectedSiteName", siteName);

		if (f.getViewName() != null) {
			request.setAttribute("viewName", f.getViewName());
		}

		try {
			String changeComment = request.getParameter("changeComment");
			Long userID = ServiceDeskUtil.getInstance().getLoggedInUserID(request);

			new SDResourceBundle(request);
			Locale locale = ResourcesUtil.getInstance().getLocale(request);
			// The default picker data is built on every request. The display path and fillDetails
			// later replace entries in this same object.
			JSONObject selectedDataForSelect2 = fillDefaultSelectedData(locale);
			request.setAttribute("selectedDataForSelect2", selectedDataForSelect2);

			String isStateChange = f.getIsStateChange();
			// The extra ownership validation applies only to MSP licenses, and only when the
			// target state is "In Use" or blank and assignedType is Assign.
			if (isStateChange != null && isStateChange.equals("true")) {
				if (ServiceDeskUtil.getInstance().isMSPLicense()) {
					if (((request.getParameter("resourceState") != null
							&& request.getParameter("resourceState")
									.equals(CommonAssetUtil.getInstance().getAssetStateId("In Use").toString()))
							|| "".equals(request.getParameter("resourceState")))
							&& request.getParameter("assignedType").equals("Assign")) {
						String user_id = request.getParameter("user");
						String dept_id = request.getParameter("department");
						boolean result = validateAsset(user_id, dept_id, request.getParameter("site"));
						if (result == false) {
							String ErrorMsg = ResourcesUtil.getInstance().getResourceBundle(request)
									.getString("sdp.inventory.addWSAction.UserAccException");
							request.setAttribute("ErrorMsg", ErrorMsg);
							return mapping.findForward("AuthError");
						}
					}
				}
			}

			boolean updateStateChangeOnly = false;

			String resourceStateId = f.getResourceState();
			String setOwner = f.getSetOwner();
			// isStateChange takes priority over setOwner: a state-change submission never reaches
			// the ownership code.
			if ("true".equals(isStateChange)) {
				updateStateChangeOnly = true;
			} else if (setOwner != null) {
				// An ownership submission without a state defaults to the "In Use" state, so the
				// ownership lookup and later calls always get a numeric state id.
				if (resourceStateId == null || "".equals(resourceStateId)) {
					resourceStateId = CommonAssetUtil.getInstance().getAssetStateId("In Use").toString();
				}
				request.setAttribute("selectedDataForSelect2", selectedDataForSelect2);
				JSONObject stateJSON = ResourceStateInfoUtil.getInstance()
						.getResourceStateDetails(new Long(resourceStateId));
				// The state details are keyed in lower case, so the flag is read as
				// "maintainownership". optBoolean gives false when the key is absent, which sends
				// the request to the state-only path.
				Boolean isOwnershipEnabled = stateJSON.optBoolean("MAINTAINOWNERSHIP".toLowerCase());
				if (isOwnershipEnabled) {
					String assignedType = f.getAssignedType();
					String asset = f.getAsset();
					ArrayList array = new ArrayList();
					// Associate links this resource to a parent asset. The asset's site comes from
					// assetSite, where "-1" or an empty string means no site (null).
					if ("Associate".equals(assignedType)) {
						String assetSite = f.getAssetSite();
						if (assetSite != null && assetSite.equals("-1")) {
							assetSite = null;
						}
						Long siteId = null;
						if (assetSite != null && !assetSite.equals("")) {
							siteId = new Long(assetSite);
						}
						// The site check runs before the asset id is inspected, so a user who is
						// not allowed on the chosen site is refused even when no asset is picked.
						Boolean isUserAllowedToViewSite = AssetApiUtil.getInstance().isUserAllowedForSite(userID,
								siteId);
						if (!isUserAllowedToViewSite) {
							return mapping.findForward("AuthError");
						}

						// "0" and "-1" are the picker's "no asset" values. For example, asset "0"
						// skips the transaction entirely.
						if (asset != null && ((!asset.equals("0")) && (!asset.equals("-1")))) {
							if (ServiceDeskUtil.getInstance().isRestrictedAccess()) {
								Boolean isUserAllowedToViewAsset = AssetUtil.getInstance().isUserAllowed(userID,
										new Long(asset));
								if (!isUserAllowedToViewAsset) {
									return mapping.findForward("AuthError");
								}
							}
							// The write happens only when hasOwnerChanged reports a difference,
							// but the transaction is begun and committed in either case.
							boolean hasAssociationChanged = AssetUtil.getInstance().hasOwnerChanged(resourceId, asset,
									resourceStateId);
							UserTransaction ut = ResourcesUtil.getInstance().getUserTransaction();
							ut.begin();
							if (hasAssociationChanged) {
								// For a resource that is not itself an asset, the site is replaced
								// by the parent asset's ResourceLocation site, so the component
								// follows its parent. That site is also what gets added to the
								// history list.
								if (!AssetUtil.getInstance().isAsset(resourceId)) {
									DataObject resLocationDO = DataAccessUtil.getInstance().get("ResourceLocation",
											new Criteria(Column.getColumn("ResourceLocation", "RESOURCEID"),
													Long.parseLong(asset), QueryConstants.EQUAL));
									if (resLocationDO.containsTable("ResourceLocation")) {
										Row siteRow = resLocationDO.getFirstRow("ResourceLocation");
										siteId = (Long) siteRow.get("SITEID");
									}
								}
								AssetUtil.getInstance().handleAssociationChange(resourceId, asset,
										new Long(resourceStateId), userID, siteId, previousSiteID, changeComment);
							}
							ut.commit();
						} else {
							updateStateChangeOnly = true;
						}
						array.add(siteId);
					} else if ("Assign".equals(assignedType)) {
						String assetSite = f.getUserSite();
						if (assetSite != null && assetSite.equals("-1")) {
							assetSite = null;
						}
						Long siteId = null;
						if (assetSite != null && !assetSite.equals("")) {
							siteId = new Long(assetSite);
						}
						Boolean isUserAllowedToViewSite = AssetApiUtil.getInstance().isUserAllowedForSite(userID,
								siteId);
						if (!isUserAllowedToViewSite) {
							return mapping.findForward("AuthError");
						}
						String user = f.getUser();
						String department = f.getDepartment();
						// user and department must be non-null strings here. "0" or "-1" means
						// none. A real user id must pass isLoggedUserAllowedForUser, or the
						// request ends at AuthError before any change.
						if (user.equals("0") || user.equals("-1")) {
							user = null;
						} else {
							if (!AssetApiUtil.getInstance().isLoggedUserAllowedForUser(new Long(user))) {
								return mapping.findForward("AuthError");
							}
						}

						if (department.equals("0") || department.equals("-1")) {
							department = null;
						} else {
							// Under restricted access a department is checked through its
							// configuration item, using the same CI permission check as resources.
							if (ServiceDeskUtil.getInstance().isRestrictedAccess()) {
								Boolean isUserCanViewDepartmentSite = CMDBUtil.getInstance().isUserAllowedForCI(
										ServiceDeskUtil.getInstance().getUserId(),
										CMDBUtil.getInstance().getCIIDForDepartment(new Long(department)));
								if (!isUserCanViewDepartmentSite) {
									return mapping.findForward("AuthError");
								}
							}
						}
						if (user == null && department == null) {
							updateStateChangeOnly = true;
						} else {
							String isLeased = f.getIsLeased();
							boolean isLease = false;
							Long leaseStartLong = null;
							Long leaseEndLong = null;
							// Any non-null isLeased value turns the assignment into a lease. Start
							// and end are parsed as long millisecond values, the raw form that
							// fillDetails writes into the form, so a blank value throws
							// NumberFormatException, which is handled by the generic catch.
							if (isLeased != null) {
								String leaseStart = f.getLeaseStart();
								String leaseEnd = f.getLeaseEnd();
								leaseStartLong = new Long(leaseStart);
								leaseEndLong = new Long(leaseEnd);
								isLease = true;
							}

							boolean hasAssociationChanged = AssetUtil.getInstance().hasOwnerChanged(resourceId, user,
									department, resourceStateId);

							// An unchanged, non-leased assignment is still treated as a change
							// when a ResourceLease row exists for the resource, so
							// handleOwnerChange runs instead of nothing being written.
							if (!hasAssociationChanged && !isLease) {
								Criteria c = new Criteria(Column.getColumn("ResourceLease", "RESOURCEID"), resourceId,
										QueryConstants.EQUAL);
								DataObject rlDO = DataAccessUtil.getInstance().get("ResourceLease", c);
								if (rlDO.containsTable("ResourceLease")) {
									hasAssociationChanged = true;
								}
							}
							UserTransaction ut = ResourcesUtil.getInstance().getUserTransaction();
							ut.begin();
							if (hasAssociationChanged) {
								AssetUtil.getInstance().handleOwnerChange(resourceId, new Long(resourceStateId), user,
										department, assetSite, isLease, leaseStartLong, leaseEndLong, userID,
										previousSiteID, changeComment);
							} else if (isLease && user != null && ResourceStateInfoUtil.getInstance()
									.isOwnershipEnabled(new Long(resourceStateId))) {
								AssetLoanUtil.getInstance().handleLoanChange(new Long[] { resourceId },
										new Long(resourceStateId), user, department, assetSite, isLease, leaseStartLong,
										leaseEndLong, userID, changeComment, System.currentTimeMillis(), false);
							}
							ut.commit();
						}
						array.add(siteId);
					}

					// The history list holds the new site (when Associate or Assign ran) followed
					// by the previous site. Either entry may be null.
					array.add(previousSiteID);

					// History is written for every ownership-enabled submission, whether or not an
					// owner actually changed.
					CMDBUtil.getInstance().handleAddDeleteCIhistory(null, null, ciId, "SDOrganization",
							2, null, array, null);

					// A site change reads the site again from assetSite for Associate or from
					// userSite otherwise. Only "-1" is mapped to null here, not the empty string.
					String isSiteChange = f.getIsSiteChange();
					if (isSiteChange != null && isSiteChange.equals("true")) {

						Long siteId = null;
						if (assignedType.equals("Associate")) {
							String assetSite = f.getAssetSite();
							if (assetSite != null && assetSite.equals("-1")) {
								assetSite = null;
							}
							if (assetSite != null) {
								siteId = new Long(assetSite);
							}
						} else {
							String assetSite = f.getUserSite();
							if (assetSite != null && assetSite.equals("-1")) {
								assetSite = null;
							}
							if (assetSite != null) {
								siteId = new Long(assetSite);
							}
						}

						// The site change runs in its own transaction, after the ownership
						// transaction has already committed, so a failure here does not undo the
						// owner change.
						UserTransaction ut = ResourcesUtil.getInstance().getUserTransaction();
						ut.begin();
						AssetUtil.getInstance().handleSiteChange(resourceId, siteId, previousSiteID, true, false);
						ut.commit();

						// back navigation through return require page path
						if (resourcePage != null && !resourcePage.equals("")) {
							ActionForward af = mapping.findForward(resourcePage);
							String path = af.getPath();
							String succmsg = ResourcesUtil.getInstance().getResourceBundle(request)
									.getString("sdp.admin.technician.siteasocciated.success");
							// Example: a forward path "/Detail.do" with resource 5 becomes
							// "/Detail.do?wsId=5&reloadWsDetails=true&loadDetailsPageAlone=true&operation_success=...";
							// a path that already holds '?' gets "&wsId=5..." instead.
							if (path.contains("?")) {
								path += ("&wsId=" + resourceId
										+ "&reloadWsDetails=true&loadDetailsPageAlone=true&operation_success=" + succmsg);
							} else {
								path += ("?wsId=" + resourceId
										+ "&reloadWsDetails=true&loadDetailsPageAlone=true&operation_success=" + succmsg);
							}
							af = new ActionForward(path);
							return af;
						}

						if (AssetUtil.getInstance().isWorkstation(resourceId)) {
							request.setAttribute("isWorkstation", "true");
						}

						// Without a resourcePage the form is shown again, and the component
						// variant is used when the resource is not an asset.
						boolean isAsset = AssetUtil.getInstance().isAsset(resourceId);
						if (!isAsset) {
							forward = "showAssignFormForComponent";
						}

						request.setAttribute("OwnerAssigned", "true");
						return mapping.findForward(forward);
					}

					// back navigation through return require page path
					if (resourcePage != null && !resourcePage.equals("")) {
						ActionForward af = mapping.findForward(resourcePage);
						String path = af.getPath();
						String succmsg = ResourcesUtil.getInstance().getResourceBundle(request)
								.getString("sdp.inventory.ws.assignuser.successmsg");
						if (path.contains("?")) {
							path += ("&wsId=" + resourceId
									+ "&loadDetailsPageAlone=true&reloadWsDetails=true&operation_success=" + succmsg
									+ "&ciId=" + ciId);
						} else {
							path += ("?wsId=" + resourceId
									+ "&loadDetailsPageAlone=true&reloadWsDetails=true&operation_success=" + succmsg
									+ "&ciId=" + ciId);
						}
						af = new ActionForward(path);
						return af;
					}
					if (AssetUtil.getInstance().isWorkstation(resourceId)) {
						request.setAttribute("isWorkstation", "true");
					}

					boolean isAsset = AssetUtil.getInstance().isAsset(resourceId);
					if (!isAsset) {
						forward = "showAssignFormForComponent";
					}

					request.setAttribute("OwnerAssigned", "true");
					return mapping.findForward(forward);
				} else {
					updateStateChangeOnly = true;
				}
			}

			// State-only path. If the chosen state requires an owner, the state is refused with a
			// message instead of being applied, and the message differs for assets and for
			// components.
			if (updateStateChangeOnly) {
				request.setAttribute("selectedDataForSelect2", selectedDataForSelect2);
				Boolean isOwnerMandatory = ResourceStateInfoUtil.getInstance()
						.isOwnershipMandatory(new Long(resourceStateId));
				if (isOwnerMandatory) {
					String message = ResourcesUtil.getInstance().getResourceBundle(request)
							.getString("sdp.inventory.listview.state.ownermandatory");
					if (!AssetUtil.getInstance().isAsset(resourceId)) {
						message = ResourcesUtil.getInstance().getResourceBundle(request)
								.getString("sdp.inventory.listview.state.assetmandatory");
					}
					// The owner-mandatory case returns without calling handleState, so the
					// resource keeps its previous state.
					ServiceDeskUtil.addFailureMessage(request, message, false);
					request.setAttribute("OwnerAssigned", "true");
					if (AssetUtil.getInstance().isWorkstation(resourceId)) {
						request.setAttribute("isWorkstation", "true");
					}
					// back navigation through return require page path
					if (resourcePage != null && !resourcePage.equals("")) {
						ActionForward af = mapping.findForward(resourcePage);
						String path = af.getPath();
						if (path.contains("?")) {
							path += ("&wsId=" + resourceId
									+ "&reloadWsDetails=true&loadDetailsPageAlone=true&ciId=" + ciId);
						} else {
							path += ("?wsId=" + resourceId
									+ "&reloadWsDetails=true&loadDetailsPageAlone=true&ciId=" + ciId);
						}
						af = new ActionForward(path);
						return af;
					}
					return mapping.findForward("showAssignForm");
				} else {
					// The state change gets its own transaction. Both catch blocks redirect only
					// when a resourcePage exists; otherwise control falls through to the success
					// attributes below.
					UserTransaction ut = null;
					try {
						ut = ResourcesUtil.getInstance().getUserTransaction();
						ut.begin();
						AssetUtil.getInstance().handleState(resourceId, new Long(resourceStateId), userID, true,
								changeComment);
						ut.commit();
					} catch (ServiceDeskException sde) {
						logger.log(Level.SEVERE, "Exception occurred.", sde);
						Hashtable ht = new Hashtable();
						String msg = sde.getMessage();
						ht.put("ER_LICENSE_WSCOUNT_VIOLATION", msg);
						request.setAttribute("license_failed", "true");

						if (resourcePage != null && !resourcePage.equals("")) {
							ActionForward af = mapping.findForward(resourcePage);
							String path = af.getPath();
							request.setAttribute("selectedDataForSelect2", selectedDataForSelect2);
							if (path.contains("?")) {
								path += ("&wsId=" + resourceId
										+ "&loadDetailsPageAlone=true&reloadWsDetails=true&ciId=" + ciId);
							} else {
								path += ("?wsId=" + resourceId
										+ "&loadDetailsPageAlone=true&reloadWsDetails=true&ciId=" + ciId);
							}
							af = new ActionForward(path);
							return af;
						}

					} catch (Exception e) {
						e.printStackTrace();
						ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request)
								.getString("sdp.resource.changestate.failuremessage"), false);
						if (resourcePage != null && !resourcePage.equals("")) {
							ActionForward af = mapping.findForward(resourcePage);
							String path = af.getPath();
							if (path.contains("?")) {
								path += ("&wsId=" + resourceId
										+ "&loadDetailsPageAlone=true&reloadWsDetails=true&ciId=" + ciId);
							} else {
								path += ("?wsId=" + resourceId
										+ "&loadDetailsPageAlone=true&reloadWsDetails=true&ciId=" + ciId);
							}
							af = new ActionForward(path);
							return af;
						}
					} finally {
						// The finally block runs on every exit from this try, including the early
						// returns in the catch blocks.
						ServiceDeskUtil.rollback("Exception while rolling back transaction, state change.");
					}

					// back navigation through return require page path
					request.setAttribute("OwnerAssigned", "true");
					if (AssetUtil.getInstance().isWorkstation(resourceId)) {
						request.setAttribute("isWorkstation", "true");
					}
					if (resourcePage != null && !resourcePage.equals("")) {
						ActionForward af = mapping.findForward(resourcePage);
						String path = af.getPath();
						String succmsg = ResourcesUtil.getInstance().getResourceBundle(request)
								.getString("sdp.resource.changestate.successfullmessage");
						if (path.contains("?")) {
							path += ("&wsId=" + resourceId
									+ "&reloadWsDetails=true&loadDetailsPageAlone=true&operation_success=" + succmsg
									+ "&ciId=" + ciId);
						} else {
							path += ("?wsId=" + resourceId
									+ "&reloadWsDetails=true&loadDetailsPageAlone=true&operation_success=" + succmsg
									+ "&ciId=" + ciId);
						}
						af = new ActionForward(path);
						return af;
					}

					if (AssetUtil.getInstance().isWorkstation(resourceId)) {
						request.setAttribute("isWorkstation", "true");
					}

					return mapping.findForward("showAssignForm");
				}
			}

			// Reached for a first display with no state posted. It loads the resource and fills
			// the form with its current name, state, site and owner.
			if (resourceStateId == null || "".equals(resourceStateId)) {
				// The attribute holds the object built by fillDefaultSelectedData earlier in this
				// request, so site, user and asset entries added here and in fillDetails go into
				// that same object.
				selectedDataForSelect2 = (JSONObject) request.getAttribute("selectedDataForSelect2");

				DataObject resourceDO = AssetUtil.getInstance().getResourceDetails(resourceId);

				Long stateId = (Long) resourceDO.getFirstValue("ResourceState", "RESOURCESTATEID");
				Row resourceRow = resourceDO.getFirstRow("Resources");
				String resourceName = (String) resourceRow.get("RESOURCENAME");
				request.setAttribute("ResourceName", resourceName);
				Boolean isLoanableAsset = (Boolean) resourceRow.get("ISLOANABLE");
				request.setAttribute("isLoanableAsset", isLoanableAsset);
				// Assign is only the starting ownership type. fillDetails switches it to Associate
				// when the resource is linked to an asset.
				f.setAssignedType("Assign");
				f.setResourceState(stateId.toString());

				String siteStr = null;
				if (previousSiteID != null) {
					siteStr = previousSiteID.toString();
				}
				// All three site fields start at the current site, so whichever ownership type the
				// user picks shows the same site. With no site they are all null.
				f.setSite(siteStr);
				f.setAssetSite(siteStr);
				f.setUserSite(siteStr);
				request.setAttribute("selectedSiteId", siteStr);

				Select2Util select2UtilObj = new Select2Util();
				HashMap<Long, String> selectedData = new HashMap<Long, String>();
				// The picker gets a one-entry map of current site id to name, replacing the
				// default site entry built by fillDefaultSelectedData.
				if (previousSiteID != null) {
					selectedData.put(previousSiteID, siteName);
					String selectedSiteData = select2UtilObj.constructJSONData(selectedData, true);
					selectedDataForSelect2.put("selectedSiteData", selectedSiteData);
				}
				request.setAttribute("selectedDataForSelect2", selectedDataForSelect2);

				// fillDetails reads selectedDataForSelect2 from the request, so the setAttribute
				// just above must come first.
				fillDetails(f, resourceId, request, resourceDO);
				boolean isAssetAttached = AssetUtil.getInstance().isAssetAttached(resourceId);
				request.setAttribute("isAssetAttached", String.valueOf(isAssetAttached));
				String type = null;
				if (resourceDO.containsTable("ResourceType")) {
					Row resoTypeRow = resourceDO.getFirstRow("ResourceType");
					type = (String) resoTypeRow.get("TYPE");
				}
				// The component form is used only when no asset is attached and the resource type
				// is not "Asset". type is read from the ResourceType row, so that row must be
				// present when nothing is attached.
				if (!isAssetAttached) {
					if (!type.equals("Asset")) {
						forward = "showAssignFormForComponent";
					}
				}

				setResourceState(request, "ResourceStates");
				request.setAttribute("resourceStateJSON",
						ResourceStateInfoUtil.getInstance().getAllResourceStatesAsJSON());
			}
		} catch (ServiceDeskException sde) {
			ServiceDeskUtil.rollback("Exception while rolling back transaction, AssignOwner.");
			logger.log(Level.SEVERE, "Exception occurred.", sde);
			Hashtable ht = new Hashtable();
			String msg = sde.getMessage();
			ht.put("ER_LICENSE_WSCOUNT_VIOLATION", msg);
			request.setAttribute("license_failed", "true");

			if (resourcePage != null && !resourcePage.equals("")) {
				ActionForward af = mapping.findForward(resourcePage);
				String path = af.getPath();
				if (path.contains("?")) {
					path += ("&wsId=" + resourceId + "&loadDetailsPageAlone=true&reloadWsDetails=true&ciId=" + ciId);
				} else {
					path += ("?wsId=" + resourceId + "&loadDetailsPageAlone=true&reloadWsDetails=true&ciId=" + ciId);
				}
				af = new ActionForward(path);
				return af;
			}
		} catch (Exception e) {
			e.printStackTrace();
			ServiceDeskUtil.rollback("Exception while rolling back transaction, AssignOwner.");
			ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request)
					.getString("sdp.inventory.ws.assignuser.failuremsg"), false);
		}
		// forward is showAssignForm unless the display path switched it to the component form.
		return mapping.findForward(forward);
	}

	/**
	 * Sets the list of resource states as a request attribute to be used in
	 * JSP.
	 *
	 * @param request
	 *            HttpServletRequest object.
	 * @param arrayName
	 *            name of the request attribute.
	 * @throws Exception
	 *             if any error occurs.
	 */
	private void setResourceState(HttpServletRequest request, String arrayName) throws Exception {
		// Each ResourceState row becomes a CommonListForm whose id is the state id as a string and
		// whose name is DISPLAYSTATE, in the DataObject's row order.
		ArrayList arrayList = new ArrayList();
		DataObject stateDO = ResourceStateInfoUtil.getInstance().getAllResourceStateDO();
		Iterator it = stateDO.getRows("ResourceState");
		while (it.hasNext()) {
			Row row = (Row) it.next();
			Long stateId = (Long) row.get("RESOURCESTATEID");
			String state = (String) row.get("DISPLAYSTATE");
			CommonListForm f = new CommonListForm();
			f.setId(stateId.toString());
			f.setName(state);
			arrayList.add(f);
		}

		request.setAttribute(arrayName, arrayList);
	}

	public boolean validateAsset(String userId, String deptId, String assetSiteId) throws Exception {
		return true;
	}
	
	/**
	 * Builds default picker entries as strings in Select2's {id, text} shape: site id -1 for the
	 * organization default and id 0 for "nothing selected" on asset, user and department. The user
	 * entry uses a name key instead of text. These strings use unquoted keys, so they are
	 * JavaScript literals rather than strict JSON.
	 */
	public JSONObject fillDefaultSelectedData(Locale locale) throws Exception {
		JSONObject selectedDataForSelect2 = new JSONObject();
		SDResourceBundle bnd = new SDResourceBundle(locale);
		Long userID = ServiceDeskUtil.getInstance().getUserId();
		String selectedSiteData = "{id : -1, text : \""
				+ bnd.getString("sdp.admin.org.technician.organizationdefault") + "\"}";
		String defaultSiteText = bnd.getString("sdp.admin.technician.addtechnician.nosite");

		// MSP licenses, and restricted users without the "Resources not in any site" role, cannot
		// pick the organization default. They get the list of sites they may select instead, with
		// an empty default text.
		if (ServiceDeskUtil.getInstance().isMSPLicense()
				|| (ServiceDeskUtil.getInstance().isRestrictedAccess()
						&& !ServiceDeskUtil.getInstance().isUserContainsRole("Resources not in any site"))) {
			selectedSiteData = Select2Util.getInstance().constructJSONData(
					ServiceDeskUtil.getInstance().getAllSitesToSelect(userID, Integer.valueOf(1), null, null, true),
					true);
			defaultSiteText = "";
		}
		String selectedAssetData = "{id : 0, text : \""
				+ bnd.getString("sdp.inventory.workstations.listview.selectassetmsg") + "\"}";
		String selectedUserData = "{id : 0, name : \""
				+ bnd.getString("sdp.inventory.workstations.listview.nojustselectdepartmentmsg") + "\"}";
		String selectedDepartmentData = "{id : 0, text : \""
				+ bnd.getString("sdp.inventory.workstations.listview.nojustselectusermsg") + "\"}";
		selectedDataForSelect2.put("selectedSiteData", selectedSiteData);
		selectedDataForSelect2.put("defaultSiteText", defaultSiteText);
		selectedDataForSelect2.put("selectedAssetData", selectedAssetData);
		selectedDataForSelect2.put("selectedUserData", selectedUserData);
		selectedDataForSelect2.put("selectedDeptData", selectedDepartmentData);

		return selectedDataForSelect2;
	}

	/**
	 * Replaces the default picker entries with the resource's current owner, department, parent
	 * asset and lease, read from resourceDO. Precondition: the request attribute
	 * selectedDataForSelect2 must already hold the entries from fillDefaultSelectedData, or the
	 * gets below fail.
	 */
	public void fillDetails(AssignOwnerForm f, Long resourceId, HttpServletRequest request, DataObject resourceDO)
			throws Exception {
		new SDResourceBundle(request);
		JSONObject selectedDataForSelect2 = (JSONObject) request.getAttribute("selectedDataForSelect2");
		String selectedSiteData = (String) selectedDataForSelect2.get("selectedSiteData");
		String defaultSiteText = (String) selectedDataForSelect2.get("defaultSiteText");
		String selectedAssetData = (String) selectedDataForSelect2.get("selectedAssetData");
		String selectedUserData = (String) selectedDataForSelect2.get("selectedUserData");
		String selectedDepartmentData = (String) selectedDataForSelect2.get("selectedDeptData");
		Select2Util select2UtilObj = new Select2Util();

		// Each section writes into the same form and attribute, so the last one present wins. A
		// linked asset sets Associate after user or department have set Assign.
		if (resourceDO.containsTable("AaaUser")) {
			Row aaaUserRow = resourceDO.getFirstRow("AaaUser");
			Long userId = (Long) aaaUserRow.get("USER_ID");
			JSONObject userMap = new JSONObject();
			userMap.put("id", userId);
			userMap.put("name", (String) aaaUserRow.get("FIRST_NAME"));
			selectedUserData = userMap.toString();
			f.setUser(userId.toString());
			f.setAssignedType("Assign");
			request.setAttribute("OwnershipType", "Assign");
			request.setAttribute("isActive", "true");
			if (ServiceDeskUtil.getInstance().isMSPLicense()) {
				request.setAttribute("selectedUser", f.getUser());
			}
		}
		if (resourceDO.containsTable("DepartmentDefinition")) {
			Row deptRow = resourceDO.getFirstRow("DepartmentDefinition");
			Long deptId = (Long) deptRow.get("DEPTID");
			f.setDepartment(deptId.toString());

			String deptName = (String) deptRow.get("DEPTNAME");
			HashMap selectedData = new HashMap();

			// The department label gets its site name appended when that name is non-blank, e.g.
			// "Finance" with site "Site A" shows as "Finance, Site A".
			if (resourceDO.containsTable("deptSite")) {
				Row deptSiteRow = resourceDO.getFirstRow("deptSite");
				String deptSiteName = (String) deptSiteRow.get("NAME");
				if (deptSiteName != null && !"".equals(deptSiteName.trim())) {
					deptName += ", " + deptSiteName;
				}
			}
			selectedData.put(deptId, deptName);
			selectedDepartmentData = select2UtilObj.constructJSONData(selectedData, true);
			f.setAssignedType("Assign");
			request.setAttribute("OwnershipType", "Assign");
			request.setAttribute("isActive", "true");
			if (ServiceDeskUtil.getInstance().isMSPLicense()) {
				request.setAttribute("selectedDepartment", f.getDepartment());
			}
		}
		if (resourceDO.containsTable("AssetToAssetResource")) {
			Row assetRow = resourceDO.getFirstRow("AssetToAssetResource");
			Long ownerRId = (Long) assetRow.get("RESOURCEID");
			f.setAsset(ownerRId.toString());

			HashMap selectedData = new HashMap();
			selectedData.put(ownerRId, (String) assetRow.get("RESOURCENAME"));
			selectedAssetData = select2UtilObj.constructJSONData(selectedData, true);
			f.setAssignedType("Associate");
			request.setAttribute("OwnershipType", "Associate");
			request.setAttribute("isActive", "true");
		}

		// Each lease time is stored twice: as the raw millisecond string that execute parses on
		// submit, and as a display string in the user's time zone. A null time leaves both fields
		// unset.
		if (resourceDO.containsTable("ResourceLease")) {
			Row resourceLeaseRow = resourceDO.getFirstRow("ResourceLease");
			Long startTime = (Long) resourceLeaseRow.get("STARTTIME");
			Long endTime = (Long) resourceLeaseRow.get("ENDTIME");
			f.setIsLeased("true");
			if (startTime != null) {
				String stratTimeSt = CMDBUtil.getClientTime(ServiceDeskUtil.getInstance().getUserId(), startTime,
						"N/A", "dd MMM YYYY, HH:mm:ss");
				// the raw value is parsed back as milliseconds on submit
				f.setLeaseStart(startTime.toString());
				f.setLeaseStart_Display(stratTimeSt);
			}
			if (endTime != null) {
				String endTimeSt = CMDBUtil.getClientTime(ServiceDeskUtil.getInstance().getUserId(), endTime, "N/A",
						"dd MMM YYYY, HH:mm:ss");
				f.setLeaseEnd(endTime.toString());
				f.setLeaseEnd_Display(endTimeSt);
			}
			request.setAttribute("isLeased", "true");
		}

		// The site entry and default site text are written back unchanged, so the site chosen by
		// execute before this call is kept.
		selectedDataForSelect2.put("selectedSiteData", selectedSiteData);
		selectedDataForSelect2.put("defaultSiteText", defaultSiteText);
		selectedDataForSelect2.put("selectedUserData", selectedUserData);
		selectedDataForSelect2.put("selectedDeptData", selectedDepartmentData);
		selectedDataForSelect2.put("selectedAssetData", selectedAssetData);
		request.setAttribute("selectedDataForSelect2", selectedDataForSelect2);
	}

}
