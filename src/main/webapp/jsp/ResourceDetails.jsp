<%@ page contentType="text/html; charset=UTF-8" %>
<html><body><h3>Resource ${param.wsId}</h3><p>${param.operation_success}</p></body></html>
