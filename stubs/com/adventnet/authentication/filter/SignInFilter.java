// Stand-in for the platform's sign-in service: the HTTP Basic user name picks the AaaLogin row; no user, no access.
package com.adventnet.authentication.filter;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SignInFilter implements Filter {

	public void init(FilterConfig config) {
	}

	public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain) throws IOException, ServletException {
		HttpServletRequest request = (HttpServletRequest) req;
		Credential credential = null;
		try {
			credential = getCredential(request.getHeader("Authorization"));
		} catch (Exception ex) {
			throw new ServletException(ex);
		}
		if (credential == null) {
			HttpServletResponse response = (HttpServletResponse) res;
			response.setHeader("WWW-Authenticate", "Basic realm=\"servicedesk\"");
			response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
			return;
		}
		AuthUtil.setUserCredential(credential);
		SecurityUtil.setCurrentRequest(request);
		try {
			chain.doFilter(req, res);
		} finally {
			AuthUtil.clearUserCredential();
			SecurityUtil.clearCurrentRequest();
		}
	}

	private Credential getCredential(String header) throws Exception {
		if (header == null || !header.startsWith("Basic ")) {
			return null;
		}
		String userPass = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
		String name = userPass.split(":", 2)[0];
		DataObject login = ((Persistence) BeanUtil.lookup("Persistence")).get("AaaLogin", new Criteria(Column.getColumn("AaaLogin", "NAME"), name, QueryConstants.EQUAL));
		Row row = login.getFirstRow("AaaLogin");
		return row == null ? null : new Credential((Long) row.get("LOGIN_ID"), (Long) row.get("USER_ID"), (String) row.get("NAME"));
	}

	public void destroy() {
	}
}
