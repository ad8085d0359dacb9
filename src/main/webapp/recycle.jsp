<%@ page contentType="text/html;charset=UTF-8" language="java" %>
<%@ include file="/WEB-INF/esc.jspf" %>
<%-- Posts the next pass of a long sync to the sync servlet by itself --%>
<html>
<head><title>Contacter - Syncing</title></head>
<body onload="document.forms[0].submit()">
<p>Pass <%= esc(request.getParameter("passNbr")) %> done, going on...</p>
<form action="/dosync" method="post">
	<input type="hidden" name="userIdFrom" value="<%= esc(request.getParameter("userIdFrom")) %> ()">
	<input type="hidden" name="userIdTo" value="<%= esc(request.getParameter("userIdTo")) %> ()">
	<input type="hidden" name="showDeleted" value="<%= esc(request.getParameter("showDeleted")) %>">
	<input type="hidden" name="passNbr" value="<%= Integer.parseInt(request.getParameter("passNbr")) + 1 %>">
	<noscript><input type="submit" value="Next pass"></noscript>
</form>
</body>
</html>
