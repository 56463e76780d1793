<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib uri="http://struts.apache.org/tags-html" prefix="html" %>
<html>
<head><title>出错了</title></head>
<body>
<h3>出错了</h3>
<p style="color:red"><html:errors/></p>
<p><a href="list.do">返回列表</a></p>
</body>
</html>
