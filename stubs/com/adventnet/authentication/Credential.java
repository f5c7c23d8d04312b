// Stand-in for the platform's sign-in credential: the signed-in login of the current request.
package com.adventnet.authentication;

public final class Credential {

	private final Long loginId;
	private final Long userId;
	private final String loginName;

	public Credential(Long loginId, Long userId, String loginName) {
		this.loginId = loginId;
		this.userId = userId;
		this.loginName = loginName;
	}

	public Long getLoginId() {
		return loginId;
	}

	public Long getUserId() {
		return userId;
	}

	public String getLoginName() {
		return loginName;
	}

	@Override
	public String toString() {
		return "Credential[loginId=" + loginId + ", userId=" + userId + ", loginName=" + loginName + "]";
	}
}
