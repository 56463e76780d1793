<% response.sendRedirect("demo/list.do"); %>
