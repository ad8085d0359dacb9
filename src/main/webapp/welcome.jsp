<%@ page contentType="text/html;charset=UTF-8" language="java" %>
<%@ include file="/WEB-INF/esc.jspf" %>
<html>
<head><title>Contacter</title></head>
<body>
<h1>Contacter</h1>
<% if (request.getParameter("message") != null) { %>
<p><b><%= esc(request.getParameter("message")) %></b></p>
<% } %>
<h2>Sync contacts and groups</h2>
<form action="/dosync" method="post">
	From <select name="userIdFrom">
		<option>user-a@mail.example (first account)</option>
		<option>user-b@mail.example (second account)</option>
	</select>
	to <select name="userIdTo">
		<option>user-b@mail.example (second account)</option>
		<option>user-a@mail.example (first account)</option>
	</select>
	<label><input type="checkbox" name="showDeleted"> carry over deletions</label>
	<input type="submit" value="Sync">
</form>
<h2>Print the contacts of an account (server output)</h2>
<form action="/printcontacts" method="post">
	<select name="userIdFrom">
		<option>user-a@mail.example (first account)</option>
		<option>user-b@mail.example (second account)</option>
	</select>
	<input type="submit" value="Print">
</form>
<h2>List the link table</h2>
<form action="/listsynctable" method="post">
	<input type="submit" value="List">
</form>
</body>
</html>
