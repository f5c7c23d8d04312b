<%@ page contentType="text/html; charset=UTF-8" %>
<html><body>
<h3>${ResourceName}</h3>
<p>${ErrorMsg}</p>
<form method="post" action="AssignOwner.do">
<input type="hidden" name="workstationId" value="${AssignOwnerForm.workstationId}"/>
<input type="hidden" name="resourcePage" value="${AssignOwnerForm.resourcePage}"/>
<input type="hidden" name="setOwner" value="true"/>
State: <input name="resourceState" value="${AssignOwnerForm.resourceState}"/>
Type: <input name="assignedType" value="${AssignOwnerForm.assignedType}"/>
User: <input name="user" value="${AssignOwnerForm.user}"/>
Department: <input name="department" value="${AssignOwnerForm.department}"/>
<input type="submit" value="Save"/>
</form>
</body></html>
