<%@ page contentType="text/html; charset=UTF-8" %>
<html><body><h3>Resource ${param.wsId}</h3><p>${param.operation_success}</p>
<% if (request.getAttribute("failureMessages") != null) { for (Object m : (java.util.List<?>) request.getAttribute("failureMessages")) { %><p class="error"><%= String.valueOf(m).replace("&", "&amp;").replace("<", "&lt;") %></p><% } } %>
<% if ("true".equals(request.getAttribute("license_failed"))) { %><p class="error">Your licence does not allow this state change.</p><% } %>
</body></html>
