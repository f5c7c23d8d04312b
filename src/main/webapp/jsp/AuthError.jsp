<%@ page contentType="text/html; charset=UTF-8" %>
<html><body><h3>Not allowed</h3><p>${ErrorMsg}</p></body></html>
