<%@ page contentType="text/html;charset=UTF-8" language="java" %>
<%@ include file="/WEB-INF/esc.jspf" %>
<html>
<head><title>Contacter - Sync done</title></head>
<body>
<h1>Sync done</h1>
<p>From <%= esc(request.getParameter("from")) %> to <%= esc(request.getParameter("to")) %>:
<%= esc(request.getParameter("nb")) %> contacts, <%= esc(request.getParameter("nbG")) %> groups.</p>
<p><a href="/welcome.jsp">Back</a></p>
</body>
</html>
