<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib uri="http://struts.apache.org/tags-html" prefix="html" %>
<html>
<head><title>新增商品</title></head>
<body>
<h3>新增商品</h3>
<p style="color:red"><html:errors/></p>
<form action="add.do" method="get">
  名称：<input name="name"/> 价格：<input name="price"/> <input type="submit" value="保存"/>
</form>
<p><a href="list.do">返回列表</a></p>
</body>
</html>
