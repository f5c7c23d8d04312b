package com.calvodex.mdh;

import com.adventnet.ds.query.SelectQuery;

public class MDHSettings {

	private static final MDHSettings INSTANCE = new MDHSettings();

	private MDHSettings() {
	}

	public static MDHSettings getInstance() {
		return INSTANCE;
	}

	public boolean isMDHSetup() {
		throw new UnsupportedOperationException("MDHSettings.isMDHSetup");
	}

	public Long getDefaultHelpdeskId() {
		throw new UnsupportedOperationException("MDHSettings.getDefaultHelpdeskId");
	}

	public boolean isITHelpdesk() {
		throw new UnsupportedOperationException("MDHSettings.isITHelpdesk");
	}

	public String getPortalShortNameForHelpdesk() throws Exception {
		throw new UnsupportedOperationException("MDHSettings.getPortalShortNameForHelpdesk");
	}

	public boolean isPortalOwner() {
		throw new UnsupportedOperationException("MDHSettings.isPortalOwner");
	}

	public boolean isRetiredHelpdesk(Long helpdeskId) {
		throw new UnsupportedOperationException("MDHSettings.isRetiredHelpdesk");
	}

	public void updateHelpdeskCriteria(SelectQuery query) throws Exception {
		throw new UnsupportedOperationException("MDHSettings.updateHelpdeskCriteria");
	}
}
