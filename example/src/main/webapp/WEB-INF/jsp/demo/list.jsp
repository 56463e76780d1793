<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"
    import="java.util.Map,fd.commons.jdbc.*,org.apache.commons.lang.StringEscapeUtils" %>
<%
  Result items = (Result) request.getAttribute("items");
  Page pg = (Page) request.getAttribute("page");
%>
<html>
<head><title>商品列表</title></head>
<body>
<h3>商品列表：第<%= pg.getCurrPage() %>/<%= pg.getPageCount() %>页，共<%= pg.getTotalSize() %>条</h3>
<table border="1">
  <tr><th>编号</th><th>名称</th><th>价格</th></tr>
<% for (int i = 0; i < items.getRowCount(); i++) {
     ResultRow row = new ResultRow((Map) items.toList().get(i)); %>
  <tr><td><%= row.getString("id") %></td><td><%= StringEscapeUtils.escapeHtml(row.getString("name")) %></td><td><%= row.getString("price") %></td></tr>
<% } %>
</table>
<% if (pg.getCurrPage() > 1) { %><a href="list.do?page=<%= pg.getCurrPage() - 1 %>">上一页</a><% } %>
<% if (pg.getCurrPage() < pg.getPageCount()) { %><a href="list.do?page=<%= pg.getCurrPage() + 1 %>">下一页</a><% } %>
<p><a href="form.do">新增</a> | <a href="itemsSDO.do?min=5">JSON</a> | <a href="itemsXmlSDO.do?min=5">XML</a> | <a href="fail.do">出错示例</a></p>
</body>
</html>
