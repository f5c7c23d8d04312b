/*
 * Holds the request parameters of one assign-owner, attach-to-asset, state-change or site-change
 * submission as text. Struts fills it through the setters whose names match the parameters.
 * Nothing here parses, validates or resets a value, so empty, null or non-numeric input reaches
 * whoever reads the form unchanged.
 */
package com.adventnet.servicedesk.asset.form;

import org.apache.struts.action.ActionForm;

// Form bean of the assign-owner / associate / change-state dialog; every property is a request parameter string.
public class AssignOwnerForm extends ActionForm {

	/**
	 * ActionForm is Serializable, and a fixed value keeps instances serialized earlier readable
	 * after this class changes.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Ids arrive as strings, so turning them into numbers and deciding what an empty value means
	 * is up to the reader of the form.
	 */
	private String workstationId;
	private String resourcePage;
	private String viewName;
	/**
	 * The is... flags are plain strings, not booleans, so a reader compares the submitted text
	 * instead of getting a parsed value.
	 */
	private String isStateChange;
	private String resourceState;
	private String setOwner;
	private String assignedType;
	private String asset;
	private String assetSite;
	private String site;
	private String userSite;
	private String user;
	private String department;
	private String isLeased;
	/**
	 * leaseStart and leaseEnd are kept apart from the _Display pair, and no setter derives one
	 * from the other, so each must be submitted on its own.
	 */
	private String leaseStart;
	private String leaseEnd;
	private String leaseStart_Display;
	private String leaseEnd_Display;
	private String isSiteChange;

	public String getWorkstationId() {
		return workstationId;
	}

	public void setWorkstationId(String workstationId) {
		this.workstationId = workstationId;
	}

	public String getResourcePage() {
		return resourcePage;
	}

	public void setResourcePage(String resourcePage) {
		this.resourcePage = resourcePage;
	}

	public String getViewName() {
		return viewName;
	}

	public void setViewName(String viewName) {
		this.viewName = viewName;
	}

	public String getIsStateChange() {
		return isStateChange;
	}

	public void setIsStateChange(String isStateChange) {
		this.isStateChange = isStateChange;
	}

	public String getResourceState() {
		return resourceState;
	}

	public void setResourceState(String resourceState) {
		this.resourceState = resourceState;
	}

	public String getSetOwner() {
		return setOwner;
	}

	public void setSetOwner(String setOwner) {
		this.setOwner = setOwner;
	}

	public String getAssignedType() {
		return assignedType;
	}

	public void setAssignedType(String assignedType) {
		this.assignedType = assignedType;
	}

	public String getAsset() {
		return asset;
	}

	public void setAsset(String asset) {
		this.asset = asset;
	}

	public String getAssetSite() {
		return assetSite;
	}

	public void setAssetSite(String assetSite) {
		this.assetSite = assetSite;
	}

	public String getSite() {
		return site;
	}

	public void setSite(String site) {
		this.site = site;
	}

	public String getUserSite() {
		return userSite;
	}

	public void setUserSite(String userSite) {
		this.userSite = userSite;
	}

	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public String getDepartment() {
		return department;
	}

	public void setDepartment(String department) {
		this.department = department;
	}

	public String getIsLeased() {
		return isLeased;
	}

	public void setIsLeased(String isLeased) {
		this.isLeased = isLeased;
	}

	public String getLeaseStart() {
		return leaseStart;
	}

	public void setLeaseStart(String leaseStart) {
		this.leaseStart = leaseStart;
	}

	public String getLeaseEnd() {
		return leaseEnd;
	}

	public void setLeaseEnd(String leaseEnd) {
		this.leaseEnd = leaseEnd;
	}

	/**
	 * The underscore is part of the property name, so the request parameter must be named
	 * leaseStart_Display, and renaming this getter and setter pair changes which parameter binds.
	 */
	public String getLeaseStart_Display() {
		return leaseStart_Display;
	}

	public void setLeaseStart_Display(String leaseStart_Display) {
		this.leaseStart_Display = leaseStart_Display;
	}

	public String getLeaseEnd_Display() {
		return leaseEnd_Display;
	}

	public void setLeaseEnd_Display(String leaseEnd_Display) {
		this.leaseEnd_Display = leaseEnd_Display;
	}

	public String getIsSiteChange() {
		return isSiteChange;
	}

	public void setIsSiteChange(String isSiteChange) {
		this.isSiteChange = isSiteChange;
	}
}
