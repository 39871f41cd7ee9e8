<%@ page contentType="text/html; charset=UTF-8" import="org.torvalor.geodata.common.server.security.owasp.csrf.spec.*" %>
<% ICSRFManager csrf = CSRFUtil.getCSRFManager(application); %>
<!DOCTYPE html>
<html><head><title>csrf</title></head><body><h1>csrf</h1><p>Passed the filters of /csrf/.</p>
<form method="post" action="index.jsp">
<input type="hidden" name="<%= csrf.getRequestParameterNameForToken() %>" value="<%= csrf.getTokenValue(request) %>">
<input type="submit" value="Post">
</form></body></html>
