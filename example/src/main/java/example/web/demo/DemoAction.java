/*
 * Serves a demo item table through request handlers named after their .do path. list puts one page
 * of items, three per page, and the PageData into request attributes. add checks the name and
 * price, inserts a row and returns a result aimed at /demo/list.do, or returns to form.jsp with a
 * message. fail returns a message result. The two AJAX handlers render the items priced at or
 * above a minimum as JSON or XML, and both get their query from itemsFrom.
 */
package example.web.demo;

import java.math.BigDecimal;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.json.JSONObject;

import fd.commons.jdbc.PageData;
import fd.commons.jdbc.SQLExecutor;
import fd.commons.jdbc.SqlOperator;
import fd.commons.web.ActionResult;
import fd.commons.web.ProjectAction;

/**
 * 演示：/demo/方法名.do 调用本类的同名方法，页面在 /WEB-INF/jsp/demo/ 下
 */
public class DemoAction extends ProjectAction {

	/** 分页列表：/demo/list.do?page=2 */
	public ActionResult list(HttpServletRequest request, HttpServletResponse response) {
		PageData page = new PageData();
		// Three rows per page here, whatever size PageData starts with.
		page.setPageSize(3);
		String currPage = request.getParameter("page");
		// Without a page parameter the PageData keeps its own current page.
		if (currPage != null) {
			page.setCurrPage(Integer.parseInt(currPage));
		}
		SqlOperator so = new SqlOperator();
		so.addSql("select id, name, price from demo_item order by id");
		request.setAttribute("items", so.query(page));
		request.setAttribute("page", page);
		return null;
	}

	/** 新增页面：/demo/form.do */
	public ActionResult form(HttpServletRequest request, HttpServletResponse response) {
		return null;
	}

	/** 新增：名称为空时回到表单，成功后重定向到列表 */
	public ActionResult add(HttpServletRequest request, HttpServletResponse response) {
		ActionResult ar = new ActionResult();
		String name = request.getParameter("name");
		String price = request.getParameter("price");
		// The trimmed name must hold at least one character, and the price must be digits with an
		// optional point and one or two decimals: "12" and "12.5" pass, while "12.345", ".5" and
		// "-1" fail.
		if (name == null || name.trim().length() < 1 || price == null || !price.matches("\\d+(\\.\\d{1,2})?")) {
			ar.setBACK("form.jsp", "名称不能为空，价格必须是数字！");
			return ar;
		}
		// The executor starts as null so that the finally block closes it only when the
		// constructor succeeded, including when execute throws.
		SQLExecutor db = null;
		try {
			db = new SQLExecutor();
			SqlOperator so = new SqlOperator();
			so.addSql("insert into demo_item(name, price) values(?, ?)");
			so.addParam(name.trim());
			// The price already matched the pattern above, so this BigDecimal constructor gets a
			// plain decimal string.
			so.addParam(new BigDecimal(price));
			so.execute(db);
		} finally {
			if (db != null) db.close();
		}
		ar.setForwardUri("/demo/list.do", false);
		return ar;
	}

	/** 出错页面：/demo/fail.do */
	public ActionResult fail(HttpServletRequest request, HttpServletResponse response) {
		return new ActionResult("演示：库存不足，不能下单！");
	}

	/** AJAX，JSON：/demo/itemsSDO.do?min=5 */
	public void itemsSDO(HttpServletRequest request, HttpServletResponse response) {
		JSONObject json = new JSONObject();
		setAJAXData(json, "items", itemsFrom(request).query(true));
		renderText(response, json);
	}

	/** AJAX，XML：/demo/itemsXmlSDO.do?min=5 */
	public void itemsXmlSDO(HttpServletRequest request, HttpServletResponse response) {
		renderXML(response, setAJAXData("items", itemsFrom(request).query(true)));
	}

	private SqlOperator itemsFrom(HttpServletRequest request) {
		String min = request.getParameter("min");
		SqlOperator so = new SqlOperator();
		so.addSql("select id, name, price from demo_item where price >= ? order by id");
		// A missing min becomes "0", which returns every item with a non-negative price. A min
		// that is not a number makes the BigDecimal constructor throw NumberFormatException.
		so.addParam(new BigDecimal(min == null ? "0" : min));
		return so;
	}
}
