<%@ page contentType="text/html; charset=UTF-8" import="java.util.List,com.adventnet.servicedesk.helpdesk.CommonListForm" %>
<%!
	static String esc(Object o) {
		return o == null ? "" : o.toString().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
%>
<%
	com.adventnet.servicedesk.asset.form.AssignOwnerForm f = (com.adventnet.servicedesk.asset.form.AssignOwnerForm) request.getAttribute("AssignOwnerForm");
	org.json.JSONObject sel = (org.json.JSONObject) request.getAttribute("selectedDataForSelect2");
	List<?> states = (List<?>) request.getAttribute("ResourceStates");
	List<?> failures = (List<?>) request.getAttribute("failureMessages");
%>
<html><body>
<h3>Assign owner: <%= esc(request.getAttribute("ResourceName")) %></h3>
<% if ("true".equals(request.getAttribute("OwnerAssigned")) && failures == null && !"true".equals(request.getAttribute("license_failed"))) { %><p class="success">Saved.</p><% } %>
<% if (failures != null) { for (Object m : failures) { %><p class="error"><%= esc(m) %></p><% } } %>
<% if ("true".equals(request.getAttribute("license_failed"))) { %><p class="error">Your licence does not allow this state change.</p><% } %>
<% if (states == null) { %>
<p><a href="AssignOwner.do?resourceId=<%= esc(f == null ? null : f.getWorkstationId()) %>">Open the form again</a></p>
<% } else { %>
<p>Site: <%= esc(request.getAttribute("selectedSiteName")) %></p>
<p>Current: <%= esc(request.getAttribute("OwnershipType")) %> <%= "true".equals(request.getAttribute("isLeased")) ? "(leased " + esc(f == null ? null : f.getLeaseStart_Display()) + " - " + esc(f == null ? null : f.getLeaseEnd_Display()) + ")" : "" %></p>
<form method="post" action="AssignOwner.do">
<input type="hidden" name="workstationId" value="<%= esc(f == null ? null : f.getWorkstationId()) %>"/>
<input type="hidden" name="resourcePage" value="<%= esc(f == null ? null : f.getResourcePage()) %>"/>
<input type="hidden" name="setOwner" value="true"/>
<% if (!"true".equals(request.getAttribute("hideState"))) { %>
State: <select name="resourceState">
<% if (states != null) { for (Object o : states) { CommonListForm s = (CommonListForm) o; %>
<option value="<%= esc(s.getId()) %>"<%= f != null && s.getId().equals(f.getResourceState()) ? " selected" : "" %>><%= esc(s.getName()) %></option>
<% } } %>
</select><br/>
<% } %>
<label><input type="radio" name="assignedType" value="Assign"<%= f == null || !"Associate".equals(f.getAssignedType()) ? " checked" : "" %>/> Assign to user / department</label>
<label><input type="radio" name="assignedType" value="Associate"<%= f != null && "Associate".equals(f.getAssignedType()) ? " checked" : "" %>/> Associate to asset</label><br/>
Site of user: <input name="userSite" value="<%= esc(f == null ? null : f.getUserSite()) %>"/>
User: <input name="user" value="<%= esc(f == null || f.getUser() == null ? "0" : f.getUser()) %>" title="<%= esc(sel == null ? null : sel.opt("selectedUserData")) %>"/>
Department: <input name="department" value="<%= esc(f == null || f.getDepartment() == null ? "0" : f.getDepartment()) %>" title="<%= esc(sel == null ? null : sel.opt("selectedDeptData")) %>"/><br/>
Site of asset: <input name="assetSite" value="<%= esc(f == null ? null : f.getAssetSite()) %>"/>
Asset: <input name="asset" value="<%= esc(f == null || f.getAsset() == null ? "0" : f.getAsset()) %>" title="<%= esc(sel == null ? null : sel.opt("selectedAssetData")) %>"/><br/>
<label><input type="checkbox" name="isLeased" value="true"<%= f != null && f.getIsLeased() != null ? " checked" : "" %>/> Leased</label>
from <input name="leaseStart" value="<%= esc(f == null ? null : f.getLeaseStart()) %>"/> to <input name="leaseEnd" value="<%= esc(f == null ? null : f.getLeaseEnd()) %>"/> (ms)<br/>
<label><input type="checkbox" name="isSiteChange" value="true"/> Move the asset to the chosen site</label><br/>
Comment: <input name="changeComment"/>
<input type="submit" value="Save"/>
</form>
<% } %>
<script>var resourceStates = <%= request.getAttribute("resourceStateJSON") == null ? "[]" : request.getAttribute("resourceStateJSON") %>;</script>
</body></html>
